/*
 * FloatingActionButton behaviour that slides the button off the bottom of the screen while content
 * scrolls down and brings it back when content scrolls up. It reacts only to vertical nested
 * scrolls reported through the CoordinatorLayout.
 */
package com.belmelio.epilepsyjournal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class Fab_FloatOnScroll extends FloatingActionButton.Behavior {

    /**
     * Constructor.
     * @param context The application context.
     * @param attrs The attributes.
     */
    public Fab_FloatOnScroll(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Only a purely vertical nested scroll is accepted; any other axes value is ignored.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, final FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Positive dyConsumed means the content scrolled down. Moving the button by its height
        // plus its bottom margin (for example 56 + 16 = 72 px) puts it just below the edge.
        if (dyConsumed > 0) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            int bottomMargin = params.bottomMargin;
            child.animate().translationY(child.getHeight()+bottomMargin).setInterpolator(new LinearInterpolator()).start();
        } else if (dyConsumed < 0) {
            child.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();
        }
    }
}
