/*
 * A RecyclerView that drops its adapter each time it is detached from the window, and otherwise
 * passes the three standard view constructors straight through.
 */
package com.ixlerel.dev2092.app59576;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes the adapter and has the view remove and recycle the item
        // views it still holds.
        swapAdapter(null, true);
    }

}
