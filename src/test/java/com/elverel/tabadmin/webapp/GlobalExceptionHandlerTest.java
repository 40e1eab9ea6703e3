/*
 * Checks that GlobalExceptionHandler turns a RestException into a response with the status of its
 * error code and the code's value. The summary and detail are resolved from message keys in the
 * request's locale, and the exception's extra argument is filled into the detail.
 */
package com.elverel.tabadmin.webapp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.core.localization.service.LocalizedStrings;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;

class GlobalExceptionHandlerTest {

    @Test
    void restExceptionBecomesItsCodeAndLocalizedMessages() {
        StaticMessageSource messages = new StaticMessageSource();
        // Forces MessageFormat processing so the {0} placeholder is replaced. The messages exist
        // only for FRANCE, so the lookup must use the request's locale to find them.
        messages.setAlwaysUseMessageFormat(true);
        messages.addMessage("errors.x.summary", Locale.FRANCE, "Introuvable");
        messages.addMessage("errors.x.detail", Locale.FRANCE, "Le noeud {0} est introuvable");
        GlobalExceptionHandler handler = new GlobalExceptionHandler(new LocalizedStrings(messages));
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addPreferredLocale(Locale.FRANCE);

        ResponseEntity<TsmResponse> response = handler.handleRestException(
                new RestException(RestApiErrorResponseCode.RESOURCE_NOT_FOUND, "errors.x.summary", "errors.x.detail", "node2"),
                request);

        // RESOURCE_NOT_FOUND maps to HTTP 404.
        assertEquals(404, response.getStatusCodeValue());
        assertEquals(RestApiErrorResponseCode.RESOURCE_NOT_FOUND.getValue(), response.getBody().getError().getCode());
        assertEquals("Introuvable", response.getBody().getError().getSummary());
        // The argument "node2" fills {0} in the detail pattern.
        assertEquals("Le noeud node2 est introuvable", response.getBody().getError().getDetail());
    }
}
