/*
 * Holds one cluster node's host name, role and the set of services requested for it, and is built
 * only through the nested Builder, which Jackson also uses to deserialize it. Builder methods
 * write straight into a single target instance that build returns, and copyOf rebuilds each
 * service through the service's own builder. The derived flags come from the host name and from
 * the services' requested states, and equality and hashing cover all three fields.
 */
package com.elverel.tabadmin.topology;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Objects;
import com.elverel.service.NodeIdentifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.elverel.tabadmin.topology.ControllerRequestedService.ControllerRequestedServiceState.NONE;

/**
 * The node note which contains not only the node info but also the services deployed in the node.
 */
@JsonDeserialize(builder = ClusterNode.Builder.class)
public final class ClusterNode
{
    private String m_hostName;
    private String m_role;

    /**
     * Starts as an empty set so that withServices can clear and fill it in place.
     */
    private Set<ControllerRequestedService> m_services = new HashSet<>();

    private ClusterNode()
    {
    }

    /**
     * @return the host name of the node.
     */
    public String getHostName()
    {
        return m_hostName;
    }

    /**
     * @return the role of the node.
     */
    public String getRole()
    {
        return m_role;
    }

    @JsonIgnore
    public boolean isExternal()
    {
        // Whether a node is external is decided from its host name alone.
        return NodeIdentifier.isExternalNode(getHostName());
    }

    @JsonIgnore
    public boolean isRemoved()
    {
        // A node counts as removed when it has no service set or when every service is requested
        // to be NONE; an empty set also counts, because allMatch on an empty stream returns true.
        return m_services == null ||
               m_services.stream()
                         .allMatch(s -> s.getRequestedDeploymentState() == NONE);
    }

    /**
     * @return the set of services are eligible to be deployed in the node.
     */
    public Set<ControllerRequestedService> getServices()
    {
        return m_services;
    }

    @Override
    public boolean equals(Object that)
    {
        if (that == null)
        {
            return false;
        }
        else if (that.getClass() != this.getClass())
        {
            return false;
        }
        else
        {
            ClusterNode node = (ClusterNode) that;
            return Objects.equal(m_services, node.m_services) &&
                   Objects.equal(m_hostName, node.m_hostName) &&
                   Objects.equal(m_role, node.m_role);
        }
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, so equal nodes get equal hash codes.
        return Objects.hashCode(m_services, m_hostName, m_role);
    }

    @Override
    public String toString()
    {
        return String.format("<%s %s with %s role and %d services> %s",
                             getClass().getSimpleName(),
                             m_hostName,
                             m_role,
                             m_services.size(),
                             Arrays.toString(m_services.toArray()));
    }

    public final static class Builder
    {
        /**
         * Each Builder creates one target up front and build returns that same instance.
         */
        private ClusterNode m_target = new ClusterNode();

        @JsonCreator
        public Builder()
        {
        }

        public ClusterNode build()
        {
            return m_target;
        }

        public Builder withHostName(String hostName)
        {
            m_target.m_hostName = hostName;
            return this;
        }

        public Builder withRole(String role)
        {
            m_target.m_role = role;
            return this;
        }

        public Builder withServices(Collection<ControllerRequestedService> services)
        {
            checkNotNull(services);
            // Clearing first makes this replace the services rather than merge them: calling it
            // with {a} and then {b} leaves only {b}. A null argument fails checkNotNull before the
            // clear, so the existing set stays as it was.
            m_target.m_services.clear();
            m_target.m_services.addAll(services);
            return this;
        }

        /**
         * Copy all the fields from another ClusterNode into this one
         * @param other The other object
         * @return this
         */
        public Builder copyOf(ClusterNode other)
        {
            checkNotNull(other);
            m_target.m_hostName = other.getHostName();
            m_target.m_role = other.getRole();
            // Each service is copied into a new object and collected into a fresh set, so the new
            // node shares no service objects or set with the node it was copied from.
            m_target.m_services = other.getServices().stream()
                    .map(s -> new ControllerRequestedService.Builder().copyOf(s).build())
                    .collect(Collectors.toSet());
            return this;
        }
    }
}
