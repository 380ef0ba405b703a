/*
 * Robolectric tests that a ColumnGridLayoutManager given a preferred count of 3 shows 4 spans on a
 * large landscape screen 1600dp wide, and keeps 3 on a normal-size screen. attach gives every grid
 * its own activity and sets the manager after an explicit layout, and spanCount reads the count
 * back through GridLayoutManager. A grid first laid out at width 0 only reaches 4 once the main
 * looper has run its queued tasks.
 */
package com.fennorex.koffee.music;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1600dp-h1200dp-large-land-mdpi")
public class ColumnGridLayoutManagerTest {

    /**
     * A grid with a preferred count of 3 in an activity's window, laid out before it is attached
     * when width is not 0.
     */
    private static RecyclerView attach(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        // Laying out before setLayoutManager means the manager meets a view whose width is already
        // known; with width 0 the count stays 3 until the looper is idled.
        recyclerView.layout(0, 0, width, 100);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(recyclerView);
        return recyclerView;
    }

    private static int spanCount(RecyclerView recyclerView) {
        return ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    public void spanCountFitsWidthOnLargeScreen() {
        RecyclerView laidOut = attach(1600);
        assertEquals(4, spanCount(laidOut));

        RecyclerView laidOutLater = attach(0);
        assertEquals(3, spanCount(laidOutLater));
        // Runs the tasks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, spanCount(laidOutLater));

        // Attached again, as when coming back from the back stack, each still starts from 3.
        for (RecyclerView recyclerView : new RecyclerView[] {laidOut, laidOutLater}) {
            Activity activity = (Activity) recyclerView.getContext();
            activity.setContentView(new View(activity));
            activity.setContentView(recyclerView);
            // No idle runs here, so this needs the count to be 4 as soon as setContentView
            // returns.
            assertEquals(4, spanCount(recyclerView));
        }
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-normal-land-mdpi")
    public void normalScreenKeepsPreferredCount() {
        // Same width and orientation as the class-level qualifiers, only a normal screen size, so
        // width alone does not raise the count.
        assertEquals(3, spanCount(attach(1600)));
    }
}
