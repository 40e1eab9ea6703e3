/*
 * A mutable response envelope with several dozen optional sections, written to XML as the root
 * element "tsmResponse" through JAXB annotations and to JSON through Jackson annotations. A caller
 * creates an empty instance, fills only the sections a request needs through the setters, and
 * leaves the rest null. Most setters return the same instance so calls can be chained, but a
 * number of them return void and end a chain. The accept method walks this object with a visitor:
 * first the response itself, then the single async job, then each job in the async job list, then
 * the violated-constraints section, which in turn visits its own items.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.vallalor.keymanagement.service.manager.status.KeyManagementDataType;
import com.elverel.tabadmin.webapp.IViewModelVisitor;
import com.elverel.tabadmin.webapp.IVisitable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An empty type name makes JAXB treat this as an anonymous type, so "tsmResponse" is the only name
 * it is known by in XML.
 */
@XmlType(name = "")
@XmlRootElement(name = "tsmResponse")
public class TsmResponse implements IVisitable<IViewModelVisitor, Void> {
    /**
     * Only this field, m_asyncJobs and m_violatedTopologyConstraints are handed on by accept;
     * every other section is stored and serialized but never reaches the visitor.
     */
    private AsyncJobType m_asyncJob;
    private List<AsyncJobType> m_asyncJobs;
    /**
     * Boolean wrappers here and in m_isRestartRequired and m_isRepositorySafeToRemove keep three
     * states: null means the section was never set, which is distinct from false.
     */
    private Boolean m_isJobCancelable;
    private Boolean m_isRestartRequired;
    private TopologyVersionsType m_topologyVersions;
    private TopologyVersionType m_topologyVersion;
    private ClusterRestartNeededType m_clusterRestartNeeded;
    private ViolatedTopologyConstraintsType m_violatedTopologyConstraints;
    private LinksType m_links;
    private ServerInfoType m_serverInfo;
    private SupportInfoType m_supportInfo;
    private ClusterNodesType m_clusterNodes;
    private LogSnapshotInfoType m_logSnapshotInfo;
    private BackupsInfoType m_backupsInfo;
    private ClusterPortsType m_clusterPorts;
    private NodePortsType m_nodePorts;
    private ServicePortsType m_servicePorts;
    private InstancePortsType m_instancePorts;
    private ClusterStatusType m_clusterStatus;
    private NodeStatusType m_nodeStatus;
    private ServiceStatusType m_serviceStatus;
    private InstanceStatusType m_instanceStatus;
    private NodeInfoType m_nodeInfo;
    private String m_nodeId;
    private TopologyDefaultsType m_topologyDefaults;
    private ProductKeysType m_productKeys;
    private ProductKeysType m_maintenanceExpiringProductKeys;
    private RegistrationType m_registration;
    /**
     * Capacities are kept as string-to-string pairs, so any numeric capacity travels as text and
     * must be parsed by the reader.
     */
    private Map<String,String> m_licensingCapacities;
    private LicensingStateType m_licensingState;
    /**
     * Read and written only through getWholeServerLicense and setWholeServerLicense, so the
     * serialized name comes from those accessors, not from this field.
     */
    private ProductKeyInfoType m_license;
    /**
     * A wrapper so that "not reported" (null) can be told apart from zero days left.
     */
    private Integer m_daysLeftForMaintenanceExpiring;
    private ErrorType m_error;
    private InitialBootstrapType m_initialBootstrapSettings;
    private OfflineActivationResponseType m_offlineActivationResponse;
    private OfflineLicensingPropertiesType m_offlineLicensingProps;
    /**
     * Exposed as externalUser; m_groupType below is likewise exposed as externalGroup.
     */
    private ExternalUserType m_userType;
    private ExternalGroupType m_groupType;
    private String m_version;
    private ConfigurationEntityDataType m_configEntity;
    /**
     * Values are typed Object so one map can carry mixed value types; the map is either replaced
     * wholesale or rebuilt as a single entry by the two setConfigKeys overloads.
     */
    private Map<String, Object> m_configKeys;
    private ClusterConfigType m_clusterConfig;
    private Boolean m_isRepositorySafeToRemove;
    private RepositoryNodeInfoType m_repositoryNodeInfo;
    /**
     * Filled in the same two ways as m_configKeys: a whole map, or a fresh one-entry map from
     * setConfigEntities(key, value).
     */
    private Map<String, ConfigurationEntityDataType> m_configEntities;
    private Map<String, NodeInfoType> m_nodeInfos;
    private ExternalServiceListType m_externalServiceListType;
    private ExternalRepositoryValidationResultType m_externalRepositoryValidationResultType;
    private KeyManagementDataType m_keyManagementDataType;
    private CustomCertificateInfoType m_customCertificateInfoType;
    private EmailStatusType m_emailStatusType;
    private Set<String> m_hotConfigurationKeys;
    private ScheduleJobType m_scheduleJobType;
    private List<ScheduleJobType> m_scheduleJobs;
    /**
     * Keyed by Integer, and serialized with the same null rules as m_configKeys.
     */
    private Map<Integer, ScheduleJobType> m_scheduleJobDiff;
    private Set<String> m_sensitiveKeys;
    private AuthorizeCredentialMigrationType m_authorizeCredentialMigrationType;
    private CancelCredentialMigrationsType m_cancelCredentialMigrationsType;

