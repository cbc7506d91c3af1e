/*
 * Hosts a full-screen WebView that runs the bundled front end and registers a Bridge object under
 * the name Native, so page scripts can reach search, chapter, download, reading, night-mode and
 * update features. Search, chapter and update-check calls run on the io pool and answer through
 * callback, which wraps the result as an ok/data or ok/error JSON string and hands it to
 * window.__nativeCb via runJs. Push events from BookStore, UpdateManager and InstallReceiver reach
 * window.__nativeEvent through the same runJs path. onDestroy detaches those emitters and stops
 * the pool before destroying the WebView.
 */
package com.melrotec.shusheng;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/* 主界面：全屏 WebView 运行前端，Native.* 桥接网络/文件/下载能力。 */
public class MainActivity extends Activity {

    private static final String HOME = "file:///android_asset/index.html";

    private WebView web;
    private ReadingEngine engine;
    /**
     * Three worker threads shared by the asynchronous Bridge calls. shutdownNow in onDestroy
     * interrupts running tasks and drops queued ones, so their callbacks may never arrive.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(3);
    /**
     * Written by setCanGoBack on the WebView's JavaScript bridge thread and read by onBackPressed
     * on the UI thread, hence volatile.
     */
    private volatile boolean canGoBackJs = false;
    private UpdateManager updater;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Must come before setContentView, because the platform throws if a window feature is
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Resize rather than pan when the soft keyboard opens, so the page's viewport shrinks to
        // the visible area.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        web = new WebView(this);
        // Same color that applyNight(false) gives the bars, so the empty WebView matches them
        // before the page paints.
        web.setBackgroundColor(Color.parseColor("#F7F3EC"));
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // A fixed 100 percent text zoom keeps the system font-size setting from rescaling the
        // page's layout.
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setUserAgentString(s.getUserAgentString() + " Shusheng/1.4");

