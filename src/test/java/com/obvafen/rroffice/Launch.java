package com.obvafen.rroffice;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android starts this app on MainActivity; here Robolectric is the
 * host. Launches the real MainActivity (with -Drr.open=FILE as "Open with"
 * does) and prints the URL the WebView loaded; with -Drr.script=FILE it then
 * plays the page's side of the bridge a line at a time:
 *   post PAGE JSON | srcBegin PAGE KEY | srcAppend PAGE KEY BASE64 | srcEnd PAGE KEY | get PATH
 * After each line it prints the scripts the app ran in the page and the
 * activities it started. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        String open = System.getProperty("rr.open"), script = System.getProperty("rr.script");
        Intent start = open == null ? AppHost.launcher()
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(open).getAbsoluteFile()));
        AppHost host = new AppHost(start);
        System.out.println("loaded: " + host.web().getUrl());
        int seen = 0;
        seen = print(host, seen);
        if (script == null) return;
        for (String line : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)) {
            String[] w = line.trim().split(" ", 4);
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            switch (w[0]) {
                case "post": host.reply(host.send(w[1], line.trim().split(" ", 3)[2])); break;
                case "srcBegin": case "srcEnd": System.out.println(host.bridge(w[0], w[1], w[2])); break;
                case "srcAppend": System.out.println(host.bridge(w[0], w[1], w[2], w[3])); break;
                case "get": {
                    WebResourceResponse r = host.get(w[1]);
                    System.out.println(r == null ? "passed through" : r.getStatusCode() + " " + r.getMimeType() + "\n" + AppHost.body(r));
                    break;
                }
                default: System.out.println("unknown line");
            }
            Thread.sleep(300);
            host.settle();
            seen = print(host, seen);
        }
    }

    /** The scripts the app ran since {@code seen}, and the activities it started. */
    private static int print(AppHost host, int seen) {
        List<String> ran = host.ran();
        for (; seen < ran.size(); seen++) System.out.println("js: " + ran.get(seen));
        for (Intent i : host.started()) {
            System.out.println("started: " + i.getAction() + " type=" + i.getType() + " data=" + i.getData());
            Bundle x = i.getExtras();
            if (x != null) for (String k : x.keySet()) System.out.println("  " + k + "=" + x.get(k));
        }
        return seen;
    }
}
