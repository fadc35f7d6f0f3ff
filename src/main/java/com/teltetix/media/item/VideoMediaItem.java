package com.teltetix.media.item;

/**
 * A video: a stream or file URL, the page it came from, a thumbnail and its entry type. The index
 * and subtitle arguments describe the playlist entry it was made from; nothing reads them back.
 */
public class VideoMediaItem extends MediaItem {
    private final String type;

    public VideoMediaItem(String url, String page, String title, String index, String image, String subtitle, String type) {
        super(url, title, page, image);
        this.page = page;
        this.type = type;
    }

    public String getSource() {
        return url;
    }

    public String getPicture() {
        return imageUri;
    }

    @Override
    public String getType() {
        return type == null || type.isEmpty() ? null : type;
    }
}
