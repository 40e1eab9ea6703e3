/*
 * Records which service instance, by name, version and instance id, the controller wants, and in
 * what requested state. The nested enum maps each state to a lower-case string for JSON in both
 * directions through a static lookup table. Instances come only from the builder, which checks
 * name and version through ServiceIdentity and rejects a null state; withServiceIdentity copies
 * the three identity fields in one step. equals, hashCode and toString cover all four fields.
 */
package com.elverel.tabadmin.topology;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.elverel.service.ServiceIdentity;

import java.util.HashMap;
import java.util.Map;

@JsonDeserialize(builder = ControllerRequestedService.Builder.class)
public final class ControllerRequestedService
{
    public static enum ControllerRequestedServiceState
    {
        NONE("none"),
        DEPLOYED("deployed"),
        INSTALLED("installed"),
        DISABLED("disabled");

        private String m_value;
        /**
         * Filled once by the static block from values(), so every constant can be found by its
         * string; a repeated string would leave only the last constant mapped.
         */
        private static Map<String, ControllerRequestedServiceState> s_stringToInstance =
                new HashMap<String, ControllerRequestedServiceState>();

        static
        {
            for (ControllerRequestedServiceState element : values()) {
                s_stringToInstance.put(element.m_value, element);
            }
        }

        ControllerRequestedServiceState(String value) {
            m_value = value;
        }

        @JsonCreator
        public static ControllerRequestedServiceState fromString(String value)
        {
            // Lookup is exact and case-sensitive: "deployed" gives DEPLOYED, while "Deployed", an
            // unknown word or null finds nothing, and checkNotNull throws NullPointerException
            // with the message "<value> is not a valid state".
            ControllerRequestedServiceState state = s_stringToInstance.get(value);
            Preconditions.checkNotNull(state, value + " is not a valid state");

            return state;
        }

        /**
         * Jackson writes a state as this string, so DEPLOYED appears as "deployed", the same form
         * fromString reads back.
         */
        @JsonValue
        @Override
        public String toString()
        {
            return m_value;
        }
    }

    private String m_name;
    private String m_version;
    /**
     * Defaults to 0 when neither withInstanceId nor withServiceIdentity is called.
     */
    private int m_instanceId;
    private ControllerRequestedServiceState m_state;

    private ControllerRequestedService() {
    }

    public String getName() {
        return m_name;
    }

    public String getVersion() {
        return m_version;
    }

    /**
     * Forces the id into the JSON even when it is 0, which a mapper set to drop default values
     * would otherwise leave out.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public int getInstanceId() {
        return m_instanceId;
    }

    /**
     * Kept out of the JSON, and builds a new ServiceIdentity on every call from the three stored
     * fields.
     */
    @JsonIgnore
    public ServiceIdentity getServiceIdentity() {
        return new ServiceIdentity(m_name, m_version, m_instanceId);
    }

    public ControllerRequestedServiceState getState() {
        return m_state;
    }

    @Override
    public String toString()
    {
        return String.format(
                "Service: %s, Requested State: %s",
                new ServiceIdentity(m_name, m_version, m_instanceId).toString(),
                m_state);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        ControllerRequestedService desc = (ControllerRequestedService) obj;
        return Objects.equal(m_name, desc.m_name) &&
               Objects.equal(m_version, desc.m_version) &&
               Objects.equal(m_state, desc.m_state) &&
               (m_instanceId == desc.m_instanceId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_name, m_version, m_instanceId, m_state);
    }

    public static final class Builder
    {
        private ControllerRequestedService m_target;

        public Builder() {
            m_target = new ControllerRequestedService();
        }

        /**
         * Returns the shared target; a state never set through withState stays null.
         */
        public ControllerRequestedService build() {
            return m_target;
        }

        public Builder withName(String name) {
            ServiceIdentity.validateBaseName(name);

            m_target.m_name = name;
            return this;
        }

        public Builder withVersion(String version) {
            ServiceIdentity.validateVersion(version);

            m_target.m_version = version;
            return this;
        }

        public Builder withState(ControllerRequestedServiceState state) {
            Preconditions.checkNotNull(state);

            m_target.m_state = state;
            return this;
        }

        public Builder withInstanceId(int instanceId) {
            m_target.m_instanceId = instanceId;
            return this;
        }

        /**
         * Sets the identity fields without the base name and version checks that withName and
         * withVersion run, and leaves the state untouched.
         */
        public Builder withServiceIdentity(ServiceIdentity identity) {
            m_target.m_name = identity.getBaseName();
            m_target.m_version = identity.getVersion();
            m_target.m_instanceId = identity.getInstanceId();
            return this;
        }
    }
}
