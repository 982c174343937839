/*
 * A RecyclerView that scales each vertical fling speed to 70 percent before the usual fling
 * handling.
 */
package com.lorranix.ngplayer.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class SlowerRecyclerView extends RecyclerView {

    public SlowerRecyclerView(Context context) {
        super(context);
    }

    public SlowerRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlowerRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // scale down the vertical fling velocity
    @Override
    public boolean fling(int velocityX, int velocityY) {
        // The cast truncates: 1000 becomes 700, -15 becomes -10. The horizontal speed is
        // unchanged.
        return super.fling(velocityX, (int) (velocityY * 0.7));
    }
}
