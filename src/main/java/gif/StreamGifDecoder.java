/*
 * Adapts a GIF decoder that works on ByteBuffers so it accepts InputStreams. handles first checks
 * the animation option, then reads the stream header through the supplied header parsers. decode
 * reads the whole stream into a byte array, wraps it and passes it to the wrapped decoder with the
 * same size and options.
 */
package gif;

import android.util.Log;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import engine.Resource;
import load.Options;
import load.ResourceDecoder;
import pool.ArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * An {@link ResourceDecoder} that decodes GIFs from {@link InputStream}s.
 *
 * <p>This decoder always buffers all data from the source {@link InputStream}.</p>
 */
public class StreamGifDecoder implements ResourceDecoder {
    private static final String TAG = "StreamGifDecoder";

    private final List<ImageHeaderParser> parsers;
    private final ResourceDecoder gifDecoder;
    private final ArrayPool byteArrayPool;

    public StreamGifDecoder(List<ImageHeaderParser> parsers, ResourceDecoder gifDecoder, ArrayPool byteArrayPool) {
        this.parsers = parsers;
        this.gifDecoder = gifDecoder;
        this.byteArrayPool = byteArrayPool;
    }

    /**
     * Copies the stream in 16 KiB chunks until read returns -1. An IOException is logged when WARN
     * is loggable and yields null instead of a partial array.
     */
    private static byte[] readStream(InputStream is) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(16384);
        try {
            int nRead;
            byte[] data = new byte[16384];
            while ((nRead = is.read(data)) != -1) {
                bos.write(data, 0, nRead);
            }
            bos.flush();
        } catch (IOException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Error reading data from stream", e);
            }
            return null;
        }
        return bos.toByteArray();
    }

    @Override
    public boolean handles(Object source, Options options) throws IOException {
        return isGif((InputStream) source, options);
    }

    @Override
    public Resource decode(Object source, int width, int height, Options options) throws IOException {
        return decodeStream((InputStream) source, width, height, options);
    }

    public Resource decodeStream(InputStream source, int width, int height, Options options) throws IOException {
        byte[] data = readStream(source);
        // A failed read makes decode return null rather than pass on a partial buffer.
        if (data == null) return null;
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        return gifDecoder.decode(byteBuffer, width, height, options);
    }

    public boolean isGif(InputStream source, Options options) throws IOException {
        // With animation disabled this decoder declines every source; otherwise only a header
        // detected as GIF is accepted.
        boolean disableAnimation = (Boolean) options.get(GifOptions.DISABLE_ANIMATION);
        if (disableAnimation) return false;
        ImageHeaderParser.ImageType type = ImageHeaderParserUtils.getType(parsers, source, byteArrayPool);
        return type == ImageHeaderParser.ImageType.GIF;
    }
}
