/*
 * Carries one node's identity and capacity facts as a JAXB view model whose properties are all
 * written as XML attributes. Each setter returns the same instance, so calls can be chained. The
 * bean-validation annotations on the getters make the address and the address list required and
 * the list non-empty. The two version strings must be all digits when set; a null version passes
 * @Pattern.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "nodeInfoType")
public class NodeInfoType {

    private String m_address;

    private String m_configurationVersion;

    private String m_topologyVersion;

    private String m_role;

    private List<String> m_addresses;

    private long m_processorCount;

    private long m_availableMemoryMb;

    /**
     * Boxed so disk space can be left null, while the primitive processor count and memory read as
     * 0 when never set.
     */
    private Long m_totalDiskSpaceGb;

    @XmlAttribute
    @NotNull
    public String getAddress() {
        return m_address;
    }

    public NodeInfoType setAddress(String address) {
        this.m_address = address;
        return this;
    }

    @XmlAttribute
    @Pattern(regexp="[0-9]+")
    public String getConfigurationVersion() {
        return m_configurationVersion;
    }

    public NodeInfoType setConfigurationVersion(String configurationVersion) {
        this.m_configurationVersion = configurationVersion;
        return this;
    }

    @XmlAttribute
    @Pattern(regexp="[0-9]+")
    public String getTopologyVersion() {
        return m_topologyVersion;
    }

    public NodeInfoType setTopologyVersion(String topologyVersion) {
        this.m_topologyVersion = topologyVersion;
        return this;
    }

    @XmlAttribute(name = "role")
    public String getRole() {
        return m_role;
    }

    public NodeInfoType setRole(String role) {
        this.m_role = role;
        return this;
    }

    @XmlAttribute(name = "addresses")
    @NotNull
    @Size(min = 1)
    public List<String> getAddresses() {
        // Returns the stored list itself rather than a copy, so a caller who edits it edits this
        // object.
        return m_addresses;
    }

    public NodeInfoType setAddresses(Collection<String> addresses) {
        // Copies the argument into a new ArrayList, so later changes to the caller's collection
        // don't show here; a null argument makes the ArrayList constructor throw
        // NullPointerException.
        this.m_addresses = new ArrayList<>(addresses);
        return this;
    }

    @XmlAttribute
    public long getProcessorCount() {
        return m_processorCount;
    }

    public NodeInfoType setProcessorCount(long processorCount) {
        this.m_processorCount = processorCount;
        return this;
    }

    @XmlAttribute
    public long getAvailableMemory() {
        return m_availableMemoryMb;
    }

    public NodeInfoType setAvailableMemory(long availableMemoryMb) {
        this.m_availableMemoryMb = availableMemoryMb;
        return this;
    }

    @XmlAttribute
    public Long getTotalDiskSpace() {
        return m_totalDiskSpaceGb;
    }

    public NodeInfoType setTotalDiskSpace(Long totalDiskSpaceGb) {
        this.m_totalDiskSpaceGb = totalDiskSpaceGb;
        return this;
    }
}
