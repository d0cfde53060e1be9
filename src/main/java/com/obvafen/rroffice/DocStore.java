package com.obvafen.rroffice;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The workspace on the app's files dir: store/APP/STORE/KEY holds one JSON
 * value, src/APP/KEY a document's source bytes. App, store name and key come
 * from the page; each becomes a file name of hex digits, so none can leave its
 * folder or collide with another, and file order is key order.
 */
final class DocStore {
    private final File values, sources;

    DocStore(Context c) {
        values = new File(c.getFilesDir(), "store");
        sources = new File(c.getFilesDir(), "src");
    }

    /** "_" and the hex of the UTF-8 bytes; a null name is the empty one. */
    private static String name(String s) {
        StringBuilder b = new StringBuilder("_");
        for (byte x : (s == null ? "" : s).getBytes(StandardCharsets.UTF_8))
            b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }

    private File dir(String app, String store) {
        return new File(new File(values, name(app)), name(store));
    }

    private File file(String app, String store, String key) { return new File(dir(app, store), name(key)); }

    /** Writes to a temp file, then renames it over the target, so no reader sees half of it. */
    private static void write(File f, byte[] data) throws IOException {
        File dir = f.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Could not make " + dir.getName());
        File tmp = new File(dir, f.getName() + ".tmp");
        try (OutputStream o = new FileOutputStream(tmp)) { o.write(data); }
        if (!tmp.renameTo(f)) { tmp.delete(); throw new IOException("Could not write " + f.getName()); }
    }

    void put(String app, String store, String key, String json) throws IOException {
        write(file(app, store, key), (json == null ? "null" : json).getBytes(StandardCharsets.UTF_8));
    }

    String get(String app, String store, String key) throws IOException {
        InputStream in = stream(app, store, key);
        if (in == null) return null;
        try (InputStream i = in) { return new String(readAll(i), StandardCharsets.UTF_8); }
    }

    InputStream stream(String app, String store, String key) throws IOException {
        File f = file(app, store, key);
        return f.isFile() ? new FileInputStream(f) : null;
    }

    void del(String app, String store, String key) throws IOException {
        File f = file(app, store, key);
        if (f.exists() && !f.delete()) throw new IOException("Could not delete " + key);
    }

    boolean exists(String app, String store, String key) { return file(app, store, key).isFile(); }

    /** Every value of a store as a JSON array, in key order. */
    String all(String app, String store) throws IOException {
        File[] fs = dir(app, store).listFiles((d, n) -> n.indexOf('.') < 0);
        if (fs == null) return "[]";
        Arrays.sort(fs);
        StringBuilder b = new StringBuilder("[");
        for (File f : fs) {
            if (b.length() > 1) b.append(',');
            try (InputStream in = new FileInputStream(f)) { b.append(new String(readAll(in), StandardCharsets.UTF_8)); }
        }
        return b.append(']').toString();
    }

    // ---- source bytes, written in chunks --------------------------------------
    private File src(String app, String key) { return new File(new File(sources, name(app)), name(key)); }
    private File partial(String page, String key) {
        File f = src(MainActivity.appForPath(page), key);
        return new File(f.getParentFile(), f.getName() + ".part");
    }

    boolean srcBegin(String page, String key) throws IOException {
        File p = partial(page, key);
        p.getParentFile().mkdirs();
        new FileOutputStream(p).close();
        return true;
    }

    boolean srcAppend(String page, String key, String b64) throws IOException {
        File p = partial(page, key);
        if (!p.isFile()) return false;
        byte[] data;
        try { data = Base64.decode(b64, Base64.DEFAULT); }
        catch (IllegalArgumentException e) { throw new IOException("Bad chunk", e); }
        try (OutputStream o = new FileOutputStream(p, true)) { o.write(data); }
        return true;
    }

    boolean srcEnd(String page, String key) throws IOException {
        File p = partial(page, key);
        if (!p.isFile()) return false;
        File f = new File(p.getParentFile(), p.getName().substring(0, p.getName().length() - ".part".length()));
        if (!p.renameTo(f)) throw new IOException("Could not keep " + key);
        return true;
    }

    void srcAbort(String page, String key) { partial(page, key).delete(); }

    InputStream srcBytes(String app, String key) throws IOException {
        File f = src(app, key);
        return f.isFile() ? new FileInputStream(f) : null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
        return o.toByteArray();
    }

    /** Once per install, the sample documents in assets samples/APP/KEY.json go to APP's "docs". */
    void seedSamples(Context c) {
        File mark = new File(values, ".seeded");
        if (mark.exists()) return;
        try {
            // APP/KEY.json, whether the asset list names folders or (as some hosts do) whole paths.
            List<String> docs = new ArrayList<>();
            for (String e : list(c, "samples")) {
                if (e.endsWith(".json")) docs.add(e);
                else for (String d : list(c, "samples/" + e)) docs.add(e + "/" + d);
            }
            for (String doc : docs) {
                int slash = doc.indexOf('/');
                if (slash < 0 || !doc.endsWith(".json")) continue;
                String app = doc.substring(0, slash), key = doc.substring(slash + 1, doc.length() - ".json".length());
                if (exists(app, "docs", key)) continue;
                try (InputStream in = c.getAssets().open("samples/" + doc)) {
                    put(app, "docs", key, new String(readAll(in), StandardCharsets.UTF_8));
                }
            }
            write(mark, new byte[0]);
        } catch (IOException e) { android.util.Log.w(MainActivity.TAG, "samples", e); }
    }

    private static String[] list(Context c, String path) throws IOException {
        String[] l = c.getAssets().list(path);
        return l == null ? new String[0] : l;
    }
}
