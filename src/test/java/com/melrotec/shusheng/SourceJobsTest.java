/*
 * Robolectric tests that drive MainActivity's JavaScript bridge against the local site server and
 * check search, catalogs, chapters and downloads. Each test builds a fresh activity and gets its
 * WebView and bridge through MainActivityTest helpers. It calls bridge methods by name with a
 * unique callback name and reads the JSON the bridge hands back to the page. A site outage is made
 * by adding its prefix to the shared Sites.DOWN set, which tearDown empties after every test.
 */
package com.melrotec.shusheng;

import static com.melrotec.shusheng.MainActivityTest.answer;
import static com.melrotec.shusheng.MainActivityTest.call;
import static com.melrotec.shusheng.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SourceJobsTest {
    private WebView web;
    private Object b;

    /* Source reads its bases once, so one site stand-in serves the whole run. */
    static synchronized void sites() throws Exception {
        // The bqg property doubles as a "server already running" flag, so later setUp calls in the
        // same JVM reuse the first server, and nothing here stops it.
        if (System.getProperty("shusheng.bqg") != null) return;
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        HttpServer server = Sites.start(0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String site : new String[]{"qimao", "tadu", "bqg"}) System.setProperty("shusheng." + site, base + "/" + site);
    }

    @Before
    public void setUp() throws Exception {
        sites();
        web = MainActivityTest.web(Robolectric.buildActivity(MainActivity.class).setup().get());
        b = MainActivityTest.bridge(web);
    }

    @After
    public void tearDown() {
        // DOWN is static, so without this an outage set by one test would carry into the next.
        Sites.DOWN.clear();
    }

    /**
     * Appends a callback name built from the method name and System.nanoTime(), then returns the
     * JSON that answer finds for that name; ask("search", "山城", "1") calls search("山城", "1",
     * "search<nanos>").
     */
    private JSONObject ask(String method, String... args) throws Exception {
        String cb = method + System.nanoTime();
        String[] all = java.util.Arrays.copyOf(args, args.length + 1);
        all[args.length] = cb;
        call(b, method, all);
        return answer(web, cb);
    }

    @Test
    public void searchMergesSitesAndReportsOneDown() throws Exception {
        JSONObject r = ask("search", "山城", "1");
        assertTrue(r.toString(), r.getBoolean("ok"));
        JSONArray books = r.getJSONObject("data").getJSONArray("books");
        // The merged list from all three sites must hold at least three books, each with the
        // keyword in its title; an empty keyword must come back with ok false.
        assertTrue(books.length() >= 3);
        for (int i = 0; i < books.length(); i++) assertTrue(books.getJSONObject(i).getString("title").contains("山城"));
        assertFalse(ask("search", "", "1").getBoolean("ok"));

        // With tadu answering 503 the search still returns data, and only tadu's entry in sources
        // may report ok false.
        Sites.DOWN.add("tadu");
        JSONArray sources = ask("search", "山城", "1").getJSONObject("data").getJSONArray("sources");
        for (int i = 0; i < sources.length(); i++) {
            JSONObject s = sources.getJSONObject(i);
            assertEquals(s.toString(), !"tadu".equals(s.getString("id")), s.getBoolean("ok"));
        }
    }

    @Test
    public void catalogAndChapterOnEachSite() throws Exception {
        for (String site : new String[]{"qimao", "tadu", "bqg"}) {
            // Book 1001 is fetched from every site in turn, with the same assertions for each.
            JSONObject r = ask("getChapters", site, "1001");
            assertTrue(site + r, r.getBoolean("ok"));
            JSONArray chs = r.getJSONObject("data").getJSONArray("chapters");
            assertTrue(site, chs.length() >= 3);
            String first = chs.getJSONObject(0).getString("id");
            JSONObject c = ask("getChapter", site, "1001", first).getJSONObject("data");
            assertEquals(site, chs.getJSONObject(0).getString("title"), c.getString("title"));
            assertTrue(site, c.getString("content").contains("旧书店"));
            assertTrue(site, c.getString("content").contains("明晚十点"));
            // The first chapter's nextId must equal the second catalog entry's id.
            assertEquals(site, chs.getJSONObject(1).getString("id"), c.getString("nextId"));
        }
    }

    @Test
    public void downloadThenReadOffline() throws Exception {
        JSONArray chs = ask("getChapters", "bqg", "1001").getJSONObject("data").getJSONArray("chapters");
        call(b, "startDownload", "bqg", "1001", "山城雨夜", "林秋白", chs.toString());
        // The patterns hold backslash-escaped quotes, the text \"state\":\"done\", and waitFor
        // waits for a script mentioning "download" that carries it.
        waitFor(web, "download", "\\\"state\\\":\\\"done\\\"");
        JSONObject st = new JSONObject((String) call(b, "getDownloadState", "bqg", "1001"));
        assertEquals("done", st.getString("state"));
        // When finished, the done count must equal the number of catalog chapters.
        assertEquals(chs.length(), st.getInt("done"));

        // After the download, bqg is taken down; the catalog, with the same length, and a chapter
        // must still come back ok.
        Sites.DOWN.add("bqg");
        JSONObject r = ask("getChapters", "bqg", "1001");
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(chs.length(), r.getJSONObject("data").getJSONArray("chapters").length());
        JSONObject c = ask("getChapter", "bqg", "1001", chs.getJSONObject(1).getString("id"));
        assertTrue(c.toString(), c.getBoolean("ok"));

        call(b, "deleteDownload", "bqg", "1001");
        // Deleting must bring the state back to none.
        waitFor(web, "download", "\\\"state\\\":\\\"none\\\"");
        assertEquals("none", new JSONObject((String) call(b, "getDownloadState", "bqg", "1001")).getString("state"));
    }

    @Test
    public void pausedDownloadResumesToDone() throws Exception {
        JSONArray chs = ask("getChapters", "tadu", "1001").getJSONObject("data").getJSONArray("chapters");
        call(b, "startDownload", "tadu", "1001", "山城雨夜", "林秋白", chs.toString());
        // Pausing right after the start must stop the download short of every chapter, asserted by
        // done being below the catalog length.
        call(b, "pauseDownload", "tadu", "1001");
        waitFor(web, "download", "\\\"state\\\":\\\"paused\\\"");
        assertTrue(new JSONObject((String) call(b, "getDownloadState", "tadu", "1001")).getInt("done") < chs.length());
        // Resuming must fetch the rest up to the full count.
        call(b, "resumeDownload", "tadu", "1001");
        waitFor(web, "download", "\\\"state\\\":\\\"done\\\"");
        assertEquals(chs.length(), new JSONObject((String) call(b, "getDownloadState", "tadu", "1001")).getInt("done"));
        call(b, "deleteDownload", "tadu", "1001");
        waitFor(web, "download", "\\\"state\\\":\\\"none\\\"");
    }

    @Test
    public void laterSearchPageAndUnknownChapter() throws Exception {
        // On page 2 every source must still report ok.
        JSONArray sources = ask("search", "山城", "2").getJSONObject("data").getJSONArray("sources");
        for (int i = 0; i < sources.length(); i++) assertTrue(sources.toString(), sources.getJSONObject(i).getBoolean("ok"));
        // Chapter id 100199 must be unknown, and the error text must carry the site's message
        // 章节不存在.
        JSONObject r = ask("getChapter", "qimao", "1001", "100199");
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.toString(), r.getString("error").contains("章节不存在"));
    }
}
