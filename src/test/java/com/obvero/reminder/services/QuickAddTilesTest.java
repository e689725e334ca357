/*
 * Tests that each Quick Settings tile opens the editor for its own type, without a real System UI.
 * The tap helper fakes the system side: a dynamic proxy for IQSService records the PendingIntent
 * passed to startActivity. That proxy is wrapped in a Binder and handed to the service together
 * with a token binder, in the "service" and "token" extras that TileService reads when it is
 * bound. The test sends the recorded PendingIntent and checks the activity Robolectric records as
 * started.
 */
package com.obvero.reminder.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.TileService;

import com.obvero.reminder.ReminderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

/**
 * The Quick Settings tiles: the system binds each tile, a tap calls onClick, and the system starts
 * the PendingIntent the tile hands back; the editor opens for the tile's reminder type.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickAddTilesTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /** Binds the tile as System UI does and taps it; returns what the tile asks to start. */
    private PendingIntent tap(Class<? extends TileService> tileClass) {
        // A one-element array, because the lambda can only capture effectively final locals but
        // must hand a value back.
        PendingIntent[] started = new PendingIntent[1];
        IQSService systemUi = (IQSService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IQSService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startActivity")) {
                        // The PendingIntent is the second argument of startActivity; the first is
                        // the tile's token.
                        started[0] = (PendingIntent) args[1];
                    }
                    // Every other call is answered with a harmless default; returning null for a
                    // boolean method would fail when the result is unboxed.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        Bundle binders = new Bundle();
        binders.putBinder("service", new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // Returning the proxy here makes the interface lookup use it directly instead of
                // building a remote stub.
                return systemUi;
            }
        });
        binders.putBinder("token", new Binder());
        TileService tile = Robolectric.buildService(tileClass, new Intent().putExtras(binders)).create().bind().get();
        // Follows the system's order, where a tile is listening before it receives a tap.
        tile.onStartListening();
        tile.onClick();
        // Null if the tile never asked to start an activity; the caller's send() would then throw.
        return started[0];
    }

    @Test
    public void eachTileOpensTheEditorForItsType() throws PendingIntent.CanceledException {
        // Pairs of tile class and the "view" value its editor intent must carry.
        Object[][] tiles = {{QuickAddMiscTileService.class, 0}, {QuickAddParkingTileService.class, 1},
                {QuickAddPhoneTileService.class, 2}, {QuickAddBirthdayTileService.class, 5}};
        for (Object[] tile : tiles) {
            tap((Class<? extends TileService>) tile[0]).send();
            // Takes the intent off Robolectric's queue of started activities, so each loop pass
            // sees only its own tile's intent.
            Intent opened = shadowOf(context).getNextStartedActivity();
            assertEquals(ReminderActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(tile[1], opened.getIntExtra("view", -1));
        }
    }
}
