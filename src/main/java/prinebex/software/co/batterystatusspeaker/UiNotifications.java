/*
 * Builds and posts a battery notification that the user cannot clear. Its icon and status text
 * depend on the charger state, read from the sticky ACTION_BATTERY_CHANGED broadcast, and on the
 * icon style stored in preferences. The constructor resolves a NotificationManager once,
 * registering a low-importance channel on Android O and later, and every later call reuses it.
 * showNotification asks getNotification for a custom RemoteViews layout, posts it under the
 * caller's id and then passes the shown level to the optional listener. Icons are found by
 * reflection on R.drawable from a style prefix plus the level, so each style needs one drawable
 * per level that can occur.
 */
package prinebex.software.co.batterystatusspeaker;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.util.Random;

public class UiNotifications {

    /**
     * Drawn from Random once when the class is loaded, so it can be any int and changes between
     * process runs.
     */
    public static final int NOTIFICATION_ID = new Random().nextInt();
    public static final String NOTIFICATION_CHANNEL_ID = "BatteryStatusSpeakerNotificationChannelId";
    /**
     * Visible channel name handed to NotificationChannel on O and later.
     */
    public static final String NOTIFICATION_CHANNEL_NAME = "BatteryStatusSpeaker";

    private Context context;
    /**
     * The same id creates the channel and builds each notification, so the two stay matched.
     */
    private String channelId;
    /**
     * Set once by initNotificationManager during construction and reused by every later call.
     */
    private NotificationManager notificationManager;
    private OnNotificationDisplayedListener onNotificationDisplayedListener;
    /**
     * The pattern has no grouping, so a level of 57 formats as "57" and 100 as "100".
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("##");

    public void setOnNotificationDisplayedListener(OnNotificationDisplayedListener onNotificationDisplayedListener) {
        this.onNotificationDisplayedListener = onNotificationDisplayedListener;
    }

    /**
     * Fires when a notification is displayed
     */
    private void fireEvent(int percentage) {
        // The listener is optional; with none set, showing a notification makes no callback.
        if (onNotificationDisplayedListener != null) {
            onNotificationDisplayedListener.onNotificationDisplay(percentage);
        }
    }

    public UiNotifications(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        // Runs in the constructor so the manager exists before any show, count or clear call.
        initNotificationManager(channelId);
    }

