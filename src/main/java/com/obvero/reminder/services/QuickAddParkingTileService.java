/*
 * Quick Settings tile that opens ReminderActivity in a new task with the extra view set to 1 and
 * collapses the panel. onStartListening marks the tile active whenever it is shown.
 */
package com.obvero.reminder.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.obvero.reminder.ReminderActivity;

import app.contacts.ReminderTools;

public class QuickAddParkingTileService extends TileService
{
    @Override
    public void onClick()
    {
        super.onClick();

        final int REQUEST_CODE = 1;

        Intent intent = new Intent(this, ReminderActivity.class);
        intent.putExtra("view", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Android 14 and later require the PendingIntent overload of startActivityAndCollapse for
        // apps targeting that level; older versions take the Intent directly.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            startActivityAndCollapse(intent);
        }
        else
        {
            PendingIntent pendingIntent;
            int flags = ReminderTools.getMutableFlag();
            // Request code 1 and the same activity are shared by every quick-add tile, so their
            // PendingIntents match. FLAG_UPDATE_CURRENT swaps in this tile's view value of 1.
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
