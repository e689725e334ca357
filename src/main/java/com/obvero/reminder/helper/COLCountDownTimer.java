/*
 * Extends the platform countdown timer with the id of the notification it belongs to, and keeps
 * the starting duration so it can be read back. Subclasses still supply onTick and onFinish.
 */
package com.obvero.reminder.helper;

import android.os.CountDownTimer;

public abstract class COLCountDownTimer extends CountDownTimer {

    private long notificationId;
    private final long mMillisInFuture;


    public COLCountDownTimer(long millisInFuture, long countDownInterval, long notificationId) {
        super(millisInFuture, countDownInterval);
        this.mMillisInFuture = millisInFuture;
        this.notificationId = notificationId;
    }

    public long getNotificationId() {
        return this.notificationId;
    }

    public long getMillisInFuture() {
        return this.mMillisInFuture;
    }

}
