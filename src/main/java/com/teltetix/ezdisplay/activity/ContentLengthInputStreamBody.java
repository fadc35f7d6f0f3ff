/*
 * Wraps an input stream as a multipart body part that reports a length given by the caller.
 */
package com.teltetix.ezdisplay.activity;

import java.io.InputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

public class ContentLengthInputStreamBody extends InputStreamBody {

	private int contentLength;

	public ContentLengthInputStreamBody(InputStream in, int size, final String filename) {
		super(in, filename);
		contentLength = size;
	}

	/**
	 * Returns the size passed to the constructor as is, without checking it against the bytes the
	 * stream actually holds.
	 */
	@Override
	public long getContentLength() {
		return contentLength;
	}

}
