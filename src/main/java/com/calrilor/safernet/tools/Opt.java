package com.calrilor.safernet.tools;

/**
 * A mutable holder, for a value that callbacks share and update.
 */
public class Opt<T> {

    private T value;

    private Opt(T value) {
        this.value = value;
    }

    public static <T> Opt<T> of(T value) {
        return new Opt<>(value);
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
