/*
 * Quick Settings tile that opens ReminderActivity with the extra view set to 0, which the code
 * marks as the misc position. onStartListening sets the tile to active each time it becomes
 * visible.
 */
package com.obvero.reminder.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.obvero.reminder.ReminderActivity;

import app.contacts.ReminderTools;

public class QuickAddMiscTileService extends TileService
{
    @Override
    public void onClick()
    {
        super.onClick();

        final int REQUEST_CODE = 1;

        Intent intent = new Intent(this, ReminderActivity.class);
        intent.putExtra("view", 0); //position 0 is for misc
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Android 14 and later need the PendingIntent overload of startActivityAndCollapse, since
        // the Intent overload is unsupported for apps targeting that level.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            startActivityAndCollapse(intent);
        }
        else
        {
            PendingIntent pendingIntent;
            int flags = ReminderTools.getMutableFlag();
            // All quick-add tiles request code 1 for ReminderActivity, so their PendingIntents
            // match. FLAG_UPDATE_CURRENT overwrites the stored extras so that view 0 from this
            // tile is delivered.
            flags = flags | PendingIntent.FLAG_UPDATE_CURRENT;
            pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE, intent, flags);
            startActivityAndCollapse(pendingIntent);
        }
    }

    @Override
    public void onStartListening()
    {
        super.onStartListening();

        Tile tile = this.getQsTile();
        tile.setState(Tile.STATE_ACTIVE);
        tile.updateTile();
    }
}
