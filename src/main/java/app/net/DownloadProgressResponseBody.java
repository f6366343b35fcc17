/*
 * Response body wrapper that counts bytes as they are read and reports a running total against the
 * content length to a ReceiveListener. source lazily builds one buffered source over a counting
 * ForwardingSource. Each read through it updates the total and sends onRecvProgress; at end of
 * stream it also sends onRecvResult(true).
 */
package app.net;

import ak.messaging.ReceiveListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class DownloadProgressResponseBody extends ResponseBody {

    private ResponseBody body;
    private ReceiveListener progressListener;
    private BufferedSource source;
    private String tag = DownloadProgressResponseBody.class.getSimpleName();

    public DownloadProgressResponseBody(ResponseBody body, ReceiveListener progressListener) {
        this.body = body;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return body == null ? null : body.contentType();
    }

    @Override
    public long contentLength() {
        // -1 is OkHttp's marker for an unknown length, and it is also the total the listener
        // receives in that case.
        return body == null ? -1 : body.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Cached so that every caller shares one buffered source and one running total; a fresh
        // wrapper per call would restart the count.
        if (source == null)
            source = Okio.buffer(wrapSource(body.source()));
        return source;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long totalRead = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                //bytesRead 读到的字节数, 当完全读玩啦后会返回-1
                totalRead += bytesRead != -1 ? bytesRead : 0;
                if (progressListener != null) {
                    progressListener.onRecvProgress(totalRead, contentLength());
                    // The success result follows the final progress call, which already carries
                    // the full total, and is sent only when the source reports end of stream.
                    if (bytesRead == -1)
                        progressListener.onRecvResult(true);
                }

                return bytesRead;

            }
        };
    }
}
