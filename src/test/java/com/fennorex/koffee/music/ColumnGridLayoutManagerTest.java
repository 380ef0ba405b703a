package com.fennorex.koffee.music;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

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
    private static ColumnGridLayoutManager attach(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.layout(0, 0, width, 100);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        return layoutManager;
    }

    @Test
    public void spanCountFitsWidthOnLargeScreen() {
        assertEquals(4, attach(1600).getSpanCount());

        ColumnGridLayoutManager laidOutLater = attach(0);
        assertEquals(3, laidOutLater.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, laidOutLater.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-normal-land-mdpi")
    public void normalScreenKeepsPreferredCount() {
        assertEquals(3, attach(1600).getSpanCount());
    }
}
