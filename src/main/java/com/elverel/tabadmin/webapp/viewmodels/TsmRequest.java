/*
 * Wraps the body of an incoming request as the root element tsmRequest, with one optional slot per
 * kind of payload, from topology versions and configuration keys to port settings, schedules and
 * credential migration. Each slot is a plain field with a getter and a setter; nothing here checks
 * which slots are filled or how they relate, so a request may carry any mix and unset slots stay
 * null. Slots whose getter carries @Valid have bean validation cascaded into the nested object
 * when the request is validated.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.elverel.tabadmin.webapp.asyncjobs.DeploymentsJobParam;
import com.elverel.tabadmin.webapp.validation.KeyPattern;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An empty type name makes this an anonymous XML type, so the schema describes it only through the
 * tsmRequest root element.
 */
@XmlType(name = "")
// Wrapper for incoming requests
@XmlRootElement(name = "tsmRequest")
public class TsmRequest {

    /**
     * None of these fields has a default; every getter returns null until its setter or the
     * unmarshaller fills it.
     */
    private TopologyVersionType m_topologyVersion;
    private RegistrationType m_registration;
    private AuthenticationType m_authentication;
    /**
     * The field name differs from the property name nodeInfo used by its getter and setter.
     */
    private NodeInfoType m_nodeInfoType;
    private NodeInfoStatusType m_nodeStatus;
    private ConfigurationEntityDataType m_configEntity;
    private Map<String, Object> m_configKeys;
    private ClusterConfigType m_clusterConfig;
    private Map<String, ConfigurationEntityDataType> m_configEntities;
    private List<String> m_nodeIds;
    private String m_version;
    private ClusterPortsType m_clusterPorts;
    private NodePortsType m_nodePorts;
    private ServicePortsType m_servicePorts;
    private InstancePortsType m_instancePorts;
    private DeploymentsJobParam m_deploymentsJobParam;
    private ExternalRepositoryPasswordType m_externalRepositoryPassword;
    private RemoteStorageEncryptionInfoType m_remoteStorageEncryptionInfo;
    private ExternalRepositorySettingsType m_externalRepositorySettingsType;
    private Boolean m_forceKeys;
    private PreflightCheckParametersType m_preflightCheckParameters;
    private ScheduleInfoType m_scheduleInfo;
    private List<ScheduleJobType> m_schedulesJobs;
    private AuthorizeCredentialMigrationType m_authorizeCredentialMigrationType;
    private CancelCredentialMigrationsType m_cancelCredentialMigrationsType;
    private StandaloneGatewayGroupType m_standaloneGatewayGroup;

    @XmlElement
    @Valid
    public TopologyVersionType getTopologyVersion() {
        return m_topologyVersion;
    }

    public void setTopologyVersion(TopologyVersionType value) {
        m_topologyVersion = value;
    }

    @XmlElement
    @Valid
    public RegistrationType getRegistration() {
        return m_registration;
    }

    public void setRegistration(RegistrationType value) {
        m_registration = value;
    }

    @XmlElement
    @Valid
    public AuthenticationType getAuthentication() {
        return m_authentication;
    }

    public void setAuthentication(AuthenticationType value) {
        m_authentication = value;
    }

    /**
     * The setter comes before the getter here; JAXB pairs them by name regardless of order.
     */
    public void setNodeInfo(NodeInfoType value) {
        m_nodeInfoType = value;
    }

    @XmlElement
    @Valid
    public NodeInfoType getNodeInfo() {
        return m_nodeInfoType;
    }

    public void setNodeStatus(NodeInfoStatusType status) { m_nodeStatus = status; }

    @XmlElement
    @Valid
    public NodeInfoStatusType getNodeStatus() { return m_nodeStatus; }

    @XmlElement
    @Valid
    public ConfigurationEntityDataType getConfigEntity() {
        return m_configEntity;
    }

    public void setConfigEntity(ConfigurationEntityDataType entity) {
        m_configEntity = entity;
    }

    @XmlElement
    public Map<String, ConfigurationEntityDataType> getConfigEntities() {
        return m_configEntities;
    }

    public void setConfigEntities(Map<String, ConfigurationEntityDataType> entities) {
        m_configEntities = entities;
    }

    @XmlElement
    @KeyPattern(regexp="[a-zA-Z][a-zA-Z0-9._-]*")
    @Valid
    @JsonInclude(
            value = JsonInclude.Include.NON_NULL,
            content = JsonInclude.Include.ALWAYS
    )
    public Map<String, Object> getConfigKeys() {
        return m_configKeys;
    }

    public void setConfigKeys(Map<String, Object> keys) {
        m_configKeys = keys;
    }

    public Boolean getForceKeys() { return m_forceKeys; }

    public void setForceKeys(Boolean value) { m_forceKeys = value; }

    @XmlElement
    public ClusterConfigType getClusterConfig() {
        return m_clusterConfig;
    }

