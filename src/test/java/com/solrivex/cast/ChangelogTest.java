/*
 * Tests the update history both through the settings overlay and directly through
 * UpdateHistoryStore. The first test serves a version file and opens the history card. It then
 * checks the merged list, newest first, its tags and D-pad focus, and that BACK returns to
 * settings. The second test feeds payloads straight to the store and checks what stays cached. The
 * rule gives each test its own served folder.
 */
package com.solrivex.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChangelogTest {
    /**
     * Starts the server on a fresh folder before each test and closes it after.
     */
    @Rule public final Harness.UpdateSite site = new Harness.UpdateSite();

    /**
     * Holds three entries: a server copy of 3.5 (code 8) with its own title and changes, one
     * without versionCode, and a newer 9 with only a title. No "vno code" badge is expected, so
     * the entry without a code must be dropped.
     */
    private static final String SERVER_HISTORY = "{\"history\":["
            + "{\"versionCode\":8,\"versionName\":\"3.5\",\"date\":\"19/11/2026\",\"title\":\"Máy chủ v3.5\",\"changes\":[\" A \",\"\"]},"
            + "{\"versionName\":\"no code\"},"
            + "{\"versionCode\":9,\"versionName\":\"3.6\",\"title\":\"Bản thử nghiệm\"}]}";

    /** The shown texts that start with prefix, in screen order. */
    private static List<String> texts(View view, String prefix, List<String> out) {
        // isShown leaves out hidden views. Any shown text with the prefix counts, not only badges.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), prefix, out);
        }
        return out;
    }

    /** The version badge in the same header line as the tag. */
    private static String badgeBeside(View overlay, String tag) {
        // Relies on the badge being the first child of the line that holds the tag.
        ViewGroup headerLine = (ViewGroup) Harness.find(overlay, tag).getParent();
        return ((TextView) headerLine.getChildAt(0)).getText().toString();
    }

    @Test
    public void cardShowsTheMergedHistoryNewestFirstAndBackReturnsToSettings() throws Exception {
        MainActivity activity = Harness.start();
        View overlay = Harness.layer(activity, 2);
        Harness.press(activity, KeyEvent.KEYCODE_MENU);
        // The version file is written only after start and after opening settings; the wait below
        // covers the fetch the click sets off.
        site.putVersion(SERVER_HISTORY);

        Harness.click(overlay, "Nhật ký cập nhật");
        Harness.waitFor(() -> Harness.find(overlay, "Bản thử nghiệm") != null);

        // The header's version pill first, then one badge per entry.
        assertEquals(Arrays.asList("v3.5", "v3.6", "v3.5", "v3.4", "v3.3", "v3.2", "v3.1", "v3.0", "v2.0", "v1.0"),
                texts(overlay, "v", new ArrayList<>()));
        assertEquals(Arrays.asList("BẢN MỚI"), texts(overlay, "BẢN MỚI", new ArrayList<>()));
        assertEquals(Arrays.asList("ĐANG DÙNG"), texts(overlay, "ĐANG DÙNG", new ArrayList<>()));
        assertEquals("v3.6", badgeBeside(overlay, "BẢN MỚI"));
        assertEquals("v3.5", badgeBeside(overlay, "ĐANG DÙNG"));
        // The served 3.5 replaces the built-in 3.5: its title is shown and the built-in title is
        // gone. " A " is trimmed and bulleted, and the empty change is left out.
        assertNotNull(Harness.find(overlay, "Máy chủ v3.5"));
        assertNotNull(Harness.find(overlay, "•  A"));
        assertNull(Harness.find(overlay, "Tăng Tốc Kết Nối Mã QR & Nâng Cấp Tự Động Cập Nhật Trên TV"));

        // Down from the header's back button reaches the newest card, so the list scrolls by D-pad.
        Harness.dpad(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // D-pad down from the back button must land on the newest card, 3.6.
        assertNotNull(Harness.find(overlay.findFocus(), "v3.6"));

        // BACK on the card goes back to the settings list instead of closing the overlay.
        Harness.press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNotNull(Harness.find(overlay, "Dọn bộ nhớ đệm"));
        assertNull(Harness.find(overlay, "Máy chủ v3.5"));
    }

    @Test
    public void singleVersionPayloadBecomesOneEntryAndUnrelatedOrBrokenPayloadsKeepTheCache() {
        Context context = RuntimeEnvironment.getApplication();
        // A single-version payload becomes one entry, and its releaseDate is stored against code
        // 9.
        UpdateHistoryStore.saveServerPayload(context,
                "{\"versionCode\":9,\"versionName\":\"3.6\",\"releaseDate\":\"01/12/2026\",\"changelog\":\"Sửa lỗi\"}");
        // Neither the unrelated payload nor the unparsable one replaces the cached entry.
        UpdateHistoryStore.saveServerPayload(context, "{\"message\":\"maintenance\"}");
        UpdateHistoryStore.saveServerPayload(context, "{ broken");

        List<UpdateHistoryStore.HistoryEntry> history = UpdateHistoryStore.getHistory(context);
        // One new entry plus the eight built-in ones, 3.5 down to 1.0.
        assertEquals(9, history.size());
        UpdateHistoryStore.HistoryEntry newest = history.get(0);
        assertEquals(9, newest.versionCode);
        // With no title given, the title is built from versionName.
        assertEquals("Phiên bản v3.6", newest.title);
        assertEquals(Arrays.asList("Sửa lỗi"), newest.changes);
        assertEquals("01/12/2026", UpdateHistoryStore.getCurrentReleaseDate(context, 9));
    }
}
