/*
 * Turns the system screen-on and screen-off broadcasts into SCREEN_ON and SCREEN_OFF commands for
 * the command service; any other action is ignored.
 */
package com.calrilor.safernet.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrilor.safernet.SafernetCommandExecutorService.CommandType;
import com.calrilor.safernet.tools.RemoteEndpointFactory;

/**
 * Registered by SafernetCommandExecutorService while it runs; tells it when the screen goes on or
 * off.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CommandType type;
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
            type = CommandType.SCREEN_ON;
        else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            type = CommandType.SCREEN_OFF;
        else
            return;
        // No handler is passed, and no createIfNotExist call comes first as in BootReceiver.
        RemoteEndpointFactory.lookup(context).execute(type, null);
    }
}
