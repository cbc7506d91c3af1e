/*
 * Stand-in for the online read-aloud TTS service that EdgeTts talks to, which can't be reached
 * here. A WebSocket server on 127.0.0.1 (Java-WebSocket's server side) that answers each ssml
 * frame with one WordBoundary per word of the SSML's text (a CJK character or a run of letters
 * and digits), silent MP3 frames whose count follows those words, and turn.end. The prosody rate
 * shortens the words. It keeps the last voice and rate it was asked for.
 */
package com.melrotec.shusheng;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

final class TtsServer extends WebSocketServer {
    /* One word takes this long at the normal rate. */
    private static final long WORD_MS = 250;
    /* One MPEG-2 layer III frame at 48 kbit/s and 24 kHz: 144 bytes, 24 ms. */
    private static final int FRAME_BYTES = 144;
    private static final int FRAME_MS = 24;
    private static final Pattern WORD = Pattern.compile("[\\p{IsHan}]|[\\p{L}\\p{N}]+");

    static volatile String lastVoice;
    static volatile String lastRate;

    private TtsServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    static TtsServer start(int port) throws Exception {
        TtsServer s = new TtsServer(port);
        s.start();
        // start() binds on its own thread; wait until the port answers.
        for (int i = 0; i < 100 && s.getPort() == 0; i++) Thread.sleep(20);
        Thread.sleep(200);
        return s;
    }

    @Override
    public void onMessage(WebSocket conn, String msg) {
        int split = msg.indexOf("\r\n\r\n");
        if (split < 0 || !msg.substring(0, split).contains("Path:ssml")) return;
        String ssml = msg.substring(split + 4);
        Matcher v = Pattern.compile("<voice name='([^']*)'").matcher(ssml);
        Matcher r = Pattern.compile("rate='([+-]?\\d+)%'").matcher(ssml);
        Matcher t = Pattern.compile("<prosody[^>]*>(.*)</prosody>", Pattern.DOTALL).matcher(ssml);
        lastVoice = v.find() ? v.group(1) : null;
        lastRate = r.find() ? r.group(1) : "0";
        String text = t.find() ? t.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&") : "";
        long wordMs = Math.max(40, Math.round(WORD_MS * 100.0 / (100 + Integer.parseInt(lastRate))));
        long at = 0;
        Matcher w = WORD.matcher(text);
        while (w.find()) {
            JSONObject data = new JSONObject();
            try {
                data.put("Offset", at * 10000).put("Duration", wordMs * 10000)
                        .put("text", new JSONObject().put("Text", w.group()).put("Length", w.group().length()));
                conn.send("X-RequestId:1\r\nContent-Type:application/json; charset=utf-8\r\nPath:audio.metadata\r\n\r\n"
                        + new JSONObject().put("Metadata", new JSONArray().put(
                        new JSONObject().put("Type", "WordBoundary").put("Data", data))));
            } catch (Exception ignored) {
            }
            at += wordMs;
        }
        byte[] head = "X-RequestId:1\r\nContent-Type:audio/mpeg\r\nPath:audio\r\n".getBytes(StandardCharsets.UTF_8);
        int frames = (int) Math.max(1, (at + FRAME_MS - 1) / FRAME_MS);
        ByteBuffer b = ByteBuffer.allocate(2 + head.length + frames * FRAME_BYTES);
        b.put((byte) (head.length >> 8)).put((byte) head.length).put(head);
        for (int i = 0; i < frames; i++) {
            b.put((byte) 0xFF).put((byte) 0xF3).put((byte) 0x64).put((byte) 0xC0).put(new byte[FRAME_BYTES - 4]);
        }
        b.flip();
        conn.send(b);
        conn.send("X-RequestId:1\r\nPath:turn.end\r\n\r\n{}");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake h) {}

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

    @Override
    public void onMessage(WebSocket conn, ByteBuffer b) {}

    @Override
    public void onError(WebSocket conn, Exception e) {}

    @Override
    public void onStart() {}
}
