package com.calrilor.safernet.tools;

import android.content.Context;

import com.calrilor.safernet.SafernetCommandExecutorService;

/**
 * Hands commands to the app's command service.
 */
public interface ICommandExecutor {

    /**
     * Makes sure the service runs, then reports true; a failure means no command can be taken.
     */
    void createIfNotExist(Context context, IResponseHandler<Boolean> handler);

    /**
     * Runs the command in the service; the handler, when given, hears when it was handed over.
     */
    void execute(SafernetCommandExecutorService.CommandType type, IResponseHandler<Void> handler);
}
