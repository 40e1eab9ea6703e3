package com.elverel.tabadmin.webapp;

import org.springframework.http.HttpStatus;

/**
 * REST API Error Response codes.
 */
public enum RestApiErrorResponseCode {

    /**
     * Corresponds to 400500.
     */
    REQUEST_NOT_PROCESSED(400500),

    /**
     * Corresponds to 400501.
     */
    LICENSE_ALREADY_ACTIVATED_ERROR(400501),

    /**
     * Corresponds to 400502.
     */
    LICENSE_INVALID_KEY_ERROR(400502),

    /**
     * Corresponds to 400503.
     */
    REQUEST_CONTENT_NOT_ALLOWED(400503),

    /**
     * Corresponds to 400504.
     */
    BAD_FILE_UPLOAD(400504),

    /**
     * Corresponds to 400505.
     */
    BAD_PARAMS(400505),

    /**
     * Corresponds to 400506.
     */
    LICENSE_REGISTRATION_VALIDATION_ERROR(400506),

    /**
     * Corresponds to 400507.
     */
    FILESTORE_CANNOT_DECOMMISSION(400507),

    /**
     * Corresponds to 400508.
     */
    CONFIGURATION_VALIDATION_ERROR(400508),

    /**
     * Corresponds to 400509.
     */
    UKNOWN_KEY_ERROR(400509),

    /**
     * Corresponds to 400510.
     */
    LICENSE_OBSOLETE_KEY_ERROR(400510),

    /**
     * Corresponds to 400511.
     */
    LICENSE_KEY_NOT_FOUND(400511),

    /**
     * Corresponds to 401500.
     */
    UNAUTHORIZED(401500),

    /**
     * Corresponds to 403500.
     */
    FORBIDDEN(403500),

    /**
     * Corresponds to 403501.
     */
    INSUFFICIENT_LICENSE(403501),

    /**
     * Corresponds to 404500.
     */
    RESOURCE_NOT_FOUND(404500),

    /**
     * Corresponds to 405500.
     */
    METHOD_NOT_ALLOWED(405500),

    /**
     * Corresponds to 405000.
     */
    RESOURCE_METHOD_NOT_ALLOWED(405000),

    /**
     * Corresponds to 409500.
     */
    IDENTITY_STORE_ALREADY_INITIALIZED(409500),

    /**
     * Corresponds to 409501.
     */
    LICENSING_SERVICE_TYPE_CHOICE_CANNOT_BE_CHANGED(409501),

    /**
    * Corresponds to 408000.
    */
    REQUEST_TIMEOUT(408000),

    /**
     * Corresponds to 409501.
     */
    REQUESTED_PENDING_NOT_ALLOWED(409501),

    /**
     * Corresponds to 409502.
     */
    ENTITY_KEY_COLLISION(409502),

    /**
     * Corresponds to 409504.
     */
    RUN_AS_USER_CANNOT_LOGON(409504),

    /**
     * Corresponds to 409505.
     */
    RUN_AS_USER_CANNOT_READ_AD(409505),

    /**
     * Corresponds to 409506.
     */
    ENTITY_IN_USE(409506),

    /**
     * Corresponds to 409507.
     */
    READ_ONLY_CONFIG_KEY(409507),

    /**
     * Corresponds to 409508.
     */
    VALIDATION_FAILED(409508),

    /**
     * Corresponds to 409509.
     */
    FILESTORE_NEEDS_TO_BE_DECOMMISSIONED(409509),

    /**
     * Corresponds to 409510.
     */
    SERVER_CANNOT_OVERWRITE_FILE(409510),

    /**
     * Corresponds to 409511.
     */
    ASYNC_JOB_NOT_QUEUED(409511),

    /**
    * Corresponds to 409512.
    */
    SERVER_NEEDS_TO_BE_STOPPED(409512),

    /**
    * Corresponds to 409513.
    */
    AUTH_CONFIG_ERROR(409513),

    /**
     * Corresponds to 409514.
     */
    IDENTITY_STORE_ERROR(409514),

    /**
     * Corresponds to 409515.
     */
    LDAP_SEARCH_ERROR(409515),

    /**
     * Corresponds to 409516.
     */
    SERVER_NEEDS_TO_BE_STARTED(409516),

    /**
     * Corresponds to 409517.
     */
    TWO_ZOOKEEPER_ENSEMBLES(409517),

    /**
     * Corresponds to 409518.
     */
    ONE_ZOOKEEPER_ENSEMBLE(409518),

    /**
     * Corresponds to 412501.
     */
    UNSUPPORTED_OPERATION(412501),

    /**
     * Corresponds to 413500.
     */
    PAYLOAD_TOO_LARGE(413500),

    /**
     * Corresponds to 423500.
     */
    SERVER_CANNOT_ACCESS_FILE(423500),

    /**
     * Corresponds to 500501.
     */
    LICENSE_RETURN_ERROR(500501),

    /**
     * Corresponds to 500502.
     */
    LICENSE_RESYNC_ERROR(500502),

    /**
     * Corresponds to 500504.
     */
    LICENSE_SERVER_ERROR(500504),

    /**
     * Corresponds to 500505.
     */
    INITIALIZATION_REQUEST_ERROR(500505),

    /**
     * Corresponds to 500506.
     */
    LICENSE_SERVER_OFFLINE_ERROR(500506),

    /**
     * Corresponds to 500507.
     */
    REGISTRATION_REQUEST_ERROR(500507),

    /**
     * Corresponds to 500508.
     */
    LICENSE_REGISTRATION_INTERNAL_ERROR(500508),

    /**
     * Corresponds to 500509.
     */
    SECURITY_CONFIGURATION_INTERNAL_ERROR(500509),

    /**
     * Corresponds to 500510.
     */
    BROKEN_CONFIGURATION(500510),

    /**
     * Corresponds to 500600.
     */
    INTERNAL_SERVER_ERROR(500600),

    /**
     * Corresponds to 503500.
     */
    ZOOKEEPER_SERVICE_UNAVAILABLE(503500),

    /**
     * Corresponds to 503501.
     */
    NODE_ID_GENERATOR_UNAVAILABLE(503501);

    /**
     * Six digits, with the leading three digits giving the HTTP status, so new values must keep
     * that form for getHttpStatus to work.
     */
    private final int m_value;

    /**
     * Creates a RestApiErrorResponseCode with the value specified.
     *
     * @param errorCode The value of the code.
     */
    private RestApiErrorResponseCode(int errorCode) {
        m_value = errorCode;
    }

    /**
     * @return The value of the enum instance.
     */
    public int getValue(){
        return m_value;
    }

    /**
     * Divides this code value by 1000 to get an HTTP status code.
     *
     * @return the corresponding {@link HttpStatus}.
     */
    public HttpStatus getHttpStatus() {
        // Integer division drops the last three digits; for example 409512 / 1000 gives 409
        // CONFLICT and 500600 gives 500. HttpStatus.valueOf throws IllegalArgumentException if the
        // prefix is not a known status.
        return HttpStatus.valueOf(m_value / 1000);
    }
}
