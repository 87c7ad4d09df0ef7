/*
 * Stand-in piece of the host: Robolectric has no audio output, and its MediaPlayer shadow only
 * plays data sources it has been told about. register() tells it about res/raw/sound0..sound9
 * under the data source MediaPlayer.create(context, R.raw.soundN) uses there
 * ("android.resource://<package>/<id>"), with each file's real length, and records which sound
 * starts playing: 1 ms into playback (the shadow's first playback event; the main looper's clock
 * must move, e.g. idleFor) "soundN" is added to `played` and, with `echo`, printed as "sound soundN".
 */
package standin;

import android.content.Context;
import android.media.MediaPlayer;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class Sounds {
    /** Names of the raw sounds that started playing, oldest first. */
    public static final List<String> played = Collections.synchronizedList(new ArrayList<>());
    public static volatile boolean echo = false;
    // The shadow can post a player's first playback event twice; each player counts once.
    private static final Set<MediaPlayer> started = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private Sounds() {
    }

    public static void register(Context context) {
        played.clear();
        started.clear();
        String pkg = context.getPackageName();
        for (int i = 0; i < 10; i++) {
            String name = "sound" + i;
            int id = context.getResources().getIdentifier(name, "raw", pkg);
            if (id == 0) {
                throw new IllegalStateException("no raw resource " + name);
            }
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs(context, id), 0);
            info.scheduleEventAtOffset(1, (mp, shadow) -> {
                if (!started.add(mp)) {
                    return;
                }
                played.add(name);
                if (echo) {
                    System.out.println("sound " + name);
                }
            });
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + id), info);
        }
    }

    /** The last sound that started playing, or null. */
    public static String last() {
        synchronized (played) {
            return played.isEmpty() ? null : played.get(played.size() - 1);
        }
    }

    /** Length of a PCM WAV file: data bytes over the byte rate in its header (1000 ms if unreadable). */
    private static int durationMs(Context context, int id) {
        try (InputStream in = context.getResources().openRawResource(id)) {
            byte[] header = new byte[44];
            new DataInputStream(in).readFully(header);
            int byteRate = le32(header, 28);
            int dataBytes = le32(header, 40);
            if (byteRate > 0 && dataBytes > 0) {
                // Lengths below 2 ms become 2, so the event scheduled at 1 ms always falls inside
                // playback; e.g. 88200 data bytes at 176400 bytes per second gives 500 ms.
                return Math.max(2, (int) (dataBytes * 1000L / byteRate));
            }
        } catch (Exception e) {
            // fall through
        }
        // A header that cannot be read gives a fixed 1000 ms, not the file's real length.
        return 1000;
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }
}
