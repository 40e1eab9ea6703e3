package com.elverel.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

/**
 * The node-wide part of a service environment: the node, its cluster, its configuration name and the
 * root directories that every service on the node shares. Stored as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class EnvironmentManifest {
    /**
     * One mapper serves every load. Jackson's ObjectMapper can be shared across threads as long as
     * its configuration is not changed after first use.
     */
    private static final ObjectMapper s_mapper = new ObjectMapper();

    /**
     * Jackson fills these private fields through the annotations alone. A key missing from the
     * file leaves its field null.
     */
    @JsonProperty("nodeId")
    private String m_nodeId;
    @JsonProperty("clusterId")
    private String m_clusterId;
    @JsonProperty("configName")
    private String m_configName;
    @JsonProperty("roots")
    private Roots m_roots;

    /**
     * The root directories of the node.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Roots {
        @JsonProperty("installDir")
        private String m_installDir;
        @JsonProperty("data")
        private String m_data;
        @JsonProperty("configuration")
        private String m_configuration;
        @JsonProperty("temp")
        private String m_temp;

        /**
         * @return the directory the product is installed in
         */
        public String getInstallDir() {
            return m_installDir;
        }

        /**
         * @return the root of the services' data
         */
        public String getData() {
            return m_data;
        }

        /**
         * @return the root of the services' configuration directories
         */
        public String getConfiguration() {
            return m_configuration;
        }

        /**
         * @return the root of the services' temporary directories
         */
        public String getTemp() {
            return m_temp;
        }
    }

    /**
     * @param manifestFile the manifest's JSON file
     * @return the manifest
     * @throws UncheckedIOException if the file cannot be read or parsed
     */
    public static EnvironmentManifest loadJson(Path manifestFile) {
        try {
            // A missing file, malformed JSON or a value of the wrong type all surface here as
            // IOException. A file holding only the JSON literal null returns null rather than
            // throwing.
            return s_mapper.readValue(manifestFile.toFile(), EnvironmentManifest.class);
        } catch (IOException e) {
            // The message names the file; the original exception is kept as the cause.
            throw new UncheckedIOException("Cannot read environment manifest " + manifestFile, e);
        }
    }

    /**
     * @return the node's id, e.g. "node1"
     */
    public String getNodeId() {
        return m_nodeId;
    }

    /**
     * @return the cluster's id
     */
    public String getClusterId() {
        return m_clusterId;
    }

    /**
     * @return the configuration name, e.g. "tabsvc"
     */
    public String getConfigName() {
        return m_configName;
    }

    /**
     * @return the node's root directories
     */
    public Roots getRoots() {
        return m_roots;
    }
}
