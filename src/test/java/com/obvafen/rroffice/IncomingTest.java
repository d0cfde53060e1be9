/*
 * Checks how files from outside reach the web apps: Open with, Send, Send multiple, the document
 * picker and a page's own file input. The nested provider, registered as other.app before each
 * test, serves files that file() writes into one folder, named by the last path segment and typed
 * only by an optional ?type= parameter. Each test hands MainActivity an intent or an activity
 * result through AppHost, then reads each app's queue back via names(), while the WebView's URL
 * shows which app the file was routed to.
 */
package com.obvafen.rroffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Files that arrive by Open with, Send, Send multiple, the picker and a page's file input. */
@RunWith(RobolectricTestRunner.class)
public class IncomingTest {
    /** Another app's files, as content: URIs with a display name and the type given by ?type=. */
    public static class Files extends ContentProvider {
        /**
         * file() writes here and openFile() reads here, so the provider serves exactly what a test
         * created.
         */
        static File dir() { return new File(RuntimeEnvironment.getApplication().getFilesDir(), "other-app"); }
        @Override public boolean onCreate() { return true; }
        /**
         * Null when the URI has no ?type=, so routing of x.docx, a.csv or z.pdf cannot rest on
         * this type.
         */
        @Override public String getType(Uri u) { return u.getQueryParameter("type"); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{u.getLastPathSegment()});
            return c;
        }
        /**
         * Always opened read-only whatever the mode; a name never written by file() makes the open
         * throw FileNotFoundException.
         */
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir(), u.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Before public void otherApp() { Robolectric.setupContentProvider(Files.class, "other.app"); }

    static Uri file(String name, String type) throws Exception {
        File d = Files.dir(); d.mkdirs();
        java.nio.file.Files.write(new File(d, name).toPath(), ("<b>" + name + "</b>").getBytes());
        return Uri.parse("content://other.app/" + name + (type == null ? "" : "?type=" + type));
    }

    /**
     * Two ClipData items and no data URI, x.docx then y.md, the order names() later expects to see
     * kept.
     */
    static Intent two() throws Exception {
        Intent i = new Intent();
        i.setClipData(ClipData.newRawUri("", file("x.docx", null)));
        i.getClipData().addItem(new ClipData.Item(file("y.md", null)));
        return i;
    }

