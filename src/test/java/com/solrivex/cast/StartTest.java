/*
 * Robolectric tests of the app's start. One test checks that MainActivity is both the launcher and
 * the leanback entry, that its window is full screen, and that the page loads at RECEIVER_URL in a
 * JavaScript-enabled WebView. The same test checks that the native player and overlay layers 1 and
 * 2 start hidden. The other test serves a newer version before start and expects the update prompt
 * with no toast.
 */
package com.solrivex.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * As an instance field, the rule is new for each test, and a version must be put before
     * Harness.start() when the start-up check is the one under test.
     */
    @Rule public final Harness.UpdateSite site = new Harness.UpdateSite();

    @Test
    public void launchesFullScreenWithThePageOverHiddenLayers() {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        assertEquals(MainActivity.class.getName(),
                packages.getLaunchIntentForPackage("com.solrivex.cast").getComponent().getClassName());
        assertEquals(MainActivity.class.getName(),
                packages.getLeanbackLaunchIntentForPackage("com.solrivex.cast").getComponent().getClassName());
        MainActivity activity = Harness.start();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        WebView web = Harness.webView(activity);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The page loaded at start must be exactly RECEIVER_URL, compared as the last URL the
        // WebView loaded.
        assertEquals(MainActivity.RECEIVER_URL, shadowOf(web).getLastLoadedUrl());
        assertNotNull(Harness.bridge(activity));
        assertEquals(View.GONE, Harness.playerView(activity).getVisibility());
        assertEquals(View.GONE, Harness.layer(activity, 1).getVisibility());
        assertEquals(View.GONE, Harness.layer(activity, 2).getVisibility());
    }

    @Test
    public void silentCheckAtStartPromptsForANewerVersionWithoutToasts() throws Exception {
        site.putVersion("{\"versionCode\":9,\"versionName\":\"3.6\",\"changelog\":\"Sửa lỗi\"}");

        MainActivity activity = Harness.start();

        View modal = Harness.layer(activity, 1);
        // The test waits for layer 1 to become visible instead of asserting right after start,
        // because the check's outcome can arrive later.
        Harness.waitFor(() -> modal.getVisibility() == View.VISIBLE);
        assertNotNull(Harness.find(modal, "Phiên bản hiện tại: v3.5   →   Mới nhất: v3.6"));
        // No toast at all may appear: the check at start is silent, while the menu tile's check
        // toasts each step.
        assertNull(ShadowToast.getLatestToast());
    }
}
