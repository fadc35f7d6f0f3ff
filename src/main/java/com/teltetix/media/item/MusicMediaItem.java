package com.teltetix.media.item;

/**
 * A track or playlist row from the device's MediaStore. mediaId is the MediaStore row id and the
 * URL is the track's file (its DATA column); the artist is the row's second line.
 */
public class MusicMediaItem extends MediaItem {
    public final String key;
    public final long mediaId;
    public final String album;
    public final int trackNumber;
    private final String artist;

    public MusicMediaItem(String key, long mediaId, String title, String album, String data, long duration, int trackNumber, String artist) {
        super(data, title, artist, null);
        this.key = key;
        this.mediaId = mediaId;
        this.album = album;
        this.duration = duration;
        this.trackNumber = trackNumber;
        this.artist = artist;
    }

    public String getArtist() {
        return artist;
    }
}
