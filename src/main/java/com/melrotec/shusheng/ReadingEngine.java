/*
 * Reads a chapter aloud: start loads and segments it on the worker thread, then play walks the
 * segments, synthesizing each with EdgeTts, writing it to one cache file and handing it to a fresh
 * MediaPlayer. While a segment plays, the next one is synthesized and kept in ahead, and track
 * polls the player position to raise word highlights. Control methods post their work to the main
 * looper, where all playback fields change, while rate, voice and autoNext are volatile and set
 * directly. Every background result carries the gen it started with and is dropped once gen has
 * moved on.
 */
package com.melrotec.shusheng;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/*
 * 朗读引擎：读章节（本地优先）→ 分段 → 逐句 TTS → MediaPlayer 播放，并预取下一句。
 *
 *  - 状态与高亮通过 WebView 发 tts 事件：loading / playing / paused / stopped / done / error；
 *  - 句：para、start、end（标题 para = -1）；词：wordStart、wordEnd（段内位置）；
 *  - 所有播放状态只在主线程改动，gen 递增即作废旧任务的回调。
 */
final class ReadingEngine {
    private final MainActivity act;
    private final WebView web;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread: chapter loads and syntheses run one at a time in submission order.
     */
    private final ExecutorService tts = Executors.newSingleThreadExecutor();

    /**
     * Read when a synthesis is queued, so a change affects only segments fetched afterwards.
     */
    private volatile float rate = 1f;
    private volatile String voice = EdgeTts.VOICE;
    private volatile boolean autoNext = false;

    private int gen = 0;
    private MediaPlayer player;
    private String state = "stopped";
    private String source = "", bookId = "", chapterId = "", title = "", nextId = "";
    private List<Segmenter.Seg> segs = new ArrayList<>();
    /**
     * Syntheses keyed by segment index; an entry is removed when its segment starts playing, and
     * entries past index are dropped when rate or voice changes.
     */
    private final Map<Integer, CompletableFuture<EdgeTts.Result>> ahead = new HashMap<>();
    private int index = -1;
    /**
     * True only after the current player is prepared; before that, pause and resume change only
     * the state, and onPrepared honors it.
     */
    private boolean ready = false;
    /**
     * Index into the current segment's word list of the last highlighted word, -1 before the
     * first.
     */
    private int word = -1;

    ReadingEngine(MainActivity act, WebView web) {
        this.act = act;
        this.web = web;
    }

    void start(final String s, final String b, final String c) {
        ui.post(() -> {
            release();
            // release stops the old player, and ++gen makes every pending callback of the previous
            // chapter, including a load still running, stale.
            final int g = ++gen;
            source = s; bookId = b; chapterId = c; title = ""; nextId = "";
            segs = new ArrayList<>();
            ahead.clear();
            index = -1;
            emit("loading", null);
            tts.execute(() -> {
                try {
                    JSONObject ch = BookStore.readChapter(act, s, b, c);
                    List<Segmenter.Seg> list = Segmenter.segment(ch.optString("title"), paragraphs(ch.optString("content")));
                    ui.post(() -> {
                        // A later start, stop or destroy has bumped gen, so this chapter is no
                        // longer wanted.
                        if (g != gen) return;
                        title = ch.optString("title");
                        nextId = ch.optString("nextId");
                        segs = list;
                        play(0);
                    });
                } catch (Throwable t) {
                    // Load and segmentation failures become an error event only while this start
                    // is current.
                    ui.post(() -> { if (g == gen) fail(t); });
                }
            });
        });
    }

    void pause() {
        ui.post(() -> {
            if ("playing".equals(state)) {
                // If the player is not prepared yet, the paused state alone keeps onPrepared from
                // starting playback.
                if (ready) player.pause();
                emit("paused", null);
            }
        });
    }