    public void setClusterConfig(ClusterConfigType clusterConfig) {
        m_clusterConfig = clusterConfig;
    }

    /**
     * Each id becomes its own repeated nodeId element in XML rather than one wrapped list.
     */
    @XmlElement(name = "nodeId")
    public List<String> getNodeIds() { return m_nodeIds; }

    public void setNodeIds(List<String> nodeIds) { m_nodeIds = nodeIds; }

    @XmlElement
    public String getVersion() { return m_version; }

    public void setVersion(String version) { m_version = version; }

    public void setClusterPorts(ClusterPortsType clusterPorts) { this.m_clusterPorts = clusterPorts; }

    @XmlElement
    public ClusterPortsType getClusterPorts() { return m_clusterPorts; }

    public void setNodePorts(NodePortsType nodePorts) { this.m_nodePorts = nodePorts; }

    @XmlElement
    public NodePortsType getNodePorts() { return m_nodePorts; }

    public void setServicePorts(ServicePortsType servicePorts) { this.m_servicePorts = servicePorts; }

    @XmlElement
    public ServicePortsType getServicePorts() { return m_servicePorts; }

    public void setInstancePorts(InstancePortsType instancePorts) { this.m_instancePorts = instancePorts; }

    @XmlElement
    public InstancePortsType getInstancePorts() { return m_instancePorts; }

    /**
     * The property is named deployment through this setter and its getter, not after the field or
     * its type.
     */
    public void setDeployment(DeploymentsJobParam deploymentsJobParam) {
        this.m_deploymentsJobParam = deploymentsJobParam;
    }

    @XmlElement
    public DeploymentsJobParam getDeployment() { return m_deploymentsJobParam; }

    public void setExternalRepositoryPassword(ExternalRepositoryPasswordType password) {
        m_externalRepositoryPassword = password;
    }

    @XmlElement
    public ExternalRepositoryPasswordType getExternalRepositoryPassword() {
        return m_externalRepositoryPassword;
    }

    public void setRemoteStorageEncryptionInfo(RemoteStorageEncryptionInfoType encryptionInfo) {
        m_remoteStorageEncryptionInfo = encryptionInfo;
    }

    @XmlElement
    @Valid
    public RemoteStorageEncryptionInfoType getRemoteStorageEncryptionInfo() {
        return m_remoteStorageEncryptionInfo;
    }

    /**
     * The getter and setter keep the Type suffix in the property name, so the element is
     * externalRepositorySettingsType.
     */
    @XmlElement
    @Valid
    public ExternalRepositorySettingsType getExternalRepositorySettingsType() {
        return m_externalRepositorySettingsType;
    }

    public void setExternalRepositorySettingsType(ExternalRepositorySettingsType externalRepositorySettingsType) {
        this.m_externalRepositorySettingsType = externalRepositorySettingsType;
    }

    @XmlElement
    public PreflightCheckParametersType getPreflightCheckParameters() {
        return m_preflightCheckParameters;
    }

    public void setPreflightCheckParameters(PreflightCheckParametersType preflightCheckParametersType) {
        m_preflightCheckParameters = preflightCheckParametersType;
    }

    @XmlElement
    public ScheduleInfoType getScheduleInfo() { return m_scheduleInfo; }

    public void setScheduleInfo(ScheduleInfoType scheduleInfoType) { m_scheduleInfo = scheduleInfoType; }

    /**
     * The property is scheduleJobs while the field is m_schedulesJobs; the setter stores the list
     * it is given rather than a copy.
     */
    @XmlElement
    public List<ScheduleJobType> getScheduleJobs() { return m_schedulesJobs; }

    public void setScheduleJobs(List<ScheduleJobType> schedules) { m_schedulesJobs = schedules; }

    @XmlElement
    public StandaloneGatewayGroupType getStandaloneGatewayGroup() {
        return m_standaloneGatewayGroup;
    }

    public void setStandaloneGatewayGroup(StandaloneGatewayGroupType group) {
        m_standaloneGatewayGroup = group;
    }

    /**
     * Property names here also end in Type, which carries through to the XML element names.
     */
    @XmlElement
    public AuthorizeCredentialMigrationType getAuthorizeCredentialMigrationType() { return m_authorizeCredentialMigrationType; }

    public void setAuthorizeCredentialMigrationType(AuthorizeCredentialMigrationType authorizeCredentialMigrationType) {
        this.m_authorizeCredentialMigrationType = authorizeCredentialMigrationType;
    }

    @XmlElement
    public CancelCredentialMigrationsType getCancelCredentialMigrationsType() {
        return m_cancelCredentialMigrationsType;
    }

    public void setCancelCredentialMigrationsType(CancelCredentialMigrationsType cancelCredentialMigrationsType) {
        this.m_cancelCredentialMigrationsType = cancelCredentialMigrationsType;
    }
}
