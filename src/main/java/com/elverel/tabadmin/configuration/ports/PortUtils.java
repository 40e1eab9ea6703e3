package com.elverel.tabadmin.configuration.ports;

import com.google.common.collect.ImmutableList;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.util.List;

/**
 * Various Port utilities.
 *
 */
public class PortUtils {
    /**
     * Returns a list of all Tableau Server port selectors that are related to Java Management Extensions (JMX)
     *
     * @return List of all java JMX port selectors
     */
    public static List<PortSelector> getJmxPortSelectors(IConfigurationSettings configSettings) {
        return getJmxPortSelectors(configSettings, false);
    }

    /**
     * Returns a list of all Tableau Server port selectors that are related to Java Management Extensions (JMX)
     *
     * @param forcePortReuse to set in the port selector
     * @return List of all java JMX port selectors
     */
    public static List<PortSelector> getJmxPortSelectors(IConfigurationSettings configSettings,
                                                         boolean forcePortReuse) {
        final ImmutableList.Builder<PortSelector> listBuilder = ImmutableList.builder();
        // Both selectors are returned when either JMX or port remapping is on; otherwise the list
        // is empty and no JMX ports are selected.
        if (configSettings.getBoolean("service.jmx_enabled") ||
            configSettings.getBoolean("service.port_remapping.enabled")) {
            listBuilder.add(PortSelector.builder("jmx").setForcePortReuse(forcePortReuse).build());
            listBuilder.add(PortSelector.builder("jmx.rmi").setForcePortReuse(forcePortReuse).build());
        }
        return  listBuilder.build();
    }
}
