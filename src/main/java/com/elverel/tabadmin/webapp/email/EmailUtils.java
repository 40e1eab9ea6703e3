/*
 * Reports SMTP notification settings and whether a live connection works. It reads display values
 * from one configuration source and builds the tested client from another. testEmailConnection
 * fills a new EmailStatusType with the raw settings first, then with the connection outcome. A
 * failure is logged and turned into a message localized for the requested language. The component
 * holds no mutable state beyond its three injected collaborators.
 */
package com.elverel.tabadmin.webapp.email;

import com.vallalor.core.config.IAppConfig;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.core.localization.LanguageCode;
import com.elverel.domain.notifications.IEmailClient;
import com.elverel.domain.notifications.SMTPClientFromAppConfigBuilder;
import com.elverel.domain.notifications.SMTPException;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.viewmodels.EmailStatusType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EmailUtils
{
    private final static Logger LOGGER = LoggerFactory.getLogger(EmailUtils.class);
    /**
     * Joined to an SMTPException detail key, so a key such as "timeout" would be looked up as
     * "errors.smtp.timeout".
     */
    private static final String ERRORS_KEY_LOCALIZATION_PREFIX = "errors.smtp.";
    private static final String UNKNOWN_ERROR_LOCALIZATION_KEY =
            ERRORS_KEY_LOCALIZATION_PREFIX + "unknown_error";

    /**
     * Supplies every value shown in the report and the sender address for the test, while the
     * client itself is built from m_appConfig.
     */
    private final IConfiguration m_springConfiguration;
    private final IAppConfig m_appConfig;
    private final ILocalizedStrings m_localizedStrings;

    @Autowired
    public EmailUtils(IConfiguration springConfiguration,
                      IAppConfig appConfig,
                      ILocalizedStrings localizedStrings)
    {
        m_springConfiguration = springConfiguration;
        m_appConfig = appConfig;
        m_localizedStrings = localizedStrings;
    }

    /**
     * Always returns a status object: configuration details are filled in even when the connection
     * test fails.
     */
    public EmailStatusType testEmailConnection(LanguageCode languageCode)
    {
        EmailStatusType emailStatus = new EmailStatusType();

        // Settings are read without validation, and setConnectionResult adds only the connection
        // fields.
        setSmtpConfigurationDetails(emailStatus);
        setConnectionResult(emailStatus, languageCode);

        return emailStatus;
    }

    private void setSmtpConfigurationDetails(EmailStatusType emailStatus)
    {
        emailStatus.setSmtpServer(
                m_springConfiguration.getProperty("svcmonitor.notification.smtp.server"));
        emailStatus.setSmtpPort(
                m_springConfiguration.getProperty("svcmonitor.notification.smtp.port"));

        emailStatus.setTlsCiphers(
                m_springConfiguration.getProperty("svcmonitor.notification.smtp.ssl_ciphers"));
        emailStatus.setTlsVersions(
                m_springConfiguration.getProperty("svcmonitor.notification.smtp.ssl_versions"));

        emailStatus.setSmtpAccount(
                m_springConfiguration.getProperty("svcmonitor.notification.smtp.send_account"));

        // Boolean.valueOf yields false for a missing property or any value other than "true"
        // ignoring case.
        emailStatus.setTlsEnabled(
            Boolean.valueOf(
                m_springConfiguration.getProperty("svcmonitor.notification.smtp.ssl_enabled")));
        emailStatus.setTlsRequired(
                Boolean.valueOf(m_springConfiguration.getProperty(
                        "svcmonitor.notification.smtp.ssl_required")));
        emailStatus.setTlsTrustAllHosts(
                Boolean.valueOf(m_springConfiguration.getProperty(
                        "svcmonitor.notification.smtp.ssl_trust_all_hosts")));
        emailStatus.setTlsCheckServerIdentity(Boolean.valueOf(m_springConfiguration.getProperty(
                "svcmonitor.notification.smtp.ssl_check_server_identity")));
    }

    private void setConnectionResult(EmailStatusType emailStatus, LanguageCode languageCode)
    {
        // Starts true and is cleared only in the catch, so a test that returns without throwing
        // counts as success.
        boolean connectionSucceeded = true;
        // Any failure building the client or testing the connection is turned into a localized
        // message instead of propagating.
        try
        {
            // A new builder and client are created on every call, so nothing from an earlier test
            // is reused.
            SMTPClientFromAppConfigBuilder builder = new SMTPClientFromAppConfigBuilder(m_appConfig);
            IEmailClient client = builder.createSmtpClient();
            // The sender address comes from the display configuration rather than from
            // m_appConfig.
            client.testConnection(
                    m_springConfiguration.getProperty("svcmonitor.notification.smtp.from_address"));
        }
        // CHECKSTYLE IGNORE RegexpSinglelineJavaCheck FOR NEXT 1 LINE
        catch (Exception e)
        {
            String message = createErrorMessageFromException(e, languageCode);
            // The error message is set only on failure; on success it keeps whatever default the
            // new status object has.
            emailStatus.setConnectionErrorMessage(message);
            connectionSucceeded = false;
        }
        // Written once after the try so that both outcomes set the flag in one place.
        emailStatus.setConnectionSucceeded(connectionSucceeded);
    }

    private String createErrorMessageFromException(Exception e, LanguageCode languageCode)
    {
        // Logged at info with the stack trace because the failure is returned to the caller rather
        // than thrown.
        LOGGER.info("Handling error encountered when testing SMTP connection", e);

        // SMTP failures map to "errors.smtp." plus the exception's detail key with its parameters;
        // any other exception uses the unknown-error key with the raw exception message as its
        // only parameter, which may be null.
        if (e instanceof SMTPException)
        {
            SMTPException smtpException = (SMTPException) e;
            return m_localizedStrings.get(ERRORS_KEY_LOCALIZATION_PREFIX
                    + smtpException.getDetailMessageKey(),
                    languageCode,
                    smtpException.getDetailMessageParams());
        }
        else
        {
            // The message is wrapped in a one-element array, so an exception message such as
            // "Connection refused" becomes the single argument of the unknown-error text.
            return m_localizedStrings.get(UNKNOWN_ERROR_LOCALIZATION_KEY,
                    languageCode,
                    new Object[]{e.getMessage()});
        }
    }
}
