/*
 * Hosts one WebView that loads the bundled web pages under ORIGIN. shouldInterceptRequest serves
 * them from assets/www and splices the SHIM bridge script into each HTML page. Page scripts call
 * RRAndroid.post with a numeric id: db messages run in order on the single io executor against
 * DocStore, other ops run on the main thread in handle, and results go back through reply, which
 * calls window.__rrReply with the same id. Files arriving from intents or the picker are copied
 * into cache/incoming and listed in pending, and the matching suite page is opened to collect them
 * through pendingFiles. Files for sharing, saving and printing are staged in the cache, and picker
 * and save-dialog results are matched up in onActivityResult through pendingSaveId, pendingSave
 * and chooserCallback.
 */
package com.obvafen.rroffice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RR Universal Office for Android. The web app is served from the app's own
 * assets at "https://appassets.androidplatform.net", and this activity adds the
 * native parts: saving and sharing files, printing, opening incoming files
 * (Send / Open with / the file picker), storing the workspace through DocStore,
 * and app updates.
 */
public final class MainActivity extends Activity {
    /**
     * Ends in a slash, so ORIGIN + "doc/index.html" is a full page URL; currentPath strips this
     * prefix off again, and ok() drops the slash to form the CORS origin value.
     */
    static final String ORIGIN = "https://appassets.androidplatform.net/";
    /**
     * Requests for this host are answered by shouldInterceptRequest and kept inside the WebView by
     * shouldOverrideUrlLoading; requests for any other host are passed through or handed to other
     * apps.
     */
    static final String HOST = "appassets.androidplatform.net";
    /**
     * Base of the update location, overridable through the rr.updates system property; update()
     * fetches the manifest below it and refuses to install any URL that does not start with it.
     */
    private static final String UPDATES = System.getProperty("rr.updates", "https://updates.example/download/");
    static final String TAG = "RROffice";

    /** Bridge script injected into every served HTML page, right after its head tag. */
    private static final String SHIM = "<script>(function(){"
        // A native rr handler already present is never shadowed.
        + "if(window.webkit&&window.webkit.messageHandlers&&window.webkit.messageHandlers.rr)return;"
        // A frame inside a suite page reuses the top page's __rrPost, passing
        // the frame's own path.
        + "if(window!==window.top){try{var T=window.top;if(T.__rrPost){var P=location.pathname;"
        // In a frame, docOpen, statusBar and clearPending are answered locally
        // and pendingFiles is always empty.
        + "var fp=function(m){var op=m&&m.op;if(op==='docOpen'||op==='statusBar'||op==='clearPending')return Promise.resolve('ok');if(op==='pendingFiles')return Promise.resolve('[]');return T.__rrPost(m,P);};"
        + "window.webkit=window.webkit||{};window.webkit.messageHandlers={rr:{postMessage:fp}};return;}}catch(e){}}"
        + "var n=0,waiting={};window.__rrReply=function(id,res,err){"
        + "var w=waiting[id];if(!w)return;delete waiting[id];"
        + "if(err!=null)w[1](new Error(err));else w[0](res);};"
        + "function post(m,page){page=page||location.pathname;"
        // File-store reads go through a fetch to /__rr/db (see
        // shouldInterceptRequest): the reply arrives as the response body.
        + "if(m&&m.op==='db'&&(m.act==='get'||m.act==='all')){"
        + "var q='act='+m.act+'&store='+encodeURIComponent(m.store||'')+"
        + "'&key='+encodeURIComponent(m.key==null?'':String(m.key))+"
        + "'&app='+encodeURIComponent(m.app||'')+"
        + "'&page='+encodeURIComponent(page)+'&n='+(++n);"
        + "return fetch('/__rr/db?'+q,{cache:'no-store'}).then(function(r){"
        + "return r.text().then(function(t){if(!r.ok)throw new Error(t||'Could not read');return t;});});}"
        + "return new Promise(function(ok,no){var id=++n;waiting[id]=[ok,no];"
        + "try{RRAndroid.post(id,JSON.stringify(m),page);}"
        + "catch(e){delete waiting[id];no(e);}});}"
        + "window.__rrPost=post;"
        + "window.webkit=window.webkit||{};"
        + "window.webkit.messageHandlers={rr:{postMessage:function(m){return post(m);}}};"
        + "})();</script>";

    /**
     * One worker thread, so seedSamples, incoming copies, db messages and save copies run one at a
     * time in submission order; seedSamples, queued first in onCreate, therefore finishes before
     * any db message the page sends.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * JavascriptInterface methods and the worker threads are not on the main thread, so replies,
     * evaluateJavascript calls and activity work are posted here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private WebView web;
    private FrameLayout root;
    /**
     * False from onPageStarted until onPageFinished; receive checks it before alerting or
     * notifying the page that is currently shown.
     */
    private boolean pageLoaded = false;
    /**
     * Set by the docOpen op and cleared at each page start; while it is non-null, go() asks the
     * page to save and delays the navigation.
     */
    private String docId = null;

    /**
     * Private "rr" preferences; the only key used here is "page", written in onPause and read in
     * onCreate to resume the last page.
     */
    private SharedPreferences prefs() { return getSharedPreferences("rr", MODE_PRIVATE); }
    /**
     * Last value given to setBars; on devices before API 30 the slideshow exit resets every system
     * UI flag to 0, which also drops the light status bar flag, so this value is reapplied
     * afterwards.
     */
    private boolean lightBars = false;
    /**
     * Descriptors (name, url, size, mime) of received files waiting for a suite page; receive
     * replaces the whole list, and pendingFiles, clearPending and nextPending read and trim it,
     * all on the main thread.
     */
    private final List<JSONObject> pending = new ArrayList<>();

    private DocStore store;
    private Licence pro;
    /**
     * The boolean is concatenated as the JavaScript literal true or false; nothing happens if the
     * page does not define rrProChanged.
     */
    void proChanged(boolean entitled) { run("window.rrProChanged&&window.rrProChanged(" + entitled + ")"); }

    /**
     * Each code selects one branch in onActivityResult.
     */
    private static final int REQ_SAVE = 11, REQ_OPEN = 12, REQ_CHOOSER = 13;

    /**
     * -1 means no save dialog is waiting; with pendingSave it holds the staged file and the call
     * id until onActivityResult copies the file or answers the call.
     */
    private int pendingSaveId = -1;
    private File pendingSave = null;

    /**
     * The WebView's callback for a file input; it is answered once, with the picked URIs or null,
     * and then cleared.
     */
    private ValueCallback<Uri[]> chooserCallback;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        store = new DocStore(this);
        pro = new WebLicence(this);
        // Queued on io before anything else, so the single worker runs it ahead of any db message.
        io.execute(() -> store.seedSamples(this));

