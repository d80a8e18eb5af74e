/*
 * Holds the custom permission name as a string constant for code use.
 */
package com.ralnonia.healthcare;

public final class Manifest {
  public static final class permission {
    public static final String GetuiService = "getui.permission.GetuiService";
  }
}
