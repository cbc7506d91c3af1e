/*
 * Keeps books for offline reading under the app's files folder: each book gets a folder named by
 * key(), holding meta.json with its chapter list and one JSON file per chapter. start queues a job
 * on one shared worker thread that writes meta, fetches missing chapters in order through
 * Source.chapter, and reports progress through the static emitter. pause only marks a key so the
 * loop stops before its next chapter, while delete queues behind the same worker and then removes
 * the folder. stateJson derives progress from which chapter files exist, and readChapter and
 * chaptersFallback read the same files back.
 */
package com.melrotec.shusheng;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自有离线存储。
 *
 * - 每本书一个目录，每章一个独立 JSON 文件（章节 id 经 md5 作为文件名，防特殊字符）。
 * - 顺序下载，单章失败重试 1 次，失败不中断其它章节。
 * - 进度按章节文件是否存在推算：已存储的章节始终可读。
 * - 提供章节目录兜底：返回最近一次缓存的目录。
 */
final class BookStore {
    /**
     * Receives an event name and a JSON payload; emitState only ever sends the event name
     * "download".
     */
    interface Emitter {
        void emit(String event, String payload);
    }

    /**
     * emitState copies this into a local once per call, so a concurrent setEmitter cannot change
     * it mid-send; null means events are dropped.
     */
    private static volatile Emitter emitter;
    /**
     * A single worker, so download jobs and delete jobs run one after another in submission order.
     */
    private static final ExecutorService DOWNLOADER = Executors.newSingleThreadExecutor();
    /**
     * Keys of books asked to stop; the download loop checks it before each chapter, and start and
     * delete clear it.
     */
    private static final Set<String> PAUSED = new HashSet<>();
    /**
     * Keys whose job is executing on DOWNLOADER; a key is added when the job begins rather than
     * when it is queued, and removed in the job's finally block.
     */
    private static final Set<String> RUNNING = new HashSet<>();

    private BookStore() {}

    static void setEmitter(Emitter e) { emitter = e; }

    /**
     * Null parts become empty strings, so key(null, null) equals key("", ""); the "|" separator
     * keeps ("ab","c") apart from ("a","bc").
     */
    static String key(String source, String bookId) {
        return md5((source == null ? "" : source) + "|" + (bookId == null ? "" : bookId));
    }

    /**
     * Every file of a book lives below this folder, so delete removes a book with one recursive
     * delete.
     */
    private static File dir(Context c, String source, String bookId) {
        File root = new File(c.getFilesDir(), "books");
        return new File(root, key(source, bookId));
    }

    private static File metaFile(Context c, String source, String bookId) {
        return new File(dir(c, source, bookId), "meta.json");
    }

    /**
     * Chapter files sit in a "ch" subfolder, and hashing the id keeps its characters out of the
     * file name.
     */
    private static File chFile(Context c, String source, String bookId, String chapterId) {
        return new File(new File(dir(c, source, bookId), "ch"), md5(chapterId == null ? "" : chapterId) + ".json");
    }

    /** 读章节：本地优先，未命中则现取；现取成功且目录已初始化时自动写盘（阅读缓存）。 */
    static JSONObject readChapter(Context c, String source, String bookId, String chapterId) throws Exception {
        File f = chFile(c, source, bookId, chapterId);
        // A file of two bytes or less, such as "{}", counts as absent, the same test stateJson and
        // start use.
        if (f.exists() && f.length() > 2) {
            try {
                JSONObject obj = new JSONObject(readText(f));
                // The offline flag is added only to the returned object and is never written back
                // to the file.
                obj.put("offline", true);
                return obj;
            } catch (Throwable ignore) {}
        }
        // If the cached file failed to parse, control reaches here and fetches again; fetch errors
        // propagate to the caller.
        JSONObject obj = new JSONObject(Source.chapter(source, bookId, chapterId));
        // Only books that start has already registered get the reading cache, so reading alone
        // never creates a book folder.
        if (metaFile(c, source, bookId).exists()) {
            // A failed cache write is swallowed and the fetched chapter is still returned.
            try { writeText(f, obj.toString()); } catch (Throwable ignore) {}
        }
        return obj;
    }

