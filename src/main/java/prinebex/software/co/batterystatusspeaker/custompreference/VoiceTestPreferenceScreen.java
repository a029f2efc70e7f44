/*
 * A clickable preference that stores a fresh random UUID string on every tap, so its persisted
 * value changes each time, then refreshes and runs the normal click handling.
 */
package prinebex.software.co.batterystatusspeaker.custompreference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import java.util.UUID;

public class VoiceTestPreferenceScreen extends Preference {

    public VoiceTestPreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        persistString(UUID.randomUUID().toString());
        notifyChanged();
        super.onClick();
    }
}
