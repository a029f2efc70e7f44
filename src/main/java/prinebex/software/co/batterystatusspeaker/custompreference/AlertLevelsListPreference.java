/*
 * A list preference that shows its saved alert level inside its own summary and redraws after the
 * selection dialog closes.
 */
package prinebex.software.co.batterystatusspeaker.custompreference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import prinebex.software.co.batterystatusspeaker.R;

public class AlertLevelsListPreference extends ListPreference {

    private static final String ANDROID_NS="http://schemas.android.com/apk/res/android";

    private final String mDefaultValue;

    public AlertLevelsListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The fallback comes from the Android-namespace XML attribute named by the alert_max_level
        // string, and is used while nothing is persisted.
        mDefaultValue = attrs.getAttributeValue(ANDROID_NS,context.getString(R.string.alert_max_level ));
    }

    @Override
    public CharSequence getSummary() {
        // The summary acts as a format template, so "%s" with a saved value of 20 renders "20".
        return String.format(super.getSummary().toString(), getSavedValue());
    }

    private String getSavedValue() {
        return getPersistedString(mDefaultValue);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Redraws so the new choice appears in the summary at once.
        notifyChanged();
    }
}
