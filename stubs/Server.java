// Stand-in for the app's web shop and its update server, which are not part of
// this project and are not rebuilt. Every licence check answers unpaid, the buy
// page says no purchase can be made here, and /download/ serves the plain files
// of a folder (stubs/download by default).
// Run from the project root: java stubs/Server.java PORT [FOLDER]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Server {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/download").toAbsolutePath().normalize();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/paid", x -> send(x, 200, "application/json", "{\"paid\": false}".getBytes(StandardCharsets.UTF_8)));
        s.createContext("/buy", x -> send(x, 200, "text/html; charset=utf-8",
                "<!DOCTYPE html><title>Shop</title><p>No purchase can be made here.</p>".getBytes(StandardCharsets.UTF_8)));
        s.createContext("/download/", x -> {
            Path f = folder.resolve(x.getRequestURI().getPath().substring("/download/".length())).normalize();
            if (!f.getParent().equals(folder) || !Files.isRegularFile(f)) send(x, 404, "text/plain", new byte[0]);
            else send(x, 200, f.toString().endsWith(".json") ? "application/json" : "application/octet-stream", Files.readAllBytes(f));
        });
        s.start();
        System.out.println("shop and updates on http://127.0.0.1:" + port + "/ serving " + folder);
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }
}