        // Backdrop in the web app's navy, so no white window shows before the
        // first page paints.
        root = new FrameLayout(this);
        // #0F1729 is the navy also used for the WebView background and by setBars.
        root.setBackgroundColor(Color.parseColor("#0F1729"));
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Draw edge-to-edge and pad the root by the system bar and cutout insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // With decor fitting off, content draws under the system bars and cutout; the listener
            // below supplies the matching padding instead.
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                // The keyboard is an inset too: shrink the web view from the bottom
                // so content sits just above the keys.
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right,
                        Math.max(bars.bottom, ime.bottom));
                // Consuming the insets keeps them from reaching the WebView, so the page does not
                // pad for the bars a second time.
                return WindowInsets.CONSUMED;
            });
        }

        // Remote WebView debugging only in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);                                  // the web app is JS
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);                                   // no file:// anywhere
        s.setAllowContentAccess(false);
        // Lets page media start from script without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Fixes text scaling at 100%, so the system font-size setting does not enlarge page text
        // and change layouts.
        s.setTextZoom(100);
        s.setSupportMultipleWindows(false);
        s.setBuiltInZoomControls(false);
        s.setSupportZoom(false);
        s.setDisplayZoomControls(false);
        s.setUseWideViewPort(true);
        // No forced dark for web content: pages keep their own colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) s.setAlgorithmicDarkeningAllowed(false);
        web.setBackgroundColor(Color.parseColor("#0F1729"));
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Exposed as window.RRAndroid, the name SHIM's post function and the src calls use; the
        // two must match.
        web.addJavascriptInterface(new Bridge(), "RRAndroid");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());

        // Resume on the last page, but only if it is one of our own pages.
        String resume = prefs().getString("page", null);
        // The stored value is the full path after ORIGIN, query included; a path that isOwnPage
        // rejects falls back to index.html.
        String page = (resume != null && isOwnPage(resume)) ? resume : "index.html";
        web.loadUrl(ORIGIN + page);
        // A file-launch intent is processed right away; receive copies on io, then, because
        // pageLoaded is still false, calls go() for the file's app, which replaces the page just
        // loaded.
        handleIntent(getIntent());
        listenForBack();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, and handleIntent then rewrites its action
        // to MAIN.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override protected void onPause() {
        super.onPause();
        // Fire-and-forget: the page is only asked to save, and nothing waits for it here.
        keepSafe();
        String p = currentPath();
        // currentPath keeps the query and fragment, so the resumed page gets them back; other URLs
        // are not stored.
        if (p != null && isOwnPage(p)) prefs().edit().putString("page", p).apply();
    }

    // Let the licence re-check whenever the app returns.
    @Override protected void onResume() {
        super.onResume();
        // pro may be null if onCreate failed before it was assigned.
        if (pro != null) pro.resume();
    }

    @Override protected void onDestroy() {
        // Licence first, then the executor (queued tasks still run, new ones are refused), then
        // the WebView, which is nulled so run() and currentPath() do nothing for callbacks that
        // arrive late.
        if (pro != null) pro.close();
        io.shutdown();
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Light/dark flip: let the web layer re-read the system theme (no recreate).
        run("window.RR&&RR.theme&&RR.theme.sync&&RR.theme.sync()");
    }

    // ---- back gesture / button -----------------------------------------------
    // Back is handled by the page first: close an open overlay, else press the
    // in-app back control; only when there is none does the app go to the background.
    private void listenForBack() {
        // On API 33 and later the system dispatcher calls goBack; older versions reach it through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
    }
    @Override public void onBackPressed() { goBack(); }

    // Topmost open overlay wins, else the page's back button; with neither,
    // the task moves to the background.
    private void goBack() {
        // Returns 'closed' after sending Escape and, if the overlay is still in the DOM, clicking
        // its close control (or the sheet backdrop itself); 'back' after clicking #bBack or
        // a.suite-back; 'home' when neither exists. An overlay counts as open only with a
        // non-empty box and no hidden or display:none. The result arrives JSON-encoded, hence the
        // comparison with "\"home\"".
        web.evaluateJavascript(
            // Close whichever overlay is visible, not merely the first one in the DOM.
            "(function(){var bg=[].slice.call(document.querySelectorAll('.sheet-bg,.menu-bg,.modal-bg,.dialog-bg,[role=dialog]')).filter(function(e){var r=e.getBoundingClientRect(),c=getComputedStyle(e);return r.width>0&&r.height>0&&c.visibility!=='hidden'&&c.display!=='none'&&!e.hidden;})[0];" +
            "if(bg){var ev=new KeyboardEvent('keydown',{key:'Escape',bubbles:true});(document.activeElement||document).dispatchEvent(ev);" +
            "document.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',bubbles:true}));" +
            "if(document.contains(bg)){var x=bg.querySelector('[data-x],.close,[aria-label=Close],[data-k=cancel]');if(x)x.click();else if(bg.classList.contains('sheet-bg'))bg.click();}return 'closed';}" +
            "var b=document.getElementById('bBack');if(b){b.click();return 'back';}" +
            "var l=document.querySelector('a.suite-back');if(l){l.click();return 'back';}return 'home';})()",
            r -> { if ("\"home\"".equals(r)) moveTaskToBack(true); });
    }

    /**
     * Does nothing once the WebView is destroyed; the script's result is discarded.
     */
    private void run(String js) { if (web != null) web.evaluateJavascript(js, null); }
    /** Ask the web layer to save any in-flight edit. */
    private void keepSafe() { run("window.__rrKeepSafe&&window.__rrKeepSafe()"); }

    private String currentPath() {
        String u = web == null ? null : web.getUrl();
        // Returns everything after ORIGIN, so ORIGIN + "sheets/index.html#a" gives
        // "sheets/index.html#a"; URLs from other origins, and no URL yet, give null.
        return (u != null && u.startsWith(ORIGIN)) ? u.substring(ORIGIN.length()) : null;
    }

    /** True for the app's own pages; resume refuses anything else. */
    static boolean isOwnPage(String p) {
        // Prefix tests, so "index.html?x=1" passes; "doc/other.html" fails, and so does
        // "docs/index.html", because each name must be followed directly by "/index.html" or
        // "/editor.html".
        if (p.startsWith("index.html")) return true;
        for (String a : new String[]{"doc", "sheets", "slides", "pdf", "universal"})
            if (p.startsWith(a + "/index.html") || p.startsWith(a + "/editor.html")) return true;
        return false;
    }

    /** The suite app a page path belongs to, or null. */
    static String appForPath(String path) {
        // Callers pass paths with or without the leading slash.
        if (path == null) return null;
        if (path.startsWith("/")) path = path.substring(1);
        int i = path.indexOf('/');
        // A path with no directory, such as "index.html", belongs to no suite app.
        if (i < 0) return null;
        String a = path.substring(0, i);
        // Only the first segment counts: "/sheets/editor.html" gives "sheets", "/other/x.html"
        // gives null.
        return a.equals("doc") || a.equals("sheets") || a.equals("slides")
            || a.equals("pdf") || a.equals("universal") ? a : null;
    }

    /** The suite app currently on screen ("doc", "sheets", "slides", "pdf", "universal" or null). */
    private String currentApp() { String p = currentPath(); return p == null ? null : appForPath("/" + p); }

    /**
     * Navigate the web view to a suite page. When a document is open, it is
     * asked to save first and the navigation waits briefly for that.
     */
    private void go(String path) {
        // Only suite pages are loaded this way, so any other path is silently ignored.
        if (!isOwnPage(path)) return;
        if (docId != null) {
            keepSafe();
            // 350 ms is a fixed wait for __rrKeepSafe, not a confirmation that saving finished;
            // web is checked again because the activity may be destroyed meanwhile.
            main.postDelayed(() -> { if (web != null) web.loadUrl(ORIGIN + path); }, 350);
        } else {
            web.loadUrl(ORIGIN + path);
        }
    }

    // ---- extensions ----------------------------------------------------------
    /** Lower-case filename extension, "" when none. */
    static String ext(String name) {
        // Takes the text after the last dot: "Report.Final.DOCX" gives "docx", "README" gives "",
        // and a trailing dot gives "".
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i + 1).toLowerCase(Locale.ROOT);
    }

    /** The suite app an extension opens in, or null. .doc/.xls/.ppt (legacy binary) are deliberately absent. */
    static String appForExt(String e) {
        // null means the file cannot be opened: receive skips such files, and nameOf then tries an
        // extension taken from the MIME type.
        switch (e) {
            case "rru": return "universal";
            case "docx": return "doc";
            case "xlsx": case "xlsm": case "csv": case "tsv": return "sheets";
            case "pptx": return "slides";
            case "pdf": return "pdf";
            case "txt": case "rtf": case "md": case "markdown": case "json":
            case "xml": case "html": case "htm": case "yaml": case "yml":
            case "ini": case "cfg": case "log": case "conf": case "text": return "doc";
            default: return null;
        }
    }

    /** Best MIME type for a filename extension. */
    static String mime(String e) {
        // Used both for served responses and for intents; unknown extensions become
        // application/octet-stream.
        switch (e) {
            case "rru": return "application/vnd.rr.universal+zip";
            case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "xlsm": return "application/vnd.ms-excel.sheet.macroEnabled.12";
            case "pptx": return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "pdf": return "application/pdf";
            case "csv": return "text/csv";
            case "tsv": return "text/tab-separated-values";
            case "rtf": return "application/rtf";
            case "json": return "application/json";
            case "md": case "markdown": return "text/markdown";
            case "htm": case "html": return "text/html";
            case "xml": return "application/xml";
            case "yaml": case "yml": return "application/yaml";
            case "js": case "mjs": return "application/javascript";
            case "css": return "text/css";
            case "txt": case "log": case "cfg": case "ini": case "conf": case "text": return "text/plain";
            case "png": return "image/png"; case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";  case "webp": return "image/webp";
            case "svg": return "image/svg+xml";
            case "woff2": return "font/woff2"; case "woff": return "font/woff"; case "ttf": return "font/ttf";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    /** Extension for a MIME type, "" when unknown. */
    static String extForMime(String t) {
        // Tests run in order and the first hit wins: the OOXML checks come before "xml", so
        // spreadsheetml becomes xlsx not xml, the macro-enabled Excel type hits "macroEnabled",
        // "text/csv" hits csv before the text/ rule, and "application/xhtml+xml" ends up as xml.
        if (t == null) return "";
        if (t.contains("wordprocessingml")) return "docx";
        if (t.contains("spreadsheetml")) return "xlsx";
        if (t.contains("macroEnabled")) return "xlsm";
        if (t.contains("presentationml")) return "pptx";
        if (t.contains("csv")) return "csv";
        if (t.contains("tab-separated")) return "tsv";
        if (t.contains("rr.universal")) return "rru";
        if (t.equals("application/pdf")) return "pdf";
        if (t.contains("rtf")) return "rtf";
        if (t.contains("json")) return "json";
        if (t.contains("markdown")) return "md";
        if (t.equals("text/html")) return "html";
        if (t.contains("xml")) return "xml";
        if (t.contains("yaml")) return "yaml";
        if (t.startsWith("text/")) return "txt";
        return "";
    }

    /** Replaces characters not allowed in file names; the fallback is used when nothing is left. */
    static String safeName(String name, String fallback) {
        // Backslash, slash, colon, *, ?, double quote, <, >, | and control characters each become
        // "_", then whitespace is trimmed: "Q3/plan:v2" gives "Q3_plan_v2", and "  " gives the
        // fallback.
        String n = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return n.isEmpty() ? fallback : n;
    }

    /**
     * Gives a name whose extension maps back to the same app through appForExt; an unknown or null
     * app gives "File" with no extension.
     */
    static String fallbackName(String app) {
        if ("doc".equals(app)) return "Document.docx";
        if ("sheets".equals(app)) return "Spreadsheet.xlsx";
        if ("slides".equals(app)) return "Presentation.pptx";
        if ("pdf".equals(app)) return "Document.pdf";
        if ("universal".equals(app)) return "Page.rru";
        return "File";
    }

    // ---- bridge: web layer -> native ------------------------------------------
    private static String js(Object v) {
        // Turns a value into JavaScript source for evaluateJavascript: strings are quoted by
        // JSONObject.quote, JSON objects and arrays, booleans and numbers are inserted as written,
        // anything else is stringified and quoted; js(3) gives 3 and js(null) gives null.
        if (v == null) return "null";
        if (v instanceof String) return JSONObject.quote((String) v);
        if (v instanceof JSONObject || v instanceof JSONArray
                || v instanceof Boolean || v instanceof Number) return v.toString();
        return JSONObject.quote(String.valueOf(v));
    }

    /**
     * Self-update: "check" fetches the published manifest, "install" downloads
     * the APK from the update location, reporting progress to the page, and
     * hands it to the system installer. Every path replies to the call.
     */
    private void update(int id, JSONObject msg) throws JSONException {
        // A message with no act is treated as a check.
        String act = msg.optString("act", "check");
        if (act.equals("check")) {
            // Runs on its own thread rather than io, so the network fetch never delays db
            // messages; reply posts to the main thread itself.
            new Thread(() -> {
                try {
                    // `manifest` is null when the fetch did not return 200.
                    String manifest = fetchText(UPDATES + "latest-and.json");
                    // A body that is not valid JSON makes the JSONObject constructor throw, which
                    // ends in the error reply below.
                    reply(id, new JSONObject()
                        .put("available", true)
                        .put("build", 87)
                        .put("mode", "install")
                        .put("manifest", manifest == null ? JSONObject.NULL : new JSONObject(manifest)), null);
                } catch (Exception e) { reply(id, null, "Could not check for updates"); }
            }).start();
            return;
        }
        if (act.equals("install")) {
            String url = msg.optString("url");
            // Only our own update location may feed the installer.
            if (!url.startsWith(UPDATES)) {
                reply(id, new JSONObject().put("error", "That isn't an RR Universal Office download."), null);
                return;
            }
            // From API 26 installing APKs needs a per-app permission the user grants in settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !getPackageManager().canRequestPackageInstalls()) {
                // Open the install-permission settings and tell the page
                // permission is needed, instead of leaving the call pending.
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
                } catch (Exception ignored) {}
                reply(id, new JSONObject().put("needPermission", true), null);
                return;
            }
            // The call is answered before the download starts; from here the page hears only
            // through rrUpdateProgress.
            reply(id, new JSONObject().put("started", true), null);
            new Thread(() -> {
                // Written to the same cache/out directory that writeTemp uses, under a fixed name,
                // so each download overwrites the last.
                File apk = new File(new File(getCacheDir(), "out"),
                    "RR-Universal-Office-update.apk");
                try {
                    apk.getParentFile().mkdirs();
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(20000); c.setReadTimeout(30000);
                    c.setUseCaches(false); // never a cached copy
                    // -1 when the server sends no length; then no progress ticks are sent and the
                    // completeness check below is skipped.
                    long total = c.getContentLengthLong();
                    long done = 0, lastTick = 0;
                    try (InputStream in = c.getInputStream();
                         OutputStream out = new FileOutputStream(apk)) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            done += n;
                            long now = System.currentTimeMillis();
                            // At most one progress post per 150 ms; 5,000,000 of 10,000,000 bytes
                            // posts 0.5.
                            if (total > 0 && now - lastTick > 150) {
                                lastTick = now;
                                // Capped so the value 1 is sent only after the whole file is
                                // written and checked.
                                double f = Math.min(0.99, done / (double) total);  // never 1.0
                                main.post(() -> run("window.rrUpdateProgress&&rrUpdateProgress(" + f + ")"));
                            }
                        }
                    }
                    // A short read must not reach the installer.
                    if (total > 0 && done < total) throw new IOException("incomplete");
                    // Started on the main thread; the read grant lets the installer open the
                    // content URI from OutProvider.
                    main.post(() -> {
                        run("window.rrUpdateProgress&&rrUpdateProgress(1)");
                        Intent vi = new Intent(Intent.ACTION_VIEW);
                        vi.setDataAndType(OutProvider.uriFor(apk), mime("apk"));
                        vi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try { startActivity(vi); }   // system installer takes over from here
                        catch (ActivityNotFoundException e) { run("window.rrUpdateProgress&&rrUpdateProgress(-1,'This phone could not open the installer.')"); }
                    });
                } catch (Exception e) { main.post(() -> run("window.rrUpdateProgress&&rrUpdateProgress(-1)")); }
            }).start();
            return;
        }
        // Any act other than check or install.
        reply(id, null, "Unknown update call");
    }

    /** Uncached GET of a text resource; null unless the response is 200. */
    private static String fetchText(String url) throws IOException {
        // Runs on the calling thread; only update()'s check thread calls it here.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setUseCaches(false); c.setRequestProperty("Cache-Control", "no-cache");
        if (c.getResponseCode() != 200) return null;
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The loop ends when read returns 0 or -1; the collected bytes are decoded as UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
            return o.toString("UTF-8");
        }
    }

    private void reply(int id, Object result, String error) {
        // An error wins: the result is then sent as null, so reply(7,"ok",null) runs
        // __rrReply(7,"ok",null) and reply(7,x,"Bad") runs __rrReply(7,null,"Bad"), which the shim
        // turns into a rejected promise. Posting to main makes this callable from any thread.
        main.post(() -> run("window.__rrReply&&window.__rrReply(" + id + "," + js(error != null ? null : result) + "," + js(error) + ")"));
    }

    // ---- intents: Send / Open with / Share to --------------------------------
    private void handleIntent(Intent intent) {
        // Called from onCreate and onNewIntent.
        if (intent == null) return;
        // A rroffice: link is the licence flow returning; it is not a file.
        android.net.Uri bd = intent.getData();
        // After pro.paid the intent is rewritten, so a recreate that reads getIntent again does
        // not repeat the call.
        if (bd != null && "rroffice".equals(bd.getScheme())) {
            if (pro != null) pro.paid();
            intent.setAction(Intent.ACTION_MAIN); intent.setData(null); return;
        }
        List<Uri> uris = new ArrayList<>();
        String a = intent.getAction();
        // Open with: the file is the intent's data URI.
        if (Intent.ACTION_VIEW.equals(a) && intent.getData() != null) uris.add(intent.getData());
        if (Intent.ACTION_SEND.equals(a)) {
            // A stream extra wins; otherwise the first ClipData URI is used; text is used only
            // when neither exists.
            Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) uris.add(u);
            else if (intent.getClipData() != null && intent.getClipData().getItemCount() > 0
                     && intent.getClipData().getItemAt(0).getUri() != null)
                uris.add(intent.getClipData().getItemAt(0).getUri());
            else {
                // Text-only share: put it in a temporary .txt file.
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                if (text != null && text.length() > 0) {
                    try {
                        // Saved in cache/shared, named after the subject: "Q3/plan" becomes
                        // "Q3_plan.txt", and a blank subject gives "Shared text.txt"; the same
                        // subject overwrites the earlier file.
                        File td = new File(getCacheDir(), "shared"); td.mkdirs();
                        String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                        File tf = new File(td, safeName(
                            (title == null || title.trim().isEmpty()) ? "Shared text"
                                : title.trim(), "Shared text") + ".txt");
                        try (FileOutputStream o = new FileOutputStream(tf)) {
                            o.write(text.toString().getBytes(StandardCharsets.UTF_8)); }
                        // A file URI; receive opens it through ContentResolver.openInputStream
                        // like any other URI.
                        uris.add(Uri.fromFile(tf));
                    } catch (IOException e) { Log.w(TAG, "shared text", e); }
                }
            }
        }
        // Several files at once; all are queued, even when they belong to different apps.
        if (Intent.ACTION_SEND_MULTIPLE.equals(a)) {
            ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) uris.addAll(many);
        }
        uris.removeIf(u -> u == null);    // a malformed stream must never reach nameOf
        if (!uris.isEmpty()) receive(uris);
        intent.setAction(Intent.ACTION_MAIN); // a rotation recreate must not re-open the file
    }

    /**
     * Name order: the provider's DISPLAY_NAME, then the URI's last path segment, then "File";
     * query failures are ignored.
     */
    private String nameOf(Uri u) {
        String name = null;
        try (Cursor c = getContentResolver().query(u, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (Exception ignored) {}
        if (name == null) name = u.getLastPathSegment();
        if (name == null) name = "File";
        // A name without a usable extension takes one from the MIME type.
        if (appForExt(ext(name)) == null) {
            String mimeExt = extForMime(getContentResolver().getType(u));
            // A provider that names a CSV "export" with type text/csv gives "export.csv";
            // "data.bin" with type application/pdf gives "data.bin.pdf".
            if (!mimeExt.isEmpty()) name = name + "." + mimeExt;
        }
        return name;
    }

    private void receive(List<Uri> uris) {
        // Copying may be slow, so it runs on the io worker, in order with other io tasks.
        io.execute(() -> {
            File dir = new File(getCacheDir(), "incoming");
            // Files from the previous receive are deleted, matching the pending list replaced
            // further on.
            File[] old = dir.listFiles(); if (old != null) for (File f : old) f.delete();
            dir.mkdirs();
            List<JSONObject> found = new ArrayList<>();
            // n counts every URI, skipped ones too; the n_ prefix keeps same-named files apart, so
            // two "a.docx" become "1_a.docx" and "2_a.docx".
            String firstApp = null; int n = 0;
            for (Uri u : uris) {
                n++;
                String name = nameOf(u), app = appForExt(ext(name));
                // Files that no suite app opens are skipped; the alert below appears only when
                // nothing is left.
                if (app == null) continue;
                // The first openable file picks the app to open; files for other apps stay in
                // pending for nextPending.
                if (firstApp == null) firstApp = app;
                String safe = safeName(name, fallbackName(app));
                File out = new File(dir, n + "_" + safe);
                try (InputStream in = getContentResolver().openInputStream(u);
                     OutputStream o = new FileOutputStream(out)) {
                    // No descriptor is added for a URI that yields no stream.
                    if (in == null) continue;
                    byte[] buf = new byte[65536]; int k;
                    while ((k = in.read(buf)) > 0) o.write(buf, 0, k);
                    JSONObject j = new JSONObject();
                    j.put("name", safe);
                    // Served by shouldInterceptRequest under /incoming/; URLEncoder writes spaces
                    // as "+", so they are swapped for %20: "1_My file.docx" becomes
                    // "/incoming/1_My%20file.docx". The "name" field keeps the name without the
                    // prefix.
                    j.put("url", "/incoming/" + java.net.URLEncoder.encode(out.getName(), "UTF-8").replace("+", "%20"));
                    j.put("size", out.length());
                    j.put("mime", mime(ext(safe)));
                    found.add(j);
                } catch (Exception e) { Log.w(TAG, "could not copy " + u, e); }
            }
            final String app = firstApp;
            main.post(() -> {
                // Reached when every URI was skipped or failed to copy; the alert needs a loaded
                // page.
                if (app == null || found.isEmpty()) {
                    if (pageLoaded) run("alert('RR Universal Office opens Universal pages (.rru), Word (.docx), Excel (.xlsx, .csv), PowerPoint (.pptx), PDF and text files (.txt, .rtf, .md, .json, .xml, .html). For an older .doc, .xls or .ppt file, save it in the newer format first.')");
                    return;
                }
                // Replaces any files still waiting from an earlier receive.
                pending.clear(); pending.addAll(found);
                // Already in that app: tell the page directly; otherwise open the app.
                if (pageLoaded && app.equals(currentApp())) run("window.rrIncoming&&window.rrIncoming()");
                else go(app + "/index.html");
            });
        });
    }

    // ---- window.RRAndroid.post -----------------------------------------------
    private void db(int id, JSONObject m, String page) {
        // Runs on io, so writes and reads from one page happen in the order they were posted; the
        // message's app wins, else the app of the calling page, which can be null.
        io.execute(() -> {
            String act = m.optString("act"), ns = m.optString("store"), key = m.optString("key"),
                   app = m.optString("app", null); if (app == null || app.isEmpty()) app = page;
            try {
                switch (act) {
                    case "put": case "del":
                        // In the trial, writes to "kv" are stored as usual; other puts and deletes
                        // are answered "ok" without storing, except a put that would create a new
                        // "docs" entry, which is refused and offers the licence.
                        if (!"kv".equals(ns) && trial()) {
                            if (act.equals("put") && "docs".equals(ns) && !store.exists(app, ns, key)) {
                                pro.offer("Making or opening your own files");
                                reply(id, null, "Cancelled: a licence is needed"); return;
                            }
                            reply(id, "ok", null); break; // in the trial, acknowledged but not stored
                        }
                        // json is null when the message has none.
                        if (act.equals("put")) store.put(app, ns, key, m.optString("json", null));
                        else store.del(app, ns, key);
                        reply(id, "ok", null); break;
                    // These run when a get or all reaches RRAndroid.post directly; the shim sends
                    // its own get and all through a fetch to /__rr/db instead.
                    case "get": reply(id, store.get(app, ns, key), null); break;
                    case "all": reply(id, store.all(app, ns), null); break;
                    default: reply(id, null, "Unknown action");
                }
            } catch (IOException e) { reply(id, null, "Could not save: " + e.getMessage()); }
        });
    }

    /**
     * Without a licence object the app is not treated as a trial.
     */
    private boolean trial() { return pro != null && pro.trial(); }

    /**
     * Runs on the main thread, posted by Bridge.post; app is the calling page's suite app or null.
     */
    private void handle(int id, String op, JSONObject m, String app) {
        if (trial() && (op.equals("share") || op.equals("save") || op.equals("print")
                || op.equals("printPdf") || op.equals("pdf"))) {
            // In the trial these are offered as paid features.
            pro.offer("Sharing, saving and printing");
            reply(id, null, "Cancelled: a licence is needed"); return;
        }
        try {
            switch (op) {
                case "share": {
                    // The file is staged by writeTemp and passed as a content URI from
                    // OutProvider.
                    File f = writeTemp(m, app); if (f == null) { reply(id, null, "Could not prepare the file"); return; }
                    Intent s = new Intent(Intent.ACTION_SEND);
                    s.setType(mime(ext(f.getName())));
                    Uri u = OutProvider.uriFor(f);
                    s.putExtra(Intent.EXTRA_STREAM, u);
                    s.setClipData(ClipData.newRawUri(f.getName(), u));  // grant propagates to the chooser
                    s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(s, m.optString("title", f.getName())));
                    // Answered once the chooser is launched, not when the chosen app finishes.
                    reply(id, "shared", null); break;
                }
                case "save": {
                    File f = writeTemp(m, app); if (f == null) { reply(id, null, "Could not prepare the file"); return; }
                    // Answer any earlier save that is still waiting.
                    if (pendingSaveId >= 0) reply(pendingSaveId, "", null);
                    // Android's document picker lets the user choose the name and folder.
                    pendingSave = f; pendingSaveId = id;
                    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType(mime(ext(f.getName())));
                    i.putExtra(Intent.EXTRA_TITLE, f.getName());
                    // The reply waits in pendingSaveId for onActivityResult.
                    startActivityForResult(i, REQ_SAVE);
                    break;   // the reply comes from onActivityResult when the user picks a place
                }
                case "print": print(id, m, app); break;
                case "printPdf": printPdf(id, m); break;
                case "openUrl": {
                    // Only http, https and mailto links open outside the app.
                    Uri u = Uri.parse(m.optString("url"));
                    String s = u.getScheme() == null ? "" : u.getScheme();
                    if (s.equals("http") || s.equals("https") || s.equals("mailto")) {
                        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                        catch (ActivityNotFoundException e) { /* no app: nothing to open */ }
                    }
                    reply(id, "ok", null); break;
                }
                case "openWindow":
                    // Separate windows are not supported.
                    reply(id, "unsupported", null); break;
                case "immersive":
                    setSlideshowBars(m.optBoolean("on")); reply(id, "ok", null); break;
                case "statusBar":
                    // Style "dark" maps to setBars(true), white bars with dark icons; any other
                    // value gives navy bars with light icons.
                    setBars("dark".equals(m.optString("style"))); reply(id, "ok", null); break;
                case "caps":
                    // Fixed capability answer.
                    reply(id, new JSONObject().put("multiWindow", false).put("pro", true), null); break;
                case "pendingFiles": {
                    JSONArray files = new JSONArray();
                    // Only descriptors whose extension maps to the calling page's app are
                    // returned; the array is sent as a JSON string, so the page must parse it.
                    for (JSONObject f : pending) if (app != null && app.equals(appForExt(ext(f.optString("name"))))) files.put(f);
                    reply(id, files.toString(), null); break;
                }
                case "clearPending": {
                    // Null app clears everything; otherwise only that app's files go. The reply is
                    // how many remain: with a.docx and b.xlsx waiting, a doc page clearing gets 1.
                    if (app == null) pending.clear(); else pending.removeIf(f->app.equals(appForExt(ext(f.optString("name")))));
                    reply(id,pending.size(),null); break;
                }
                case "nextPending": {
                    // Looks at the first file still waiting: if it belongs to another app, that
                    // app's page is opened and pending is kept for it; otherwise pending is
                    // emptied.
                    String nextApp = pending.isEmpty() ? null : appForExt(ext(pending.get(0).optString("name")));
                    if (nextApp != null && !nextApp.equals(app)) go(nextApp + "/index.html");
                    else pending.clear();
                    reply(id,"ok",null); break;
                }
                case "docOpen": {
                    // The open document's id; while set, navigation waits for it to save.
                    String d = m.optString("id", "");
                    // An empty or absent id clears it; onPageStarted also clears it.
                    docId = d.isEmpty() ? null : d;
                    reply(id, "ok", null); break;
                }
                case "focusDoc":
                    // Android has no document windows to focus.
                    reply(id,"no",null); break;
                case "audience": {
                    // Presenting to another display is not supported: report
                    // no display, and answer every command.
                    String ac = m.optString("cmd");
                    if ("start".equals(ac)) reply(id, "none", null);
                    else if ("show".equals(ac) || "stop".equals(ac)) reply(id, "ok", null);
                    else reply(id, new JSONObject().put("connected", false).put("canPresent", false), null);
                    break;
                }
                case "pro": {
                    // Licence status; "buy" and "restore" start those flows first.
                    String act = m.optString("act", "status");
                    // The flow is only started; the reply carries the status as it is at the time
                    // of the call.
                    if (act.equals("buy")) pro.buy();
                    else if (act.equals("restore")) pro.restore();
                    reply(id, pro.status(), null); break;
                }
                case "update":
                    update(id, m); break;
                case "version": {
                    String v = "";
                    try {
                        // Empty string when the package info cannot be read.
                        v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    } catch (Exception ignored) {}
                    reply(id, v, null); break;
                }
                case "pickFile": { // the system file picker; results arrive in onActivityResult
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    // The types the suite can open, plus generic ones that
                    // files often arrive labelled as.
                    i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{mime("rru"),
                        mime("pdf"),
                        "application/zip", mime("docx"),
                        mime("xlsx"), mime("xlsm"), mime("pptx"),
                        "text/csv", "text/comma-separated-values",
                        "text/tab-separated-values",
                        "application/octet-stream", "text/*",
                        "application/rtf", "application/json",
                        "application/xml",
                        "application/yaml", "application/x-yaml"});
                    try { startActivityForResult(i, REQ_OPEN); } catch (ActivityNotFoundException ignored) {}
                    // "ok" means the picker was launched, or no picker exists; it says nothing
                    // about what was chosen.
                    reply(id, "ok", null); break;
                }
                default: reply(id, null, "Unknown call: " + op);
            }
        } catch (Exception e) { Log.w(TAG, op, e); reply(id, null, e.getMessage() == null ? "Something went wrong" : e.getMessage()); }
    }

    /** Write the bridged base64 payload to a clean file in cache/out and return it. */
    private File writeTemp(JSONObject m, String app) {
        try {
            // Invalid base64 throws IllegalArgumentException and the method returns null.
            byte[] data = Base64.decode(m.optString("b64"), Base64.DEFAULT);
            String name = safeName(m.optString("name"), fallbackName(app));
            File dir = new File(getCacheDir(), "out");
            // Everything in cache/out is deleted first, so only the newest staged file stays
            // there.
            File[] prev = dir.listFiles(); if (prev != null) for (File f : prev) f.delete();
            dir.mkdirs();
            // The name comes from the page as given after character replacement; if it has no
            // known extension, mime() later gives application/octet-stream.
            File out = new File(dir, name);
            try (FileOutputStream o = new FileOutputStream(out)) { o.write(data); }
            return out;
        } catch (Exception e) { Log.w(TAG, "writeTemp", e); return null; }
    }

    /** Hide the system bars for a slideshow; show them again afterwards. */
    private void setSlideshowBars(boolean on) {
        Window w = getWindow();
        // From API 30 the insets controller hides the bars, and a swipe shows them only for a
        // moment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = w.getInsetsController();
            if (c != null) {
                if (on) { c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                          c.hide(WindowInsets.Type.systemBars()); }
                else c.show(WindowInsets.Type.systemBars());
            }
        } else {
            // Before API 30 the immersive flags are set, or all flags are cleared to 0, which also
            // drops the light status bar flag restored below.
            w.getDecorView().setSystemUiVisibility(on
                ? (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                   | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                   | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) : 0);
            if (!on) setBars(lightBars);
        }
    }

    /** System bars: white with dark icons when light is true, else navy with light icons. */
    private void setBars(boolean light) {
        // The root background is what shows in the padding made for the system bars, so it takes
        // the same colour.
        lightBars = light;
        int bg = light ? Color.WHITE : Color.parseColor("#0F1729");
        root.setBackgroundColor(bg);
        Window w = getWindow();
        // Bar colours only apply before API 35.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            w.setStatusBarColor(bg); w.setNavigationBarColor(bg);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = w.getInsetsController();
            // The mask covers both light-bar flags, so passing 0 turns both off.
            if (c != null) c.setSystemBarsAppearance(
                   light ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                         | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else {
            // Before API 30 only the status bar's light flag is toggled here.
            int flags = w.getDecorView().getSystemUiVisibility();
            flags = light ? (flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                          : (flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            w.getDecorView().setSystemUiVisibility(flags);
        }
    }

    /** Print the current page through Android's print dialog. */
    private void print(int id, JSONObject m, String app) {
        // Prints what the WebView shows, in the size the page sends.
        PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        String title = m.optString("title", "Document");
        // Page size in points from the page; A4 portrait when not given.
        JSONObject size = m.optJSONObject("size");
        // Geometry may also come nested under layout.page.
        JSONObject layout = m.optJSONObject("layout");
        if (size == null && layout != null) size = layout.optJSONObject("page");
        // Defaults of 595.3 by 841.9 points are A4 portrait; Letter is 612 by 792 and matches
        // within 6 points. 612 by 792 gives Letter, 842 by 595 gives A4 landscape, and 500 by 500
        // gives A4 portrait because width does not exceed height.
        double w = size == null ? 595.3 : size.optDouble("w", 595.3);
        double h = size == null ? 841.9 : size.optDouble("h", 841.9);
        PrintAttributes.MediaSize ms;
        // Letter when it matches, otherwise A4 in the page's orientation.
        if (Math.abs(w - 612) < 6 && Math.abs(h - 792) < 6) {
            ms = PrintAttributes.MediaSize.NA_LETTER;
        } else if (Math.abs(h - 612) < 6 && Math.abs(w - 792) < 6) {
            ms = PrintAttributes.MediaSize.NA_LETTER.asLandscape();
        } else {
            ms = w > h ? PrintAttributes.MediaSize.ISO_A4.asLandscape() : PrintAttributes.MediaSize.ISO_A4;
        }
        PrintAttributes attr = new PrintAttributes.Builder()
            .setMediaSize(ms)
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build();
        // The WebView's own adapter does the work; the wrapper forwards each call and adds the
        // reply in onFinish.
        PrintDocumentAdapter inner = web.createPrintDocumentAdapter(title);
        PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
            public void onStart() { inner.onStart(); }
            public void onLayout(PrintAttributes o, PrintAttributes n, android.os.CancellationSignal cs,
                                 LayoutResultCallback cb, Bundle extras) {
                inner.onLayout(o, n, cs, cb, extras);
            }
            public void onWrite(android.print.PageRange[] pages, ParcelFileDescriptor dest,
                                android.os.CancellationSignal cs, WriteResultCallback cb) {
                inner.onWrite(pages, dest, cs, cb);
            }
            // The reply waits until the print framework calls onFinish.
            public void onFinish() { inner.onFinish(); reply(id, "printed", null); }
        };
        try { pm.print(title, adapter, attr); }
        catch (Exception e) { reply(id, null, "Printing is not available on this device"); }
    }

    /** Print PDF bytes sent by the page. */
    private void printPdf(int id, JSONObject m) {
        String title = m.optString("title", "PDF");
        // Staged as cache/print.pdf, which each call overwrites; missing or invalid base64 ends
        // the call with an error reply.
        File f = new File(getCacheDir(), "print.pdf");
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(Base64.decode(m.optString("b64"), Base64.DEFAULT));
        } catch (Exception e) { reply(id, null, "No PDF to print"); return; }
        PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
            public void onLayout(PrintAttributes o, PrintAttributes n, android.os.CancellationSignal cs,
                                 LayoutResultCallback cb, Bundle extras) {
                // Reports a single document whose page count is not given and marks the layout as
                // changed on every call.
                if (cs.isCanceled()) { cb.onLayoutCancelled(); return; }
                cb.onLayoutFinished(new PrintDocumentInfo.Builder(safeName(title, "PDF") + ".pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }
            public void onWrite(android.print.PageRange[] pages, ParcelFileDescriptor dest,
                                android.os.CancellationSignal cs, WriteResultCallback cb) {
                // The whole file is copied whatever pages were requested, and all pages are
                // reported written.
                try (FileInputStream in = new FileInputStream(f);
                     FileOutputStream o = new FileOutputStream(dest.getFileDescriptor())) {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
                    cb.onWriteFinished(new android.print.PageRange[]{ android.print.PageRange.ALL_PAGES });
                } catch (IOException e) { cb.onWriteFailed(e.getMessage()); }
            }
            public void onFinish() { reply(id, "printed", null); }
        };
        // Null attributes leave paper size and the other settings to the print dialog.
        try { ((PrintManager) getSystemService(Context.PRINT_SERVICE)).print(title, adapter, null); }
        catch (Exception e) { reply(id, null, "Printing is not available on this device"); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == 21) {                                        // the licence flow returning
            if (pro != null) pro.paid();
            return;
        }
        // Results of the pickFile op.
        if (req == REQ_OPEN) {                                  // picked files take the same inbound flow as shared ones
            if (res == RESULT_OK && data != null) {
                List<Uri> uris = new ArrayList<>();
                ClipData cd = data.getClipData();
                if (cd != null) {
                    // Several files arrive as ClipData, a single one as the data URI.
                    for (int i = 0; i < cd.getItemCount(); i++)
                        if (cd.getItemAt(i).getUri() != null) uris.add(cd.getItemAt(i).getUri());
                } else if (data.getData() != null) uris.add(data.getData());
                if (!uris.isEmpty()) receive(uris);
            }
            return;
        }
        if (req == REQ_CHOOSER) {
            if (chooserCallback != null) {
                // parseResult covers the usual cases; the ClipData fallback collects a multiple
                // selection when it returns null.
                Uri[] uris = WebChromeClient.FileChooserParams.parseResult(res, data);
                if (uris == null && res == RESULT_OK && data != null && data.getClipData() != null) {
                    ClipData cd = data.getClipData();
                    uris = new Uri[cd.getItemCount()];
                    for (int i = 0; i < uris.length; i++) uris[i] = cd.getItemAt(i).getUri();
                }
                // The callback is answered and dropped, so the next file input starts clean.
                chooserCallback.onReceiveValue(uris);
                chooserCallback = null;
            }
            return;
        }
        if (req == REQ_SAVE) {
            // Both fields are cleared before any check, so a later result cannot reuse a stale
            // file or id.
            int id = pendingSaveId; File src = pendingSave; pendingSaveId = -1; pendingSave = null;
            if (id < 0) return;
            // Cancelling answers with an empty string, not an error.
            if (res != RESULT_OK || data == null || data.getData() == null || src == null) { reply(id, "", null); return; }
            Uri target = data.getData();
            // Copied on io; mode "wt" truncates the target, so a shorter file leaves none of the
            // old bytes behind.
            io.execute(() -> {
                try (FileInputStream in = new FileInputStream(src);
                     OutputStream o = getContentResolver().openOutputStream(target, "wt")) {
                    if (o == null) throw new IOException("Could not write there");
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
                    reply(id, "saved", null);
                } catch (Exception e) { reply(id, null, "Could not save: " + e.getMessage()); }
            });
        }
    }

    /**
     * The RRAndroid JavaScript interface: messages are JSON objects with an
     * "op"; "db" goes to the file store, everything else to handle() on the
     * main thread.
     */
    private final class Bridge {
        /**
         * Called on a WebView binder thread: the JSON is parsed here, db messages go straight to
         * the io worker, and all other ops are posted to the main thread.
         */
        @JavascriptInterface public void post(int id, String json, String page) {
            final JSONObject m;
            try { m = new JSONObject(json); }
            catch (JSONException e) { reply(id, null, "Bad message"); return; }
            String op = m.optString("op");
            // page is the shim's location.pathname: "/doc/editor.html" gives "doc", "/index.html"
            // gives null.
            String app = appForPath(page);   // partition from the calling page
            if ("db".equals(op)) db(id, m, app);
            else main.post(() -> handle(id, op, m, app));
        }

        // Source bytes written in chunks; a failed chunk or end discards the partial.
        @JavascriptInterface public boolean srcBegin(String page, String key) {
            // Answered directly as the call's return value, not through reply; page is passed to
            // the store unchanged.
            if (trial()) return true;   // in the trial, accepted but not stored
            try { return store.srcBegin(page, key); } catch (IOException e) { return false; }
        }
        @JavascriptInterface public boolean srcAppend(String page, String key, String b64) {
            if (trial()) return true;   // in the trial, accepted but not stored
            // A failed chunk aborts the whole transfer, so the store drops the partial bytes.
            try { return store.srcAppend(page, key, b64); }
            catch (IOException e) { store.srcAbort(page, key); return false; }
        }
        @JavascriptInterface public boolean srcEnd(String page, String key) {
            if (trial()) return true;   // in the trial, accepted but not stored
            try { return store.srcEnd(page, key); }
            catch (IOException e) { store.srcAbort(page, key); return false; }
        }
    }

    // ---- WebView plumbing ----------------------------------------------------
    private final class Client extends WebViewClient {
        /**
         * Own-host URLs load in the WebView; http, https, mailto and tel links go to other apps;
         * every other URL is not loaded at all.
         */
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            Uri u = req.getUrl();
            if (HOST.equals(u.getHost())) return false;               // stay in-app
            String s = u.getScheme() == null ? "" : u.getScheme();
            if (s.equals("http") || s.equals("https") || s.equals("mailto") || s.equals("tel")) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (ActivityNotFoundException ignored) {}
            }
            return true;
        }
        /**
         * Both are reset at each page start, so a new page begins unloaded and with no document
         * open.
         */
        public void onPageStarted(WebView v, String url, android.graphics.Bitmap icon) { pageLoaded = false; docId = null; }
        public void onPageFinished(WebView v, String url) { pageLoaded = true; }
        // The renderer can be killed under memory pressure. Recover by
        // recreating the activity rather than returning false (which
        // force-closes the whole app).
        public boolean onRenderProcessGone(WebView v,
                android.webkit.RenderProcessGoneDetail detail) {
            // recreate runs onPause, which stores the current page, and the new onCreate builds a
            // fresh WebView and loads it.
            recreate();
            return true;
        }

        /**
         * Runs on a WebView background thread; only requests for HOST are answered, and a path
         * containing ".." gets 404.
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            Uri u = req.getUrl();
            if (!HOST.equals(u.getHost())) return null;              // pass through
            String path = u.getPath() == null ? "/" : u.getPath();
            if (path.contains("..")) return notFound();
            try {
                // File-store reads requested by the shim's fetch.
                if (path.equals("/__rr/db")) return dbRead(u);
                // Stored source bytes, streamed.
                if (path.equals("/__rr/src")) {
                    // Query parameters app and key, with missing ones as empty strings; no stored
                    // bytes gives 404.
                    InputStream src = store.srcBytes(nz(u.getQueryParameter("app")), nz(u.getQueryParameter("key")));
                    if (src == null) return notFound();
                    return ok("application/octet-stream", src);
                }
                if (path.startsWith("/incoming/")) {
                    // getPath is already decoded, so "/incoming/1_My%20file.docx" finds "1_My
                    // file.docx".
                    File f = new File(new File(getCacheDir(), "incoming"), path.substring("/incoming/".length()));
                    if (!f.exists()) return notFound();
                    String e = ext(f.getName());
                    // Anything that renders becomes text/plain; an incoming file may contain hostile HTML or SVG.
                    String mt = (e.equals("html") || e.equals("htm") || e.equals("svg")
                                 || e.equals("xml") || e.equals("xhtml")) ? "text/plain" : mime(e);
                    return ok(mt, new FileInputStream(f));
                }
                // Every other path is read from assets/www, "/" meaning index.html; a missing
                // asset throws IOException and gives 404.
                String asset = path.equals("/") ? "index.html" : path.substring(1);
                String e = ext(asset);
                InputStream in = getAssets().open("www/" + asset);
                if (e.equals("html") || e.equals("htm")) {
                    // Inject the bridge shim right after the <head> tag (at the
                    // very start when there is none).
                    String html = new String(DocStore.readAll(in), StandardCharsets.UTF_8); in.close();
                    // The search is case-insensitive, so "<HEAD lang=en>" is found and the shim
                    // goes right after its first ">"; with no head tag it goes at offset 0.
                    int headAt = html.toLowerCase(Locale.ROOT).indexOf("<head");
                    int at = headAt < 0 ? 0 : html.indexOf('>', headAt) + 1;
                    html = html.substring(0, at)
                        + SHIM
                        + html.substring(at);
                    return ok("text/html", new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
                }
                // Other assets are streamed as they are, typed by extension.
                return ok(mime(e), in);
            } catch (IOException e) { return notFound(); }
        }
    }

    /** Answer a file-store read from the shim: the stored value, or all values for "all". */
    private WebResourceResponse dbRead(Uri u) {
        // nz turns missing parameters into "".
        String act = nz(u.getQueryParameter("act")), ns = nz(u.getQueryParameter("store")),
               key = nz(u.getQueryParameter("key")),
               app = nz(u.getQueryParameter("app"));
        // With no app given, the app of the page path is used, which may be null.
        if (app.isEmpty()) app = appForPath(u.getQueryParameter("page")); // fall back to the calling page's app
        try {
            // "all" is built as one string; other acts stream the stored value, and a null stream
            // gives an empty 200 body, which the shim resolves as "".
            InputStream body = "all".equals(act) ? new ByteArrayInputStream(store.all(app, ns).getBytes(StandardCharsets.UTF_8))
                                                 : store.stream(app, ns, key);
            return ok("text/plain", body == null ? new ByteArrayInputStream(new byte[0]) : body);
        } catch (IOException e) {
            // A 500 whose body is the message; the shim rejects with it, or with "Could not read"
            // when it is empty.
            Map<String,String> h = new HashMap<>(); h.put("Cache-Control", "no-store");
            return new WebResourceResponse("text/plain", "utf-8", 500, "Error", h,
                    new ByteArrayInputStream(String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * Turns null into "", so absent query parameters compare and pass as empty strings.
     */
    private static String nz(String s) { return s == null ? "" : s; }

    private static WebResourceResponse ok(String mime, InputStream body) {
        Map<String,String> h = new HashMap<>();
        h.put("Cache-Control", "no-cache");
        // The allowed origin is ORIGIN without its trailing slash, the form browsers send in the
        // Origin header.
        h.put("Access-Control-Allow-Origin", ORIGIN.substring(0, ORIGIN.length() - 1));
        // text/* css/js/json/svg in utf-8; binaries (png/zip/font) get no charset.
        boolean text = mime.startsWith("text/") || mime.contains("javascript")
            || mime.contains("json") || mime.contains("svg");
        // "image/svg+xml" and "application/javascript" get utf-8; "font/woff2" and "image/png" get
        // no charset.
        return new WebResourceResponse(mime, text ? "utf-8" : null, 200, "OK", h, body);
    }
    /**
     * Empty-bodied 404 for paths outside HOST's served set or that failed to open.
     */
    private static WebResourceResponse notFound() {
        Map<String,String> h = new HashMap<>();
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", h, new ByteArrayInputStream(new byte[0]));
    }

    /** File inputs in the page open the system picker; results arrive in onActivityResult. */
    private final class Chrome extends WebChromeClient {
        /**
         * A chooser still waiting is answered with null first, so no callback is left unanswered.
         */
        @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
            if (chooserCallback != null) chooserCallback.onReceiveValue(null);
            chooserCallback = cb;
            try {
                // createIntent sets the type from the input's accept attribute.
                Intent i = p.createIntent();   // typed by the page's accept attribute
                if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(i, REQ_CHOOSER);
                // true tells the WebView that cb will be answered later, from onActivityResult.
                return true;
            } catch (ActivityNotFoundException e) { chooserCallback = null; cb.onReceiveValue(null); return false; }
        }
    }
}
