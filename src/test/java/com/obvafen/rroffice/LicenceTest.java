/*
 * Checks the licence gate through the pro op: a trial refuses paid actions with an offer dialog,
 * buying starts a page for a result, and each way back into the app checks the licence again.
 * AppHost.Shop.paid and Shop.down are static flags setting what a check answers, and the second
 * test flips them before waiting for the rrProChanged script.
 */
package com.obvafen.rroffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The licence, the trial's paid features, the purchase and the checks again. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    @Test public void trialRefusesPaidFeaturesWithOffer() throws Exception {
        AppHost h = AppHost.launch();
        assertEquals("{\"pro\":false,\"trial\":true}", h.post("/doc/index.html", "{\"op\":\"pro\"}"));
        for (String op : new String[]{"share", "save", "print", "printPdf"}) {
            // Each refused op shows an offer dialog, dismissed before the next op is tried.
            assertEquals("ERROR Cancelled: a licence is needed",
                    h.post("/doc/index.html", "{\"op\":\"" + op + "\",\"name\":\"a.docx\",\"b64\":\"aGk=\"}"));
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // No chooser, save or print activity was started by any refused op.
        assertTrue(h.started().isEmpty());

        h.post("/doc/index.html", "{\"op\":\"pro\",\"act\":\"buy\"}");
        ShadowActivity.IntentForResult buy = shadowOf(h.activity).getNextStartedActivityForResult();
        // Request code 21 is the result the second test answers to make the app check again.
        assertEquals(21, buy.requestCode);
        assertEquals(Intent.ACTION_VIEW, buy.intent.getAction());
        assertTrue(buy.intent.getDataString().startsWith(WebLicence.SHOP + "buy?install="));
    }

    @Test public void everyReturnChecksAgain() throws Exception {
        AppHost h = AppHost.launch();
        AppHost.Shop.paid = true;
        // Coming back from the background is enough to check again and see paid.
        h.controller.pause().resume();
        assertNotNull(h.await("rrProChanged(true)"));
        assertEquals("{\"pro\":true,\"trial\":false}", h.post("/doc/index.html", "{\"op\":\"pro\"}"));
        assertEquals("shared", h.post("/doc/index.html", "{\"op\":\"share\",\"name\":\"a.docx\",\"b64\":\"aGk=\"}"));

        AppHost.Shop.paid = false;
        h.post("/doc/index.html", "{\"op\":\"pro\",\"act\":\"buy\"}");
        shadowOf(h.activity).receiveResult(shadowOf(h.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNotNull(h.await("rrProChanged(false)"));

        // A failed check leaves the trial.
        AppHost.Shop.paid = true;
        AppHost.Shop.down = true;
        assertEquals("{\"pro\":false,\"trial\":true}", h.post("/doc/index.html", "{\"op\":\"pro\",\"act\":\"restore\"}"));
        h.settle();
        assertEquals("{\"pro\":false,\"trial\":true}", h.post("/doc/index.html", "{\"op\":\"pro\"}"));
        AppHost.Shop.down = false;
        // An rroffice:paid link back into the app checks again, now with the shop up.
        h.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rroffice:paid")));
        assertNotNull(h.await("rrProChanged(true)"));
    }
}
