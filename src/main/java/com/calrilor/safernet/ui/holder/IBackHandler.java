package com.calrilor.safernet.ui.holder;

/**
 * A screen part that gets the first chance at Back; true means it handled it.
 */
public interface IBackHandler {
    boolean onBackPressed();
}
