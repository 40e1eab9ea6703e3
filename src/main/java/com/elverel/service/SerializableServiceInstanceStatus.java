package com.elverel.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;
import java.util.Objects;

/**
 * The status of one service instance as its node stores it in ZooKeeper: the instance's name and
 * version, its process state and deployment state, and the details of the last status query.
 * Jackson builds instances through {@link Builder}.
 */
@JsonDeserialize(builder = SerializableServiceInstanceStatus.Builder.class)
public final class SerializableServiceInstanceStatus
{
    /**
     * Only the constructors and the Builder write these fields; there are no setters. Jackson
     * writes the fields through the public getters as name, version, processStatus and so on. It
     * reads them back through the matching with-methods, so a getter and its with-method must be
     * renamed together.
     */
    private String m_name;
    private String m_version;
    private ServiceProcessStatus m_processStatus;
    private CurrentDeploymentState m_currentDeploymentState;
    private String m_errorMessage;
    private long m_timestampUtc;
    private long m_configurationMTime;
    private SerializableServiceStatusDetails m_details;
    private Map<String, ServiceProcessStatus> m_microservices;

    /**
     * Only the Builder creates empty instances.
     */
    private SerializableServiceInstanceStatus()
    {
    }

    /**
     * Copies a queried status; it has no deployment state yet.
     *
     * @param status the status a query reported
     */
    public SerializableServiceInstanceStatus(ServiceInstanceStatus status)
    {
        // Deployment state, error message and configurationMTime are left unset here: null, null
        // and 0.
        m_name = status.getInstanceName();
        m_version = status.getVersion();
        m_processStatus = status.getProcessStatus();
        m_timestampUtc = status.getTimestampUtc();
        // Details become their JSON twin; null stays null.
        m_details = status.getDetails() != null ? new SerializableServiceStatusDetails(status.getDetails()) : null;
        // The map reference is stored as given, not copied; null stays null.
        m_microservices = status.getMicroservices();
    }

    /**
     * @return a builder of an empty status
     */
    public static Builder builder()
    {
        // Each call starts a fresh, empty target.
        return new Builder();
    }

    /**
     * @return the instance name, e.g. "vizqlserver_1"
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * @return the version the instance runs
     */
    public String getVersion()
    {
        return m_version;
    }

    /**
     * @return the state of the instance's process, or null if unknown
     */
    public ServiceProcessStatus getProcessStatus()
    {
        return m_processStatus;
    }

    /**
     * @return the deployment state of the instance, or null if unknown
     */
    public CurrentDeploymentState getCurrentDeploymentState()
    {
        return m_currentDeploymentState;
    }

    /**
     * @return the error of the last deployment step, or null
     */
    public String getErrorMessage()
    {
        return m_errorMessage;
    }

    /**
     * @return when the status was taken, in UTC milliseconds
     */
    public long getTimestampUtc()
    {
        return m_timestampUtc;
    }

    /**
     * @return when the instance last applied its configuration, in UTC milliseconds; 0 if unknown
     */
    public long getConfigurationMTime()
    {
        return m_configurationMTime;
    }

    /**
     * @return the details of the last status query, or null
     */
    public SerializableServiceStatusDetails getDetails()
    {
        return m_details;
    }

    /**
     * @return the process state of each microservice the instance hosts, by name, or null
     */
    public Map<String, ServiceProcessStatus> getMicroservices()
    {
        return m_microservices;
    }

    /**
     * @return this status in the form the status queries report
     */
    public ServiceInstanceStatus toServiceStatus()
    {
        // Deployment state, error message and configurationMTime are dropped. A round trip through
        // the copying constructor therefore loses them.
        ServiceInstanceStatus status = new ServiceInstanceStatus();
        status.setInstanceName(m_name);
        status.setVersion(m_version);
        status.setProcessStatus(m_processStatus);
        status.setTimestampUtc(m_timestampUtc);
        status.setDetails(m_details != null ? m_details.toServiceStatusDetails() : null);
        // The same map object is handed on, not a copy.
        status.setMicroservices(m_microservices);
        return status;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SerializableServiceInstanceStatus)) {
            return false;
        }
        SerializableServiceInstanceStatus other = (SerializableServiceInstanceStatus) obj;
        // Timestamps take part, so two statuses with the same state taken at different times are
        // unequal. Enums compare by identity.
        return m_timestampUtc == other.m_timestampUtc
            && m_configurationMTime == other.m_configurationMTime
            && Objects.equals(m_name, other.m_name)
            && Objects.equals(m_version, other.m_version)
            && m_processStatus == other.m_processStatus
            && m_currentDeploymentState == other.m_currentDeploymentState
            && Objects.equals(m_errorMessage, other.m_errorMessage)
            && Objects.equals(m_details, other.m_details)
            && Objects.equals(m_microservices, other.m_microservices);
    }

    @Override
    public int hashCode()
    {
        // Must cover exactly the fields that equals compares.
        return Objects.hash(m_name, m_version, m_processStatus, m_currentDeploymentState, m_errorMessage,
                            m_timestampUtc, m_configurationMTime, m_details, m_microservices);
    }

    /**
     * Builds a {@link SerializableServiceInstanceStatus}; Jackson reads the JSON through it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        /**
         * Every with-call writes straight into this one target, and build() returns the target
         * itself. With-calls made after build() therefore change the built status, so a builder is
         * good for one status only. Jackson finds the with-methods and build() through its default
         * builder naming. Unknown keys are ignored through the annotation on this class.
         */
        private final SerializableServiceInstanceStatus m_target = new SerializableServiceInstanceStatus();

        /**
         * @param name the instance name
         */
        public Builder withName(String name)
        {
            m_target.m_name = name;
            return this;
        }

        /**
         * @param version the version the instance runs
         */
        public Builder withVersion(String version)
        {
            m_target.m_version = version;
            return this;
        }

        /**
         * @param processStatus the state of the instance's process
         */
        public Builder withProcessStatus(ServiceProcessStatus processStatus)
        {
            m_target.m_processStatus = processStatus;
            return this;
        }

        /**
         * @param currentDeploymentState the deployment state of the instance
         */
        public Builder withCurrentDeploymentState(CurrentDeploymentState currentDeploymentState)
        {
            m_target.m_currentDeploymentState = currentDeploymentState;
            return this;
        }

        /**
         * @param errorMessage the error of the last deployment step
         */
        public Builder withErrorMessage(String errorMessage)
        {
            m_target.m_errorMessage = errorMessage;
            return this;
        }

        /**
         * @param timestampUtc when the status was taken, in UTC milliseconds
         */
        public Builder withTimestampUtc(long timestampUtc)
        {
            m_target.m_timestampUtc = timestampUtc;
            return this;
        }

        /**
         * @param configurationMTime when the instance last applied its configuration, in UTC
         *            milliseconds
         */
        public Builder withConfigurationMTime(long configurationMTime)
        {
            m_target.m_configurationMTime = configurationMTime;
            return this;
        }

        /**
         * @param details the details of the last status query
         */
        public Builder withDetails(SerializableServiceStatusDetails details)
        {
            m_target.m_details = details;
            return this;
        }

        /**
         * @param microservices the process state of each microservice, by name
         */
        public Builder withMicroservices(Map<String, ServiceProcessStatus> microservices)
        {
            m_target.m_microservices = microservices;
            return this;
        }

        /**
         * @return the status built
         */
        public SerializableServiceInstanceStatus build()
        {
            // No checks: any field may still be null or 0.
            return m_target;
        }
    }
}
