/*
 * Declares the client interface for the analytics extensions gRPC service. Each abstract method
 * carries a request name and the names of static converters in this same interface, which turn
 * Java arguments into protobuf request messages and replies back into booleans, strings or an
 * AnalyticsExtensionsConnection. Connection data travels as a ConnectionItem with a nested
 * ConnectionBrief, whose type enum is mapped to and from its constant name. The converters keep no
 * state and depend only on their argument.
 */
package com.elverel.tabadmin.webapp.grpc;

import com.google.protobuf.Descriptors;
import com.vallalor.analyticsextensions.v1.AnalyticsExtensionsServiceGrpc;
import com.vallalor.analyticsextensions.v1.ConnectionBrief;
import com.vallalor.analyticsextensions.v1.ConnectionItem;
import com.vallalor.analyticsextensions.v1.ConnectionList;
import com.vallalor.analyticsextensions.v1.ConnectionMapping;
import com.vallalor.analyticsextensions.v1.Empty;
import com.vallalor.analyticsextensions.v1.ServerSettings;
import com.vallalor.analyticsextensions.v1.SiteSettings;
import com.vallalor.grpc.clientbuilder.GrpcRemotableMethod;
import com.vallalor.grpc.clientbuilder.GrpcRemotableParam;
import com.vallalor.grpc.clientbuilder.GrpcRemotableService;
import com.elverel.tabadmin.webapp.grpc.data.AnalyticsExtensionsConnection;

/**
 * Binds the interface to the service name and to the generated AnalyticsExtensionsServiceGrpc stub
 * class.
 */
@GrpcRemotableService(
        serviceName = "analyticsextensions",
        grpcServiceClass = AnalyticsExtensionsServiceGrpc.class)
public interface IAnalyticsExtensionsGrpcService {

    /**
     * No request converter is named here; the single argument is labelled "enabled" through
     * GrpcRemotableParam, and parseServerSettingsResponse turns the ServerSettings reply into the
     * returned flag.
     */
    @GrpcRemotableMethod(
            requestName = "updateServerSettingsInternal",
            responseConverterFunctionName = "parseServerSettingsResponse")
    boolean updateServerSettings(@GrpcRemotableParam("enabled") boolean enabled);

    /**
     * Same shape as the server-level call, but the reply is a SiteSettings read by
     * parseSiteSettingsResponse.
     */
    @GrpcRemotableMethod(
            requestName = "updateSiteSettingsInternal",
            responseConverterFunctionName = "parseSiteSettingsResponse")
    boolean updateSiteSettings(@GrpcRemotableParam("enabled") boolean enabled);

    /**
     * Request and response go through the static converter methods named below, which the
     * framework locates by name, so renaming them breaks the binding.
     */
    @GrpcRemotableMethod(
            requestName = "addConnectionInternal",
            requestConverterFunctionName = "buildConnectionItemRequest",
            responseConverterFunctionName = "parseConnectionItemResponse")
    AnalyticsExtensionsConnection addConnection(AnalyticsExtensionsConnection entity);

    /**
     * The call takes no Java arguments, so emptyRequest supplies the Empty request message, and
     * the result is reduced to one luid string.
     */
    @GrpcRemotableMethod(
            requestName = "getConnectionsInternal",
            requestConverterFunctionName = "emptyRequest",
            responseConverterFunctionName = "parseConnectionListResponse")
    String getFirstConnection();

    /**
     * Both luids are passed by their labelled parameter names, and only the connection luid of the
     * returned ConnectionMapping is kept.
     */
    @GrpcRemotableMethod(
            requestName = "updateWorkbookWithConnectionInternal",
            responseConverterFunctionName = "parseWorkbookConnectionResponse")
    String updateWorkbookWithConnection(@GrpcRemotableParam("workbook_luid") String workbookLuid,
                                 @GrpcRemotableParam("connection_luid") String connectionLuid);

    static boolean parseServerSettingsResponse(ServerSettings response) {
        return response.getEnabled();
    }

    static boolean parseSiteSettingsResponse(SiteSettings response) {
        return response.getEnabled();
    }

    /**
     * Every field is copied into the builder; protobuf builder setters reject null, so a null
     * host, username, password or name throws here.
     */
    static ConnectionItem buildConnectionItemRequest(AnalyticsExtensionsConnection entity) {
        // The brief is built first so it can be nested as a finished message in the outer item.
        ConnectionBrief brief = ConnectionBrief.newBuilder()
                .setConnectionType(getConnectionTypeByName(entity.getConnectionType()))
                .setConnectionName(entity.getConnectionName())
                .build();

        return ConnectionItem.newBuilder()
                .setHost(entity.getHost())
                .setPort(entity.getPort())
                .setIsAuthEnabled(entity.getIsAuthEnabled())
                .setUsername(entity.getUsername())
                .setPassword(entity.getPassword())
                .setIsSslEnabled(entity.getIsSslEnabled())
                .setConnectionBrief(brief)
                .build();
    }

    static AnalyticsExtensionsConnection parseConnectionItemResponse(ConnectionItem response) {
        // Protobuf getters return default values for unset fields, so the entity receives empty
        // strings, zero or false rather than null.
        AnalyticsExtensionsConnection entity = new AnalyticsExtensionsConnection();

        ConnectionBrief brief = response.getConnectionBrief();

        // The connection type is turned back into its enum constant name, so
        // getConnectionTypeByName reads it back after upper-casing.
        entity.setConnectionType(brief.getConnectionType().getValueDescriptor().getName());
        entity.setHost(response.getHost());
        entity.setPort(response.getPort());
        entity.setIsAuthEnabled(response.getIsAuthEnabled());
        entity.setUsername(response.getUsername());
        entity.setPassword(response.getPassword());
        entity.setIsSslEnabled(response.getIsSslEnabled());
        entity.setConnectionName(brief.getConnectionName());

        return entity;
    }

    /**
     * Null or unknown names map to UNRECOGNIZED; matching is case-insensitive because the name is
     * upper-cased first, e.g. "python" finds PYTHON if that constant exists.
     */
    static ConnectionBrief.ConnectionType getConnectionTypeByName(String name) {
        if (name == null) {
            return ConnectionBrief.ConnectionType.UNRECOGNIZED;
        }

        // findValueByName needs the exact constant name and returns null when none matches, e.g.
        // "Abc" is looked up as "ABC".
        Descriptors.EnumValueDescriptor desc = ConnectionBrief.ConnectionType.getDescriptor().findValueByName(name.toUpperCase());
        // valueOf maps the descriptor back to the generated Java enum constant.
        return desc == null ? ConnectionBrief.ConnectionType.UNRECOGNIZED : ConnectionBrief.ConnectionType.valueOf(desc);
    }

    static Empty emptyRequest() {
        // A freshly built Empty carries no fields; it exists only because the call needs a request
        // message.
        return Empty.newBuilder().build();
    }

    /**
     * Only the first connection in the list is used; an empty list yields "".
     */
    static String parseConnectionListResponse(ConnectionList response) {
        if (response.getConnectionListCount() == 0) {
            return "";
        }

        // Index 0 is reached only after the count check, so it cannot be out of range.
        return response.getConnectionList(0).getConnectionLuid();
    }

    static String parseWorkbookConnectionResponse(ConnectionMapping response) {
        // An unset luid in the reply comes back as an empty string, not null.
        return  response.getConnectionLuid();
    }
}
