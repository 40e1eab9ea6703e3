package com.elverel.tabadmin.agent.util.configuration;

import java.util.Properties;

/**
 * Listener interface used to notify the listening application when certain properties are updated.
 */
public interface IPropertiesChangeListener {
    /**
     * Called when there is a change in the properties which needs to be notified.
     * @param newProperties The complete set of properties
     * @throws Exception if the configuration cannot be successfully updated
     */
    void onPropertiesUpdate(Properties newProperties) throws Exception;
}
