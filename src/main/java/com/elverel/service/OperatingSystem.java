package com.elverel.service;

/**
 * The operating systems a cluster can run on.
 */
public enum OperatingSystem {
    /**
     * Declaration order fixes ordinal() and compareTo, so reordering the constants changes both.
     */
    Windows,
    Linux
}
