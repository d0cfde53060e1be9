/*
 * Covers which page opens at start, how assets are served with the bridge script, what back does,
 * and how pause, a theme change and a renderer crash are handled. Each test launches MainActivity
 * through AppHost and asserts on the WebView, the activity's shadow or the scripts the app ran.
 */
package com.obvafen.rroffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start, serving the web app, back, lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void startsHomeThenResumesOwnPageOnly() {
        AppHost h = AppHost.launch();
        assertEquals(MainActivity.ORIGIN + "index.html", h.web().getUrl());
        h.web().loadUrl(MainActivity.ORIGIN + "sheets/index.html");
        h.controller.pause().stop().destroy();
        // The page left open is loaded again on the next launch.
        assertEquals(MainActivity.ORIGIN + "sheets/index.html", AppHost.launch().web().getUrl());

        // A saved page outside ORIGIN in the "page" preference is not loaded; home opens instead.
        RuntimeEnvironment.getApplication().getSharedPreferences("rr", Context.MODE_PRIVATE)
                .edit().putString("page", "https://elsewhere.example/index.html").commit();
        assertEquals(MainActivity.ORIGIN + "index.html", AppHost.launch().web().getUrl());
    }

    @Test public void servesAssetsWithBridgeAfterHead() throws Exception {
        AppHost h = AppHost.launch();
        WebResourceResponse r = h.get("/doc/index.html");
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        String html = AppHost.body(r);
        assertTrue(html.contains("<head><script>(function(){"));
        // The bridge script sits right after <head>, ahead of <title> and anything else in the
        // head.
        assertTrue(html.indexOf("RRAndroid.post") < html.indexOf("<title>"));
        assertEquals(404, h.get("/doc/missing.html").getStatusCode());
        File cache = h.activity.getCacheDir();
        new File(cache, "incoming").mkdirs();
        Files.write(new File(cache, "secret.txt").toPath(), new byte[]{1});
        // A path with .. must give 404 even though the file it names exists.
        assertEquals(404, h.get("/incoming/../secret.txt").getStatusCode());
        // Other origins get null, so the WebView loads them itself.
        assertNull(h.shadow().getWebViewClient().shouldInterceptRequest(h.web(),
                AppHost.request("https://elsewhere.example/index.html")));
    }

    @Test public void backGoesToBackgroundOnlyWhenPageHasNothingToClose() {
        AppHost h = AppHost.launch();
        // Back asks the page first; the answer arrives at the evaluateJavascript callback, and
        // only "home" moves the task to the background.
        h.activity.onBackPressed();
        h.shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("\"closed\"");
        assertFalse(shadowOf(h.activity).isTaskMovedToBack());
        h.activity.onBackPressed();
        h.shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("\"home\"");
        assertTrue(shadowOf(h.activity).isTaskMovedToBack());
    }

    @Test public void pauseKeepsEditsAndThemeChangeResyncs() {
        AppHost h = AppHost.launch();
        h.controller.pause();
        assertTrue(h.lastJs().contains("__rrKeepSafe()"));
        h.controller.resume();
        Configuration night = new Configuration(h.activity.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        MainActivity before = h.activity;
        // A night-mode change keeps the same activity and resyncs the page theme instead of
        // recreating it.
        h.controller.configurationChange(night);
        assertSame(before, h.controller.get());
        assertTrue(h.lastJs().contains("RR.theme.sync()"));
    }

    @Test public void crashedRendererRecreates() {
        AppHost h = AppHost.launch();
        // After a renderer crash the activity is destroyed and a new one takes its place.
        assertTrue(h.shadow().getWebViewClient().onRenderProcessGone(h.web(), null));
        h.settle();
        assertTrue(h.activity.isDestroyed());
        assertNotSame(h.activity, h.controller.get());
    }
}
