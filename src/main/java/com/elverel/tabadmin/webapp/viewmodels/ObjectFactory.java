package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory methods that construct new instances of the view model classes in this package.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * JAXB needs a public no-argument constructor to instantiate this registry.
     */
    public ObjectFactory() {
    }

    /**
     * Create a new TsmResponse object.
     */
    public TsmResponse createTsmResponse() {
        // Each factory method returns a fresh, empty instance with nothing shared. JAXB finds
        // these methods through @XmlRegistry, so renaming or removing one can break unmarshalling
        // of that type.
        return new TsmResponse();
    }

    /**
     * Create a new LinksType object.
     */
    public LinksType createLinksType() {
        return new LinksType();
    }

    /**
     * Create a new ServerInfoType object.
     */
    public ServerInfoType createServerInfoType() {
        return new ServerInfoType();
    }

    /**
     * Create a new ProductKeysType object.
     */
    public ProductKeysType createProductKeysType() {
        return new ProductKeysType();
    }

    /**
     * Create a new RegistrationType object.
     */
    public RegistrationType createRegistrationType() {
        return new RegistrationType();
    }

    /**
     * Create a new ErrorType object.
     */
    public ErrorType createErrorType() {
        return new ErrorType();
    }

    /**
     * Create a new TsmRequest object.
     */
    public TsmRequest createTsmRequest() {
        return new TsmRequest();
    }

    /**
     * Create a new ProductKeyInfoType object.
     */
    public ProductKeyInfoType createProductKeyInfoType() {
        return new ProductKeyInfoType();
    }

    /**
     * Create a new TopologyVersionType object.
     */
    public TopologyVersionType createTopologyVersionType() {
        return new TopologyVersionType();
    }

    /**
     * Create a new TopologyVersionsType object.
     */
    public TopologyVersionsType createTopologyVersionsType() {
        return new TopologyVersionsType();
    }

    /**
     * Create a new NodeTopologyType object.
     */
    public NodeTopologyType createNodeTopologyType() {
        return new NodeTopologyType();
    }

    /**
     * Create a new RunAsUserType object.
     */
    public RunAsUserType createRunAsUserType() {
        return new RunAsUserType();
    }

    /**
     * Create a new InstanceDataType object.
     */
    public InstanceDataType createInstanceDataType() {
        return new InstanceDataType();
    }

    /**
     * Create a new RegistrationFieldType object.
     */
    public RegistrationFieldType createRegistrationFieldType() {
        return new RegistrationFieldType();
    }

    /**
     * Create a new GatewaySettingsType object.
     */
    public GatewaySettingsType createGatewaySettingsType() {
        return new GatewaySettingsType();
    }

    /**
     * Create a new BootstrapType object.
     */
    public BootstrapType createBootstrapSettingsType() {
        // The method name differs from the type it returns, so callers must use
        // createBootstrapSettingsType to get a BootstrapType.
        return new BootstrapType();
    }

    /**
     * Create a new LinkType object.
     */
    public LinkType createLinkType() {
        return new LinkType();
    }

    /**
     * Create a new IdentityStoreType object.
     */
    public IdentityStoreType createIdentityStoreType() {
        return new IdentityStoreType();
    }

    /**
     * Create a new TopologyDefaultsType object.
     */
    public TopologyDefaultsType createTopologyDefaultsType() {
        return new TopologyDefaultsType();
    }

    /**
     * Create a new ServiceTopologyDefaultsType object.
     */
    public ServiceTopologyDefaultsType createServiceTopologyDefaultsType() {
        return new ServiceTopologyDefaultsType();
    }

    /**
     * Create a new ScheduleJobType object.
     */
    public ScheduleJobType createScheduleJobType() {
        return new ScheduleJobType();
    }

}
