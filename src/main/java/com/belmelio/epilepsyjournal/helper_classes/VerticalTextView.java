/*
 * A TextView that measures and draws its text turned a quarter turn counter-clockwise.
 */
package com.belmelio.epilepsyjournal.helper_classes;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView drawn turned 90 degrees counter-clockwise, reading bottom to top, as used for an
 * axis label.
 */
public class VerticalTextView extends AppCompatTextView {

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Lays the text out as if unrotated by passing the height spec as width, then swaps the
        // results: a label measuring 120 by 30 reports 30 by 120.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Moves the origin to the bottom-left and rotates by -90, so the text runs upward; padding
        // then applies in the rotated frame.
        canvas.translate(0, getHeight());
        canvas.rotate(-90);
        canvas.translate(getCompoundPaddingLeft(), getCompoundPaddingTop());
        getPaint().setColor(getCurrentTextColor());
        getPaint().drawableState = getDrawableState();
        getLayout().draw(canvas);
        canvas.restore();
    }
}
