package com.calrilor.safernet.tools.evt;

/**
 * An app-wide event that StateSender hands to its listeners.
 */
public class Event {

    public enum Type {
        LOGOUT, NONETWORK
    }

    public final Type type;

    public Event(Type type) {
        this.type = type;
    }
}
