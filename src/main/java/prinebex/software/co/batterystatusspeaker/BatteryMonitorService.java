/*
 * Runs a foreground service that polls the battery on a fixed timer, speaks the level when it
 * falls to the user's alert threshold while unplugged, repeats a full-charge announcement while
 * the charger stays connected, and refreshes the status notification while the screen is on.
 * onCreate puts the service in the foreground, onStartCommand starts the polling timer and
 * registers the screen receivers, and onDestroy undoes both. The screen receivers share the static
 * isScreenOn flag with the timer thread. The timer thread also shares the static currentLevel and
 * isFullChargeTimerRunning flags with the second, full-charge timer.
 */
package prinebex.software.co.batterystatusspeaker;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class BatteryMonitorService extends Service {

    /**
     * Created with the service and scheduled only once, by startWork; stopWork cancels it.
     */
    private Timer timer = new Timer();
    private UiNotifications uiNotifications;
    /**
     * Written by the screen receivers and read by the polling thread, so notifications are only
     * refreshed while the screen is on.
     */
    private static boolean isScreenOn = true;
    private Timer fullChargeTimer;
    /**
     * Guards against stacking a second full-charge timer on each poll while the battery stays
     * full.
     */
    private static boolean isFullChargeTimerRunning;
    /**
     * Starts at -1 so the first poll always counts as a level change and may trigger the voice
     * alert.
     */
    private static int currentLevel = -1;

    public BatteryMonitorService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service, never bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate(); //so lets always call this first.

        // The notification helper must exist before any branch below builds the foreground
        // notification.
        uiNotifications = new UiNotifications(this,
                UiNotifications.NOTIFICATION_CHANNEL_ID);

        //if android version is greater than Android Oreo
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            // Both branches build the notification from the current level and call
            // startForeground, keeping the service in the foreground from creation.
            startMyOwnForeground();
        } else {
           Notification notification = uiNotifications.getNotification(
                    getBatteryLevel(this));
           startForeground(UiNotifications.NOTIFICATION_ID, notification);

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start command schedules the polling timer and registers the receivers again.
        startWork();

        //Register BroadcastReceivers
        //to receive the screen on/off events
        IntentFilter intentFilterScreenOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(broadcastReceiverOnScreenOn, intentFilterScreenOn);

        IntentFilter intentFilterScreenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(broadcastReceiverOnScreenOFF, intentFilterScreenOff);


        // Whatever restart mode the base Service returns is kept.
        return super.onStartCommand(intent, flags, startId);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
            Notification notification = uiNotifications.getNotification(
                                getBatteryLevel(this));
            startForeground(UiNotifications.NOTIFICATION_ID, notification);

    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered before the timers stop so no late broadcast touches a
        // destroyed service.
        unregisterReceiver(broadcastReceiverOnScreenOn);
        unregisterReceiver(broadcastReceiverOnScreenOFF);


        // Both timers are cancelled here, so neither keeps speaking after the service is
        // destroyed.
        stopWork();  //handle timers
        stopFullChargeNotifyTimer();

        uiNotifications.clearNotifications();
        super.onDestroy();
    }

    BroadcastReceiver broadcastReceiverOnScreenOn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isScreenOn = true;  // now we know screen is on.
            // The poll only updates the notification while the screen is on, so it is refreshed at
            // once when the screen turns back on.
            uiNotifications.showNotification(UiNotifications.NOTIFICATION_ID,
                    getBatteryLevel(BatteryMonitorService.this));
        }
    };

    BroadcastReceiver broadcastReceiverOnScreenOFF = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isScreenOn = false; //now we know screen is off.

        }
    };



    /**
     * Schedules the poll to run at once and then every getInterval seconds. The period is read
     * once, so a changed interval only applies after the service restarts; with the default "10"
     * the period is 10 * 1000 = 10000 ms.
     */
    private void startWork() {
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                //check if device connected
                if (isConnected(BatteryMonitorService.this)) {
                    // While on AC or USB and reported full, the repeating full-charge announcement
                    // starts once; unplugging cancels it.
                    if (isFullCharged(BatteryMonitorService.this)
                            && !isFullChargeTimerRunning) {
                        startFullChargeNotifyTimer();
                    }
                } else {
                    if (isFullChargeTimerRunning) {
                        stopFullChargeNotifyTimer();
                    }
                }

                //if battery level is changed
                if (currentLevel != getBatteryLevel(BatteryMonitorService.this)) {
                    // Example: with the default threshold 15, a drop from 16 to 15 while unplugged
                    // plays the 15 clip once. Later polls at 15 match currentLevel and stay silent
                    // until the level moves again.
                    currentLevel = getBatteryLevel(BatteryMonitorService.this);
                    if (!isConnected(BatteryMonitorService.this) &&
                            CommonMethodsUtil.getVoiceAlertState(BatteryMonitorService.this) &&
                            currentLevel<=
                                    CommonMethodsUtil.getVoiceAlertLevel(BatteryMonitorService.this))
                    {
                        CommonMethodsUtil.PlaySound(BatteryMonitorService.this,currentLevel);
                    }
                }

                if (isScreenOn){
                    uiNotifications.showNotification(UiNotifications.NOTIFICATION_ID,
                            currentLevel);
                }

            }
        }, 0, (CommonMethodsUtil.getInterval(this) * 1000)); // in millisec
    }

    /**
     * A fresh Timer is made each time because a cancelled Timer cannot be scheduled again. The
     * first run is immediate, then it repeats every getFullChargeNotifyInterval seconds; the
     * default 300 gives 300000 ms.
     */
    private void startFullChargeNotifyTimer() {

        fullChargeTimer = new Timer();

        fullChargeTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                if (CommonMethodsUtil.getVoiceAlertState(BatteryMonitorService.this))
                {
                    // Level 100 selects the clip named t_100 with the voice suffix.
                    CommonMethodsUtil.PlaySound(BatteryMonitorService.this,
                             100);
                }
            }
        }, 0, // started immediately after timer start calling
                (CommonMethodsUtil.getFullChargeNotifyInterval
                        (this) * 1000)); // in millisec
        isFullChargeTimerRunning = true;
    }

    private void stopFullChargeNotifyTimer() {

        // The running flag is cleared only when a timer was ever created.
        if (fullChargeTimer != null) {
            fullChargeTimer.cancel();
            isFullChargeTimerRunning = false;
        }
    }

    private void stopWork() {

        if (timer != null)
            timer.cancel();
    }

    private int getIconId(Context context, int batteryLevel)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {

        String iconName = "icon" + batteryLevel;

        // look up the drawable id by its field name in R.drawable
        Field field = R.drawable.class.getField(iconName);
        return field.getInt(null);
    }

    private int getBPIconId(Context context, int batteryLevel)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {

        String iconName = "bp" + batteryLevel;

        // look up the drawable id by its field name in R.drawable
        Field field = R.drawable.class.getField(iconName);
        return field.getInt(null);
    }

    private int getC1IconId(Context context, int batteryLevel)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {

        String iconName = "c1_" + batteryLevel;

        // look up the drawable id by its field name in R.drawable
        Field field = R.drawable.class.getField(iconName);
        return field.getInt(null);
    }

    private int getC2IconId(Context context, int batteryLevel)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {

        String iconName = "c2_" + batteryLevel;

        // look up the drawable id by its field name in R.drawable
        Field field = R.drawable.class.getField(iconName);
        return field.getInt(null);
    }

    /**
     * Reads the sticky battery broadcast without registering a receiver and returns its
     * EXTRA_LEVEL unchanged, or -1 when the extra is absent.
     */
    public int getBatteryLevel(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.getApplicationContext()
                .registerReceiver(null, ifilter);

        return  batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }

    public static boolean isConnected(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // Only AC and USB count as connected; any other plugged value, including the -1 default,
        // counts as unplugged.
        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }

    public static boolean isFullCharged(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // Only the full status counts; charging or not-charging at a high level does not.
        return status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public String getBatteryChargingMode(Context context) {

        Intent intent = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // Returns a label for AC or USB charging and an empty string for anything else.
        if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
            return "AC Charger Connected";

        } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
            return "USB Charger Connected";
        } else {
            return "";
        }
    }

    

}
