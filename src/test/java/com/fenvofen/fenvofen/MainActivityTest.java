/*
 * Checks the launch path: MainActivity passes the category id and name from its string resources
 * to Category and finishes at once. The test then opens Category with that same intent and waits
 * until the backend's first page for category 1 fills the grid.
 */
package com.fenvofen.fenvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // The start: MainActivity opens the configured category, which the backend stand-in serves
    @Test
    public void startOpensTheCategory() throws Exception {
        TestSupport.setUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Category.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("categoryId"));
        assertEquals("Nature", intent.getStringExtra("category"));
        // isFinishing is already true because onCreate calls finish() right after starting
        // Category.
        assertTrue(main.isFinishing());

        final Category category = Robolectric.buildActivity(Category.class, intent).setup().get();
        assertEquals("Nature", ((TextView) category.findViewById(R.id.textViewTop)).getText().toString());
        final GridView grid = category.findViewById(R.id.gridView);
        // until() fails with "timed out" if no item arrives within 400 rounds.
        TestSupport.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
    }
}
