/*
 * Drives the Category screen under Robolectric against the local backend that TestSupport starts.
 * Each test opens the screen with a category id and name in its intent, runs the paused background
 * tasks and the main looper through TestSupport.until or settle, and then checks the grid's
 * adapter, the loading row and the latest toast. The tests expect category 1 to hold 30
 * wallpapers, served in pages of 12, 12 and 6, and category 2 to hold 5.
 */
package com.fenvofen.fenvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    /**
     * TestSupport.setUp installs a fresh paused executor for AsyncTask work, so no task queued by
     * an earlier test can run here. It starts the backend only if nothing already answers on its
     * port.
     */
    @Before
    public void startBackend() throws Exception {
        TestSupport.setUp();
    }

    /**
     * setup() runs create, start and resume, so the screen's first page request is queued but does
     * not run until the test calls until() or settle().
     */
    private static Category open(String categoryId, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Category.class);
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("category", name);
        return Robolectric.buildActivity(Category.class, intent).setup().get();
    }

    /**
     * Adapter items are HashMaps, and the id is read under the key "wallpaperId", so these checks
     * depend on that key.
     */
    private static String idAt(GridView grid, int position) {
        return ((HashMap<?, ?>) grid.getAdapter().getItem(position)).get("wallpaperId").toString();
    }

    @Test
    public void browseShowsTheCategorysFirstPage() throws Exception {
        Category category = open("2", "City");
        final GridView grid = category.findViewById(R.id.gridView);
        assertEquals("City", ((TextView) category.findViewById(R.id.textViewTop)).getText().toString());
        assertEquals(View.VISIBLE, category.findViewById(R.id.linearLayoutLoading).getVisibility());

        // until() throws "timed out" if the adapter is still null after 400 rounds of about 50 ms
        // each.
        TestSupport.until(() -> grid.getAdapter() != null);
        assertEquals(View.GONE, category.findViewById(R.id.linearLayoutLoading).getVisibility());
        assertEquals(5, grid.getAdapter().getCount());
        final View first = grid.getChildAt(0);
        assertEquals("201", ((TextView) first.findViewById(R.id.textViewWallpaperId)).getText().toString());
        // The thumbnail is the stand-in's small image (90 x 160), not the placeholder
        TestSupport.until(() -> ((ImageView) first.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) first.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth() == 90);
    }

    @Test
    public void scrollingToTheEndAppendsEachPageOnce() throws Exception {
        Category category = open("1", "Nature");
        final GridView grid = category.findViewById(R.id.gridView);
        TestSupport.until(() -> grid.getAdapter() != null);
        assertEquals(12, grid.getAdapter().getCount());

        // Selecting the last item brings the visible range within the listener's threshold of the
        // end, so exactly one more page is asked for. The count goes from 12 to 24, then from 24
        // to 30, because the third page holds only 6.
        for (final int expected : new int[]{24, 30}) {
            grid.setSelection(grid.getAdapter().getCount() - 1);
            TestSupport.until(() -> grid.getAdapter().getCount() == expected);
        }
        // Past the last page nothing more is asked for
        grid.setSelection(29);
        // Selecting item 29 asks for one more page, which comes back empty. The listener then
        // stays in its loading state because the item count never grows. Two settle rounds give
        // both that request and its delivery time to run before the count is checked.
        TestSupport.settle();
        TestSupport.settle();
        assertEquals(30, grid.getAdapter().getCount());
        // Ids 101 to 130 in order, with no repeats, show that no page was appended twice or out of
        // order.
        for (int i = 0; i < 30; i++) {
            assertEquals(String.valueOf(101 + i), idAt(grid, i));
        }
    }

    @Test
    public void withoutNetworkItSaysSoAndKeepsLoading() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the screen sees no connection, so it shows the toast and
        // skips the fetch.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Category category = open("2", "City");

        // The toast is already shown during setup(), before any background task has run.
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        TestSupport.settle();
        // Advancing the looper by 900 ms moves the loading animation along. The adapter stays null
        // because nothing was ever fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(((GridView) category.findViewById(R.id.gridView)).getAdapter());
        assertEquals("\u2022", ((TextView) category.findViewById(R.id.textViewLoading1)).getText().toString());
    }

    @Test
    public void aFailedFetchSaysSoAndStopsLoading() throws Exception {
        // stopBackend kills the backend process and clears its started flag, so the fetch fails
        // with no server listening. The next test's setUp starts the backend again.
        TestSupport.stopBackend();
        Category category = open("2", "City");
        TestSupport.settle();
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, category.findViewById(R.id.linearLayoutLoading).getVisibility());
    }

    @Test
    public void anUnknownCategoryShowsNothing() {
        // For an id it does not know, the backend answers {"result":0}. The screen then sets no
        // adapter and, unlike after a failed fetch, keeps the loading row visible.
        Category category = open("99", "None");
        TestSupport.settle();
        assertNull(((GridView) category.findViewById(R.id.gridView)).getAdapter());
        assertEquals(View.VISIBLE, category.findViewById(R.id.linearLayoutLoading).getVisibility());
    }

    @Test
    public void backButtonFinishes() {
        Category category = open("2", "City");
        category.findViewById(R.id.imageButtonBack).performClick();
        assertTrue(category.isFinishing());
    }

    @Test
    public void tappingAThumbnailOpensThatWallpaper() throws Exception {
        Category category = open("2", "City");
        final GridView grid = category.findViewById(R.id.gridView);
        TestSupport.until(() -> grid.getAdapter() != null);
        // Child 1 is the second item, which in category 2 is wallpaper 202.
        grid.getChildAt(1).findViewById(R.id.imageView).performClick();

        // The started intent carries the item's id and its full-size url_f address from the page
        // reply.
        Intent intent = shadowOf(category).getNextStartedActivity();
        assertEquals(Wallpaper.class.getName(), intent.getComponent().getClassName());
        assertEquals("202", intent.getStringExtra("wallpaperId"));
        assertEquals("http://api.example/images/202_f.png", intent.getStringExtra("url"));
    }
}
