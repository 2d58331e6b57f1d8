/*
 * Holds process-wide logging switches and a log file path as volatile statics, so a write from one
 * thread is seen by others.
 */
package com.huawei.hicloud.client.util;

public class LogHelper
{
  public static volatile boolean isFileLogOpen = false;
  public static volatile boolean isLogOpen = true;
  public static volatile String logFilePah = "/storage/sdcard0/photoshare_log.txt";
}
