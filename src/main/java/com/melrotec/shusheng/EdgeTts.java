/*
 * Turns one piece of text into MP3 bytes plus word timings over one WebSocket session per call.
 * synthesize builds the signed URL with gec, sends a config frame and then an SSML frame stamped
 * by timestamp, and blocks on a latch that the client callbacks release. Text frames carry word
 * metadata and the end marker, binary frames carry audio, and both fill a byte stream and word
 * list that are read only after the latch opens. A call returns only when the end marker arrived
 * and some audio was gathered; otherwise it throws the recorded error message.
 */
package com.melrotec.shusheng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 在线朗读 TTS（WebSocket）：一句文本 → MP3 字节 + 词边界。
 *
 *  - 地址为系统属性 shusheng.tts，默认官方服务；
 *  - 先发 speech.config，再发 ssml；audio 二进制帧拼成 MP3，audio.metadata 给出词边界，turn.end 结束；
 *  - 连接关闭、出错或超时都抛异常，不会挂起。
 */
final class EdgeTts {
    private EdgeTts() {}

    /**
     * Used when the caller passes a null or empty voice; ReadingEngine also starts from it.
     */
    static final String VOICE = "zh-CN-XiaoxiaoNeural";
    private static final String ENDPOINT = "wss://speech.platform.bing.com/consumer/speech/synthesize/readaloud/edge/v1";
    private static final String TOKEN = "6A5AA1D4EAFF4E9FB37E23D68491D6F4";
    private static final String GEC_VERSION = "1-130.0.2849.68";
    /**
     * Bounds the connect wait and, separately, the wait for the end marker, so one call can block
     * for about twice this, 40 seconds.
     */
    private static final long TIMEOUT_MS = 20000;

    /* 词边界：offset、duration 以毫秒计。 */
    static final class Word {
        final String text;
        final long offset;
        final long duration;

        Word(String text, long offset, long duration) {
            this.text = text;
            this.offset = offset;
            this.duration = duration;
        }
    }

    /**
     * Holds the MP3 bytes and the word boundaries in the order their metadata frames arrived.
     */
    static final class Result {
        final byte[] audio;
        final List<Word> words;

        Result(byte[] audio, List<Word> words) {
            this.audio = audio;
            this.words = words;
        }
    }

