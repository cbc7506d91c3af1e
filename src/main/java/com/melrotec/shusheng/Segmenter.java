/*
 * Turns a chapter into an ordered list of Seg pieces for speech, and matches TTS words back to
 * character ranges. segment puts the trimmed title first, then passes each paragraph to
 * segmentPara. segmentPara splits at sentence-ending marks, breaks long sentences into chunks of
 * at most MAX_LEN characters, trims whitespace and folds punctuation-only pieces into the previous
 * piece. mapWords then matches TTS words in order against a given text and returns offsets into
 * that text.
 */
package com.melrotec.shusheng;

import java.util.ArrayList;
import java.util.List;

/*
 * 句级切分，并把 TTS 返回的词映射到句内字符范围。
 */
final class Segmenter {

    private Segmenter() {}

    /* 单段最大长度。 */
    static final int MAX_LEN = 120;

    /**
     * para is the index into the paragraph list, or -1 for the title. start and end are a
     * half-open range into that paragraph string, and text equals that substring.
     */
    static final class Seg {
        final int para;
        final int start;
        final int end;
        final String text;

        Seg(int para, int start, int end, String text) {
            this.para = para;
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    /* ---------------- 句级分段 ---------------- */

    /*
     * 以章节标题为第一段，再逐段做句级切分。
     *  - 标题段 para = -1。
     *  - 合并：没有可读字符的片段并入前一句。
     */
    static List<Seg> segment(String title, List<String> paras) {
        List<Seg> out = new ArrayList<>();
        if (title != null) {
            String t = title.trim();
            if (!t.isEmpty()) out.add(new Seg(-1, 0, t.length(), t));
        }
        if (paras == null) return out;
        for (int i = 0; i < paras.size(); i++) {
            String p = paras.get(i);
            // A null paragraph is read as empty: it produces no Seg but still uses up its index,
            // so para numbers stay equal to list positions.
            segmentPara(i, p == null ? "" : p, out);
        }
        return out;
    }

    private static boolean isSentenceEnd(char c) {
        return c == '。' || c == '！' || c == '？' || c == '!' || c == '?'
                || c == '；' || c == ';' || c == '…';
    }

    private static boolean isCloser(char c) {
        return c == '”' || c == '’' || c == '」' || c == '』'
                || c == '"' || c == '\'' || c == '）' || c == ')'
                || c == '】' || c == ']';
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r'
                || c == '\u00A0' || c == '\u3000';
    }

    /**
     * Character.isLetterOrDigit also accepts CJK ideographs, so only pieces made purely of
     * punctuation or spaces count as unspeakable.
     */
    private static boolean hasSpeakable(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c)) return true;
        }
        return false;
    }

    private static void segmentPara(int para, String text, List<Seg> out) {
        int len = text.length();
        List<int[]> raw = new ArrayList<>();
        int start = 0;
        int i = 0;
        while (i < len) {
            char c = text.charAt(i);
            // Example: in 你好！”再见 the mark at index 2 plus the closing quote give [0,4), and the
            // rest gives [4,6). Each … counts on its own, so …… yields a second piece holding only
            // …, which the merge step below folds back.
            if (isSentenceEnd(c)) {
                int j = i + 1;
                while (j < len && isCloser(text.charAt(j))) j++;
                raw.add(new int[]{start, j});
                start = j;
                i = j;
                continue;
            }
            i++;
        }
        if (start < len) raw.add(new int[]{start, len});

        List<int[]> chunks = new ArrayList<>();
        for (int[] sr : raw) {
            int s = sr[0], e = sr[1];
            // Searches back from s+119 down to s+21 for a comma, enumeration comma or colon, and
            // cuts just after it. For example, a 150-character sentence with a comma at index 90
            // becomes [0,91) and [91,150). Without such a mark it cuts hard at s+120, so forced
            // chunks are at least 22 characters long.
            while (e - s > MAX_LEN) {
                int cut = s + MAX_LEN;
                int back = cut - 1;
                int best = -1;
                while (back > s + 20) {
                    char bc = text.charAt(back);
                    if (bc == '，' || bc == ',' || bc == '、' || bc == '：' || bc == ':') {
                        best = back + 1;
                        break;
                    }
                    back--;
                }
                if (best < 0) best = cut;
                chunks.add(new int[]{s, best});
                s = best;
            }
            if (e > s) chunks.add(new int[]{s, e});
        }

        List<Seg> tmp = new ArrayList<>();
        for (int[] ck : chunks) {
            int s = ck[0], e = ck[1];
            while (s < e && isSpace(text.charAt(s))) s++;
            while (e > s && isSpace(text.charAt(e - 1))) e--;
            if (e <= s) continue;
            String piece = text.substring(s, e);
            if (!hasSpeakable(piece) && !tmp.isEmpty()) {
                /* 并回前一句，保证一个字不漏。 */
                Seg last = tmp.get(tmp.size() - 1);
                tmp.set(tmp.size() - 1, new Seg(para, last.start, e, text.substring(last.start, e)));
                continue;
            }
            // A punctuation-only piece at the start of a paragraph has no earlier piece to join
            // and is dropped; merging never crosses paragraphs.
            if (!hasSpeakable(piece)) continue;
            tmp.add(new Seg(para, s, e, piece));
        }
        out.addAll(tmp);
    }

    /* ---------------- 词映射 ---------------- */

    /*
     * TTS 词边界 → 句内范围。
     * 按顺序从上一个匹配的结尾向后 indexOf，找不到时再从头找一次。
     *
     * 返回 int[N][2]，未匹配到的词记为 {-1, -1}。
     */
    static int[][] mapWords(String text, List<EdgeTts.Word> words) {
        // The cursor makes repeated words map to successive occurrences: in 好好学习 with the words 好,
        // 好, 学习 the results are [0,1), [1,2) and [2,4). Null or empty words, and words found
        // nowhere, get {-1,-1} and leave the cursor unchanged.
        if (words == null) return new int[0][2];
        int[][] rng = new int[words.size()][2];
        // A null text returns the array with every row at its default {0,0}.
        if (text == null) return rng;

        int cursor = 0;
        for (int i = 0; i < words.size(); i++) {
            String wt = words.get(i).text;
            int idx = -1;
            if (wt != null && !wt.isEmpty()) idx = text.indexOf(wt, cursor);
            // The second search, from index 0, finds a word whose only occurrence lies before the
            // cursor.
            if (idx < 0 && wt != null && !wt.isEmpty()) idx = text.indexOf(wt);
            if (idx < 0) {
                rng[i][0] = -1;
                rng[i][1] = -1;
                continue;
            }
            rng[i][0] = idx;
            rng[i][1] = idx + (wt == null ? 0 : wt.length());
            cursor = idx + (wt == null ? 0 : wt.length());
        }
        return rng;
    }
}
