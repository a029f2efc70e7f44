package prinebex.software.co.batterystatusspeaker;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class AudioControl 
{
	/*
	 * This class wraps the audio manager of the device.
	 * It creates the audio manager instance from the system service and gets the default ringtone.
	 * It specifies how much the volume of an audio mode is, and also the higher limit for the volume.
	 * Then we can set a value to the specific audio mode and also we can get the value in audio manager.
	 * It can also play and stop the default ringtone.
	*/
	private AudioManager audioManager;
	Context context;
	Ringtone ringtone ;
	/**
	 * Each constant carries the AudioManager stream type it stands for, and getValue() is what
	 * gets passed to every AudioManager call below.
	 */
	public static enum AudioMode 
	{
	    ALARM(AudioManager.STREAM_ALARM),
		MUSIC(AudioManager.STREAM_MUSIC),
	    NOTIFICATION(AudioManager.STREAM_NOTIFICATION),
		RING(AudioManager.STREAM_RING),
		SYSTEM(AudioManager.STREAM_SYSTEM),
	    VOICE_CALL(AudioManager.STREAM_VOICE_CALL);
		private int value;

	    private AudioMode(int value) 
	    {
	        this.value = value;
	    }
	    public int getValue()
	    {
	    	return value;
	    }
	}
	
	public AudioControl(Context context)
	{
		this.context = context;
		
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		//get ringtone instance
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		// The default ringtone is looked up once here, and the same instance is shared by
		// ringPhone, isRinging and stopRinging.
		ringtone = RingtoneManager.getRingtone(context, alert);

	}
	
	public int getMaxVolume(AudioMode mode)
	{
		return audioManager.getStreamMaxVolume(mode.getValue());
	}
	
	public int getVolume(AudioMode mode)
	{
		return this.audioManager.getStreamVolume(mode.getValue()); 
	}
	
	public void setVolume(AudioMode mode,int volume)
	{
		// The volume should lie between 0 and getMaxVolume for the same mode. Flags 0 means the
		// change shows no volume UI and plays no sound.
		audioManager.setStreamVolume(mode.getValue(), volume,0);
	}

	public void ringPhone()
    {
        ringtone.play();
    }

    public boolean isRinging()
    {
        return ringtone.isPlaying();
    }

    public void stopRinging()
    {
        ringtone.stop();
    }
	
}