    /**
     * Leaves every section null; nothing is initialised until a setter runs.
     */
    public TsmResponse() {
    }

    @XmlElement
    public AsyncJobType getAsyncJob() {
        return m_asyncJob;
    }

    /**
     * Stores the caller's object itself rather than a copy, and returns this so several setters
     * can be chained in one expression.
     */
    public TsmResponse setAsyncJob(final AsyncJobType job) {
        m_asyncJob = job;
        return this;
    }

    @XmlElement
    public List<AsyncJobType> getAsyncJobs() {
        return m_asyncJobs;
    }

    /**
     * Keeps the caller's list reference, so later adds or removals on that list show up both here
     * and in what accept visits.
     */
    public TsmResponse setAsyncJobs(final List<AsyncJobType> jobs) {
        m_asyncJobs = jobs;
        return this;
    }

    @XmlElement
    public Boolean isJobCancelable() {
        return m_isJobCancelable;
    }

    public TsmResponse setJobCancelable(final Boolean isJobCancelable) {
        m_isJobCancelable = isJobCancelable;
        return this;
    }

    @XmlElement
    public Boolean isRestartRequired() {
        return m_isRestartRequired;
    }

    public TsmResponse setRestartRequired(final Boolean isRestartRequired) {
        m_isRestartRequired = isRestartRequired;
        return this;
    }

    @XmlElement
    public TopologyVersionType getTopologyVersion() {
        return m_topologyVersion;
    }

    public TsmResponse setTopologyVersion(final TopologyVersionType value) {
        m_topologyVersion = value;
        return this;
    }

    @XmlElement
    public ClusterRestartNeededType getClusterRestartNeeded() {
        return m_clusterRestartNeeded;
    }

    /**
     * Returns void, unlike most setters here, so it cannot sit in the middle of a chain; setNodeId
     * and the later configuration, external-service and schedule setters behave the same way.
     */
    public void setClusterRestartNeeded(final ClusterRestartNeededType clusterRestartNeeded) {
        m_clusterRestartNeeded = clusterRestartNeeded;
    }

    @XmlElement
    public ViolatedTopologyConstraintsType getViolatedTopologyConstraints() {
        return m_violatedTopologyConstraints;
    }

    public TsmResponse setViolatedTopologyConstraints(final ViolatedTopologyConstraintsType value) {
        m_violatedTopologyConstraints = value;
        return this;
    }

    @XmlElement
    public TopologyVersionsType getTopologyVersions() {
        return m_topologyVersions;
    }

    public TsmResponse setTopologyVersions(final TopologyVersionsType value) {
        m_topologyVersions = value;
        return this;
    }

    @XmlElement
    public ServerInfoType getServerInfo() {
        return m_serverInfo;
    }

    public TsmResponse setServerInfo(final ServerInfoType value) {
        m_serverInfo = value;
        return this;
    }

    @XmlElement
    public SupportInfoType getSupportInfo() {
        return m_supportInfo;
    }

    public TsmResponse setSupportInfo(final SupportInfoType value) {
        m_supportInfo = value;
        return this;
    }

    public TsmResponse setLogSnapshotInfo(final LogSnapshotInfoType value) {
        m_logSnapshotInfo = value;
        return this;
    }

    @XmlElement
    public LogSnapshotInfoType getLogSnapshotInfo() {
        return m_logSnapshotInfo;
    }

    public TsmResponse setBackupsInfo(final BackupsInfoType value) {
        m_backupsInfo = value;
        return this;
    }

    @XmlElement
    public BackupsInfoType getBackupsInfo() {
        return m_backupsInfo;
    }

    @XmlElement
    public ProductKeysType getProductKeys() {
        return m_productKeys;
    }

    @XmlElement
    public ProductKeysType getMaintenanceExpiringProductKeys() {
        return m_maintenanceExpiringProductKeys;
    }

