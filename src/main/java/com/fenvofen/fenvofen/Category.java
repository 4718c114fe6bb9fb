/*
 * Shows the wallpapers of one category in a grid whose columns are half the screen wide, fetching
 * them page by page from a JSON endpoint, with ads loaded above. onCreate reads the category id
 * and name from the intent extras and the user id from shared preferences, starts a dot animation,
 * loads ads and starts the first WallpaperFetchTask. Each task posts the current pageNumber in the
 * background, then on the main thread either creates the WallpaperAdapter from its results or
 * appends them to it. The scroll listener sets pageNumber and starts more tasks, and tapping a
 * tile opens the Wallpaper activity.
 */
package com.fenvofen.fenvofen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category extends Activity {

    /**
     * Set by the first successful fetch; the loading-dot runnable stops rescheduling itself once
     * this is true.
     */
    private boolean loaded = false;

    /**
     * Position in the five-step dot cycle: 0 clears all dots, and 1 to 4 each fill one more.
     */
    private int loadingStep = 0;
    /**
     * Read by each WallpaperFetchTask when it builds its request, so it must be set before
     * execute() is called, as onLoadMore does.
     */
    private int pageNumber = 0;

    private AdView adView;
    private ImageButton backButton;

    private GridView gridView;
    /**
     * Stays null until the first successful fetch, which decides whether a later result creates
     * the adapter or appends to it.
     */
    private WallpaperAdapter adapter;

    private String userId = "";

    private String categoryId = "";
    private String categoryName = "";

    /**
     * Picks the ad order from MainActivity flags: with nativeAdOnTop set to 1 a native ad is tried
     * first with the banner as fallback; otherwise the banner goes first and, if it fails and
     * nativeAdOnTopB is 1, a native ad follows, falling back to the banner once more.
     */
    private void loadAds() {

        adView = (AdView) findViewById(R.id.adView);
        if (MainActivity.nativeAdOnTop == 1) {

            AdLoader.Builder builder = new AdLoader.Builder(Category.this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                           @Override
                           public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                               // The local adView in this callback is the inflated native view and
                               // hides the banner field only inside this method.
                               final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fl_adplaceholder);
                               UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_large, null);
                               populateNativeAd(nativeAd, adView);
                               // Clears any earlier native ad so the placeholder holds at most
                               // one.
                               frameLayout.removeAllViews();
                               frameLayout.addView(adView);
                           }
                       }
            );

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The placeholder is revealed only after a native ad has actually arrived.
                    if (findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                        findViewById(R.id.fl_adplaceholder).setVisibility(View.VISIBLE);
                    }
                }

                // Falls back to the banner when the native ad fails
                @Override
                public void onAdFailedToLoad(int errorCode) {

                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);

                    // The listener is attached after loadAd, so the banner stays hidden until a
                    // later load event reaches this listener.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            if (adView.getVisibility() == View.GONE) {
                                adView.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                }
            }).build();

            adLoader.loadAd(new AdRequest.Builder().build());

        } else {

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    if (adView.getVisibility() == View.GONE) {
                        adView.setVisibility(View.VISIBLE);
                    }
                }

                // Falls back to a native ad when the banner fails
                @Override
                public void onAdFailedToLoad(int errorCode) {

                    // When the flag is not 1, a failed banner is simply left hidden and no native
                    // ad is tried.
                    if (MainActivity.nativeAdOnTopB == 1) {

                        AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

                        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                       @Override
                                       public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                                           final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fl_adplaceholder);
                                           UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_large, null);
                                           populateNativeAd(nativeAd, adView);
                                           frameLayout.removeAllViews();
                                           frameLayout.addView(adView);
                                       }
                                   }
                        );

                        AdLoader adLoader = builder.withAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                if (findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                                    findViewById(R.id.fl_adplaceholder).setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {

                                // The adView here is the banner field, because this callback is
                                // outside the native-ad callback whose local variable hides it.
                                AdRequest adRequest = new AdRequest.Builder().build();
                                adView.loadAd(adRequest);

                                adView.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdLoaded() {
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
     * Every asset view is registered and filled before setNativeAd, which is called last so the ad
     * is bound to a fully populated view.
     */
    private void populateNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        TextView attribution = (TextView) adView.findViewById(R.id.ad_attribution);
        TextView headline = (TextView) adView.findViewById(R.id.ad_headline);
        Button button = (Button) adView.findViewById(R.id.ad_call_to_action);

        Typeface lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        attribution.setTypeface(lightTypeface);
        headline.setTypeface(lightTypeface);
        button.setTypeface(lightTypeface);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // Ads without an icon hide the icon view so no empty image is shown.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }

    /**
     * Reports only that an active network exists; it does not test whether the server can be
     * reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before loadAds and the findViewById calls below, which would
        // otherwise find nothing.
        setContentView(R.layout.category);

        loadAds();

        backButton = (ImageButton) findViewById(R.id.imageButtonBack);

        final TextView top = (TextView) findViewById(R.id.textViewTop);

        final TextView loading1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView loading2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView loading3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView loading4 = (TextView) findViewById(R.id.textViewLoading4);

        gridView = (GridView) findViewById(R.id.gridView);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // One density-independent pixel rounded to whole pixels; at density 3.0, (int)(3.0 + 0.5)
        // gives 3.
        int padding = (int) (1 * getResources().getDisplayMetrics().density + 0.5f);

        // Integer division happens before Math.round, so a 1080-pixel-wide screen at density 3.0
        // gives 540 - 3 = 537 pixels per column.
        gridView.setColumnWidth(Math.round(displayMetrics.widthPixels/2) - padding);

        Typeface lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        top.setTypeface(lightTypeface);
        loading1.setTypeface(lightTypeface);
        loading2.setTypeface(lightTypeface);
        loading3.setTypeface(lightTypeface);
        loading4.setTypeface(lightTypeface);

        // Animates the loading dots until the first page has arrived
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The isDestroyed check stops the loop from touching views after the activity is
                // gone, even if no page ever loaded.
                if (!loaded && !isDestroyed()) {
                    if (loadingStep == 0) {
                        loading1.setText("");
                        loading2.setText("");
                        loading3.setText("");
                        loading4.setText("");
                    } else if (loadingStep == 1) {
                        loading1.setText("\u2022");
                    } else if (loadingStep == 2) {
                        loading2.setText("\u2022");
                    } else if (loadingStep == 3) {
                        loading3.setText("\u2022");
                    } else if (loadingStep == 4) {
                        loading4.setText("\u2022");
                    }

                    loadingStep++;

                    // Wrapping after step 4 makes one full cycle take five ticks, two seconds at
                    // 400 ms each.
                    if (loadingStep > 4) {
                        loadingStep = 0;
                    }

                    handler.postDelayed(this, 400);
                }
            }
        }, 400);

        SharedPreferences sharedPreferences = getSharedPreferences("Preferences", Activity.MODE_PRIVATE);
        // An empty string is sent as user_id when no value has been stored under this key.
        userId = sharedPreferences.getString("u", "");

        final Bundle extras = getIntent().getExtras();

        // Without extras, both category fields keep their empty defaults and the request is made
        // with an empty category_id.
        if (extras != null) {
            categoryId = extras.getString("categoryId");
            categoryName = extras.getString("category");
        }

        top.setText(categoryName);

        // With no active network no task is started, so the loading dots keep animating and the
        // grid stays empty.
        if (isNetworkAvailable()) {
            new WallpaperFetchTask().execute();
        } else {
            Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                backButton.startAnimation(myFadeInAnimation);
                // finish() is called right away, so the fade animation may not play out before the
                // activity closes.
                finish();
            }
        });

        // Each more-data callback stores the page number in the shared field before starting a new
        // task, which reads it in doInBackground.
        gridView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                pageNumber = page;
                new WallpaperFetchTask().execute();
            }
        });

    }


    public class WallpaperAdapter extends BaseAdapter {

        Activity activity;
        public ArrayList<HashMap<String, String>> wallpapers;

        /**
         * Creates the list on first use, then appends and calls notifyDataSetChanged so the grid
         * redraws with the new rows.
         */
        public void addWallpapers(ArrayList<HashMap<String, String>> wallpaperList) {
            if (wallpapers == null) {
                wallpapers = new ArrayList<HashMap<String, String>>();
            }
            wallpapers.addAll(wallpaperList);
            notifyDataSetChanged();
        }

        /**
         * Keeps the passed list itself, so the first fetch's result list becomes the adapter's
         * backing list, which addWallpapers later grows.
         */
        public WallpaperAdapter(Activity activity, ArrayList<HashMap<String, String>> wallpapers) {
            this.activity = activity;
            this.wallpapers = wallpapers;
        }

        public int getCount() {
            return wallpapers.size();
        }

        public Object getItem(int position) {
            return wallpapers.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycled rows reuse the holder stored in their tag, and the image and click listener are
         * rebound on every call, so a recycled tile always shows and opens the wallpaper at its
         * current position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = activity.getLayoutInflater();

            final ViewHolder view;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.single_wallpaper, null);
                view = new ViewHolder();
                view.image = (ImageView) convertView.findViewById(R.id.imageView);
                view.idText = (TextView) convertView.findViewById(R.id.textViewWallpaperId);
                convertView.setTag(view);
            } else {
                view = (ViewHolder) convertView.getTag();
            }

            // Loads the small image variant, showing the placeholder drawable until it arrives.
            Picasso.with(getApplicationContext()).load(wallpapers.get(position).get("urlS")).placeholder(R.drawable.placeholder).into(view.image);
            view.idText.setText(wallpapers.get(position).get("wallpaperId"));

            view.image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Intent intent = new Intent(getApplicationContext(), Wallpaper.class);
                    intent.putExtra("wallpaperId", wallpapers.get(position).get("wallpaperId"));
                    // The full-size URL is passed on while the grid itself shows only the small
                    // one.
                    intent.putExtra("url", wallpapers.get(position).get("urlF"));
                    startActivity(intent);

                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            });

            return convertView;
        }

        private class ViewHolder {
            private ImageView image;
            private TextView idText;
        }
    }


    /**
     * One instance serves one page: its own result and list are filled in the background and read
     * back on the main thread in onPostExecute.
     */
    class WallpaperFetchTask extends AsyncTask<String, String, String> {

        /**
         * Holds this page's items as maps with the keys wallpaperId, urlF and urlS, which the
         * adapter reads back.
         */
        ArrayList<HashMap<String, String>> wallpapers = new ArrayList<>();

        /**
         * 0 until the response is parsed; 1 means the server returned a wallpaper list and -1
         * means a network or JSON error.
         */
        int result = 0;

        @Override
        protected String doInBackground(String... arg0) {

            try {

                JSONObject inputObject = new JSONObject();

                // accumulate on a key not yet present just stores the value, so the body is a flat
                // object such as {"user_id":"","category_id":"7","page_number":0}.
                inputObject.accumulate("user_id", userId);
                inputObject.accumulate("category_id", categoryId);
                inputObject.accumulate("page_number", pageNumber);

                String inputString = inputObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://backend.example/gallery/a_get_category.php");

                String json = "";

                httpPost.setEntity(new StringEntity(inputString, "utf-8"));

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);

                InputStream in = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("utf-8")), 8);

                StringBuilder sb = new StringBuilder();
                String line = null;

                // readLine strips the line breaks, which a JSON document does not need to parse.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                json = sb.toString();

                in.close();

                JSONObject jObject = new JSONObject(json);

                // A missing result key throws JSONException and so also ends with -1.
                result = jObject.getInt("result");

                // Any result other than 1 leaves the list empty; a value that is neither 1 nor -1
                // makes onPostExecute do nothing.
                if (result == 1) {

                    JSONArray jArray = jObject.getJSONArray("wallpapers");

                    for (int i = 0; i < jArray.length(); i++) {

                        JSONObject object = jArray.getJSONObject(i);

                        // getString throws if an entry lacks one of these keys, which turns the
                        // whole page into an error rather than skipping that item.
                        String wallpaperId = object.getString("wallpaper_id");
                        String urlF = object.getString("url_f");
                        String urlS = object.getString("url_s");

                        HashMap<String, String> item = new HashMap<>();
                        item.put("wallpaperId", wallpaperId);
                        item.put("urlF", urlF);
                        item.put("urlS", urlS);

                        wallpapers.add(item);

                    }
                }

            } catch (JSONException e1) {
                result = -1;
            } catch (IOException e2) {
                result = -1;
            }

            // The return value is unused; onPostExecute reads the result field instead.
            return null;
        }


        @Override
        protected void onPostExecute(String arg) {

            if (result == 1) {

                // Setting this flag makes the dot runnable stop at its next tick.
                loaded = true;

                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }

                // The first successful page creates and installs the adapter; every later page is
                // appended so the scroll position is kept.
                if (adapter == null) {
                    adapter = new WallpaperAdapter(Category.this, wallpapers);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.addWallpapers(wallpapers);
                }
            } else if (result == -1) {
                // Hides the loading area on error but leaves any rows already shown in place.
                findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
            }

        }
    }


}
