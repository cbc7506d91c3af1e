/*
 * Performs HTTP GET and form POST for the app: getText, getBytes and postForm all go through
 * fetch, which retries fetchOnce and decides which failures are worth repeating. fetchOnce opens a
 * fresh connection for each attempt with browser-like headers, sends any body and reads the whole
 * response, gunzipping it when the server declares gzip. It turns a status of 400 or above into an
 * IOException. The class holds no state and all its methods are static.
 */
package com.melrotec.shusheng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/*
 * 统一网络层：HttpURLConnection + 重试 + gzip 解压。
 *
 *  - 退避重试：网络级错误最多请求 3 次；
 *  - 读错误体：4xx/5xx 时把服务端返回的前 160 个字符带进异常信息；
 *  - POST 支持：postForm 以表单形式提交。
 */
final class Net {
    private Net() {}

    static final String UA =
            "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    private static final String ACCEPT = "*/*";

    static String getText(String url, String referer) throws IOException {
        // Decodes as UTF-8 whatever charset the server declares.
        return new String(getBytes(url, referer), "UTF-8");
    }

    static byte[] getBytes(String url, String referer) throws IOException {
        return fetch("GET", url, referer, null);
    }

    static String postForm(String url, String referer, String body) throws IOException {
        // body must already be URL-encoded form text; fetchOnce adds the matching Content-Type.
        return new String(fetch("POST", url, referer, body.getBytes("UTF-8")), "UTF-8");
    }

    private static byte[] fetch(String method, String url, String referer, byte[] body) throws IOException {
        IOException last = null;
        // Trace: a timeout on the first attempt waits 600 ms, a second failure waits 1200 ms, and
        // a third is thrown with no further wait. Messages starting "HTTP 3" or "HTTP 4" stop the
        // loop at once, while "HTTP 5xx" and other IOExceptions such as connection resets are
        // retried.
        for (int i = 0; i < 3; i++) {
            try {
                return fetchOnce(method, url, referer, body);
            } catch (IOException e) {
                last = e;
                /* 3xx/4xx 重试也没用，直接放弃。 */
                String msg = e.getMessage();
                if (msg != null && (msg.startsWith("HTTP 4") || msg.startsWith("HTTP 3"))) break;
                if (i < 2) {
                    // On interrupt the flag is restored and retrying stops, so the last error is
                    // thrown.
                    try { Thread.sleep(600L * (i + 1)); } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        throw last == null ? new IOException("网络请求失败") : last;
    }

    private static byte[] fetchOnce(String method, String url, String referer, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The timeouts apply to each attempt: 10 s to connect and 20 s for each read.
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        c.setInstanceFollowRedirects(true);
        c.setRequestMethod(method);
        c.setRequestProperty("User-Agent", UA);
        c.setRequestProperty("Accept", ACCEPT);
        c.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
        if (referer != null) c.setRequestProperty("Referer", referer);
        try {
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = c.getOutputStream();
                os.write(body);
                os.flush();
                os.close();
            }

            int code = c.getResponseCode();
            // For status 400 and above the error stream is read so its body can go into the
            // message. A null stream, such as a response without a body, throws just "HTTP" plus
            // the code.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (is == null) {
                throw new IOException("HTTP " + code);
            }
            String enc = c.getContentEncoding();
            if ("gzip".equalsIgnoreCase(enc)) is = new GZIPInputStream(is);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            try {
                while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            } finally {
                try { is.close(); } catch (IOException ignored) {}
            }
            byte[] out = bo.toByteArray();
            // The body is read before throwing. For example, a 404 with the body "Not Found"
            // becomes "HTTP 404 Not Found", which fetch treats as final.
            if (code >= 400) {
                String tail = "";
                try {
                    String s = new String(out, "UTF-8");
                    if (s.length() > 160) s = s.substring(0, 160);
                    if (!s.isEmpty()) tail = " " + s;
                } catch (Throwable ignored) {}
                throw new IOException("HTTP " + code + tail);
            }
            return out;
        } finally {
            // Runs on every path, including the error throws above.
            c.disconnect();
        }
    }
}
