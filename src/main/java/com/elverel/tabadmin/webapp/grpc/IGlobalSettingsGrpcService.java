package com.elverel.tabadmin.webapp.grpc;

import com.vallalor.core.configuration.GlobalSettingsServiceGrpc;
import com.vallalor.core.configuration.GlobalSettingsServiceOuterClass;
import com.vallalor.grpc.clientbuilder.GrpcRemotableMethod;
import com.vallalor.grpc.clientbuilder.GrpcRemotableParam;
import com.vallalor.grpc.clientbuilder.GrpcRemotableService;

@GrpcRemotableService(
        serviceName = "monolith_grpc",
        grpcServiceClass = GlobalSettingsServiceGrpc.class)
public interface IGlobalSettingsGrpcService {

    /**
     * Retrieves a setting in the Tableau Server's Global Settings as a boolean value.
     * This function will return the default value provided if the requested setting is not set.
     */
    @GrpcRemotableMethod
    boolean getBoolean(@GrpcRemotableParam("name") String name,
                        @GrpcRemotableParam("def") boolean defaultValue);

    /**
     * Converter for getBoolean, found by its from-prefixed name; it returns the value as reported
     * by the service.
     */
    static boolean fromGetBooleanResponse(GlobalSettingsServiceOuterClass.GetBooleanResponse response) {
        return response.getValue();
    }

    /**
     * Updates an existing setting in the Tableau Server's Global Settings as a boolean value,
     * or adds a new setting, if the requested setting is not already set.
     */
    @GrpcRemotableMethod
    void setBoolean(@GrpcRemotableParam("name") String name,
                        @GrpcRemotableParam("value") boolean value);

    /**
     * Converter for setBoolean; it must exist for the binding even though the response is ignored.
     */
    static void fromSetBooleanResponse(GlobalSettingsServiceOuterClass.SetBooleanResponse response) {
        // skip any processing since we do not require the return result
    }
}
