/*
 * Robolectric tests of the update check, run both from the menu tile or onCheckUpdates(), which
 * toast every outcome, and silently at start, which shows no toast on error. The installed version
 * is v3.5 with versionCode 8: a served code of 9 opens the prompt in layer 1, while a code of 8
 * gives the up-to-date toast.
 */
package com.solrivex.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule public final Harness.UpdateSite site = new Harness.UpdateSite();

    /**
     * Waits until the latest toast has exactly this text, because results arrive after the call
     * returns.
     */
    private static void waitForToast(String text) throws InterruptedException {
        Harness.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void updateTileWithANewerVersionShowsThePrompt() throws Exception {
        MainActivity activity = Harness.start();
        site.putVersion("{\"versionCode\":9,\"versionName\":\"3.6\",\"changelog\":\"Sửa lỗi phát HLS\"}");

        Harness.press(activity, KeyEvent.KEYCODE_MENU);
        Harness.click(Harness.layer(activity, 2), "Cập nhật phiên bản");
        // The checking toast is shown at once on the click, before any response comes back.
        assertEquals("Đang kiểm tra bản cập nhật mới...", ShadowToast.getTextOfLatestToast());

        View modal = Harness.layer(activity, 1);
        Harness.waitFor(() -> modal.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, Harness.layer(activity, 2).getVisibility());
        assertNotNull(Harness.find(modal, "Phiên bản hiện tại: v3.5   →   Mới nhất: v3.6"));
        assertNotNull(Harness.find(modal, "Sửa lỗi phát HLS"));
    }

    @Test
    public void sameVersionSaysLatestWhenAsked() throws Exception {
        site.putVersion("{\"versionCode\":8,\"versionName\":\"3.5\"}");
        MainActivity activity = Harness.start();

        activity.onCheckUpdates();

        waitForToast("Bạn đang dùng phiên bản mới nhất (v3.5)");
        assertEquals(View.GONE, Harness.layer(activity, 1).getVisibility());
    }

    @Test
    public void missingFileAndStoppedServerGiveErrorToastsWhenAsked() throws Exception {
        MainActivity activity = Harness.start();

        // Nothing has been put on the site yet, so the version file is missing; closing the server
        // below must produce a different message.
        activity.onCheckUpdates();
        waitForToast("Không thể kết nối máy chủ cập nhật");

        site.server.close();
        activity.onCheckUpdates();
        waitForToast("Lỗi kiểm tra cập nhật. Vui lòng thử lại sau.");
    }

    @Test
    public void silentCheckErrorsShowNoToast() throws Exception {
        site.putVersion("{ not json");

        Harness.start();

        // A fixed wait is used because there is no event to wait for when nothing should appear.
        Harness.idleFor(1500);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
