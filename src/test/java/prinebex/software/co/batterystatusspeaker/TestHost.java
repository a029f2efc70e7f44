/*
 * Supplies the two inputs the tests need from outside the app: battery broadcasts, and
 * MediaPlayers that accept any source. recordPlayback must run before the app creates players, and
 * clipsPlayed then turns the recorded sources back into raw resource names.
 */
package prinebex.software.co.batterystatusspeaker;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.BatteryManager;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What a device gives the app and Robolectric does not: the battery state and playable media. */
final class TestHost {

    /** The sticky ACTION_BATTERY_CHANGED broadcast that the battery service sends. */
    static void battery(Context context, int level, int plugged, int status) {
        // A plugged value of 0 means on battery. A later call replaces the sticky intent, so
        // readers then see the new state.
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        context.sendStickyBroadcast(intent);
    }

    /**
     * Lets every MediaPlayer play, and returns what they are given: the default ringtone, and
     * clips known by their offset in the resource apk.
     */
    static Set<DataSource> recordPlayback() {
        Set<DataSource> played = new CopyOnWriteArraySet<>();
        // Turns each file-descriptor source into its start offset as text, the same key that
        // clipsPlayed rebuilds for each raw resource.
        DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
        // Gives every source media info 200 ms long with no preparation delay, so every player has
        // info for its source. The copy-on-write set tolerates additions from the service's Timer
        // thread while the test reads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
        return played;
    }

    /** The names of the raw clips among those played. */
    static Set<String> clipsPlayed(Context context, Set<DataSource> played) throws Exception {
        Set<String> names = new TreeSet<>();
        // Each R.raw field holds a resource id. A clip counts as played when its start offset is
        // in the record, so two clips sharing an offset could not be told apart.
        for (Field clip : R.raw.class.getFields()) {
            try (AssetFileDescriptor afd =
                    context.getResources().openRawResourceFd(clip.getInt(null))) {
                if (played.contains(DataSource.toDataSource(String.valueOf(afd.getStartOffset())))) {
                    names.add(clip.getName());
                }
            }
        }
        return names;
    }
}
