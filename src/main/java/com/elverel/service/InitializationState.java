package com.elverel.service;

/**
 * How far the cluster has come in its initialization, kept in the cluster properties.
 */
public enum InitializationState
{
    /**
     * Declaration order fixes ordinal() and compareTo, so reordering the constants changes both.
     */
    Uninitialized,
    PreTsmUpgrade,
    Initializing,
    PreTsmUpgrading,
    Upgrading,
    Initialized
}
