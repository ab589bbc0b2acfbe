/*
 * Loads a named WebP picture into an ImageView. If the app's files directory has no non-empty copy
 * of the picture, it downloads one there first. loadImage builds an ImageDownloadTask, ties it to
 * the view through an AsyncDrawable, and runs it on the shared thread pool. In the background the
 * task fetches the file from a signed URL, decodes a sampled bitmap and caches it in memory under
 * the file path. On any failure it records a message in errorMessage and yields a shared
 * placeholder bitmap. Back on the main thread, onPostExecute turns that message into text on an
 * optional error view, then passes the bitmap to the base task.
 */
package com.cydafen.birdsongsringtones;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.amazonaws.regions.Regions;
import com.cydafen.birdsongsringtones.util.TLSSocketFactory;
import com.soldanor.catchexception.CatchException;
import com.soldanor.myutilities.BitmapLoader;
import com.soldanor.myutilities.BitmapLoaderFromFile;
import com.soldanor.myutilities.BitmapLoaderFromResource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

abstract class ImageFileLoader {

	/**
	 * The result is "<files dir>/<pictureName>.webp", so "robin" gives ".../files/robin.webp". The
	 * same string is both the download target and the memory-cache key.
	 */
	public static String buildWebpFilePath(Context context, String pictureName)
	{
		return String.format(Locale.ENGLISH, "%s/%s.%s",
				context.getFilesDir(),
				pictureName,
				"webp");
	}
	/**
	 * The object name is always pictureName plus ".webp". Below API 24 a V4 GetObject signed URL
	 * is built; from API 24 on, a CloudFront canned signed URL is built.
	 */
	public static String buildSignedImageUrl(Context context, String packageName, String pictureName, Regions region)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return FileLoaderFromCachedURL.AmazonAWSHelper.generateV4GetObjectSignedUrl(context, String.format(Locale.ENGLISH, "%s.%s", pictureName, "webp"), region);
		else
			return FileLoaderFromCachedURL.AmazonAWSHelper.generateCloudFrontSignedUrlCanned(context, String.format(Locale.ENGLISH, "%s.%s", pictureName, "webp"), region);
	}
	public static void loadImage(Context context, String pictureName, ImageView imageView, FontTextView errorMsgView, int imageWidth, int imageHeight, Bitmap.Config prefConfig, LruCache<String, Bitmap> memoryCache, Regions region)
	{

		// A new task is started only when BitmapLoader.cancelPotentialWork returns true for this
		// picture and view.
		if (BitmapLoader.cancelPotentialWork(pictureName, imageView))
		{
			final ImageFileLoader.ImageDownloadTask task = new ImageFileLoader.ImageDownloadTask(context, imageView, pictureName, errorMsgView,imageWidth, imageHeight, prefConfig, memoryCache, buildWebpFilePath(context, pictureName), region);
			// The drawable carries the task, so BitmapLoader.getBitmapWorkerTask can later find
			// which task owns the view. It is set before execution, so the link exists even if the
			// task finishes at once.
			final BitmapLoader.AsyncDrawable asyncDrawable =
					new BitmapLoader.AsyncDrawable(context.getResources(), null, task);
			imageView.setImageDrawable(asyncDrawable);
			// The thread pool lets several pictures download in parallel instead of one after
			// another.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
    /**
     * The actual AsyncTask that will asynchronously download the file.
     */
    static class ImageDownloadTask extends BitmapLoader.BitmapWorkerTask
    {
        /**
         * Stays null on success. It is set on the worker thread and read in onPostExecute to
         * choose between the bitmap, the placeholder and the error text.
         */
        private String errorMessage = null;
        private final String filePath;
        private final String pictureName;
        private final String packageName;
        private final Regions region;
        /**
         * Held weakly so a running download does not keep the error view alive.
         */
        private final WeakReference<FontTextView> textViewReference;


        public ImageDownloadTask(Context context, ImageView imageView, String pictureName, FontTextView errorMsgView, int reqWidth, int reqHeight, android.graphics.Bitmap.Config prefConfig, LruCache<String, Bitmap> cache, String filePath, Regions region)
        {
            // call to parent class
            super(context, imageView, pictureName, reqWidth, reqHeight, prefConfig, cache);
            this.filePath = filePath;
            this.pictureName = pictureName;
            this.packageName = context.getPackageName();
            this.region = region;
            textViewReference = new WeakReference<>(errorMsgView);
        }
        /**
         * Background processing.
         */
        @Override
        protected Bitmap doInBackground(Void... nothing)
        {
            InputStream input = null;
            OutputStream output = null;
            Bitmap bitmap = null;
            File newFile;
            try {
                newFile = new File(filePath);
                boolean fileexists = newFile.exists();
                // A file that exists with length zero counts as missing, so an empty leftover is
                // downloaded again.
                if (!fileexists || newFile.length() == 0)
                {
                    // construct the URL of the file to download.
                    taskData = buildSignedImageUrl(contextReference.get(), packageName, pictureName, region);
                    URL url = new URL(taskData);
                    long fileLength = 0;
                    URLConnection connection = url.openConnection();
                    // Before Lollipop, HTTPS connections get the app's TLSSocketFactory. If
                    // setting it fails, the error is printed and the connection goes on with its
                    // default factory.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && connection instanceof HttpsURLConnection) {
                        try {
                            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                            httpsConnection.setSSLSocketFactory(new TLSSocketFactory());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    connection.connect();
                    // The declared length, compared after the copy loop with the number of bytes
                    // actually received.
                    fileLength = connection.getContentLength();
                    // Bytes are read through the same connection that supplied the length.
                    input = new BufferedInputStream(connection.getInputStream(), 8192);
                    // Output stream to write file
                    output = new FileOutputStream(filePath);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    // Copies in chunks of up to 4096 bytes until read returns -1 at end of stream,
                    // adding every chunk to total.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        output.write(data, 0, count);
                    }
                    output.flush();

                    // A body of the wrong size, for example 32768 bytes received for a declared
                    // 50000, throws here. The catch then records the message and the finally block
                    // deletes the file.
                    if (total != fileLength)
                    {
                        throw new Exception("An unknown error has occurred");
                    }
                }
            }
            catch (Exception e) {
                // store error message
                errorMessage = e.toString();
                // e.toString() begins with the exception's class name, so this test matches a
                // FileNotFoundException, which HttpURLConnection raises when the server answers
                // not found. Only these failures are logged, together with the picture name and
                // region.
                if (errorMessage.contains(FileNotFoundException.class.getName())) {
                    CatchException.log(String.format(Locale.ENGLISH, "Picture:%s, region:%s", pictureName, region.getName()));
                    CatchException.logException(e);
                }
            }
            finally {
                try
                {
                    if (input != null) {
                        input.close();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                // A failed close of the output also marks the download as failed, so the possibly
                // incomplete file is deleted below.
                try
                {
                    if (output != null)
                        output.close();
                }
                catch (IOException e) {
                    // store error message
                    errorMessage = e.toString();
                    e.printStackTrace();
                }
                // On error, remove the partially written file.
                if(errorMessage != null)
                    new File(filePath).delete();
            }
            // A cancelled task returns null without decoding anything.
            if(!isCancelled())
            {
                Context context = contextReference.get();
                if(errorMessage == null)
                {
                    // Cached bitmaps are keyed by file path, so a picture that was already decoded
                    // is not decoded again.
                    bitmap = getBitmapFromMemCache(filePath);
                    if (bitmap == null && context != null)
                    {
                        bitmap = BitmapLoaderFromFile.decodeSampledBitmapFromPath(context, filePath,
                                mReqWidth, mReqHeight, mPreffConfig);
                        // A file that cannot be decoded is deleted, so the next load finds it
                        // missing and downloads it again.
                        if(bitmap == null)
                        {
                            newFile = new File(filePath);
                            newFile.delete();
                        }
                        else
                            // Add the bitmap to cache
                            addBitmapToMemoryCache(filePath, bitmap);
                    }
                }
                else
                {
                    // The placeholder is cached under its own name, so every failing view reuses
                    // one decoded bitmap. Its drawable id is looked up by that name at run time.
                    final String id = "error_loading_picture";
                    bitmap = getBitmapFromMemCache(id);
                    if (bitmap == null && context != null)
                    {
                        final int resId = context.getResources().getIdentifier(id, "drawable", context.getPackageName());
                        bitmap = BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(context,
                                context.getResources(), resId, mReqWidth, mReqHeight, mPreffConfig);
                        // Add the bitmap to Memory Cache
                        if (bitmap != null) {
                            addBitmapToMemoryCache(id, bitmap);
                        }
                    }
                }
            }
            return bitmap;
        }
        // Once the image is downloaded, associates it to the imageView
        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // The view's current task is read first; if the view has since been given another
            // picture, it will not be this task.
            final BitmapLoader.BitmapWorkerTask bitmapWorkerTask =
                    BitmapLoader.getBitmapWorkerTask(imageViewReference.get());
            if(isCancelled())
                return;
            // The error text is shown only while this task still owns the view.
            if (this == bitmapWorkerTask && errorMessage != null)
            {
                final FontTextView errorMsgTV = textViewReference.get();
                if (errorMsgTV != null)
                {
                    errorMsgTV.setVisibility(View.VISIBLE);
                    int errMsgId;
                    if(errorMessage.contains(FileNotFoundException.class.getName())) {
                        errMsgId = R.string.fileNotFoundMessage;
                        errorMsgTV.setText(errMsgId);
                    }
                    else
                    {
                        // Messages that name a java.net exception, such as UnknownHostException or
                        // SocketTimeoutException, are shown as connection errors.
                        if(errorMessage.contains("java.net."))
                        {
                            errMsgId = R.string.internet_connection_error;
                            errorMsgTV.setText(errMsgId);
                        }
                        else {
                            errMsgId = R.string.unknownError;
                            try {
                                // Shows the short class name: "java.lang.Exception: An unknown
                                // error has occurred" is cut to "java.lang.Exception", then to
                                // "Exception". A message without a colon makes indexOf return -1,
                                // so substring throws and the generic unknownError text is shown
                                // instead.
                                String className = errorMessage.substring(0, errorMessage.indexOf(":"));
                                className = className.substring(className.lastIndexOf(".") + 1);
                                errorMsgTV.setText(className);

                            } catch (Exception e) {
                                errorMsgTV.setText(errMsgId);
                            }
                        }
                    }
                }
            }

            // The bitmap is passed to the base task even when an error text was set.
            super.onPostExecute(bitmap);
        }
    }
}
