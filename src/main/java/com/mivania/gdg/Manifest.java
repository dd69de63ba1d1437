package com.mivania.gdg;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * The C2D_MESSAGE permission string uses the application id as its prefix.
   */
  public static final class permission {
    public static final String C2D_MESSAGE="com.mivania.gdg.permission.C2D_MESSAGE";
  }
}
