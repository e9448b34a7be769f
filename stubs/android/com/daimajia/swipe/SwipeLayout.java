/*
 * Stand-in for the SwipeLayout library, which no registry serves: a FrameLayout whose first child
 * (the row's flag button) lies under the row itself. It does not swipe, so the show mode and drag
 * edge that the adapter sets have nothing to act on.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    public enum ShowMode { LayDown, PullOut }

    public enum DragEdge { Left, Right, Top, Bottom }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowMode(ShowMode showMode) {
    }

    public void setDragEdge(DragEdge dragEdge) {
    }
}
