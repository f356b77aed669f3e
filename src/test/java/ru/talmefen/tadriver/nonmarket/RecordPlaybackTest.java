/*
 * Drives PlayRecordButtonDelegate directly with an address list whose first entry has no listener,
 * and checks that the record is fetched from the second, saved in the cache as speech.wav, played
 * and paused. Robolectric's MediaPlayer shadow stands in for playback, so the playing state is
 * read only from the button's icon resource.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.talmefen.stub.DispatchServer;

/** The play button of an address's call record: get_record.php tried address by address, then played. */
@RunWith(RobolectricTestRunner.class)
public class RecordPlaybackTest {
    /**
     * Gives the resource id the button's drawable was created from, or 0 when it has none, so
     * ic_pause_material means playing and ic_play_arrow means paused.
     */
    static int icon(FloatingActionButton b) {
        return b.getDrawable() == null ? 0 : shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordComesFromTheNextAddressWhenOneFailsThenPlaysAndPauses() throws Exception {
        // Every data source gets the same media info: 60 000 ms long, no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        DispatchServer server = Host.server();
        int dead;
        // Binding port 0 and closing at once leaves a port that nothing listens on, so connecting
        // to the first address fails.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        try {
            Host host = new Host();
            ContextThemeWrapper ctx = new ContextThemeWrapper(host.app, R.style.DayTheme);
            FloatingActionButton play = new FloatingActionButton(ctx);
            ProgressBar loading = new ProgressBar(ctx);
            // Addresses are tried in list order: the dead port first, the server second.
            PlayRecordButtonDelegate record = new PlayRecordButtonDelegate(play, new TextView(ctx), loading, null,
                    new ArrayList<>(List.of("127.0.0.1:" + dead, "127.0.0.1:" + server.port())), ctx);
            record.setRecord(1010, true);
            play.performClick();
            // The loading spinner shows right after the tap, before any answer arrives.
            assertEquals(View.VISIBLE, loading.getVisibility());
            assertTrue(host.await(() -> icon(play) == R.drawable.ic_pause_material, 10_000)); // playing
            // The latest toast names attempt 2, showing that the second address was used after the
            // first failed.
            assertEquals(ctx.getString(R.string.attempt) + " 2", ShadowToast.getTextOfLatestToast());
            byte[] wav = Files.readAllBytes(new File(ctx.getCacheDir(), "speech.wav").toPath());
            // The first four bytes must be the RIFF tag of a WAV header.
            assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));

            play.performClick();
            // A second tap on the playing button pauses it, and the icon changes without any wait.
            assertEquals(R.drawable.ic_play_arrow, icon(play)); // paused
            record.destroy();
            host.end();
        } finally {
            // The server is stopped in finally even if an assertion above fails.
            server.stop();
        }
    }
}
