package com.elverel.tabadmin.cli;

import com.google.common.base.Strings;
import com.elverel.commandline.commons.LocalizedString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints messages to System.out and logs them.
 */
public final class Console {

  /**
   * Log output follows exactly what is printed to stdout, so the console text and the log stay in
   * step.
   */
  private static Logger s_logger = LoggerFactory.getLogger(Console.class);
  private static final LocalizedString S_LOC = LocalizedString.getInstance("tabadmin_cli_messages");

  // Static utility class; not meant to be instantiated.
  private Console() {}

  /**
   * Print out informational message and log it.
   */
  public static void infoString(final String msg) {
    
    // Don't do anything if the message is null or empty.
    if (!Strings.isNullOrEmpty(msg)) {
      System.out.println(msg);   
      s_logger.info(msg);
    }
  }
  
  /**
   * Print out given message and log it as a warning.
   */
  public static void warnString(final String msg) {
    
    // Don't do anything if the message is null or empty.
    if (!Strings.isNullOrEmpty(msg)) {
      
      System.out.println(msg);
      
      s_logger.warn(msg);
    }
  }
  
  /**
   * Print out an information message using String.format and log it.
   */
  public static void infoFormat(final String fmt, final Object... args) {
    // String.format runs before the empty check in infoString, so a null format throws here and is
    // not silently skipped.
    final String msg = String.format(fmt, args);
    infoString(msg);
  }
  
  /**
   * Print out a message found in the localized resource bundle and log it.
   */
  public static void infoLoc(final String localizeKey, final Object... data) {
    // An empty string from the bundle lookup is dropped by infoString, so nothing is printed or
    // logged.
    final String msg = S_LOC.getString(localizeKey, data);
    infoString(msg);
  }
  
  /**
   * Print out a warning message found in the localized resource bundle and log it.
   */
  public static void warnLoc(final String localizeKey, final Object... data) {
    final String msg = S_LOC.getString(localizeKey, data);
    warnString(msg);
  }

  /**
   * Print out an error message found in the localized resource bundle and log it.
   */
  public static void errorLoc(final String localizeKey, final Object... data) {
    error(localizeKey, data);
  }

  /**
   * Print out an error message found in the localized resource bundle and log it.
   */
  public static void error(final String localizeKey, final Object... data) {
    // Passes a null exception, so only the localized text is printed and logged.
    error(null, localizeKey, data);
  }
  
  /**
   * Display the exception message and log it together with the exception.
   */
  public static void error(final Exception ex) {
    // Passes a null key, so the exception message is what gets printed.
    error(ex, null);
  }

  /**
   * Display the localized message, or the exception message if there is none, and log the
   * exception message together with the exception.
   */
  public static void error(final Exception ex, final String localizeKey, final Object... data) {
    // Both start empty so the null/empty checks below work even when ex or localizeKey is null.
    String localizedMsg = "";
    String exMessage = "";
    if (ex != null) {
      exMessage = ex.getMessage();
    }    

    if (!Strings.isNullOrEmpty(localizeKey)) {
      localizedMsg = S_LOC.getString(localizeKey, data);
    }

    // The localized text wins over the exception message; only one of them ever reaches stdout.
    if (!Strings.isNullOrEmpty(localizedMsg)) {
      System.out.println(localizedMsg);
    } else if (!Strings.isNullOrEmpty(exMessage)) {
      System.out.println(exMessage);
    }
    
    // With an exception, the log carries the exception message and stack trace, not the localized
    // text, so the two can differ.
    if (ex != null) {
      s_logger.error(exMessage, ex);
    } else if (!Strings.isNullOrEmpty(localizedMsg)) {
      s_logger.error(localizedMsg);
    }
  }
  
  /**
   * Same shape as infoString and warnString, logged at error level.
   */
  public static void errorString(final String msg) {

    // Don't do anything if the message is null or empty.
    if (!Strings.isNullOrEmpty(msg)) {      
      System.out.println(msg);
      s_logger.error(msg);
    }
  }
}
