/*
 * Hides the bottom sheet when a touch goes down outside it while it is expanded or collapsed. The
 * touch is then passed on to the normal sheet handling.
 */
package com.obvero.reminder.bottomsheetdialogs;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class AutoCloseBottomSheetBehavior extends BottomSheetBehavior<View> {

    public AutoCloseBottomSheetBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent,
                                         @NonNull View child,
                                         @NonNull MotionEvent event)
    {
        // Hide the sheet when the user touches outside of it
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only a visible sheet is hidden. Other states, such as dragging or settling, are left
            // alone.
            if (getState() == STATE_EXPANDED || getState() == STATE_COLLAPSED) {
                Rect outRect = new Rect();
                child.getGlobalVisibleRect(outRect);

                // Raw coordinates are compared with the sheet's global visible rectangle, because
                // both are in screen space. Local event coordinates would be relative to the
                // parent instead.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        }

        // Hiding does not consume the touch, so dragging and intercepting still follow the base
        // behavior.
        return super.onInterceptTouchEvent(parent, child, event);
    }
}
