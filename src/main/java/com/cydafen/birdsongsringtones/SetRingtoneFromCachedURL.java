/*
 * Downloads a sound through the FileLoaderFromCachedURL machinery, then asks ImagesActivity to set
 * it as the ringtone for the given type. loadFileAndSetRingtone keys the work by the activity's
 * masked file name and starts a SetRingtoneTask on the thread pool. When the task finishes, it
 * either calls setSoundAsRingtone or shows a connection error toast.
 */
package com.cydafen.birdsongsringtones;

import android.os.AsyncTask;

import com.amazonaws.regions.Regions;
import com.soldanor.catchexception.CatchException;

import java.lang.ref.WeakReference;

public class SetRingtoneFromCachedURL extends FileLoaderFromCachedURL {

    /**
     * Constructor
     *
     * @param context The context.
     */
    public SetRingtoneFromCachedURL(ImagesActivity context) {
        super(context);
    }
    public void loadFileAndSetRingtone(ComplexSndPosition sndPosition, int typeIndex, int position, Gallery gallery, Regions region)
    {
        // Using name, generate a unique cache key.
        final String filePathPrefix = mImagesActivity.getMaskedFileName(sndPosition);

        // A task is started only when cancelPotentialWork returns true for this key; the new task
        // is kept in mTask.
        if (cancelPotentialWork(filePathPrefix)) {
            mTask = new SetRingtoneTask(mImagesActivity, gallery, position, sndPosition, typeIndex, filePathPrefix, constructFilePath(mImagesActivity, filePathPrefix), mImagesActivity.getPackageName(), region);
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * The actual AsyncTask that will asynchronously download the file.
     */
    private static class SetRingtoneTask extends FileWorkerTask
    {
        private final WeakReference<ImagesActivity> activityReference;
        /**
         * The task holds its own instance, filled from the caller's object by copyFrom in the
         * constructor.
         */
        private ComplexSndPosition sndPosition = new ComplexSndPosition();
        private int typeIndex;

        public SetRingtoneTask(ImagesActivity context, Gallery gallery, int position, ComplexSndPosition sndPosition, int typeIndex, String filePathPrefix, String filePath, String packageName, Regions region)
        {
            super(context, gallery, position, filePathPrefix, filePath, packageName, region);
            activityReference = new WeakReference<>(context);
            this.sndPosition.copyFrom(sndPosition);
            this.typeIndex = typeIndex;
        }
        /**
         * Once the file is downloaded, sets it as ringtone.
         */
        @Override
        protected void onPostExecute(String file) {
            // The base class handles the downloaded file before the ringtone is set.
            super.onPostExecute(file);
            final ImagesActivity activity = activityReference.get();
            // Nothing happens if the activity has been garbage-collected or the task was
            // cancelled.
            if (activity != null && !isCancelled()) {
                if (file != null) {
                    try {
                        activity.setSoundAsRingtone(sndPosition, typeIndex);
                    } catch (Exception e) {
                        // Failures while setting the ringtone are logged only while the activity
                        // is not paused.
                        if (!activity.isActivityPaused)
                            CatchException.logException(e);
                    }
                }
                else {
                    // A null file means the download failed; exceptionMessage is filled in by the
                    // base task.
                    activity.showConnectionErrorToast(exceptionMessage);
                }
            }
        }
    }
}
