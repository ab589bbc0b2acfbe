/*
 * Downloads ogg sound files from signed cloud URLs into the app's private files directory and
 * tracks one running download for an ImagesActivity. Static helpers pick a storage region from the
 * SIM or network country and build the URL. Below API 24 this is an S3 presigned GET URL; from 24
 * up it is a CloudFront canned-policy signed URL. FileWorkerTask checks the local file, downloads
 * it on a background thread, deletes the output on failure, and tells the Gallery to show and hide
 * progress for its position. cancelPotentialWork and cancel act on the single task held in mTask.
 */
package com.cydafen.birdsongsringtones;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.cydafen.birdsongsringtones.util.CFSignedUrl;
import com.cydafen.birdsongsringtones.util.MySecurity;
import com.cydafen.birdsongsringtones.util.TLSSocketFactory;
import com.google.ads.consent.ConsentInformation;
import com.soldanor.catchexception.CatchException;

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
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class FileLoaderFromCachedURL {
    /**
     * SDK level from which CloudFront URLs and resolveRegion are used. Below it, S3 presigned URLs
     * and resolveLegacyRegion are used.
     */
    public static final int API_VERSION_FOR_CLOUDFRONT = 24;
    protected ImagesActivity mImagesActivity;
    protected FileWorkerTask mTask = null;

    public static String constructFileURL(Context con, String bucketKey, String fileName, Regions region) {
        // The object key is the file name plus .ogg; for example, birds_robin becomes
        // birds_robin.ogg.
        if (Build.VERSION.SDK_INT  < API_VERSION_FOR_CLOUDFRONT) return AmazonAWSHelper.generateV4GetObjectSignedUrl(con, String.format(Locale.ENGLISH, "%s.%s",fileName,"ogg"),region);
        else return AmazonAWSHelper.generateCloudFrontSignedUrlCanned(con, String.format(Locale.ENGLISH, "%s.%s",fileName,"ogg"),region);
    }

    public static String constructFilePath(Context con, String fileName) {
        // Example: a files directory of /data/user/0/app/files and the name birds_robin give
        // /data/user/0/app/files/birds_robin.ogg.
        return String.format(Locale.ENGLISH, "%s/%s.%s",con.getFilesDir(),fileName,"ogg");
    }

    public static Regions getUserRegion(Context con) {
        // Uses the same SDK threshold as constructFileURL, so the region it returns matches the
        // URL builder that will receive it.
        return Build.VERSION.SDK_INT < API_VERSION_FOR_CLOUDFRONT ? AmazonAWSHelper.resolveLegacyRegion(con) : AmazonAWSHelper.resolveRegion(con);
    }

    public static class AmazonAWSHelper {

        // AWS S3
        public final static String AWS_DEFAULT_BUCKET_NAME = "bird-ringtones-files";
        public static final String AWS_BUCKET_NAME_EU = "bird-ringtones-files-eu";
        public static final String AWS_BUCKET_NAME_AP = "bird-ringtones-files-ap";

        /*
          REGION SPECIFICATION
          Regions.US_EAST_1    default, US East (N. Virginia)
          Regions.US_WEST_2    US West (Oregon)
          Regions.US_WEST_1    US West (N. California)
          Regions.EU_WEST_1    EU (Ireland)
          Regions.EU_CENTRAL_1 EU (Frankfurt)
          Regions.AP_SOUTH_1   Asia Pacific (Mumbai)
          Regions.AP_SOUTHEAST_1   Asia Pacific (Singapore)
          Regions.AP_SOUTHEAST_2   Asia Pacific (Sydney)
          Regions.AP_NORTHEAST_1   Asia Pacific (Tokyo)
          Regions.SA_EAST_1        South America (São Paulo)
        */
        public final static Regions AWS_DEFAULT_REGION = Regions.US_EAST_1;

        /**
         * Only AP_SOUTH_1 and EU_CENTRAL_1 have their own buckets. Every other region, including
         * SA_EAST_1, uses the default bucket.
         */
        private static String bucketNameForRegion(Regions region) {
            if (region == Regions.AP_SOUTH_1) return AWS_BUCKET_NAME_AP;
            if (region == Regions.EU_CENTRAL_1) return AWS_BUCKET_NAME_EU;

            return AWS_DEFAULT_BUCKET_NAME;
        }

        private static String getCloudFrontDomain(Context con, Regions region) {
            // AP_SOUTH_1 and AF_SOUTH_1 map to one distribution, and US_EAST_1 and EU_CENTRAL_1 to
            // another. Any other region, such as SA_EAST_1, maps to the main distribution.
            return region == Regions.AP_SOUTH_1 ? con.getString(R.string.aws_cloudfront_distribution_ap_af_eu_us_me) : region == Regions.AF_SOUTH_1 ? con.getString(R.string.aws_cloudfront_distribution_ap_af_eu_us_me): region == Regions.US_EAST_1? con.getString(R.string.aws_cloudfront_distribution_eu_us) : region == Regions.EU_CENTRAL_1 ? con.getString(R.string.aws_cloudfront_distribution_eu_us) : con.getString(R.string.aws_cloudfront_distribution_main);
        }

        private static Regions resolveRegion(Context con) {
            String country = getCountryCode(con);
            if (country != null) {
                // Each list holds two-letter codes separated by single spaces, and getCountryCode
                // returns only lowercase two-character codes or null, so contains matches a whole
                // entry only. For example, de returns EU_CENTRAL_1 and in returns AP_SOUTH_1. The
                // lists are checked in order.
                if ("ae af am az bd bh bn bt cn cy ge hk id il in iq ir jo jp kg kh kp kr kw kz la lb lk mm mn mo mv my np om ph pk ps qa sa sg sy th tj tl tm tr tw uz vn ye".contains(country))
                    return Regions.AP_SOUTH_1;
                else if ("ao bf bi bj bw cd cf cg ci cm cv dj dz eg eh er et ga gh gm gn gq gw io ke km lr ls ly ma mg ml mr mu mw mz na ne ng re rw sc sd sh sl sn so ss st sz td tf tg tn tz ug yt za zm zw".contains(country))
                    return Regions.AF_SOUTH_1;
                else if ("ag bb bs bz ca cr cu dm gd gt hn ht jm kn lc mx ni pa sv us vc".contains(country))
                    return Regions.US_EAST_1;
                else if ("ai ar aw bl bm bo bq br bv cl co cw do ec fk gf gl gp gs gy ky mf mq ms pe pm pr py sr sx tc tt uy ve vg vi".contains(country))
                    return Regions.SA_EAST_1;
                else if ("ad al at ax ba be bg by ch cz de dk ee es fi fo fr gb gg gi gr hr hu ie im is it je li lt lu lv mc md me mk mt nl no pl pt ro rs ru se si sj sk sm ua va".contains(country))
                    return Regions.EU_CENTRAL_1;
            }

            // When there is no code or no match, the consent library's EEA-or-unknown answer
            // chooses EU_CENTRAL_1. Otherwise the SDK's Regions.DEFAULT_REGION is used, not
            // AWS_DEFAULT_REGION as in resolveLegacyRegion.
            if (ConsentInformation.getInstance(con).isRequestLocationInEeaOrUnknown()) return Regions.EU_CENTRAL_1;

            return Regions.DEFAULT_REGION;
        }

        /**
         * Tries the SIM country first, then the network country, but reads the network country
         * only on phones that are not CDMA. A value counts only if it has exactly two characters;
         * it is lowercased with Locale.US to match the lists. Any exception, including a null
         * TelephonyManager, gives null.
         */
        private static String getCountryCode(Context con) {
            String country = null;
            //FOR PHONES WITHOUT SIM OR WHEN SOMETHING GOES WRONG
            try {
                TelephonyManager telephonyManager;
                telephonyManager = ((TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE));

                // Get the SIM country ISO code
                country = telephonyManager.getSimCountryIso();
                if (country != null && country.length() == 2)
                    return country.toLowerCase(Locale.US);

                if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
                    // Get the network country ISO code
                    country = telephonyManager.getNetworkCountryIso();

                if (country != null && country.length() == 2)
                    return country.toLowerCase(Locale.US);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Only Asian and Pacific codes map to AP_SOUTH_1 and European codes to EU_CENTRAL_1 here.
         * African and American codes go to the consent check and then to AWS_DEFAULT_REGION.
         */
        private static Regions resolveLegacyRegion(Context con) {
            String country = getCountryCode(con);
            if (country != null) {
                // If user's SIM is in an Asian country
                if ("ae af am az bd bh bn bt cn cy ge hk id il in iq ir jo jp kg kh kp kr kw kz la lb lk mm mn mo mv my np om ph pk ps qa sa sg sy th tj tl tm tr tw uz vn ye".contains(country))
                    return Regions.AP_SOUTH_1;
                else if ("as au cc ck cx fj fm gu hm ki mh mp nc nf nr nu nz pf pg pn pw sb tk to tv um vu wf ws".contains(country))
                    return Regions.AP_SOUTH_1;
                else if ("ad al at ax ba be bg by ch cz de dk ee es fi fo fr gb gg gi gr hr hu ie im is it je li lt lu lv mc md me mk mt nl no pl pt ro rs ru se si sj sk sm ua va".contains(country))
                    return Regions.EU_CENTRAL_1;
            }

            if (ConsentInformation.getInstance(con).isRequestLocationInEeaOrUnknown()) return Regions.EU_CENTRAL_1;

            return AWS_DEFAULT_REGION;
        }

        public static String generateCloudFrontSignedUrlCanned(Context con, String objectKey, Regions bucketPolicy) {
            final String cloudDomain = getCloudFrontDomain(con, bucketPolicy);
            final String keyPairId = con.getString(R.string.aws_cloudfront_public_key_id);
            final String cloudPath = "https://" + cloudDomain + "/" + objectKey;

            String response;
            try {
                final InputStream privateKeyStream = con.getResources().openRawResource(R.raw.aws_der);
                final Date expirationDate = new Date(System.currentTimeMillis() + 20 * 3600 * 1000);
                response = CFSignedUrl.signUrlCanned(cloudPath, keyPairId, CFSignedUrl.readInputStreamToBytes(privateKeyStream), expirationDate);
            } catch (Exception e) { e.printStackTrace(); response = ""; }

            return response;
        }

        public static String generateCloudFrontSignedUrlCustom(Context con, String objectKey, Regions bucketPolicy) {
            final String cloudDomain = getCloudFrontDomain(con, bucketPolicy);
            final String keyPairId = con.getString(R.string.aws_cloudfront_public_key_id);
            final String cloudPath = "https://" + cloudDomain + "/" + objectKey;

            String response;
            try {
                final InputStream privateKeyStream = con.getResources().openRawResource(R.raw.aws_der);
                final Date expirationDate = new Date(System.currentTimeMillis() + 20 * 3600 * 1000);
                response = CFSignedUrl.signUrl(cloudPath, keyPairId, CFSignedUrl.readInputStreamToBytes(privateKeyStream), CFSignedUrl.buildPolicyForSignedUrl(cloudPath, expirationDate, "0.0.0.0/0", new Date(System.currentTimeMillis())));
            } catch (Exception e) { e.printStackTrace(); response = ""; }

            return response;
        }

        /**
         * Builds an S3 client for forRegion with a key and secret from MySecurity.AESDecrypt,
         * keyed on the package name. It then presigns a 20-hour GET for objectKey in that region's
         * bucket. Any failure is logged and returns null, which makes new URL in FileWorkerTask
         * throw and fail the download.
         */
        public static String generateV4GetObjectSignedUrl(Context con, String objectKey, Regions forRegion) {
            String presignedUrlStr = null;

            try {
                String userKey = MySecurity.AESDecrypt("EEdJsCFl0Ul18gDjRkH0SjnHALZIPiVNfS7bP42zP8JA/5oLzdmnhfctO4+W4mEm", con.getPackageName());
                String userSecret = MySecurity.AESDecrypt("EEdJuRNr6Co21vNaYyM2WqeDBow53NHpp+hj1/0ivZCIGFUxJ9jGBzRXRzY8S2WTnTgwoP3URBsg\nL+KMaKm1zD==\n", con.getPackageName());

                //now set to region according to clients country
                AmazonS3 s3Client = new AmazonS3Client(new BasicAWSCredentials(userKey, userSecret), Region.getRegion(forRegion));
                // Transfer acceleration is turned on only for AWS_DEFAULT_REGION.
                if (forRegion.equals(AWS_DEFAULT_REGION)) {
                    s3Client.setS3ClientOptions(S3ClientOptions.builder().setAccelerateModeEnabled(true).build());
                }

                GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(bucketNameForRegion(forRegion), objectKey).withMethod(HttpMethod.GET).withExpiration(new Date(System.currentTimeMillis() + 20 * 3600 * 1000));
                presignedUrlStr = s3Client.generatePresignedUrl(generatePresignedUrlRequest).toString();
            } catch (AmazonServiceException ex) {
                CatchException.logException(ex);
            } catch (Exception ex) {
                CatchException.logException(ex);
            }

            return presignedUrlStr;
        }
    }

    /**
     * Returns the local path on success and null on failure, with exceptionMessage holding the
     * reason. It holds the activity and gallery only through weak references while it runs.
     */
    public static class FileWorkerTask extends AsyncTask<String, Void, String> {
        protected final WeakReference<ImagesActivity> imagesActivityReference;
        private final WeakReference<Gallery> galleryReference;
        private final String fileBase;
        private final String fileKey;
        private final String filePath;
        private final int position;
        private final Regions region;
        protected String exceptionMessage = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            final Gallery gallery = galleryReference.get();
            final File file = new File(filePath);

            // Progress is shown only when the file does not exist. doInBackground also downloads
            // again over a zero-length file.
            if (gallery != null && !file.exists()) gallery.controlDownloadingProgress(position, true);
        }

        public FileWorkerTask(ImagesActivity activity, Gallery gallery, int position, String fileBase, String filePath, String keyForFile, Regions forRegion) {
            this.imagesActivityReference = new WeakReference<>(activity);
            this.galleryReference = new WeakReference<>(gallery);
            this.fileBase = fileBase;
            this.fileKey = keyForFile;
            this.filePath = filePath;
            this.position = position;
            this.region = forRegion;
        }

        @Override
        protected String doInBackground(String... strings) {
            // An existing non-empty file is returned as is, without any network access.
            String result = this.filePath;

            File file = new File(filePath);
            if (!file.exists() || file.length() == 0) {
                InputStream input = null;
                OutputStream output = null;

                try {
                    // A null activity from the weak reference, or a null or empty signed URL,
                    // makes this throw, and the download fails through the catch below.
                    URL url = new URL(constructFileURL(imagesActivityReference.get(), fileKey, fileBase, region));
                    URLConnection conn = url.openConnection();
                    // Below Lollipop, HTTPS connections get TLSSocketFactory. If it cannot be
                    // created, the error is only printed and the default factory stays in place.
                    if(Build.VERSION.SDK_INT  < Build.VERSION_CODES.LOLLIPOP && conn instanceof HttpsURLConnection) {
                        try { ((HttpsURLConnection) conn).setSSLSocketFactory(new TLSSocketFactory()); } catch (Exception e) { e.printStackTrace(); }
                    }

                    conn.connect();
                    // getContentLength returns -1 when the server sends no length, and the size
                    // check below then counts this as a mismatch.
                    long fileLength = conn.getContentLength();
                    // input stream to read file - with 8k buffer
                    input = new BufferedInputStream(conn.getInputStream(), 8192);
                    // Output stream to write file
                    output = new FileOutputStream(filePath);

                    byte data[] = new byte[1024 * 4];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // writing data to file
                        output.write(data, 0, count);
                    }
                    // flushing output
                    output.flush();

                    // Fail when fewer or more bytes arrived than announced
                    if (total != fileLength) throw new Exception("An unknown error has occurred");
                } catch(Exception ex) {
                    // Any failure nulls the result and records the exception text. Only a
                    // FileNotFoundException, which HttpURLConnection raises for example on a 404,
                    // is also logged with the file name and region.
                    result = null;
                    exceptionMessage = ex.toString();
                    if(exceptionMessage.contains(FileNotFoundException.class.getName())) {
                        CatchException.log(String.format(Locale.ENGLISH, "File:%s, region:%s", fileBase, region.getName()));
                        CatchException.logException(ex);
                    }
                } finally {
                    if (input != null) {
                        try { input.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                    if (output != null) {
                        // A failed close also fails the download.
                        try { output.close(); } catch (IOException e) { e.printStackTrace(); result = null; }
                    }

                    // Removing the file on any failure stops a partial download from passing as
                    // cached later, because only missing or empty files are fetched again.
                    if(result == null) new File(filePath).delete();
                }
            }

            if(result != null) {
                // Final check for both the cached and the downloaded case: a file that is missing
                // or empty at this point is reported as a failure.
                if(!file.exists() || file.length() == 0) { exceptionMessage = "An unknown error has occurred"; result = null; }
            }

            return result;
        }

         @Override
         protected void onPostExecute(String result) {
             super.onPostExecute(result);
             final Gallery gallery = galleryReference.get();
             // Hides progress for this position whether or not the download succeeded. After
             // cancel, AsyncTask calls onCancelled instead, which does the same.
             if(gallery != null) gallery.controlDownloadingProgress(position, false);
         }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);

            final Gallery gallery = galleryReference.get();
            if(gallery != null) gallery.controlDownloadingProgress(position, false);
        }
    }

    public FileLoaderFromCachedURL(ImagesActivity con) {
        this.mImagesActivity = con;
    }

    public void cancel() {
        // cancel(true) may interrupt the download thread. onCancelled then hides the progress.
        if (mTask != null)  mTask.cancel(true);
    }

    /**
     * Returns false when the held task already targets newFilePath, so the caller can keep it.
     * Otherwise it cancels that task and returns true, as it also does when no task is held.
     */
    protected boolean cancelPotentialWork(@NonNull String newFilePath) {
        if (mTask != null) {
            String path = mTask.filePath;
            if (newFilePath.contentEquals(path)) return false;
            else  mTask.cancel(true);
        }

        return true;
    }
}
