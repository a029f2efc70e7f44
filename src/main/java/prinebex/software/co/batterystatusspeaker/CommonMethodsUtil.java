/*
 * Keeps the app's settings in the default shared preferences and plays spoken battery clips from
 * raw resources. Numeric settings are stored as strings and parsed on read, and each getter
 * supplies a default when the key is missing. A spoken clip is chosen by building a resource name
 * from the level or a base name plus the chosen voice. Playback briefly raises the alarm stream to
 * the saved volume and restores the earlier volume when the clip ends. Service helpers start, stop
 * and detect BatteryMonitorService.
 */
package prinebex.software.co.batterystatusspeaker;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.preference.PreferenceManager;

import prinebex.software.co.batterystatusspeaker.AudioControl.AudioMode;

import java.io.IOException;
import java.lang.reflect.Field;

public class CommonMethodsUtil {

    public static void saveInterval(Context context, int interval) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Stored as a string so getInterval can read it with the same parsing as the other numeric
        // settings.
        editor.putString(context.getString(R.string.refresh_interval), String.valueOf(interval));
        // commit writes synchronously, so a getInterval call right after this sees the new value.
        editor.commit();

    }

    public static int getInterval(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String value =  sharedPrefs.getString(
                context.getString(R.string.refresh_interval),"10");

        // A stored value that is not a number makes parseInt throw NumberFormatException. The same
        // holds for the other numeric getters.
        return Integer.parseInt(value);

    }

    public static int getFullChargeNotifyInterval(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String value = sharedPrefs.getString(
                context.getString(R.string.full_charge_notify_interval),"300");

        return Integer.parseInt(value);

    }

    public static int getVoiceAlertLevel(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String value = sharedPrefs.getString(
                context.getString(R.string.alert_max_level),"15");

        return Integer.parseInt(value);

    }

    public static boolean getServiceState(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Defaults to false, so the service counts as switched off until the toggle saves true.
        return sharedPrefs.getBoolean(
                context.getString(R.string.service_state),false);

    }

    public static boolean getVoiceAlertState(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Voice alerts default to on when the setting was never saved.
        return sharedPrefs.getBoolean(
                context.getString(R.string.voice_notify_status),true);

    }
    
    public static void saveServiceState(Context context, boolean state) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(context.getString(R.string.service_state), state);
        editor.commit();

    }

    public static String getNotificationIconStyle(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sharedPrefs.getString(
                context.getString(R.string.notification_icon_style),"Percentage");

    }
    
    public static String getVoiceGender(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Only the exact value "Female" selects the _f clips; any other value falls through to _m.
        return sharedPrefs.getString(
                context.getString(R.string.voice_gender),"Female");

    }

    public static void saveNotificationIconStyle(Context context, String style) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(context.getString(R.string.notification_icon_style),
                style);
        editor.commit();

    }

    public static void PlaySound(Context context,int batteryLevel) {

        int voiceFileId = getSoundFileId(context,batteryLevel); //get sound file id
        playSoundFile(context, voiceFileId);
    }
    
    public static void PlaySound(Context context,String name) {

        int voiceFileId = getSoundFileId(context,name); //get sound file id
        playSoundFile(context, voiceFileId);
    }

    /**
     * Nothing plays when Do Not Disturb is on or the id is -1. Otherwise the current alarm volume
     * is saved, the saved preference volume is applied, and the clip plays on the alarm stream.
     * The completion listener releases the player and puts the old volume back.
     */
    private static void playSoundFile(Context context, int voiceFileId) {
        UiNotifications ui = new UiNotifications(context,"");
        if (!ui.isDoNotDisturbEnabled()){
            final AudioControl audioControl = new AudioControl(context);
            final int currVolume = audioControl.getVolume(AudioMode.ALARM);

            if(voiceFileId>-1) {
                audioControl.setVolume(AudioMode.ALARM,getPreferenceVolume(context)); //set user selected volume
                AssetFileDescriptor afd = context.getResources().openRawResourceFd(voiceFileId);
                final MediaPlayer mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor() , afd.getStartOffset(), afd.getDeclaredLength());
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    // The descriptor can be closed after prepare and start.
                    afd.close();

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.release(); //free resources when played completed
                            audioControl.setVolume(AudioMode.ALARM,currVolume); //rollback to normal volume
                        }
                    });
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the raw resource name from the level and voice, for example level 15 with "Female"
     * gives t_15_f. If no such field exists, field stays null, the resulting exception in getInt
     * is caught, and -1 is returned.
     */
    private static int getSoundFileId(Context context, int batteryLevel) {
        String voiceFileName;
        String baseName = "t_" + batteryLevel;
        String gender = getVoiceGender(context);
        if (gender.equals("Female")){
            voiceFileName = baseName + "_f";
        } else {
            voiceFileName = baseName + "_m";
        }

        Field field=null;
		try {
			field = R.raw.class.getField(voiceFileName);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
        
        int id = -1;
		try {
			id = field.getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return id;
    }

    /**
     * Same lookup as the level version, but the caller supplies the base name, for example "x"
     * with a male voice gives x_m.
     */
    private static int getSoundFileId(Context context, String baseName) {
        String voiceFileName;

        String gender = getVoiceGender(context);
        if (gender.equals("Female")){
            voiceFileName = baseName + "_f";
        } else {
            voiceFileName = baseName + "_m";
        }

        Field field=null;
        try {
            field = R.raw.class.getField(voiceFileName);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        int id = -1;
        try {
            id = field.getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    private static int getPreferenceVolume(Context context)
    {
    	AudioControl audioControl = new AudioControl(context);
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// Without a saved volume the alarm stream's maximum is used.
    	return sharedPrefs.getInt(
                context.getString(R.string.voice_notify_volume),
                audioControl.getMaxVolume(AudioMode.ALARM));
    }
    
    public static boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches running services by class name only, so any running instance of
        // BatteryMonitorService counts.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BatteryMonitorService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void startService(Context context){

        // On Oreo and later the service must be started as a foreground service; its onCreate then
        // calls startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, BatteryMonitorService.class));
        } else {
            context.startService(new Intent(context, BatteryMonitorService.class));
        }

    }

    public static void stopService(Context context){
        context.stopService(new Intent(context, BatteryMonitorService.class));

    }

}
