package com.elverel.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.service.status.StatusQueryDataType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

/**
 * What a service package says about itself: its description, the service manager that runs it, how
 * its status is queried, its actions and its main class. Stored as manifest.json in the service directory, whose
 * name gives the service's identity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ServiceManifest {
    /**
     * One shared mapper serves every load. An ObjectMapper can be shared across threads once
     * configured.
     */
    private static final ObjectMapper s_mapper = new ObjectMapper();

    /**
     * Jackson sets these private fields by reflection under the JSON names given. A key absent
     * from the file leaves its field null, and unknown keys are ignored.
     */
    @JsonProperty("description")
    private String m_description;
    @JsonProperty("serviceManager")
    private IServiceManager.ServiceManagerType m_serviceManager;
    @JsonProperty("statusQuery")
    private StatusQueryDataType m_statusQuery;
    @JsonProperty("actions")
    private ServiceActions m_actions;
    @JsonProperty("mainClass")
    private String m_mainClass;

    /**
     * @param manifestFile the manifest's JSON file
     * @return the manifest
     * @throws UncheckedIOException if the file cannot be read or parsed
     */
    public static ServiceManifest loadJson(Path manifestFile) {
        try {
            // Jackson's parse errors are IOExceptions, so a missing file and malformed JSON both
            // end up as UncheckedIOException.
            return s_mapper.readValue(manifestFile.toFile(), ServiceManifest.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read service manifest " + manifestFile, e);
        }
    }

    /**
     * @return the service's description
     */
    public String getDescription() {
        return m_description;
    }

    /**
     * @return the kind of service manager that runs the service
     */
    public IServiceManager.ServiceManagerType getServiceManager() {
        return m_serviceManager;
    }

    /**
     * @return how the service's status is queried, or null when it is not
     */
    public StatusQueryDataType getStatusQuery() {
        return m_statusQuery;
    }

    /**
     * @return the actions the service declares, or null when it declares none
     */
    public ServiceActions getActions() {
        return m_actions;
    }

    /**
     * @return the class whose main method runs the service
     */
    public String getMainClass() {
        return m_mainClass;
    }
}
