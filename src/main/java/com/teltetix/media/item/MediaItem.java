package com.teltetix.media.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playable item of a playlist: where it plays from, and what a list row shows for it (title,
 * a second line and a thumbnail). Items are parcelable, so a player screen keeps its list across
 * a restart; each kind comes back as itself.
 */
public class MediaItem implements Parcelable {
    protected String url;
    protected String title;
    protected String description;
    protected String imageUri;
    protected String page;
    protected long duration = -1;

    public MediaItem(String url, String title, String description, String imageUri) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.imageUri = imageUri;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUri() {
        return imageUri;
    }

    /**
     * The name the player shows for the item: its title.
     */
    public String getName() {
        return title;
    }

    /**
     * Where the item plays from; a local file's path starts with "/".
     */
    public String getPath() {
        return url;
    }

    public String getThumbnail() {
        return imageUri;
    }

    /**
     * The length in milliseconds, or -1 when not known.
     */
    public long getDuration() {
        return duration;
    }

    /**
     * The web page the item was found on, or null.
     */
    public String getPage() {
        return page;
    }

    /**
     * The playlist entry type sent to the receiver ("stream", "html"), or null when not known.
     */
    public String getType() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getClass().getSimpleName());
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(imageUri);
        out.writeString(page);
        if (this instanceof VideoMediaItem) {
            out.writeString(getType());
        } else if (this instanceof MusicMediaItem) {
            MusicMediaItem m = (MusicMediaItem) this;
            out.writeString(m.key);
            out.writeLong(m.mediaId);
            out.writeString(m.album);
            out.writeLong(m.duration);
            out.writeInt(m.trackNumber);
        }
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            String kind = in.readString();
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            String imageUri = in.readString();
            String page = in.readString();
            if ("VideoMediaItem".equals(kind)) {
                String type = in.readString();
                return new VideoMediaItem(url, page, title, "", imageUri, "", type);
            }
            if ("MusicMediaItem".equals(kind)) {
                String key = in.readString();
                long mediaId = in.readLong();
                String album = in.readString();
                long duration = in.readLong();
                int trackNumber = in.readInt();
                return new MusicMediaItem(key, mediaId, title, album, url, duration, trackNumber, description);
            }
            if ("WebSingleMediaItem".equals(kind)) {
                return new WebSingleMediaItem(title, url, page, imageUri, description);
            }
            MediaItem item = new MediaItem(url, title, description, imageUri);
            item.page = page;
            return item;
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
