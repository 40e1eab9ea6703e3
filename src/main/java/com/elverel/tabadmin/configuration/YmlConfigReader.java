/*
 * Reads flat "key: value" settings from a file, a string or a Properties object and sorts them
 * into shared state that callers read through the getters. Every constructor funnels each pair
 * through processKeyValue, so all three sources fill the same structures in arrival order. These
 * are the raw key/value map, a map from an assigned host to service names, a per-worker map of
 * service name to instance count, and the worker host list. getWorkerIndex maps a host name back
 * to its position in that list.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.base.Throwables;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceConfiguration.ConfigType;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;

/**
 * Class for holding configuration settings read from yml input.
 */
public class YmlConfigReader {
    /**
     * Worker index to service name to instance count; when a worker/service pair appears more than
     * once, the larger count is kept.
     */
    private HashMap<Integer, HashMap<String, Integer>> m_topologyEntries = new HashMap<Integer, HashMap<String, Integer>>();
    private Map<String, Object> m_configurationEntries = new HashMap<>();
    /**
     * Keyed by the setting's value (the host), holding the first dotted segment of each matching
     * key; duplicates are kept.
     */
    private HashMap<String, List<String>> m_hostEntries = new HashMap<>();
    /**
     * Replaced as a whole by a worker.hosts setting; a host's position here is its worker index.
     */
    private String[] m_hostNames = {"localhost"};
    
    public HashMap<Integer, HashMap<String, Integer>> getTopologyEntries() {
        return m_topologyEntries;
    }
    
    public HashMap<String, List<String>> getHostEntries() {
        return m_hostEntries;
    }
    
    public Map<String, Object> getConfigurationEntries() {
        return m_configurationEntries;
    }
    
    public String[] getHostNames() {
        return m_hostNames;
    }
    
    /**
     * Linear, exact and case-sensitive search; for hosts "a, b", getWorkerIndex("b") returns 1 and
     * getWorkerIndex("c") throws.
     */
    public int getWorkerIndex(String hostName) {
        for (int i = 0; i < m_hostNames.length; i++) {
            if (m_hostNames[i].equals(hostName)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unexpected hostName: " + hostName);
    }

    /**
     * Constructor for a config yml file
     */
    public YmlConfigReader(Path ymlFilePath) {
        try {
            // The reader is closed by parseYmlFile's try-with-resources on the wrapping
            // BufferedReader; a missing file surfaces as a RuntimeException wrapping
            // FileNotFoundException.
            parseYmlFile(new FileReader(ymlFilePath.toFile()));
        } catch (FileNotFoundException e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Constructor for preTsm settings, just flat key-value pairs
     * @param ymlSettings
     */
    public YmlConfigReader(String ymlSettings) {
        try (StringReader preTsmSettingsReader = new StringReader(ymlSettings)) {
            parseYmlFile(preTsmSettingsReader);
        }
    }
    
    /**
     * Constructor for Properties object
     * @param properties
     */
    public YmlConfigReader(Properties properties) {
        // Keys are used exactly as given, not trimmed or lowercased as the line parser does.
        parseProperties(properties);
    }
    
    private void parseYmlFile(Reader reader) {
        // read the file line by line as "key: value" pairs
        String line;
        try (BufferedReader bufferedReader = new BufferedReader(reader)) {
            while ((line = bufferedReader.readLine()) != null) {
                try {
                    int separator = line.indexOf(":");
                    // separator 0 means an empty key and -1 no colon; separator at the last index
                    // means nothing follows it. "a:" is skipped, but "a: " is kept with an empty
                    // value.
                    if (separator <= 0 || separator >= line.length() - 1) {
                        // Skip lines without both a key and a value
                        continue;
                    }
                    String name = line.substring(0, separator).trim().toLowerCase();
                    // Strip a leading and a trailing double quote from the value
                    String value = line.substring(separator + 1).trim().replaceAll("^\"|\"$", "");

                    processKeyValue(name, value);
                    
                } catch (Exception e) {
                    // A failure in processKeyValue, such as a non-numeric count, stops the whole
                    // parse; pairs already processed stay recorded.
                    Throwables.throwIfUnchecked(e);
                    throw new RuntimeException(e);
                }
            }
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }
    
    private void parseProperties(Properties properties) {
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            processKeyValue(entry.getKey().toString(), entry.getValue().toString());
        }
    }
    
    /**
     * Every key lands in the raw map, including those handled below; a repeated key overwrites the
     * earlier value.
     */
    private void processKeyValue(String name, String value) {

        // Save the value
        m_configurationEntries.put(name, value);
        
        if (name.equals("worker.hosts")) {
            // We're done here
            m_hostNames = splitHosts(value);
            return;
        } 
        
        // The setting type is everything after the last "."
        String lastPart = name.substring(name.lastIndexOf(".") + 1);
        if (ConfigType.HOST.getConfigNameSuffix().equals(lastPart)) {

            // Group service names by the host they are assigned to
            String serviceName = name.split("\\.")[0];
            if (!m_hostEntries.containsKey(value)) {
                List<String> services = new ArrayList<>();
                services.add(serviceName);
                m_hostEntries.put(value, services);
            } else {
                m_hostEntries.get(value).add(serviceName);
            }
            return;
        } 
        
        // Only care about procs and enabled settings
        if (!(ConfigType.PROCS.getConfigNameSuffix().equals(lastPart) || ConfigType.ENABLED.getConfigNameSuffix().equals(lastPart))) {
            return;
        }
        
        // Only lines with workerX.servicename
        Matcher workerMatcher = ConfigConstants.WORKER_REGEX.matcher(name);
        if (!workerMatcher.matches()) {
            return;
        }
        
        String[] names = name.split("\\.");
        // For "worker2.svc.<procs suffix>" this gives worker index 2 and service "svc".
        int workerIndex = Integer.parseInt(names[0].replace("worker", ""));

        String serviceName = names[1];
        int count;
        if (ConfigType.ENABLED.getConfigNameSuffix().equals(lastPart)) {
            // Any value other than "true" (in any case) counts as 0.
            count = value.equalsIgnoreCase("true") ? 1 : 0;
        } else {
            count = Integer.parseInt(value);
        }

        // Taking the maximum means enabled true (1) followed by procs 3 yields 3, and procs 3
        // followed by enabled false (0) stays 3.
        if (m_topologyEntries.containsKey(workerIndex)) {
            HashMap<String, Integer> services = m_topologyEntries.get(workerIndex);
            if (services.containsKey(serviceName)) {
                if (services.get(serviceName) < count) {
                    services.put(serviceName, count);
                }
            } else {
                services.put(serviceName, count);
            }
        } else {
            HashMap<String, Integer> services = new HashMap<>();
            services.put(serviceName, count);
            m_topologyEntries.put(workerIndex, services);
        }
    }
    
    /**
     * Break up a comma-delimited string of host names into an array of individual host names
     */
    private String[] splitHosts(String value) {
        // String.split drops trailing empty strings but keeps interior ones, so "a,,b" yields an
        // empty host name.
        String[] hosts = value.split(",");
        for (int i = 0; i < hosts.length; i++) {
            hosts[i] = hosts[i].trim();
        }
        return hosts;
    }
}
