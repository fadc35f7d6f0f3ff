package com.teltetix.iezvu.debug;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One debug-history record: a title, a text and the time it was made (kept as JSON by DebugHistory).
 */
public class DebugInfo {

    private final String title;
    private final String content;
    private final String time;

    public DebugInfo(String title, String content) {
        this.title = title;
        this.content = content;
        this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    @Override
    public String toString() {
        return title + "\n" + content;
    }
}
