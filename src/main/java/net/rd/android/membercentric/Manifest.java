package net.rd.android.membercentric;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Prefixed with APPLICATION_ID, not with the package name of this class.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "net.rd.android.membercentric.dri.permission.C2D_MESSAGE";
  }
}
