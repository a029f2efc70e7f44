/*
 * Declares an empty class with no fields or methods.
 */
package prinebex.software.co.batterystatusspeaker;

public class CustomLogManager
{
}
