/*
 * Turns exceptions thrown while serving REST requests into error responses whose summary and
 * detail text are looked up in the caller's language. Spring MVC's own request errors arrive
 * through the overridden base-class hooks, which all end in the private handle method. There the
 * error code is the HTTP status times 1000. Application, security, ZooKeeper and license
 * exceptions are handled by methods marked with ExceptionHandler. Most of these wrap the exception
 * in a RestException with a fixed code and message keys, then pass it to handleRestException so
 * logging, localization and status mapping stay in one place. The localized-strings service is the
 * only instance state and every handler shares it.
 */
package com.elverel.tabadmin.webapp;

import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.core.localization.LanguageCode;
import com.elverel.domain.user.exceptions.InsufficientLicenseException;
import com.elverel.tabadmin.util.SevereThrowableHandler;
import com.elverel.tabadmin.webapp.exceptions.InvalidTopologyException;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.exceptions.ValidationException;
import com.elverel.tabadmin.webapp.impl.ViewModelLocalizationVisitor;
import com.elverel.tabadmin.webapp.topology.TopologyObjectsFactory;
import com.elverel.tabadmin.webapp.util.LocalizationUtils;
import com.elverel.tabadmin.webapp.viewmodels.ErrorType;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.validation.FieldError;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * Global exception handler.
 */
@ControllerAdvice
public class GlobalExceptionHandler extends ResponseEntityExceptionHandler
{
    /**
     * Resolves message keys for a language, with optional format parameters; every handler relies
     * on it, including the fallback check in handleMethodArgumentNotValid.
     */
    private final ILocalizedStrings m_localizedStrings;
    /**
     * Used by the handlers here. The unmatched-detail-key warning in handleMethodArgumentNotValid
     * goes through the base class's logger field instead.
     */
    private static Logger s_logger = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * Constructor injection keeps the strings service final and set before any handler can run.
     */
    @Autowired
    public GlobalExceptionHandler(ILocalizedStrings localizedStrings)
    {
        m_localizedStrings = localizedStrings;
    }

    @Override
    protected ResponseEntity<Object> handleHttpMessageNotReadable(
        HttpMessageNotReadableException ex,
        HttpHeaders headers,
        HttpStatus status,
        WebRequest request)
    {
        // The language is resolved again on each call from the current request, so two concurrent
        // requests can get different languages.
        LanguageCode languageCode = LocalizationUtils.resolveLanguage(request);
        String summary = m_localizedStrings.get("errors.http.unreadable.summary", languageCode);
        // The detail is parameterized with the request body's declared length; the servlet API
        // reports -1 when the length is unknown.
        String detail = m_localizedStrings.get("errors.http.unreadable.detail", languageCode,
                ((ServletWebRequest) request).getRequest().getContentLength());
        return handle(ex, headers, status, summary, detail);
    }

    @Override
    protected ResponseEntity<Object> handleHttpMediaTypeNotSupported(
        HttpMediaTypeNotSupportedException ex,
        HttpHeaders headers,
        HttpStatus status,
        WebRequest request)
    {
        LanguageCode languageCode = LocalizationUtils.resolveLanguage(request);
        String summary = m_localizedStrings.get("errors.http.mediatypenotsupported.summary", languageCode);
        String detail = m_localizedStrings.get("errors.http.mediatypenotsupported.detail", languageCode,
                ex.getContentType());
        return handle(ex, headers, status, summary, detail);
    }

    @Override
    protected ResponseEntity<Object> handleHttpRequestMethodNotSupported(
        HttpRequestMethodNotSupportedException ex,
        HttpHeaders headers,
        HttpStatus status,
        WebRequest request)
    {
        LanguageCode languageCode = LocalizationUtils.resolveLanguage(request);
        String summary = m_localizedStrings.get("errors.http.methodnotsupported.summary", languageCode);
        // The rejected verb fills the detail template, for example "PATCH" on an endpoint that
        // only maps GET.
        String detail = m_localizedStrings.get("errors.http.methodnotsupported.detail", languageCode,
                ex.getMethod());
        return handle(ex, headers, status, summary, detail);
    }

