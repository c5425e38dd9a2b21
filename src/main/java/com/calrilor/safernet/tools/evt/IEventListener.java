/*
 * One-method callback that receives an Event and reads its type.
 */
package com.calrilor.safernet.tools.evt;

public interface IEventListener {
    void onEvent(Event event);
}
