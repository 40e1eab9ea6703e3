package com.elverel.tabadmin.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.elverel.service.Json;
import com.elverel.service.ServiceStatus;
import com.elverel.service.status.SerializableServiceStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Jackson builds instances through Builder, so field values read from JSON reach the object only
 * through its with-methods.
 */
@JsonDeserialize(builder = ServiceStatusNode.Builder.class)
public final class ServiceStatusNode
{
    private List<SerializableServiceStatus> m_statuses;

    private ServiceStatusNode() {
        m_statuses = new ArrayList<SerializableServiceStatus>();
    }

    public List<SerializableServiceStatus> getStatuses() {
        return m_statuses;
    }

    /**
     * The node bytes must be non-null; parsing is delegated to Json, which yields a
     * ServiceStatusNode via the Builder.
     */
    public static ServiceStatusNode loadJson(byte[] node) {
        Preconditions.checkNotNull(node);
        return Json.readValue(new ByteArrayInputStream(node), ServiceStatusNode.class);
    }

    public byte[] toBytes() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Json.writePrettyValue(output, this);
        return output.toByteArray();
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        ServiceStatusNode node = (ServiceStatusNode) obj;
        return Objects.equal(m_statuses, node.m_statuses);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_statuses);
    }

    public static final class Builder
    {
        private ServiceStatusNode m_target;

        @JsonCreator
        public Builder() {
            m_target = new ServiceStatusNode();
        }

        public ServiceStatusNode build() {
            return m_target;
        }

        /**
         * Stores the caller's list itself, so later changes to that list show up in this node and
         * in its equality.
         */
        public Builder withStatuses(List<SerializableServiceStatus> statuses) {
            Preconditions.checkNotNull(statuses);
            m_target.m_statuses = statuses;
            return this;
        }

        /**
         * Appends to the current list rather than replacing it. After withStatuses, the caller's
         * list is the one that grows.
         */
        public Builder withServiceStatuses(List<ServiceStatus> statuses) {
            Preconditions.checkNotNull(statuses);

            for (ServiceStatus status : statuses) {
                m_target.m_statuses.add(new SerializableServiceStatus(status));
            }
            return this;
        }
    }
}
