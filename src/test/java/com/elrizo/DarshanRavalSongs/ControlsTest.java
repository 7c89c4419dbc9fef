/*
 * Checks, under Robolectric, how ColumnGridLayoutManager picks its column count from the
 * RecyclerView's laid-out width and the screen orientation, and that CustomCheckboxPreference lets
 * its title wrap. Each test builds its views inside a plain Activity whose root FrameLayout is
 * made in setUp. Layout only happens when the main looper is idled, so the tests control whether
 * the manager sees a measured width or a width of zero.
 */
package com.elrizo.DarshanRavalSongs;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        // Runs the pending layout of the new content view, so each test starts from a laid-out
        // window.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a RecyclerView of the given width to the window; the layout pass has not run yet. */
    private RecyclerView attach(int widthPx, RecyclerView.LayoutManager layoutManager) {
        RecyclerView recyclerView = new RecyclerView(activity);
        if (layoutManager != null) recyclerView.setLayoutManager(layoutManager);
        // The width is in pixels and fixed by the caller; the height of 100 plays no part in the
        // column count.
        root.addView(recyclerView, new FrameLayout.LayoutParams(widthPx, 100));
        return recyclerView;
    }

    /** Attached and laid out first, then given a two-column manager, so the count is computed at once. */
    private int spanCountForLaidOutView(int widthPx) {
        RecyclerView recyclerView = attach(widthPx, null);
        // Idling runs the layout pass, which the next line checks by comparing the measured width
        // with the requested one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(widthPx, recyclerView.getWidth());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitKeepsRequestedColumns() {
        // At 2880 px the landscape rule would give 3 columns, so keeping 2 shows the count is left
        // alone in portrait.
        assertEquals(2, spanCountForLaidOutView(2880));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapePicksColumnsWhoseTileWidthIsClosestToScreenWidthOverRequest() {
        // With mdpi one dp is one pixel, so the screen width the manager divides is exactly 1920.
        assertEquals(1920, RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels);
        // Target 1920 / 2 = 960: 1800 px keeps 2 (900 beats 600), 2880 px needs 3, 10560 px needs 2 + 9.
        assertEquals(2, spanCountForLaidOutView(1800));
        assertEquals(3, spanCountForLaidOutView(2880));
        assertEquals(11, spanCountForLaidOutView(10560));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void attachedBeforeLayoutKeepsRequestUntilFirstLayoutThenRecomputes() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        RecyclerView recyclerView = attach(2880, manager);
        // Before any layout the width is zero, and the manager reports the two columns it was
        // asked for.
        assertEquals(0, recyclerView.getWidth());
        assertEquals(2, manager.getSpanCount());

        // The first layout pass supplies the 2880 px width, and 2880 / 3 = 960 matches the 1920 /
        // 2 target, so the count becomes 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void checkboxPreferenceLetsTitleWrap() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
        preference.setTitle("A rather long preference title that should wrap onto more lines");
        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // Starting single-line means the assertions below can only pass if binding changed the
        // title.
        title.setSingleLine(true);
        row.addView(title);

        // The holder wraps the row, so binding finds the TextView through its android.R.id.title
        // id.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertFalse(title.isSingleLine());
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
