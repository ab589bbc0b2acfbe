/*
 * Shared machinery for loading bitmaps into list ImageViews asynchronously. A loader puts an
 * AsyncDrawable that refers to its task into the view, then starts the task. getBitmapWorkerTask
 * reads that placeholder back: cancelPotentialWork uses it to skip duplicate loads or cancel stale
 * ones, and onPostExecute uses it to check that the view was not reused in the meantime.
 * Subclasses decode in doInBackground, using calculateInSampleSize, and may share an LruCache
 * keyed by string.
 */
package com.soldanor.myutilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into ImageViews off the main thread. A view shows an AsyncDrawable while its
 * task runs, so a recycled view's old task can be found and cancelled.
 */
public class BitmapLoader {

    /**
     * Cancels the view's running task when it loads other data. Returns false when the view
     * already loads data, so no new task is needed.
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            // Equal data means the same load is already under way; for example, a resource key
            // "42" requested twice for one view starts only one task.
            if (bitmapWorkerTask.data != null && bitmapWorkerTask.data.equals(data))
                return false;
            // Interrupting the old task lets a recycled row stop decoding a picture it will no
            // longer show; AsyncTask calls onCancelled instead of onPostExecute after cancel.
            bitmapWorkerTask.cancel(true);
        }
        return true;
    }

    /** The task loading into the view, or null. */
    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            // Any other drawable, including a finished bitmap set by onPostExecute, means no task
            // is loading into the view.
            if (drawable instanceof AsyncDrawable)
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
        }
        return null;
    }

    /** The largest power of two that keeps the decoded size at least the requested size. */
    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A non-positive request means there is no target size, so the picture decodes at full
        // size.
        if (reqWidth <= 0 || reqHeight <= 0)
            return inSampleSize;
        final int halfHeight = options.outHeight / 2;
        final int halfWidth = options.outWidth / 2;
        // Testing the halves keeps both sides at or above the request: for 2000x1500 asked as
        // 500x500, the halves are 1000 and 750; 1 passes and gives 2, then 750/2=375 fails, so 2
        // is returned and the decode is 1000x750.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth)
            inSampleSize *= 2;
        return inSampleSize;
    }

    /**
     * Placeholder drawable that remembers the task loading into its view.
     */
    public static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so a finished task can be collected while the placeholder stays on screen; get
         * then returns null and the view counts as idle.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Base task: subclasses decode in doInBackground, this class shows the result.
     */
    public abstract static class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        // What the task loads; cancelPotentialWork compares it.
        private final Object data;
        // Free for subclasses (the download URL, for example); starts as the data's text.
        protected String taskData;
        /**
         * Weak, so a task outliving its activity does not keep it alive; subclasses must check for
         * null.
         */
        protected final WeakReference<Context> contextReference;
        protected final WeakReference<ImageView> imageViewReference;
        /**
         * Target size passed on to calculateInSampleSize; zero or less decodes at full size.
         */
        protected final int mReqWidth;
        protected final int mReqHeight;
        protected final Bitmap.Config mPreffConfig;
        /**
         * May be null, in which case the cache helpers read nothing and store nothing.
         */
        private final LruCache<String, Bitmap> cache;

        public BitmapWorkerTask(Context context, ImageView imageView, Object data, int reqWidth, int reqHeight,
                                Bitmap.Config prefConfig, LruCache<String, Bitmap> cache) {
            this.data = data;
            this.taskData = String.valueOf(data);
            contextReference = new WeakReference<>(context);
            imageViewReference = new WeakReference<>(imageView);
            mReqWidth = reqWidth;
            mReqHeight = reqHeight;
            mPreffConfig = prefConfig;
            this.cache = cache;
        }

        protected Bitmap getBitmapFromMemCache(String key) {
            return cache == null ? null : cache.get(key);
        }

        protected void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            // An existing entry is kept, so when two tasks race for one key the first bitmap stays
            // in the cache.
            if (cache != null && cache.get(key) == null)
                cache.put(key, bitmap);
        }

        /**
         * Shows the bitmap if the view still belongs to this task, then hides the view's progress.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            final ImageView imageView = imageViewReference.get();
            // The identity check drops results for a view that has since received another task's
            // placeholder or a finished bitmap.
            if (isCancelled() || imageView == null || getBitmapWorkerTask(imageView) != this)
                return;
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                // The placeholder colour is no longer needed behind the picture.
                imageView.setBackground(null);
            }
            // Progress is hidden even when decoding failed and returned null, so the progress view
            // never stays up after a load ends.
            final Object tag = imageView.getTag();
            if (tag instanceof ImageHolder && ((ImageHolder) tag).progress != null)
                ((ImageHolder) tag).progress.setVisibility(View.GONE);
        }
    }
}
