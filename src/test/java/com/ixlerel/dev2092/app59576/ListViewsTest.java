package com.ixlerel.dev2092.app59576;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** ColumnGridLayoutManager and DetachingRecyclerView in a laid-out activity. */
@RunWith(RobolectricTestRunner.class)
public class ListViewsTest {

    /** Lays out the list in a new activity, twice as wide as the window when wide is set. */
    private static void layOut(RecyclerView list, boolean wide) {
        Activity activity = (Activity) list.getContext();
        int width = wide ? 2 * activity.getResources().getDisplayMetrics().widthPixels : ViewGroup.LayoutParams.MATCH_PARENT;
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(list, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int spanCountOnWideList() {
        RecyclerView list = new RecyclerView(Robolectric.buildActivity(Activity.class).setup().get());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(list.getContext(), 3);
        list.setLayoutManager(manager);
        layOut(list, true);
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp-large-xhdpi")
    public void largeScreenKeepsWindowColumnWidth() {
        // window 1200 px over 3 columns: 400 px; the 2400 px list fits 6 such columns
        assertEquals(6, spanCountOnWideList());
    }

    @Test
    @Config(qualifiers = "small")
    public void smallScreenKeepsInitialSpanCount() {
        assertEquals(3, spanCountOnWideList());
    }

    @Test
    public void detachedListHoldsNoAdapter() {
        DetachingRecyclerView list = new DetachingRecyclerView(Robolectric.buildActivity(Activity.class).setup().get());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        layOut(list, false);
        assertEquals(4, list.getChildCount());

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
