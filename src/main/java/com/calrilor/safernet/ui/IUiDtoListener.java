package com.calrilor.safernet.ui;

/**
 * Told the object once a change to it went through.
 */
public interface IUiDtoListener<T> {
    void onChanged(T dto);
}
