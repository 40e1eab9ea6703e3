/**
 * The status endpoint a local service answers, queried by ThriftStatusQueryService, and the
 * status it reports. The status queries of the other transports build the same structs.
 */
namespace java com.elverel.service

/** The state of a service instance's process. */
enum ServiceProcessStatus {
    ACTIVE = 0,
    BUSY = 1,
    PASSIVE = 2,
    DEGRADED = 3,
    UNLICENSED = 4,
    DOWN = 5,
    STATUS_UNAVAILABLE = 6
}

/** The details a status carries beside its state; data is JSON text. */
struct ServiceStatusDetails {
    1: string message,
    2: string code,
    3: string data
}

/** The status of one service instance; timestampUtc is in UTC milliseconds. */
struct ServiceInstanceStatus {
    1: string instanceName,
    2: string version,
    3: ServiceProcessStatus processStatus,
    4: i64 timestampUtc,
    5: ServiceStatusDetails details,
    6: map<string, ServiceProcessStatus> microservices
}

service StatusService {
    ServiceInstanceStatus getStatus()
}