    @Override
    protected ResponseEntity<Object> handleMethodArgumentNotValid(
        MethodArgumentNotValidException ex,
        HttpHeaders headers,
        HttpStatus status,
        WebRequest request)
    {
        // Only the first field error is reported, even when several fields fail validation.
        FieldError fieldError = ex.getBindingResult().getFieldError();

        LanguageCode languageCode = LocalizationUtils.resolveLanguage(request);
        String summary = m_localizedStrings.get("errors.validation.summary", languageCode);
        // The field's default message becomes part of the lookup key, so a default message
        // "required" yields the key "errors.validation.detail.required".
        String detailKey = "errors.validation.detail." + fieldError.getDefaultMessage();
        String detail = m_localizedStrings.get(detailKey, languageCode, fieldError.getField());
        // The code treats a lookup that returns the key itself as "no such message". In that case
        // it falls back to a generic template that takes both the field name and the raw default
        // message.
        if (detailKey.equals(detail))
        {
            // If we cannot find a message for the exact detail key, we then
            // pass the default message we got from the field error as-is and
            // hope it makes sense to the user
            logger.warn("Didn't find a message for the detail key " + detailKey);
            detail = m_localizedStrings.get("errors.validation.detail", languageCode,
                    fieldError.getField(), fieldError.getDefaultMessage());
        }
        return handle(ex, headers, status, summary, detail);
    }

    /**
     * Catch-all for any exception that no more specific handler here or in the base class claims.
     * Its summary and detail keys take no parameters, so the exception's own text never reaches
     * the response body.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<Object> defaultExceptionHandler(Exception ex, WebRequest request)
    {
        // Runs before any localization or response building, so it sees the exception first.
        SevereThrowableHandler.terminateProcessOnError(ex);
        LanguageCode languageCode = LocalizationUtils.resolveLanguage(request);
        String summary = m_localizedStrings.get("errors.internal_server_error.summary", languageCode);
        String detail = m_localizedStrings.get("errors.internal_server_error.detail", languageCode);
        // Fresh headers and a fixed 500 status, which handle turns into error code 500000.
        return handle(ex, new HttpHeaders(), HttpStatus.INTERNAL_SERVER_ERROR, summary, detail);
    }

    /**
     * Central path for application errors. It logs a one-line info entry with the class name and
     * message keys, then logs the full stack trace at error level. The summary and detail are
     * localized, and the detail is formatted with the exception's parameters. The HTTP status
     * comes from the exception's error response code, not from handle's status-times-1000 rule.
     */
    @ExceptionHandler(value = RestException.class)
    ResponseEntity<TsmResponse> handleRestException(RestException exception, HttpServletRequest request)
    {
        s_logger.info(String.format("Handling client exception %s: %s: %s",
                                    exception.getClass().getName(),
                                    exception.getSummaryKey(),
                                    exception.getDetailKey()));
        if (s_logger.isErrorEnabled())
        {
            s_logger.error(exception.getClass().getSimpleName(), exception);
        }

        LanguageCode lang = LocalizationUtils.resolveLanguage(request);
        // The summary key is looked up without parameters; only the detail receives getParams().
        String localizedSummary = m_localizedStrings.get(exception.getSummaryKey(), lang);
        String localizedDetail = m_localizedStrings.get(exception.getDetailKey(), lang, exception.getParams());

        TsmResponse result = ViewModelObjectFactory.createErrorResponse(exception.getErrorResponseCode(),
                                                                        localizedSummary,
                                                                        localizedDetail);

        return new ResponseEntity<>(result, exception.getErrorResponseCode().getHttpStatus());
    }