    /**
     * Names of all pending entries joined by single spaces; an empty queue gives "", which the
     * tests use to show a page has nothing waiting.
     */
    static String names(AppHost h, String page) throws Exception {
        JSONArray a = new JSONArray(h.post(page, "{\"op\":\"pendingFiles\"}"));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length(); i++) b.append(a.getJSONObject(i).getString("name")).append(' ');
        return b.toString().trim();
    }

    /**
     * A file: URI must open the doc page and be queued for doc only, and recreating the activity
     * must not queue it a second time.
     */
    @Test public void openWithOpensTheAppOnceAndServesTheFile() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Report.docx");
        java.nio.file.Files.write(f.toPath(), "docx bytes".getBytes());
        AppHost h = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        assertEquals(MainActivity.ORIGIN + "doc/index.html", h.web().getUrl());
        assertEquals("Report.docx", names(h, "/doc/index.html"));
        assertEquals("", names(h, "/sheets/index.html"));
        JSONArray a = new JSONArray(h.post("/doc/index.html", "{\"op\":\"pendingFiles\"}"));
        // The entry's url must be served by the app with the bytes written above.
        assertEquals("docx bytes", AppHost.body(h.get(a.getJSONObject(0).getString("url"))));

        h.controller.recreate();
        h = new AppHost(h.controller);
        assertEquals("", names(h, "/doc/index.html"));
    }

    @Test public void sendStreamClipAndText() throws Exception {
        AppHost h = AppHost.launch();
        // Budget has no extension, so both the name Budget.csv and the sheets page follow from the
        // text/csv type.
        h.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("Budget", "text/csv")));
        h.settle();
        assertEquals(MainActivity.ORIGIN + "sheets/index.html", h.web().getUrl());
        assertEquals("Budget.csv", names(h, "/sheets/index.html"));

        // ClipData with no type: page.html goes to doc, and its HTML-like body must be served as
        // text/plain, not text/html.
        Intent clip = new Intent(Intent.ACTION_SEND);
        clip.setClipData(ClipData.newRawUri("", file("page.html", null)));
        h.controller.newIntent(clip);
        h.settle();
        assertEquals(MainActivity.ORIGIN + "doc/index.html", h.web().getUrl());
        WebResourceResponse r = h.get(new JSONArray(h.post("/doc/index.html", "{\"op\":\"pendingFiles\"}")).getJSONObject(0).getString("url"));
        assertEquals("text/plain", r.getMimeType());

        // Shared text becomes a doc file named from the subject, Notes.txt.
        h.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello").putExtra(Intent.EXTRA_SUBJECT, "Notes"));
        assertNotNull(h.await("window.rrIncoming()"));
        assertEquals("Notes.txt", names(h, "/doc/index.html"));
    }

    /**
     * Only the first file's app opens: a.csv goes to sheets, and b.pptx waits until the page
     * clears its queue, answered "1", and asks for nextPending, which moves to slides.
     */
    @Test public void sendMultipleOpensFirstAppThenNext() throws Exception {
        AppHost h = AppHost.launch();
        h.controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(file("a.csv", null), file("b.pptx", null)))));
        h.settle();
        assertEquals(MainActivity.ORIGIN + "sheets/index.html", h.web().getUrl());
        assertEquals("a.csv", names(h, "/sheets/index.html"));
        assertEquals("1", h.post("/sheets/index.html", "{\"op\":\"clearPending\"}"));
        assertEquals("ok", h.post("/sheets/index.html", "{\"op\":\"nextPending\"}"));
        h.settle();
        assertEquals(MainActivity.ORIGIN + "slides/index.html", h.web().getUrl());
        assertEquals("b.pptx", names(h, "/slides/index.html"));
    }

    /**
     * A .doc typed application/msword raises an alert and the WebView stays on the home page.
     */
    @Test public void unsupportedFileAlerts() throws Exception {
        AppHost h = AppHost.launch();
        h.controller.newIntent(new Intent(Intent.ACTION_VIEW, file("old.doc", "application/msword")));
        assertNotNull(h.await("alert('RR Universal Office opens"));
        assertEquals(MainActivity.ORIGIN + "index.html", h.web().getUrl());
    }

    /**
     * pickFile must start ACTION_OPEN_DOCUMENT for a result, offering the docx type; a two-item
     * result queues both files for doc in order.
     */
    @Test public void pickedFilesTakeTheIncomingFlow() throws Exception {
        AppHost h = AppHost.launch();
        assertEquals("ok", h.post("/doc/index.html", "{\"op\":\"pickFile\"}"));
        ShadowActivity.IntentForResult pick = shadowOf(h.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertTrue(Arrays.asList(pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains(MainActivity.mime("docx")));
        shadowOf(h.activity).receiveResult(pick.intent, Activity.RESULT_OK, two());
        h.settle();
        assertEquals("x.docx y.md", names(h, "/doc/index.html"));

        h.post("/doc/index.html", "{\"op\":\"pickFile\"}");
        pick = shadowOf(h.activity).getNextStartedActivityForResult();
        // A single pick comes back as the data URI instead of ClipData, and z.pdf goes to the pdf
        // page though the picker was opened from doc.
        shadowOf(h.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file("z.pdf", null)));
        h.settle();
        assertEquals("z.pdf", names(h, "/pdf/index.html"));
    }

    /**
     * MODE_OPEN_MULTIPLE must set EXTRA_ALLOW_MULTIPLE on the started picker, and every chosen URI
     * must reach the page's callback.
     */
    @Test public void pageFileInputGetsChosenFiles() throws Exception {
        AppHost h = AppHost.launch();
        // A one-slot array, because the lambda can only capture effectively final locals but must
        // keep what it receives.
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        assertTrue(h.shadow().getWebChromeClient().onShowFileChooser(h.web(), cb, params));
        ShadowActivity.IntentForResult pick = shadowOf(h.activity).getNextStartedActivityForResult();
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        shadowOf(h.activity).receiveResult(pick.intent, Activity.RESULT_OK, two());
        assertEquals(2, got[0].length);

        h.shadow().getWebChromeClient().onShowFileChooser(h.web(), cb, params);
        pick = shadowOf(h.activity).getNextStartedActivityForResult();
        // A cancelled pick still calls back, with null, which replaces the two URIs stored before.
        shadowOf(h.activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }
}
