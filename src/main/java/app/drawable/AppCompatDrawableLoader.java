package app.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import b0.h_2;

/**
 * Loads drawables through the AppCompat resource loader while it is available,
 * falling back to the framework loader otherwise.
 */
public abstract class AppCompatDrawableLoader {

    /**
     * Tracks if the AppCompat resource loader may be used; it is disabled on the first
     * NoClassDefFoundError thrown while loading through it.
     */
    private static volatile boolean appCompatEnabled = true;

    /**
     * Passes the same context as both stored and fetching context, so an IllegalStateException
     * from the AppCompat loader is always rethrown on this path.
     */
    public static Drawable loadDrawable(Context context, int id, Resources.Theme theme) {
        return loadDrawableInternal(context, context, id, theme);
    }

    /**
     * Gives no theme, so the framework fallback uses the fetching context's own theme.
     */
    public static Drawable loadDrawableForContext(Context storedContext, Context fetchingContext, int id) {
        return loadDrawableInternal(storedContext, fetchingContext, id, null);
    }

    private static Drawable loadDrawableInternal(Context storedContext, Context fetchingContext, int id, Resources.Theme theme) {

        // Try the AppCompat loader first, but gracefully fall back to the framework
        try {
            // Once the flag is false, every call skips straight to the framework loader below.
            if (appCompatEnabled) {
                return loadAppCompatDrawable(fetchingContext, id, theme);
            }
        } catch (final NoClassDefFoundError ignored) {
            // We can't find the app compat resource loader, disable it to prevent further cost on following attempts
            appCompatEnabled = false;
        } catch (final IllegalStateException ignored) {
            // Check that the context's package is the same as where we're pulling drawable's from.
            // If they are the same, we need to rethrow the IllegalStateException.
            // If they're not, we'll call the fallback getDrawable instead.
            if (storedContext.getPackageName().equals(fetchingContext.getPackageName())) {

                // Same package means the fallback would hit the same resources, so the original
                // failure is surfaced instead.
                throw ignored;
            }

            // Otherwise we'll try the backup loading using the fetching context
            return ContextCompat.getDrawable(fetchingContext, id);
        } catch (final Resources.NotFoundException ignored) {
            // If this happens, we'll just fall back to the framework getDrawable below
        }

        // A null theme is replaced by the fetching context's theme, so the framework loader always
        // gets one.
        return loadFrameworkDrawable(fetchingContext, id, theme == null ? fetchingContext.getTheme() : theme);
    }

    private static Drawable loadFrameworkDrawable(Context context, int id, Resources.Theme theme) {
        return h_2.f(context.getResources(), id, theme);
    }

    private static Drawable loadAppCompatDrawable(Context context, int id, Resources.Theme theme) {
        // Wraps the context only when a theme is given, so the loader resolves attributes against
        // that theme rather than the context's own.
        return h.a_2.b(theme != null ? new ContextThemeWrapper(context, theme) : context, id);
    }
}
