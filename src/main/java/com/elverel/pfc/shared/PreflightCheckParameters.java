package com.elverel.pfc.shared;

import java.util.HashMap;

/**
 * The parameters of one preflight check, by name; e.g. for the ports check, service name to
 * "host:port" list.
 */
public class PreflightCheckParameters extends HashMap<String, String> {
    /**
     * HashMap is Serializable, so this subclass declares its own stream version.
     */
    private static final long serialVersionUID = 1L;
}
