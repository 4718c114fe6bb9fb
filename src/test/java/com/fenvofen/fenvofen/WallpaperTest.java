/*
 * Drives the Wallpaper screen under Robolectric against the local backend. The tests cover the
 * placeholder and full image, likes kept AES-encrypted under "al" in the "Preferences" file and
 * toggled on the backend, and setting and downloading the image, whose backend counters are read
 * back through TestSupport.count. They also cover the rating dialog's counters "sd" and "r",
 * hiding the controls, back navigation with the interstitial counters, and the ad fallback chains.
 * Each test gets a new user id, so the backend's likes start empty for it. MainActivity's static
 * ad settings are shared by every test in the JVM, so they are changed in setUp and restored
 * afterwards.
 */
package com.fenvofen.fenvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.scottyab.aescrypt.AESCrypt;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    /**
     * Key given to AESCrypt to read the stored liked list; decryption only works if it matches the
     * key the screen encrypts with.
     */
    private static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";

    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // This is the same preferences file the screen reads, and commit() writes it
        // synchronously, so the next open() sees these edits.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // A user of its own, so that the stand-in's likes start empty
        preferences.edit().putString("u", "user-" + System.nanoTime()).commit();
        // Both interstitial settings are set to 0 here. Tests that check interstitial behaviour
        // set their own values before opening the screen.
        MainActivity.interstitialFirst = 0;
        MainActivity.interstitialEvery = 0;
        MainActivity.viewCounter = 0;
    }

    /**
     * The static fields outlive each test instance, so the values MainActivity declares are put
     * back here. viewCounter is reset in setUp instead.
     */
    @After
    public void restoreAdSettings() {
        MainActivity.interstitialFirst = 2;
        MainActivity.interstitialEvery = 4;
        MainActivity.nativeAdOnTop = 0;
        MainActivity.nativeAdOnTopB = 1;
        MainActivity.nativeAdOnWallpaper = 0;
        MainActivity.nativeAdOnWallpaperB = 1;
    }

    /**
     * setup() resumes the screen, so its image load and like state are set up before the test
     * acts.
     */
    private static Wallpaper open(String wallpaperId, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Wallpaper.class);
        intent.putExtra("wallpaperId", wallpaperId);
        intent.putExtra("url", url);
        return Robolectric.buildActivity(Wallpaper.class, intent).setup().get();
    }

    private static Wallpaper open(String wallpaperId) {
        // Names of the form <id>_f.png get a 360 x 640 image from the backend; <id>_s.png gets 90
        // x 160.
        return open(wallpaperId, "http://api.example/images/" + wallpaperId + "_f.png");
    }

    private static void noNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the screen see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    private String likedIds() throws Exception {
        // Decrypts the comma-separated liked ids that the screen stores under "al".
        return AESCrypt.decrypt(KEY, preferences.getString("al", ""));
    }

    @Test
    public void openShowsThePlaceholderThenTheFullImage() throws Exception {
        Wallpaper wallpaper = open("107");
        final ImageView image = wallpaper.findViewById(R.id.imageView);
        // The placeholder is shown from its resource at once; getCreatedFromResId tells it apart
        // from a downloaded bitmap.
        assertEquals(R.drawable.placeholder, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Width 360 tells the full image apart from the 90-wide small one.
        TestSupport.until(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 360);
        // No colour filter means not liked, which holds for a new user.
        assertNull(((ImageButton) wallpaper.findViewById(R.id.imageButtonLike)).getColorFilter());
    }

    @Test
    public void likeAndUnlikeKeepTheEncryptedListAndTint() throws Exception {
        Wallpaper wallpaper = open("102");
        ImageButton like = wallpaper.findViewById(R.id.imageButtonLike);

        like.performClick();
        // settle() runs the like request and delivers its reply, which sets the tint and writes
        // the encrypted list.
        TestSupport.settle();
        assertNotNull(like.getColorFilter());
        assertEquals("102", likedIds());
        // A new screen for the same id reads the stored list and shows the tint.
        assertNotNull(((ImageButton) open("102").findViewById(R.id.imageButtonLike)).getColorFilter());

        // Unliking 102 from "105,102,109" must leave "105,109": only that id is removed and the
        // order is kept.
        preferences.edit().putString("al", AESCrypt.encrypt(KEY, "105,102,109")).commit();
        wallpaper = open("102");
        like = wallpaper.findViewById(R.id.imageButtonLike);
        assertNotNull(like.getColorFilter());
        like.performClick();
        TestSupport.settle();
        assertNull(like.getColorFilter());
        assertEquals("105,109", likedIds());
    }

    @Test
    public void theStandInsLikedStateWins() throws Exception {
        open("103").findViewById(R.id.imageButtonLike).performClick();
        TestSupport.settle();
        // The local list is lost; the stand-in still has the like, so the next like toggles it off there
        preferences.edit().remove("al").commit();
        ImageButton like = open("103").findViewById(R.id.imageButtonLike);
        // The tint turns on at the click, before any reply. The backend still holds the like, so
        // its answer "liked":"0" turns the tint off after settle().
        like.performClick();
        assertNotNull(like.getColorFilter());
        TestSupport.settle();
        assertNull(like.getColorFilter());
        // The list followed the stand-in: liking again adds the id once
        like.performClick();
        TestSupport.settle();
        assertNotNull(like.getColorFilter());
        // The id appears once, not twice, after the list was rebuilt from the backend's answer.
        assertEquals("103", likedIds());
    }

    @Test
    public void setAsWallpaper() throws Exception {
        Wallpaper wallpaper = open("104");
        // The counter is read before the click, because the backend process and its counts can
        // outlive earlier tests.
        int sets = TestSupport.count("a_set_wallpaper.php", "104");
        wallpaper.findViewById(R.id.imageButtonSet).performClick();
        // While the image loads, the Set button is hidden and its progress bar shown.
        assertEquals(View.GONE, wallpaper.findViewById(R.id.imageButtonSet).getVisibility());
        assertEquals(View.VISIBLE, wallpaper.findViewById(R.id.progressBarSet).getVisibility());

        TestSupport.until(() -> "Wallpaper set".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, wallpaper.findViewById(R.id.imageButtonSet).getVisibility());
        assertEquals(View.GONE, wallpaper.findViewById(R.id.progressBarSet).getVisibility());
        // Robolectric's WallpaperManager keeps the bitmap set for the system flag. A width of 360
        // proves the full image was used.
        Bitmap bitmap = shadowOf(WallpaperManager.getInstance(wallpaper)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(360, bitmap.getWidth());
        // settle() runs the counting request sent after the wallpaper was set.
        TestSupport.settle();
        assertEquals(sets + 1, TestSupport.count("a_set_wallpaper.php", "104"));
    }

    @Test
    public void anImageThatCannotBeLoadedAsksToTryAgain() throws Exception {
        // The backend answers 404 for any name that is not <digits>_f.png or <digits>_s.png, so
        // this load fails.
        Wallpaper wallpaper = open("104", "http://api.example/images/missing.png");
        wallpaper.findViewById(R.id.imageButtonSet).performClick();
        TestSupport.until(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, wallpaper.findViewById(R.id.imageButtonSet).getVisibility());
        assertEquals(View.GONE, wallpaper.findViewById(R.id.progressBarSet).getVisibility());
    }

    @Test
    public void setAndDownloadFinishWhenMemoryIsCollectedDuringTheLoad() throws Exception {
        final Wallpaper wallpaper = open("109");
        // The permission is granted first, so Download saves at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.until(() -> ((ImageView) wallpaper.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
        // The image has left memory, so both loads wait for the network
        Picasso.with(wallpaper).invalidate("http://api.example/images/109_f.png");
        wallpaper.findViewById(R.id.imageButtonSet).performClick();
        wallpaper.findViewById(R.id.imageButtonDownload).performClick();
        // Both loads are started and waiting when gc runs; the test then requires both progress
        // bars to return to GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        System.gc();
        TestSupport.until(() -> wallpaper.findViewById(R.id.progressBarSet).getVisibility() == View.GONE
                && wallpaper.findViewById(R.id.progressBarDownload).getVisibility() == View.GONE);
    }

    @Test
    public void downloadAsksForThePermissionThenSavesAJpeg() throws Exception {
        Wallpaper wallpaper = open("106");
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Wallpapers for Galaxy Note8");
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        wallpaper.findViewById(R.id.imageButtonDownload).performClick();
        // The first tap without the permission requests it with request code 1; denying it creates
        // no folder.
        assertEquals(1, shadowOf(wallpaper).getLastRequestedPermission().requestCode);
        assertEquals(permissions[0], shadowOf(wallpaper).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not answer permission requests itself, so the result is delivered by
        // calling the callback directly.
        wallpaper.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(folder.exists());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        wallpaper.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.until(() -> "Wallpaper downloaded".equals(ShadowToast.getTextOfLatestToast()));
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".jpg"));
        // ShadowMediaScannerConnection records the paths given to the media scanner, so the saved
        // file was handed to it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));

        int downloads = TestSupport.count("a_download_wallpaper.php", "106");
        // With the permission held, a second tap downloads again and adds one to the backend's
        // download count.
        wallpaper.findViewById(R.id.imageButtonDownload).performClick();
        TestSupport.settle();
        assertEquals(downloads + 1, TestSupport.count("a_download_wallpaper.php", "106"));
    }

    @Test
    public void tappingTheImageHidesAndShowsTheControls() {
        Wallpaper wallpaper = open("108");
        View image = wallpaper.findViewById(R.id.imageView);
        image.performClick();
        assertEquals(View.GONE, wallpaper.findViewById(R.id.linearLayoutTop).getVisibility());
        assertEquals(View.GONE, wallpaper.findViewById(R.id.linearLayoutBottom).getVisibility());
        image.performClick();
        assertEquals(View.VISIBLE, wallpaper.findViewById(R.id.linearLayoutTop).getVisibility());
        assertEquals(View.VISIBLE, wallpaper.findViewById(R.id.linearLayoutBottom).getVisibility());
        // The ad view stays GONE after the controls return.
        assertEquals(View.GONE, wallpaper.findViewById(R.id.adView).getVisibility());
    }

    /**
     * Each Set tap counts towards the rating dialog.
     */
    private static void tapSet(Activity wallpaper, int times) {
        for (int i = 0; i < times; i++) {
            wallpaper.findViewById(R.id.imageButtonSet).performClick();
        }
    }

    @Test
    public void rateOpensTheStoreAndTheDialogNeverComesBack() {
        noNetwork();
        // With "sd" at 4, one more Set tap shows the dialog and resets "sd" to 0. Rate then sets
        // "r" to 1 and opens the store link, and ten more taps show no further dialog.
        preferences.edit().putInt("sd", 4).commit();
        Wallpaper wallpaper = open("110");
        tapSet(wallpaper, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, preferences.getInt("sd", -1));

        dialog.findViewById(R.id.buttonRate).performClick();
        assertEquals(1, preferences.getInt("r", 0));
        assertEquals("market://details?id=com.fenvofen.fenvofen",
                shadowOf(wallpaper).getNextStartedActivity().getData().toString());
        tapSet(wallpaper, 10);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void laterAsksAgainAfterFiveAndNoNeverAgain() {
        noNetwork();
        Wallpaper wallpaper = open("111");
        // From empty preferences, the fifth tap shows the dialog. Later sets "r" to 3, after which
        // four taps show nothing and the fifth shows the dialog again. No sets "r" to 2, and ten
        // more taps show nothing.
        tapSet(wallpaper, 5);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonLater).performClick();
        assertEquals(3, preferences.getInt("r", 0));
        tapSet(wallpaper, 4);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        tapSet(wallpaper, 1);
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNo).performClick();
        assertEquals(2, preferences.getInt("r", 0));
        tapSet(wallpaper, 10);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backButtonFinishesWithoutAnInterstitialWhenNoneIsDue() {
        // With interstitialEvery at 5 and viewCounter starting at 0, opening the screen counts one
        // view, so no interstitial is due and Back finishes directly.
        MainActivity.interstitialEvery = 5;
        Wallpaper wallpaper = open("112");
        wallpaper.findViewById(R.id.imageButtonBack).performClick();
        assertTrue(wallpaper.isFinishing());
        assertEquals(1, MainActivity.viewCounter);
    }

    @Test
    public void systemBackShowsTheDueInterstitialFirst() throws Exception {
        // interstitialFirst is 1, and opening the screen lowers it to 0. The back press then
        // finishes the screen and leaves viewCounter at 0.
        MainActivity.interstitialFirst = 1;
        Wallpaper wallpaper = open("112");
        assertEquals(0, MainActivity.interstitialFirst);
        wallpaper.onBackPressed();
        assertTrue(wallpaper.isFinishing());
        assertEquals(0, MainActivity.viewCounter);
        // Runs any work the back press queued.
        TestSupport.settle();
    }

    // Every fallback chain that the ad settings choose runs to its end against the stand-in's "no fill"
    @Test
    public void adFallbacksEndWithTheAdViewsHidden() throws Exception {
        // Each pair sets the first ad choice and its fallback on both screens: {1,0}, {0,1} and
        // {0,0}.
        int[][] settings = {{1, 0}, {0, 1}, {0, 0}};
        for (int[] setting : settings) {
            MainActivity.nativeAdOnTop = MainActivity.nativeAdOnWallpaper = setting[0];
            MainActivity.nativeAdOnTopB = MainActivity.nativeAdOnWallpaperB = setting[1];
            // Category is opened here without extras; only its ad views are checked.
            Activity category = Robolectric.buildActivity(Category.class).setup().get();
            Activity wallpaper = open("113");
            TestSupport.settle();
            for (Activity activity : new Activity[]{category, wallpaper}) {
                // After settle(), both the ad view and the native placeholder must be GONE on both
                // screens.
                assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
                assertEquals(View.GONE, activity.findViewById(R.id.fl_adplaceholder).getVisibility());
            }
        }
    }
}
