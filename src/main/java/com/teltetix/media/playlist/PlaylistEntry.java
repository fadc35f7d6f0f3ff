package com.teltetix.media.playlist;

import java.util.List;

/**
 * One entry of a playlist JSON: {"src", "page", "title", "index", "image", "type", "captions"}.
 * The receiver answers a failed entry in the same shape with an "ercode".
 */
public class PlaylistEntry {
    private String src;
    private String page;
    private String title;
    private String index;
    private String image;
    private String type;
    private List<Caption> captions;
    private String ercode;

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCaptions(List<Caption> captions) {
        this.captions = captions;
    }

    public String getErcode() {
        return ercode;
    }
}
