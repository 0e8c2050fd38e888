/*
 * A multipart request body that reports the running count of bytes written: writeTo wraps the
 * target stream in a counting stream, which calls the listener after each write.
 */
package com.elvavo.filetransfer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public ProgressMultipartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * Reports a non-chunked body, so the request can use the entity's content length where it is
     * known.
     */
    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        super.writeTo(new ProgressOutputStream(outstream, this.listener));
    }

    public static class ProgressOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        /**
         * Counts every byte that passes through, multipart headers and boundaries included, so the
         * total can exceed the file size.
         */
        private long transferred;

        public ProgressOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            this.transferred += length;
            this.listener.onProgress(this.transferred);
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            this.transferred++;
            this.listener.onProgress(this.transferred);
        }

    }

    public interface ProgressListener {
        void onProgress(long transferred);
    }

}
