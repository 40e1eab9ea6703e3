/*
 * Carries conflict errors, always under SUMMARY_KEY, with the caller choosing both the response
 * code and the detail key. No constructor here supplies a default code, so every throw site must
 * pass one. The constructors match RestException's shapes, adding an optional cause and optional
 * arguments.
 */
package com.elverel.tabadmin.webapp.exceptions;

import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;

/**
 * The exception for "Conflict" responses.
 */
public class ResourceConflictRestException extends RestException
{
    /**
     * Every constructor below uses this summary, so only the code and detail key vary.
     */
    public static final String SUMMARY_KEY = "errors.resource_conflict.summary";

    /**
     * Each detail key that follows is a key-name string the constructors accept as
     * detailKeyResourceName.
     */
    public static final String DETAIL_IDENTITY_STORE_ALREADY_INITIALIZED =
        "errors.resource_conflict.detail.identity_store_already_initialized";

    public static final String DETAIL_LICENSING_SERVICE_TYPE_CHOICE_CANNOT_BE_CHANGED =
        "errors.resource_conflict.detail.licensing_service_type_choice_cannot_be_changed";

    public static final String DETAIL_ENTITY_KEY_COLLISION =
        "errors.resource_conflict.detail.entity_key_collision";

    public static final String DETAIL_READ_ONLY_CONFIG_KEY =
            "errors.resource_conflict.detail.read_only_config_key";

    public static final String DETAIL_VERSION_IN_USE =
            "errors.resource_conflict.detail.cannot_delete_version_in_use";

    public static final String DETAIL_REQUESTED_PENDING =
            "errors.resource_conflict.detail.cannot_set_pending_to_requested";

    /**
     * The keys from here through DETAIL_CANNOT_READ_PRIVILEGE share a run_as_user prefix, although
     * their constant names do not repeat it.
     */
    public static final String DETAIL_RUN_AS_USER_BAD_FORMAT =
            "errors.resource_conflict.detail.run_as_user_bad_format";

    public static final String DETAIL_CANNOT_LOGON =
            "errors.resource_conflict.detail.run_as_user_cannot_logon";

    public static final String DETAIL_CANNOT_READ_AD =
            "errors.resource_conflict.detail.run_as_user_cannot_read_ad";

    public static final String DETAIL_CANNOT_RESTORE_FILE_PERMISSIONS =
            "errors.resource_conflict.detail.run_as_user_cannot_restore_file_permissions";

    public static final String DETAIL_CANNOT_READ_FILE_PERMISSIONS =
            "errors.resource_conflict.detail.run_as_user_cannot_read_file_permissions";

    public static final String DETAIL_CANNOT_APPLY_FILE_PERMISSIONS =
            "errors.resource_conflict.detail.run_as_user_cannot_apply_file_permissions";

    public static final String DETAIL_CANNOT_READ_WRITE =
            "errors.resource_conflict.detail.run_as_user_cannot_set_registry_read_write";

    public static final String DETAIL_CANNOT_READ_REGISTRY =
            "errors.resource_conflict.detail.run_as_user_cannot_read_registry_read_write";

    public static final String DETAIL_CANNOT_SET_PRIVILEGE =
            "errors.resource_conflict.detail.run_as_user_cannot_set_privilege";

    public static final String DETAIL_CANNOT_READ_PRIVILEGE =
            "errors.resource_conflict.detail.run_as_user_cannot_read_privilege";

    public static final String DETAIL_ASYNC_JOB_NOT_QUEUED =
            "errors.resource_conflict.detail.async_job_not_queued";

    public static final String DETAIL_CANNOT_CHANGE_SSL_ENABLED =
            "errors.resource_conflict.detail.cannot_change_ssl_enabled";

    public static final String DETAIL_TWO_ZOOKEEPER_ENSEMBLES =
            "errors.resource_conflict.detail.two_zookeeper_ensembles";
    
    public static final String DETAIL_CONFIG_SSL_EXTERNAL_REPOSITORY =
            "errors.resource_conflict.detail.cannot_configure_repo_ssl_with_external_repo";

    public static final String DETAIL_ONE_ZOOKEEPER_ENSEMBLE =
            "errors.resource_conflict.detail.one_zookeeper_ensemble";

    /**
     * When no further arguments follow, Java picks this fixed-arity form over the varargs one, so
     * the three-argument superclass constructor is called and no args array is sent.
     */
    public ResourceConflictRestException(RestApiErrorResponseCode errorResponseCode, String detailKeyResourceName) {
        super(errorResponseCode, SUMMARY_KEY, detailKeyResourceName);
    }

    public ResourceConflictRestException(RestApiErrorResponseCode errorResponseCode,
        String detailKeyResourceName, Object ... args) {
        super(errorResponseCode, SUMMARY_KEY, detailKeyResourceName, args);
    }

    /**
     * A single Throwable after the detail key resolves here, not to the varargs form, so it is
     * passed as the cause rather than as an argument.
     */
    public ResourceConflictRestException(RestApiErrorResponseCode errorResponseCode, String detailKeyResourceName,
        Throwable cause) {
        super(errorResponseCode, SUMMARY_KEY, detailKeyResourceName, cause);
    }

    /**
     * Use this form to send a cause together with arguments; the cause must come directly after
     * the detail key.
     */
    public ResourceConflictRestException(RestApiErrorResponseCode errorResponseCode, String detailKeyResourceName,
        Throwable cause, Object ...args) {
        super(errorResponseCode, SUMMARY_KEY, detailKeyResourceName, cause, args);
    }
}
