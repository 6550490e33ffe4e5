/*
 * Checks how ColumnGridLayoutManager picks its span count from the RecyclerView's width and the
 * screen qualifiers, both when the width is known at attach time and when it only arrives with the
 * first layout.
 */
package com.weltatec.blackpinksongallnew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private RecyclerView attach(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        // The list is 1800 px wide; under mdpi a pixel is one dp.
        activity.setContentView(view, new ViewGroup.LayoutParams(width, 100));
        return view;
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h900dp-mdpi")
    public void tabletPicksColumnsCloseToTheBaseCardWidth() {
        RecyclerView laidOut = attach(1800);
        // Running the main looper lays the view out, so the width is known before the manager is
        // attached.
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(laidOut.getContext(), 2);
        laidOut.setLayoutManager(manager);
        assertEquals(3, manager.getSpanCount());

        // Zero width at attach: the count waits for the layout, then is recomputed.
        RecyclerView waiting = attach(1800);
        ColumnGridLayoutManager later = new ColumnGridLayoutManager(waiting.getContext(), 2);
        waiting.setLayoutManager(later);
        // Until layout, the constructor's count of 2 stands.
        assertEquals(2, later.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, later.getSpanCount());
    }

    @Test
    public void phoneKeepsTheDefaultCount() {
        RecyclerView view = attach(1800);
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
        view.setLayoutManager(manager);
        assertEquals(2, manager.getSpanCount());
    }
}
