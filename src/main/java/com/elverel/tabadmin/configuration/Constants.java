package com.elverel.tabadmin.configuration;

/**
 * Fixed values of the configuration.
 */
public final class Constants {
    /** The memory a node is recommended to have, in megabytes (the 32 GB system that heap specs are scaled to). */
    public static final int RECOMMENDED_MEMORY = 32768;

    /**
     * Private so the class, which holds only constants, is never instantiated.
     */
    private Constants() {
    }
}
