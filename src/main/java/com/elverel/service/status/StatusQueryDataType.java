/*
 * Jackson reads a manifest's statusQuery polymorphically: the "type" property names a registered
 * subtype, Jackson instantiates that exact class and fills its @JsonProperty fields. For example
 * {"type":"tcp","requiresSecrets":true} yields a TcpStatusQueryDataType whose requiresSecrets() is
 * true. With default Jackson settings a type name not in the list fails deserialization. Most
 * names are lowercase, but "httpWithDependencies" and "hyperHealthCheck" are camelCase and must be
 * written that way in manifests.
 */
package com.elverel.service.status;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The statusQuery of a service manifest: its concrete class selects the status query service
 * that answers it (see StatusQueryServiceRegistry), its fields the details of the query.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    // A new query class is readable only once listed here. Subclasses of listed types, such as
    // NonInteractiveStatusQueryDataType under TomcatContainerStatusQueryDataType, need their own
    // entry, since the name selects the exact class to build.
    @JsonSubTypes.Type(value = ActiveMQStatusQueryDataType.class, name = "activemq"),
    @JsonSubTypes.Type(value = BackgrounderStatusQueryDataType.class, name = "backgrounder"),
    @JsonSubTypes.Type(value = CacheServerStatusQueryDataType.class, name = "cacheserver"),
    @JsonSubTypes.Type(value = ElasticServerStatusQueryDataType.class, name = "elasticserver"),
    @JsonSubTypes.Type(value = FileStoreStatusQueryDataType.class, name = "filestore"),
    @JsonSubTypes.Type(value = GrpcStatusQueryDataType.class, name = "grpc"),
    @JsonSubTypes.Type(value = HttpStatusQueryDataType.class, name = "http"),
    @JsonSubTypes.Type(value = HttpWithDependenciesStatusQueryDataType.class, name = "httpWithDependencies"),
    @JsonSubTypes.Type(value = HyperHealthCheckQueryDataType.class, name = "hyperHealthCheck"),
    @JsonSubTypes.Type(value = IndexAndSearchServerStatusQueryDataType.class, name = "indexandsearchserver"),
    @JsonSubTypes.Type(value = JmxStatusQueryDataType.class, name = "jmx"),
    @JsonSubTypes.Type(value = LicenseServiceStatusQueryDataType.class, name = "licenseservice"),
    @JsonSubTypes.Type(value = NonInteractiveStatusQueryDataType.class, name = "noninteractive"),
    @JsonSubTypes.Type(value = RemoteAgentServerStatusQueryDataType.class, name = "remoteagentserver"),
    @JsonSubTypes.Type(value = SearchServerStatusQueryDataType.class, name = "searchserver"),
    @JsonSubTypes.Type(value = ServiceManagerStatusQueryDataType.class, name = "servicemanager"),
    @JsonSubTypes.Type(value = StatsServiceStatusQueryDataType.class, name = "statsservice"),
    @JsonSubTypes.Type(value = TabsvcStatusQueryDataType.class, name = "tabsvc"),
    @JsonSubTypes.Type(value = TcpStatusQueryDataType.class, name = "tcp"),
    @JsonSubTypes.Type(value = ThriftStatusQueryDataType.class, name = "thrift"),
    @JsonSubTypes.Type(value = TomcatContainerStatusQueryDataType.class, name = "tomcatcontainer"),
    @JsonSubTypes.Type(value = ZooKeeperStatusQueryDataType.class, name = "zookeeper")
})
public abstract class StatusQueryDataType
{
    // When the manifest omits it the field stays false, so a query needs secrets only if its
    // manifest says so.
    @JsonProperty("requiresSecrets")
    private boolean m_requiresSecrets;

    /**
     * @return true when the query needs the remote configuration secrets merged into workgroup.yml
     */
    public boolean requiresSecrets()
    {
        return m_requiresSecrets;
    }
}
