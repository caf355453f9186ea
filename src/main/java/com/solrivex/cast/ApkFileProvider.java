/*
 * Serves one cached update APK to other apps through a content URI. getUpdateApkFile fixes where
 * that file lives under the app cache, and getUpdateApkUri builds the matching URI. query and
 * openFile both ignore the incoming URI and resolve that same file: query reports its name and
 * size, and openFile returns a read-only descriptor. The insert, update and delete methods change
 * nothing.
 */
package com.solrivex.cast;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;

public class ApkFileProvider extends ContentProvider {

    /**
     * Authority part of the URI that getUpdateApkUri builds.
     */
    public static final String AUTHORITY = "com.solrivex.cast.fileprovider";

    private static final String UPDATE_DIR = "updates";
    private static final String UPDATE_FILE = "dva_cast_update.apk";

    /**
     * Resolves updates/dva_cast_update.apk under the cache dir and creates the updates directory
     * if it is absent. The APK itself is not created here, so callers must check exists() before
     * relying on it.
     */
    public static File getUpdateApkFile(Context context) {
        File dir = new File(context.getCacheDir(), UPDATE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, UPDATE_FILE);
    }

    /**
     * Only the file name forms the path. Because query and openFile never read the URI, any path
     * under this authority reaches the same file.
     */
    public static Uri getUpdateApkUri() {
        return Uri.parse("content://" + AUTHORITY + "/" + UPDATE_FILE);
    }

    @Override
    public boolean onCreate() {
        // Nothing is set up here; each call resolves the file from getContext() as it runs.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri,
                        @Nullable String[] projection,
                        @Nullable String selection,
                        @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        File file = getUpdateApkFile(context);
        // A null projection falls back to the two columns that openable-document clients usually
        // ask for: display name and size.
        String[] columns = projection != null
                ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = UPDATE_FILE;
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                // A missing file reports size 0 rather than failing, so a query made before the
                // APK is written still returns one row.
                row[i] = file.exists() ? file.length() : 0L;
            } else {
                // Columns other than name and size are answered with null.
                row[i] = null;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Writes are not supported, so this returns null and stores nothing.
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri,
                      @Nullable ContentValues values,
                      @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        Context context = getContext();
        if (context == null) {
            throw new FileNotFoundException("No context");
        }
        // The requested mode is not consulted; the file is always opened read-only below.
        File file = getUpdateApkFile(context);
        if (!file.exists()) {
            throw new FileNotFoundException("APK not found: " + file.getAbsolutePath());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
