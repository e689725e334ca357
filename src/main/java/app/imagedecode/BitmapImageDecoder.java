/*
 * Adapts an ImageDecoder-based decode step to the ResourceDecoder interface. handles and decode
 * cast the source to ImageDecoder.Source and forward it to isValidSource and decodeResource.
 * decodeResource reads its settings from Options first, then hands a header listener to the
 * subclass's decodeBitmap. When the platform decoder reports the image header, that listener picks
 * the allocator, memory policy, partial-image handling, target size and target color space, so
 * every option takes effect before any pixels are decoded.
 */
package app.imagedecode;

import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import com.bumptech.glide.load.resource.bitmap.l_2;
import com.bumptech.glide.load.resource.bitmap.r_2;
import com.bumptech.glide.load.resource.bitmap.w_2;

import engine.Resource;

import java.io.IOException;

import load.ColorSpaceType;
import load.Options;
import load.PreferredFormat;
import load.ResourceDecoder;

public abstract class BitmapImageDecoder implements ResourceDecoder {
    /**
     * Shared instance, used only inside the header listener to choose between hardware and
     * software allocation.
     */
    final w_2 downsampler = w_2.a();

    @Override
    public boolean handles(Object source, Options options) {
        // A source of any other type fails here with ClassCastException rather than returning
        // false.
        ImageDecoder.Source src = (ImageDecoder.Source) source;
        return isValidSource(src, options);
    }

    @Override
    public Resource decode(Object source, int width, int height, Options options) throws IOException {
        ImageDecoder.Source src = (ImageDecoder.Source) source;
        return decodeResource(src, width, height, options);
    }

    /**
     * Subclasses run the actual decode and must pass listener to the ImageDecoder, or none of the
     * configuration built in decodeResource is applied.
     */
    protected abstract Resource decodeBitmap(
            ImageDecoder.Source source, int width, int height, ImageDecoder.OnHeaderDecodedListener listener)
            throws IOException;

    public final Resource decodeResource(ImageDecoder.Source source, int width, int height, Options options)
            throws IOException {
        // All option values are read once, before the decode starts, and captured as finals by the
        // listener below.
        final PreferredFormat preferredFormat = options.get(r_2.f);
        final l_2 downsampleStrategy = options.get(l_2.h);
        // A missing option counts as false, which also avoids unboxing a null Boolean.
        final boolean allowHardware =
                options.get(r_2.j) != null && options.get(r_2.j);
        final ColorSpaceType colorSpaceType = options.get(r_2.g);
        return decodeBitmap(source, width, height,
                new ImageDecoder.OnHeaderDecodedListener() {
                    @Override
                    public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source s) {
                        // Both requested dimensions and the hardware flag feed this choice; the
                        // last argument is always false here.
                        if (downsampler.c(width, height, allowHardware, false)) {
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_HARDWARE);
                        } else {
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                        }
                        // Only PREFER_RGB_565 lowers memory use; any other format keeps the
                        // decoder's default policy.
                        if (preferredFormat == PreferredFormat.PREFER_RGB_565) {
                            decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_LOW_RAM);
                        }
                        // Returning false refuses incomplete images, so a truncated or corrupt
                        // source makes the decode throw its DecodeException instead of yielding a
                        // partly filled bitmap.
                        decoder.setOnPartialImageListener(new ImageDecoder.OnPartialImageListener() {
                            @Override
                            public boolean onPartialImage(ImageDecoder.DecodeException e) {
                                return false;
                            }
                        });
                        Size size = info.getSize();
                        // Integer.MIN_VALUE in either dimension means the source's own size is
                        // used on that axis.
                        int targetWidth =
                                width == Integer.MIN_VALUE ? size.getWidth() : width;
                        int targetHeight =
                                height == Integer.MIN_VALUE ? size.getHeight() : height;
                        // The same factor scales both axes, so the aspect ratio is kept up to
                        // rounding; for example, a 4000x3000 source with a returned factor of 0.25
                        // is resized to 1000x750.
                        float scaleFactor = downsampleStrategy.b(
                                size.getWidth(), size.getHeight(), targetWidth, targetHeight);
                        int resizedWidth = Math.round(size.getWidth() * scaleFactor);
                        int resizedHeight = Math.round(size.getHeight() * scaleFactor);
                        if (Log.isLoggable("ImageDecoder", Log.VERBOSE)) {
                            Log.v(
                                    "ImageDecoder",
                                    "Resizing from ["
                                            + size.getWidth()
                                            + "x"
                                            + size.getHeight()
                                            + "] to ["
                                            + resizedWidth
                                            + "x"
                                            + resizedHeight
                                            + "] scaleFactor: "
                                            + scaleFactor);
                        }
                        decoder.setTargetSize(resizedWidth, resizedHeight);
                        // From API 28, Display P3 is used only when it was requested and the
                        // source's own color space is known and wide gamut; every other case gets
                        // sRGB.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            boolean isP3Eligible =
                                    colorSpaceType == ColorSpaceType.DISPLAY_P3
                                            && info.getColorSpace() != null
                                            && info.getColorSpace().isWideGamut();
                            decoder.setTargetColorSpace(
                                    ColorSpace.get(
                                            isP3Eligible
                                                    ? ColorSpace.Named.DISPLAY_P3
                                                    : ColorSpace.Named.SRGB));
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
                        }
                    }
                });
    }

    /**
     * Always accepts, so handles returns true for every source that survives the cast.
     */
    public final boolean isValidSource(ImageDecoder.Source source, Options options) {
        return true;
    }
}