    public TsmResponse setProductKeys(final ProductKeysType value) {
        m_productKeys = value;
        return this;
    }

    public TsmResponse setMaintenanceExpiringProductKeys(final ProductKeysType value) {
        m_maintenanceExpiringProductKeys = value;
        return this;
    }

    @XmlElement
    public RegistrationType getRegistration() {
        return m_registration;
    }

    public TsmResponse setRegistration(final RegistrationType value) {
        m_registration = value;
        return this;
    }

    @XmlElement
    public Map<String, String> getLicensingCapacities() {
        return m_licensingCapacities;
    }

    public TsmResponse setLicensingCapacities(final Map<String, String> value) {
        m_licensingCapacities = value;
        return this;
    }

    @XmlElement
    public LicensingStateType getLicensingState() {
        return m_licensingState;
    }

    @XmlElement
    public ProductKeyInfoType getWholeServerLicense() {
        return m_license;
    }

    public TsmResponse setLicensingState(final LicensingStateType licensingState) {
        m_licensingState = licensingState;
        return this;
    }

    public TsmResponse setWholeServerLicense(final ProductKeyInfoType license) {
        m_license = license;
        return this;
    }

    @XmlElement
    public Integer getDaysLeftForMaintenanceExpiring() {
        return m_daysLeftForMaintenanceExpiring;
    }

    public TsmResponse setDaysLeftForMaintenanceExpiring(
            final Integer daysLeftForMaintenanceExpiring) {
        m_daysLeftForMaintenanceExpiring = daysLeftForMaintenanceExpiring;
        return this;
    }

    @XmlElement
    public ClusterPortsType getClusterPorts() {
        return m_clusterPorts;
    }

    @XmlElement
    public NodePortsType getNodePorts() {
        return m_nodePorts;
    }

    public TsmResponse setClusterPorts(final ClusterPortsType clusterPorts) {
        m_clusterPorts = clusterPorts;
        return this;
    }

    public TsmResponse setNodePorts(final NodePortsType nodePorts) {
        m_nodePorts = nodePorts;
        return this;
    }

    @XmlElement
    public ServicePortsType getServicePorts() {
        return m_servicePorts;
    }

    public TsmResponse setServicePorts(final ServicePortsType servicePorts) {
        m_servicePorts = servicePorts;
        return this;
    }

    @XmlElement
    public InstancePortsType getInstancePorts() {
        return m_instancePorts;
    }

    public TsmResponse setInstancePorts(final InstancePortsType instancePorts) {
        m_instancePorts = instancePorts;
        return this;
    }

    @XmlElement
    public ClusterStatusType getClusterStatus() {
        return m_clusterStatus;
    }

    public TsmResponse setClusterStatus(final ClusterStatusType value) {
        m_clusterStatus = value;
        return this;
    }

    @XmlElement
    public ClusterNodesType getClusterNodes() {
        return m_clusterNodes;
    }

    public TsmResponse setClusterNodes(final ClusterNodesType value) {
        this.m_clusterNodes = value;
        return this;
    }

    @XmlElement
    public String getNodeId() {
        return m_nodeId;
    }

    public void setNodeId(final String nodeId) {
        m_nodeId = nodeId;
    }

    @XmlElement
    public NodeStatusType getNodeStatus() {
        return m_nodeStatus;
    }

    public TsmResponse setNodeStatus(final NodeStatusType nodeStatus) {
        m_nodeStatus = nodeStatus;
        return this;
    }

    @XmlElement
    public NodeInfoType getNodeInfo() {
        return m_nodeInfo;
    }

    public TsmResponse setNodeInfo(final NodeInfoType nodeInfo) {
        m_nodeInfo = nodeInfo;
        return this;
    }

    @XmlElement
    public ServiceStatusType getServiceStatus() {
        return m_serviceStatus;
    }

    public TsmResponse setServiceStatus(final ServiceStatusType serviceStatus) {
        m_serviceStatus = serviceStatus;
        return this;
    }

    @XmlElement
    public InstanceStatusType getInstanceStatus() {
        return m_instanceStatus;
    }

    public TsmResponse setInstanceStatus(final InstanceStatusType instanceStatus) {
        m_instanceStatus = instanceStatus;
        return this;
    }

    public TsmResponse setInitialBootstrapSettings(final InitialBootstrapType bootstrapSettings) {
        m_initialBootstrapSettings = bootstrapSettings;
        return this;
    }

    @XmlElement
    public InitialBootstrapType getInitialBootstrapSettings() {
        return m_initialBootstrapSettings;
    }

