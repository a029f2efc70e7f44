/*
 * Runs for every broadcast it receives without checking the intent's action, and starts the
 * service only when the saved service state is true.
 */
package prinebex.software.co.batterystatusspeaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the monitor service again after a reboot when its saved state is on.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (CommonMethodsUtil.getServiceState(context)) {
            CommonMethodsUtil.startService(context);
        }
    }
}