    /** 章节目录兜底：返回缓存的目录 JSON，无缓存返回 null。 */
    static String chaptersFallback(Context c, String source, String bookId) {
        try {
            JSONObject meta = readMeta(c, source, bookId);
            if (meta == null) return null;
            JSONArray arr = meta.optJSONArray("chapters");
            // An empty cached list is treated the same as no cache.
            if (arr == null || arr.length() == 0) return null;
            JSONObject out = new JSONObject();
            out.put("chapters", arr);
            // The meta.json that start writes holds no declared total, so an empty string is sent.
            out.put("declaredTotal", "");
            out.put("offline", true);
            return out.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 当前存储状态：以"磁盘上实际存在的章节文件"为真相，与下载任务是否存活解耦，
     * 因而已下好的章节始终可见。
     */
    static String stateJson(Context c, String source, String bookId) {
        try {
            JSONObject out = new JSONObject();
            JSONObject meta = readMeta(c, source, bookId);
            // Without meta the book counts as never stored, even if chapter files remain on disk.
            if (meta == null) {
                out.put("exists", false);
                out.put("state", "none");
                out.put("total", 0);
                out.put("done", 0);
                out.put("failed", 0);
                out.put("bytes", 0);
                out.put("doneIds", new JSONArray());
                return out.toString();
            }
            JSONArray chapters = meta.optJSONArray("chapters");
            int total = chapters == null ? 0 : chapters.length();
            JSONArray done = new JSONArray();
            long bytes = 0;
            // Only chapters listed in meta are counted and sized; files for ids no longer in the
            // list are ignored.
            if (chapters != null) {
                for (int i = 0; i < chapters.length(); i++) {
                    JSONObject ch = chapters.optJSONObject(i);
                    if (ch == null) continue;
                    String id = ch.optString("id");
                    File f = chFile(c, source, bookId, id);
                    if (f.exists() && f.length() > 2) {
                        done.put(id);
                        bytes += f.length();
                    }
                }
            }
            String k = key(source, bookId);
            String state;
            // A live job outranks a pause request, which outranks on-disk completeness: with 10 of
            // 10 files present and the key in PAUSED, the result is paused. The stored meta state
            // is used only when no chapter file exists.
            synchronized (RUNNING) { synchronized (PAUSED) {
                if (RUNNING.contains(k)) state = "downloading";
                else if (PAUSED.contains(k)) state = "paused";
                else if (total > 0 && done.length() >= total) state = "done";
                else if (done.length() > 0) state = "partial";
                else state = meta.optString("state", "partial");
            } }
            out.put("exists", true);
            out.put("state", state);
            out.put("total", total);
            out.put("done", done.length());
            // failed is the last count start saved, not something read from the files.
            out.put("failed", meta.optInt("failed", 0));
            out.put("bytes", bytes);
            out.put("doneIds", done);
            out.put("title", meta.optString("title", ""));
            return out.toString();
        } catch (Throwable t) {
            // Any error yields the same shape as the no-meta case.
            return "{\"exists\":false,\"state\":\"none\",\"total\":0,\"done\":0,\"failed\":0,\"bytes\":0,\"doneIds\":[]}";
        }
    }

    /** 启动下载：chaptersJson 为目录 JSON（或章节数组）；传空则使用已缓存目录。 */
    static void start(Context c, String source, String bookId, String title, String author, String chaptersJson) {
        // The job runs later on DOWNLOADER, so it holds the application context rather than the
        // caller's.
        final Context app = c.getApplicationContext();
        final String k = key(source, bookId);
        // A running job for this book makes the call a no-op; otherwise an earlier pause is
        // cleared before queueing so the new job is not stopped at once.
        synchronized (RUNNING) {
            if (RUNNING.contains(k)) return;
            synchronized (PAUSED) { PAUSED.remove(k); }
        }
        DOWNLOADER.execute(() -> {
            synchronized (RUNNING) { RUNNING.add(k); }
            try {
                // An empty or unparsable chaptersJson, as resume passes, falls back to the chapter
                // list stored in meta.
                JSONArray chapters = parseChapters(chaptersJson);
                if (chapters == null || chapters.length() == 0) {
                    JSONObject meta = readMeta(app, source, bookId);
                    if (meta != null) chapters = meta.optJSONArray("chapters");
                }
                if (chapters == null || chapters.length() == 0) {
                    emitState(app, source, bookId, "error", "没有可下载的目录");
                    return;
                }
                // 以获取到的目录写/刷新 meta
                JSONObject meta = new JSONObject();
                meta.put("source", source);
                meta.put("bookId", bookId);
                meta.put("title", title == null ? "" : title);
                meta.put("author", author == null ? "" : author);
                meta.put("chapters", chapters);
                meta.put("failed", 0);
                meta.put("state", "downloading");
                meta.put("updatedAt", System.currentTimeMillis());
                writeText(metaFile(app, source, bookId), meta.toString());
                emitState(app, source, bookId, "downloading", "");
                // 顺序下载
                int failed = 0;
                for (int i = 0; i < chapters.length(); i++) {
                    // Pause is checked only between chapters; a chapter already being fetched
                    // finishes first.
                    synchronized (PAUSED) {
                        if (PAUSED.contains(k)) break;
                    }
                    JSONObject ch = chapters.optJSONObject(i);
                    if (ch == null) continue;
                    String id = ch.optString("id");
                    if (id.isEmpty()) continue;
                    File f = chFile(app, source, bookId, id);
                    // Chapters already on disk are skipped, so a resumed run continues where the
                    // previous one stopped.
                    if (f.exists() && f.length() > 2) continue;
                    boolean ok = false;
                    // At most two attempts: blank content gets one retry after 300 ms, and on the
                    // second attempt even blank content is written; an exception waits 400 ms
                    // before the next attempt.
                    for (int attempt = 0; attempt < 2 && !ok; attempt++) {
                        try {
                            String raw = Source.chapter(source, bookId, id);
                            JSONObject obj = new JSONObject(raw);
                            String content = obj.optString("content");
                            if (content.trim().isEmpty() && attempt == 0) {
                                Thread.sleep(300);
                                continue;
                            }
                            writeText(f, raw);
                            ok = true;
                        } catch (Throwable t) {
                            // Interruption ends only this chapter's retries; the flag is restored,
                            // so the 90 ms sleep below throws at once and stops the chapter loop.
                            try { Thread.sleep(400); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                        }
                    }
                    // Meta is rewritten after every chapter, so the failed count is already on
                    // disk if the run stops partway.
                    if (!ok) failed++;
                    meta.put("failed", failed);
                    meta.put("updatedAt", System.currentTimeMillis());
                    writeText(metaFile(app, source, bookId), meta.toString());
                    // 逐章推进事件
                    emitState(app, source, bookId, "downloading", "");
                    try { Thread.sleep(90); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                }
                boolean paused;
                synchronized (PAUSED) { paused = PAUSED.contains(k); }
                // Only done and total are read from this snapshot, because its state still says
                // downloading while RUNNING holds this key. With 10 chapters listed and 9 files
                // present the result is partial, even when the tenth was skipped for an empty id
                // and never counted in failed.
                JSONObject st = new JSONObject(stateJson(app, source, bookId));
                String finalState = paused ? "paused" :
                        (st.optInt("done") >= st.optInt("total") && st.optInt("total") > 0 ? "done" : "partial");
                meta.put("state", finalState);
                meta.put("updatedAt", System.currentTimeMillis());
                writeText(metaFile(app, source, bookId), meta.toString());
                emitState(app, source, bookId, finalState, "");
            } catch (Throwable t) {
                // An error ends the run with an error event; chapters already written stay on
                // disk.
                emitState(app, source, bookId, "error", shortMsg(t));
            } finally {
                // Runs on error and on early return too; delete polls for this removal.
                synchronized (RUNNING) { RUNNING.remove(k); }
            }
        });
    }

    /**
     * Only records the request: a running job stops before its next chapter, and a queued job that
     * has not begun breaks at its first chapter. With no job at all, stateJson reports paused
     * until start or delete clears the key.
     */
    static void pause(String source, String bookId) {
        synchronized (PAUSED) { PAUSED.add(key(source, bookId)); }
    }

    /**
     * Empty title, author and chapter list make start reuse the chapter list cached in meta.
     */
    static void resume(Context c, String source, String bookId) {
        start(c, source, bookId, "", "", "");
    }

    static void delete(Context c, String source, String bookId) {
        final Context app = c.getApplicationContext();
        // The pause stops any running job at its next chapter; the delete task then queues on the
        // same single worker, behind that job.
        pause(source, bookId);
        DOWNLOADER.execute(() -> {
            // 等待当前下载任务退出
            for (int i = 0; i < 40; i++) {
                synchronized (RUNNING) { if (!RUNNING.contains(key(source, bookId))) break; }
                try { Thread.sleep(150); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
            deleteRecursive(dir(app, source, bookId));
            // Clearing the mark keeps a later stateJson or start from seeing a leftover pause.
            synchronized (PAUSED) { PAUSED.remove(key(source, bookId)); }
            // Meta is gone by now, so the attached snapshot is the empty no-meta state.
            emitState(app, source, bookId, "none", "");
        });
    }

    // ---------- 内部工具 ----------

    private static JSONArray parseChapters(String s) {
        // Accepts a bare JSON array or an object with a chapters array; blank or other input
        // yields null.
        if (s == null || s.trim().isEmpty()) return null;
        try { return new JSONArray(s); } catch (Throwable ignore) {}
        try { JSONObject o = new JSONObject(s); return o.optJSONArray("chapters"); } catch (Throwable ignore) {}
        return null;
    }

    private static JSONObject readMeta(Context c, String source, String bookId) {
        try {
            File f = metaFile(c, source, bookId);
            if (f.exists() && f.length() > 2) return new JSONObject(readText(f));
        } catch (Throwable ignore) {}
        return null;
    }

    private static void emitState(Context c, String source, String bookId, String state, String error) {
        Emitter e = emitter;
        if (e == null) return;
        // A non-empty state argument overrides the computed one, as with error plus its message;
        // failures while building or sending are swallowed so reporting never aborts a download.
        try {
            JSONObject out = new JSONObject(stateJson(c, source, bookId));
            out.put("source", source);
            out.put("bookId", bookId);
            if (state != null && !state.isEmpty()) out.put("state", state);
            if (error != null && !error.isEmpty()) out.put("error", error);
            e.emit("download", out.toString());
        } catch (Throwable ignore) {}
    }

    private static String readText(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            // Reads up to the length measured first; an early end of stream stops the loop, and
            // only the bytes read are decoded.
            int len = (int) f.length();
            byte[] buf = new byte[len];
            int off = 0, n;
            while (off < len && (n = in.read(buf, off, len - off)) >= 0) off += n;
            return new String(buf, 0, off, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static void writeText(File f, String text) throws IOException {
        File parent = f.getParentFile();
        // Missing parent folders are created here, which is how a book folder and its ch subfolder
        // first appear.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("无法创建目录");
        }
        // 原子写入：临时文件 -> 重命名，避免半截章节文件
        File tmp = new File(parent, f.getName() + ".part");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } finally {
            out.close();
        }
        // renameTo reports failure by returning false rather than throwing, which is the case
        // handled below.
        if (!tmp.renameTo(f)) {
            // 重命名失败时直接覆盖写入目标文件
            FileOutputStream o = new FileOutputStream(f);
            try {
                o.write(text.getBytes(StandardCharsets.UTF_8));
                o.flush();
            } finally {
                o.close();
            }
            tmp.delete();
        }
    }

    private static void deleteRecursive(File f) {
        // Children go first because File.delete cannot remove a non-empty directory; failed
        // deletes are ignored.
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursive(k);
        }
        f.delete();
    }

    private static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // The 16-byte digest becomes 32 lowercase hex characters; padding writes byte 0x0a
                // as "0a" rather than "a".
                String h = Integer.toHexString(b & 0xff);
                if (h.length() == 1) sb.append('0');
                sb.append(h);
            }
            return sb.toString();
        } catch (Exception e) {
            // If MD5 is unavailable, the String hashCode in hex is used, which gives shorter
            // names.
            return Integer.toHexString(s == null ? 0 : s.hashCode());
        }
    }

    private static String shortMsg(Throwable t) {
        // String.valueOf turns a null message into the text "null", so only an empty message falls
        // back to the class name.
        String m = t == null ? "" : String.valueOf(t.getMessage());
        if (m.isEmpty()) m = t == null ? "未知错误" : t.getClass().getSimpleName();
        // Messages are cut to their first 100 characters.
        if (m.length() > 100) m = m.substring(0, 100);
        return m;
    }
}
