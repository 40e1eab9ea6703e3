package com.elverel.tabadmin.webapp.impl;

public interface IClusterPropertiesService
{
    /**
     * This setter only moves the state forward; the interface has no method to read or reset it.
     */
    public void setInitializationStateToInitialized();
}
