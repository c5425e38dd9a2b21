package com.calrilor.safernet.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrilor.safernet.SafernetCommandExecutorService.CommandType;
import com.calrilor.safernet.tools.ICommandExecutor;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;

/**
 * Declared in the manifest; after the device boots it starts SafernetCommandExecutorService and
 * sends it BOOT, which restarts a VPN that was meant to be up.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            return;
        final ICommandExecutor executor = RemoteEndpointFactory.lookup(context);
        executor.createIfNotExist(context, new IResponseHandler<Boolean>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(Boolean response) {
                executor.execute(CommandType.BOOT, null);
            }

            @Override
            public void onFailure(int code, Throwable throwable) {
                Utils.log("BOOT", throwable);
            }
        });
    }
}