    public TsmResponse setTopologyDefaults(final TopologyDefaultsType topologyDefaults) {
        m_topologyDefaults = topologyDefaults;
        return this;
    }

    @XmlElement
    public TopologyDefaultsType getTopologyDefaults() {
        return m_topologyDefaults;
    }

    @XmlElement
    public ErrorType getError() {
        return m_error;
    }

    public TsmResponse setError(final ErrorType value) {
        m_error = value;
        return this;
    }

    @XmlElement
    public LinksType getLinks() {
        return m_links;
    }

    public TsmResponse setLinks(final LinksType value) {
        m_links = value;
        return this;
    }

    @Override
    @JsonIgnore
    public Void accept(final IViewModelVisitor v) {
        // The visitor sees the response before any child, so a visitor that gathers context from
        // the envelope already has it when it reaches the jobs.
        v.visit(this);

        // Unset sections are skipped rather than visited, so a response with no async job does not
        // fail here.
        if (m_asyncJob != null)
            m_asyncJob.accept(v);

        // Jobs are visited in list order; an empty list visits nothing.
        if (m_asyncJobs != null)
            m_asyncJobs.forEach(job -> job.accept(v));

        // This section's own accept visits itself and then each of its items, so constraints reach
        // the visitor only through this call.
        if (m_violatedTopologyConstraints != null)
            m_violatedTopologyConstraints.accept(v);

        // The return type is Void, so null is the only value that can be returned.
        return null;
    }

    @XmlElement
    public OfflineActivationResponseType getOfflineActivationResponse() {
        return m_offlineActivationResponse;
    }

    public void setOfflineActivationResponse(final OfflineActivationResponseType value) {
        m_offlineActivationResponse = value;
    }

    @XmlElement
    public OfflineLicensingPropertiesType getOfflineLicensingProperties() {
        return m_offlineLicensingProps;
    }

    public void setOfflineLicensingProperties(final OfflineLicensingPropertiesType value) {
        m_offlineLicensingProps = value;
    }

    @XmlElement
    @JsonInclude(value = JsonInclude.Include.NON_NULL, content = JsonInclude.Include.ALWAYS)
    public Map<String, Object> getConfigKeys() {
        return m_configKeys;
    }

    /**
     * Builds a new one-entry HashMap and replaces any earlier map, so calling setConfigKeys with a
     * three-key map and then setConfigKeys("a", 1) leaves only {"a": 1}; a null key or value is
     * accepted because HashMap permits both.
     */
    public void setConfigKeys(final String key, final Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        m_configKeys = map;
    }

    /**
     * The caller's map is kept by reference, so later changes to it change what is serialized.
     */
    public void setConfigKeys(final Map<String, Object> keys) {
        m_configKeys = keys;
    }

    @XmlElement
    public ClusterConfigType getClusterConfig() {
        return m_clusterConfig;
    }

    public void setClusterConfig(final ClusterConfigType clusterConfig) {
        m_clusterConfig = clusterConfig;
    }

    @XmlElement
    public ConfigurationEntityDataType getConfigEntity() {
        return m_configEntity;
    }

    public void setConfigEntity(final ConfigurationEntityDataType entity) {
        m_configEntity = entity;
    }

    @XmlElement
    public String getVersion() {
        return m_version;
    }

    public void setVersion(final String version) {
        m_version = version;
    }

    @XmlElement
    public Map<String, ConfigurationEntityDataType> getConfigEntities() {
        return m_configEntities;
    }

    @XmlElement
    public Boolean getIsRepositorySafeToRemove() {
        return m_isRepositorySafeToRemove;
    }

    /**
     * The primitive parameter is boxed on assignment, so once set the field holds true or false
     * and this setter cannot clear it back to null.
     */
    public void setIsRepositorySafeToRemove(final boolean value) {
        m_isRepositorySafeToRemove = value;
    }

    public void setConfigEntities(final Map<String, ConfigurationEntityDataType> entities) {
        m_configEntities = entities;
    }

    /**
     * Like the one-entry setConfigKeys, this discards any earlier map; calling it twice with
     * different keys leaves only the second key.
     */
    public void setConfigEntities(final String key, final ConfigurationEntityDataType value) {
        Map<String, ConfigurationEntityDataType> map = new HashMap<String, ConfigurationEntityDataType>();
        map.put(key, value);
        m_configEntities = map;
    }

    @XmlElement
    public RepositoryNodeInfoType getRepositoryNodeInfo() {
        return m_repositoryNodeInfo;
    }

