/*
 * Turns an LRC file into a Lyric. parseLyric reads the file line by line, and parseLine takes the
 * leading time tags off each line, adding one sentence per tag to a shared list. The list is then
 * sorted by start time. Reading stops at the first I/O error but keeps the lines already read.
 */
package sj.im.iron.zego.lrc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads .lrc files.
 */
public class LyricUtils {
    /**
     * A time tag: [mm:ss], [mm:ss.x], [mm:ss.xx] or [mm:ss.xxx] (also with ':' before the
     * fraction).
     */
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");

    /**
     * Parses the file into sentences sorted by start time. A line with several time tags gives one
     * sentence per tag; lines without a time tag ([ti:], [ar:], ...) are skipped. A missing or
     * unreadable file gives an empty lyric; no exception leaves this method.
     */
    public static Lyric parseLyric(File file, String charset) {
        Lyric lyric = new Lyric();
        // A null path or a path that is not a plain file returns the empty lyric without opening
        // anything.
        if (file == null || !file.isFile()) {
            return lyric;
        }
        List<Lyric.Sentence> list = new ArrayList<>();
        BufferedReader reader = null;
        try {
            // A null charset falls back to UTF-8. An unknown charset name throws
            // UnsupportedEncodingException, which is an IOException, so it also ends in an empty
            // lyric.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                    charset == null ? "UTF-8" : charset));
            String line;
            while ((line = reader.readLine()) != null) {
                parseLine(line, list);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        // A stable sort keeps lines with the same time in file order.
        Collections.sort(list, new Comparator<Lyric.Sentence>() {
            @Override
            public int compare(Lyric.Sentence o1, Lyric.Sentence o2) {
                // Compares the longs directly instead of subtracting them, because casting the
                // difference to int could overflow.
                return o1.fromTime < o2.fromTime ? -1 : (o1.fromTime == o2.fromTime ? 0 : 1);
            }
        });
        lyric.sentenceList = list;
        return lyric;
    }

    private static void parseLine(String line, List<Lyric.Sentence> list) {
        // Removes a byte order mark at the start of the line; otherwise the first tag would not
        // match at position 0.
        if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
            line = line.substring(1);
        }
        line = line.trim();
        List<Long> times = new ArrayList<>();
        int end = 0;
        Matcher m = TIME_TAG.matcher(line);
        // Only leading tags count: "[00:01.00][00:20.00]text".
        while (m.find() && m.start() == end) {
            long min = Long.parseLong(m.group(1));
            long sec = Long.parseLong(m.group(2));
            long ms = 0;
            String frac = m.group(3);
            if (frac != null) {
                // ".5" is 500 ms, ".50" is 500 ms, ".500" is 500 ms.
                ms = Long.parseLong(frac);
                for (int i = frac.length(); i < 3; i++) {
                    ms *= 10;
                }
            }
            // For example, [01:02.34] gives (1*60 + 2)*1000 + 340 = 62340 ms. Seconds are not
            // range-checked, so [00:75] gives 75000.
            times.add((min * 60 + sec) * 1000 + ms);
            end = m.end();
        }
        if (times.isEmpty()) {
            return;
        }
        // All the times on a line share the text after the tags; a line with only tags gives
        // sentences with empty content.
        String content = line.substring(end).trim();
        for (Long t : times) {
            list.add(new Lyric.Sentence(content, t));
        }
    }
}
