/*
 * Tests the page-to-player bridge end to end against media served from the rule's folder. It
 * covers loading, pausing, muting, seeking, fill mode, stopping and the snapshot JSON. It checks
 * the guarded JavaScript calls sent back to the page, error reporting for bad media, and the pause
 * and release driven by the lifecycle.
 */
package com.solrivex.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media3.ui.AspectRatioFrameLayout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerBridgeTest {
    @Rule public final Harness.UpdateSite site = new Harness.UpdateSite();

    /**
     * Served from the rule's folder at media/tone.wav.
     */
    private static final String TONE = "https://updates.example/media/tone.wav";

    /** Two seconds of 8 kHz 16-bit mono PCM silence in a WAV file. */
    private static byte[] wav() {
        int rate = 8000;
        // 8000 samples a second × 2 bytes × 2 seconds = 32000 data bytes.
        int dataLength = rate * 2 * 2;
        ByteBuffer buffer = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header. The RIFF size is 36 + data; the fmt chunk is 16 bytes with PCM (1),
        // one channel and 8000 Hz. Byte rate is 16000, block align 2, and 16 bits per sample.
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return buffer.array();
    }

    private static JSONObject snapshot(MainActivity activity) throws Exception {
        return new JSONObject(Harness.bridge(activity).snapshot());
    }

    /**
     * A JSON error becomes an AssertionError because BooleanSupplier cannot throw checked
     * exceptions.
     */
    private static void waitUntilPlaying(MainActivity activity) throws Exception {
        Harness.waitFor(() -> {
            try {
                return snapshot(activity).getBoolean("playing");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void pageDrivesPlaybackAndReceivesSnapshots() throws Exception {
        site.put("media/tone.wav", wav());
        MainActivity activity = Harness.start();
        MainActivity.PageBridge bridge = Harness.bridge(activity);
        WebView web = Harness.webView(activity);

        // No content type, start at 0, not paused, not muted, speed 1.
        bridge.load(TONE, "", 0, false, false, 1);
        // The player view is visible straight after load, with no settle.
        assertEquals(View.VISIBLE, Harness.playerView(activity).getVisibility());
        waitUntilPlaying(activity);
        String lastCall = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(lastCall, lastCall.startsWith("window.onNativePlayerEvent && window.onNativePlayerEvent({"));
        // Takes the JSON between the first '{' and the last ')' of the call.
        assertEquals(TONE, new JSONObject(lastCall.substring(lastCall.indexOf('{'), lastCall.lastIndexOf(')'))).getString("url"));

        bridge.pause();
        bridge.mute(true);
        // Seeks far past the end; the snapshot below shows the position clamped to the 2-second
        // duration.
        bridge.seek(9999);
        Harness.settle();
        JSONObject paused = snapshot(activity);
        assertTrue(paused.getBoolean("paused") && paused.getBoolean("muted"));
        assertEquals(2.0, paused.getDouble("pos"), 0.001);
        assertEquals(2.0, paused.getDouble("dur"), 0.001);

        bridge.fill(true);
        Harness.settle();
        AspectRatioFrameLayout frame = (AspectRatioFrameLayout) ((ViewGroup) Harness.playerView(activity)).getChildAt(0);
        // fill(true) gives the zoom resize mode, which crops to fill the screen.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, frame.getResizeMode());

        bridge.stop();
        Harness.settle();
        assertEquals(View.GONE, Harness.playerView(activity).getVisibility());
        // Stopping hides the player and tells the page through the guarded visibility call.
        assertEquals("window.onNativePlayerVisibility && window.onNativePlayerVisibility(false)",
                shadowOf(web).getLastEvaluatedJavascript());
        assertFalse(snapshot(activity).getBoolean("active"));
    }

    @Test
    public void unplayableMediaIsReportedToThePage() throws Exception {
        // HTML bytes under an .mp4 name, so no container parser accepts them.
        site.put("media/broken.mp4", "<html>not a video</html>".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = Harness.start();

        Harness.bridge(activity).load("https://updates.example/media/broken.mp4", "", 0, false, false, 1);

        // Waits until a page event carries the container-unsupported error code.
        Harness.waitFor(() -> shadowOf(Harness.webView(activity)).getLastEvaluatedJavascript()
                .contains("\"err\":\"native_codec_ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED\""));
        JSONObject state = snapshot(activity);
        assertTrue(state.getBoolean("codecError") && state.getBoolean("unsupportedVideo"));
    }

    private static long playbackThreads() {
        // Counts live threads with ExoPlayer's playback thread name.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().equals("ExoPlayer:Playback")).count();
    }

    @Test
    public void hostPausePausesAndDestroyReleasesThePlayer() throws Exception {
        site.put("media/tone.wav", wav());
        ActivityController<MainActivity> controller = Harness.launch();
        MainActivity activity = controller.get();
        // A baseline count, in case other players' threads are still alive.
        long before = playbackThreads();
        Harness.bridge(activity).load(TONE, "", 0, false, false, 1);
        waitUntilPlaying(activity);
        assertEquals(before + 1, playbackThreads());

        // Activity pause reaches player.onHostPause, which leaves the snapshot paused.
        controller.pause();
        assertTrue(snapshot(activity).getBoolean("paused"));

        controller.stop().destroy();
        // Release ends the thread asynchronously, so this waits for the count to return to the
        // baseline.
        Harness.waitFor(() -> playbackThreads() == before);
    }
}