    public void setRepositoryNodeInfo(final RepositoryNodeInfoType repositoryNodeInfo) {
        m_repositoryNodeInfo = repositoryNodeInfo;
    }

    @XmlElement
    public ExternalUserType getExternalUser() {
        return m_userType;
    }

    public void setExternalUser(final ExternalUserType userType) {
        m_userType = userType;
    }

    @XmlElement
    public ExternalGroupType getExternalGroup() {
        return m_groupType;
    }

    public void setExternalGroup(final ExternalGroupType groupType) {
        m_groupType = groupType;
    }

    /**
     * Keeps the caller's map reference and returns this for chaining.
     */
    public TsmResponse setNodeInfos(final Map<String, NodeInfoType> nodeIdToNodeInfo) {
        m_nodeInfos = nodeIdToNodeInfo;
        return this;
    }

    @XmlElement
    public Map<String, NodeInfoType> getNodeInfos() {
        return m_nodeInfos;
    }

    @XmlElement
    public ExternalServiceListType getExternalServiceList() {
        return m_externalServiceListType;
    }

    public void setExternalServiceList(final ExternalServiceListType externalServiceListType) {
        m_externalServiceListType = externalServiceListType;
    }

    @XmlElement
    public ExternalRepositoryValidationResultType getExternalRepositoryValidationResult() {
        return m_externalRepositoryValidationResultType;
    }

    public void setExternalRepositoryValidationResult(final ExternalRepositoryValidationResultType result) {
        m_externalRepositoryValidationResultType = result;
    }

    @XmlElement
    public KeyManagementDataType getKeyManagementData() {
        return m_keyManagementDataType;
    }

    public void setKeyManagementData(final KeyManagementDataType keyManagementData) {
        m_keyManagementDataType = keyManagementData;
    }

    @XmlElement
    public CustomCertificateInfoType getCustomCertificateInfoType() {
        return m_customCertificateInfoType;
    }

    public TsmResponse setCustomCertificateInfoType(final CustomCertificateInfoType customCertificateInfoType) {
        m_customCertificateInfoType = customCertificateInfoType;
        return this;
    }

    @XmlElement
    public EmailStatusType getEmailStatusType() {
        return m_emailStatusType;
    }

    public void setEmailStatusType(final EmailStatusType emailStatusType) {
        m_emailStatusType = emailStatusType;
    }

    public void setHotConfigurationKeys(final Set<String> hotConfigKeys) {
        m_hotConfigurationKeys = hotConfigKeys;
    }

    /**
     * Returns the stored set itself, so a caller that modifies the result modifies this response.
     */
    public Set<String> getHotConfigurationKeys() {
        return m_hotConfigurationKeys;
    }

    @XmlElement
    public ScheduleJobType getScheduleJobType() {
        return m_scheduleJobType;
    }

    public void setScheduleJobType(final ScheduleJobType schedulejobType) {
        m_scheduleJobType = schedulejobType;
    }

    @XmlElement
    public List<ScheduleJobType> getScheduleJobs() {
        return m_scheduleJobs;
    }

    public void setScheduleJobs(final List<ScheduleJobType> scheduleJobs) {
        m_scheduleJobs = scheduleJobs;
    }

    @XmlElement
    @JsonInclude(value = JsonInclude.Include.NON_NULL, content = JsonInclude.Include.ALWAYS)
    public Map<Integer, ScheduleJobType> getScheduleJobDiff() {
        return m_scheduleJobDiff;
    }

    public void setScheduleJobDiff(final Map<Integer, ScheduleJobType> scheduleJobDiff) {
        m_scheduleJobDiff = scheduleJobDiff;
    }

    @XmlElement
    public Set<String> getSensitiveKeys() {
        return m_sensitiveKeys;
    }

    public void setSensitiveKeys(final Set<String> sensitiveKeys) {
        m_sensitiveKeys = sensitiveKeys;
    }

    @XmlElement
    public AuthorizeCredentialMigrationType getAuthorizeCredentialMigrationType() {
        return m_authorizeCredentialMigrationType;
    }

    public void setAuthorizeCredentialMigrationType(
        final AuthorizeCredentialMigrationType authorizeCredentialMigrationType) {
        m_authorizeCredentialMigrationType = authorizeCredentialMigrationType;
    }

    @XmlElement
    public CancelCredentialMigrationsType getCancelCredentialMigrationsType() {
        return m_cancelCredentialMigrationsType;
    }

    public void setCancelCredentialMigrationsType(
        final CancelCredentialMigrationsType cancelCredentialMigrationsType) {
        m_cancelCredentialMigrationsType = cancelCredentialMigrationsType;
    }
}
