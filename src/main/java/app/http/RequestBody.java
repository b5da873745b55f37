/*
 * Describes an HTTP request body by its length, media type and a method that writes it to a sink;
 * the companion builds bodies that write a slice of a byte array.
 */
package app.http;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.internal.Util;
import okio.BufferedSink;

public abstract class RequestBody {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final RequestBody create(byte[] content, MediaType mediaType) {
            return create(content, mediaType, 0, content.length);
        }

        public final RequestBody create(byte[] content, MediaType mediaType, int offset, int byteCount) {
            // Rejects a slice that falls outside the array before any body exists, so writeTo can
            // never read past the array's end.
            Util.checkOffsetAndCount(content.length, offset, byteCount);
            // The body keeps the array reference and slice bounds; for a 10-byte array with offset
            // 2 and count 5, contentLength is 5 and each writeTo call writes bytes 2 through 6.
            return new RequestBody() {
                @Override
                public long contentLength() {
                    return byteCount;
                }

                @Override
                public MediaType contentType() {
                    return mediaType;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    sink.write(content, offset, byteCount);
                }
            };
        }
    }

    public static final RequestBody create(byte[] content, MediaType mediaType) {
        return Companion.create(content, mediaType);
    }

    public abstract long contentLength();

    public abstract MediaType contentType();

    public boolean isDuplex() {
        return false;
    }

    public boolean isOneShot() {
        return false;
    }

    public abstract void writeTo(BufferedSink sink) throws IOException;
}
