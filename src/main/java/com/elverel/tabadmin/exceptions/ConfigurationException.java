package com.elverel.tabadmin.exceptions;

import com.elverel.tabadmin.configuration.ServiceEnvironmentConfigurationResult;

/**
 * An exception that is thrown when there is an issue with the configuration of a
 * service environment.
 */
public class ConfigurationException extends RuntimeException {
    private ServiceEnvironmentConfigurationResult m_errorCode;

    @SuppressWarnings("Unused")
    public ConfigurationException() {
        m_errorCode = ServiceEnvironmentConfigurationResult.UNKNOWN;
    }

    @SuppressWarnings("WeakerAccess")
    public ConfigurationException(ServiceEnvironmentConfigurationResult errorCode) {
        super(constructMessageWithErrorCode(errorCode, null));
        m_errorCode = errorCode;
    }

    @SuppressWarnings("WeakerAccess")
    public ConfigurationException(ServiceEnvironmentConfigurationResult errorCode, String message) {
        super(constructMessageWithErrorCode(errorCode, message));
        m_errorCode = errorCode;
    }


    public ConfigurationException(ServiceEnvironmentConfigurationResult errorCode, String message, Throwable cause) {
        super(constructMessageWithErrorCode(errorCode, message), cause);
        m_errorCode = errorCode;
    }

    public ServiceEnvironmentConfigurationResult getErrorCode() {
        return m_errorCode;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    /**
     * Formats the message with the errorCode included: textCode:message (errorCode=#)
     * @param error - ServiceEnvironmentConfigurationResult that contains the field to be be appended to the
     *           message as errorCode=X
     * @param message - message text, may be null
     * @return formatted message
     */
    private static String constructMessageWithErrorCode(ServiceEnvironmentConfigurationResult error, String message){
        // With no error code the message ends in " (errorCode=unknown)", and it is the whole
        // message when the message is null too.
        String errorCodeUnknown = " (errorCode=unknown)";
        if ( message == null && error == null){
            return errorCodeUnknown;
        }
        
        if ( error == null){
            return message + errorCodeUnknown;
        }

        // Example: text code "FOO", message "bad", code 3 gives "FOO:bad (errorCode=3)", and "FOO
        // (errorCode=3)" with a null message.
        String errorCodeString = " (errorCode=" + error.getErrorCode() + ")";
        if ( message == null ){
            return error.getTextCode() + errorCodeString;
        }

        return  error.getTextCode() + ":" + message + errorCodeString;
    }
}
