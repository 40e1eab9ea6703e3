package com.elverel.tabadmin.topology;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Models all information relevant to a single host in a deployed Tableau Server.
 */
@JsonDeserialize(builder=Host.Builder.class)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public final class Host {
    /**
     * Field-for-field these are serialized through the builder. Every field added here must also
     * be added to equals, hashCode, copyOf and a with-method, or it will be dropped.
     */
    private String m_configurationVersion;
    private String m_topologyVersion;
    private String m_canonicalAddress;
    private List<String> m_potentialAddresses = new ArrayList<String>();
    private long m_processorCount;
    private long m_availableMemoryMb;
    /**
     * Boxed so that an unknown disk size can be null. Because of NON_NULL inclusion, the field is
     * then omitted from JSON.
     */
    private Long m_totalDiskSpaceGb;
    private long m_nodeOrdinal;
    private String m_dataDirVersion;
    private String m_role;

    /**
     * Private constructor only called from the builder
     */
    private Host() {
        // no-op
    }

    public String getConfigurationVersion() {
        return m_configurationVersion;
    }

    public String getTopologyVersion() {
        return m_topologyVersion;
    }

    public String getCanonicalAddress() {
        return m_canonicalAddress;
    }

    /**
     * Returns the internal list itself, so callers can mutate the host's state through it.
     */
    public List<String> getPotentialAddresses() {
        return m_potentialAddresses;
    }

    public long getProcessorCount() {
        return m_processorCount;
    }

    public long getAvailableMemory() {
        return m_availableMemoryMb;
    }

    public Long getTotalDiskSpace() {
        return m_totalDiskSpaceGb;
    }

    public long getNodeOrdinal() {
        return m_nodeOrdinal;
    }

    public String getDataDirVersion() {
        return m_dataDirVersion;
    }

    public String getRole() {
        return m_role;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class comparison rather than instanceof. The class is final, so both behave the
        // same here.
        if (obj.getClass() != getClass()) {
            return false;
        }
        Host host = (Host) obj;
        return Objects.equal(m_configurationVersion, host.m_configurationVersion)
                && Objects.equal(m_topologyVersion, host.m_topologyVersion)
                && Objects.equal(m_canonicalAddress, host.m_canonicalAddress)
                && Objects.equal(m_potentialAddresses, host.m_potentialAddresses)
                && Objects.equal(m_processorCount, host.m_processorCount)
                && Objects.equal(m_availableMemoryMb, host.m_availableMemoryMb)
                && Objects.equal(m_totalDiskSpaceGb, host.m_totalDiskSpaceGb)
                && Objects.equal(m_nodeOrdinal, host.m_nodeOrdinal)
                && Objects.equal(m_dataDirVersion, host.m_dataDirVersion)
                && Objects.equal(m_role, host.m_role);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                m_configurationVersion,
                m_topologyVersion,
                m_canonicalAddress,
                m_potentialAddresses,
                m_processorCount,
                m_availableMemoryMb,
                m_totalDiskSpaceGb,
                m_nodeOrdinal,
                m_dataDirVersion,
                m_role
        );
    }

    @Override
    public String toString() {
        try {
            // A new ObjectMapper is created on each call, which makes this costly in hot logging
            // paths. On failure it falls back to the identity form.
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return super.toString();
        }
    }

    /**
     * Builder pattern for Host.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private Host m_target;

        @JsonCreator
        public Builder() {
            // Each builder owns one Host. build returns that same instance, so calling a
            // with-method after build still mutates the Host already returned.
            m_target = new Host();
        }

        /**
         * Returns the built Host.
         * @return The built Host.
         */
        public Host build() {
            return m_target;
        }

        /**
         * Instructs the builder to use the given Host as the base for building
         * the target instance.
         * @param other The other Host.
         * @return This same builder.
         */
        public Builder copyOf(Host other) {
            Preconditions.checkNotNull(other);

            m_target.m_configurationVersion = other.m_configurationVersion;
            m_target.m_topologyVersion = other.m_topologyVersion;
            m_target.m_canonicalAddress = other.m_canonicalAddress;
            // Copies the other host's address list, so changes to either list stay in that host.
            m_target.m_potentialAddresses = new ArrayList<>(other.m_potentialAddresses);
            m_target.m_processorCount = other.m_processorCount;
            m_target.m_availableMemoryMb = other.m_availableMemoryMb;
            m_target.m_totalDiskSpaceGb = other.m_totalDiskSpaceGb;
            m_target.m_nodeOrdinal = other.m_nodeOrdinal;
            m_target.m_dataDirVersion = other.m_dataDirVersion;
            m_target.m_role = other.m_role;

            return this;
        }

        /**
         * Sets the configuration version.
         * @param version The configuration version.
         * @return This same builder, for chaining calls.
         */
        public Builder withConfigurationVersion(String version) {
            m_target.m_configurationVersion = version;
            return this;
        }

        /**
         * Sets the version of Tableau Server that is running on this host.
         * @param version The Tableau Server version.
         * @return This same builder, for chaining calls.
         */
        public Builder withTopologyVersion(String version) {
            m_target.m_topologyVersion = version;
            return this;
        }

        /**
         * Sets the canonical address to use to contact this host. Must not be null or empty.
         * @param canonicalAddress The canonical address to use to contact this host.
         * @return This same builder, for chaining calls.
         */
        public Builder withCanonicalAddress(String canonicalAddress) {
            // The canonical address is checked only when set here. A Host built without calling
            // this, or via copyOf, can still have a null address.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(canonicalAddress));
            m_target.m_canonicalAddress = canonicalAddress;
            return this;
        }

        /**
         * Sets the potential addresses for contacting this host.
         * @param potentialAddresses The potential addresses for contacting this host.
         * @return This same builder, for chaining calls.
         */
        public Builder withPotentialAddresses(Collection<String> potentialAddresses) {
            Preconditions.checkNotNull(potentialAddresses);
            // Copied so that later changes to the caller's collection do not reach the host. A
            // null argument throws instead of clearing the list.
            m_target.m_potentialAddresses = new ArrayList<>(potentialAddresses);
            return this;
        }

        /**
         * Sets the processor count.
         * @param processorCount The processor count.
         * @return This same builder, for chaining calls.
         */
        public Builder withProcessorCount(long processorCount) {
            // No range checks are made on counts or ordinals, so zero or negative values are
            // stored as given.
            m_target.m_processorCount = processorCount;
            return this;
        }

        /**
         * Sets the available memory count, in number of megabytes.
         * @param availableMemoryInMb The available memory count, in number of megabytes.
         * @return This same builder, for chaining calls.
         */
        public Builder withAvailableMemory(long availableMemoryInMb) {
            m_target.m_availableMemoryMb = availableMemoryInMb;
            return this;
        }

        /**
         * Sets the total disk space, in number of gigabytes. May be null.
         * @param totalDiskSpaceGb The total disk space, in number of gigabytes.
         * @return This same builder, for chaining calls.
         */
        public Builder withTotalDiskSpace(Long totalDiskSpaceGb) {
            m_target.m_totalDiskSpaceGb = totalDiskSpaceGb;
            return this;
        }

        /**
         * Sets the node ordinal.
         * @param nodeOrdinal The node ordinal.
         * @return This same builder, for chaining calls.
         */
        public Builder withNodeOrdinal(long nodeOrdinal) {
            m_target.m_nodeOrdinal = nodeOrdinal;
            return this;
        }

        /**
         * Sets the version of the Tableau Server this host's data directory is in.
         * @param dataDirVersion Tableau Server version of the host's data directory.
         * @return This same builder, for chaining calls.
         */
        public Builder withDataDirVersion(String dataDirVersion) {
            m_target.m_dataDirVersion = dataDirVersion;
            return this;
        }

        /**
         * Sets the role to use.
         * @param role The role.
         * @return This same builder, for chaining calls.
         */
        public Builder withRole(String role) {
            m_target.m_role = role;
            return this;
        }
    }
}
