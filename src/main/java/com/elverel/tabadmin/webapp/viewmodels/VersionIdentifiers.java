/*
 * Two shared string constants holding the literal values "pending" and "requested".
 */
package com.elverel.tabadmin.webapp.viewmodels;

public class VersionIdentifiers {
    public static final String PENDING = "pending";

    public static final String REQUESTED = "requested";
}
