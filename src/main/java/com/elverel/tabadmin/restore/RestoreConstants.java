/*
 * Defines one string constant naming the restore file transfer processor.
 */
package com.elverel.tabadmin.restore;

public class RestoreConstants {
  public static final String PROCESSOR_NAME = "RestoreFileTransferHandler";
}