    /* rate 为倍速（1 = 正常），voice 为空时用默认音色。 */
    static Result synthesize(String text, String voice, float rate) throws Exception {
        String url = System.getProperty("shusheng.tts", ENDPOINT) + "?TrustedClientToken=" + TOKEN
                + "&Sec-MS-GEC=" + gec() + "&Sec-MS-GEC-Version=" + GEC_VERSION
                + "&ConnectionId=" + UUID.randomUUID().toString().replace("-", "");
        Map<String, String> headers = new HashMap<>();
        headers.put("Origin", "chrome-extension://jdiccldimpdaibmpdkjnbmckianbfold");
        headers.put("User-Agent", Net.UA);
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        final List<Word> words = new ArrayList<>();
        // One-element arrays let the anonymous client's callbacks, which run on the socket thread,
        // hand results to this thread; countDown before await makes those writes visible once
        // await returns.
        final String[] error = new String[1];
        final boolean[] ended = new boolean[1];
        // Released by the end marker, a close or an error; after the first release, further
        // countDown calls change nothing.
        final CountDownLatch done = new CountDownLatch(1);
        WebSocketClient ws = new WebSocketClient(new URI(url), headers) {
            @Override
            public void onOpen(ServerHandshake h) {}

            @Override
            public void onMessage(String msg) {
                // Text frames are header lines, a blank line, then the body; without that
                // separator the whole message counts as header.
                int split = msg.indexOf("\r\n\r\n");
                String head = split < 0 ? msg : msg.substring(0, split);
                if (head.contains("Path:turn.end")) {
                    ended[0] = true;
                    done.countDown();
                } else if (head.contains("Path:audio.metadata")) {
                    try {
                        // split + 4 skips the CRLF CRLF separator; any parse failure below is
                        // swallowed, so a bad metadata frame loses its words but not the audio.
                        JSONArray meta = new JSONObject(msg.substring(split + 4)).optJSONArray("Metadata");
                        for (int i = 0; meta != null && i < meta.length(); i++) {
                            JSONObject m = meta.getJSONObject(i);
                            // Only WordBoundary entries become words; other metadata types are
                            // skipped.
                            if (!"WordBoundary".equals(m.optString("Type"))) continue;
                            JSONObject d = m.getJSONObject("Data");
                            // Offset and Duration come in 100-nanosecond ticks, so dividing by
                            // 10000 gives milliseconds, e.g. 12,500,000 becomes 1250.
                            words.add(new Word(d.getJSONObject("text").optString("Text"),
                                    d.optLong("Offset") / 10000, d.optLong("Duration") / 10000));
                        }
                    } catch (Exception ignored) {}
                }
            }

            @Override
            public void onMessage(ByteBuffer b) {
                // Binary frames start with a two-byte big-endian header length, then the header,
                // then the payload; bytes 0x00 0x7A mean a 122-byte header. Frames too short for
                // that, or whose length runs past the buffer, are dropped.
                if (b.remaining() < 2) return;
                int len = ((b.get() & 0xff) << 8) | (b.get() & 0xff);
                if (len > b.remaining()) return;
                byte[] head = new byte[len];
                b.get(head);
                // Only frames whose header names the audio path add their payload to the MP3
                // stream.
                if (!new String(head, StandardCharsets.UTF_8).contains("Path:audio")) return;
                byte[] body = new byte[b.remaining()];
                b.get(body);
                audio.write(body, 0, body.length);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Keeps a message already set by onError; a close after the end marker also lands
                // here, but ended is then set and the message goes unused.
                if (error[0] == null) error[0] = "朗读服务已断开" + (reason == null || reason.isEmpty() ? "" : "：" + reason);
                done.countDown();
            }

            @Override
            public void onError(Exception e) {
                // An error message replaces any earlier one.
                error[0] = "朗读服务出错：" + e.getMessage();
                done.countDown();
            }
        };
        try {
            // connectBlocking returns false on failure or timeout; a message from onError, if any,
            // becomes the exception text.
            if (!ws.connectBlocking(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new IOException(error[0] == null ? "无法连接朗读服务" : error[0]);
            }
            // The config frame goes before the SSML: it asks for word boundaries only and for 24
            // kHz, 48 kbit/s mono MP3.
            ws.send("X-Timestamp:" + timestamp() + "\r\nContent-Type:application/json; charset=utf-8\r\n"
                    + "Path:speech.config\r\n\r\n"
                    + "{\"context\":{\"synthesis\":{\"audio\":{\"metadataoptions\":{\"sentenceBoundaryEnabled\":\"false\","
                    + "\"wordBoundaryEnabled\":\"true\"},\"outputFormat\":\"audio-24khz-48kbitrate-mono-mp3\"}}}}");
            // Rate becomes a signed percentage: 1.5 gives +50, 1 gives +0 and 0.8 gives -20;
            // negative values carry their own minus sign, so only non-negative ones get a plus.
            int pct = Math.round((rate - 1f) * 100f);
            ws.send("X-RequestId:" + UUID.randomUUID().toString().replace("-", "")
                    + "\r\nContent-Type:application/ssml+xml\r\nX-Timestamp:" + timestamp() + "\r\nPath:ssml\r\n\r\n"
                    + "<speak version='1.0' xmlns='http://www.w3.org/2001/10/synthesis' xml:lang='zh-CN'>"
                    + "<voice name='" + escape(voice == null || voice.isEmpty() ? VOICE : voice) + "'>"
                    + "<prosody pitch='+0Hz' rate='" + (pct >= 0 ? "+" : "") + pct + "%' volume='+0%'>"
                    + escape(text) + "</prosody></voice></speak>");
            // A timeout throws here, and the finally block still closes the socket.
            if (!done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) throw new IOException("朗读服务超时");
        } finally {
            // Closing runs in every outcome; the onClose it may cause only fills error, which the
            // checks below ignore once ended is set.
            ws.close();
        }
        // ended stays false when the latch was released by a close or an error.
        if (!ended[0]) throw new IOException(error[0] == null ? "朗读服务出错" : error[0]);
        if (audio.size() == 0) throw new IOException("朗读服务没有返回音频");
        return new Result(audio.toByteArray(), words);
    }

    /* Sec-MS-GEC：Windows 文件时间（按 300 秒取整，100ns 为单位）拼上令牌的 SHA-256。 */
    private static String gec() throws Exception {
        // Adds the seconds between the file-time epoch and the Unix epoch, then floors to a
        // 300-second bucket so the hash holds for five minutes, e.g. 13,370,000,123 becomes
        // 13,370,000,100.
        long sec = System.currentTimeMillis() / 1000 + 11644473600L;
        sec -= sec % 300;
        // Appending seven zeros turns seconds into 100-nanosecond ticks as a decimal string; the
        // digest is written as 64 uppercase hex digits.
        byte[] d = MessageDigest.getInstance("SHA-256")
                .digest((sec + "0000000" + TOKEN).getBytes(StandardCharsets.US_ASCII));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

    private static String timestamp() {
        // A new formatter per call, so nothing is shared between threads; the US locale fixes
        // English day and month names.
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT+0000 (Coordinated Universal Time)'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /**
     * The ampersand is replaced first so the entities added by later replacements are not escaped
     * again; both quote kinds are covered, since the voice sits in a single-quoted attribute.
     */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
