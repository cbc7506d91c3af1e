package com.melrotec.shusheng;

import static com.melrotec.shusheng.MainActivityTest.answer;
import static com.melrotec.shusheng.MainActivityTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Reads chapters through the bridge against one shared local TtsServer and MediaPlayer durations
 * from the cache file; until drives the main looper and collects each tts event the page receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingEngineTest {
    /**
     * Started once for all tests and shared by them.
     */
    private static TtsServer server;
    private MainActivity act;
    private WebView web;
    private Object b;
    private String last;
    private final List<JSONObject> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SourceJobsTest.sites();
        synchronized (ReadingEngineTest.class) {
            if (server == null) server = TtsServer.start(0);
        }
        // Set on every setUp because the unreachable test points the property at a dead port.
        System.setProperty("shusheng.tts", "ws://127.0.0.1:" + server.getPort() + "/tts");
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = MainActivityTest.web(act);
        b = MainActivityTest.bridge(web);
        MainActivityTest.mediaInfo(act);
    }

    private JSONArray chapters() throws Exception {
        call(b, "getChapters", "qimao", "1001", "c");
        // "c" is the callback id that answer waits for.
        return answer(web, "c").getJSONObject("data").getJSONArray("chapters");
    }

    /* Runs the main looper, its clock moving to each next task, and gathers tts events until one has the state. */
    private JSONObject until(String state) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end) {
            String js = shadowOf(web).getLastEvaluatedJavascript();
            // A reference comparison: the same string instance means this script was already
            // parsed.
            if (js != null && js != last && js.contains("__nativeEvent(\"tts\"")) {
                last = js;
                // The argument after "tts" is a quoted JSON string, so wrapping it in an array
                // parses it back to text.
                JSONObject e = new JSONObject(new JSONArray("[" + js.substring(js.indexOf("\"tts\",") + 6, js.length() - 1) + "]").getString(0));
                events.add(e);
                if (state.equals(e.getString("state"))) return e;
            }
            // Sleeps only when no task is queued or scheduled, giving the worker thread time to
            // post; otherwise it runs the next task, including 50 ms ticks and player completion.
            if (main.isIdle() && main.getNextScheduledTaskTime().isZero()) Thread.sleep(5);
            else main.runOneTask();
        }
        throw new AssertionError("no tts " + state + " in " + events);
    }

    @Test
    public void readsChapterFromTitleThroughEverySentenceToDone() throws Exception {
        String id = chapters().getJSONObject(0).getString("id");
        call(b, "startReading", "qimao", "1001", id);
        until("done");
        JSONObject ch = BookStore.readChapter(act, "qimao", "1001", id);
        List<String> paras = ReadingEngine.paragraphs(ch.getString("content"));
        List<Segmenter.Seg> segs = Segmenter.segment(ch.getString("title"), paras);
        Set<String> read = new HashSet<>();
        int words = 0;
        for (JSONObject e : events) {
            // Events without para, such as loading and done, are skipped; each distinct para:start
            // pair is one sentence.
            if (!e.has("para")) continue;
            read.add(e.getInt("para") + ":" + e.getInt("start"));
            if (!e.has("wordStart")) continue;
            words++;
            assertTrue(e.toString(), e.getInt("start") <= e.getInt("wordStart") && e.getInt("wordEnd") <= e.getInt("end"));
        }
        // Every segment must have been announced, and "-1:0" is the title.
        assertEquals(segs.size(), read.size());
        assertTrue(read.contains("-1:0"));
        // More word events than segments means some sentences get several highlights.
        assertTrue(words > segs.size());
        assertEquals("loading", events.get(0).getString("state"));
        assertEquals(id, events.get(events.size() - 1).getString("chapterId"));
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        call(b, "startReading", "qimao", "1001", chapters().getJSONObject(0).getString("id"));
        until("playing");
        call(b, "pauseReading");
        until("paused");
        call(b, "resumeReading");
        until("playing");
        call(b, "stopReading");
        assertEquals("stopped", until("stopped").getString("state"));
    }

    @Test
    public void rateVoiceAndAutoNextIntoTheFinalChapter() throws Exception {
        JSONArray chs = chapters();
        call(b, "setRate", "1.5");
        call(b, "setVoice", "zh-CN-YunxiNeural");
        call(b, "setAutoNext", "1");
        // Starts at the second-to-last chapter, so autoNext must move to the last one, which has
        // no next chapter and ends in done.
        call(b, "startReading", "qimao", "1001", chs.getJSONObject(chs.length() - 2).getString("id"));
        JSONObject done = until("done");
        assertEquals(chs.getJSONObject(chs.length() - 1).getString("id"), done.getString("chapterId"));
        assertEquals("+50", TtsServer.lastRate);
        assertEquals("zh-CN-YunxiNeural", TtsServer.lastVoice);
    }

    @Test
    public void unreachableTtsGivesError() throws Exception {
        String id = chapters().getJSONObject(0).getString("id");
        // Binding and closing a socket yields a port with nothing listening.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        System.setProperty("shusheng.tts", "ws://127.0.0.1:" + closed.getLocalPort() + "/tts");
        call(b, "startReading", "qimao", "1001", id);
        assertTrue(until("error").getString("message").length() > 0);
    }
}
