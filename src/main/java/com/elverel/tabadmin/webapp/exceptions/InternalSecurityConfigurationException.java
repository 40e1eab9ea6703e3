/*
 * Reports internal security configuration errors, always under SUMMARY_KEY, with a caller-chosen
 * detail key such as one of the constants below. Constructors that take no response code use
 * SECURITY_CONFIGURATION_INTERNAL_ERROR, and the others let the caller supply the code. Every
 * constructor forwards its detail key, optional cause and optional arguments unchanged to the
 * RestException constructor of the same shape.
 */
package com.elverel.tabadmin.webapp.exceptions;

import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;

public class InternalSecurityConfigurationException extends RestException {

    /**
     * Every constructor uses this summary key, so these errors differ only in response code and
     * detail key.
     */
    public static final String SUMMARY_KEY = "security.errors.internal.summary";

    /**
     * Single SSL failure keys for individual components; each is a key-name string accepted as
     * detailKeyResourceName.
     */
    public static final String DETAIL_PGSQL_SSL = "security.errors.repository.ssl";
    public static final String DETAIL_SERVER_SSL = "security.errors.server.ssl";
    public static final String DETAIL_SEARCHSERVER_SSL = "security.errors.searchserver.ssl";
    public static final String DETAIL_HYPER_SSL = "security.errors.hyper.ssl";
    /**
     * The extsvc, maestro rserve and maestro tabpy groups below each define the same six detail
     * cases: no certificate found, unsecure connection type, invalid connection type, invalid
     * protocol, invalid timeout, and username given with password.
     */
    public static final String DETAIL_EXTSVC_SSL_NO_CERT_FOUND = "security.errors.extsvc.ssl.no_cert_found";
    public static final String DETAIL_EXTSVC_SSL_UNSECURE_CONNECTION_TYPE = "security.errors.extsvc.ssl.unsecure_connection_type";
    public static final String DETAIL_EXTSVC_SSL_CONNECTION_TYPE_INVALID = "security.errors.extsvc.ssl.connection_type_invalid";
    public static final String DETAIL_EXTSVC_SSL_INVALID_PROTOCOL = "security.errors.extsvc.ssl.invalid_protocol";
    /**
     * The constant name leaves out SSL, but its key sits under the same ssl prefix as the rest of
     * its group.
     */
    public static final String DETAIL_EXTSVC_TIMEOUT_INVALID = "security.errors.extsvc.ssl.connection_timeout_invalid";
    public static final String DETAIL_EXTSVC_USERNAME_WITH_PASSWORD = "security.errors.extsvc.ssl.username_with_password";
    public static final String DETAIL_MAESTRO_RSERVE_SSL_NO_CERT_FOUND = "security.errors.maestro.rserve.ssl.no_cert_found";
    public static final String DETAIL_MAESTRO_RSERVE_SSL_UNSECURE_CONNECTION_TYPE = "security.errors.maestro.rserve.ssl.unsecure_connection_type";
    public static final String DETAIL_MAESTRO_RSERVE_SSL_CONNECTION_TYPE_INVALID = "security.errors.maestro.rserve.ssl.connection_type_invalid";
    public static final String DETAIL_MAESTRO_RSERVE_SSL_INVALID_PROTOCOL = "security.errors.maestro.rserve.ssl.invalid_protocol";
    public static final String DETAIL_MAESTRO_RSERVE_TIMEOUT_INVALID = "security.errors.maestro.rserve.ssl.connection_timeout_invalid";
    public static final String DETAIL_MAESTRO_RSERVE_USERNAME_WITH_PASSWORD = "security.errors.maestro.rserve.ssl.username_with_password";
    public static final String DETAIL_MAESTRO_TABPY_SSL_NO_CERT_FOUND = "security.errors.maestro.tabpy.ssl.no_cert_found";
    public static final String DETAIL_MAESTRO_TABPY_SSL_UNSECURE_CONNECTION_TYPE = "security.errors.maestro.tabpy.ssl.unsecure_connection_type";
    public static final String DETAIL_MAESTRO_TABPY_SSL_CONNECTION_TYPE_INVALID = "security.errors.maestro.tabpy.ssl.connection_type_invalid";
    public static final String DETAIL_MAESTRO_TABPY_SSL_INVALID_PROTOCOL = "security.errors.maestro.tabpy.ssl.invalid_protocol";
    public static final String DETAIL_MAESTRO_TABPY_TIMEOUT_INVALID = "security.errors.maestro.tabpy.ssl.connection_timeout_invalid";
    public static final String DETAIL_MAESTRO_TABPY_USERNAME_WITH_PASSWORD = "security.errors.maestro.tabpy.ssl.username_with_password";
    public static final String DETAIL_ACTIVEMQ_SERVER_SSL = "security.errors.activemqserver.ssl";
    public static final String DETAIL_INTERNAL_METADATA_API_MSSL = "security.errors.internal_metadata_api.mssl";
    public static final String DETAIL_APIGATEWAY_SSL = "security.errors.apigateway.ssl";
    public static final String DETAIL_GATEWAY_INTERNAL_SSL = "security.errors.gateway.internal.ssl";

    /**
     * This is the only constructor that takes a detail key alone without a code, so such a call
     * passes an empty args array on to the superclass.
     */
    public InternalSecurityConfigurationException(final String detailKeyResourceName,
            final Object... args) {
        super(RestApiErrorResponseCode.SECURITY_CONFIGURATION_INTERNAL_ERROR,
                SUMMARY_KEY,
                detailKeyResourceName,
                args);
    }

    /**
     * When no arguments follow the detail key, Java picks this overload over the varargs form
     * below, because it tries fixed-arity overloads first.
     */
    public InternalSecurityConfigurationException(final RestApiErrorResponseCode errorResponseCode,
            final String detailKeyResourceName) {
        super(errorResponseCode, SUMMARY_KEY, detailKeyResourceName);
    }

    public InternalSecurityConfigurationException(final RestApiErrorResponseCode errorResponseCode,
            final String detailKeyResourceName,
            final Object... args) {
        super(errorResponseCode, SUMMARY_KEY, detailKeyResourceName, args);
    }

    /**
     * A single Throwable after the detail key selects this overload rather than the varargs one,
     * which makes it the cause under the default code.
     */
    public InternalSecurityConfigurationException(final String detailKeyResourceName,
            final Throwable cause) {
        super(RestApiErrorResponseCode.SECURITY_CONFIGURATION_INTERNAL_ERROR,
                SUMMARY_KEY,
                detailKeyResourceName,
                cause);
    }

    public InternalSecurityConfigurationException(final RestApiErrorResponseCode errorResponseCode,
            final String detailKeyResourceName,
            final Throwable cause) {
        super(errorResponseCode, SUMMARY_KEY, detailKeyResourceName, cause);
    }

    /**
     * This is the only form that carries a cause together with arguments, and it requires an
     * explicit response code.
     */
    public InternalSecurityConfigurationException(final RestApiErrorResponseCode errorResponseCode,
            final String detailKeyResourceName,
            final Throwable cause,
            final Object... args) {
        super(errorResponseCode, SUMMARY_KEY, detailKeyResourceName, cause, args);
    }
}
