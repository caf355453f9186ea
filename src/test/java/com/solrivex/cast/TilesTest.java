/*
 * Robolectric tests of the tiles in layer 2, which is opened with the MENU key and clicked by
 * label. The reload tile hides the native player, tells the page so, and reloads. The cache tile
 * clears the WebView cache with its disk files, deletes the update APK and its folder, then
 * reloads and toasts. The auto-start tile flips a badge and decides whether a boot broadcast
 * launches MainActivity. The subtitle tile closes the overlay and calls a page function.
 */
package com.solrivex.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TilesTest {

    @Test
    public void reloadTileStopsPlaybackAndReloadsThePage() {
        MainActivity activity = Harness.start();
        // Loading media through the bridge first makes the player view visible, so the reload tile
        // has playback to stop.
        Harness.bridge(activity).load("https://updates.example/media/none.wav", "", 0, true, false, 1);
        assertEquals(View.VISIBLE, Harness.playerView(activity).getVisibility());

        Harness.press(activity, KeyEvent.KEYCODE_MENU);
        Harness.click(Harness.layer(activity, 2), "Khởi tạo lại mã QR");

        WebView web = Harness.webView(activity);
        assertEquals(View.GONE, Harness.layer(activity, 2).getVisibility());
        assertEquals(View.GONE, Harness.playerView(activity).getVisibility());
        // The page is told the player is hidden; the && guard skips the call when the page defines
        // no such function.
        assertEquals("window.onNativePlayerVisibility && window.onNativePlayerVisibility(false)",
                shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void cacheTileClearsTheWebAndAppCachesAndReloads() throws Exception {
        MainActivity activity = Harness.start();
        File apk = ApkFileProvider.getUpdateApkFile(activity);
        // Three arbitrary bytes give the update APK something to delete; the assertion below
        // expects both the file and its parent folder gone.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});

        Harness.press(activity, KeyEvent.KEYCODE_MENU);
        Harness.click(Harness.layer(activity, 2), "Dọn bộ nhớ đệm");

        WebView web = Harness.webView(activity);
        assertEquals(View.GONE, Harness.layer(activity, 2).getVisibility());
        assertTrue(shadowOf(web).wasClearCacheCalled() && shadowOf(web).didClearCacheIncludeDiskFiles());
        assertFalse(apk.exists() || apk.getParentFile().exists());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals("Đã dọn bộ nhớ đệm", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoStartTileTogglesTheBadgeAndTheStartAtBoot() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Harness.start();
        View overlay = Harness.layer(activity, 2);
        Harness.press(activity, KeyEvent.KEYCODE_MENU);
        // The badge starts at the off label, so auto-start is off in a fresh app.
        assertNotNull(Harness.find(overlay, "TẮT"));

        Harness.click(overlay, "Tự mở khi bật máy");
        assertNotNull(Harness.find(overlay, "BẬT"));
        // This tile leaves the overlay open, while the other tiles close it.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Harness.settle();
        // With auto-start on, the boot broadcast must start MainActivity with
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity outside an
        // activity context.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Harness.click(overlay, "Tự mở khi bật máy");
        assertNotNull(Harness.find(overlay, "TẮT"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Harness.settle();
        // Once toggled off, the same broadcast starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void subtitleTileAsksThePageForItsPanel() {
        MainActivity activity = Harness.start();

        Harness.press(activity, KeyEvent.KEYCODE_MENU);
        Harness.click(Harness.layer(activity, 2), "Tuỳ chỉnh phụ đề");

        assertEquals(View.GONE, Harness.layer(activity, 2).getVisibility());
        assertEquals("window.openSubtitleSettings && window.openSubtitleSettings()",
                shadowOf(Harness.webView(activity)).getLastEvaluatedJavascript());
    }
}
