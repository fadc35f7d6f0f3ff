/*
 * Configures BaseVideoFragment with its own set of video formats. It differs from AllVideoFragment
 * in that ".dat" appears in none of its lists and "%.mpg" is a primary pattern. Primary patterns
 * are queried with video MIME types and secondary patterns with a null MIME type. create returns a
 * new instance with no arguments.
 */
package com.teltetix.iezvu.video;

import java.io.FileFilter;

import filefilter.ExtensionFileFilter;

public class MediaStoreVideoFragment extends BaseVideoFragment {

	public static final MediaStoreVideoFragment create() {
		MediaStoreVideoFragment fragment = new MediaStoreVideoFragment();
        return fragment;
    }

	/**
	 * Passed to ExtensionFileFilter, which BaseVideoFragment applies when it lists the contents of
	 * an opened folder.
	 */
	private static final String[] videoExtensions = {
		".avi",
		".divx",
		".xvid", // commonly found together with AVI
		
		".mp4",

		".mov", // MOV

		".vob", // DVD
		".ts",
		".m2ts",
		".mts", // BD, AVCHD, etc.

		".mkv", // Matroska
		".rmvb",
		".rm",
		".mpeg",
		".wmv", // Windows media video
		".m4v", // H.264 video
		".3gp",
		
		".flv",
		
		".asf",
		".mpg", // MPEG program stream
	};
	private static final ExtensionFileFilter fileFilter = new ExtensionFileFilter(videoExtensions);
    /**
     * The ten entries fill the ten LIKE placeholders in the primary query. "%.mpg", for example,
     * matches "/sdcard/Movies/clip.mpg".
     */
    private final String[] primaryPatterns = {
        "%.avi",
        "%.divx",
        "%.xvid",
        "%.mp4",
        "%.ts",
        "%.mkv",
        "%.mpeg",
        "%.mpg",
        "%.m4v",
        "%.3gp"
    };
    /**
     * These nine patterns are queried only for rows whose MIME type is null.
     */
    private final String[] secondaryPatterns = {
        "%.mov",
        "%.asf",
        "%.vob",
        "%.m2ts",
        "%.mts",
        "%.wmv",
        "%.rmvb",
        "%.rm",
        "%.flv"
    };

	@Override
	protected FileFilter getFileFilter() {
		return fileFilter;
	}

    @Override
    protected String[] getSecondaryPatterns() {
        return secondaryPatterns;
    }

    @Override
    protected String[] getPrimaryPatterns() {
        return primaryPatterns;
    }

}