    public void initNotificationManager(String notificationChannelId) {
        // The guard turns repeated calls into no-ops once a manager is held, so the channel is
        // registered at most once per instance.
        if (notificationManager == null) {
            notificationManager = createNotificationChannel(notificationChannelId);
            // Below O createNotificationChannel returns null, so the manager comes from
            // getSystemService instead.
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public void showNotification(int notificationId, int batteryLevel) {
        Notification n = getNotification(batteryLevel);
        // Posting with an id that is already shown replaces that entry, so repeated calls with one
        // id update a single notification.
        getNotificationManager().notify(notificationId, n);
        // Fired after notify, with the same level that was rendered.
        fireEvent(batteryLevel);
    }

    public Notification getNotification(int batteryLevel) {
        Notification notification;
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity across
        // rebuilds.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String chargerState = "";
        String percentage = String.valueOf(batteryLevel);
        // Stays 0 when the stored style matches none of icon_options entries 0 to 3, or when a
        // reflective lookup throws first.
        int iconId = 0;
        try {
            // There are three cases: plugged in and full, plugged in and charging, and unplugged;
            // each picks status text and an icon for the current style.
            if (isConnected(context)) {

                if (isFullCharged(context)) {
                    chargerState = "Fully Charged. Unplug Charger";

                    // At full charge each style gets one fixed drawable instead of a level-based
                    // one; the stored style string is compared against array entries 0 to 3 in
                    // turn.
                    if (CommonMethodsUtil.getNotificationIconStyle(context).equals(context.getResources().getStringArray(R.array.icon_options)[0])) {
                        iconId = R.drawable.fullcharged;
                    }

                    if (CommonMethodsUtil.getNotificationIconStyle(context).equals(context.getResources().getStringArray(R.array.icon_options)[1])) {
                        iconId = R.drawable.bpfullcharge;
                    }

                    if (CommonMethodsUtil.getNotificationIconStyle(context).equals(context.getResources().getStringArray(R.array.icon_options)[2])) {
                        iconId = R.drawable.c1_fullcharge;
                    }

                    if (CommonMethodsUtil.getNotificationIconStyle(context).equals(context.getResources().getStringArray(R.array.icon_options)[3])) {
                        iconId = R.drawable.c2_fullcharge;
                    }

                } else {
                    // Yields "AC Charger Connected" or "USB Charger Connected"; isConnected has
                    // already limited the plug type to these two.
                    chargerState = getBatteryChargingMode(context);

                    if (CommonMethodsUtil.getNotificationIconStyle(context).equals(context.getResources().getStringArray(R.array.icon_options)[0])) {
                        // Level-based lookup; for example, level 57 resolves to the field icon57
                        // of R.drawable.
                        iconId = getIconId(context, batteryLevel);
                    }

                    if (CommonMethodsUtil.getNotificationIconStyle(context).equals(context.getResources().getStringArray(R.array.icon_options)[1])) {
                        iconId = getBPIconId(context, batteryLevel);
                    }

                    if (CommonMethodsUtil.getNotificationIconStyle(context).equals(context.getResources().getStringArray(R.array.icon_options)[2])) {
                        iconId = getC1IconId(context, batteryLevel);
                    }

                    if (CommonMethodsUtil.getNotificationIconStyle(context).equals(context.getResources().getStringArray(R.array.icon_options)[3])) {
                        iconId = getC2IconId(context, batteryLevel);
                    }
                }
            } else {
                // For example, a level of 57 yields the text "Remaining Percentage: 57%".
                percentage = mDecimalFormat.format(batteryLevel);
                chargerState = "Remaining Percentage: " + percentage + "%";

                if (CommonMethodsUtil.getNotificationIconStyle(context).equals(context.getResources().getStringArray(R.array.icon_options)[0])) {
                    iconId = getIconId(context, batteryLevel);
                }

                if (CommonMethodsUtil.getNotificationIconStyle(context).equals(context.getResources().getStringArray(R.array.icon_options)[1])) {
                    iconId = getBPIconId(context, batteryLevel);
                }

                if (CommonMethodsUtil.getNotificationIconStyle(context).equals(context.getResources().getStringArray(R.array.icon_options)[2])) {
                    iconId = getC1IconId(context, batteryLevel);
                }

                if (CommonMethodsUtil.getNotificationIconStyle(context).equals(context.getResources().getStringArray(R.array.icon_options)[3])) {
                    iconId = getC2IconId(context, batteryLevel);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(iconId);

        // Set the intent that will fire when the user taps the notification
        builder.setContentIntent(pi);
        // An ongoing notification cannot be swiped away; together with the flags added after
        // build, the entry stays until it is cancelled in code.
        builder.setOngoing(true);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        // The same iconId is decoded into a bitmap for the image in the custom layout, so the
        // status bar and the layout show one picture.
        remoteViews.setImageViewBitmap(R.id.imageView2, BitmapFactory.decodeResource(context.getResources(), iconId));
        remoteViews.setTextViewText(R.id.txt_notification_status, chargerState);
        builder.setCustomContentView(remoteViews);
        // No sound is set on the builder; on O and later the channel's IMPORTANCE_LOW also keeps
        // the notification silent.
        builder.setSound(null);
        notification = builder.build();
        // FLAG_NO_CLEAR keeps the entry when the user clears all notifications.
        notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
        notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    private NotificationManager createNotificationChannel(String channelId) {
        NotificationManager manager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME, importance);
            channel.setDescription("battery status speaker notifications");
            manager = context.getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not add a second one, so a repeat
            // call with the same id leaves a single channel.
            manager.createNotificationChannel(channel);
        } else {
            manager = null;
        }
        return manager;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public int getNotificationCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Counts this app's notifications now showing; below O the method returns 0 whatever
            // is showing.
            return notificationManager.getActiveNotifications().length;
        } else {
            return 0;
        }
    }

    public void clearNotifications() {
        // Cancels every notification this app posted, not only the ones from showNotification.
        getNotificationManager().cancelAll();
    }

    /***
     * Returns the correct icon id matching with the battery level
     *
     * @param context Application context
     * @param level   level of the battery
     * @return integer id of the icon
     */
    private int getIconId(Context context, int level) throws SecurityException,
            NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        // Builds the field name from the level, so level 8 gives icon8; a level with no matching
        // drawable throws NoSuchFieldException, which getNotification catches.
        String resourceName = "icon" + level;
        return R.drawable.class.getField(resourceName).getInt(null);
    }

    /***
     * Returns the correct icon id matching with th battery level
     * @param context Application context
     * @param level level of the battery
     * @return integer id of the icon
     */
    private int getBPIconId(Context context, int level) throws SecurityException,
            NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        // Same lookup with the bp prefix, so level 8 gives bp8.
        String resourceName = "bp" + level;
        return R.drawable.class.getField(resourceName).getInt(null);
    }


    /***
     * Returns the correct icon id matching with th battery level
     * @param context Application context
     * @param level level of the battery
     * @return integer id of the icon
     */
    private int getC1IconId(Context context, int level) throws SecurityException,
            NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        // Prefix c1_, so level 8 gives c1_8.
        String resourceName = "c1_" + level;
        return R.drawable.class.getField(resourceName).getInt(null);
    }

    /***
     * Returns the correct icon id matching with th battery level
     * @param context Application context
     * @param level level of the battery
     * @return integer id of the icon
     */
    private int getC2IconId(Context context, int level) throws SecurityException,
            NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        // Prefix c2_, so level 8 gives c2_8.
        String resourceName = "c2_" + level;
        return R.drawable.class.getField(resourceName).getInt(null);
    }

    public static boolean isConnected(Context context) {
        // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only AC and USB count as connected; any other plug value, including the -1 default when
        // the extra is missing, gives false.
        return chargePlug == BatteryManager.BATTERY_PLUGGED_AC || chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
    }

    public static boolean isFullCharged(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Goes by the reported status alone, not by the level reaching 100.
        return status == BatteryManager.BATTERY_STATUS_FULL;
    }


    public String getBatteryChargingMode(Context context) {
        // Stays empty for any plug value other than AC or USB.
        String chargerType = "";
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC) {
            chargerType = "AC Charger Connected";
        } else if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) {
            chargerType = "USB Charger Connected";
        }
        return chargerType;
    }

    public boolean isDoNotDisturbEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int filter = notificationManager.getCurrentInterruptionFilter();
            // Any filter other than UNKNOWN or ALL, such as priority-only or none, counts as Do
            // Not Disturb being on.
            if (filter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
                return false;
            } else if (filter == NotificationManager.INTERRUPTION_FILTER_ALL) {
                return false;
            } else {
                return true;
            }
        } else {
            // The interruption filter API does not exist before M, so false is returned.
            return false;
        }
    }

    /**
     * Receives the battery level that showNotification has just posted.
     */
    public interface OnNotificationDisplayedListener {
        void onNotificationDisplay(int percentage);
    }

}
