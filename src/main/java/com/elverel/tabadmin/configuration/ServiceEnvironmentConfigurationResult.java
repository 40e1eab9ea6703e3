/*
 * Enumerates the outcomes of configuring a service environment, each with a numeric error code and
 * a text code, and maps numeric codes back to constants through a static lookup table. Codes 0 to
 * 5 are general outcomes, codes from 10 up are specific failures, and -1 is the fallback.
 * withOutput attaches text output to a constant and returns it for chaining.
 */
package com.elverel.tabadmin.configuration;

import java.util.HashMap;
import java.util.Map;

public enum ServiceEnvironmentConfigurationResult
{
    SUCCESS(0, "config_success"),
    FAILED(1, "config_failed"),
    NEEDS_RESTART(2, "config_needs_restart"),
    TIMEDOUT(3, "config_timed_out"),
    UNCHANGED(4, "config_unchanged"),
    SUCCESS_PERMISSIONS_ONLY(5, "config_permissions_only"),

    // ControlApp error codes start at 10.
    FAILED_GENERATE_CONFIG_FILES(10, "config_failed_generate_config_files"),
    FAILED_CREATE_TOMCAT_DIR(11, "config_failed_create_tomcat_dir"),
    FAILED_DEPLOY_WAR(12, "config_failed_deploy_war"),
    FAILED_OPEN_FIREWALL(13, "config_failed_open_firewall"),
    FAILED_WRITE_PROPERTY_FILES(14, "config_failed_write_property_files"),
    FAILED_PORT_CONFIG_MISSING(15, "config_port_config_missing"),
    FAILED_WRITE_SERVICE_CONF_FILES(16, "config_write_service_conf_files"),
    FAILED_CREATE_RUN_CONFIG(17, "config_failed_create_run_config"),
    FAILED_CREATE_RUN_SCRIPT(18, "config_failed_create_run_script"),
    FAILED_VALIDATION(19, "config_failed_validation"),
    FAILED_CONTROL_APP_START(20, "config_failed_control_app_start"),
    FAILED_PERMISSIONS(21, "config_failed_permissions"),
    FAILED_MISSING_CONFIG(22, "config_failed_missing_config"),
    FAILED_RELOAD_SOLR(23, "config_failed_reload_solr"),
    FAILED_RESTART_SOLR(24, "config_failed_restart_solr"),
    FAILED_DEPLOY_LOGGING_JARS(25, "config_failed_deploy_logging_jars"),
    FAILED_CLEAR_BASE_WAR_DIR(26, "config_failed_clear_base_war_dir"),
    FAILED_SUDO_SETCAP(27, "config_failed_sudo_setcap"),
    UNKNOWN(-1, "unknown");

    private int m_errorCode;
    private String m_textCode;

    /**
     * Filled in the static block, which runs after all constants are constructed, so values() is
     * complete. Every error code is distinct, so no constant overwrites another, and UNKNOWN is
     * stored too under -1.
     */
    private static Map<Integer, ServiceEnvironmentConfigurationResult> s_map =
            new HashMap<Integer, ServiceEnvironmentConfigurationResult>();
    private String m_controlAppOutput;

    static
    {
        for (ServiceEnvironmentConfigurationResult value : ServiceEnvironmentConfigurationResult.values())
        {
            s_map.put(value.getErrorCode(), value);
        }
    }

    ServiceEnvironmentConfigurationResult(int errorCode, String textCode)
    {
        m_errorCode = errorCode;
        m_textCode = textCode;

    }

    /**
     * Example lookups: 12 gives FAILED_DEPLOY_WAR; 9, which no constant uses, falls back to
     * UNKNOWN, as does any other unused code; -1 reaches UNKNOWN through the table itself.
     */
    public static ServiceEnvironmentConfigurationResult fromErrorCode(int errorCode)
    {
        ServiceEnvironmentConfigurationResult value = s_map.get(errorCode);
        if (value == null)
        {
            return UNKNOWN;
        }
        return value;
    }

    /**
     * Stores the output on the enum constant itself, which is a single shared instance, and
     * returns that same constant rather than a new object.
     */
    public ServiceEnvironmentConfigurationResult withOutput(String output)
    {
        m_controlAppOutput = output;
        return this;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }

    public String getTextCode()
    {
        return m_textCode;
    }

    public String toString()
    {
        return "Error Code: " + m_errorCode + " Text Code: " + m_textCode;
    }

    public String getOutput()
    {
        return m_controlAppOutput;
    }
}
