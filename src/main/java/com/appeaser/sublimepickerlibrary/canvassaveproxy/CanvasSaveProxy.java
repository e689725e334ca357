/*
 * Abstracts saving a Canvas's state and checking which Canvas an implementation wraps.
 */
package com.appeaser.sublimepickerlibrary.canvassaveproxy;

import android.graphics.Canvas;

public interface CanvasSaveProxy {
    int save();
    boolean isFor(Canvas canvas);
}
