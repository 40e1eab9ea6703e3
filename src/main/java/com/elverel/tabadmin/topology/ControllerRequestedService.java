package com.elverel.tabadmin.topology;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;
import com.elverel.service.CurrentDeploymentState;
import com.elverel.service.ServiceIdentity;
import com.elverel.service.ServiceValidators;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.ALWAYS;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This class represents the desired state for a service instance.
 */
@JsonDeserialize(builder = ControllerRequestedService.Builder.class)
public final class ControllerRequestedService
{
    /**
     * This enum represents the various states a given service can be requested to be in.
     */
    public enum ControllerRequestedServiceState
    {
        /**
         * Each requested state pairs with the CurrentDeploymentState of the same name, which is
         * what the controller aims the service at.
         */
        NONE("NONE", CurrentDeploymentState.NONE),
        DEPLOYED("DEPLOYED", CurrentDeploymentState.DEPLOYED),
        /**
         * Only ENABLED overrides this to true; NONE, DEPLOYED and DISABLED leave the process
         * stopped.
         */
        ENABLED("ENABLED", CurrentDeploymentState.ENABLED)
        {
            @Override
            public boolean shouldProcessBeRunning() { return true; }
        },
        DISABLED("DISABLED", CurrentDeploymentState.DISABLED);

        private final CurrentDeploymentState m_targetState;
        private final String m_value;

        ControllerRequestedServiceState(String value, CurrentDeploymentState targetState)
        {
            m_value = value;
            m_targetState = targetState;
        }

        /**
         * Keys are the upper-case state names, filled once when the enum is initialised.
         */
        private static Map<String, ControllerRequestedServiceState> s_stringToInstance = new HashMap<>();
        static
        {
            for (ControllerRequestedServiceState state : ControllerRequestedServiceState.values())
            {
                s_stringToInstance.put(state.m_value, state);
            }
        }

        /**
         * Parsing ignores case, so "enabled" maps to ENABLED; a null value throws
         * NullPointerException and an unknown name throws with a message naming the value.
         */
        @JsonCreator
        public static ControllerRequestedServiceState fromString(String value)
        {
            ControllerRequestedServiceState state = s_stringToInstance.get(value.toUpperCase());
            Preconditions.checkNotNull(state, value + " is not a valid state");
            return state;
        }

        /**
         * Serialises as the plain name string, the same form fromString reads back.
         */
        @JsonValue
        @Override
        public String toString()
        {
            return m_value;
        }

        public CurrentDeploymentState getTargetDeploymentState()
        {
            return m_targetState;
        }

        public boolean shouldProcessBeRunning() { return false; }
    }

    // Base service stuff
    // We use alphanumeric strings to identify services
    private String m_name;
    // Services are shipped with a three part version identifier (similar to semantic versioning):
    // major.minor.patch
    private String m_version;
    // If multiple service deployments are to be done for the same version of a service, there is
    // instanceId that can be incremented.
    private int m_instanceId;

    // Lifecycle state
    private ControllerRequestedServiceState m_requestedDeploymentState;

    private ControllerRequestedService()
    {
    }

    /**
     * The name of the service. Names can contain alphanumeric and underscores(_), and they start
     * with letter and end with alphanumeric.
     * @return The name of the service.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * The version has the form X.Y.Z where X, Y and Z are non-negative integers. If you have a weird
     * case where multiple deployments are required of the same version the instanceId field can be
     * incremented. To do this the API caller must remove the current identity of the service and
     * re-add it with a different instanceId.
     * @return The version of the service.
     */
    public String getVersion()
    {
        return m_version;
    }

    /**
     * If there are multiple deployments for the same version of a service, this is used to
     * differentiate these processes.
     * @return The integer instance ID.
     */
    @JsonInclude(ALWAYS)
    public int getInstanceId()
    {
        return m_instanceId;
    }

    @JsonIgnore
    public ServiceIdentity getServiceIdentity()
    {
        // A fresh identity is built on each call from the current name, version and instance.
        return new ServiceIdentity(m_name, m_version, m_instanceId);
    }

    public ControllerRequestedServiceState getRequestedDeploymentState()
    {
        return m_requestedDeploymentState;
    }

    @Override
    public String toString()
    {
        return String.format("%s:%s",
                             new ServiceIdentity(m_name, m_version, m_instanceId).toString(),
                             m_requestedDeploymentState);
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == null)
        {
            return false;
        }
        else if (other.getClass() != this.getClass())
        {
            return false;
        }
        else
        {
            ControllerRequestedService otherDesc = (ControllerRequestedService)other;
            // The requested state takes part in equality, so the same identity in two states gives
            // two distinct entries in a set.
            return Objects.equals(m_name, otherDesc.m_name) &&
                   Objects.equals(m_version, otherDesc.m_version) &&
                   Objects.equals(m_requestedDeploymentState, otherDesc.m_requestedDeploymentState) &&
                   m_instanceId == otherDesc.m_instanceId;
        }
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_name, m_version, m_instanceId, m_requestedDeploymentState);
    }

    public final static class Builder
    {
        /**
         * build returns this same instance each time, so further with-calls alter a service
         * already built.
         */
        private ControllerRequestedService m_target = new ControllerRequestedService();

        public ControllerRequestedService build()
        {
            return m_target;
        }

        public Builder copyOf(ControllerRequestedService toCopy)
        {
            checkNotNull(toCopy);
            // Copies values without re-running the name, version and instance validators.
            m_target.m_instanceId = toCopy.getInstanceId();
            m_target.m_name = toCopy.getName();
            m_target.m_requestedDeploymentState = toCopy.getRequestedDeploymentState();
            m_target.m_version = toCopy.getVersion();
            return this;
        }

        public Builder withName(String name)
        {
            // Validate that the name is of a legit form
            ServiceValidators.validateBaseServiceName(name);
            m_target.m_name = name;
            return this;
        }

        public Builder withVersion(String version)
        {
            // Validate that the version is of a legit form
            ServiceValidators.validateVersionString(version);
            m_target.m_version = version;
            return this;
        }

        public Builder withRequestedDeploymentState(ControllerRequestedServiceState requestedState)
        {
            checkNotNull(requestedState);
            m_target.m_requestedDeploymentState = requestedState;
            return this;
        }

        public Builder withInstanceId(int instanceId)
        {
            ServiceValidators.validateInstanceId(instanceId);
            m_target.m_instanceId = instanceId;
            return this;
        }

        /**
         * Unlike withName, withVersion and withInstanceId, no validation runs here; a null
         * identity throws NullPointerException.
         */
        public Builder withServiceIdentity(ServiceIdentity identity)
        {
            m_target.m_name = identity.getBaseName();
            m_target.m_version = identity.getVersion();
            m_target.m_instanceId = identity.getInstanceId();
            return this;
        }
    }
}
