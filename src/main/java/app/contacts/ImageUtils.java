/*
 * Decodes, scales, rotates, rounds and caches contact images for display and storage. Images are
 * read through the content resolver or by file path with BitmapFactory, often first with
 * inJustDecodeBounds to learn the dimensions and then again with an inSampleSize derived from
 * them. The cache field stays null until initCache runs, so cacheBitmap and getCachedBitmap need
 * that call first. displayImage links an ImageView to a BitmapWorkerTask through a TaskDrawable
 * placeholder, and rotateAndSave chains getExifRotation, rotateBitmap and FileUtils to rewrite a
 * file upright.
 */
package app.contacts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import image.loading.BitmapWorkerTask;
import logging.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ImageUtils {

    /**
     * Log tag shared by every log call in this class.
     */
    private final String tag = "COLGraphics";
    /**
     * String-keyed bitmap cache whose size is counted in kilobytes; it is null until initCache
     * creates it.
     */
    private LruCache<String, Bitmap> cache;

    /**
     * Returns true when the caller should start a new load: either no task is attached to the
     * view, or the attached task is for another uri and has just been cancelled. Returns false
     * when the attached task's uri is the same object as uri, so that load keeps running. The
     * check uses !=, which compares references, so two equal but distinct Uri instances count as
     * different.
     */
    private static boolean cancelExistingLoad(Uri uri, ImageView iv) {
        BitmapWorkerTask bwt = BitmapWorkerTask.getBitmapWorkerTask(iv);
        if (bwt != null) {
            if (bwt.uri != uri) {
                bwt.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }


    /**
     * Returns the drawable's own bitmap object when it is a BitmapDrawable holding one; otherwise
     * it paints the drawable into a new ARGB_8888 bitmap at its intrinsic size.
     */
    public static Bitmap toBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables that report no intrinsic size, such as -1, get a 1x1 bitmap, because
        // createBitmap rejects zero or negative dimensions.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        final Canvas canvas = new Canvas(bitmap);
        // Bounds must cover the canvas before draw, or the drawable paints into whatever bounds it
        // last had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Draws an opaque oval that fills the bitmap, then draws the source with SRC_IN, so only
     * pixels inside the oval survive and the corners stay transparent. A non-square input gives an
     * ellipse: a 200x100 bitmap yields a 200x100 oval.
     */
    public static Bitmap toCircle(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Only the alpha of this color matters; under SRC_IN the source bitmap's colors replace
        // it.
        paint.setColor(Color.RED);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Puts the bitmap only when the key is absent, so an existing entry is kept rather than
     * replaced.
     */
    public void cacheBitmap(String key, Bitmap bitmap) {
        if (getCachedBitmap(key) == null) {
            cache.put(key, bitmap);
        }
    }

    public void initCache() {
        // maxMemory converted to kilobytes to match sizeOf; a 256 MB heap gives 262144 KB and a
        // cache limit of 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        cache = new LruCache<String, Bitmap>(cacheSize) {

            // sizeOf must use the same unit as the max size; a 1000x1000 ARGB_8888 bitmap is
            // 4,000,000 bytes, counted as 3906 KB.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return sizeInKb(key, bitmap);
            }

            protected int sizeInKb(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * Scale the source file down to match the supplied dimensions. If width or height is 0 the image is scaled down towards 200 pixels.
     *
     * @param uri        The source file to be made smaller
     * @param limitWidth The maximum width of the thumbnail
     * @param limitHeight The maximum height of the thumbnail
     * @return a Uri to the thumbnail file
     */
    public Uri createThumbnail(Context context, Uri uri, int limitWidth, int limitHeight) {
        Logger.info(tag, "createThumbnail: Original Image Uri is " + uri);
        int sampleSize;
        // Reads only the bounds first; an unopenable uri ends the method with Uri.EMPTY.
        ImageSize imageSize = getImageSize(context, uri);
        if (imageSize == null){
            Logger.error(tag, "Can't get the image size of " + uri);
            return Uri.EMPTY;
        }

        // if both limits are given we create the sample size to match given targets
        if (limitWidth != 0 && limitHeight != 0) {
            // Integer division picks the smaller ratio: a 4000x3000 image with 400x400 limits
            // gives min(10, 7) = 7. BitmapFactory rounds this down to a power of two (4), and
            // treats any value of 1 or less as 1.
            sampleSize = Math.min(imageSize.width / limitWidth, imageSize.height / limitHeight);
        }
        // otherwise we scale towards 200 pixels
        else {
            // A 1000x800 image gives min(5, 4) = 4.
            sampleSize = Math.min(imageSize.width / 200, imageSize.height / 200);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        InputStream inputStream;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            Logger.error(tag, "Image not found can't resize image.");
            Logger.error(tag, Log.getStackTraceString(e));
            return Uri.EMPTY;
        }

        // The stream is opened a second time here because the bounds pass in getImageSize consumed
        // and closed its own stream. A null result is not checked; compress then throws
        // NullPointerException, caught below.
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        closeQuietly(inputStream);

        File thumbnail;

        File thumbnailDir = FileUtils.getOrCreateSubdirectory(context, "thumb");
        // The file takes the source's last path segment as its name, so two sources with the same
        // last segment write to the same thumbnail.
        thumbnail = new File(thumbnailDir, uri.getLastPathSegment());
        FileOutputStream thumbOs = null;
        try {
            thumbOs = new FileOutputStream(thumbnail);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbOs);
        } catch (FileNotFoundException e) {
            Logger.exception(tag, "createThumbnail: FileNotFound:" + thumbnail.getName(), e);
            return Uri.EMPTY;
        } catch (NullPointerException e) {
            Logger.exception(tag, "createThumbnail: NullPointerException:" + thumbnail.getName(), e);
            return Uri.EMPTY;
        } finally {
            // Runs on every exit path, including the early returns in the catch blocks.
            closeQuietly(thumbOs);
        }

        return Uri.fromFile(thumbnail);
    }

    /**
     * Loads a bitmap from the specified uri.
     *
     * @param uri A uri pointing to an image file
     * @return a scaled bitmap
     */
    public Bitmap loadBitmap(Uri uri) {
        // The uri's path is handed to BitmapFactory as a file path, at a fixed sample size of 4.
        String path = uri.getPath();
        return loadBitmapFromPath(path);
    }

    /**
     * Loads a bitmap from the specified url
     *
     * @param uri       Image url
     * @param newWidth  The width of the loaded picture
     * @param newHeight The Height of the loaded picture
     * @return a scaled bitmap
     */
    public Bitmap loadScaledBitmap(Uri uri, int newWidth, int newHeight) {
        return decodeScaledFile(uri.getPath(), newWidth, newHeight);
    }

    /**
     * Loads a bitmap from the cache. If the bitmap is not yet cached null will be returned.
     *
     * @param key The cache key of the picture
     * @return The cached Bitmap for the corresponding key
     */
    public Bitmap getCachedBitmap(String key) {
        return cache.get(key);
    }

    public Bitmap loadBitmapFromPath(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // A 4000x3000 image decodes to 1000x750, one sixteenth of the pixels.
        options.inSampleSize = 4;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Two passes: a bounds-only decode, then a real decode with the sample size. The local named
     * width holds outHeight and height holds outWidth, and each is compared with the matching
     * target, newHeight and newWidth respectively.
     */
    public Bitmap decodeScaledFile(String path, int newWidth, int newHeight) {
        // Decode dimensions
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);

        int width = o.outHeight;
        int height = o.outWidth;
        int sampleSize;

        // An image that fits both targets is decoded at full size.
        if (width <= newHeight && height <= newWidth) {
            sampleSize = 1;
        } else {
            // use the smaller of both ratios
            int heightRatio = Math.round((float) width / (float) newHeight);
            sampleSize = Math.round((float) height / (float) newWidth);
            if (heightRatio < sampleSize) {
                sampleSize = heightRatio;
            }
        }

        o.inSampleSize = sampleSize;
        o.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, o);
    }

    /**
     * Returns 90, 180 or 270 only for the three plain rotation tags; a null path, an unreadable
     * file, a missing tag or any flip or transpose orientation all return 0.
     */
    public int getExifRotation(Uri AttachmentUri){
        ExifInterface exifInterface = null;
        int rotationDegree = 0;
        String path;

        if ((path = AttachmentUri.getPath())!= null){

            try {
                exifInterface = new ExifInterface(path);
            } catch (IOException e) {
                Logger.exception(tag, "IO Excepiton in getImageOrientationDegressFromUri", e);
                Logger.error(tag, "FileUri: " + AttachmentUri);
                return rotationDegree;
            }

            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Logger.info(tag, "Orientation: " + orientation);
            Logger.info(tag, "FilePath: " + path);
            switch (orientation){
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationDegree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationDegree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationDegree = 270;
                    break;
            }
        }
        return  rotationDegree;
    }

    /**
     * Bounds-only decode, so no pixel memory is allocated. If the data is not a decodable image,
     * BitmapFactory leaves outWidth and outHeight at -1 and a size is still returned; only an
     * unopenable uri yields null.
     */
    public ImageSize getImageSize(Context context, Uri uri){
        FileUtils imageStore = new FileUtils();
        InputStream inputStream;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            Logger.error(tag, "Image not found can't resize image.");
            Logger.error(tag, Log.getStackTraceString(e));
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        closeQuietly(inputStream);

        return new ImageSize(options.outWidth, options.outHeight);
    }

    /**
     * Ignores null and logs close failures instead of throwing, so it can run inside finally
     * blocks and after partial opens.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Logger.exception(tag, "Closing stream failed", e);
        }
    }

    /**
     * Plain mutable pixel dimensions.
     */
    public static class ImageSize{
        public int width;
        public int height;
        ImageSize(int width, int height){
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Picks the image icon as placeholder when the uri has no scheme or the file scheme, and the
     * account icon otherwise. The TaskDrawable holding wt is set on the view before the task
     * starts.
     */
    public void displayImage(Uri imageUri, @NonNull ImageView ivPicture, @NonNull Context context){

        ReminderTools iconFactory = new ReminderTools(context);
        Bitmap userIcon = toBitmap(iconFactory.createIconWithColor(CommunityMaterial.Icon.cmd_account,24,true));
        Bitmap imageIcon = toBitmap(iconFactory.createIconWithColor(CommunityMaterial.Icon2.cmd_image,120,true));
        Bitmap loadingIcon;
        // When false, the same uri is already loading into this view, and the view is left
        // untouched.
        if (cancelExistingLoad(imageUri, ivPicture)) {
            BitmapWorkerTask wt = new BitmapWorkerTask(context, ivPicture);

            String imageScheme = imageUri.getScheme();
            if (imageScheme == null || imageScheme.equals("file")){
                loadingIcon = imageIcon;
            }
            else{
                loadingIcon = userIcon;
            }

            final TaskDrawable taskDrawable = new TaskDrawable(context.getResources(), loadingIcon,wt);
            ivPicture.setImageDrawable(taskDrawable);
            wt.execute(imageUri);
        }
    }

    /**
     * Placeholder bitmap that also carries the load task. The reference is weak, so the drawable
     * does not keep a finished task alive, and getTask returns null once the task has been
     * collected.
     */
    public static class TaskDrawable extends BitmapDrawable {
        private final WeakReference taskRef;

        public TaskDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            taskRef = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getTask() {
            return (BitmapWorkerTask) taskRef.get();
        }
    }

    public Bitmap rotateBitmap(@NonNull Uri fileUri, int rotationInDegrees){

        // Decoded at full size, as the result is written back over the original file.
        Bitmap bitmapOriginal = BitmapFactory.decodeFile(fileUri.getPath());

        // rotate the loaded bitmap
        if (bitmapOriginal != null){
            // create transformation matrix
            Matrix matrix = new Matrix();
            // Rotating by 90 or 270 swaps the output's width and height; the filter flag in
            // createBitmap smooths the result.
            matrix.preRotate(rotationInDegrees);
            try{
                // If createBitmap throws IllegalArgumentException, the exception is logged and
                // control falls through to the null return below, which also writes the
                // null-bitmap log lines.
                return Bitmap.createBitmap(bitmapOriginal, 0, 0, bitmapOriginal.getWidth(), bitmapOriginal.getHeight(), matrix, true);
            }
            catch (IllegalArgumentException e){
                Logger.exception(tag, "Rotate Picture fails!", e);
                Logger.error(tag, "Picture File Uri: " + fileUri);
                Logger.error(tag, "Rotation Degrees: " + rotationInDegrees);
            }
        }
        Logger.error(tag, "RotatePicture failed, Bitmap was null");
        Logger.error(tag, "File Uri: " + fileUri);
        Logger.error(tag, "rotationInDegrees: " + rotationInDegrees);
        return null;
    }

    /**
     * Returns true only when the EXIF rotation is nonzero, rotateBitmap produces a bitmap and
     * FileUtils reports the write succeeded. An already upright file returns false.
     */
    public boolean rotateAndSave(@NonNull Uri fileUri){
        int rotationDegree = getExifRotation(fileUri);
        if (rotationDegree > 0){
            FileUtils imageStore = new FileUtils();
            Bitmap rotatedBitmap = rotateBitmap(fileUri, rotationDegree);
            if (rotatedBitmap != null){
                return imageStore.writeBitmapToFile(rotatedBitmap, fileUri);
            }
        }
        return false;
    }

}
