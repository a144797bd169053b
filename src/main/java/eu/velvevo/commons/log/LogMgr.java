/*
 * Sends exceptions and messages to one java.util.logging logger at SEVERE.
 */
package eu.velvevo.commons.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Publie les erreurs dans java.util.logging, au niveau SEVERE.
 */
public class LogMgr {

  static final Logger sLogger = Logger.getLogger(LogMgr.class.getName());

  public static void publishException(Throwable pException) {
    // The record's message is the exception's toString, or "null" when the exception is null.
    sLogger.log(Level.SEVERE, String.valueOf(pException), pException);
  }

  public static void publishException(Throwable pException, String pMessage) {
    sLogger.log(Level.SEVERE, pMessage, pException);
  }

  public static void publishException(String pMessage) {
    sLogger.severe(pMessage);
  }
}
