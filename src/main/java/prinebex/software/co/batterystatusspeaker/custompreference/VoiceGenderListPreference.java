/*
 * A list preference that formats the saved voice choice into its summary and refreshes after the
 * dialog closes.
 */
package prinebex.software.co.batterystatusspeaker.custompreference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import prinebex.software.co.batterystatusspeaker.R;

public class VoiceGenderListPreference extends ListPreference {

    private static final String ANDROID_NS="http://schemas.android.com/apk/res/android";

    private final String mDefaultValue;

    public VoiceGenderListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The fallback comes from the Android-namespace attribute named by the refresh_interval
        // string and is used until a value is persisted.
        mDefaultValue = attrs.getAttributeValue(ANDROID_NS,context.getString(R.string.refresh_interval));
    }

    @Override
    public CharSequence getSummary() {
        // The summary serves as a format pattern whose placeholder receives the persisted value.
        return String.format(super.getSummary().toString(), getSavedValue());
    }

    private String getSavedValue() {
        return getPersistedString(mDefaultValue);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Redraws so the summary shows the newly picked entry.
        notifyChanged();
    }

}
