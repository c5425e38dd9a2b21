package com.calrilor.safernet.tools;

/** Default implementation of {@link Utils.IFinder#convert}. */
public abstract  class IFinderDefaults {
    /**
     * Ignores both arguments and always returns null.
     */
    public static Object convert(Utils.IFinder finder, Object t) {
        return null;
    }
}
