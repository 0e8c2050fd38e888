/*
 * Writes error and debug entries to android.util.Log tagged with the caller's source file name and
 * prefixed "[method:line]"; the caller's details go into static fields first and formatMessage
 * reads them back.
 */
package com.elvavo;

import android.util.Log;

public class TraceLog {
  static int lineNumber;
  static String sourceFile,  methodName;

  private static String formatMessage(String msg){
    String strToReturn;
    if ("method_only".equals(msg))
    {
      msg = "";
    }
    strToReturn = new StringBuffer()
    .append("[")
      .append(methodName)
      .append(":")
      .append(lineNumber)
    .append("]")
    .append(msg)
    .toString();
    return strToReturn;
  }

  private static void captureCallerInfo(StackTraceElement elements[])
  {
    // Index 0 is logError or logDebug, where the trace was taken, so index 1 is their caller.
    sourceFile = elements[1].getFileName();
    methodName = elements[1].getMethodName();
    lineNumber = elements[1].getLineNumber();
  }

  public static void logError(String msg){
    StackTraceElement[] elements = new Throwable().getStackTrace();
    captureCallerInfo(elements);
    Log.e(sourceFile, formatMessage(msg));
  }

  public static void logDebug(String msg){
    StackTraceElement[] elements = new Throwable().getStackTrace();
    captureCallerInfo(elements);
    Log.d(sourceFile, formatMessage(msg));
  }
}
