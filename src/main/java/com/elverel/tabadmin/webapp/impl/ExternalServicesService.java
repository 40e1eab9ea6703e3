/*
 * Keeps a registry of service instances as a JSON array stored under the pending configuration key
 * "ExternalServices.ServiceRegistry". register and unregister each parse that array into a map
 * keyed by service name and id, add, replace or drop one entry, then serialize the map's values
 * back and merge them into the pending configuration. Any failure along that path is rethrown as a
 * RuntimeException naming the instance's key.
 */
package com.elverel.tabadmin.webapp.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.vallalor.service.discovery.ServiceInstanceInfo;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.config.ConfigurationService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExternalServicesService {

    /**
     * Substituted when the stored value is null or empty, so parsing yields an empty array instead
     * of failing.
     */
    public static final String S_EMPTY_JSONSERVICEREGISTRY = "[]";
    private final ConfigurationService m_configService;
    private static final Logger S_LOGGER = LoggerFactory.getLogger(ExternalServicesService.class);
    /**
     * One mapper serves both parsing the stored registry and serializing it back.
     */
    private ObjectMapper m_mapper = new ObjectMapper();

    @Autowired
    public ExternalServicesService(final ConfigurationService configService) {
        m_configService = configService;
    }

    public synchronized void register(final ServiceInstanceInfo instanceInfo) {
        // Read, modify and write run under this instance's lock, so two concurrent calls do not
        // overwrite each other's change.
        try {
            final HashMap<String, ServiceInstanceInfo> instances = getExternalServicesFromConfiguration();
            final String key = getKey(instanceInfo);
            // An entry with the same key is replaced, so registering an instance again updates it
            // rather than adding a second copy.
            if (instances.containsKey(key)) {
                instances.remove(key);
            }
            instances.put(key, instanceInfo);
            refreshPendingConfiguration(instances);

        } catch (final Exception e) {
            throw new RuntimeException(String.format("Error while adding instance:'%s' to External Services", getKey(instanceInfo)), e);
        }
    }

    public synchronized void unregister(final ServiceInstanceInfo instanceInfo) {
        try {
            final HashMap<String, ServiceInstanceInfo> instances = getExternalServicesFromConfiguration();
            // Removing a key that is absent leaves the map unchanged, but the registry is still
            // rewritten and merged.
            instances.remove(getKey(instanceInfo));
            refreshPendingConfiguration(instances);

        } catch (final Exception e) {
            throw new RuntimeException(String.format("Error while removing instance:'%s' from External Services",
                    getKey(instanceInfo)), e);
        }
    }

    private HashMap<String, ServiceInstanceInfo> getExternalServicesFromConfiguration() throws Exception {
        final IConfigurationSettings config = m_configService.getPendingConfiguration();
        String jsonServiceRegistry = (String) config.get("ExternalServices.ServiceRegistry");
        if (Strings.isNullOrEmpty(jsonServiceRegistry)) {
            jsonServiceRegistry = S_EMPTY_JSONSERVICEREGISTRY;
        }
        S_LOGGER.debug("json value for external services: {}", jsonServiceRegistry);

        // Malformed JSON makes readValue throw, and the public caller wraps that in its
        // RuntimeException.
        final ServiceInstanceInfo[] configInstances = m_mapper.readValue(jsonServiceRegistry, ServiceInstanceInfo[].class);
        final HashMap<String, ServiceInstanceInfo> instancesMap = new HashMap<>();
        for (final ServiceInstanceInfo instance : configInstances) {
            // If the stored array holds two entries with the same key, the later one wins, so the
            // next write keeps only one of them.
            instancesMap.put(getKey(instance), instance);
        }
        return instancesMap;
    }

    private void refreshPendingConfiguration(final HashMap<String, ServiceInstanceInfo> instances) throws Exception {
        final Map<String, Object> newConfig = new HashMap<>();
        newConfig.put("ExternalServices.ServiceRegistry",
                m_mapper.writeValueAsString(instances.values().toArray()));
        // The settings passed to the merge hold only the registry key.
        m_configService.mergePendingConfiguration(ConfigurationSettingsImpl.newConfigurationSettings(newConfig));
    }

    public static String getKey(final ServiceInstanceInfo instance) {
        // Example: service "search" with id "1" gives "search_1"; because "_" may also occur
        // inside the parts, service "a_b" with id "c" and service "a" with id "b_c" share the key
        // "a_b_c".
        return instance.getService() + "_" + instance.getId();
    }
}
