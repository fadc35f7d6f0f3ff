/*
 * Multipart request body that reports upload progress. writeTo wraps the destination stream in a
 * counting stream, so each chunk written by the entity goes through the counter before it reaches
 * the real stream.
 */
package com.teltetix.ezdisplay.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {
    private final ProgressListener listener;

    public ProgressMultipartEntity(HttpMultipartMode mode, ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // The wrapper is created fresh for each write, so the count starts at zero on every call
        // to writeTo.
        super.writeTo(new ProgressOutputStream(outputStream, listener));
    }

    /**
     * Keeps a running total of bytes passed through and reports it after each write; the listener
     * may be null.
     */
    public static class ProgressOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long bytesWritten;
        public ProgressOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
            bytesWritten = 0L;
        }

        /**
         * This override forwards whole chunks in one call instead of FilterOutputStream's
         * one-byte-at-a-time default. Writes of 4096 then 100 bytes report 4096, then 4196.
         */
        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            bytesWritten += length;
            if (listener != null) {
                listener.onProgress(bytesWritten);
            }
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            bytesWritten += 1;
            if (listener != null) {
                listener.onProgress(bytesWritten);
            }
        }
    }
}
