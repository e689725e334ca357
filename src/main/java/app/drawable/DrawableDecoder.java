/*
 * Decodes a Drawable source by wrapping it unchanged in a NonOwnedDrawableResource; the
 * Object-typed methods a and b cast their input to Drawable and pass it to handlesDrawable and
 * decodeDrawable.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import load.g_2;
import load.i_2;

public class DrawableDecoder implements i_2 {

    @Override
    public boolean a(Object o, g_2 options) {
        return handlesDrawable((Drawable) o, options);
    }

    @Override
    public b3.c_2 b(
            Object o, int width, int height, g_2 options) {
        return decodeDrawable((Drawable) o, width, height, options);
    }

    @SuppressWarnings("WeakerAccess")
    public b3.c_2 decodeDrawable(
            Drawable drawable, int requestedWidth, int requestedHeight, g_2 options) {
        // The requested size and options are ignored, and a null drawable yields null.
        return NonOwnedDrawableResource.create(drawable);
    }

    @SuppressWarnings("WeakerAccess")
    public boolean handlesDrawable(Drawable drawable, g_2 options) {
        return true;
    }

}
