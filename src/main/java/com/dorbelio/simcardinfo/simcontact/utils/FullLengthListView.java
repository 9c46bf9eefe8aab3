/*
 * Replaces the list's height limit on every measure, so the list grows to fit all its rows and its
 * parent does the scrolling.
 */
package com.dorbelio.simcardinfo.simcontact.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that sits inside a scrolling page: it measures itself to the full height of its rows
 * instead of scrolling on its own.
 */
public class FullLengthListView extends ListView {

    public FullLengthListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the mode in the top two bits, so the largest size it can carry is
        // MAX_VALUE shifted right by 2. AT_MOST with that size lets the list take the height of
        // all its rows.
        int fullHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, fullHeightSpec);
    }
}
