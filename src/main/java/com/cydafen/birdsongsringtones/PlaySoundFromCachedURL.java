/*
 * Starts a background download of one sound and plays it for a gallery row once it arrives.
 * loadFileAndPlaySound turns the sound into its masked file name and lets the inherited
 * cancelPotentialWork decide whether new work may start. If it may, a PlaySoundTask is created and
 * run on the thread-pool executor. The inherited task code fetches the file; the task's
 * onPostExecute then passes the resulting path to ImagesActivity.playSound, or shows a connection
 * error when the path is null.
 */
package com.cydafen.birdsongsringtones;

import android.os.AsyncTask;

import com.amazonaws.regions.Regions;
import com.soldanor.catchexception.CatchException;

/**
 * Downloads a sound file from a cached URL in the background and plays it once it is on disk.
 */
public class PlaySoundFromCachedURL extends FileLoaderFromCachedURL {

    /**
     * Constructor
     *
     * @param context The context.
     */
    public PlaySoundFromCachedURL(ImagesActivity context) {
        super(context);
    }

    /**
     * @param sndPosition The sound to play; its masked name names the file.
     * @param position The gallery row, for the download progress and the playing state.
     */
    public void loadFileAndPlaySound(ComplexSndPosition sndPosition, int position, Gallery gallery, Regions region)
    {
        // Using name, generate a unique cache key.
        final String filePathPrefix = mImagesActivity.getMaskedFileName(sndPosition);

        // A new task starts only when cancelPotentialWork returns true for this cache key.
        // Otherwise this call does nothing.
        if (cancelPotentialWork(filePathPrefix)) {
            // The task gets both the masked prefix and the full path from constructFilePath; mTask
            // is replaced by each newly started task.
            mTask = new PlaySoundTask(mImagesActivity, gallery, position, filePathPrefix, constructFilePath(mImagesActivity, filePathPrefix), mImagesActivity.getPackageName(), region);
            // Runs on the thread-pool executor, so it does not queue behind other AsyncTasks on
            // the default serial executor.
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The actual AsyncTask that will asynchronously download the file.
     */
    private static class PlaySoundTask extends FileWorkerTask
    {
        /**
         * Kept here as well as passed up, because onPostExecute needs it to choose the row to
         * play.
         */
        private final int position;

        public PlaySoundTask(ImagesActivity context, Gallery gallery, int position, String filePathPrefix, String filePath, String packageName, Regions region)
        {
            super(context, gallery, position, filePathPrefix, filePath, packageName, region);
            this.position = position;
        }

        /**
         * Once the file is downloaded, plays it for the row.
         */
        @Override
        protected void onPostExecute(String file) {
            // The base class's post-execute work runs first, whatever happens below.
            super.onPostExecute(file);
            // The activity may be gone by now. In that case, or if the task was cancelled (a
            // pause, another play or an extension change), nothing happens.
            final ImagesActivity activity = imagesActivityReference.get();
            if (activity != null && !isCancelled()) {
                if (file != null) {
                    try {
                        // file is the path the base task produced; playSound receives it together
                        // with the row position.
                        activity.playSound(position, file);
                    } catch (Exception e) {
                        // Failures are logged only while the activity is not paused.
                        if (!activity.isActivityPaused)
                            CatchException.logException(e);
                    }
                }
                else {
                    // A null file means the download failed. The base task's exceptionMessage is
                    // shown instead.
                    activity.showConnectionErrorToast(exceptionMessage);
                }
            }
        }
    }
}
