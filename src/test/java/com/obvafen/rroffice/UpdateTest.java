/*
 * Checks the update op: a check returns the server's manifest or an error, and an install
 * downloads an APK only from the update location, asks for the install permission when missing,
 * reports progress to the page and hands the file to an installer. Files placed in
 * AppHost.Shop.downloads and handlers added to Shop.server set what the server returns.
 */
package com.obvafen.rroffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update check and install from the update location. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Base URL of the update location, from the rr.updates system property; install URLs are built
     * on it.
     */
    static final String UPDATES = System.getProperty("rr.updates");

    @Test public void checkAnswersManifestOrError() throws Exception {
        Files.write(new File(AppHost.Shop.downloads, "latest-and.json").toPath(), "{\"build\":88}".getBytes());
        AppHost h = AppHost.launch();
        String r = h.post("/doc/index.html", "{\"op\":\"update\",\"act\":\"check\"}");
        assertTrue(r, r.contains("\"manifest\":{\"build\":88}"));
        AppHost.Shop.down = true;
        // With no act the op still checks, and a server that is down gives this error.
        assertEquals("ERROR Could not check for updates", h.post("/doc/index.html", "{\"op\":\"update\"}"));
    }

    @Test public void installOnlyFromUpdatesWithPermission() throws Exception {
        Files.write(new File(AppHost.Shop.downloads, "app.apk").toPath(), new byte[100000]);
        AppHost h = AppHost.launch();
        // A URL outside the update location is refused with an error object.
        assertEquals("{\"error\":\"That isn't an RR Universal Office download.\"}",
                h.post("/doc/index.html", "{\"op\":\"update\",\"act\":\"install\",\"url\":\"https://elsewhere.example/app.apk\"}"));
        shadowOf(h.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        String install = "{\"op\":\"update\",\"act\":\"install\",\"url\":\"" + UPDATES + "app.apk\"}";
        // Without install permission the answer asks for it and the matching settings screen is
        // opened.
        assertEquals("{\"needPermission\":true}", h.post("/doc/index.html", install));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, h.started().get(0).getAction());

        shadowOf(h.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("{\"started\":true}", h.post("/doc/index.html", install));
        // Progress runs to 1 and passes through at least one fraction below it.
        assertNotNull(h.await("rrUpdateProgress(1)"));
        assertTrue(h.ran().stream().anyMatch(s -> s.contains("rrUpdateProgress(0.")));
        List<Intent> started = h.started();
        assertEquals(Intent.ACTION_VIEW, started.get(0).getAction());
        assertEquals(MainActivity.mime("apk"), started.get(0).getType());
        // The installer's data URI must read back all 100000 bytes.
        try (InputStream in = h.activity.getContentResolver().openInputStream(started.get(0).getData())) {
            assertEquals(100000, DocStore.readAll(in).length);
        }
    }

    @Test public void shortDownloadReachesNoInstaller() throws Exception {
        AppHost.Shop.server.createContext("/download/short.apk", x -> {
            // The response promises 1000 bytes but sends only 10, so the download ends short.
            x.sendResponseHeaders(200, 1000);
            try (OutputStream o = x.getResponseBody()) { o.write(new byte[10]); }
        });
        AppHost h = AppHost.launch();
        shadowOf(h.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        h.post("/doc/index.html", "{\"op\":\"update\",\"act\":\"install\",\"url\":\"" + UPDATES + "short.apk\"}");
        // A short download reports -1 and starts no installer.
        assertNotNull(h.await("rrUpdateProgress(-1)"));
        assertTrue(h.started().isEmpty());
    }
}
