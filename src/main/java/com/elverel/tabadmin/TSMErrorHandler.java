/*
 * Turns error responses seen by a Spring REST client into typed runtime exceptions, with
 * handleError as the entry point and every branch ending in a throw. A 401 maps straight to
 * AuthenticationException. A 403 either goes through JSON parsing or becomes an
 * AuthorizationException holding the raw body text. Any other status is parsed as a TsmResponse: a
 * timeout code becomes RequestTimeoutException, other parsed errors become TabadminServerException
 * carrying the ErrorType, and an unparseable body falls back to status and reason. The injected
 * Jackson converter is the only state.
 */
package com.elverel.tabadmin;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.viewmodels.ErrorType;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.DefaultResponseErrorHandler;

public class TSMErrorHandler extends DefaultResponseErrorHandler
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TSMErrorHandler.class);
    private MappingJackson2HttpMessageConverter m_converter;

    public TSMErrorHandler(MappingJackson2HttpMessageConverter converter)
    {
        m_converter = converter;
    }

    @Override
    public void handleError(ClientHttpResponse response) throws IOException
    {
        if(response.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            throw new AuthenticationException("Not authorized - authentication required.");
        } else if (response.getStatusCode() == HttpStatus.FORBIDDEN) {
            handleForbiddenError(response);
        } else {
            handleTsmResponse(response);
        }
    }

    private void handleForbiddenError(ClientHttpResponse response) throws IOException{
        MediaType contentType = response.getHeaders().getContentType();
        // A 403 with a JSON-compatible content type, such as application/json, is treated like any
        // other TSM error body so its summary and detail reach the message.
        if(MediaType.APPLICATION_JSON.isCompatibleWith(contentType)){
            handleTsmResponse(response);
        } else {
            String reason = parseRawResponseBody(response);
            throw new AuthorizationException(reason);
        }
    }

    private String parseRawResponseBody(ClientHttpResponse response) throws IOException{
        String body;
        // The reader uses the platform default charset, and try-with-resources closes it along
        // with the response body stream.
        try(BufferedReader rdr = new BufferedReader(new InputStreamReader(response.getBody()))){
            List<String> lines = Lists.newArrayList();
            String line;
            while((line = rdr.readLine()) != null){
                lines.add(line);
            }
            // Lines are rejoined with the platform separator, so "a\r\nb\n" becomes "a",
            // separator, "b" with the trailing newline dropped.
            body = Joiner.on(System.lineSeparator()).join(lines);
        }
         return body;
    }

    private Optional<TsmResponse> parseTsmResponse(ClientHttpResponse response){
        try{
            // Any conversion failure, including a non-JSON or empty body, is logged at debug level
            // and reported as empty rather than thrown.
            return Optional.of((TsmResponse) m_converter.read(TsmResponse.class, response));
        } catch (Exception e) {
            LOGGER.debug("TabadminController did not return a TsmResponse.");
            LOGGER.debug(e.getMessage());
            return Optional.empty();
        }
    }

    private void handleTsmResponse(ClientHttpResponse response) throws IOException {
        Optional<TsmResponse> tsmResponse = parseTsmResponse(response);
        if(tsmResponse.isPresent() && tsmResponse.get().getError() != null){
            ErrorType error = tsmResponse.get().getError();
            LOGGER.error("An error occurred: {}, {}",error.getCode(), error.getSummary());
            String msg = getMessageFromError(error);
            // RequestTimeoutException extends RuntimeException directly, so callers catching
            // TabadminServerException do not catch timeouts.
            if(error.getCode().intValue() == RestApiErrorResponseCode.REQUEST_TIMEOUT.getValue()) {
                throw new RequestTimeoutException(msg);
            } else {
                throw new TabadminServerException(msg, error);
            }
        } else {
            // Reached when parsing fails or the response has no error element; e.g. a 502 with
            // reason "Bad Gateway" gives "502 - Bad Gateway".
            throw new TabadminServerException(response.getRawStatusCode() + " - " + response.getStatusText());
        }
    }

    /* Returns the summary alone when the detail repeats it; otherwise the summary followed by the detail. */
    private String getMessageFromError(ErrorType error){
        if(error.getSummary().equals(error.getDetail())){
            return error.getSummary();
        } else {
            return error.getSummary() + ": " + error.getDetail();
        }
    }

}
