package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.status.StatusQueryDataType;

import java.util.Optional;

/**
 * Generic class for retrieving status for service instances. The type of status query will be determined by the dataType
 * and implementations can decide which DataTypes they are responsible
 *
 */
public interface IStatusQueryService<T extends StatusQueryDataType> {

    /**
     * Retrieves the status according to the given arguments
     *
     * @param statusQueryDataType   The data type for querying the status
     * @param environment           The ServiceEnvironment for which to query the status
     * @return                      The status of the service, or Optional.empty() if the status could not be retrieved
     */
    Optional<ServiceInstanceStatus> execute(T statusQueryDataType, ServiceEnvironment environment);
}
