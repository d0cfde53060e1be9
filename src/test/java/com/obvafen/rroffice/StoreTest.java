/*
 * Exercises the per-app store through the db op over the bridge and through GET /__rr/db, source
 * bytes sent in base64 chunks and read at /__rr/src, the samples seeded on first launch, and what
 * a trial may keep. The app a request belongs to comes from the posting page, or from an app or
 * page parameter when one is given.
 */
package com.obvafen.rroffice;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The file store, source bytes, the seeded samples, and the trial's rules. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Test public void putGetAllPartitionedByApp() throws Exception {
        AppHost h = AppHost.launchPaid();
        assertEquals("ok", h.post("/sheets/index.html", "{\"op\":\"db\",\"act\":\"put\",\"store\":\"docs\",\"key\":\"b\",\"json\":\"{\\\"n\\\":2}\"}"));
        // Posted from the doc page, but "app":"sheets" stores it with the sheets documents.
        assertEquals("ok", h.post("/doc/index.html", "{\"op\":\"db\",\"act\":\"put\",\"store\":\"docs\",\"key\":\"a\",\"app\":\"sheets\",\"json\":\"{\\\"n\\\":1}\"}"));
        assertEquals("{\"n\":2}", h.post("/doc/index.html", "{\"op\":\"db\",\"act\":\"get\",\"store\":\"docs\",\"key\":\"b\",\"app\":\"sheets\"}"));
        // The URL-encoded page parameter picks the app as the posting page does.
        assertEquals("{\"n\":2}", AppHost.body(h.get("/__rr/db?act=get&store=docs&key=b&page=%2Fsheets%2Findex.html")));
        // Values only, without their keys: a's, b's, then the seeded budget sample.
        assertEquals("[{\"n\":1},{\"n\":2},{\"id\":\"budget\",\"name\":\"Budget\"}]",
                AppHost.body(h.get("/__rr/db?act=all&store=docs&app=sheets")));
        assertEquals("[{\"id\":\"welcome\",\"name\":\"Welcome\"}]", AppHost.body(h.get("/__rr/db?act=all&store=docs&page=%2Fdoc%2Findex.html")));
        assertEquals("ok", h.post("/sheets/index.html", "{\"op\":\"db\",\"act\":\"del\",\"store\":\"docs\",\"key\":\"b\"}"));
        // A deleted key reads back as an empty body, not a 404.
        assertEquals("", AppHost.body(h.get("/__rr/db?act=get&store=docs&key=b&app=sheets")));
        assertEquals("ERROR Unknown action", h.post("/sheets/index.html", "{\"op\":\"db\",\"act\":\"move\",\"store\":\"docs\"}"));
    }

    @Test public void sourceKeptInChunks() throws Exception {
        AppHost h = AppHost.launchPaid();
        // The two chunks aGVs and bG8= are joined at srcEnd into the source that reads back as
        // hello.
        assertEquals(true, h.bridge("srcBegin", "/doc/index.html", "k"));
        assertEquals(true, h.bridge("srcAppend", "/doc/index.html", "k", "aGVs"));
        assertEquals(true, h.bridge("srcAppend", "/doc/index.html", "k", "bG8="));
        assertEquals(true, h.bridge("srcEnd", "/doc/index.html", "k"));
        assertEquals("hello", AppHost.body(h.get("/__rr/src?app=doc&key=k")));

        // A failed chunk drops the partial: the kept source stays, and the end finds nothing begun.
        assertEquals(true, h.bridge("srcBegin", "/doc/index.html", "k"));
        // A single base64 character cannot be decoded, so this append fails.
        assertEquals(false, h.bridge("srcAppend", "/doc/index.html", "k", "Q"));
        assertEquals(false, h.bridge("srcEnd", "/doc/index.html", "k"));
        assertEquals("hello", AppHost.body(h.get("/__rr/src?app=doc&key=k")));
        assertEquals(false, h.bridge("srcEnd", "/doc/index.html", "never"));
        // A key that was never ended is not served at all: 404, unlike an empty db get.
        assertEquals(404, h.get("/__rr/src?app=doc&key=never").getStatusCode());
    }

    /**
     * The welcome sample deleted here is not seeded back on the next launch.
     */
    @Test public void samplesSeededOnceOnly() throws Exception {
        AppHost h = AppHost.launchPaid();
        assertEquals("[{\"id\":\"welcome\",\"name\":\"Welcome\"}]", h.post("/doc/index.html", "{\"op\":\"db\",\"act\":\"all\",\"store\":\"docs\"}"));
        assertEquals("ok", h.post("/doc/index.html", "{\"op\":\"db\",\"act\":\"del\",\"store\":\"docs\",\"key\":\"welcome\"}"));
        h.controller.pause().stop().destroy();
        h = AppHost.launch();
        assertEquals("[]", h.post("/doc/index.html", "{\"op\":\"db\",\"act\":\"all\",\"store\":\"docs\"}"));
    }

    /**
     * In the trial a new document key is refused with the offer dialog, while writes to an
     * existing sample key or to the kv store answer ok.
     */
    @Test public void trialRefusesNewDocumentsAndKeepsNoEdits() throws Exception {
        AppHost h = AppHost.launch();
        assertEquals("ERROR Cancelled: a licence is needed",
                h.post("/doc/index.html", "{\"op\":\"db\",\"act\":\"put\",\"store\":\"docs\",\"key\":\"mine\",\"json\":\"{}\"}"));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals("ok", h.post("/doc/index.html", "{\"op\":\"db\",\"act\":\"put\",\"store\":\"docs\",\"key\":\"welcome\",\"json\":\"{}\"}"));
        assertEquals("ok", h.post("/doc/index.html", "{\"op\":\"db\",\"act\":\"put\",\"store\":\"kv\",\"key\":\"theme\",\"json\":\"\\\"dark\\\"\"}"));
        // The welcome put answered ok but kept nothing, so the sample reads back unchanged, while
        // the kv theme was stored.
        assertEquals("[{\"id\":\"welcome\",\"name\":\"Welcome\"}]", AppHost.body(h.get("/__rr/db?act=all&store=docs&app=doc")));
        assertEquals("\"dark\"", AppHost.body(h.get("/__rr/db?act=get&store=kv&key=theme&app=doc")));
        assertEquals(true, h.bridge("srcBegin", "/doc/index.html", "k"));
        assertEquals(true, h.bridge("srcAppend", "/doc/index.html", "k", "aGk="));
        assertEquals(true, h.bridge("srcEnd", "/doc/index.html", "k"));
        // Source chunks are accepted but not kept in the trial.
        assertEquals(404, h.get("/__rr/src?app=doc&key=k").getStatusCode());
    }
}
