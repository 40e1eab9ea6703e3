/*
 * Checked exception with no message or fields, so its type alone carries the meaning.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

public class LateCancellationException extends Exception {
}
