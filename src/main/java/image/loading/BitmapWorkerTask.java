/*
 * Loads a bitmap for an ImageView on a background thread and shows it only if the view is still
 * bound to this task. doInBackground decodes a scaled thumbnail for schemeless, file or
 * media-image URIs and fetches a contact photo for all others. onPostExecute passes the result to
 * applyBitmap, which uses getBitmapWorkerTask to read the task from the view's TaskDrawable, so a
 * view now bound to a different task keeps its image.
 */
package image.loading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import app.contacts.ContactHelper;
import app.contacts.ImageUtils;
import app.contacts.ReminderTools;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<Uri, Void, Bitmap> {

    private final WeakReference viewRef;
    public Uri uri = Uri.EMPTY;
    private final int thumbSize;
    private final ImageUtils bitmapDecoder;
    private ContactHelper fetcher;
    private final ReminderTools uriResolver;
    private final WeakReference contextRef;

    public BitmapWorkerTask(Context context, ImageView imageView) {
        contextRef = new WeakReference(context);
        // The thumbnail edge is 150 density-independent pixels converted to physical pixels, e.g.
        // density 2.0 gives 300.
        thumbSize = (int) (150 * ((Context) contextRef.get()).getResources().getDisplayMetrics().density);
        bitmapDecoder = new ImageUtils();
        uriResolver = new ReminderTools((Context) contextRef.get());
        viewRef = new WeakReference(imageView);
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        uri = params[0];
        Bitmap bitmap = null;
        // An empty URI, a cancelled task or a collected context all yield null without any
        // decoding.
        if (!uri.equals(Uri.EMPTY) && !isCancelled() && this.contextRef.get() != null) {
            // URIs without a scheme, local files and media images are decoded as scaled thumbnails
            if (uri.getScheme() == null || uri.getScheme().equals("file") || uri.toString().contains("mediaImages")) {
                Uri thumbUri = this.uriResolver.toThumbnailUri(uri);
                // An empty thumbnail URI means none could be resolved, so null is returned.
                if (!thumbUri.equals(Uri.EMPTY)) {
                    return this.bitmapDecoder.loadScaledBitmap(thumbUri, this.thumbSize, this.thumbSize);
                }
                return bitmap;
            } else {
                // The contact fetcher is created on first use and reused for later calls on this
                // task.
                if (fetcher == null) {
                    fetcher = new ContactHelper((Context) contextRef.get(), 26);
                }
                try {
                    return fetcher.loadContactPhoto(uri, true);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        applyBitmap(bitmap);
    }

    protected void applyBitmap(Bitmap bitmap) {

        // A cancelled task discards its result so it never reaches the view.
        if (this.isCancelled()) {
            bitmap = null;
        }

        if (viewRef != null && bitmap != null) {
            final ImageView imageView = (ImageView) viewRef.get();
            if (imageView == null) {
                logging.Logger.log("BitmapWorkerTask", "ImageView was null in BitmapWorkerTask PostExecute");
                return;
            }
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            // Only the task the view's drawable points to may set the image, so an older task for
            // the same view is ignored.
            if (this == bitmapWorkerTask) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            // A null view or any other kind of drawable means no task is attached, giving null.
            if (drawable instanceof ImageUtils.TaskDrawable) {
                return ((ImageUtils.TaskDrawable) drawable).getTask();
            }
        }
        return null;
    }

}
