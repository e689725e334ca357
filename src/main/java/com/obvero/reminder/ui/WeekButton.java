/*
 * A ToggleButton that measures itself square wherever the parent's measure specs allow it.
 */
package com.obvero.reminder.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class WeekButton extends ToggleButton {

    public WeekButton(Context context) {
        super(context);
    }

    public WeekButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeekButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static void setSuggestedWidth(int w) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width;
        int height;

        height = getMeasuredHeight();
        width = getMeasuredWidth();

        // Make the button square using the smaller side
        if(width > 0 && height > 0) {
            if(width < height) {
                if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                    height = width;
                }
            } else if(height < width){
                if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                    width = height;
                }
            }
        }

        setMeasuredDimension(width, height);
    }
}
