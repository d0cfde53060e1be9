/*
 * Serves files from the app's cache/out folder to other apps through content URIs that name only
 * the file. uriFor builds such a URI from a file, and file() maps an incoming URI back to
 * cache/out/NAME, refusing anything that does not resolve to a file directly inside that folder.
 * openFile and query both go through file(), so they accept the same URIs; getType looks only at
 * the name. Nothing can be inserted, updated or deleted through it.
 */
package com.obvafen.rroffice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Hands the files in cache/out (shared, saved, the downloaded update) to other apps, by name. */
public final class OutProvider extends ContentProvider {
    static final String AUTHORITY = "com.obvafen.rroffice.out";

    /**
     * Only the file's name goes into the URI, so the file must sit directly in cache/out for
     * file() to find it again.
     */
    static Uri uriFor(File f) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(f.getName()).build();
    }

    /** The file a URI names, only when it lies directly in cache/out. */
    private File file(Uri uri) throws FileNotFoundException {
        File dir = new File(getContext().getCacheDir(), "out");
        String name = uri.getLastPathSegment();
        if (name == null || uri.getPathSegments().size() != 1) throw new FileNotFoundException(String.valueOf(uri));
        File f = new File(dir, name);
        try {
            // Comparing canonical paths also refuses a name that resolves elsewhere, such as "..",
            // or a symbolic link in cache/out that points outside it.
            if (!f.isFile() || !dir.getCanonicalFile().equals(f.getCanonicalFile().getParentFile()))
                throw new FileNotFoundException(String.valueOf(uri));
        } catch (IOException e) { throw new FileNotFoundException(String.valueOf(uri)); }
        return f;
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, so a caller asking to write still gets a read-only
        // descriptor.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File f;
        // An unknown or refused URI answers with a null cursor rather than an exception.
        try { f = file(uri); } catch (FileNotFoundException e) { return null; }
        String[] cols = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[cols.length];
        // A requested column other than name and size stays null in the single row.
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
        }
        MatrixCursor c = new MatrixCursor(cols, 1);
        c.addRow(row);
        return c;
    }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // The type comes from the name alone, through MainActivity's ext and mime, without
        // checking that the file exists.
        return name == null ? null : MainActivity.mime(MainActivity.ext(name));
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
}
