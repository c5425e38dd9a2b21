package com.calrilor.safernet.tools;

/**
 * A request that failed on the way: no network, or no usable answer. message is what callers
 * show; it replaces the message of the wrapped cause.
 */
public class ConnectionException extends Exception {

    public String message;

    public ConnectionException() {
    }

    public ConnectionException(Exception cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        return message != null ? message : super.getMessage();
    }
}
