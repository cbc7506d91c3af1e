/*
 * Fetches novel search results, chapter catalogs and chapter text from three web sources and
 * returns each result as a JSON string. searchAll sends one keyword to the three per-source search
 * methods on a three-thread pool, tags and scores every hit by title relevance, and merges them
 * into one ordered list with per-source status. chapters and chapter pick a per-source method by
 * source id; those methods call the Net helper and either parse a JSON API or scrape HTML with
 * regular expressions, and chapter results are shaped by chapterJson. Static LRU maps are shared
 * across threads and touched only inside synchronized blocks: CACHE keeps finished chapter JSON,
 * while TADU_LISTS and TADU_TOTALS keep recent TADU catalogs so a chapter read can find its
 * neighbours without refetching.
 */
package com.melrotec.shusheng;

import android.text.Html;
import android.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor below prevents instances.
 */
final class Source {
    /**
     * Source ids used for dispatch in chapters and chapter, as the "source" field of results, and
     * as the first part of CACHE keys.
     */
    static final String QIMAO = "qimao";
    static final String TADU = "tadu";
    static final String BQG = "bqg";

    private static final String QIMAO_BASE = System.getProperty("shusheng.qimao", "https://www.qimao.com");
    private static final String TADU_BASE = System.getProperty("shusheng.tadu", "https://www.tadu.com");
    private static final String BQG_BASE = System.getProperty("shusheng.bqg", "https://www.bqg70.com");

    /**
     * Upper bound on CACHE entries; the eviction check runs after each put, so the map never holds
     * more than this after a put returns.
     */
    private static final int MAX_CACHE = 10;

