/*
 * Wraps one Canvas and forwards save() to it. isFor compares by reference, so a caller can tell
 * whether this proxy wraps the exact canvas it is drawing to.
 */
package com.appeaser.sublimepickerlibrary.canvassaveproxy;

import android.graphics.Canvas;
import android.util.Log;

class AndroidPCanvasSaveProxy implements CanvasSaveProxy {
    /**
     * The log tag takes the interface's simple name, not this class's.
     */
    private static final String TAG = CanvasSaveProxy.class.getSimpleName();

    private final Canvas mCanvas;

    AndroidPCanvasSaveProxy(Canvas canvas) {
        Log.d(TAG, "New AndroidPCanvasSaveProxy");
        mCanvas = canvas;
    }

    @Override
    public boolean isFor(Canvas canvas) {
        return canvas == mCanvas;
    }

    @Override
    public int save() {
        return mCanvas.save();
    }
}
