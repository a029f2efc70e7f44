/*
 * Checks the path from the saved service state through BootReceiver to a service start, and that a
 * saved interval and icon style read back unchanged. No activity or service is created by hand.
 */
package prinebex.software.co.batterystatusspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the app saves, and what it does with the saved service state after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheServiceOnlyWhenItsSavedStateIsOn() {
        CommonMethodsUtil.saveServiceState(app, false);
        // The broadcast reaches BootReceiver through its manifest registration once the main
        // looper idles; with the state off, no service start is recorded.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        CommonMethodsUtil.saveServiceState(app, true);
        // Each start is read only once, so this is the start caused by the second broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(BatteryMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void savedSettingsReadBack() {
        CommonMethodsUtil.saveInterval(app, 30);
        assertEquals(30, CommonMethodsUtil.getInterval(app));
        CommonMethodsUtil.saveNotificationIconStyle(app, "Circle 1");
        assertEquals("Circle 1", CommonMethodsUtil.getNotificationIconStyle(app));
    }
}
