/*
 * Shares a document as a paid user, then reads it back as a receiving app would, through the
 * content: URI inside the chooser's ACTION_SEND intent, checking its bytes, display name, size and
 * type.
 */
package com.obvafen.rroffice;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Share hands the file to other apps through OutProvider, and nothing outside cache/out. */
@RunWith(RobolectricTestRunner.class)
public class OutProviderTest {
    @Test public void sharedFileReadableByReceivingApp() throws Exception {
        AppHost h = AppHost.launchPaid();
        assertEquals("shared", h.post("/doc/index.html", "{\"op\":\"share\",\"name\":\"Report.docx\",\"b64\":\"aGVsbG8=\"}"));
        List<Intent> started = h.started();
        assertEquals(Intent.ACTION_CHOOSER, started.get(0).getAction());
        Intent send = started.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The read grant flag lets the receiving app open the content: URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", u.getScheme());

        ContentResolver r = h.activity.getContentResolver();
        try (InputStream in = r.openInputStream(u)) { assertEquals("hello", new String(DocStore.readAll(in), "UTF-8")); }
        try (Cursor c = r.query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Report.docx", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // Five bytes, the length of hello that the posted base64 gives.
            assertEquals(5, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals(MainActivity.mime("docx"), r.getType(u));

        java.nio.file.Files.write(new java.io.File(h.activity.getCacheDir(), "secret.txt").toPath(), new byte[]{1});
        // An encoded ../ in the path must not reach secret.txt in the cache folder; the open must
        // throw FileNotFoundException.
        try { r.openInputStream(Uri.parse("content://" + OutProvider.AUTHORITY + "/..%2Fsecret.txt")).close(); fail(); }
        catch (FileNotFoundException expected) { }
    }
}
