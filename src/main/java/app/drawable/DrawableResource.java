/*
 * Wraps a Drawable as a resource: get returns a fresh copy from the drawable's constant state when
 * one exists, and a calls prepareToDraw on a BitmapDrawable's bitmap or on what e() returns for an
 * l3.c_2.
 */
package app.drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import t3.j_2;

public abstract class DrawableResource implements b3.c_2, b3.b_2 {

    protected final Drawable drawable;

    public DrawableResource(Drawable drawable) {
        this.drawable = (Drawable) j_2.d(drawable);
    }

    @Override
    public final Drawable get() {
        // A drawable without a constant state can't be copied, so every caller then shares the
        // stored instance and its mutable state.
        Drawable.ConstantState constantState = drawable.getConstantState();
        if (constantState == null) {
            return drawable;
        }
        return constantState.newDrawable();
    }

    @Override
    public void a() {
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().prepareToDraw();
        } else if (drawable instanceof l3.c_2) {
            ((l3.c_2) drawable).e().prepareToDraw();
        }
    }

}