    @ExceptionHandler(value = ValidationException.class)
    ResponseEntity<TsmResponse> handleValidationException(ValidationException exception, HttpServletRequest request)
    {
        s_logger.info(String.format("Handling validation exception %s",
                                    exception.getClass().getName()));
        if (s_logger.isErrorEnabled())
        {
            s_logger.error(exception.getClass().getSimpleName(), exception);
        }

        LanguageCode lang = LocalizationUtils.resolveLanguage(request);
        // Each map entry is a detail key with its own parameter list. Each is localized and
        // appended with a trailing space, so entries "Name missing." and "Port invalid." give
        // "Name missing. Port invalid. ". The map's iteration order decides the order, and an
        // empty map gives an empty detail.
        StringBuilder details = new StringBuilder();
        for (Map.Entry<String, List<Object>> detail : exception.getDetails().entrySet())
        {
            String detailKey = detail.getKey();
            List<Object> params = detail.getValue();
            String localizedDetail = m_localizedStrings.get(detailKey, lang, params);
            details.append(localizedDetail);
            details.append(" ");
        }

        // The summary key is always errors.topology.validation.summary and the code is
        // VALIDATION_FAILED, whatever the individual details are.
        TsmResponse result = ViewModelObjectFactory
                .createErrorResponse(RestApiErrorResponseCode.VALIDATION_FAILED,
                                     m_localizedStrings.get("errors.topology.validation.summary", lang),
                                     details.toString());

        return new ResponseEntity<>(result, RestApiErrorResponseCode.VALIDATION_FAILED.getHttpStatus());
    }

    /**
     * Bad password, disabled account and unknown user all produce the same summary and detail
     * keys. The response therefore does not tell the client which case occurred.
     */
    @ExceptionHandler(value = { BadCredentialsException.class,
                                DisabledException.class,
                                UsernameNotFoundException.class })
    ResponseEntity<TsmResponse> handleAuthenticationFailure(AuthenticationException exception,
                                                            HttpServletRequest request)
    {
        // Basically we want to just reword the exception we got
        RestException restException =
            new RestException(RestApiErrorResponseCode.UNAUTHORIZED, "errors.login.failure", "errors.login.failure", exception);
        // Delegating means the authentication failure is logged and localized exactly like any
        // RestException, with the UNAUTHORIZED status.
        return handleRestException(restException, request);
    }

    /**
     * Like handleRestException, but the response also carries the rejected topology version and
     * the constraints it violated. The client can then show what failed.
     */
    @ExceptionHandler(value = InvalidTopologyException.class)
    ResponseEntity<TsmResponse> handleInvalidTopologyException(InvalidTopologyException exception,
                                                               HttpServletRequest request)
    {
        s_logger.info(String.format("Handling invalid topology exception %s",
                                    exception.getClass().getName()));
        if (s_logger.isErrorEnabled())
        {
            s_logger.error(exception.getClass().getSimpleName(), exception);
        }

        LanguageCode lang = LocalizationUtils.resolveLanguage(request);
        String localizedSummary = m_localizedStrings.get(exception.getSummaryKey(), lang);
        String localizedDetail = m_localizedStrings.get(exception.getDetailKey(), lang, exception.getParams());
        TsmResponse result = ViewModelObjectFactory.createErrorResponse(exception.getErrorResponseCode(),
                                                                        localizedSummary,
                                                                        localizedDetail);

        // The invalid version number and topology from the exception are converted into the client
        // view-model form and attached to the result.
        result.setTopologyVersion(TopologyObjectsFactory.convertVersionedTopologyToClientObject(
                "0.5",
                exception.getInvalidVersion(),
                exception.getTopology(),
                null));

        result.setViolatedTopologyConstraints(TopologyObjectsFactory.convertViolatedTopologyConstraintsToClientObject(
                exception.getViolatedConstraints()));

        // Localize the topology version contained in the response
        ViewModelLocalizationVisitor visitor =
            new ViewModelLocalizationVisitor(m_localizedStrings, request.getLocale());
        // Must come after both setters so the attached topology and constraints are visited and
        // localized too.
        result.accept(visitor);

        return new ResponseEntity<>(result, exception.getErrorResponseCode().getHttpStatus());
    }

