/*
 * Provides a list row layout that acts as a Checkable. Its checked flag is mirrored into every
 * Checkable descendant and shown as a highlight foreground on a child FrameLayout with id
 * flSelector. The descendants are collected once, when the layout finishes inflating from XML, so
 * views added later are not updated and an instance built in code keeps an empty list.
 */
package com.obvero.reminder.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obvero.reminder.R;

import java.util.ArrayList;
import java.util.List;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private boolean isChecked;
    /**
     * Created in initialise, so it is never null, and filled by findCheckableChildren during
     * onFinishInflate.
     */
    private List<Checkable> checkableViews;

    public CheckableLinearLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initialise(attrs);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise(attrs);
    }

    public CheckableLinearLayout(Context context, int defaultView) {
        super(context);
        initialise(null);
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change updates the children and the foreground, so repeated calls with the
        // same value do nothing.
        if(checked != isChecked) {
            isChecked = checked;

            // Set the checked state of the contained Checkable views
            for(Checkable c: checkableViews) {
                c.setChecked(isChecked);
            }

            // Highlight the current view
            FrameLayout fl = (FrameLayout) findViewById(R.id.flSelector);
            Drawable selectable = this.getResources().getDrawable(R.drawable.list_pressed_holo_light);
            fl.setForeground( isChecked? selectable : null );
        }
    }

    @Override
    public void toggle() {
        // setChecked already passes the flipped state to the children, because toggling always
        // changes it.
        setChecked( !isChecked );

        // Keep the contained Checkable views in step with this row's checked state
        for(Checkable c: checkableViews) {
            c.setChecked(isChecked);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final int childCount = this.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            findCheckableChildren( this.getChildAt(i) );
        }
    }

    private void initialise(AttributeSet attrs) {
        isChecked = false;
        checkableViews = new ArrayList<Checkable>(5);
    }


    private void findCheckableChildren(View v) {
        if (v instanceof Checkable) {
            checkableViews.add((Checkable) v);
        }

        // A Checkable ViewGroup is added itself and its children are still searched, so nested
        // checkables are all collected.
        if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) v;
            final int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                findCheckableChildren( vg.getChildAt(i) );
            }
        }
    }
}
