package com.mivorio.dev137436.app343890;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * This class ensures the adapter of a {@link android.support.v7.widget.RecyclerView} is detached
 * when the view is detached from the view hierarchy.
 */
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
        // Clearing the adapter on detach lets the adapter and its views be released; passing true
        // removes and recycles the existing child views.
        swapAdapter(null, true);
    }
}
