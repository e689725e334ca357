/*
 * Declares two memory-only load options keyed by string: the decode format, defaulting to
 * PREFER_ARGB_8888, and a flag that turns off GIF animation, defaulting to false.
 */
package gif;

import load.DecodeFormat;
import load.Option;

public abstract class GifOptions {
  /** See {@link DecodeFormat}. */
  public static final Option DECODE_FORMAT = Option.memory("com.bumptech.glide.load.resource.gif.GifOptions.DecodeFormat", DecodeFormat.PREFER_ARGB_8888);

  public static final Option DISABLE_ANIMATION = Option.memory("com.bumptech.glide.load.resource.gif.GifOptions.DisableAnimation", Boolean.FALSE);
}
