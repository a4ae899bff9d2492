package com.altarel.realtimes;

/**
 * Provide a static SDK version info
 */
public class VersionInfo {
  /**
   * This is sent to the player as the "SDK_VERSION" extra and logged when a story is played.
   */
  public static final String SDK_VERSION = "4.2.0";
  private VersionInfo(){
  }
}
