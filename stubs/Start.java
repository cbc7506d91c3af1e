/*
 * The start: runs the app here, where Robolectric is the Android host. It starts the stand-ins
 * (novel sites, TTS, update server) on 127.0.0.1, points the app's settings at them, creates
 * MainActivity as Android does, and plays the WebView's part for a real browser: it serves the
 * page with a `Native` object whose calls go to the bridge MainActivity registered, and hands
 * every script MainActivity evaluates back to the page. It runs the main looper in real time and
 * plays the device's part: media info for each MediaPlayer source, the install permission once
 * its settings page is opened, and the installer's answer to a committed session.
 * Run: mvn -B test -Dtest=Start (port: -Dshusheng.port, default 8080).
 */
package com.melrotec.shusheng;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private final List<LinkedBlockingQueue<String>> pages = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        SourceJobsTest.sites();
        System.setProperty("shusheng.tts", "ws://127.0.0.1:" + TtsServer.start(0).getPort() + "/tts");
        HttpServer up = UpdateServer.start(0, 15, "1.5", "朗读更流畅；修复若干问题。", Paths.get("target/res.apk"));
        System.setProperty("shusheng.update", "http://127.0.0.1:" + up.getAddress().getPort() + "/update.json");

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = MainActivityTest.web(a);
        Object bridge = MainActivityTest.bridge(web);
        MainActivityTest.mediaInfo(a);
        a.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) {}
            @Override public void onBadgingChanged(int id) {}
            @Override public void onActiveChanged(int id, boolean active) {}
            @Override public void onProgressChanged(int id, float progress) {}
            /* The user confirms the system's install screen and the installer reports success. */
            @Override public void onFinished(int id, boolean success) {
                new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> a.sendBroadcast(new Intent(InstallReceiver.ACTION)
                        .setPackage(a.getPackageName()).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)), 1500);
            }
        });

        int port = Integer.getInteger("shusheng.port", 8080);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> page(ex, bridge));
        server.createContext("/native", ex -> relay(ex, bridge));
        server.createContext("/js", this::scripts);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.out.println("书声 is running: open http://127.0.0.1:" + port + "/");

        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long real = System.nanoTime(), clock = SystemClock.uptimeMillis();
        String last = null;
        while (true) {
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js != last) {
                for (LinkedBlockingQueue<String> q : pages) q.add(js);
                last = js;
            }
            Intent started = shadowOf(a).getNextStartedActivity();
            if (started != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
                shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
            }
            long behind = clock + (System.nanoTime() - real) / 1000000 - SystemClock.uptimeMillis();
            if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
            if (main.isIdle()) Thread.sleep(2);
            else main.runOneTask();
        }
    }

    /* The page, with a Native object that relays each call to the bridge. */
    private static void page(HttpExchange ex, Object bridge) throws java.io.IOException {
        List<String> names = new ArrayList<>();
        for (Method m : bridge.getClass().getMethods()) {
            if (m.isAnnotationPresent(JavascriptInterface.class)) names.add(m.getName());
        }
        String relay = "<script>window.Native={};" + new JSONArray(names) + ".forEach(function(n){Native[n]=function(){"
                + "var x=new XMLHttpRequest();x.open('POST','/native',false);"
                + "x.send(JSON.stringify({name:n,args:[].slice.call(arguments).map(String)}));return x.responseText;};});"
                + "new EventSource('/js').onmessage=function(e){(0,eval)(JSON.parse(e.data));};</script>";
        String html = new String(Files.readAllBytes(Paths.get("src/main/assets/index.html")), StandardCharsets.UTF_8);
        send(ex, "text/html", html.replaceFirst("<head>", "<head>" + relay));
    }

    private static void relay(HttpExchange ex, Object bridge) throws java.io.IOException {
        try {
            JSONObject call = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONArray args = call.getJSONArray("args");
            String[] values = new String[args.length()];
            for (int i = 0; i < values.length; i++) values[i] = args.getString(i);
            Object r = MainActivityTest.call(bridge, call.getString("name"), values);
            send(ex, "text/plain", r == null ? "" : r.toString());
        } catch (Exception e) {
            send(ex, "text/plain", "");
        }
    }

    /* Each open page gets every script evaluated from now on, as server-sent events. */
    private void scripts(HttpExchange ex) throws java.io.IOException {
        LinkedBlockingQueue<String> mine = new LinkedBlockingQueue<>();
        pages.add(mine);
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream os = ex.getResponseBody()) {
            while (true) {
                String s = mine.poll(15, TimeUnit.SECONDS);
                os.write((s == null ? ":\n\n" : "data: " + JSONObject.quote(s) + "\n\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
        } catch (Exception gone) {
            pages.remove(mine);
        }
    }

    private static void send(HttpExchange ex, String type, String body) throws java.io.IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
