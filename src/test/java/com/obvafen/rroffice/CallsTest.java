/*
 * Robolectric tests that drive MainActivity through AppHost, playing the page's side of the
 * bridge: each call posts JSON with an "op", and the reply comes back as text, or as "ERROR "
 * followed by the message. They cover link handling, saving through the system's create-document
 * picker, printing through the PrintDialog shadow, status-bar and immersive modes, a group of
 * fixed-answer calls, and the delay before navigating to a newly opened document. Tests that need
 * paid features start with launchPaid.
 */
package com.obvafen.rroffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Links, save, print, system bars and the other calls. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /** Android's print dialog, which Robolectric lacks: keeps what the app hands it. */
    @Implements(PrintManager.class)
    public static class PrintDialog {
        /**
         * These fields are static, so they keep the last print call across tests; each test reads
         * them right after its own print call.
         */
        static PrintDocumentAdapter adapter;
        static PrintAttributes attributes;
        /**
         * Returns no job, so the test drives the captured adapter itself, as the print service
         * would.
         */
        @Implementation protected PrintJob print(String title, PrintDocumentAdapter a, PrintAttributes at) {
            adapter = a; attributes = at;
            return null;
        }
    }

    @Test public void linksStayInAppOrOpenOutside() throws Exception {
        AppHost h = AppHost.launch();
        WebViewClient c = h.shadow().getWebViewClient();
        assertFalse(c.shouldOverrideUrlLoading(h.web(), AppHost.request(MainActivity.ORIGIN + "doc/index.html")));
        assertTrue(h.started().isEmpty());
        assertTrue(c.shouldOverrideUrlLoading(h.web(), AppHost.request("mailto:a@example.com")));
        Intent i = h.started().get(0);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("mailto:a@example.com", i.getDataString());
        assertTrue(c.shouldOverrideUrlLoading(h.web(), AppHost.request("javascript:alert(1)")));
        assertEquals("ok", h.post("/doc/index.html", "{\"op\":\"openUrl\",\"url\":\"file:///data/x.html\"}"));
        // This also covers the javascript: link above, since started() drains every intent started
        // since 638: neither that link nor openUrl with a file: URL starts an activity, although
        // openUrl still answers "ok".
        assertTrue(h.started().isEmpty());
    }

    @Test public void saveCopiesToChosenPlaceOrAnswersEmpty() throws Exception {
        AppHost h = AppHost.launchPaid();
        String save = "{\"op\":\"save\",\"name\":\"Plan.docx\",\"b64\":\"aGVsbG8=\"}";
        int first = h.send("/doc/index.html", save);
        h.settle();
        ShadowActivity.IntentForResult pick = shadowOf(h.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals("Plan.docx", pick.intent.getStringExtra(Intent.EXTRA_TITLE));
        // A second save sent while the first picker is open is expected to answer the first with
        // "" and to open a picker of its own.
        int second = h.send("/doc/index.html", save);
        assertEquals("", h.reply(first));

        File target = new File(h.activity.getFilesDir(), "chosen.docx");
        // The chosen place is a file URI in the files dir, so the decoded bytes of b64 can be read
        // back directly.
        shadowOf(h.activity).receiveResult(shadowOf(h.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals("saved", h.reply(second));
        assertEquals("hello", new String(Files.readAllBytes(target.toPath())));

        // Cancelling the picker answers "", the same answer as a save that was replaced.
        int third = h.send("/doc/index.html", save);
        h.settle();
        shadowOf(h.activity).receiveResult(shadowOf(h.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("", h.reply(third));
    }

    @Test public void printsOnThePagesPaperAndPrintsPdfBytes() throws Exception {
        AppHost h = AppHost.launchPaid();
        // Sizes are in points (1/72 inch), so 612×792 is 8.5×11 inches and maps to US Letter.
        h.send("/doc/index.html", "{\"op\":\"print\",\"size\":{\"w\":612,\"h\":792}}");
        h.settle();
        assertEquals(PrintAttributes.MediaSize.NA_LETTER, PrintDialog.attributes.getMediaSize());
        // Robolectric's WebView makes no print adapter of its own, so the page's print ends here.
        h.send("/doc/index.html", "{\"op\":\"print\",\"layout\":{\"page\":{\"w\":842,\"h\":595}}}");
        h.settle();
        // 842×595 is A4 with the width greater than the height, so the landscape form of A4 is
        // expected.
        assertEquals(PrintAttributes.MediaSize.ISO_A4.asLandscape(), PrintDialog.attributes.getMediaSize());

        int id = h.send("/doc/index.html", "{\"op\":\"printPdf\",\"title\":\"Q3\",\"b64\":\"JVBERi0xLjQ=\"}");
        h.settle();
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // The old and new attributes are passed as null; only the document info handed to the
        // callback is checked.
        PrintDialog.adapter.onLayout(null, null, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo i, boolean changed) { info[0] = i; }
        }, new Bundle());
        assertEquals("Q3.pdf", info[0].getName());
        File out = new File(h.activity.getFilesDir(), "printed.pdf");
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            // The callback's results are ignored; the test checks the bytes that reach the
            // descriptor instead.
            PrintDialog.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() { });
        }
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(out.toPath())));
        PrintDialog.adapter.onFinish();
        // The reply is read only after onFinish, once the print service would have finished with
        // the adapter.
        assertEquals("printed", h.reply(id));
    }

    @Test public void statusBarAndImmersiveChangeTheBars() throws Exception {
        AppHost h = AppHost.launch();
        WindowInsetsController bars = h.activity.getWindow().getInsetsController();
        View root = (View) AppHost.field(h.activity, "root");
        h.post("/doc/index.html", "{\"op\":\"statusBar\",\"style\":\"dark\"}");
        // "dark" gives a white root background with dark status-bar icons (the light-bars
        // appearance flag set); "light" gives the dark background and clears the flag.
        assertEquals(Color.WHITE, ((ColorDrawable) root.getBackground()).getColor());
        assertTrue((bars.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0);
        h.post("/doc/index.html", "{\"op\":\"statusBar\",\"style\":\"light\"}");
        assertEquals(Color.parseColor("#0F1729"), ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(0, bars.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);

        h.post("/slides/index.html", "{\"op\":\"immersive\",\"on\":true}");
        // In immersive mode the status bars are no longer among the requested visible types, and a
        // swipe shows them briefly.
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.statusBars());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        h.post("/slides/index.html", "{\"op\":\"immersive\",\"on\":false}");
        assertNotEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.statusBars());
    }

    @Test public void otherCalls() throws Exception {
        AppHost h = AppHost.launch();
        // These are fixed answers that the page is expected to receive on this host, checked word
        // for word.
        assertEquals("{\"multiWindow\":false,\"pro\":true}", h.post("/doc/index.html", "{\"op\":\"caps\"}"));
        assertEquals("1.0", h.post("/doc/index.html", "{\"op\":\"version\"}"));
        assertEquals("unsupported", h.post("/doc/index.html", "{\"op\":\"openWindow\"}"));
        assertEquals("no", h.post("/doc/index.html", "{\"op\":\"focusDoc\"}"));
        assertEquals("none", h.post("/slides/index.html", "{\"op\":\"audience\",\"cmd\":\"start\"}"));
        assertEquals("ok", h.post("/slides/index.html", "{\"op\":\"audience\",\"cmd\":\"show\"}"));
        assertEquals("{\"connected\":false,\"canPresent\":false}", h.post("/slides/index.html", "{\"op\":\"audience\"}"));
        // An unknown op is named in its error, and text that is not JSON fails as a bad message;
        // reply adds the "ERROR " prefix.
        assertEquals("ERROR Unknown call: nope", h.post("/doc/index.html", "{\"op\":\"nope\"}"));
        assertEquals("ERROR Bad message", h.post("/doc/index.html", "not json"));
    }

    @Test public void openDocumentMakesNavigationWaitForItsSave() throws Exception {
        AppHost h = AppHost.launch();
        assertEquals("ok", h.post("/index.html", "{\"op\":\"docOpen\",\"id\":\"d1\"}"));
        File f = new File(h.activity.getFilesDir(), "a.csv");
        Files.write(f.toPath(), "1,2".getBytes());
        h.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        // drain runs no delayed posts, so the page has been asked to keep its document safe while
        // the 350 ms navigation has not yet happened.
        h.drain();
        assertTrue(h.lastJs().contains("__rrKeepSafe()"));
        assertEquals(MainActivity.ORIGIN + "index.html", h.web().getUrl());
        h.settle();
        // settle runs the delayed navigation, which moves from the index page to the sheets page
        // for the .csv file.
        assertEquals(MainActivity.ORIGIN + "sheets/index.html", h.web().getUrl());
    }
}
