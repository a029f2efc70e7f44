package prinebex.software.co.batterystatusspeaker;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/** The sticky ACTION_BATTERY_CHANGED broadcast that a device's battery service sends. */
final class Battery {

    static void set(Context context, int level, int plugged, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        context.sendStickyBroadcast(intent);
    }
}
