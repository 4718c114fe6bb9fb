/*
 * Shows one wallpaper, whose id and image URL arrive as intent extras, and lets the user apply it
 * as the device wallpaper, save it to public storage, or toggle a like. Liked ids persist in
 * SharedPreferences as an AES-encrypted comma-separated list, kept in memory as plain text in
 * likedIds. When a network is present, each action is also reported to a server by an AsyncTask
 * that posts the user id and wallpaper id as JSON; the like task can then overwrite the local like
 * state with the server's answer. onCreate calls loadAds, which shows a native or banner ad with
 * the other as fallback and may preload an interstitial shown on leaving. A persisted counter
 * opens a rate dialog on every fifth set or download until the user rates or declines.
 */
package com.fenvofen.fenvofen;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.scottyab.aescrypt.AESCrypt;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Wallpaper extends Activity {

    private ImageButton backButton;
    private ImageButton setButton;
    private ImageButton downloadButton;
    private ImageButton likeButton;
    private ImageView wallpaperImage;
    private ProgressBar setProgressBar;
    private ProgressBar downloadProgressBar;
    private AdView adView;

    /**
     * Read from preference "u" in onCreate and sent as "user_id" in every server request.
     */
    private String userId = "";
    /**
     * Plain comma-separated wallpaper ids, decrypted from preference "al"; every change is
     * re-encrypted into encryptedLikedIds and written back under the same key.
     */
    private String likedIds = "";
    private String encryptedLikedIds = "";
    private String wallpaperId = "";
    private String wallpaperUrl = "";
    /**
     * Kept as the string "1" (liked) or "0" so it can be compared directly with the "liked" string
     * the server returns in LikeTask.
     */
    private String likeState = "0";
    /**
     * Flipped by each tap on the image; true while the top and bottom bars and ads are hidden.
     */
    private boolean controlsHidden = false;
    /**
     * Set only from ad load callbacks, so the image-tap toggle brings back only an ad slot that
     * actually filled.
     */
    private boolean bannerLoaded = false;
    private boolean nativeAdLoaded = false;
    /**
     * interstitialAd is created only where this flag is set, so showInterstitial is called only
     * when it is true.
     */
    private boolean interstitialRequested = false;
    private InterstitialAd interstitialAd;
    /**
     * Persisted as "sd"; counts set and download taps toward the next rate dialog.
     */
    private int rateCount = 0;
    /**
     * Persisted as "r": 0 never asked, 1 rated, 2 declined, 3 later; only 1 and 2 stop the dialog.
     */
    private int rateChoice = 0;
    // Picasso holds its targets only weakly
    private Target setTarget;
    private Target downloadTarget;

    /**
     * Requests the ads for this screen, once per onCreate. The interstitial is only loaded here,
     * not shown; showInterstitial shows it when the user leaves. The content view must already be
     * set because the banner and the native placeholder are looked up by id.
     */
    private void loadAds() {
        // Preload an interstitial when the view counter hits one of the configured values
        MainActivity.viewCounter++;
        // viewCounter is a static shared across screens. interstitialFirst is zeroed once it
        // matches, so later matches can only come from interstitialEvery, and showInterstitial
        // resets the counter to 0. With first 2 and every 5, the second wallpaper opened preloads
        // one; after it is shown, the fifth wallpaper opened next preloads the next one.
        if(MainActivity.interstitialFirst == MainActivity.viewCounter || MainActivity.interstitialEvery == MainActivity.viewCounter) {
            MainActivity.interstitialFirst = 0;
            interstitialRequested = true;
            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
        adView = (AdView)findViewById(R.id.adView);
        // With nativeAdOnWallpaper set to 1, the native ad is tried first and the banner is the
        // fallback; otherwise the banner goes first and a native ad is tried only if
        // nativeAdOnWallpaperB is 1.
        if(MainActivity.nativeAdOnWallpaper == 1) {
            AdLoader.Builder builder = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID");
            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                    FrameLayout frameLayout = findViewById(R.id.fl_adplaceholder);
                    // This local adView shadows the banner field only inside this callback; it
                    // holds the inflated native ad layout.
                    UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);
                    populateNativeAd(unifiedNativeAd, adView);
                    // Clearing the placeholder first keeps exactly one native ad view in it even
                    // if the loader delivers again.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                }
            });
            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Recorded so the image-tap toggle can restore the placeholder after it has
                    // been hidden.
                    nativeAdLoaded = true;
                    // The placeholder is made visible only here, once an ad has arrived, so an
                    // unfilled slot takes no space.
                    if (findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                        findViewById(R.id.fl_adplaceholder).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Fall back to the banner when the native ad fails
                    AdRequest adRequest = new AdRequest.Builder().build();
                    // Here adView is the banner field, not the native view shadowed in the other
                    // callback.
                    adView.loadAd(adRequest);
                    // The listener is attached right after the request; a successful load marks
                    // the banner for the image-tap toggle and reveals it.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            bannerLoaded = true;
                            if (adView.getVisibility() == View.GONE) {
                                adView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }).build();
            adLoader.loadAd(new AdRequest.Builder().build());
        }
        else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    bannerLoaded = true;
                    if(adView.getVisibility() == View.GONE) {
                        adView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // The native fallback is opt-in through its own flag; with it off, a failed
                    // banner leaves the screen without an ad.
                    if(MainActivity.nativeAdOnWallpaperB == 1) {
                        // Uses the application context here, while the native-first path passes
                        // the activity.
                        AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(), "YOUR_NATIVE_AD_UNIT_ID");
                        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                            @Override
                            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                FrameLayout frameLayout = findViewById(R.id.fl_adplaceholder);
                                UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);
                                populateNativeAd(unifiedNativeAd, adView);
                                frameLayout.removeAllViews();
                                frameLayout.addView(adView);
                            }
                        });
                        AdLoader adLoader = builder.withAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                nativeAdLoaded = true;
                                if (findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                                    findViewById(R.id.fl_adplaceholder).setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                // If this native fallback also fails, the banner is requested a
                                // second time and this listener replaces the earlier one. That is
                                // the end of the chain: banner, native, banner, with no further
                                // retries.
                                AdRequest adRequest = new AdRequest.Builder().build();
                                adView.loadAd(adRequest);
                                adView.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdLoaded() {
                                        bannerLoaded = true;
                                        if (adView.getVisibility() == View.GONE) {
                                            adView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        }).build();
                        adLoader.loadAd(new AdRequest.Builder().build());
                    }
                }
            });
        }
    }

    /**
     * Binds the native ad's headline, call to action and icon into the inflated ad_unified layout
     * and applies the Roboto Light font from assets. setNativeAd runs last, after every asset view
     * is registered and filled, so that the SDK ties the ad to the completed view.
     */
    private void populateNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        // The attribution label is only restyled here; its text comes from the layout.
        TextView privacyResourceView = (TextView)adView.findViewById(R.id.ad_attribution);
        TextView headlineResourceView = (TextView)adView.findViewById(R.id.ad_headline);
        Button ctaResourceView = (Button)adView.findViewById(R.id.ad_call_to_action);
        Typeface lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        privacyResourceView.setTypeface(lightTypeface);
        headlineResourceView.setTypeface(lightTypeface);
        ctaResourceView.setTypeface(lightTypeface);
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // The icon is optional in a native ad, so its view is hidden when none is supplied,
        // instead of showing an empty image.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }

    /**
     * Swaps the download button for a spinner, fetches the full image through Picasso, and writes
     * it as a JPEG into a subfolder of the public Pictures directory. Each outcome (saved,
     * exception while saving, load failure) hides the spinner, shows the button again and shows a
     * toast. The caller must already hold WRITE_EXTERNAL_STORAGE.
     */
    private void downloadWallpaper() {
        if (findViewById(R.id.imageButtonDownload).getVisibility() == View.VISIBLE) {
            findViewById(R.id.imageButtonDownload).setVisibility(View.GONE);
        }
        if (findViewById(R.id.progressBarDownload).getVisibility() == View.GONE) {
            findViewById(R.id.progressBarDownload).setVisibility(View.VISIBLE);
        }
        // Assigning the anonymous Target to the field keeps it reachable until Picasso calls back.
        Picasso.with(getApplicationContext()).load(wallpaperUrl).into(downloadTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wallpapers for Galaxy Note8");
                    // mkdirs creates any missing parent folders too; if creation fails, opening
                    // the output stream below throws and the catch shows the retry toast.
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // The file name is the local time as year, month, day, underscore, hour,
                    // minute, second, so saves made in different seconds get different names.
                    String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    File file = new File(dir.getPath() + File.separator + timestamp + ".jpg");
                    FileOutputStream outputStream = new FileOutputStream(file);
                    // Quality 100 is the highest JPEG setting; the decoded bitmap is re-encoded,
                    // not copied byte for byte from the source.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    // Asks the media scanner to index the new file so gallery apps list it; no
                    // completion callback is needed here.
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
                    if (findViewById(R.id.progressBarDownload).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.progressBarDownload).setVisibility(View.GONE);
                    }
                    if (findViewById(R.id.imageButtonDownload).getVisibility() == View.GONE) {
                        findViewById(R.id.imageButtonDownload).setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(getApplicationContext(), "Wallpaper downloaded", Toast.LENGTH_SHORT).show();
                }
                catch(Exception e) {
                    if (findViewById(R.id.progressBarDownload).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.progressBarDownload).setVisibility(View.GONE);
                    }
                    if (findViewById(R.id.imageButtonDownload).getVisibility() == View.GONE) {
                        findViewById(R.id.imageButtonDownload).setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                if (findViewById(R.id.progressBarDownload).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.progressBarDownload).setVisibility(View.GONE);
                }
                if (findViewById(R.id.imageButtonDownload).getVisibility() == View.GONE) {
                    findViewById(R.id.imageButtonDownload).setVisibility(View.VISIBLE);
                }
                Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });
    }

    /**
     * Shows the interstitial preloaded by loadAds, or loads a fresh one and shows it as soon as it
     * arrives. The caller finishes the activity right afterwards, so a late ad appears after this
     * screen has closed.
     */
    private void showInterstitial() {
        // Resetting the shared counter here means the next interstitial waits for
        // interstitialEvery further wallpaper views.
        MainActivity.viewCounter = 0;
        if(interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        else {
            // Not ready yet: load a new one and show it as soon as it arrives
            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if(interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            });
        }
    }

    /**
     * Counts one set or download action and opens the rate dialog on the fifth, then persists the
     * counter under "sd". With "sd" stored as 4, the next tap makes it 5, shows the dialog and
     * saves 0. With 2 stored, the tap just saves 3.
     */
    private void showRateDialog() {
        // Skip when the user already rated or declined
        if(rateChoice == 1 || rateChoice == 2) {
            return;
        }
        rateCount += 1;
        if(rateCount >= 5) {
            // A "later" answer stores 3, which the early return above does not catch, so counting
            // starts again from 0 after each dialog.
            new RateDialog(this).show();
            SharedPreferences pref = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("sd", 0);
            editor.apply();
            rateCount = 0;
        }
        else {
            SharedPreferences pref = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("sd", rateCount);
            editor.apply();
        }
    }

    /**
     * Rate prompt with three choices; each button stores its choice in the enclosing activity's
     * rateChoice and in preference "r", then closes the dialog.
     */
    private class RateDialog extends Dialog {
        private RateDialog(Activity activity) {
            super(activity);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Requesting a window feature must happen before setContentView, or the framework
            // throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_rate);
            Button rateButton = (Button) findViewById(R.id.buttonRate);
            Button noButton = (Button) findViewById(R.id.buttonNo);
            Button laterButton = (Button) findViewById(R.id.buttonLater);
            // Dialog has no getAssets, so these calls, like getSharedPreferences and startActivity
            // below, resolve to the enclosing Wallpaper activity; findViewById resolves to the
            // dialog's own layout.
            Typeface lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            TextView tvTitle = (TextView) findViewById(R.id.textViewTitle);
            TextView tvText = (TextView) findViewById(R.id.textViewText);
            tvTitle.setTypeface(regularTypeface);
            tvText.setTypeface(lightTypeface);
            rateButton.setTypeface(regularTypeface);
            noButton.setTypeface(regularTypeface);
            laterButton.setTypeface(regularTypeface);

            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choice 1 is final: showRateDialog returns early from now on, also after a
                    // restart, because onCreate reloads it from "r".
                    rateChoice = 1;
                    SharedPreferences pref = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("r", 1);
                    editor.apply();
                    // A market scheme URI opens this package's store listing in whichever app
                    // handles that scheme.
                    Uri uri = Uri.parse("market://details?id=com.fenvofen.fenvofen");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    dismiss();
                }
            });

            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choice 2, decline, is also final and stops further prompts.
                    rateChoice = 2;
                    SharedPreferences pref = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("r", 2);
                    editor.apply();
                    dismiss();
                }
            });

            laterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choice 3 is stored but does not stop prompts; the dialog returns after five
                    // more actions.
                    rateChoice = 3;
                    SharedPreferences pref = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("r", 3);
                    editor.apply();
                    dismiss();
                }
            });
        }
    }

    /**
     * Returns true whenever the system reports any active network, without checking that it is
     * connected or reaches the internet. Callers use it only to skip the server reporting tasks.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    public void onBackPressed() {
        // The default back handling already starts finishing the activity; the interstitial and
        // the slide transition below still run after it.
        super.onBackPressed();

        if(interstitialRequested) {
            showInterstitial();
        }

        // Finishing before overridePendingTransition lets the slide-in-top and slide-out-bottom
        // animations apply to this exit.
        finish();
        overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom);
    }

    /**
     * Builds the screen: ads first, then the wallpaper image, the stored like and rating state,
     * and click handlers for back, set, download, like and the image itself. The order matters:
     * loadAds needs the content view, and the like check needs both wallpaperId from the extras
     * and likedIds from preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper);

        loadAds();

        backButton = (ImageButton)findViewById(R.id.imageButtonBack);
        setButton = (ImageButton)findViewById(R.id.imageButtonSet);
        downloadButton = (ImageButton)findViewById(R.id.imageButtonDownload);
        likeButton = (ImageButton)findViewById(R.id.imageButtonLike);
        wallpaperImage = (ImageView)findViewById(R.id.imageView);
        setProgressBar = (ProgressBar) findViewById(R.id.progressBarSet);
        downloadProgressBar = (ProgressBar) findViewById(R.id.progressBarDownload);

        Bundle extras = getIntent().getExtras();
        // Without extras, the id and URL keep their initial empty values, so the image load fails
        // and nothing matches in the liked list.
        if(extras != null)
        {
            wallpaperId = extras.getString("wallpaperId");
            wallpaperUrl = extras.getString("url");
        }

        // The placeholder drawable is shown until the image is loaded; the set and download
        // actions fetch the same URL again through their own targets.
        Picasso.with(getApplicationContext()).load(wallpaperUrl).placeholder(R.drawable.placeholder).into(wallpaperImage);

        // Starts in the not-liked look; the red tint is added below only if the id is found in the
        // stored list.
        likeButton.setImageResource(R.drawable.ic_favorite_white_24dp);
        SharedPreferences pref = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        userId = pref.getString("u", "");
        // The encrypted liked list; an empty value means nothing has been liked yet.
        encryptedLikedIds = pref.getString("al", "");
        rateCount = pref.getInt("sd", 0);
        rateChoice = pref.getInt("r", 0);
        // The liked ids are stored encrypted as a comma separated list
        if(!encryptedLikedIds.equalsIgnoreCase("")) {
            try {
                // If decryption fails, likedIds stays empty and the wallpaper shows as not liked;
                // the stored value is left as it is until the next like toggle overwrites it.
                likedIds = AESCrypt.decrypt("ENCRYPTION_KEY_PLACEHOLDER", encryptedLikedIds);
            } catch (GeneralSecurityException e) {

            }
        }
        if(!likedIds.equalsIgnoreCase("")) {
            // Matching compares whole list elements, ignoring case. With the list "12,7,30", the
            // id "7" is found, but "3" is not, even though it is part of "30".
            String[] checkIds = likedIds.split(",");
            boolean liked = false;
            for(int i = 0; i < checkIds.length; i++) {
                if(checkIds[i].equalsIgnoreCase(wallpaperId))
                {
                    liked = true;
                    break;
                }
            }
            if(liked) {
                likeState = "1";
                // SRC_IN replaces the icon's colour with this red while keeping its shape;
                // clearColorFilter restores the white icon.
                likeButton.setColorFilter(Color.parseColor("#F44336"), PorterDuff.Mode.SRC_IN);
            }
        }

        // Unlike the back key, this path finishes without the slide transition; the fade animation
        // starts just before finish.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                backButton.startAnimation(anim);

                if(interstitialRequested) {
                    showInterstitial();
                }

                finish();
            }
        });

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The set button is hidden while the spinner runs, so a second tap cannot start a
                // parallel request; every callback below restores it.
                if (findViewById(R.id.imageButtonSet).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.imageButtonSet).setVisibility(View.GONE);
                }
                if (findViewById(R.id.progressBarSet).getVisibility() == View.GONE) {
                    findViewById(R.id.progressBarSet).setVisibility(View.VISIBLE);
                }

                // The wallpaper fetch starts 300 ms after the tap, through a Handler on the main
                // thread; the server report and rate counting below run at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Picasso.with(getApplicationContext()).load(wallpaperUrl).into(setTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                try {
                                    // setBitmap applies the whole bitmap as the system wallpaper
                                    // and can throw, for example on IOException; that case shares
                                    // the catch below.
                                    WallpaperManager.getInstance(Wallpaper.this).setBitmap(bitmap);
                                    if (findViewById(R.id.progressBarSet).getVisibility() == View.VISIBLE) {
                                        findViewById(R.id.progressBarSet).setVisibility(View.GONE);
                                    }
                                    if (findViewById(R.id.imageButtonSet).getVisibility() == View.GONE) {
                                        findViewById(R.id.imageButtonSet).setVisibility(View.VISIBLE);
                                    }
                                    Toast.makeText(getApplicationContext(), "Wallpaper set", Toast.LENGTH_SHORT).show();
                                }
                                catch(Exception e) {
                                    if (findViewById(R.id.progressBarSet).getVisibility() == View.VISIBLE) {
                                        findViewById(R.id.progressBarSet).setVisibility(View.GONE);
                                    }
                                    if (findViewById(R.id.imageButtonSet).getVisibility() == View.GONE) {
                                        findViewById(R.id.imageButtonSet).setVisibility(View.VISIBLE);
                                    }
                                    Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                if (findViewById(R.id.progressBarSet).getVisibility() == View.VISIBLE) {
                                    findViewById(R.id.progressBarSet).setVisibility(View.GONE);
                                }
                                if (findViewById(R.id.imageButtonSet).getVisibility() == View.GONE) {
                                    findViewById(R.id.imageButtonSet).setVisibility(View.VISIBLE);
                                }
                                Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        });
                    }
                }, 300);

                // The server hears about the set as soon as the tap happens, whether or not the
                // local set later succeeds.
                if(isNetworkAvailable()) {
                    SetWallpaperTask task = new SetWallpaperTask();
                    task.execute();
                }

                // Every set tap counts toward the rate prompt, including taps whose set fails.
                showRateDialog();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without storage permission the tap only requests it with code 1; a later grant
                // triggers downloadWallpaper from onRequestPermissionsResult, without the server
                // report or the rate counting done here.
                if (ContextCompat.checkSelfPermission(Wallpaper.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Wallpaper.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    downloadWallpaper();

                    if(isNetworkAvailable()) {
                        DownloadTask task = new DownloadTask();
                        task.execute();
                    }

                    showRateDialog();
                }
            }
        });

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                likeButton.startAnimation(anim);

                // Toggles the like locally first: the tint, likeState and likedIds change at once,
                // then the list is encrypted, saved and, if online, sent to the server.
                if(likeState.equalsIgnoreCase("1")) {
                    likeState = "0";
                    likeButton.clearColorFilter();

                    // The list is rebuilt without every element equal to this id. From "12,7,30"
                    // with id "7", the loop builds "12", then "12,30", and the comma logic never
                    // leaves a leading or trailing comma.
                    String[] checkIds = likedIds.split(",");
                    likedIds = "";
                    for(int i = 0; i < checkIds.length; i++) {
                        if(!checkIds[i].equalsIgnoreCase(wallpaperId)) {
                            if(likedIds.equalsIgnoreCase("")) {
                                likedIds = checkIds[i];
                            }
                            else {
                                likedIds += ","+checkIds[i];
                            }
                        }
                    }
                }
                else {
                    likeState = "1";
                    likeButton.setColorFilter(Color.parseColor("#F44336"), PorterDuff.Mode.SRC_IN);
                    // Appending with a comma only after the first element keeps the format that
                    // split(",") above expects; "" becomes "7", then "7,12".
                    if(likedIds.equalsIgnoreCase("")) {
                        likedIds = wallpaperId;
                    }
                    else {
                        likedIds += ","+wallpaperId;
                    }
                }

                try {
                    // If encryption fails, encryptedLikedIds keeps its previous value and that
                    // older list is saved, while likedIds in memory holds the new one.
                    encryptedLikedIds = AESCrypt.encrypt("ENCRYPTION_KEY_PLACEHOLDER", likedIds);
                } catch (GeneralSecurityException e) {

                }
                SharedPreferences pref = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("al", encryptedLikedIds);
                editor.apply();

                // The local like is kept even when offline; LikeTask may later reverse it if the
                // server disagrees.
                if(isNetworkAvailable()) {
                    LikeTask task = new LikeTask();
                    task.execute();
                }
            }
        });

        // Tapping the image toggles between full-screen viewing and showing the controls. Ads are
        // brought back only if their loaded flag is set, so a slot that never filled stays hidden.
        wallpaperImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(controlsHidden) {
                    controlsHidden = false;
                    if(findViewById(R.id.linearLayoutTop).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutTop).setVisibility(View.VISIBLE);
                    }
                    if(findViewById(R.id.linearLayoutBottom).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutBottom).setVisibility(View.VISIBLE);
                    }
                    if(bannerLoaded) {
                        if(adView.getVisibility() == View.GONE) {
                            adView.setVisibility(View.VISIBLE);
                        }
                    }
                    if(nativeAdLoaded) {
                        if(findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                            findViewById(R.id.fl_adplaceholder).setVisibility(View.VISIBLE);
                        }
                    }
                }
                else {
                    controlsHidden = true;
                    if(findViewById(R.id.linearLayoutTop).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.linearLayoutTop).setVisibility(View.GONE);
                    }
                    if(findViewById(R.id.linearLayoutBottom).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.linearLayoutBottom).setVisibility(View.GONE);
                    }
                    if(bannerLoaded) {
                        if(adView.getVisibility() == View.VISIBLE) {
                            adView.setVisibility(View.GONE);
                        }
                    }
                    if(nativeAdLoaded) {
                        if(findViewById(R.id.fl_adplaceholder).getVisibility() == View.VISIBLE) {
                            findViewById(R.id.fl_adplaceholder).setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the request code used by the download button. A denial, or an empty result
            // array when the request is cancelled, does nothing.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadWallpaper();
                }
            }
        }
    }

    /**
     * Reports a like toggle to the server and reads back a JSON object with "result" and, when
     * result is 1, the server's "liked" value. Fields set in doInBackground are read in
     * onPostExecute, which AsyncTask runs on the UI thread after the background work.
     */
    class LikeTask extends AsyncTask<String, Void, String> {

        /**
         * Remains 0 when the request or parsing throws, which makes onPostExecute leave the local
         * state untouched.
         */
        int result = 0;
        String likedValue = "";

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject jsonObject = new JSONObject();

                // The body has the form {"user_id": ..., "wallpaper_id": ...}, the same shape used
                // by the download and set tasks.
                jsonObject.accumulate("user_id", userId);
                jsonObject.accumulate("wallpaper_id", wallpaperId);

                String json = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("http://api.example/wallpapers_for_galaxy_note8/a_like_wallpaper.php");
                StringEntity se = new StringEntity(json, "utf-8");
                httpPost.setEntity(se);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();

                // The reader buffers only 8 characters at a time; the lines are joined without
                // separators, which is enough for parsing the response as JSON.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                is.close();

                String responseString = sb.toString();
                JSONObject jsonResponse = new JSONObject(responseString);
                // A missing or non-numeric "result" throws JSONException, which the catch below
                // ignores.
                result = jsonResponse.getInt("result");
                if(result == 1) {
                    likedValue = jsonResponse.getString("liked");
                }
            }
            catch(JSONException e) {
            }
            catch(IOException e) {
            }
            return null;
        }

        // Apply the server's like state when it differs from the local one
        protected void onPostExecute(String s) {
            // The server's answer wins. With local "1" and a returned "0", the tint is cleared and
            // the id is removed from likedIds; with local "0" and "1", the tint is set and the id
            // appended. Any value other than "0" counts as liked.
            if(result == 1) {
                if (!likedValue.equalsIgnoreCase(likeState)) {
                    likeState = likedValue;
                    if(!likeState.equalsIgnoreCase("0")) {
                        likeButton.setColorFilter(Color.parseColor("#F44336"), PorterDuff.Mode.SRC_IN);
                        if(likedIds.equalsIgnoreCase("")) {
                            likedIds = wallpaperId;
                        }
                        else {
                            likedIds += ","+wallpaperId;
                        }
                    }
                    else {
                        likeButton.clearColorFilter();

                        // Same removal rebuild as in the like click handler: elements equal to
                        // this id are dropped and the rest are rejoined with commas.
                        String[] checkIds = likedIds.split(",");
                        likedIds = "";
                        for(int i = 0; i < checkIds.length; i++) {
                            if(!checkIds[i].equalsIgnoreCase(wallpaperId)) {
                                if(likedIds.equalsIgnoreCase("")) {
                                    likedIds = checkIds[i];
                                }
                                else {
                                    likedIds += ","+checkIds[i];
                                }
                            }
                        }
                    }
                    try {
                        encryptedLikedIds = AESCrypt.encrypt("ENCRYPTION_KEY_PLACEHOLDER", likedIds);
                    } catch (GeneralSecurityException e) {

                    }
                    // Persists the corrected list under the same "al" key that onCreate reads, so
                    // the server's state also holds after a restart.
                    getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putString("al", encryptedLikedIds).apply();
                }
            }
        }
    }

    /**
     * Tells the server this user downloaded this wallpaper. The response is read fully and then
     * discarded, and every failure is ignored, so nothing on screen depends on it.
     */
    class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.accumulate("user_id", userId);
                jsonObject.accumulate("wallpaper_id", wallpaperId);

                String json = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("http://api.example/wallpapers_for_galaxy_note8/a_download_wallpaper.php");
                StringEntity se = new StringEntity(json, "utf-8");
                httpPost.setEntity(se);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
            }
            catch(JSONException e) {
            }
            catch(IOException e) {
            }
            return null;
        }

        /**
         * Nothing to update on screen after the report.
         */
        protected void onPostExecute(String s) {

        }
    }

    /**
     * Tells the server this user set this wallpaper, with the same request body and response
     * handling as the download report; the result is ignored.
     */
    class SetWallpaperTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.accumulate("user_id", userId);
                jsonObject.accumulate("wallpaper_id", wallpaperId);

                String json = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("http://api.example/wallpapers_for_galaxy_note8/a_set_wallpaper.php");
                StringEntity se = new StringEntity(json, "utf-8");
                httpPost.setEntity(se);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
            }
            catch(JSONException e) {
            }
            catch(IOException e) {
            }
            return null;
        }

        /**
         * Nothing to update on screen; the local set reports its own outcome through toasts.
         */
        protected void onPostExecute(String s) {

        }
    }
}
