/*
 * Loads drawable resources into ImageViews. loadBitmap cancels any stale task on the view,
 * installs a placeholder that refers to a new ResourceTask, and runs the task on the shared thread
 * pool. The task returns a cached bitmap or decodes one with
 * decodeSampledBitmapFromResourceMemOpt. The resource id as a string is both the cache key and the
 * task's data for duplicate detection.
 */
package com.soldanor.myutilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.soldanor.catchexception.CatchException;

/**
 * Loads drawable resources into ImageViews, sampled to the requested size and cached under
 * String.valueOf(resId).
 */
public class BitmapLoaderFromResource {

    public static void loadBitmap(Context context, int resId, ImageView imageView, int reqWidth, int reqHeight,
                                  Bitmap.Config prefConfig, LruCache<String, Bitmap> cache) {
        final String key = String.valueOf(resId);
        // False means a task for this same resource already targets the view, so nothing more is
        // done.
        if (BitmapLoader.cancelPotentialWork(key, imageView)) {
            final ResourceTask task = new ResourceTask(context, imageView, key, resId, reqWidth, reqHeight, prefConfig, cache);
            // The placeholder is set before execution so that getBitmapWorkerTask finds this task
            // from the start; its null bitmap leaves the view empty while loading.
            imageView.setImageDrawable(new BitmapLoader.AsyncDrawable(context.getResources(), null, task));
            // The thread pool lets several rows decode at once instead of queuing behind one
            // another.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Decodes the resource with the largest power-of-two sampling that keeps it at least
     * reqWidth x reqHeight. Returns null when it cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromResourceMemOpt(Context context, Resources res, int resId,
                                                               int reqWidth, int reqHeight, Bitmap.Config prefConfig) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the dimensions, so the sampling can be chosen before any pixels are
        // allocated.
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = BitmapLoader.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = prefConfig;
        try {
            return BitmapFactory.decodeResource(res, resId, options);
        } catch (OutOfMemoryError e) {
            CatchException.log("Out of memory decoding resource " + resId + " in " + context.getPackageName());
            CatchException.logException(e);
            return null;
        }
    }

    private static class ResourceTask extends BitmapLoader.BitmapWorkerTask {
        private final String key;
        private final int resId;

        ResourceTask(Context context, ImageView imageView, String key, int resId, int reqWidth, int reqHeight,
                     Bitmap.Config prefConfig, LruCache<String, Bitmap> cache) {
            super(context, imageView, key, reqWidth, reqHeight, prefConfig, cache);
            this.key = key;
            this.resId = resId;
        }

        @Override
        protected Bitmap doInBackground(Void... nothing) {
            Bitmap bitmap = getBitmapFromMemCache(key);
            final Context context = contextReference.get();
            // Decoding is skipped on a cache hit, when the context is gone or when the load was
            // cancelled; a gone context with no cached bitmap returns null.
            if (bitmap == null && context != null && !isCancelled()) {
                bitmap = decodeSampledBitmapFromResourceMemOpt(context, context.getResources(), resId,
                        mReqWidth, mReqHeight, mPreffConfig);
                if (bitmap != null)
                    addBitmapToMemoryCache(key, bitmap);
            }
            return bitmap;
        }
    }
}
