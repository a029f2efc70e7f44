/*
 * Launches MainActivity through the manifest's launcher intent and works it as a user would: the
 * service toggle, the Settings, Info, Rate and Exit buttons found by their text, and the settings
 * screen reached from Settings. The checks look at what the app hands the platform: started and
 * stopped services, started activities, dialogs, toasts, the permission request and saved
 * preferences.
 */
package prinebex.software.co.batterystatusspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The main screen, launched as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // 80 percent is above the default alert level, so a service started in a test has no clip
        // to play.
        TestHost.battery(app, 80, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    /** Starts the launcher activity of the manifest, as a device's launcher does. */
    private MainActivity launch() throws Exception {
        // Resolving the launcher from the manifest confirms that MainActivity, or a subclass of
        // it, is the launcher; asSubclass throws ClassCastException otherwise.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends MainActivity> cls = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(MainActivity.class);
        // setup runs create, start, postCreate, resume and visible, so the permission request made
        // at startup is already queued.
        MainActivity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        shadowOf(activity).getNextStartedActivity(); // the permission request
        return activity;
    }

    private static Button button(MainActivity activity, String text) {
        // Searches only the direct children of the toggle's parent and matches the whole text
        // exactly, so "Info" is found but "info" is not.
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.tb_status).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof Button && text.equals(((Button) child).getText().toString())) {
                return (Button) child;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void opensMainScreen() throws Exception {
        MainActivity activity = launch();
        ToggleButton toggle = activity.findViewById(R.id.tb_status);
        ViewGroup root = (ViewGroup) toggle.getParent();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        for (int i = 0; i < root.getChildCount(); i++) {
            // The cast relies on every child being a TextView; Button and ToggleButton both extend
            // it.
            TextView view = (TextView) root.getChildAt(i);
            System.out.println("  " + view.getClass().getSimpleName() + " \"" + view.getText() + "\""
                    + (view instanceof ToggleButton ? " checked=" + toggle.isChecked() : ""));
        }
        // Off at first launch because no service state has been saved yet.
        assertFalse(toggle.isChecked());
        for (String text : new String[] {"Settings", "Info", "Rate", "Exit"}) {
            button(activity, text);
        }
        // Both permissions arrive in a single request, in this order.
        assertEquals(Arrays.asList(Manifest.permission.RECEIVE_BOOT_COMPLETED,
                        Manifest.permission.FOREGROUND_SERVICE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void toggleOnStartsTheServiceInTheForeground() throws Exception {
        MainActivity activity = launch();
        // A click flips the unchecked toggle on, which saves the service state and starts the
        // service.
        activity.findViewById(R.id.tb_status).performClick();

        assertTrue(CommonMethodsUtil.getServiceState(app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BatteryMonitorService.class.getName(), started.getComponent().getClassName());
        // A service is built from the very intent that was started, and startCommand must leave it
        // with a foreground notification.
        ServiceController<BatteryMonitorService> service =
                Robolectric.buildService(BatteryMonitorService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        service.destroy();
    }

    @Test
    public void toggleOffStopsTheServiceAndClearsItsNotification() throws Exception {
        // A running service with its notification, so that stopping it can be seen to clear the
        // notification.
        ServiceController<BatteryMonitorService> service =
                Robolectric.buildService(BatteryMonitorService.class).create().startCommand(0, 1);
        MainActivity activity = launch();
        ToggleButton toggle = activity.findViewById(R.id.tb_status);
        // Checked first so that the click turns it off.
        toggle.setChecked(true);
        toggle.performClick();

        assertFalse(CommonMethodsUtil.getServiceState(app));
        assertEquals(BatteryMonitorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        NotificationManager manager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification remains once the stopped service is destroyed.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void infoShowsTheAboutDialog() throws Exception {
        MainActivity activity = launch();
        button(activity, "Info").performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AboutCustomDialog);
        // 1.0 is the version name of the app under test.
        assertEquals("1.0", ((TextView) dialog.findViewById(R.id.txt_version)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateOpensTheStorePageOrAnEmail() throws Exception {
        MainActivity activity = launch();
        button(activity, "Rate").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Thank You!", ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        button(activity, "Rate").performClick();
        // A second Rate dialog; its neutral button gives a mailto intent to the company email,
        // with the app name and version as the subject.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(app.getString(R.string.company_email), email.getData().getSchemeSpecificPart());
        assertEquals("Battery Status Speaker 1.0", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void exitClosesTheScreen() throws Exception {
        MainActivity activity = launch();
        button(activity, "Exit").performClick();
        // Exit only finishes the activity; isFinishing is already true before destroy.
        assertTrue(activity.isFinishing());
    }

    private CommonPreferences openSettings() throws Exception {
        MainActivity activity = launch();
        button(activity, "Settings").performClick();
        // The Settings button starts CommonPreferences, which is then built with that same intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonPreferences.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CommonPreferences.class, intent).setup().get();
    }

    private static String summary(CommonPreferences settings, int key) {
        // Returns the summary of the preference whose key is the text of the string resource key.
        return settings.findPreference(settings.getString(key)).getSummary().toString();
    }

    /** Taps a row of the settings list, and in the dialog of a list the item at {@code choice}. */
    private static void tap(CommonPreferences settings, int row, int choice) {
        // Clicks list position row and passes row as the item id too. Rows follow the order of the
        // preferences XML: 2 is the alert level, 4 the voice gender and 6 the voice test.
        settings.getListView().performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        // A negative choice skips the dialog step, for rows that open no list dialog, such as the
        // voice test.
        if (choice >= 0) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsShowTheValuesTheServiceUses() throws Exception {
        CommonPreferences settings = openSettings();
        // These are the defaults, as the service reads them when nothing has been saved.
        assertEquals("Every 10 seconds", summary(settings, R.string.refresh_interval));
        assertEquals("Every 300 seconds", summary(settings, R.string.full_charge_notify_interval));
        assertEquals("At or below 15 percent", summary(settings, R.string.alert_max_level));
        assertEquals("Percentage", summary(settings, R.string.notification_icon_style));
        assertEquals("Female", summary(settings, R.string.voice_gender));
        assertTrue(((CheckBoxPreference) settings.findPreference(
                settings.getString(R.string.voice_notify_status))).isChecked());

        // Row 2, choice index 3: the alert level becomes 20, and its summary changes to match.
        tap(settings, 2, 3);
        assertEquals(20, CommonMethodsUtil.getVoiceAlertLevel(app));
        assertEquals("At or below 20 percent", summary(settings, R.string.alert_max_level));
    }

    @Test
    public void voiceTestPlaysTheSampleOfTheChosenGender() throws Exception {
        // Recording starts before the screen opens, so the test clip is caught.
        Set<DataSource> played = TestHost.recordPlayback();
        CommonPreferences settings = openSettings();
        // Row 4, choice index 1 picks Male. Tapping row 6 then changes the voice test value, and
        // the listener plays the male form of the clip, voice_test_m.
        tap(settings, 4, 1);
        tap(settings, 6, -1);
        assertEquals(Set.of("voice_test_m"), TestHost.clipsPlayed(app, played));
    }
}
