/*
 * Stand-in for the three novel sites that Source reads (qimao's JSON API, tadu's and bqg's HTML),
 * which can't be reached here. One HTTP server on 127.0.0.1 serves each site under its own prefix
 * (/qimao, /tadu, /bqg; Source's base for that site is http://127.0.0.1:PORT/PREFIX) and computes
 * every answer from the book data set in stubs/books.json. A prefix in DOWN answers 503.
 */
package com.melrotec.shusheng;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Sites {
    static final Set<String> DOWN = ConcurrentHashMap.newKeySet();
    /* bqg catalog pages hold this many chapters each. */
    private static final int BQG_PAGE = 2;

    private final JSONArray books;

    private Sites(JSONArray books) {
        this.books = books;
    }

    static HttpServer start(int port) throws Exception {
        Sites s = new Sites(new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/books.json")), StandardCharsets.UTF_8)));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String site : new String[]{"qimao", "tadu", "bqg"}) {
            server.createContext("/" + site + "/", ex -> s.handle(site, ex));
        }
        server.start();
        return server;
    }

    private void handle(String site, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(site.length() + 1);
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String body;
        int code = 200;
        try {
            if (DOWN.contains(site)) {
                code = 503;
                body = "down";
            } else if (site.equals("qimao")) {
                body = qimao(path, q);
            } else if (site.equals("tadu")) {
                body = tadu(path, q, "http://" + ex.getRequestHeaders().getFirst("Host") + "/tadu");
            } else {
                body = bqg(path, q);
            }
            if (body == null) {
                code = 404;
                body = "not found";
            }
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e);
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /* ---------------- qimao ---------------- */

    private String qimao(String path, Map<String, String> q) throws Exception {
        JSONObject data = new JSONObject();
        if (path.equals("/api/search/result")) {
            List<JSONObject> hits = search(q.get("keyword"));
            JSONArray list = new JSONArray();
            if ("1".equals(q.getOrDefault("page", "1"))) {
                for (JSONObject b : hits) {
                    JSONArray chs = b.getJSONArray("chapters");
                    list.put(new JSONObject().put("book_id", b.getString("id")).put("title", b.getString("title"))
                            .put("author", b.getString("author")).put("image_link", "/cover/" + b.getString("id") + ".jpg")
                            .put("intro", b.getString("intro")).put("category2_name", b.getString("category"))
                            .put("words_num", words(b)).put("is_over_txt", b.getString("status"))
                            .put("latest_chapter_title", chs.getJSONObject(chs.length() - 1).getString("title")));
                }
            }
            data.put("search_list", list).put("page_data", new JSONObject().put("count", hits.size()));
        } else if (path.equals("/api/book/chapter-list")) {
            JSONObject b = find(q.get("book_id"));
            if (b == null) return error("书籍不存在");
            JSONArray list = new JSONArray();
            JSONArray chs = b.getJSONArray("chapters");
            for (int i = 0; i < chs.length(); i++) {
                list.put(new JSONObject().put("id", chapterId(b, i)).put("title", chs.getJSONObject(i).getString("title"))
                        .put("index", String.valueOf(i + 1)).put("words", String.valueOf(html(chs.getJSONObject(i)).length()))
                        .put("is_vip", "0"));
            }
            data.put("chapters", list);
        } else if (path.equals("/api/book/chapter")) {
            JSONObject b = find(q.get("book_id"));
            int i = b == null ? -1 : index(b, q.get("chapter_id"));
            if (i < 0) return error("章节不存在");
            JSONObject ch = b.getJSONArray("chapters").getJSONObject(i);
            int n = b.getJSONArray("chapters").length();
            data.put("chapter", new JSONObject().put("title", ch.getString("title")).put("index", String.valueOf(i + 1))
                    .put("words", String.valueOf(html(ch).length())));
            data.put("content", html(ch));
            data.put("prev_chapter", new JSONObject().put("chapter_id", i > 0 ? chapterId(b, i - 1) : "0"));
            data.put("next_chapter", new JSONObject().put("chapter_id", i + 1 < n ? chapterId(b, i + 1) : "0"));
        } else {
            return null;
        }
        return new JSONObject().put("data", data).toString();
    }

    private static String error(String title) throws Exception {
        return new JSONObject().put("errors", new JSONObject().put("title", title)).toString();
    }

    /* ---------------- tadu ---------------- */

    private String tadu(String path, Map<String, String> q, String base) throws Exception {
        StringBuilder sb = new StringBuilder("<html><body>");
        Matcher m;
        if (path.equals("/search")) {
            sb.append("<ul class=\"bookList\">");
            if ("1".equals(q.getOrDefault("pageNum", "1"))) {
                for (JSONObject b : search(q.get("query"))) {
                    String id = b.getString("id");
                    sb.append("<li class=\"lastLine\"><a href=\"/book/").append(id).append("/\"><img data-src=\"/cover/")
                            .append(id).append(".jpg\"></a><a class=\"bookNm\" href=\"/book/").append(id).append("/\">")
                            .append(b.getString("title")).append("</a><a class=\"authorNm\" href=\"#\">")
                            .append(b.getString("author")).append("</a><p class=\"bookIntro\">").append(b.getString("intro"))
                            .append("</p><div class=\"condition\"><span>").append(b.getString("category")).append("</span><span>")
                            .append(words(b)).append("字</span><span>").append(b.getString("status")).append("</span></div></li>");
                }
            }
            sb.append("</ul>");
        } else if ((m = Pattern.compile("/book/catalog/(\\d+)").matcher(path)).matches()) {
            JSONObject b = find(m.group(1));
            if (b == null) return null;
            JSONArray chs = b.getJSONArray("chapters");
            sb.append("<select><option>1-").append(chs.length()).append("章</option></select><ul>");
            for (int i = 0; i < chs.length(); i++) {
                sb.append("<li data-pid=\"").append(chapterId(b, i)).append("\">\n<a href=\"/book/").append(b.getString("id"))
                        .append("/").append(chapterId(b, i)).append("/\">\n<p>").append(chs.getJSONObject(i).getString("title"))
                        .append("</p></a></li>\n");
            }
            sb.append("</ul>");
        } else if ((m = Pattern.compile("/book/(\\d+)/(\\d+)/?").matcher(path)).matches()) {
            JSONObject b = find(m.group(1));
            int i = b == null ? -1 : index(b, m.group(2));
            if (i < 0) return null;
            JSONObject ch = b.getJSONArray("chapters").getJSONObject(i);
            sb.append("<h3>").append(ch.getString("title")).append("</h3><input type=\"hidden\" id=\"bookPartResourceUrl\" value=\"")
                    .append(base).append("/part/").append(m.group(1)).append("/").append(m.group(2))
                    .append(".json\"><div id=\"partContent\"></div>");
        } else if ((m = Pattern.compile("/part/(\\d+)/(\\d+)\\.json").matcher(path)).matches()) {
            JSONObject b = find(m.group(1));
            int i = b == null ? -1 : index(b, m.group(2));
            if (i < 0) return null;
            return new JSONObject().put("content", html(b.getJSONArray("chapters").getJSONObject(i))).toString();
        } else {
            return null;
        }
        return sb.append("</body></html>").toString();
    }

    /* ---------------- bqg ---------------- */

    private String bqg(String path, Map<String, String> q) throws Exception {
        StringBuilder sb = new StringBuilder("<html><body>");
        Matcher m;
        if (path.equals("/search.html")) {
            for (JSONObject b : search(q.get("s"))) {
                sb.append("<dl><dt><a href=\"/book/").append(b.getString("id")).append("/\">").append(b.getString("title"))
                        .append("</a></dt>\n<dd>").append(b.getString("intro")).append("</dd>\n<div class=\"btm\"><em>")
                        .append(b.getString("category")).append("</em>").append(b.getString("author")).append("</div></dl>\n");
            }
        } else if ((m = Pattern.compile("/book/(\\d+)/index_(\\d+)\\.html").matcher(path)).matches()) {
            JSONObject b = find(m.group(1));
            if (b == null) return null;
            JSONArray chs = b.getJSONArray("chapters");
            int page = Integer.parseInt(m.group(2));
            int pages = (chs.length() + BQG_PAGE - 1) / BQG_PAGE;
            for (int p = 1; p <= pages; p++) {
                sb.append("<a href=\"/book/").append(m.group(1)).append("/index_").append(p).append(".html\">").append(p).append("</a>");
            }
            for (int i = (page - 1) * BQG_PAGE; i < Math.min(chs.length(), page * BQG_PAGE); i++) {
                sb.append("<a href=\"/book/").append(m.group(1)).append("/").append(chapterId(b, i)).append(".html\" rel=\"chapter\"><dd>")
                        .append(chs.getJSONObject(i).getString("title")).append("</dd></a>\n");
            }
        } else if ((m = Pattern.compile("/book/(\\d+)/(\\d+)(_2)?\\.html").matcher(path)).matches()) {
            JSONObject b = find(m.group(1));
            int i = b == null ? -1 : index(b, m.group(2));
            if (i < 0) return null;
            JSONArray chs = b.getJSONArray("chapters");
            JSONArray paras = chs.getJSONObject(i).getJSONArray("paras");
            boolean second = m.group(3) != null;
            int half = (paras.length() + 1) / 2;
            StringBuilder text = new StringBuilder();
            for (int k = second ? half : 0; k < (second ? paras.length() : half); k++) {
                text.append("<p>").append(paras.getString(k)).append("</p>");
            }
            String bookPath = "/book/" + m.group(1) + "/";
            sb.append("<h1 class=\"bookname\">").append(chs.getJSONObject(i).getString("title"))
                    .append(second ? "（第2页）" : "").append("</h1><div id=\"booktxt\"><script>document.writeln(b64('")
                    .append(Base64.getEncoder().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8)))
                    .append("'));</script></div><a class=\"prev\" href=\"")
                    .append(i > 0 ? bookPath + chapterId(b, i - 1) + ".html" : "javascript:;").append("\">上一章</a><a class=\"next\" href=\"")
                    .append(!second ? bookPath + m.group(2) + "_2.html" : i + 1 < chs.length() ? bookPath + chapterId(b, i + 1) + ".html" : bookPath)
                    .append("\">下一页</a>");
        } else {
            return null;
        }
        return sb.append("</body></html>").toString();
    }

    /* ---------------- the data set ---------------- */

    /* Books whose title or author holds the keyword. */
    private List<JSONObject> search(String keyword) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        String kw = keyword == null ? "" : keyword.trim();
        for (int i = 0; i < books.length() && !kw.isEmpty(); i++) {
            JSONObject b = books.getJSONObject(i);
            if (b.getString("title").contains(kw) || b.getString("author").contains(kw)) out.add(b);
        }
        return out;
    }

    private JSONObject find(String id) throws Exception {
        for (int i = 0; i < books.length(); i++) {
            if (books.getJSONObject(i).getString("id").equals(id)) return books.getJSONObject(i);
        }
        return null;
    }

    /* Chapter ids are the book id and the chapter's number: 100101, 100102, ... */
    private static String chapterId(JSONObject b, int i) throws Exception {
        return b.getString("id") + String.format("%02d", i + 1);
    }

    private static int index(JSONObject b, String chapterId) throws Exception {
        for (int i = 0; i < b.getJSONArray("chapters").length(); i++) {
            if (chapterId(b, i).equals(chapterId)) return i;
        }
        return -1;
    }

    private static String html(JSONObject ch) throws Exception {
        StringBuilder sb = new StringBuilder();
        JSONArray paras = ch.getJSONArray("paras");
        for (int i = 0; i < paras.length(); i++) sb.append("<p>").append(paras.getString(i)).append("</p>");
        return sb.toString();
    }

    private static String words(JSONObject b) throws Exception {
        int n = 0;
        JSONArray chs = b.getJSONArray("chapters");
        for (int i = 0; i < chs.length(); i++) n += html(chs.getJSONObject(i)).replaceAll("<[^>]+>", "").length();
        return String.valueOf(n);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> out = new HashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) out.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
