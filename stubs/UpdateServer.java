/*
 * Stand-in for the app's update server, which can't be reached here. An HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver) that serves /update.json built from the version
 * code, name and notes it is given, with its url pointing at /app.apk, which serves the bytes of
 * the given APK file.
 */
package com.melrotec.shusheng;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

final class UpdateServer {
    private UpdateServer() {}

    static HttpServer start(int port, int versionCode, String versionName, String notes, Path apk) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/update.json", ex -> {
            try {
                send(ex, new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                        .put("url", base + "/app.apk").put("notes", notes).toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        server.createContext("/app.apk", ex -> send(ex, Files.readAllBytes(apk)));
        server.start();
        return server;
    }

    private static void send(HttpExchange ex, byte[] out) throws IOException {
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
