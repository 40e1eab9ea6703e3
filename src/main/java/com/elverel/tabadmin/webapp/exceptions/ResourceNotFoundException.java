/*
 * Signals that a requested item is absent, always pairing the fixed summary message key with a
 * detail key chosen by the caller, normally one of the constants below, plus parameters for that
 * detail message. Every constructor hands these to RestException; the first fixes the response
 * code to RESOURCE_NOT_FOUND, while the others let the caller choose the code and, in the last,
 * attach a cause.
 */
package com.elverel.tabadmin.webapp.exceptions;

import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;

/**
 * An exception to indicate that something could not be found.
 *
 */
public class ResourceNotFoundException extends RestException {

  /**
   * Shared summary key used by all three constructors; only the detail key and parameters vary
   * between instances.
   */
  public static final String SUMMARY_KEY = "errors.resource_not_found.summary";
  public static final String DETAIL_VERSION =
      "errors.resource_not_found.detail.version";
  public static final String DETAIL_VERSION_CONFIG =
      "errors.resource_not_found.detail.version_configuration";
  public static final String DETAIL_VERSION_INFO =
      "errors.resource_not_found.detail.version_info";
  public static final String DETAIL_CAPABILITY_KEY =
      "errors.resource_not_found.detail.capability";
  public static final String DETAIL_CONFIG_ENTITY =
      "errors.resource_not_found.detail.entity";
  public static final String DETAIL_CONFIG_KEY =
      "errors.resource_not_found.detail.key";
  public static final String DETAIL_ASYNC_JOB =
      "errors.resource_not_found.detail.job";
  public static final String DETAIL_NODE = "errors.resource_not_found.detail.node";
  public static final String DETAIL_NODES = "errors.resource_not_found.detail.nodes";
  public static final String DETAIL_SERVICE = "errors.resource_not_found.detail.service";
  public static final String DETAIL_INSTANCE = "errors.resource_not_found.detail.instance";
  public static final String DETAIL_PORT_TYPE = "errors.resource_not_found.detail.port_type";
  public static final String DETAIL_REPOSITORY_USER =
      "errors.resource_not_found.detail.repository_user";
  public static final String DETAIL_CUSTOM_CERT =
      "errors.resource_not_found.detail.custom_cert";
  public static final String DETAIL_FILE = "errors.resource_not_found.detail.file";
  public static final String DETAIL_SCHEDULE = "errors.resource_not_found.detail.schedule";

  public ResourceNotFoundException(final String detailKey, final Object... params) {
    super(RestApiErrorResponseCode.RESOURCE_NOT_FOUND, SUMMARY_KEY, detailKey, params);
  }

  /**
   * Still reports the not-found summary key, even when the caller passes a different response
   * code.
   */
  public ResourceNotFoundException(final RestApiErrorResponseCode responseCode, final String detailKey, Object... params) {
    super(responseCode, SUMMARY_KEY, detailKey, params);
  }

  /**
   * The cause goes to RestException as the chained cause, so it is never mixed into the message
   * parameters.
   */
  public ResourceNotFoundException(final RestApiErrorResponseCode responseCode, final String detailKey, Throwable cause, Object... params) {
    super(responseCode, SUMMARY_KEY, detailKey, cause, params);
  }
}
