/*
 * A multipart body part backed by a stream that reports the caller-supplied byte count as its
 * content length, so the part's size is known up front.
 */
package com.teltetix.ezdisplay.activity;

import java.io.InputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

public class SizedInputStreamBody extends InputStreamBody {
    private int contentLength;
    public SizedInputStreamBody(InputStream in, int streamSize, String filename) {
        super(in, filename);
        contentLength = streamSize;
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }
}
