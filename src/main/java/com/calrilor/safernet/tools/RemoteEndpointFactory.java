/*
 * Static factory for the app's server-facing objects: each call builds a fresh endpoint or MDM
 * controller around the given context, while lookup ignores its context and returns a new command
 * executor service binder.
 */
package com.calrilor.safernet.tools;

import android.content.Context;

import com.calrilor.safernet.SafernetCommandExecutorService;

/**
 * Gives the app's server endpoints and its command executor.
 */
public class RemoteEndpointFactory {

    public static IRemoteEndpoint create(Context context) {
        return new RemoteEndpoint(context);
    }

    public static IRemoteMdmController createMdmController(Context context) {
        return new RemoteMdmController(context);
    }

    public static ICommandExecutor lookup(Context context) {
        return new SafernetCommandExecutorService.CommandExecutorServiceBinder();
    }
}
