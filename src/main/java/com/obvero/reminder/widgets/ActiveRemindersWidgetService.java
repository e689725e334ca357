/*
 * Hands the widget host a new ActiveRemindersRemoteViewFactory, built on the application context,
 * for each adapter request.
 */
package com.obvero.reminder.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ActiveRemindersWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        return new ActiveRemindersRemoteViewFactory(this.getApplicationContext(), intent);
    }
}
