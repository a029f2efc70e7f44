/*
 * Drives BatteryMonitorService through Robolectric's ServiceController and checks what it puts
 * out: the notification's icon, status text and tap target, the raw clips its MediaPlayers
 * receive, and the alarm volume. Each test saves its settings and the battery state first, then
 * starts the service. It then polls with until, because ticks run on a real Timer thread while the
 * test idles the main looper. tearDown destroys the service a test started last.
 */
package prinebex.software.co.batterystatusspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

/**
 * The monitor service as the host runs it: created and started, its Timer doing the ticks, the
 * battery read from the sticky broadcast. The clip levels differ between tests, because the
 * service keeps the last level in a static field.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryMonitorServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Set up in a field initializer, before any service starts, so every player created during the
     * test is recorded.
     */
    private final Set<DataSource> played = TestHost.recordPlayback();
    private ServiceController<BatteryMonitorService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Starts the service, dropping the notification that onCreate posts: await waits for a tick. */
    private void start() {
        service = Robolectric.buildService(BatteryMonitorService.class).create();
        manager.cancelAll();
        service.startCommand(0, 1);
    }

    /**
     * key is a string resource id whose text is the preference key. Any value that is not a
     * Boolean is cast to String. commit writes synchronously, so a service started afterwards
     * reads the value.
     */
    private static void save(Context context, int key, Object value) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(context.getString(key), (Boolean) value);
        } else {
            editor.putString(context.getString(key), (String) value);
        }
        editor.commit();
    }

    private Set<String> clipsPlayed() throws Exception {
        return TestHost.clipsPlayed(app, played);
    }

    private Notification notification() {
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Inflates the notification's RemoteViews content view against a throwaway FrameLayout parent
     * and reads the status line from txt_notification_status.
     */
    private String text(Notification n) {
        return ((TextView) n.contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.txt_notification_status)).getText().toString();
    }

    /** Waits for the Timer's ticks to bring the condition about. */
    private void until(String what, Callable<Boolean> condition) throws Exception {
        // Up to 100 rounds of 50 ms, about five seconds in all, before failing with the name of
        // the awaited condition. Each round first runs what is queued on the main looper, so work
        // a tick posted there is done before the check.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("waited in vain for " + what);
    }

    private Notification await(String text) throws Exception {
        // Matches the exact text, not merely the presence of a notification, because after a
        // battery change the older notification is still showing.
        until(text, () -> notification() != null && text.equals(text(notification())));
        return notification();
    }

    @Test
    public void lowBatterySpeaksTheLevelAtFullVolumeAndShowsIt() throws Exception {
        // Starts below the maximum so that both the raise to maximum during the announcement and
        // the later return to 2 can be seen.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        // 12 percent on battery is at or below the default alert level of 15 shown on the settings
        // screen, so a clip is due.
        TestHost.battery(app, 12, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        start();

        Notification n = await("Remaining Percentage: 12%");
        assertEquals(R.drawable.icon12, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The default voice gives the f suffix; maleVoiceAndChosenIconStyle shows m for Male.
        assertEquals(Set.of("t_12_f"), clipsPlayed());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // Advancing the main looper clock by one second runs the delayed step that restores the
        // earlier alarm volume.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void maleVoiceAndChosenIconStyle() throws Exception {
        save(app, R.string.voice_gender, "Male");
        // Index 3 is the fourth icon option; the assertion below shows it selects the c2_ icons,
        // here c2_9 for 9 percent.
        CommonMethodsUtil.saveNotificationIconStyle(app,
                app.getResources().getStringArray(R.array.icon_options)[3]);
        TestHost.battery(app, 9, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        start();

        assertEquals(R.drawable.c2_9, await("Remaining Percentage: 9%").getSmallIcon().getResId());
        assertEquals(Set.of("t_9_m"), clipsPlayed());
    }

    @Test
    public void usbChargerIsShownAndNothingPlays() throws Exception {
        // 10 percent is below the alert level, yet on USB power while charging no clip is
        // expected, and the text names the charger instead of the level.
        TestHost.battery(app, 10, BatteryManager.BATTERY_PLUGGED_USB,
                BatteryManager.BATTERY_STATUS_CHARGING);
        start();

        assertEquals(R.drawable.icon10, await("USB Charger Connected").getSmallIcon().getResId());
        assertEquals(Set.of(), clipsPlayed());
    }

    @Test
    public void fullOnAcIsAnnouncedAgainUntilUnplugged() throws Exception {
        // Both the refresh interval and the full-charge repeat interval are set to 1, so repeats
        // fall well inside until's window of about five seconds.
        CommonMethodsUtil.saveInterval(app, 1);
        save(app, R.string.full_charge_notify_interval, "1");
        CommonMethodsUtil.saveNotificationIconStyle(app,
                app.getResources().getStringArray(R.array.icon_options)[1]);
        TestHost.battery(app, 100, BatteryManager.BATTERY_PLUGGED_AC,
                BatteryManager.BATTERY_STATUS_FULL);
        start();

        Notification n = await("Fully Charged. Unplug Charger");
        assertEquals(R.drawable.bpfullcharge, n.getSmallIcon().getResId());
        until("the announcement", () -> clipsPlayed().equals(Set.of("t_100_f")));
        // Clearing the record and waiting for the same clip again proves the announcement repeats
        // rather than playing once.
        played.clear();
        until("the announcement again", () -> clipsPlayed().equals(Set.of("t_100_f")));

        // Unplugging replaces the sticky broadcast. Once the new text shows, 1.5 seconds covers at
        // least one more tick at the one-second interval, and no clip may play.
        TestHost.battery(app, 100, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        await("Remaining Percentage: 100%");
        played.clear();
        Thread.sleep(1500);
        assertEquals(Set.of(), clipsPlayed());
    }

    @Test
    public void nothingPlaysUnderDoNotDisturbOrWithAlertsOff() throws Exception {
        // Robolectric accepts setInterruptionFilter only with notification policy access, so
        // access is granted first; INTERRUPTION_FILTER_NONE then blocks all interruptions.
        shadowOf(manager).setNotificationPolicyAccessGranted(true);
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        TestHost.battery(app, 8, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        start();
        await("Remaining Percentage: 8%");
        assertEquals(Set.of(), clipsPlayed());
        // Destroyed here because start replaces the field, and tearDown reaches only the second
        // service.
        service.destroy();

        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        // With do-not-disturb lifted, the voice alerts preference alone must keep the 7 percent
        // alert silent.
        save(app, R.string.voice_notify_status, false);
        TestHost.battery(app, 7, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        start();
        await("Remaining Percentage: 7%");
        assertEquals(Set.of(), clipsPlayed());
    }

    @Test
    public void screenOffSkipsTheRefreshAndScreenOnRefreshesAtOnce() throws Exception {
        CommonMethodsUtil.saveInterval(app, 1);
        TestHost.battery(app, 40, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        start();
        await("Remaining Percentage: 40%");
        assertEquals(Set.of(), clipsPlayed()); // above the alert level

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        // With the screen off, ticks still come every second, yet the notification must stay at 40
        // percent although the battery now reads 41.
        TestHost.battery(app, 41, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Thread.sleep(1500);
        assertEquals("Remaining Percentage: 40%", text(notification()));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // A single idle of the main looper is enough, with no wait for a tick, because screen on
        // refreshes the notification at once.
        ShadowLooper.idleMainLooper();
        assertEquals("Remaining Percentage: 41%", text(notification()));
    }

    @Test
    public void displayedListenerHearsTheLevel() {
        TestHost.battery(app, 33, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // UiNotifications is used without the service; the int array lets the lambda record the
        // level it is handed.
        UiNotifications ui = new UiNotifications(app, UiNotifications.NOTIFICATION_CHANNEL_ID);
        int[] heard = {-1};
        ui.setOnNotificationDisplayedListener(percentage -> heard[0] = percentage);
        ui.showNotification(UiNotifications.NOTIFICATION_ID, 33);
        assertEquals(33, heard[0]);
    }

    @Test
    public void audioControlSetsVolumesAndRingsTheDefaultRingtone() {
        // The system default ringtone and a nonzero ring volume are in place before AudioControl
        // is built and asked to ring.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE,
                "content://media/internal/audio/media/1");
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        AudioControl control = new AudioControl(app);
        control.setVolume(AudioControl.AudioMode.ALARM, 3);
        assertEquals(3, control.getVolume(AudioControl.AudioMode.ALARM));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                control.getMaxVolume(AudioControl.AudioMode.ALARM));

        control.ringPhone();
        assertTrue(control.isRinging());
        control.stopRinging();
        assertFalse(control.isRinging());
    }
}
