/*
 * Tests playing bird sounds and the extension sounds and pictures fetched from the CDN server that
 * the tests run. Every MediaPlayer the app creates is collected in players, so a test can check
 * which source the newest one plays and whether it is running. Rows are driven through taps, and
 * settle() lets playback, downloads and dialogs advance before the next check. CdnServer is
 * started again after every test, because tests stop it or point it at an empty folder.
 */
package com.cydafen.birdsongsringtones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydafen.birdsongsringtones.host.CdnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Playing a bird's sound, and the sound extensions downloaded from the CDN. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest extends AppScreens {
    /**
     * Filled in creation order by the listener below; the newest player is the last element.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void followPlayers() {
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
    }

    @After
    public void restartCdn() {
        // Tests that stop the server or start it on a temporary folder depend on this to leave the
        // served stub files in place for the next test.
        CdnServer.start();
    }

    private MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private static DataSource raw(Activity a, int id) {
        // The same resource URI form the app plays from, so DataSource equality shows which raw
        // sound a player was given.
        return DataSource.toDataSource(a, Uri.parse("android.resource://" + a.getPackageName() + "/" + id));
    }

    /** Row i shows pause and the VU meter instead of play. */
    private static boolean playing(Activity a, int i) {
        View row = row(a, i);
        // All three conditions must hold; after pause or end, play returns and the VU meter is
        // hidden.
        return row.findViewById(R.id.button_pause).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.button_play).getVisibility() == View.GONE
                && row.findViewById(R.id.vumeter).getVisibility() == View.VISIBLE;
    }

    private static void tap(Activity a, int i, int id) {
        row(a, i).findViewById(id).performClick();
    }

    private static int shown(Activity a, int i, int id) {
        return row(a, i).findViewById(id).getVisibility();
    }

    /** The file the row's picture was decoded from, once its loading is done. */
    private String picture(Activity a, int i) {
        View row = row(a, i);
        // settle(0) first, because the picture is loaded asynchronously and the drawable may not
        // be a decoded bitmap yet.
        settle(0);
        // Robolectric records the path a shadow bitmap was decoded from, which tells which
        // downloaded file is shown.
        return shadowOf(((BitmapDrawable) ((ImageView) row.findViewById(R.id.gallery_image)).getDrawable()).getBitmap()).getCreatedFromPath();
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void playPauseEndMuteAndInterstitial() {
        ImagesActivity a = startMain();
        assertEquals(List.of("Robin", "Rooster"), rowNames(a).subList(0, 2));

        tap(a, 0, R.id.button_play);
        MediaPlayer robin = player();
        // Robin plays snd3039 and rooster snd6ca7. Starting the second row stops the first, so
        // only one row is shown as playing.
        assertEquals(raw(a, R.raw.snd3039), shadowOf(robin).getDataSource());
        assertTrue(robin.isPlaying());
        assertTrue(playing(a, 0));

        tap(a, 1, R.id.button_play);
        assertEquals(raw(a, R.raw.snd6ca7), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
        assertFalse(robin.isPlaying());
        assertFalse(playing(a, 0));
        assertTrue(playing(a, 1));

        tap(a, 1, R.id.button_pause);
        assertFalse(player().isPlaying());
        assertFalse(playing(a, 1));
        settle(0);

        // The third play: the interstitial goes first, the sound plays once it is dismissed.
        int created = players.size();
        tap(a, 0, R.id.button_play);
        assertEquals(created, players.size());
        assertFalse(playing(a, 0));
        settle(0);
        assertTrue(player().isPlaying());
        assertTrue(playing(a, 0));

        // By 800 ms of settling the sound has ended and the row is back to play. On the first run
        // no rating dialog follows.
        settle(800);
        assertFalse(player().isPlaying());
        assertFalse(playing(a, 0));
        assertNull(ShadowDialog.getLatestDialog());

        ((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        tap(a, 1, R.id.button_play);
        assertEquals(a.getString(R.string.mute_on), lastToast());

        // From the second run on, a sound's end brings the rating dialog.
        host.launch(new Intent(Intent.ACTION_MAIN));
        a = (ImagesActivity) settle(700);
        tap(a, 0, R.id.button_play);
        // On the second run the dialog appears only after the sound ends, not when playback
        // starts.
        assertNull(ShadowDialog.getLatestDialog());
        settle(800);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(a.getString(R.string.rate_dialog_message), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void extensionsDownloadAndPlay() throws Exception {
        ImagesActivity a = startMain();
        View robin = row(a, 0);
        assertEquals(View.VISIBLE, robin.findViewById(R.id.button_next).getVisibility());
        assertEquals(View.VISIBLE, robin.findViewById(R.id.button_previous).getVisibility());
        // Robin has its own sound plus two extensions, hence three page dots. Rooster has no
        // extensions, so its arrows and dots are hidden.
        assertEquals(3, ((ViewGroup) robin.findViewById(R.id.pageViewIndicator)).getChildCount());
        assertEquals(View.GONE, shown(a, 1, R.id.button_next));
        assertEquals(View.GONE, shown(a, 1, R.id.pageViewIndicator));

        // Back from the bird's own sound wraps to the last extension, on from it to the first.
        tap(a, 0, R.id.button_previous);
        File files = a.getFilesDir();
        // Stepping back from index 0 wraps to extension 2. Its picture is downloaded into the
        // files folder, byte for byte the same as the served stub.
        assertEquals(new File(files, "birds_robin_2.webp").getPath(), picture(a, 0));
        assertArrayEquals(bytes(new File("stubs/cdn/files/birds_robin_2.webp")), bytes(new File(files, "birds_robin_2.webp")));
        // Two steps forward go from extension 2 to the bird's own sound, then to extension 1.
        tap(a, 0, R.id.button_next);
        tap(a, 0, R.id.button_next);
        assertEquals(new File(files, "birds_robin_1.webp").getPath(), picture(a, 0));

        int requests = CdnServer.requests();
        // The progress bar shows while the extension's sound downloads. Exactly one request
        // fetches it, and the player then plays the kept file from the files folder.
        tap(a, 0, R.id.button_play);
        assertEquals(View.VISIBLE, shown(a, 0, R.id.file_download_progress));
        settle(0);
        assertEquals(View.GONE, shown(a, 0, R.id.file_download_progress));
        File sound = new File(files, "snd3039_1.ogg");
        assertArrayEquals(bytes(new File("stubs/cdn/files/snd3039_1.ogg")), bytes(sound));
        assertEquals(requests + 1, CdnServer.requests());
        assertEquals(DataSource.toDataSource(sound.getPath()), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
        assertTrue(playing(a, 0));

        // Moving to another page stops the playing extension.
        tap(a, 0, R.id.button_next);
        assertFalse(player().isPlaying());
        assertFalse(playing(a, 0));
    }

    @Test
    public void signedUrlIsCannedAndExpiresIn20Hours() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Seconds since the epoch, the unit used by the URL's Expires value.
        long now = System.currentTimeMillis() / 1000;
        String url = FileLoaderFromCachedURL.constructFileURL(c, c.getPackageName(), "snd3039_1", FileLoaderFromCachedURL.getUserRegion(c));
        Matcher m = Pattern.compile("(https://localhost:47443/snd3039_1\\.ogg)\\?Expires=(\\d+)&Signature=([\\w~-]+)&Key-Pair-Id=KCDNSTANDIN01").matcher(url);
        assertTrue(url, m.matches());
        long expires = Long.parseLong(m.group(2));
        // 20 * 3600 = 72000 seconds, which is 20 hours. The 5-second tolerance covers the time
        // between reading the clock here and building the URL.
        assertEquals(now + 20 * 3600, expires, 5);
        // Rebuilds the canned policy from the exact resource and expiry in the URL; the signature
        // must verify over these bytes, so any difference in them fails the check.
        String policy = "{\"Statement\":[{\"Resource\":\"" + m.group(1) + "\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + expires + "}}}]}";
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes(new File("stubs/cdn/public_key.der")))));
        rsa.update(policy.getBytes(StandardCharsets.UTF_8));
        // The signature uses '-', '_' and '~' in place of '+', '=' and '/'. Swapping them back
        // gives standard Base64 that the JDK decoder accepts.
        assertTrue(rsa.verify(Base64.getDecoder().decode(m.group(3).replace('-', '+').replace('_', '=').replace('~', '/'))));

        // Image URLs are signed the same way with a .webp resource. Built within the same second,
        // they share the sound URL's expiry.
        assertTrue(ImageFileLoader.buildSignedImageUrl(c, c.getPackageName(), "birds_robin_1", FileLoaderFromCachedURL.getUserRegion(c))
                .startsWith("https://localhost:47443/birds_robin_1.webp?Expires=" + expires + "&Signature="));
    }

    @Test
    public void downloadsAreKeptAndReused() {
        ImagesActivity a = startMain();
        tap(a, 0, R.id.button_next);
        // picture() and settle(0) make sure both the extension's picture and its sound are fully
        // downloaded before the server stops.
        picture(a, 0);
        tap(a, 0, R.id.button_play);
        settle(0);
        tap(a, 0, R.id.button_pause);
        CdnServer.stop();

        // The next run, with the CDN unreachable, shows and plays the kept files.
        host.launch(new Intent(Intent.ACTION_MAIN));
        a = (ImagesActivity) settle(700);
        tap(a, 0, R.id.button_next);
        File files = a.getFilesDir();
        assertEquals(new File(files, "birds_robin_1.webp").getPath(), picture(a, 0));
        tap(a, 0, R.id.button_play);
        // No progress bar shows and playback still starts with the server down, so the kept sound
        // file is used without a new download.
        assertEquals(View.GONE, shown(a, 0, R.id.file_download_progress));
        settle(0);
        assertEquals(DataSource.toDataSource(new File(files, "snd3039_1.ogg").getPath()), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
    }

    @Test
    public void failedDownloadsShowTheirMessageAndAreNotKept() throws Exception {
        Path folder = Files.createTempDirectory("cdn");
        // An empty folder makes the server answer every file request as not found.
        CdnServer.start(folder.toFile());
        ImagesActivity a = startMain();
        tap(a, 0, R.id.button_next);
        View row = row(a, 0);
        settle(0);
        // A failed picture download shows its reason in the row. A failed sound download toasts
        // the same reason and leaves no file behind.
        assertEquals(View.VISIBLE, row.findViewById(R.id.connection_error).getVisibility());
        assertEquals(a.getString(R.string.fileNotFoundMessage), ((TextView) row.findViewById(R.id.connection_error)).getText().toString());
        tap(a, 0, R.id.button_play);
        settle(0);
        assertEquals(a.getString(R.string.fileNotFoundMessage), lastToast());
        File sound = new File(a.getFilesDir(), "snd3039_1.ogg");
        assertFalse(sound.exists());

        // An empty file is served now, and the app reports it as an unknown error rather than as
        // not found.
        Files.write(folder.resolve("snd3039_1.ogg"), new byte[0]);
        tap(a, 0, R.id.button_play);
        settle(0);
        assertEquals(a.getString(R.string.unknownError), lastToast());

        // Unreachable; this third play also shows the interstitial before the download.
        CdnServer.stop();
        row = row(a, 0);
        settle(0);
        assertEquals(a.getString(R.string.internet_connection_error), ((TextView) row.findViewById(R.id.connection_error)).getText().toString());
        tap(a, 0, R.id.button_play);
        settle(0);
        assertEquals(a.getString(R.string.internet_connection_error), lastToast());

        int created = players.size();
        CdnServer.start();
        tap(a, 0, R.id.button_play);
        settle(0);
        assertArrayEquals(bytes(new File("stubs/cdn/files/snd3039_1.ogg")), bytes(sound));
        // Exactly one new player is created once the download works. The temporary file must be
        // deleted before its folder, because Files.delete refuses a folder that is not empty.
        assertEquals(created + 1, players.size());
        assertTrue(player().isPlaying());
        Files.delete(folder.resolve("snd3039_1.ogg"));
        Files.delete(folder);
    }
}
