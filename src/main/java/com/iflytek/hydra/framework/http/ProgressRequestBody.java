/*
 * Streams an InputStream into an OkHttp request in reads of up to 2048 bytes, reporting the
 * running byte total after each read. The starting total comes from the constructor, so progress
 * can continue from an offset: with bytesRead 1000 and two full reads, the listener hears 3048 and
 * then 5096.
 */
package com.iflytek.hydra.framework.http;

import com.iflytek.logger.UnicLog;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {
    private static final String TAG = ProgressRequestBody.class.getSimpleName();
    private static final int SEGMENT_SIZE = 2048;
    private final InputStream mInputStream;
    private final MediaType mContentType;
    private long mBytesRead;
    private final ProgressListener mListener;

    public ProgressRequestBody(InputStream inputStream, MediaType mediaType, long bytesRead, ProgressListener progressListener) {
        super();
        this.mInputStream = inputStream;
        this.mContentType = mediaType;
        this.mBytesRead = bytesRead;
        this.mListener = progressListener;
    }

    /**
     * Uses available(), the bytes readable without blocking, as the length; an exception is logged
     * and 0 is returned.
     */
    @Override
    public long contentLength() {
        try {
            return mInputStream.available();
        } catch (Exception e) {
            UnicLog.e(TAG, e.getMessage());
        }
        return 0;
    }

    @Override
    public MediaType contentType() {
        return mContentType;
    }

    /**
     * Flushing after every segment pushes bytes downstream before the listener is told, so
     * reported totals track written data. The finally block closes the source and with it the
     * input stream, including when a read fails.
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(mInputStream);

            long read;
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                mBytesRead += read;
                sink.flush();
                if (mListener != null) {
                    mListener.transferred(mBytesRead);
                }
            }
        } finally {
            Util.closeQuietly(source);
        }
    }

    public interface ProgressListener {
        void transferred(long totalBytesRead);
    }
}
