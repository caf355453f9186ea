/*
 * Robolectric tests of downloading and installing v3.6 from the prompt opened at start. promptFor
 * serves random APK bytes and a version file naming them, launches the activity, and waits for the
 * OK button. The tests check that the bytes land in ApkFileProvider's update file and that the
 * unknown-sources permission is asked before the installer opens on the provider URI. They also
 * check that a plain http apkUrl falls back to the default APK, and that Later, Cancel and Back
 * each stop their step.
 */
package com.solrivex.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateInstallTest {
    @Rule public final Harness.UpdateSite site = new Harness.UpdateSite();

    /**
     * Holds 1 MiB (1 << 20 = 1,048,576 bytes), refilled by promptFor and compared with what is
     * downloaded and served.
     */
    private final byte[] apk = new byte[1 << 20];

    /** Announces version 3.6 with an APK too large to finish downloading before the cancel. */
    private ActivityController<MainActivity> promptForLargeApk() throws Exception {
        ActivityController<MainActivity> controller = promptFor("cast/app.apk", "https://updates.example/cast/app.apk");
        // Growing the served file to 1 GiB (1L << 30) after the prompt opens keeps the download
        // running long enough for the cancel to come first.
        try (RandomAccessFile file = new RandomAccessFile(site.folder.resolve("cast/app.apk").toFile(), "rw")) {
            file.setLength(1L << 30);
        }
        return controller;
    }

    /** Serves apk at path, announces version 3.6 with apkUrl, and waits for the start's prompt. */
    private ActivityController<MainActivity> promptFor(String path, String apkUrl) throws Exception {
        // The fixed seed 7 gives the same bytes on every run.
        new Random(7).nextBytes(apk);
        site.put(path, apk);
        site.putVersion("{\"versionCode\":9,\"versionName\":\"3.6\",\"apkUrl\":\"" + apkUrl + "\"}");
        ActivityController<MainActivity> controller = Harness.launch();
        View modal = Harness.layer(controller.get(), 1);
        // Waits for the OK button itself, since the tests click it next.
        Harness.waitFor(() -> Harness.find(modal, "Cập nhật ngay (OK)") != null);
        return controller;
    }

    @Test
    public void downloadAsksForInstallPermissionThenOpensTheInstallerOnTheProvider() throws Exception {
        ActivityController<MainActivity> controller =
                promptFor("cast/builds/app-3.6.apk", "https://updates.example/cast/builds/app-3.6.apk");
        MainActivity activity = controller.get();

        Harness.click(Harness.layer(activity, 1), "Cập nhật ngay (OK)");
        Harness.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // Installs are not yet allowed, so the first started activity is the unknown-sources
        // screen for this package; by then the whole APK is on disk.
        Intent permission = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());
        assertEquals(Uri.parse("package:com.solrivex.cast"), permission.getData());
        File file = ApkFileProvider.getUpdateApkFile(activity);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

        // Granting the permission and cycling pause and resume lets the activity continue to the
        // installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(ApkFileProvider.getUpdateApkUri(), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        ContentResolver resolver = activity.getContentResolver();
        try (Cursor cursor = resolver.query(install.getData(), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The provider reports a fixed display name and the file's real size.
            assertEquals("dva_cast_update.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        assertTrue(file.delete());
        // After the file is deleted the URI can no longer be opened, so the provider serves the
        // file on disk.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(install.getData()));
    }

    @Test
    public void plainHttpApkUrlFallsBackToTheDefaultDownload() throws Exception {
        // The http apkUrl names a file that is not served, yet the download matches cast/app.apk,
        // so that URL is ignored.
        MainActivity activity = promptFor("cast/app.apk", "http://updates.example/cast/other.apk").get();

        Harness.click(Harness.layer(activity, 1), "Cập nhật ngay (OK)");
        Harness.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertArrayEquals(apk, Files.readAllBytes(ApkFileProvider.getUpdateApkFile(activity).toPath()));
    }

    @Test
    public void laterClosesThePromptAndCancelStopsTheDownload() throws Exception {
        MainActivity activity = promptForLargeApk().get();
        View modal = Harness.layer(activity, 1);

        // Later only hides the prompt, and onCheckUpdates opens it again for the cancel.
        Harness.click(modal, "Để sau");
        assertEquals(View.GONE, modal.getVisibility());

        activity.onCheckUpdates();
        Harness.waitFor(() -> Harness.find(modal, "Cập nhật ngay (OK)") != null);
        // Clicked without idling, so the cancel comes before the download can end.
        Harness.find(modal, "Cập nhật ngay (OK)").performClick();
        Harness.click(modal, "Hủy cập nhật");

        assertDownloadStopped(activity, modal);
    }

    @Test
    public void backDuringTheDownloadCancelsIt() throws Exception {
        MainActivity activity = promptForLargeApk().get();
        View modal = Harness.layer(activity, 1);

        Harness.find(modal, "Cập nhật ngay (OK)").performClick();
        // Back during the download cancels it instead of finishing the activity.
        Harness.press(activity, KeyEvent.KEYCODE_BACK);

        assertDownloadStopped(activity, modal);
        assertFalse(activity.isFinishing());
    }

    /**
     * Right after a cancel, the modal must be hidden with the cancel toast; after one second of
     * idling, no update file and no started activity may remain.
     */
    private static void assertDownloadStopped(MainActivity activity, View modal) throws Exception {
        assertEquals(View.GONE, modal.getVisibility());
        assertEquals("Đã hủy quá trình cập nhật", ShadowToast.getTextOfLatestToast());
        Harness.idleFor(1000);
        assertFalse(ApkFileProvider.getUpdateApkFile(activity).exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
