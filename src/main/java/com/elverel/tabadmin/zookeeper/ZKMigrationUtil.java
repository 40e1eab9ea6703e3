package com.elverel.tabadmin.zookeeper;

import com.google.common.base.Preconditions;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Util class to contain helper methods needed to perform zookeeper migration.
 */
public final class ZKMigrationUtil {

    /**
     * Each ensemble gets its own client port, offset from this base by its id, so ensemble 0 uses
     * 12000 and ensemble 1 uses 12001.
     */
    static final int BASE_CLIENT_PORT = 12000;

    private ZKMigrationUtil() {
    }

    /**
     * Get a key for an ensemble id.
     *
     * @param ensembleId
     *              - id of the ensemble
     * @return a key for the ensemble
     */
    public static String getCoordinationServiceHostsKey(final int ensembleId) {
        return String.format("coordinationservice.hosts%d", ensembleId);
    }

    /**
     * Generate the connection string from the hosts and ensemble. The connection string is used to
     * connect to the zookeeper servers.
     *
     * @param hostsString
     *              - the hosts string
     * @param ensembleId
     *              - the ensemble id
     * @return the connection string
     */
    public static String generateConnString(final String hostsString, final int ensembleId) {
        Preconditions.checkNotNull(hostsString);
        // All hosts of one ensemble share the same port; ensemble 1 gives port 12001.
        int clientPort = BASE_CLIENT_PORT + ensembleId;

        // Only the whole string is trimmed, so spaces around commas stay part of the host names;
        // "a,b" with id 0 yields "a:12000,b:12000".
        String[] hosts = hostsString.trim().split(",");
        List<String> hostToPort = new ArrayList<String>();
        for (String host: hosts) {
            hostToPort.add(String.format("%s:%d", host, clientPort));
        }
        return String.join(",", hostToPort);
    }

    /**
     * Return the next production id. This is simply a toggle from 0 to 1 or from 1 to 0.
     *
     * @param currentId
     *                  - current ensemble id
     * @return next ensemble id
     */
    public static int getNextToggledEnsembleId(final int currentId) {
        // Ids other than 0 or 1 fail here instead of producing a negative or unexpected id.
        Preconditions.checkArgument(currentId == 0 || currentId == 1,
            "currentId should be either 0 or 1");
        return (1 - currentId);
    }

    /**
     * Get production ensemble id. If the setting cannot be read, 0 is returned.
     *
     * @param config
     *              - configuration object
     * @return production ensemble id
     */
    public static int getProductionEnsembleId(final IConfigurationSettings config) {
        Preconditions.checkArgument(config != null, "config cannot be null");
        // Default used when the setting is absent or cannot be parsed as an integer.
        int ensembleId = 0;
        try {
            ensembleId = config.getInteger("coordinationservice.production.ensemble_id");
        } catch (Exception e) {
            // Setting missing or unreadable: keep the default id 0.
        }
        return ensembleId;
    }

    /**
     * Generate a connection string from a mapping of hostnames to ports.
     *
     * @param hostsToPorts - a map of host to port number for the host.
     * @return a connection string
     */
    public static String generateConnString(Map<String, String> hostsToPorts) {
        List<String> hostToPort = new ArrayList<>();
        // Order of the result follows the map's iteration order; an empty map yields an empty
        // string.
        for (String host : hostsToPorts.keySet()) {
            hostToPort.add(String.format("%s:%s", host, hostsToPorts.get(host)));
        }
        return String.join(",", hostToPort);
    }

}
