package com.elverel.tabadmin.ziplogs;

/**
 * Constants used by the ziplogs workflow.
 */
public class ZiplogsConstants {
     /**
      * Directory name that holds the parameters file named below.
      */
     public static final String SERVICE_COMMAND_PARAMETER_DIR = "ziplogsParams";

    /** The parameters file name */
    public static final String SERVICE_COMMAND_PARAMETER_FILE = "ziplogsParams.properties";

}
