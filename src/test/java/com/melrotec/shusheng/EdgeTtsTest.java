/*
 * Runs EdgeTts against a local TtsServer through the shusheng.tts property, checking default and
 * explicit voices, word boundaries that map onto the text, rate conversion, and an exception once
 * the server is stopped.
 */
package com.melrotec.shusheng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

public class EdgeTtsTest {

    @Test
    public void synthesizesSentencesWithWordsAndRate() throws Exception {
        TtsServer server = TtsServer.start(0);
        try {
            System.setProperty("shusheng.tts", "ws://127.0.0.1:" + server.getPort() + "/tts");
            String one = "春风吹过小镇。";
            EdgeTts.Result a = EdgeTts.synthesize(one, null, 1f);
            assertEquals(EdgeTts.VOICE, TtsServer.lastVoice);
            // Six words for seven characters, each mapping to one character; the final punctuation
            // gets none.
            assertEquals(6, a.words.size());
            int[][] rng = Segmenter.mapWords(one, a.words);
            for (int i = 0; i < rng.length; i++) assertArrayEquals(new int[]{i, i + 1}, rng[i]);

            // Contains characters that need XML escaping plus Latin words and digits; every word
            // must still map onto the text.
            String two = "他说：Hello 2024 & <好>！";
            EdgeTts.Result b = EdgeTts.synthesize(two, "zh-CN-YunxiNeural", 1f);
            assertEquals("zh-CN-YunxiNeural", TtsServer.lastVoice);
            for (int[] r : Segmenter.mapWords(two, b.words)) assertTrue(r[0] >= 0);
            assertEquals("Hello", b.words.get(2).text);

            EdgeTts.Result fast = EdgeTts.synthesize(one, null, 1.5f);
            assertEquals("+50", TtsServer.lastRate);
            // A faster rate must give shorter audio and an earlier last word.
            assertTrue(fast.audio.length < a.audio.length);
            List<EdgeTts.Word> w = fast.words;
            assertTrue(w.get(w.size() - 1).offset < a.words.get(a.words.size() - 1).offset);
        } finally {
            server.stop(1000);
        }
        // With the server stopped, the call must throw instead of hanging.
        try {
            EdgeTts.synthesize("没有服务。", null, 1f);
            fail("closed server");
        } catch (Exception expected) {
        }
    }
}
