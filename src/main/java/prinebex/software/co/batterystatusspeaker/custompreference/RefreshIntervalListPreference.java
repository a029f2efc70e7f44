/*
 * A list preference whose summary shows the persisted refresh interval and refreshes after each
 * dialog close.
 */
package prinebex.software.co.batterystatusspeaker.custompreference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import prinebex.software.co.batterystatusspeaker.R;

public class RefreshIntervalListPreference extends ListPreference {

    private static final String ANDROID_NS="http://schemas.android.com/apk/res/android";

    private final String mDefaultValue;

    public RefreshIntervalListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The fallback is the Android-namespace attribute named by the refresh_interval string,
        // used while nothing is stored.
        mDefaultValue = attrs.getAttributeValue(ANDROID_NS,context.getString(R.string.refresh_interval));
    }

    @Override
    public CharSequence getSummary() {
        // The summary is a format pattern, so "%s" with a saved interval of 30 renders "30".
        return String.format(super.getSummary().toString(), getSavedValue());
    }

    private String getSavedValue() {
        return getPersistedString(mDefaultValue);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Redraws so the summary reflects the value just chosen.
        notifyChanged();
    }

}
