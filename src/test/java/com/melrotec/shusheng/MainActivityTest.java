package com.melrotec.shusheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric tests of MainActivity, plus helpers that ReadingEngineTest reuses: bridge lookup,
 * reflective calls, script waiting, MediaPlayer durations and callback payloads.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Object bridge(WebView web) {
        // The page bridge is the object registered under the name Native.
        return shadowOf(web).getJavascriptInterface("Native");
    }

    static Object call(Object bridge, String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        // Looks up a method taking one String for each argument given.
        Method m = bridge.getClass().getMethod(name, types);
        m.setAccessible(true);
        return m.invoke(bridge, (Object[]) args);
    }

    static WebView web(MainActivity a) {
        // Takes the WebView to be the first child of the content view.
        return (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /* Runs the main looper one task at a time until an evaluated script contains every needle. */
    static String waitFor(WebView web, String... needles) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            String js = shadowOf(web).getLastEvaluatedJavascript();
            boolean all = js != null;
            // A null script leaves all false, and the short circuit keeps contains from being
            // called on null.
            for (String n : needles) all = all && js.contains(n);
            if (all) return js;
            ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
            // When nothing is queued, sleeping lets background threads post their results.
            if (main.isIdle()) Thread.sleep(10);
            else main.runOneTask();
        }
        throw new AssertionError("no script with " + java.util.Arrays.toString(needles) + ", last " + shadowOf(web).getLastEvaluatedJavascript());
    }

    /* The device's part for MediaPlayer: the TTS audio in the cache lasts 24 ms per 144-byte MP3 frame. */
    static void mediaInfo(MainActivity a) {
        // Duration is file length / 144 * 24 ms: 14,400 bytes are 100 frames, giving 2400 ms.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(
                (int) (new java.io.File(a.getCacheDir(), "tts.mp3").length() / 144 * 24), 0));
    }

    /* The payload of the __nativeCb answer for cb. */
    static org.json.JSONObject answer(WebView web, String cb) throws Exception {
        String js = waitFor(web, "__nativeCb(\"" + cb + "\"");
        // Skips the 11 characters of "__nativeCb(" and the closing parenthesis, then parses the
        // arguments as an array whose second element is the JSON payload string.
        String args = js.substring(js.lastIndexOf("__nativeCb(") + 11, js.length() - 1);
        return new org.json.JSONObject(new org.json.JSONArray("[" + args + "]").getString(1));
    }

    @Test
    public void startsWithPageBridgeNightAndBack() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        WebView web = web(a);
        ShadowWebView sw = shadowOf(web);
        assertEquals("file:///android_asset/index.html", sw.getLastLoadedUrl());
        Object b = bridge(web);
        assertNotNull(b);
        assertEquals("com.melrotec.shusheng", a.getPackageName());

        // Night mode must recolor the status bar.
        call(b, "setNight", "1");
        ShadowLooper.idleMainLooper();
        assertEquals(Color.parseColor("#17191A"), a.getWindow().getStatusBarColor());

        // While the page can go back, back is forwarded to window.__back and the activity stays
        // open.
        call(b, "setCanGoBack", "1");
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(sw.getLastEvaluatedJavascript().contains("window.__back()"));
        assertFalse(a.isFinishing());

        call(b, "setCanGoBack", "0");
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageDrivesEveryBridgeMethodAndCallback() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String page = new String(a.getAssets().open("index.html").readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        // Every JavascriptInterface method must be called by the page, either directly or through
        // ask('name'.
        for (Method m : bridge(web(a)).getClass().getMethods()) {
            if (!m.isAnnotationPresent(android.webkit.JavascriptInterface.class)) continue;
            assertTrue(m.getName(), page.contains("Native." + m.getName() + "(") || page.contains("ask('" + m.getName() + "'"));
        }
        // The page must define the three hooks the native side calls.
        for (String f : new String[]{"window.__nativeCb =", "window.__nativeEvent =", "window.__back ="}) assertTrue(f, page.contains(f));
    }
}
