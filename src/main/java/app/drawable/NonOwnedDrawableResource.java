package app.drawable;

import android.graphics.drawable.Drawable;

/**
 * Wraps a drawable this class does not release.
 */
final class NonOwnedDrawableResource extends DrawableResource {

    private NonOwnedDrawableResource(Drawable drawable) {
        super(drawable);
    }

    /**
     * Returns {@code null} if the given drawable is {@code null} and a new resource wrapping the given
     * drawable otherwise.
     */
    static b3.c_2 create(Drawable drawable) {
        // A null drawable yields a null resource rather than a wrapper.
        if (drawable != null) {
            return new NonOwnedDrawableResource(drawable);
        } else {
            return null;
        }
    }

    @Override
    public void b() {
        // Do nothing.
    }

    @Override
    public int c() {
        // Width times height times 4, floored at 1: 100 by 50 gives 20000. A drawable with no
        // intrinsic size reports -1 per side, giving 4; one -1 side makes the product negative, so
        // 1 is returned.
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }

    @Override
    public Class d() {
        return drawable.getClass();
    }

}