        // A plain WebViewClient keeps link navigation inside this WebView instead of launching an
        // external browser.
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient());

        engine = new ReadingEngine(this, web);
        // Both emitters quote type and json with JSONObject.quote, so each arrives in the page as
        // a JavaScript string literal that the page must parse. The guard skips the call while
        // window.__nativeEvent is still undefined, for example before the page script has run.
        BookStore.setEmitter((type, json) -> runJs("window.__nativeEvent && window.__nativeEvent("
                + JSONObject.quote(type) + "," + JSONObject.quote(json) + ")"));
        UpdateManager.Emitter ue = (type, json) -> runJs("window.__nativeEvent && window.__nativeEvent("
                + JSONObject.quote(type) + "," + JSONObject.quote(json) + ")");
        updater = new UpdateManager(this, ue);
        InstallReceiver.emitter = ue;
        // Registered before loadUrl because the WebView injects interface objects only when a page
        // loads.
        web.addJavascriptInterface(new Bridge(), "Native");

        // Starts in day colors; the page switches later through setNight.
        applyNight(false);
        web.loadUrl(HOME);
    }

    @Override
    public void onBackPressed() {
        // The page reports through setCanGoBack whether it has its own screen to go back to. If
        // so, the key is forwarded to window.__back instead of finishing the activity.
        if (canGoBackJs) {
            runJs("window.__back && window.__back()");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (engine != null) engine.destroy();
        // These emitters are set through static members, so clearing them here stops them
        // referencing this activity and posting script to a destroyed WebView.
        BookStore.setEmitter(null);
        InstallReceiver.emitter = null;
        io.shutdownNow();
        if (web != null) {
            // A failure here is ignored so that destroy still runs.
            try { web.removeJavascriptInterface("Native"); } catch (Throwable ignored) {}
            web.destroy();
        }
        super.onDestroy();
    }

    /**
     * Must run on the UI thread because it changes the window; setNight posts it with
     * runOnUiThread. Night gives #17191A and clears the light-bar flags, so bar icons turn light.
     * Day gives #F7F3EC and sets the flags, so icons turn dark. The WebView background follows, so
     * the bars and the page edges share one color.
     */
    private void applyNight(final boolean night) {
        final int barColor = Color.parseColor(night ? "#17191A" : "#F7F3EC");
        Window w = getWindow();
        w.setStatusBarColor(barColor);
        w.setNavigationBarColor(barColor);
        int flags = w.getDecorView().getSystemUiVisibility();
        if (night) flags &= ~android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else flags |= android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists only from API 26, so older devices keep their
        // default navigation icons.
        if (Build.VERSION.SDK_INT >= 26) {
            if (night) flags &= ~android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            else flags |= android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        w.getDecorView().setSystemUiVisibility(flags);
        if (web != null) web.setBackgroundColor(barColor);
    }

    /* ---------------- JS 回调 ---------------- */

    private void runJs(final String code) {
        // Callable from any thread: the script is posted to the WebView's thread, where
        // evaluateJavascript must run. Its result and any error are discarded.
        if (web == null) return;
        web.post(() -> {
            try { web.evaluateJavascript(code, null); } catch (Throwable ignored) {}
        });
    }

    /**
     * Null or empty messages become a generic failure text, and longer ones are cut to 160
     * characters; for example, a 300-character exception message keeps only its first 160.
     */
    private static String cleanErr(String m) {
        if (m == null || m.isEmpty()) return "请求失败";
        if (m.length() > 160) m = m.substring(0, 160);
        return m;
    }

    /**
     * data is spliced in unquoted, so it must already be JSON text. For example, ok with data [1]
     * yields {"ok":true,"data":[1]}, and null data yields data:null. The whole payload is quoted
     * again, so window.__nativeCb receives the id and a string it must parse. A null id drops the
     * result.
     */
    private void callback(String id, boolean ok, String data, String err) {
        if (id == null) return;
        String payload;
        if (ok) payload = "{\"ok\":true,\"data\":" + (data == null ? "null" : data) + "}";
        else payload = "{\"ok\":false,\"error\":" + JSONObject.quote(cleanErr(err)) + "}";
        runJs("window.__nativeCb && window.__nativeCb(" + JSONObject.quote(id) + ","
                + JSONObject.quote(payload) + ")");
    }

    /* ---------------- JS 桥 ---------------- */

    private final class Bridge {

        /**
         * Bridge methods are called on the WebView's JavaScript bridge thread, not the UI thread,
         * so long work goes to io and window changes go through runOnUiThread. search hands
         * keyword and page to Source.searchAll and passes its text back as data; any throwable
         * becomes an error callback.
         */
        @JavascriptInterface
        public void search(final String keyword, final String page, final String cb) {
            io.execute(() -> {
                try {
                    String r = Source.searchAll(keyword, page);
                    callback(cb, true, r, null);
                } catch (Throwable t) {
                    callback(cb, false, null, t.getMessage());
                }
            });
        }

        @JavascriptInterface
        public void getChapters(final String source, final String bookId, final String cb) {
            io.execute(() -> {
                try {
                    String arr = Source.chapters(source, bookId);
                    callback(cb, true, arr, null);
                } catch (Throwable t) {
                    /* 在线获取失败时改用本地已缓存的目录。 */
                    String fb = BookStore.chaptersFallback(MainActivity.this, source, bookId);
                    // If the local cache also returns null, the original network error is
                    // reported.
                    if (fb != null) callback(cb, true, fb, null);
                    else callback(cb, false, null, t.getMessage());
                }
            });
        }

        @JavascriptInterface
        public void getChapter(final String source, final String bookId,
                               final String chapterId, final String cb) {
            io.execute(() -> {
                try {
                    // The toString text of readChapter's result is passed through as JSON data.
                    callback(cb, true,
                            BookStore.readChapter(MainActivity.this, source, bookId, chapterId).toString(), null);
                } catch (Throwable t) {
                    callback(cb, false, null, t.getMessage());
                }
            });
        }

        @JavascriptInterface
        public void startDownload(String source, String bookId, String title, String author, String chaptersJson) {
            // The download and download-state calls run directly on the bridge thread, not on io.
            // getDownloadState returns its JSON string synchronously instead of using a callback.
            BookStore.start(MainActivity.this, source, bookId, title, author, chaptersJson);
        }

        @JavascriptInterface
        public void pauseDownload(String source, String bookId) {
            BookStore.pause(source, bookId);
        }

        @JavascriptInterface
        public void resumeDownload(String source, String bookId) {
            BookStore.resume(MainActivity.this, source, bookId);
        }

        @JavascriptInterface
        public void deleteDownload(String source, String bookId) {
            BookStore.delete(MainActivity.this, source, bookId);
        }

        @JavascriptInterface
        public String getDownloadState(String source, String bookId) {
            return BookStore.stateJson(MainActivity.this, source, bookId);
        }

        @JavascriptInterface
        public void startReading(String source, String bookId, String chapterId) {
            engine.start(source, bookId, chapterId);
        }

        @JavascriptInterface
        public void pauseReading() { engine.pause(); }

        @JavascriptInterface
        public void resumeReading() { engine.resume(); }

        @JavascriptInterface
        public void stopReading() { engine.stop(); }

        @JavascriptInterface
        public void setRate(String rate) {
            // A rate that does not parse as a float, such as "fast" or null, is ignored and leaves
            // the engine's rate as it was.
            try { engine.setRate(Float.parseFloat(rate)); } catch (Throwable ignored) {}
        }

        /**
         * Only "1" or "true" count as true; null or any other text is false, the same rule that
         * setCanGoBack and setNight use.
         */
        @JavascriptInterface
        public void setAutoNext(String v) { engine.setAutoNext("1".equals(v) || "true".equals(v)); }

        @JavascriptInterface
        public void setVoice(String voice) { engine.setVoice(voice); }

        @JavascriptInterface
        public void setCanGoBack(String v) { canGoBackJs = "1".equals(v) || "true".equals(v); }

        @JavascriptInterface
        public void setNight(final String v) {
            final boolean night = "1".equals(v) || "true".equals(v);
            runOnUiThread(() -> applyNight(night));
        }

        /* ---- 应用更新 ---- */

        @JavascriptInterface
        public void getVersionInfo(String cb) {
            // Runs synchronously on the bridge thread but still answers through callback, like the
            // asynchronous calls.
            try {
                JSONObject o = new JSONObject();
                o.put("versionCode", updater.currentVersionCode());
                o.put("versionName", updater.currentVersionName());
                o.put("canInstall", updater.canInstall());
                callback(cb, true, o.toString(), null);
            } catch (Throwable t) { callback(cb, false, null, t.getMessage()); }
        }

        @JavascriptInterface
        public void checkUpdate(final String cb) {
            io.execute(() -> {
                try {
                    callback(cb, true, updater.check().toString(), null);
                } catch (Throwable t) { callback(cb, false, null, t.getMessage()); }
            });
        }

        @JavascriptInterface
        public void startUpdate(final String url, final String cb) {
            // cb is passed to updater.downloadAndInstall rather than answered here.
            io.execute(() -> updater.downloadAndInstall(url, cb));
        }

        /**
         * Returns "1" or "0" as text for direct use by the page.
         */
        @JavascriptInterface
        public String canInstall() { return updater.canInstall() ? "1" : "0"; }

        @JavascriptInterface
        public void openInstallSettings() {
            runOnUiThread(() -> {
                try {
                    // Opens the per-app unknown-sources settings screen, an action defined from
                    // API 26. Any failure to start it, such as no activity handling it, is
                    // ignored.
                    Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                } catch (Throwable ignored) {}
            });
        }
    }
}
