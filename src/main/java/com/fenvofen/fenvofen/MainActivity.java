package com.fenvofen.fenvofen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the category named in the string resources and then closes itself.
 */
public class MainActivity extends Activity {

    // Ad settings: 1 = native ad first on the category screen, 1 = native ad as its fallback
    public static int nativeAdOnTop = 0;
    public static int nativeAdOnTopB = 1;

    // The same for the wallpaper screen
    public static int nativeAdOnWallpaper = 0;
    public static int nativeAdOnWallpaperB = 1;

    // Wallpaper views at which an interstitial is requested, and the views since the last one
    public static int interstitialFirst = 2;
    public static int interstitialEvery = 4;
    public static int viewCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(getApplicationContext(), Category.class);
        intent.putExtra("categoryId", getString(R.string.category_id));
        intent.putExtra("category", getString(R.string.category_name));
        startActivity(intent);

        // Finishing keeps this screen from staying beneath the category on the back stack.
        finish();
    }
}
