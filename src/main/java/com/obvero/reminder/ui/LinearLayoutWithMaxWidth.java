/*
 * Lays out like a LinearLayout but, before each measure pass, hands one seventh of the available
 * width to WeekButton.setSuggestedWidth.
 */
package com.obvero.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutWithMaxWidth extends LinearLayout {

    public LinearLayoutWithMaxWidth(Context context) {
        super(context);
    }

    public LinearLayoutWithMaxWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutWithMaxWidth(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // One slot per weekday: a width spec of 700 px gives 100.
        WeekButton.setSuggestedWidth(MeasureSpec.getSize(widthMeasureSpec) / 7);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
