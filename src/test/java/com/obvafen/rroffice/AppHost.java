package com.obvafen.rroffice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the host's part for tests and the launcher: launches MainActivity
 * through Robolectric, plays the page's side of the bridge, finishes page
 * loads, and lets background work and the main looper settle.
 */
final class AppHost {
    /** Keeps every script the app runs in the page (Robolectric keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> ran = Collections.synchronizedList(new ArrayList<>());
        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> cb) {
            ran.add(script);
            super.evaluateJavascript(script, cb);
        }
    }

    /** The WebView's reading of a file chooser's result, which Robolectric's WebView lacks: the one URI picked, else null. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        @Implementation protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    /**
     * Tests' loopback shop and update location, at the rr.shop and rr.updates
     * the pom names: /paid answers {@link #paid}; /download/ serves the files
     * of {@link #downloads}; while {@link #down}, every request is dropped.
     */
    static final class Shop {
        static volatile boolean paid, down;
        static final File downloads;
        static final HttpServer server;
        static {
            try {
                downloads = Files.createTempDirectory("rr-downloads").toFile();
                int port = Uri.parse(System.getProperty("rr.shop")).getPort();
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                server.createContext("/", x -> {
                    if (down) { x.close(); return; }
                    String p = x.getRequestURI().getPath();
                    File f = new File(downloads, p.substring(p.lastIndexOf('/') + 1));
                    byte[] body = p.equals("/paid") ? ("{\"paid\": " + paid + "}").getBytes(StandardCharsets.UTF_8)
                            : p.startsWith("/download/") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
                    x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                    try (OutputStream o = x.getResponseBody()) { if (body != null) o.write(body); }
                });
                server.start();
            } catch (Exception e) { throw new ExceptionInInitializerError(e); }
        }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private int nextId = 1;
    private String loadedUrl;

    AppHost(Intent intent) { this(Robolectric.buildActivity(MainActivity.class, intent).setup()); }

    /** The activity a controller holds now (after a recreate, the new one). */
    AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        settle();
    }

    static Intent launcher() { return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER); }

    /** Tests' start: the loopback shop answering unpaid, then the app from the launcher. */
    static AppHost launch() { return launch(launcher()); }
    static AppHost launch(Intent intent) {
        Shop.paid = false; Shop.down = false;
        return new AppHost(intent);
    }

    /** Tests' start with the shop answering paid, once the start's check has told the page. */
    static AppHost launchPaid() {
        Shop.paid = true; Shop.down = false;
        AppHost h = new AppHost(launcher());
        if (h.await("rrProChanged(true)") == null) throw new AssertionError("the shop's paid answer did not arrive");
        return h;
    }

    WebView web() { return (WebView) field(activity, "web"); }
    RecordingWebView shadow() { return Shadow.extract(web()); }
    List<String> ran() { return shadow().ran; }
    String lastJs() { List<String> r = ran(); return r.isEmpty() ? null : r.get(r.size() - 1); }

    static Object field(Object o, String name) {
        try { Field f = o.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(o); }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Waits for the app's io thread and the licence's checks, then runs the main thread's due work. */
    void drain() {
        for (int i = 0; i < 3; i++) {
            for (Object owner : new Object[]{activity, field(activity, "pro")}) {
                ExecutorService e = (ExecutorService) field(owner, owner == activity ? "io" : "bg");
                try { e.submit(() -> { }).get(20, TimeUnit.SECONDS); }
                catch (RejectedExecutionException ended) { }
                catch (Exception x) { throw new AssertionError(x); }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Drains, runs delayed posts too (a navigation waits 350 ms), and finishes a new page's load. */
    void settle() {
        drain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        drain();
        WebView w = web();
        if (w != null && w.getUrl() != null && !w.getUrl().equals(loadedUrl)) {
            loadedUrl = w.getUrl();
            shadow().getWebViewClient().onPageStarted(w, loadedUrl, null);
            shadow().getWebViewClient().onPageFinished(w, loadedUrl);
        }
    }

    /** Settles until the page has run a script containing {@code part}; that script, or null after 10 s. */
    String await(String part) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            settle();
            synchronized (ran()) { for (String s : ran()) if (s.contains(part)) return s; }
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        return null;
    }

    // ---- the page's side of the bridge ---------------------------------------
    Object bridge(String method, Object... args) {
        Object b = shadow().getJavascriptInterface("RRAndroid");
        for (Method m : b.getClass().getDeclaredMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try { m.setAccessible(true); return m.invoke(b, args); }
                catch (ReflectiveOperationException e) { throw new AssertionError(e); }
            }
        throw new AssertionError("no bridge method " + method);
    }

    /** RRAndroid.post as the page calls it; the message's id. */
    int send(String page, String json) {
        int id = nextId++;
        bridge("post", id, json, page);
        return id;
    }

    /** The reply to a message: its result as text, "ERROR " and the error, or null when none came. */
    String reply(int id) throws org.json.JSONException {
        String js = await("__rrReply(" + id + ",");
        if (js == null) return null;
        JSONArray a = new JSONArray("[" + js.substring(js.indexOf('(', js.indexOf("__rrReply(")) + 1, js.length() - 1) + "]");
        return a.isNull(2) ? String.valueOf(a.get(1)) : "ERROR " + a.get(2);
    }

    String post(String page, String json) throws org.json.JSONException { return reply(send(page, json)); }

    /** The in-app origin's answer to a fetch of {@code path}. */
    WebResourceResponse get(String path) {
        return shadow().getWebViewClient().shouldInterceptRequest(web(),
                request(MainActivity.ORIGIN + (path.startsWith("/") ? path.substring(1) : path)));
    }

    /** A request as the WebView hands it to the client. */
    static WebResourceRequest request(String url) {
        Uri u = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return u; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static String body(WebResourceResponse r) {
        try (InputStream in = r.getData()) { return new String(DocStore.readAll(in), StandardCharsets.UTF_8); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    /** Activities the app started since the last call, consumed. */
    List<Intent> started() {
        List<Intent> l = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) l.add(i);
        return l;
    }
}
