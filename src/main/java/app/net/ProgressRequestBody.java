/*
 * Wraps another OkHttp request body so the bytes it writes during upload are counted and reported
 * to a callback. Length and media type come from the wrapped body, and writeTo sends its output
 * through a forwarding sink that tallies each write.
 */
package app.net;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody<T> extends RequestBody {
    private RequestBody body;
    private BufferedSink sink;
    private ProgressCallback<T> listener;

    public ProgressRequestBody(RequestBody body, ProgressCallback<T> listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Each writeTo (a retry, or an interceptor that reads the body first) gets a counting
        // wrapper of its own around the sink it is given.
        this.sink = Okio.buffer(wrapSink(sink));
        body.writeTo(this.sink);
        // Flushing pushes bytes still held in the buffer down to the counting sink, so the last
        // chunk is counted and sent.
        this.sink.flush();
    }

    private Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {
            long bytesWritten = 0L;
            long contentLength = 0L;

            //重写调用实现上传进度的接口回调
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);

                // Zero means not yet fetched, so the length is read on the first write; a body
                // reporting zero is re-read on every write.
                if (contentLength == 0) {
                    contentLength = contentLength();
                }
                // Counted only after the delegate write returns, so a write that throws is not
                // counted.
                bytesWritten += byteCount;

                if (listener != null) {
                    // A 1000-byte body written as 600 then 400 bytes reports (1000, 600), then
                    // (1000, 1000).
                    listener.onLoading(contentLength, bytesWritten);
                }
            }
        };
    }
}