    /**
     * Overloads the name used by the authentication handler but maps authorization refusals to
     * FORBIDDEN with their own message key.
     */
    @ExceptionHandler(value = { AccessDeniedException.class })
    ResponseEntity<TsmResponse> handleAuthenticationFailure(AccessDeniedException exception,
                                                            HttpServletRequest request)
    {
        // Basically we want to just reword the exception we got
        RestException restException =
            new RestException(RestApiErrorResponseCode.FORBIDDEN, "errors.authorization.failure", "errors.authorization.failure", exception);
        return handleRestException(restException, request);
    }

    /**
     * A lost ZooKeeper connection gets a dedicated service-unavailable code rather than falling
     * into the generic 500 catch-all.
     */
    @ExceptionHandler(value = KeeperException.ConnectionLossException.class)
    ResponseEntity<TsmResponse>
        handleZookeeperConnectionLossException(KeeperException.ConnectionLossException exception, HttpServletRequest request)
    {
        // Use a specialized error code in this case
        RestException restException =
            new RestException(RestApiErrorResponseCode.ZOOKEEPER_SERVICE_UNAVAILABLE,
                              "errors.zookeeper.unavailable.summary",
                              "errors.zookeeper.unavailable.detail",
                              exception);
        return handleRestException(restException, request);
    }

    /**
     * Shares the error code and summary with the connection-loss case; only the detail key
     * differs, so clients can tell a timeout from a lost connection.
     */
    @ExceptionHandler(value = KeeperException.OperationTimeoutException.class)
    ResponseEntity<TsmResponse>
        handleZookeeperOperationTimeoutException(KeeperException.OperationTimeoutException exception, HttpServletRequest request)
    {
        // Use a specialized error code in this case
        RestException restException =
            new RestException(RestApiErrorResponseCode.ZOOKEEPER_SERVICE_UNAVAILABLE,
                              "errors.zookeeper.unavailable.summary",
                              "errors.zookeeper.operationtimeout.detail",
                              exception);
        return handleRestException(restException, request);
    }

    /**
     * The params array holds the exception message and the exception itself, packed into one
     * Object array.
     */
    @ExceptionHandler(value = InsufficientLicenseException.class)
    ResponseEntity<TsmResponse>
        handleInsufficientLicenseException(InsufficientLicenseException exception, HttpServletRequest request)
    {
        // Use specialized error response code in this case
        RestException restException =
            new RestException(RestApiErrorResponseCode.INSUFFICIENT_LICENSE,
                              "licensing.error",
                              "licensing.error.insufficient",
                              new Object[] { exception.getMessage(), exception });
        return handleRestException(restException, request);
    }

    /**
     * Shared tail for the overridden Spring hooks and the catch-all. It logs the exception with
     * its stack trace and builds a TsmResponse whose error code is the HTTP status multiplied by
     * 1000. For example, 415 becomes 415000. The headers passed in are returned unchanged.
     */
    private ResponseEntity<Object> handle(
        Exception ex,
        HttpHeaders headers,
        HttpStatus httpStatus,
        String summary,
        String detail)
    {
        if (s_logger.isErrorEnabled())
        {
            s_logger.error(ex.getClass().getSimpleName(), ex);
        }

        ErrorType errorType = new ErrorType();
        // An int product, so 500 gives 500000; no overflow is possible for three-digit HTTP
        // statuses.
        errorType.setCode(httpStatus.value() * 1000);
        errorType.setSummary(summary);
        errorType.setDetail(detail);

        TsmResponse tsmResponse = new TsmResponse();
        tsmResponse.setError(errorType);

        return new ResponseEntity<>(tsmResponse, headers, httpStatus);
    }
}
