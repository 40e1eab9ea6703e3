package com.elverel.tabadmin.security;

/**
 * Implementations return a rollback action that undoes the permissions just applied.
 */
public interface IApplier {
    /**
     * Applies a set of permissions and returns a runnable to roll them back.
     */
    Runnable apply(String userName);
}
