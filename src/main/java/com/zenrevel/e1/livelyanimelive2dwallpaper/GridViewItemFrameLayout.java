/*
 * A grid cell whose height follows its width. A parent offering exactly 120 px of width yields a
 * 120 × 120 cell.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GridViewItemFrameLayout extends FrameLayout {

    /**
     * This is the constructor that inflating from XML uses. There is no context-only constructor,
     * so creating the view in code requires an AttributeSet argument.
     */
    public GridViewItemFrameLayout(final Context context, final AttributeSet attrs) {
        super(context,attrs);
    }

    // Measures with the width for both dimensions so grid items stay square
    @Override
    public void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public GridViewItemFrameLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
