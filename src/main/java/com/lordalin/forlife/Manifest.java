/*
 * Holds the app's signature-level permission name for cloud-to-device messaging.
 */
package com.lordalin.forlife;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.lordalin.forlife.permission.C2D_MESSAGE";
  }
}
