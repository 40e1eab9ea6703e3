/*
 * Holds an ordered list of serializable service instance statuses and converts it to and from JSON
 * bytes. Jackson builds instances through the nested builder named on the class. Callers get a
 * node from builder(), from loadJson over bytes, or from Jackson, and toBytes writes it back
 * through the same Json helper. equals compares the lists exactly, while equivalent compares them
 * after rebuilding each status from a fixed subset of its fields. The builder and the node it
 * returns are one shared object, so the node keeps changing while the builder is still used.
 */
package com.elverel.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = ServiceStatusNode.Builder.class)
public final class ServiceStatusNode
{
    /**
     * Starts as an empty list and can't be set to null, since withStatuses checks its argument;
     * order matters for both equals and equivalent.
     */
    private List<SerializableServiceInstanceStatus> m_statuses;

    private ServiceStatusNode() {
        m_statuses = new ArrayList<SerializableServiceInstanceStatus>();
    }

    public List<SerializableServiceInstanceStatus> getStatuses() {
        return m_statuses;
    }

    /**
     * Rejects a null array up front; anything wrong with the bytes themselves is left to
     * Json.readValue.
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

    /**
     * Whether the other node reports the same statuses, in the same order, leaving aside when each
     * was taken: a node that rewrites unchanged statuses stays equivalent.
     */
    public boolean equivalent(ServiceStatusNode other) {
        // A null argument or a length mismatch ends the check early; with both lists empty the
        // loop never runs and the nodes count as equivalent.
        if (other == null || m_statuses.size() != other.m_statuses.size()) {
            return false;
        }
        for (int i = 0; i < m_statuses.size(); i++) {
            SerializableServiceInstanceStatus status = m_statuses.get(i);
            SerializableServiceInstanceStatus otherStatus = other.m_statuses.get(i);
            // Both sides are rebuilt with only the listed fields copied, so any other field a
            // status holds drops out before equals runs.
            if (!toUntimedStatus(status).equals(toUntimedStatus(otherStatus))) {
                return false;
            }
        }
        return true;
    }

    private static SerializableServiceInstanceStatus toUntimedStatus(SerializableServiceInstanceStatus status) {
        return SerializableServiceInstanceStatus.builder()
            .withName(status.getName())
            .withVersion(status.getVersion())
            .withProcessStatus(status.getProcessStatus())
            .withCurrentDeploymentState(status.getCurrentDeploymentState())
            .withErrorMessage(status.getErrorMessage())
            .withConfigurationMTime(status.getConfigurationMTime())
            .withDetails(status.getDetails())
            .withMicroservices(status.getMicroservices())
            .build();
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

        /**
         * Returns the same target each time, so calling a with method after build changes the node
         * already handed out.
         */
        public ServiceStatusNode build() {
            return m_target;
        }

        /**
         * Stores the given list itself rather than copying it, so later withServiceStatuses calls
         * append into the caller's list.
         */
        public Builder withStatuses(List<SerializableServiceInstanceStatus> statuses) {
            Preconditions.checkNotNull(statuses);
            m_target.m_statuses = statuses;
            return this;
        }

        public Builder withServiceStatuses(List<ServiceInstanceStatus> statuses) {
            Preconditions.checkNotNull(statuses);

            // Appends after whatever is already there: withStatuses with two entries and then
            // withServiceStatuses with three gives five, in that order.
            for (ServiceInstanceStatus status : statuses) {
                m_target.m_statuses.add(new SerializableServiceInstanceStatus(status));
            }
            return this;
        }
    }
}
