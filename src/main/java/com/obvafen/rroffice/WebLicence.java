package com.obvafen.rroffice;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The licence bought on the app's web shop. Paid is what the shop last said
 * in this run of the app; until it says so, the app is in the trial.
 */
final class WebLicence implements Licence {
    static final String SHOP = System.getProperty("rr.shop", "https://shop.example/");

    private final MainActivity act;
    private final ExecutorService bg = Executors.newSingleThreadExecutor();
    private volatile boolean paid = false;

    WebLicence(MainActivity act) {
        this.act = act;
        check();
    }

    /** This install's random id, made once. */
    private String install() {
        SharedPreferences p = act.getSharedPreferences("rr", MainActivity.MODE_PRIVATE);
        String id = p.getString("install", null);
        if (id == null) { id = UUID.randomUUID().toString(); p.edit().putString("install", id).apply(); }
        return id;
    }

    /** Asks the shop in the background; a change reaches the activity on the main thread. */
    private void check() {
        String id = install();
        bg.execute(() -> {
            Boolean now = ask(id);
            if (now == null || now == paid) return;
            paid = now;
            act.runOnUiThread(() -> act.proChanged(now));
        });
    }

    /** The shop's answer, or null when there is none (an error, no network). */
    private static Boolean ask(String id) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(SHOP + "paid?install=" + Uri.encode(id)).openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setUseCaches(false);
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                JSONObject j = new JSONObject(new String(DocStore.readAll(in), StandardCharsets.UTF_8));
                return Boolean.TRUE.equals(j.opt("paid"));
            }
        } catch (Exception e) { return null; }
    }

    @Override public boolean trial() { return !paid; }

    @Override public JSONObject status() throws JSONException {
        return new JSONObject().put("pro", paid).put("trial", !paid);
    }

    @Override public void offer(String what) {
        act.runOnUiThread(() -> {
            if (act.isFinishing()) return;
            new AlertDialog.Builder(act)
                .setMessage(what + " needs a licence.")
                .setPositiveButton("Buy", (d, w) -> buy())
                .setNegativeButton("Not now", null)
                .show();
        });
    }

    @Override public void buy() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(SHOP + "buy?install=" + Uri.encode(install())));
        // Request 21: onActivityResult checks again when the purchase returns.
        try { act.startActivityForResult(i, 21); } catch (ActivityNotFoundException ignored) {}
    }

    @Override public void restore() { check(); }
    @Override public void paid() { check(); }
    @Override public void resume() { check(); }
    @Override public void close() { bg.shutdownNow(); }
}