    void resume() {
        ui.post(() -> {
            if ("paused".equals(state)) {
                emit("playing", null);
                // Once state is playing, a player still preparing starts by itself in onPrepared.
                if (!ready) return;
                player.start();
                // Removing first ensures only one tick loop runs.
                ui.removeCallbacks(tick);
                ui.post(tick);
            }
        });
    }

    void stop() {
        ui.post(() -> {
            gen++;
            release();
            emit("stopped", null);
        });
    }

    void setRate(float r) {
        rate = r;
        // Drops prefetched segments past the current one so they are synthesized again at the new
        // rate; the playing segment keeps its audio.
        ui.post(this::dropAhead);
    }

    void setAutoNext(boolean on) { autoNext = on; }

    void setVoice(String v) {
        voice = v == null || v.isEmpty() ? EdgeTts.VOICE : v;
        ui.post(this::dropAhead);
    }

    void destroy() {
        ui.post(() -> {
            gen++;
            release();
        });
        // shutdownNow interrupts the worker at once, while the release above runs later on the
        // main thread.
        tts.shutdownNow();
    }

    /* 与页面相同的分段：按 <p>、</p>、<br> 与换行切开，去标签、折叠空白、去空段。 */
    static List<String> paragraphs(String html) {
        List<String> out = new ArrayList<>();
        // Splits on opening or closing p tags with any attributes, any br form and line breaks,
        // case-insensitively: "<p>甲</p><p class=x>乙<br/>丙</p>" gives 甲, 乙, 丙 after empty pieces
        // are dropped.
        for (String piece : html.split("(?i)</?p(\\s[^>]*)?>|<br\\s*/?>|\\r?\\n")) {
            String t = Source.clean(piece.replaceAll("<[^>]+>", ""));
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    /* ---------------- 播放 ---------------- */

    private CompletableFuture<EdgeTts.Result> fetch(int i) {
        // Reuses a prefetched future so a segment is not synthesized twice.
        CompletableFuture<EdgeTts.Result> f = ahead.get(i);
        if (f == null) {
            final String text = segs.get(i).text;
            // Voice and rate are captured now, so later changes do not alter this request.
            final String v = voice;
            final float r = rate;
            f = CompletableFuture.supplyAsync(() -> {
                try {
                    return EdgeTts.synthesize(text, v, r);
                } catch (Exception e) {
                    // Keeps the original message; supplyAsync wraps this in a CompletionException,
                    // which play unwraps to reach it.
                    throw new RuntimeException(e.getMessage(), e);
                }
            }, tts);
            ahead.put(i, f);
        }
        return f;
    }

    private void dropAhead() {
        ahead.keySet().removeIf(k -> k > index);
    }

    private void play(final int i) {
        release();
        index = i;
        word = -1;
        // Past the last segment: autoNext with a known next chapter chains into start, which
        // posts, so it runs after this call returns.
        if (i >= segs.size()) {
            if (autoNext && !nextId.isEmpty()) start(source, bookId, nextId);
            else emit("done", null);
            return;
        }
        final int g = gen;
        // whenComplete may run on the worker thread; posting moves the result to the main thread
        // before gen is checked.
        fetch(i).whenComplete((r, err) -> ui.post(() -> {
            if (g != gen) return;
            // Removing the consumed future leaves ahead with upcoming segments only.
            ahead.remove(i);
            if (err != null) {
                fail(err.getCause() == null ? err : err.getCause());
                return;
            }
            // The next segment is requested before this one plays, so its synthesis overlaps
            // playback.
            if (i + 1 < segs.size()) fetch(i + 1);
            try {
                // One cache file is overwritten per segment; play has already released the player
                // that read the previous audio.
                File f = new File(act.getCacheDir(), "tts.mp3");
                try (FileOutputStream os = new FileOutputStream(f)) {
                    os.write(r.audio);
                }
                // Maps each word to a character range in the segment text; a negative start marks
                // a word not found, which track never highlights.
                final int[][] rng = Segmenter.mapWords(segs.get(i).text, r.words);
                MediaPlayer mp = new MediaPlayer();
                player = mp;
                mp.setDataSource(f.getAbsolutePath());
                mp.setOnPreparedListener(p -> {
                    // Ignores the prepare callback of a replaced player or of a stale generation.
                    if (g != gen || player != p) return;
                    ready = true;
                    // A pause issued before preparation keeps the player stopped, yet the event
                    // still tells the page which sentence is current.
                    if (!"paused".equals(state)) p.start();
                    emit("paused".equals(state) ? "paused" : "playing", null);
                    // tick is replaced per segment, so removeCallbacks in release cancels exactly
                    // this loop.
                    tick = () -> track(g, r.words, rng);
                    ui.post(tick);
                });
                // Completion advances to the next segment, and past the end into done or the next
                // chapter.
                mp.setOnCompletionListener(p -> { if (g == gen && player == p) play(i + 1); });
                mp.setOnErrorListener((p, what, extra) -> {
                    if (g == gen && player == p) fail(new Exception("播放失败 " + what));
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                });
                mp.prepareAsync();
            } catch (Throwable t) {
                fail(t);
            }
        }));
    }

    /**
     * A no-op until the first segment is prepared, so removing or posting it earlier does nothing.
     */
    private Runnable tick = () -> {};

    /* 每 50ms 看播放位置，走到下一个词就发词高亮。 */
    private void track(int g, List<EdgeTts.Word> words, int[][] rng) {
        // Returns without reposting when stale, released or not playing, which ends the loop;
        // resume starts it again.
        if (g != gen || player == null || !"playing".equals(state)) return;
        int pos = player.getCurrentPosition();
        int w = word;
        while (w + 1 < words.size() && words.get(w + 1).offset <= pos) w++;
        // Emits only when a new word with a mapped range is reached.
        if (w != word && w >= 0 && rng[w][0] >= 0) {
            word = w;
            Segmenter.Seg s = segs.get(index);
            JSONObject o = new JSONObject();
            try {
                // Ranges are relative to the segment, so the segment start shifts them to
                // positions in the paragraph.
                o.put("wordStart", s.start + rng[w][0]);
                o.put("wordEnd", s.start + rng[w][1]);
            } catch (Exception ignored) {}
            emit("playing", o);
        }
        ui.postDelayed(tick, 50);
    }

    private void release() {
        // The tick is cancelled before the player is released so track never reads a released
        // player.
        ui.removeCallbacks(tick);
        ready = false;
        if (player != null) {
            // Failures while releasing are ignored; the field is cleared in every case.
            try { player.release(); } catch (Throwable ignored) {}
            player = null;
        }
    }

    private void fail(Throwable t) {
        release();
        JSONObject o = new JSONObject();
        try { o.put("message", t.getMessage() == null ? "朗读失败" : t.getMessage()); } catch (Exception ignored) {}
        emit("error", o);
    }

    private void emit(String st, JSONObject extra) {
        // state changes even if the page call fails, since pause, resume and track read it.
        state = st;
        try {
            JSONObject o = extra == null ? new JSONObject() : extra;
            o.put("state", st);
            o.put("source", source);
            o.put("bookId", bookId);
            o.put("chapterId", chapterId);
            o.put("title", title);
            // Sentence fields are added only while index points at a segment, so loading, with
            // index -1, and done omit them.
            if (index >= 0 && index < segs.size()) {
                Segmenter.Seg s = segs.get(index);
                o.put("para", s.para);
                o.put("start", s.start);
                o.put("end", s.end);
            }
            // The event JSON is quoted as a JavaScript string literal, and the guard makes the
            // call a no-op on a page without the handler.
            web.evaluateJavascript("window.__nativeEvent && window.__nativeEvent(\"tts\","
                    + JSONObject.quote(o.toString()) + ")", null);
        } catch (Throwable ignored) {}
    }
}
