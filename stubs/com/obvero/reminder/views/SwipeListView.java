package com.obvero.reminder.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import swipe.SwipeListViewListener;

/**
 * Stand-in for the 47deg SwipeListView, which is not served and which the app keeps in its own
 * package. A row is a frame whose top child is the front view and the child below it the back
 * view: a horizontal swipe to the left slides the front view aside to show the back view, one to
 * the right slides it back. A tap on a row goes to the SwipeListViewListener.
 */
public class SwipeListView extends ListView {

    private SwipeListViewListener listener;
    private float downX;
    private float downY;
    private final int touchSlop;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListViewListener(SwipeListViewListener swipeListener) {
        listener = swipeListener;
        setOnItemClickListener((parent, view, position, id) -> listener.onItemClick(position));
    }

    /**
     * Shows the back view of the row at the position; the row must be on screen.
     */
    public void openItem(int position) {
        slide(getChildAt(position - getFirstVisiblePosition()), true);
    }

    private void slide(View row, boolean open) {
        ViewGroup frame = (ViewGroup) row;
        View front = frame.getChildAt(frame.getChildCount() - 1);
        View back = frame.getChildAt(frame.getChildCount() - 2);
        front.setTranslationX(open ? -back.getWidth() : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = Math.abs(event.getX() - downX);
            if (dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - downX;
        if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > touchSlop) {
            int position = pointToPosition((int) downX, (int) downY);
            if (position != INVALID_POSITION) {
                slide(getChildAt(position - getFirstVisiblePosition()), dx < 0);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
