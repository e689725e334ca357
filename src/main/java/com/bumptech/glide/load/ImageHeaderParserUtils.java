/*
 * Asks an ordered list of header parsers for an image's EXIF orientation or its image type,
 * returning the first answer that is not "unknown". The source can be an InputStream, a ByteBuffer
 * or a rewindable file descriptor. Each public method wraps its source in a callback. The callback
 * lets every parser read from the same starting point, by mark/reset on a stream or by rewinding
 * the descriptor. The shared loops in getFirstOrientation and getFirstType call that callback for
 * each parser in turn.
 */
package com.bumptech.glide.load;

import pool.ByteArrayPool;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import descriptor.FileDescriptorRewinder;

public abstract class ImageHeaderParserUtils {

    private interface OrientationParser {
        int parseOrientation(ImageHeaderParser parser) throws IOException;
    }

    private interface TypeParser {
        ImageHeaderParser.ImageType parseType(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Returns -1 for a null stream, otherwise the first orientation any parser reports.
     */
    public static int getOrientation(List<ImageHeaderParser> parsers, final InputStream is, final ByteArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return -1;
        }

        final InputStream markedIs;
        // A stream without mark support is buffered so that it can be marked and rewound between
        // parsers.
        if (!is.markSupported()) {
            markedIs = new RecyclableBufferedInputStream(is, byteArrayPool);
        } else {
          markedIs = is;
        }

        // Mark the stream so every parser can reset it to the start.
        markedIs.mark(5 * 1024 * 1024 /*5mb*/);
        // The same marked stream is given to every parser. Each attempt resets it in finally, even
        // when the parser throws, so the next parser starts at the marked position.
        return getFirstOrientation(parsers, new OrientationParser() {
            @Override
            public int parseOrientation(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(markedIs, byteArrayPool);
                } finally {
                    markedIs.reset();
                }
            }
        });
    }

    /**
     * Each parser gets a new FileInputStream on the rewound descriptor, wrapped in a buffer,
     * instead of one shared stream.
     */
    public static int getOrientationFromFileDescriptor(List<ImageHeaderParser> parsers, final FileDescriptorRewinder resourceDescriptor,
                                                       final ByteArrayPool byteArrayPool) throws IOException {
        return getFirstOrientation(parsers, new OrientationParser() {
            @Override
            public int parseOrientation(ImageHeaderParser parser) throws IOException {
                InputStream transpliantBufferedRewindStream = null;
                try {
                    FileInputStream is = new FileInputStream(resourceDescriptor.rewindAndGet().getFileDescriptor());
                    transpliantBufferedRewindStream = new RecyclableBufferedInputStream(is, byteArrayPool);
                    return parser.getOrientation(transpliantBufferedRewindStream, byteArrayPool);
                } finally {
                    // Errors from close are swallowed so they cannot hide the parser's result or
                    // its exception.
                    if(transpliantBufferedRewindStream != null) {
                        try {
                            transpliantBufferedRewindStream.close();
                        } catch (IOException e){
                            // Do nothing.
                        }
                    }

                    // Rewinds again after each parser, so the next parser, and the caller once the
                    // loop ends, find the descriptor at its start.
                    resourceDescriptor.rewindAndGet();
                }
            }
        });
    }

    /**
     * Parsers are tried in list order and the loop stops at the first one that does not return -1.
     * For example, with parsers [A gives -1, B gives 6, C], the result is 6 and C is never called.
     * An empty list gives -1, and an IOException from any parser ends the loop.
     */
    private static int getFirstOrientation(List<ImageHeaderParser> parsers,
            OrientationParser parser) throws IOException {
        int i = 0, size = parsers.size();
        for (i = 0; i < size; i++) {
            int orientation = parser.parseOrientation(parsers.get(i));
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    /**
     * Same mark/reset scheme as getOrientation; a null stream returns UNKNOWN.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, final InputStream is,
                                    final ByteArrayPool byteArrayPool) throws IOException {
        if (is == null) {
          return ImageHeaderParser.ImageType.UNKNOWN;
        }

        final InputStream markedIs;
        if (!is.markSupported()) {
            markedIs = new RecyclableBufferedInputStream(is, byteArrayPool);
        } else {
            markedIs = is;
        }

        // Mark the stream so every parser can reset it to the start.
        markedIs.mark(5 * 1024 * 1024);
        return getFirstType(parsers, new TypeParser() {
            @Override
            public ImageHeaderParser.ImageType parseType(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(markedIs);
                } finally {
                    markedIs.reset();
                }
            }
        });
    }

    /**
     * A ByteBuffer is passed directly to each parser without any mark or reset.
     */
    public static ImageHeaderParser.ImageType getTypeFromBuffer(List<ImageHeaderParser> parsers, final ByteBuffer buffer)
            throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        return getFirstType(parsers, new TypeParser() {
            @Override
            public ImageHeaderParser.ImageType parseType(ImageHeaderParser parser) throws IOException {
                return parser.getType(buffer);
            }
        });
    }

    /**
     * Same per-parser reopen and rewind scheme as getOrientationFromFileDescriptor, here asking
     * for the image type.
     */
    public static ImageHeaderParser.ImageType getTypeFromFileDescriptor(List<ImageHeaderParser> parsers,
                                                      final FileDescriptorRewinder resourceDescriptor, final ByteArrayPool byteArrayPool) throws IOException {
        return getFirstType(parsers, new TypeParser() {
            @Override
            public ImageHeaderParser.ImageType parseType(ImageHeaderParser parser) throws IOException {
                InputStream transpliantBufferedRewindStream = null;

                try {
                    FileInputStream is = new FileInputStream(resourceDescriptor.rewindAndGet().getFileDescriptor());
                    transpliantBufferedRewindStream = new RecyclableBufferedInputStream(is, byteArrayPool);
                    return parser.getType(transpliantBufferedRewindStream);
                } finally {
                    if(transpliantBufferedRewindStream != null) {
                        try {
                            transpliantBufferedRewindStream.close();
                        } catch (IOException e) {
                            // Do nothing.
                        }
                    }

                    resourceDescriptor.rewindAndGet();
                }
            }
        });
    }

    private static ImageHeaderParser.ImageType getFirstType(List<ImageHeaderParser> parsers, TypeParser parser)
            throws IOException {
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser.ImageType type = parser.parseType(parsers.get(i));
            // UNKNOWN plays the part -1 plays for orientation: the first parser that returns
            // anything else decides the result, and if none does the result is UNKNOWN.
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
