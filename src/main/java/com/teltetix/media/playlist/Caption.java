package com.teltetix.media.playlist;

/**
 * A subtitle track of a playlist entry, as sent to the receiver: {"url": "..."}.
 */
public class Caption {
    private String url;
}
