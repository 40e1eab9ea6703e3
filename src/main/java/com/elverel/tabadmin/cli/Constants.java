/*
 * Names the message bundle that Console loads by the same literal.
 */
package com.elverel.tabadmin.cli;

public class Constants {
  public static final String TABADMIN_MESSAGES_BUNDLE_NAME = "tabadmin_cli_messages";
}
