/*
 * Exposes one GET endpoint that tests the email configuration settings, but only when the
 * features.SMTPTLSSupport property is true. It resolves a language from the incoming request,
 * passes it to EmailUtils.testEmailConnection, and returns the resulting status inside a
 * TsmResponse.
 */
package com.elverel.tabadmin.webapp.api.v1;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.email.EmailUtils;
import com.elverel.tabadmin.webapp.util.LocalizationUtils;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/0.5/email", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
public class EmailController {

    public static final String BASE_HREF = "/api/0.5/email";

    public final EmailUtils m_emailUtils;
    public final IConfiguration m_springConfiguration;

    @Autowired
    public EmailController(EmailUtils emailUtils, IConfiguration springConfiguration) {
        m_emailUtils = emailUtils;
        m_springConfiguration = springConfiguration;
    }

    /**
     * Execute a test of the email configuration settings.
     *
     * @param request
     *        HttpServletRequest
     * @return
     *        TsmResponse containing EmailStatusType with the SMTP settings test results.
     */
    @GetMapping("test")
    public TsmResponse runTest(HttpServletRequest request) {
        // Boolean.parseBoolean yields false for null or any text other than "true" in any case, so
        // a missing property also disables the endpoint.
        if (!Boolean.parseBoolean(m_springConfiguration.getProperty("features.SMTPTLSSupport"))) {
            throw new RuntimeException("This feature is not enabled.");
        }
        TsmResponse rval = new TsmResponse();
        // The language is taken from the request and passed to the connection test.
        rval.setEmailStatusType(m_emailUtils.testEmailConnection(LocalizationUtils.resolveLanguage(request)));
        return rval;
    }
}
