/*
 * Holds the custom permission name string used for push notification messages.
 */
package com.calrilor.safernet;

public final class Manifest {
  public static final class permission {
    /**
     * To use push notifications.
     */
    public static final String C2D_MESSAGE = "com.calrilor.safernet.permission.C2D_MESSAGE";
  }
}
