package com.teltetix.media.item;

/**
 * A single video found on a web page (or a cloud file link): its stream URL, the page URL and a
 * thumbnail.
 */
public class WebSingleMediaItem extends MediaItem {

    public WebSingleMediaItem(String title, String url, String pageUrl, String thumbnail, String description) {
        super(url, title, description, thumbnail);
        this.page = pageUrl;
    }

    @Override
    public String getType() {
        return "stream";
    }
}