    /**
     * The third constructor argument true gives access order, so get moves an entry to the newest
     * end; removeEldestEntry then drops the least recently used entry once size passes MAX_CACHE.
     * For example, the eleventh distinct put evicts the entry read or written longest ago. Because
     * get reorders the map, reads are synchronized too.
     */
    private static final LinkedHashMap<String, String> CACHE = new LinkedHashMap<String, String>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_CACHE;
        }
    };

    /**
     * Access-ordered LRU of parsed TADU catalogs keyed by trimmed book id, holding at most four;
     * taduChaptersData reads and fills it under a lock on this map.
     */
    private static final LinkedHashMap<String, JSONArray> TADU_LISTS = new LinkedHashMap<String, JSONArray>(4, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, JSONArray> eldest) {
            return size() > 4;
        }
    };

    /**
     * Declared chapter totals keyed like TADU_LISTS and written together with it inside the same
     * synchronized (TADU_LISTS) block, so this map needs no lock of its own.
     */
    private static final LinkedHashMap<String, String> TADU_TOTALS = new LinkedHashMap<String, String>(4, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 4;
        }
    };

    private Source() {
    }

    /**
     * Maps a source id to its display name; the constant is on the left of equals, so null or any
     * unknown id gets the last fallback name rather than an exception.
     */
    static String nameOf(String id) {
        if (QIMAO.equals(id)) {
            return "\u4e03\u732b\u5c0f\u8bf4";
        }
        if (TADU.equals(id)) {
            return "\u5854\u8bfb\u6587\u5b66";
        }
        if (BQG.equals(id)) {
            return "\u7b14\u8da3\u9601";
        }
        return "\u672a\u77e5\u4e66\u6e90";
    }

    /**
     * Form-encodes a query value as UTF-8, so spaces become '+'; if encoding throws, the raw value
     * is used unchanged.
     */
    private static String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Turns an HTML fragment into one line of plain text. Html.fromHtml decodes tags and entities;
     * if it throws anything, a regex fallback removes script blocks and then every tag. Both paths
     * then fold the no-break space and the ideographic space into ASCII spaces and collapse runs
     * of whitespace, so "<p>A&nbsp; B</p>" becomes "A B". Null gives "".
     */
    static String clean(String html) {
        if (html == null) {
            return "";
        }
        String text;
        try {
            text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        } catch (Throwable ignored) {
            text = html.replaceAll("(?is)<script.*?</script>", " ").replaceAll("<[^>]+>", " ");
        }
        text = text.replace('\u00a0', ' ').replace('\u3000', ' ');
        return text.replaceAll("\\s+", " ").trim();
    }

    /**
     * Makes a link usable: "//host/x.jpg" gets "https:" in front, "/x.jpg" gets the base in front,
     * and absolute or other values are returned trimmed but otherwise unchanged. Null gives "".
     */
    private static String normalizeUrl(String value, String base) {
        if (value == null) {
            return "";
        }
        value = value.trim();
        if (value.startsWith("//")) {
            return "https:" + value;
        }
        if (value.startsWith("/")) {
            return base + value;
        }
        return value;
    }

    /**
     * Builds the common book record; each null argument is stored as "", so every key is always
     * present for the consumer.
     */
    private static JSONObject book(String id, String title, String author,
                                   String cover, String intro, String category,
                                   String words, String status, String latest) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("id", id == null ? "" : id);
        obj.put("title", title == null ? "" : title);
        obj.put("author", author == null ? "" : author);
        obj.put("cover", cover == null ? "" : cover);
        obj.put("intro", intro == null ? "" : intro);
        obj.put("category", category == null ? "" : category);
        obj.put("words", words == null ? "" : words);
        obj.put("status", status == null ? "" : status);
        obj.put("latest", latest == null ? "" : latest);
        return obj;
    }

    /**
     * Returns merged JSON with keyword, page, total, books, sources and errors. A failure in one
     * source only marks that source and adds an entry to errors; the other sources still
     * contribute. An empty or blank keyword throws before any request is made.
     */
    static String searchAll(String keyword, String pageArg) throws Exception {
        String kw = keyword == null ? "" : keyword.trim();
        if (kw.isEmpty()) {
            throw new IOException("\u8bf7\u8f93\u5165\u4e66\u540d\u6216\u4f5c\u8005");
        }
        // The page defaults to 1; a parsable value is clamped to 1..200, while null or non-numeric
        // text makes parseInt throw and leaves the default.
        int page = 1;
        try {
            page = Math.max(1, Math.min(200, Integer.parseInt(pageArg)));
        } catch (Exception ignored) {
        }
        // Three threads let the three searches run at once; shutdownNow in the finally interrupts
        // any task still running if this method exits early.
        ExecutorService exec = Executors.newFixedThreadPool(3);
        try {
            final int pageNo = page;
            Future<JSONObject> qimao = exec.submit(() -> qimaoSearch(kw, pageNo));
            Future<JSONObject> tadu = exec.submit(() -> taduSearch(kw, pageNo));
            Future<JSONObject> bqg = exec.submit(() -> bqgSearch(kw, pageNo));
            JSONArray books = new JSONArray();
            JSONArray errors = new JSONArray();
            JSONArray sources = new JSONArray();
            String[] ids = new String[]{QIMAO, TADU, BQG};
            Future<JSONObject>[] jobs = new Future[]{qimao, tadu, bqg};
            int mergedTotal = 0;
            int seq = 0;
            // Futures are read in the fixed order QIMAO, TADU, BQG. Each get blocks until that
            // search ends, and a search exception arrives as a Throwable caught below.
            for (int i = 0; i < ids.length; i++) {
                JSONObject status = new JSONObject();
                status.put("id", ids[i]);
                status.put("name", nameOf(ids[i]));
                try {
                    JSONObject result = jobs[i].get();
                    JSONArray list = result.optJSONArray("books");
                    int n = list == null ? 0 : list.length();
                    if (list != null) {
                        for (int j = 0; j < n; j++) {
                            JSONObject item = list.optJSONObject(j);
                            if (item == null) {
                                continue;
                            }
                            item.put("source", ids[i]);
                            item.put("sourceName", nameOf(ids[i]));
                            // _seq counts across all sources, so it records arrival order: every
                            // QIMAO hit gets a smaller value than every TADU hit, and so on. The
                            // sort uses it to break ties.
                            item.put("_seq", seq++);
                            item.put("_score", relevance(item.optString("title"), kw));
                            books.put(item);
                        }
                    }
                    // Declared totals are summed only when positive; QIMAO reports its API count
                    // while TADU and BQG report just the number of books on the page they parsed.
                    int declared = parseNumber(result.optString("total"));
                    if (declared > 0) {
                        mergedTotal += declared;
                    }
                    status.put("ok", true);
                    status.put("count", n);
                } catch (Throwable t) {
                    status.put("ok", false);
                    status.put("error", shortMsg(t));
                    JSONObject err = new JSONObject();
                    err.put("source", ids[i]);
                    err.put("name", nameOf(ids[i]));
                    err.put("error", shortMsg(t));
                    errors.put(err);
                }
                sources.put(status);
            }
            // Items are copied into a List so Collections.sort can order them; the JSONObjects
            // themselves are shared, so the removals below change the same objects.
            List<JSONObject> items = new ArrayList<JSONObject>();
            for (int i = 0; i < books.length(); i++) {
                items.add(books.getJSONObject(i));
            }
            // Higher relevance first; ties keep the original arrival order.
            Collections.sort(items, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    int sa = a.optInt("_score", 0);
                    int sb = b.optInt("_score", 0);
                    if (sa != sb) {
                        // Scores are only 100, 70, 50, 10 or the default 0, so subtracting them
                        // cannot overflow.
                        return sb - sa;
                    }
                    return a.optInt("_seq", 0) - b.optInt("_seq", 0);
                }
            });
            JSONArray ordered = new JSONArray();
            for (JSONObject item : items) {
                // Drop the internal sort keys so they never reach the caller.
                item.remove("_score");
                item.remove("_seq");
                ordered.put(item);
            }
            JSONObject out = new JSONObject();
            out.put("keyword", kw);
            out.put("page", page);
            // When no source declared a positive total, the total falls back to the number of
            // merged books.
            out.put("total", mergedTotal > 0 ? String.valueOf(mergedTotal) : String.valueOf(ordered.length()));
            out.put("books", ordered);
            out.put("sources", sources);
            out.put("errors", errors);
            return out.toString();
        } finally {
            exec.shutdownNow();
        }
    }

    /**
     * Scores a title after removing all whitespace from both strings: an exact match ignoring case
     * gives 100, a title starting with the keyword gives 70, one containing it gives 50, and
     * anything else gives 10. For example, with keyword "Moon", the title "Red Moon" becomes
     * "RedMoon", which is neither equal nor a prefix but contains "Moon", so it scores 50. A null
     * title scores 0.
     */
    private static int relevance(String title, String keyword) {
        if (title == null) {
            return 0;
        }
        String t = title.replaceAll("\\s+", "");
        String k = keyword.replaceAll("\\s+", "");
        if (t.equalsIgnoreCase(k)) {
            return 100;
        }
        if (t.startsWith(k)) {
            return 70;
        }
        if (t.contains(k)) {
            return 50;
        }
        return 10;
    }

    /**
     * Returns the first run of digits found anywhere in the text, so "1,234" yields 1 and "about
     * 56 books" yields 56; no digits or null gives 0. A digit run too large for int makes parseInt
     * throw NumberFormatException.
     */
    private static int parseNumber(String value) {
        if (value == null) {
            return 0;
        }
        Matcher m = Pattern.compile("(\\d+)").matcher(value);
        if (m.find()) {
            return Integer.parseInt(m.group(1));
        }
        return 0;
    }

    /**
     * Builds a short error text of at most 100 characters. String.valueOf turns a null message
     * into the text "null"; only an empty message falls back to the exception's simple class name.
     */
    private static String shortMsg(Throwable t) {
        String message = t == null ? "" : String.valueOf(t.getMessage());
        if (message.isEmpty()) {
            message = t == null ? "\u672a\u77e5\u9519\u8bef" : t.getClass().getSimpleName();
        }
        return message.length() > 100 ? message.substring(0, 100) : message;
    }

    /**
     * Calls the QIMAO JSON search API. A response without a "data" object throws, which searchAll
     * records as this source's error. Cover links pass through normalizeUrl, and the total comes
     * from page_data.count when present.
     */
    private static JSONObject qimaoSearch(String keyword, int page) throws Exception {
        String url = QIMAO_BASE + "/api/search/result?keyword=" + enc(keyword) + "&page=" + page;
        String text = Net.getText(url, QIMAO_BASE + "/");
        JSONObject root = new JSONObject(text);
        JSONObject data = root.optJSONObject("data");
        if (data == null) {
            throw new IOException("\u641c\u7d22\u63a5\u53e3\u8fd4\u56de\u5f02\u5e38");
        }
        JSONObject pageData = data.optJSONObject("page_data");
        JSONObject out = new JSONObject();
        out.put("total", pageData == null ? "" : pageData.optString("count"));
        JSONArray books = new JSONArray();
        JSONArray list = data.optJSONArray("search_list");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                books.put(book(
                        item.optString("book_id"),
                        item.optString("title"),
                        item.optString("author"),
                        normalizeUrl(item.optString("image_link"), QIMAO_BASE),
                        item.optString("intro"),
                        item.optString("category2_name"),
                        item.optString("words_num"),
                        item.optString("is_over_txt"),
                        item.optString("latest_chapter_title")
                ));
            }
        }
        out.put("books", books);
        return out;
    }

    /**
     * Reads the QIMAO catalog JSON with the book page as the second argument to Net.getText. vip
     * is true only when is_vip is the string "1", and total is the number of chapters kept after
     * skipping null entries.
     */
    private static String qimaoChapters(String bookId) throws Exception {
        String id = bookId == null ? "" : bookId.trim();
        if (id.isEmpty()) {
            throw new IOException("\u7f3a\u5c11\u4e66\u7c4d\u7f16\u53f7");
        }
        String url = QIMAO_BASE + "/api/book/chapter-list?book_id=" + enc(id);
        String text = Net.getText(url, QIMAO_BASE + "/shuku/" + id + "/");
        JSONObject root = new JSONObject(text);
        JSONObject data = root.optJSONObject("data");
        if (data == null) {
            throw new IOException("\u76ee\u5f55\u63a5\u53e3\u8fd4\u56de\u5f02\u5e38");
        }
        JSONArray source = data.optJSONArray("chapters");
        JSONArray chapters = new JSONArray();
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                JSONObject ch = new JSONObject();
                ch.put("id", item.optString("id"));
                ch.put("title", item.optString("title"));
                ch.put("index", item.optString("index"));
                ch.put("words", item.optString("words"));
                ch.put("vip", "1".equals(item.optString("is_vip")));
                chapters.put(ch);
            }
        }
        JSONObject out = new JSONObject();
        out.put("source", QIMAO);
        out.put("bookId", id);
        out.put("chapters", chapters);
        out.put("total", chapters.length());
        return out.toString();
    }

    /**
     * Posts the book and chapter ids as a form. When "data" is missing, the error title from the
     * response becomes the exception message, with a fixed fallback text. Neighbour ids of "0" or
     * "" become "", which chapterJson turns into isFinal for a missing next chapter.
     */
    private static String qimaoChapter(String bookId, String chapterId) throws Exception {
        if (bookId.isEmpty() || chapterId.isEmpty()) {
            throw new IOException("\u7f3a\u5c11\u7ae0\u8282\u7f16\u53f7");
        }
        String referer = QIMAO_BASE + "/shuku/" + bookId + "-" + chapterId + "/";
        String form = "book_id=" + enc(bookId) + "&chapter_id=" + enc(chapterId);
        String text = Net.postForm(QIMAO_BASE + "/api/book/chapter", referer, form);
        JSONObject root = new JSONObject(text);
        JSONObject data = root.optJSONObject("data");
        if (data == null) {
            JSONObject errors = root.optJSONObject("errors");
            String reason = errors == null ? "" : errors.optString("title");
            throw new IOException(reason.isEmpty() ? "\u6b63\u6587\u63a5\u53e3\u8fd4\u56de\u5f02\u5e38" : reason);
        }
        JSONObject chapter = data.optJSONObject("chapter");
        if (chapter == null) {
            throw new IOException("\u7ae0\u8282\u6570\u636e\u7f3a\u5931");
        }
        JSONObject next = data.optJSONObject("next_chapter");
        String nextId = next == null ? "0" : next.optString("chapter_id", "0");
        String nextValue = "0".equals(nextId) || nextId.isEmpty() ? "" : nextId;
        JSONObject prev = data.optJSONObject("prev_chapter");
        String prevId = prev == null ? "0" : prev.optString("chapter_id", "0");
        String prevValue = "0".equals(prevId) || prevId.isEmpty() ? "" : prevId;
        return chapterJson(QIMAO, bookId, chapterId, chapter.optString("title"),
                data.optString("content"), chapter.optString("index"),
                chapter.optString("words"), prevValue, nextValue).toString();
    }

    /**
     * Scrapes the TADU search page: the first page is a form POST, and later pages use a GET with
     * pageSize 30 and pageNum. Each result row must contain a /book/<digits>/ link; rows without
     * one, or whose id was already seen on this page, are skipped.
     */
    private static JSONObject taduSearch(String keyword, int page) throws Exception {
        String html;
        if (page <= 1) {
            html = Net.postForm(TADU_BASE + "/search", TADU_BASE + "/", "query=" + enc(keyword));
        } else {
            html = Net.getText(TADU_BASE + "/search?query=" + enc(keyword) + "&pageSize=30&pageNum=" + page, TADU_BASE + "/");
        }
        JSONArray books = new JSONArray();
        Matcher row = Pattern.compile("<li class=\"lastLine\">(.*?)</li>", Pattern.DOTALL).matcher(html);
        Set<String> seen = new HashSet<String>();
        while (row.find()) {
            String block = row.group(1);
            String id = first(Pattern.compile("/book/(\\d+)/"), block);
            if (id.isEmpty() || !seen.add(id)) {
                continue;
            }
            String title = clean(tag(block, "class=\"bookNm\""));
            String intro = clean(tag(block, "class=\"bookIntro\""));
            String author = clean(tag(block, "class=\"authorNm\""));
            // The data-src attribute is preferred; src is read only when data-src is missing or
            // empty.
            String cover = attr(block, "data-src");
            if (cover.isEmpty()) {
                cover = attr(block, "src");
            }
            Matcher condition = Pattern.compile("<div class=\"condition\">(.*?)</div>", Pattern.DOTALL).matcher(block);
            String category = "";
            String words = "";
            String status = "";
            if (condition.find()) {
                String c = condition.group(1);
                // The condition spans are, in order: category, word count, status.
                Matcher span = Pattern.compile("<span[^>]*>(.*?)</span>", Pattern.DOTALL).matcher(c);
                // Spans after the third are ignored, and with fewer spans the remaining fields
                // stay "".
                int i = 0;
                while (span.find()) {
                    String value = clean(span.group(1));
                    if (i == 0) {
                        category = value;
                    } else if (i == 1) {
                        words = value;
                    } else if (i == 2) {
                        status = value;
                    }
                    i++;
                }
            }
            books.put(book(id, title, author, normalizeUrl(cover, TADU_BASE), intro, category, words, status, ""));
        }
        JSONObject out = new JSONObject();
        out.put("books", books);
        out.put("total", String.valueOf(books.length()));
        return out;
    }

    /**
     * Returns the inner text of the element that holds the marker. The first '>' after the marker
     * ends its opening tag, so the marker must sit inside that tag; the text runs to the next
     * "</a>", or to any closing tag if there is none. For example, marker class="bookNm" in <a
     * class="bookNm" href="/b">Title</a> gives "Title". Any step that finds nothing gives "".
     */
    private static String tag(String source, String marker) {
        int at = source.indexOf(marker);
        if (at < 0) {
            return "";
        }
        int start = source.indexOf('>', at);
        if (start < 0) {
            return "";
        }
        int end = source.indexOf("</a>", start);
        if (end < 0) {
            end = source.indexOf("</", start);
        }
        if (end < 0) {
            return "";
        }
        return source.substring(start + 1, end);
    }

    /**
     * Returns the first non-empty quoted value of name="..." in the source, or "". The name goes
     * into the regex unquoted.
     */
    private static String attr(String source, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]+)\"").matcher(source);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Returns capture group 1 of the pattern's first match, or "" if nothing matches.
     */
    private static String first(Pattern pattern, String source) {
        Matcher m = pattern.matcher(source);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Returns a TADU catalog with chapters, total and declaredTotal, using TADU_LISTS when
     * possible. The lock is released during the fetch, so two callers missing on the same book can
     * both fetch, and the later put replaces the earlier one. Throws on a blank id.
     */
    private static JSONObject taduChaptersData(String rawBookId) throws Exception {
        String bookId = rawBookId == null ? "" : rawBookId.trim();
        if (bookId.isEmpty()) {
            throw new IOException("\u7f3a\u5c11\u4e66\u7c4d\u7f16\u53f7");
        }
        synchronized (TADU_LISTS) {
            JSONArray cached = TADU_LISTS.get(bookId);
            if (cached != null) {
                JSONObject data = new JSONObject();
                data.put("source", TADU);
                data.put("bookId", bookId);
                data.put("chapters", cached);
                data.put("total", cached.length());
                String declared = TADU_TOTALS.get(bookId);
                data.put("declaredTotal", declared == null ? "" : declared);
                return data;
            }
        }
        String html = Net.getText(TADU_BASE + "/book/catalog/" + enc(bookId), TADU_BASE + "/book/" + bookId + "/");
        JSONArray chapters = new JSONArray();
        Matcher matcher = Pattern.compile(
            "<li data-pid=\"(\\d+)\">\\s*<a href=\"([^\"]+)\">\\s*<p>(.*?)</p>",
            Pattern.DOTALL).matcher(html);
        // Chapter indexes are 1-based and follow page order.
        int i = 0;
        while (matcher.find()) {
            i++;
            JSONObject ch = new JSONObject();
            ch.put("id", matcher.group(1));
            ch.put("title", clean(matcher.group(3)));
            ch.put("index", String.valueOf(i));
            ch.put("words", "");
            ch.put("vip", false);
            chapters.put(ch);
        }
        // The last range option ("a-b") gives the total chapter count declared by the site.
        String declaredTotal = "";
        // The loop keeps the last range, and group 2 is its upper bound; options "1-100" and
        // "101-250" leave "250". With no range the value stays "".
        Matcher hint = Pattern.compile("<option[^>]*>\\s*(\\d+)\\s*-\\s*(\\d+)\\s*\u7ae0").matcher(html);
        while (hint.find()) {
            declaredTotal = hint.group(2);
        }
        synchronized (TADU_LISTS) {
            TADU_LISTS.put(bookId, chapters);
            TADU_TOTALS.put(bookId, declaredTotal);
        }
        JSONObject out = new JSONObject();
        out.put("source", TADU);
        out.put("bookId", bookId);
        out.put("chapters", chapters);
        out.put("total", chapters.length());
        out.put("declaredTotal", declaredTotal);
        return out;
    }

    private static String taduChapters(String bookId) throws Exception {
        return taduChaptersData(bookId).toString();
    }

    /**
     * Reads one TADU chapter. The page holds an input whose value is a URL for the text; a JSON
     * "content" field fetched from it is used first, and a partContent div in the page is the
     * fallback. Title, index and neighbour ids come from the catalog found by taduChaptersData; if
     * that fails, the title falls back to the page's first h3 and the neighbours stay "".
     */
    private static String taduChapter(String bookId, String chapterId) throws Exception {
        if (bookId.isEmpty() || chapterId.isEmpty()) {
            throw new IOException("\u7f3a\u5c11\u7ae0\u8282\u7f16\u53f7");
        }
        String pageUrl = TADU_BASE + "/book/" + enc(bookId) + "/" + enc(chapterId);
        String html = Net.getText(pageUrl, TADU_BASE + "/book/" + bookId + "/");
        // First look for a real input tag carrying the id and read its value attribute.
        String resource = inputValue(html, "id=\"bookPartResourceUrl\"");
        if (resource.isEmpty()) {
            // Second attempt for markup where the quotes around the id are preceded by
            // backslashes, as in text inside a script string. The double escaping in Java and
            // regex matches a literal backslash before each quote.
            Matcher rm = Pattern.compile("id=\\\\\"bookPartResourceUrl\\\\\"[^>]*value=\"([^\"]+)\"").matcher(html);
            if (rm.find()) {
                resource = rm.group(1);
            }
        }
        String content = "";
        // A failed resource fetch or unparsable JSON is ignored, leaving content empty so the
        // in-page fallback below is tried.
        if (!resource.isEmpty()) {
            try {
                String body = Net.getText(resource, pageUrl);
                JSONObject json = new JSONObject(body);
                content = json.optString("content");
            } catch (Exception ignored) {
            }
        }
        if (content.isEmpty()) {
            Matcher part = Pattern.compile("<div id=\"partContent\"[^>]*>(.*?)</div>", Pattern.DOTALL).matcher(html);
            if (part.find()) {
                content = part.group(1);
            }
        }
        String title = "";
        String prevId = "";
        String nextId = "";
        String index = "";
        JSONArray chapters = null;
        String declaredTotal = "";
        try {
            JSONObject catalog = taduChaptersData(bookId);
            chapters = catalog.optJSONArray("chapters");
            declaredTotal = catalog.optString("declaredTotal");
        } catch (Exception ignored) {
        }
        if (chapters != null) {
            // Linear scan for the requested id. Adjacent catalog entries give the neighbours, so
            // the first chapter has no prevId, and the last has no nextId, which makes isFinal
            // true.
            for (int i = 0; i < chapters.length(); i++) {
                JSONObject ch = chapters.optJSONObject(i);
                if (ch != null && chapterId.equals(ch.optString("id"))) {
                    title = ch.optString("title");
                    index = ch.optString("index");
                    if (i > 0) {
                        prevId = chapters.optJSONObject(i - 1).optString("id");
                    }
                    if (i + 1 < chapters.length()) {
                        nextId = chapters.optJSONObject(i + 1).optString("id");
                    }
                    break;
                }
            }
        }
        if (title.isEmpty()) {
            Matcher hm = Pattern.compile("<h3[^>]*>(.*?)</h3>", Pattern.DOTALL).matcher(html);
            if (hm.find()) {
                title = clean(hm.group(1));
            }
        }
        JSONObject out = chapterJson(TADU, bookId, chapterId, title, content, index, "", prevId, nextId);
        // declaredTotal is added only when the catalog found a range hint.
        if (!declaredTotal.isEmpty()) {
            out.put("declaredTotal", declaredTotal);
        }
        return out.toString();
    }

    /**
     * Finds the first input tag that contains the marker, then returns its value attribute, which
     * may be empty here unlike attr. Returns "" if either part is missing.
     */
    private static String inputValue(String html, String marker) {
        Matcher tag = Pattern.compile("<input[^>]*" + marker + "[^>]*>").matcher(html);
        if (!tag.find()) {
            return "";
        }
        String t = tag.group(0);
        Matcher value = Pattern.compile("value=\"([^\"]*)\"").matcher(t);
        return value.find() ? value.group(1) : "";
    }

    /**
     * Scrapes BQG search results from one form POST, which has no page, so its hits come on page 1
     * only and later pages are empty. Each hit needs a dt book link, a dd
     * description and a div.btm block; the author is the btm text with em elements removed, and
     * the category is the first em's text. Duplicate ids are skipped and covers are left "".
     */
    private static JSONObject bqgSearch(String keyword, int page) throws Exception {
        String html = page > 1 ? "" : Net.postForm(BQG_BASE + "/search.html", BQG_BASE + "/", "s=" + enc(keyword));
        JSONArray books = new JSONArray();
        Matcher block = Pattern.compile(
            "<dt><a href=\"/book/(\\d+)/\"[^>]*>(.*?)</a></dt>\\s*<dd>(.*?)</dd>\\s*<div class=\"btm\">(.*?)</div>",
            Pattern.DOTALL).matcher(html);
        Set<String> seen = new HashSet<String>();
        while (block.find()) {
            String id = block.group(1);
            if (!seen.add(id)) {
                continue;
            }
            String title = clean(block.group(2));
            String desc = clean(block.group(3));
            String metaHtml = block.group(4);
            String author = clean(metaHtml.replaceAll("(?s)<em.*?</em>", ""));
            String category = "";
            Matcher em = Pattern.compile("<em[^>]*>(.*?)</em>", Pattern.DOTALL).matcher(metaHtml);
            if (em.find()) {
                category = clean(em.group(1));
            }
            books.put(book(id, title, author, "", desc, category, "", "", ""));
        }
        JSONObject out = new JSONObject();
        out.put("books", books);
        out.put("total", String.valueOf(books.length()));
        return out;
    }

    /**
     * Builds the full BQG catalog, which is split across index_N.html pages. Page 1 is fetched
     * here and scanned for the highest index_N link to learn the page count, clamped to 1..200.
     * Pages 2..N are fetched on a three-thread pool but appended in page order because futures are
     * read in list order.
     */
    private static String bqgChapters(String rawBookId) throws Exception {
        final String bookId = rawBookId == null ? "" : rawBookId.trim();
        if (bookId.isEmpty()) {
            throw new IOException("\u7f3a\u5c11\u4e66\u7c4d\u7f16\u53f7");
        }
        final String referer = BQG_BASE + "/book/" + bookId + "/";
        String first = Net.getText(BQG_BASE + "/book/" + bookId + "/index_1.html", referer);
        int pages = 1;
        Matcher pageLinks = Pattern.compile("/book/" + Pattern.quote(bookId) + "/index_(\\d+)\\.html").matcher(first);
        while (pageLinks.find()) {
            try {
                pages = Math.max(pages, Integer.parseInt(pageLinks.group(1)));
            } catch (Exception ignored) {
            }
        }
        pages = Math.max(1, Math.min(200, pages));
        List<Future<String>> jobs = new ArrayList<Future<String>>();
        ExecutorService exec = Executors.newFixedThreadPool(3);
        // The loop does not run when only one page exists, so jobs can be empty.
        for (int page = 2; page <= pages; page++) {
            final int p = page;
            jobs.add(exec.submit(() -> Net.getText(BQG_BASE + "/book/" + bookId + "/index_" + p + ".html", referer)));
        }
        JSONArray chapters = new JSONArray();
        try {
            appendBqgChapters(chapters, bookId, first);
            for (int i = 0; i < jobs.size(); i++) {
                String html;
                try {
                    html = jobs.get(i).get();
                } catch (Exception firstErr) {
                    // One delayed retry of the failed catalog page.
                    Thread.sleep(700L);
                    // jobs.get(0) holds page 2, so job i maps to page i + 2. If this retry also
                    // throws, the whole call fails, and the finally shuts the pool down.
                    html = Net.getText(BQG_BASE + "/book/" + bookId + "/index_" + (i + 2) + ".html", referer);
                }
                appendBqgChapters(chapters, bookId, html);
            }
        } finally {
            exec.shutdownNow();
        }
        JSONObject out = new JSONObject();
        out.put("source", BQG);
        out.put("bookId", bookId);
        out.put("chapters", chapters);
        out.put("total", chapters.length());
        return out.toString();
    }

    /**
     * Appends the chapter links found on one catalog page; a link must carry rel="chapter" and be
     * followed by a dd holding the title. Indexes continue from the array's current length, so if
     * page 1 added 50 chapters, page 2 starts at "51".
     */
    private static void appendBqgChapters(JSONArray chapters, String bookId, String html) throws Exception {
        Matcher m = Pattern.compile("<a href=\"/book/" + Pattern.quote(bookId) + "/(\\d+)\\.html\"[^>]*rel=\"chapter\"[^>]*>\\s*<dd>(.*?)</dd>", Pattern.DOTALL).matcher(html);
        while (m.find()) {
            JSONObject ch = new JSONObject();
            ch.put("id", m.group(1));
            ch.put("title", clean(m.group(2)));
            ch.put("index", String.valueOf(chapters.length() + 1));
            ch.put("words", "");
            ch.put("vip", false);
            chapters.put(ch);
        }
    }

    /**
     * Reads one BQG chapter, which may span several pages named chapterId_N.html. The loop fetches
     * at most 60 pages and stops if a URL repeats, because seen.add fails. Each page adds decoded
     * script text, or else the booktxt div with its script blocks removed. prevId comes only from
     * the first page. nextId is set when a next link leads to another chapter of the same book.
     */
    private static String bqgChapter(String bookId, String chapterId) throws Exception {
        if (bookId.isEmpty() || chapterId.isEmpty()) {
            throw new IOException("\u7f3a\u5c11\u7ae0\u8282\u7f16\u53f7");
        }
        String current = BQG_BASE + "/book/" + enc(bookId) + "/" + enc(chapterId) + ".html";
        String referer = BQG_BASE + "/book/" + bookId + "/";
        String title = "";
        String prevId = "";
        String nextId = "";
        StringBuilder content = new StringBuilder();
        Set<String> seen = new HashSet<String>();
        // A chapter may be split over several pages; follow "next" while it stays in the same chapter.
        for (int i = 0; i < 60 && !current.isEmpty() && seen.add(current); i++) {
            String html = Net.getText(current, referer);
            Matcher titleMatcher = Pattern.compile("<h1[^>]*class=\"bookname\"[^>]*>(.*?)</h1>", Pattern.DOTALL).matcher(html);
            if (titleMatcher.find()) {
                // Removes a trailing page-number suffix so every page of a chapter yields the same
                // title; a page with an empty title keeps the previous one.
                String found = clean(titleMatcher.group(1)).replaceAll("\uff08\u7b2c\\d+\u9875\uff09$", "").trim();
                if (!found.isEmpty()) {
                    title = found;
                }
            }
            // Text is embedded as Base64 strings written out by script.
            Matcher js = Pattern.compile("document\\.writeln\\([^;]{0,120}?\\('([A-Za-z0-9+/=\\s]+)'\\)\\)").matcher(html);
            int jsCount = 0;
            while (js.find()) {
                try {
                    String base64 = js.group(1).replaceAll("\\s+", "");
                    content.append(new String(Base64.decode(base64, Base64.DEFAULT), "UTF-8"));
                    jsCount++;
                } catch (Throwable ignored) {
                }
            }
            // The plain div is used only when no script text was decoded on this page.
            if (jsCount == 0) {
                Matcher plain = Pattern.compile("<div id=\"booktxt\"[^>]*>(.*?)</div>", Pattern.DOTALL).matcher(html);
                if (plain.find()) {
                    content.append(plain.group(1).replaceAll("(?is)<script.*?</script>", ""));
                }
            }
            if (i == 0) {
                String prev = findAnchor(html, "prev");
                Matcher prevLink = Pattern.compile("/book/" + Pattern.quote(bookId) + "/(\\d+)\\.html").matcher(prev);
                if (prevLink.find() && !prevLink.group(1).equals(chapterId)) {
                    prevId = prevLink.group(1);
                }
            }
            String next = findAnchor(html, "next");
            // With no usable next link, this page is the last and nextId stays "", so isFinal will
            // be true.
            if (next.isEmpty()) {
                break;
            }
            Matcher nextSub = Pattern.compile("/book/" + Pattern.quote(bookId) + "/" + Pattern.quote(chapterId) + "_(\\d+)\\.html").matcher(next);
            if (nextSub.find()) {
                // A link to another page of this same chapter becomes the next URL; relative links
                // are made absolute against BQG_BASE.
                current = next.startsWith("http") ? next : BQG_BASE + (next.startsWith("/") ? next : "/" + next);
                continue;
            }
            Matcher nextChapter = Pattern.compile("/book/" + Pattern.quote(bookId) + "/(\\d+)\\.html").matcher(next);
            if (nextChapter.find() && !nextChapter.group(1).equals(chapterId)) {
                nextId = nextChapter.group(1);
            }
            break;
        }
        return chapterJson(BQG, bookId, chapterId, title, content.toString(), "", "", prevId, nextId).toString();
    }

    /**
     * Returns the href of the first anchor whose class attribute is exactly cls. A link starting
     * with "javascript", a missing href or no such anchor gives "".
     */
    private static String findAnchor(String html, String cls) {
        Matcher a = Pattern.compile("<a[^>]*class=\"" + cls + "\"[^>]*>").matcher(html);
        if (!a.find()) {
            a = Pattern.compile("<a[^>]*?class=\"" + cls + "\"[^>]*?>").matcher(html);
            if (!a.find()) {
                return "";
            }
        }
        String tagText = a.group(0);
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(tagText);
        if (!href.find()) {
            return "";
        }
        String value = href.group(1);
        if (value.startsWith("javascript")) {
            return "";
        }
        return value;
    }

    /**
     * Builds the chapter record shared by all sources; each null becomes "", and isFinal is true
     * exactly when nextId is null or empty.
     */
    private static JSONObject chapterJson(String source, String bookId, String chapterId, String title,
                                          String content, String index, String words, String prevId, String nextId) throws Exception {
        JSONObject out = new JSONObject();
        out.put("source", source);
        out.put("bookId", bookId);
        out.put("chapterId", chapterId);
        out.put("title", title == null ? "" : title);
        out.put("content", content == null ? "" : content);
        out.put("index", index == null ? "" : index);
        out.put("words", words == null ? "" : words);
        out.put("prevId", prevId == null ? "" : prevId);
        out.put("nextId", nextId == null ? "" : nextId);
        out.put("isFinal", nextId == null || nextId.isEmpty());
        return out;
    }

    /**
     * Dispatches a catalog request by source id; any other id, including null, throws.
     */
    static String chapters(String source, String bookId) throws Exception {
        if (QIMAO.equals(source)) {
            return qimaoChapters(bookId);
        }
        if (TADU.equals(source)) {
            return taduChapters(bookId);
        }
        if (BQG.equals(source)) {
            return bqgChapters(bookId);
        }
        throw new IOException("\u4e0d\u652f\u6301\u7684\u6765\u6e90");
    }

    /**
     * Returns chapter JSON through the CACHE keyed "source:bookId:chapterId". Only successful
     * results are stored, since an exception skips the put. The lock is not held during the fetch,
     * so two concurrent misses for one key both fetch, and the later put replaces the earlier
     * entry.
     */
    static String chapter(String source, String bookId, String chapterId) throws Exception {
        String key = source + ":" + bookId + ":" + chapterId;
        synchronized (CACHE) {
            String cached = CACHE.get(key);
            if (cached != null) {
                return cached;
            }
        }
        String result;
        if (QIMAO.equals(source)) {
            result = qimaoChapter(bookId, chapterId);
        } else if (TADU.equals(source)) {
            result = taduChapter(bookId, chapterId);
        } else if (BQG.equals(source)) {
            result = bqgChapter(bookId, chapterId);
        } else {
            throw new IOException("\u4e0d\u652f\u6301\u7684\u6765\u6e90");
        }
        synchronized (CACHE) {
            CACHE.put(key, result);
        }
        return result;
    }
}
