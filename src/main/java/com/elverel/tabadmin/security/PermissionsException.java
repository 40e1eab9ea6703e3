/*
 * Unchecked exception that carries a failure code, plus an optional path, user name and service
 * environment describing a permissions failure. Instances come from Builder, which wraps a new
 * exception and writes its private fields directly before build() hands it back. The code stays
 * UNKNOWN unless withCode sets it.
 */
package com.elverel.tabadmin.security;

import com.elverel.service.IServiceEnvironment;

public final class PermissionsException extends RuntimeException {

    public static enum Code {
        READ_ALLOW_LOGON_ERROR,
        WRITE_ALLOW_LOGON_ERROR,
        READ_DENY_LOGON_ERROR,
        WRITE_DENY_LOGON_ERROR,
        READ_ALLOW_INTERACTIVE_LOGON_ERROR,
        WRITE_ALLOW_INTERACTIVE_LOGON_ERROR,
        READ_DENY_INTERACTIVE_LOGON_ERROR,
        WRITE_DENY_INTERACTIVE_LOGON_ERROR,
        READ_ALLOW_REGISTRY_ACCESS_ERROR,
        WRITE_ALLOW_REGISTRY_ACCESS_ERROR,
        READ_DENY_REGISTRY_ACCESS_ERROR,
        WRITE_DENY_REGISTRY_ACCESS_ERROR,
        WRITE_REQUIRED_REGISTRY_ACCESS_ERROR,
        READ_FILE_PERMISSIONS_ERROR,
        APPLY_FILE_PERMISSIONS_ERROR,
        RESTORE_FILE_PERMISSIONS_ERROR,
        READ_ALLOW_DISKIO_ERROR,
        WRITE_ALLOW_DISKIO_ERROR,
        WRITE_DENY_DISKIO_ERROR,
        LOCKING_ERROR,
        UNKNOWN
    }

    /**
     * Default used when no code is supplied, and getCode returns it in that case.
     */
    private Code m_code = Code.UNKNOWN;
    private String m_path;
    private String m_userName;
    private IServiceEnvironment m_environment;

    private PermissionsException() {
        super();
    }

    private PermissionsException(Throwable cause) {
        super(cause);
    }

    public Code getCode() {
        return m_code;
    }

    public String getPath() {
        return m_path;
    }

    public String getUserName() {
        return m_userName;
    }

    public IServiceEnvironment getServiceEnvironment() {
        return m_environment;
    }

    /**
     * This is the public entry point, because Builder's constructors are private. The cause is
     * passed to RuntimeException and the code is set at once.
     */
    public static Builder builder(Code code, Throwable cause) {
        return new Builder(cause).withCode(code);
    }

    public static final class Builder {
        private final PermissionsException m_ex;

        private Builder() {
            m_ex = new PermissionsException();
        }

        private Builder(Throwable cause) {
            m_ex = new PermissionsException(cause);
        }

        public Builder withCode(Code code) {
            m_ex.m_code = code;
            return this;
        }

        public Builder withPath(String path) {
            m_ex.m_path = path;
            return this;
        }

        public Builder withUserName(String userName) {
            m_ex.m_userName = userName;
            return this;
        }

        public Builder withServiceEnvironment(IServiceEnvironment environment) {
            m_ex.m_environment = environment;
            return this;
        }

        /**
         * Returns the same wrapped instance on every call, so a with... call made after build()
         * changes the exception that was already returned.
         */
        public PermissionsException build() {
            return m_ex;
        }
    }
}
