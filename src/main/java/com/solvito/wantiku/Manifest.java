/*
 * Declares one custom permission-name string, prefixed with the application ID.
 */
package com.solvito.wantiku;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.solvito.WNKCJkuaijizc.permission.JPUSH_MESSAGE";
  }
}
