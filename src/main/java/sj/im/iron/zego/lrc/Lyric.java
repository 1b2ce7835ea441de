/*
 * Holds the result of parsing a lyric file: a sentence list that LyricUtils fills in fromTime
 * order. The fields are public and can be changed, so any code that changes the list must keep
 * that order.
 */
package sj.im.iron.zego.lrc;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed lyric: its sentences in time order.
 */
public class Lyric {
    public List<Sentence> sentenceList = new ArrayList<>();

    /**
     * One lyric line and the time it starts, in milliseconds from the start of the song.
     */
    public static class Sentence {
        public String content;
        public long fromTime;

        public Sentence(String content, long fromTime) {
            this.content = content;
            this.fromTime = fromTime;
        }
    }
}
