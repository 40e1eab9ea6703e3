/*
 * Wraps the controller's versioned REST API for the command-line client. Most methods build a URL
 * with a placeholder host through constructBaseUrl, add JSON or multipart headers from
 * constructRequestHeaders, and call sendRequest or sendRequestAndGetResponseBody. Those two put in
 * the real host with constructFinalUri and run the exchange on a RestTemplate wrapped in
 * SessionHandlingRestOperations. Login state lives in two places that must stay in step: the
 * transport's in-memory cookie and a Session store keyed by "host:port". Builder supplies the
 * host, port, session, response interceptor and a TsmTrustManager, whose pending certificate is
 * stored after each successful JSON exchange.
 */
package com.elverel.tabadmin.cli;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.io.ByteStreams;
import com.sun.jna.Platform;
import com.vallalor.certificates.CertManager;
import com.vallalor.keymanagement.service.manager.status.KeyManagementDataType;
import com.elverel.certificates.SSLUtils;
import com.elverel.commandline.commons.LocalizedString;
import com.elverel.commandline.commons.ReportableException;
import com.elverel.pfc.shared.PreflightCheckRunParameters;
import com.elverel.service.Services;
import com.elverel.service.thrift.ServerTransportFactory;
import com.elverel.tabadmin.ConnectionException;
import com.elverel.tabadmin.TSMErrorHandler;
import com.elverel.tabadmin.TabadminServerException;
import com.elverel.tabadmin.webapp.asyncjobs.DeploymentsJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobParam;
import com.elverel.tabadmin.webapp.endpoint.PasswordLessLoginEndpoint;
import com.elverel.tabadmin.webapp.endpoint.PasswordLessLoginResult;
import com.elverel.tabadmin.webapp.serialization.CustomJackson2ObjectMapper;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.AuthenticationType;
import com.elverel.tabadmin.webapp.viewmodels.AuthorizeCredentialMigrationType;
import com.elverel.tabadmin.webapp.viewmodels.BootstrapType;
import com.elverel.tabadmin.webapp.viewmodels.CancelCredentialMigrationsType;
import com.elverel.tabadmin.webapp.viewmodels.ClusterNodesType;
import com.elverel.tabadmin.webapp.viewmodels.ClusterPortsType;
import com.elverel.tabadmin.webapp.viewmodels.ClusterRestartNeededType;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ConfigurationEntityDataType;
import com.elverel.tabadmin.webapp.viewmodels.CustomCertificateInfoType;
import com.elverel.tabadmin.webapp.viewmodels.EmailStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ExternalGroupType;
import com.elverel.tabadmin.webapp.viewmodels.ExternalRepositoryPasswordType;
import com.elverel.tabadmin.webapp.viewmodels.ExternalRepositorySettingsType;
import com.elverel.tabadmin.webapp.viewmodels.ExternalRepositoryValidationResultType;
import com.elverel.tabadmin.webapp.viewmodels.ExternalServiceListType;
import com.elverel.tabadmin.webapp.viewmodels.ExternalUserType;
import com.elverel.tabadmin.webapp.viewmodels.InitialBootstrapType;
import com.elverel.tabadmin.webapp.viewmodels.InstancePortsType;
import com.elverel.tabadmin.webapp.viewmodels.LicensingStateType;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;
import com.elverel.tabadmin.webapp.viewmodels.NodePortsType;
import com.elverel.tabadmin.webapp.viewmodels.PortType;
import com.elverel.tabadmin.webapp.viewmodels.PreflightCheckParametersType;
import com.elverel.tabadmin.webapp.viewmodels.ProductKeyInfoType;
import com.elverel.tabadmin.webapp.viewmodels.ProductKeysType;
import com.elverel.tabadmin.webapp.viewmodels.RegistrationType;
import com.elverel.tabadmin.webapp.viewmodels.RemoteStorageEncryptionInfoType;
import com.elverel.tabadmin.webapp.viewmodels.ScheduleInfoType;
import com.elverel.tabadmin.webapp.viewmodels.ScheduleJobType;
import com.elverel.tabadmin.webapp.viewmodels.ServerInfoType;
import com.elverel.tabadmin.webapp.viewmodels.ServicePortsType;
import com.elverel.tabadmin.webapp.viewmodels.StandaloneGatewayGroupType;
import com.elverel.tabadmin.webapp.viewmodels.TopologyVersionType;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Thin client class to access the REST api.
 */
public final class ServerApi {
    /**
     * Shared by every instance and by Builder.build, which logs the host, port and certificate
     * flag before each construction.
     */
    private static Logger s_logger = LoggerFactory.getLogger(ServerApi.class);
    /**
     * Built once per class load and reused by the JSON converter, the error handler and the
     * gateway-group logging. All JSON read or written here therefore follows one configuration,
     * and getObjectMapper hands out this same instance.
     */
    private static ObjectMapper s_mapper = new CustomJackson2ObjectMapper().build();
    /**
     * Placeholder host used while building URLs. constructFinalUri swaps it for the real host just
     * before each request, so the builders never need the instance host.
     */
    private static final String HOST_TEMPLATE = "generichostname";
    /**
     * Every timeout is sent in whole seconds from Duration.getSeconds, which drops any fraction.
     * Example: Duration.ofMillis(1900) is sent as jobTimeoutSeconds=1, and a sub-second timeout is
     * sent as 0.
     */
    private static final String JOB_TIMEOUT_PARAM = "jobTimeoutSeconds";
    /**
     * Every REST call in this class goes through this object. It holds the login cookie, the
     * cookie callback used by login, and the request factory that health and clearSession reach
     * directly.
     */
    private final SessionHandlingRestOperations m_server;
    /**
     * Taken from SSLUtils.getScheme at construction and used both by constructBaseUrl and by the
     * hand-built health URL.
     */
    private String m_scheme;
    /**
     * The real host swapped in for the placeholder before each request. It is also the login
     * cookie's domain and the first half of the "host:port" session key.
     */
    private String m_host;
    /**
     * Used in every URL, in the "host:port" session key, and to derive the password-less login
     * pipe name, so changing the port changes all three.
     */
    private int m_port;
    /**
     * Set once in the constructor and placed as the second path segment after "api" in every URL
     * from the instance constructBaseUrl.
     */
    private String m_apiVersion;
    /**
     * The default locale is read once, when the class loads. A later Locale.setDefault does not
     * change the Accept-Language sent by this client.
     */
    private static final String S_LANGUAGE = Locale.getDefault().toString();
    /**
     * Sent as the Content-Type of every request built from constructRequestHeaders. Multipart and
     * logo uploads override it afterwards on their own copy.
     */
    private static final MediaType S_CONTENT_TYPE = MediaType.APPLICATION_JSON;
    /**
     * Sent as the only Accept value, so the server is asked for JSON even for calls whose body is
     * later streamed to a file.
     */
    private static final MediaType S_ACCEPT = MediaType.APPLICATION_JSON;
    /**
     * Persistent store behind persistSession, readSessionCookie, clearSession, sessionIsValid and
     * the controller log helpers. It is supplied by Builder and shared with nothing else in this
     * class.
     */
    private Session m_session;
    /**
     * Kept so sendRequestInner can tell whether it is a TsmTrustManager and ask it to store a
     * pending certificate. The HTTP client is built from this same object.
     */
    private X509TrustManager m_trustManager;
    /**
     * Localized message source for every ReportableException text in this class; keys such as
     * "error.serverapi.finalizing_uri" are looked up here.
     */
    private final LocalizedString m_loc = LocalizedString.getInstance("tabadmin_cli_messages");
    /**
     * Builder starts from this port unless withPort is called, so a default build targets port
     * 8850 on the local host name.
     */
    public static final int DEFAULT_PORT = 8850;
    /**
     * Resolved during class initialisation. If the local host name cannot be resolved, the
     * RuntimeException from getDefaultHost surfaces as an ExceptionInInitializerError on first use
     * of ServerApi.
     */
    public static final String DEFAULT_HOST = getDefaultHost();
    // 32 bytes encoded in Base64 take 44 characters
    public static final int THIRTY_TWO_BYTES_IN_BASE64 = 44;

    /**
     * Returns the host to use if the host has not explicitly been set.
     * Currently this is the local host.
     * @return Default host.
     */
    private static String getDefaultHost() {
        // Called once for DEFAULT_HOST and again for every new Builder, so the local host lookup
        // runs more than once per process.
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException exc) {
            // Not recoverable and very unlikely
            throw new RuntimeException(exc);
        }
    }

    /**
     * Returns the shared mapper itself, not a copy. Any configuration a caller changes on it
     * affects every later JSON conversion in all ServerApi instances.
     */
    public static ObjectMapper getObjectMapper() {
        return s_mapper;
    }

    /**
     * Private constructor; instances are created only through Builder, which also supplies the
     * trust manager.
     */
    private ServerApi(String host, int port, Session session, X509TrustManager trustManager, HttpResponseInterceptor responseInterceptor) throws Exception {
        // The session is not read here. It is only touched when a session method or a cookie
        // callback runs.
        m_session = session;
        m_trustManager = trustManager;
        // Built from the host argument before m_host is assigned. The transport receives the host
        // for its own use, while URLs get it later through constructFinalUri.
        m_server = buildSessionHandlingRestOperations(host, trustManager, responseInterceptor);
        // Read once per instance, so a change in SSLUtils after construction does not affect this
        // client.
        m_scheme = SSLUtils.getScheme();
        m_host = host;
        m_port = port;
        // Every URL built by constructBaseUrl() targets this API version.
        m_apiVersion = "0.5";
    }

    /**
     * Example: host "node1" and port 8850 give "node1:8850". persistSession stores this string and
     * sessionIsValid checks against it, so both must keep the same format.
     */
    public String getServerString() {
        return String.format("%s:%d", m_host, m_port);
    }

    /**
     * Returns the locale string captured at class load, for example "en_US", which is also the
     * Accept-Language header value.
     */
    public String getLocale() {
        return S_LANGUAGE;
    }

    /**
     * The HTTP client is built from the trust manager given here. sendRequestInner later checks
     * that same object for certificates waiting to be stored.
     */
    private SessionHandlingRestOperations buildSessionHandlingRestOperations(String host,
            TrustManager trustManager, HttpResponseInterceptor responseInterceptor) throws Exception {
        // The factory is reachable later through getRequestFactory, which health uses to send a
        // raw request and clearSession uses to drop the cookie.
        SessionHandlingRestOperations.RequestFactory requestFactory = new SessionHandlingRestOperations.RequestFactory();
        // Every connection made through this factory uses the given trust manager for certificate
        // checks and runs the response interceptor on each response.
        HttpClient httpClient = SSLUtils.constructHttpsClient(trustManager, responseInterceptor);
        // The same client serves JSON calls, streamed downloads and the raw health request, so
        // they all share one TLS configuration.
        requestFactory.setHttpClient(httpClient);
        // Request bodies are streamed instead of buffered. Large multipart uploads, such as a
        // restore file, are then not held fully in memory.
        requestFactory.setBufferRequestBody(false);
        // The same JSON converter is handed to the error handler below. Error bodies are therefore
        // parsed with the same ObjectMapper as normal responses.
        MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter(getObjectMapper());
        // RestTemplate uses the first converter in this list that accepts a body's type and media
        // type. Reordering the list changes how some bodies are written or read.
        List<HttpMessageConverter<?>> converters =  new ArrayList<HttpMessageConverter<?>>();
        // First in the list, so any object body with a JSON content type, such as TsmRequest, is
        // written by Jackson with the shared mapper.
        converters.add(converter);
        // Strings are read and written as UTF-8 instead of the ISO-8859-1 default of
        // StringHttpMessageConverter.
        converters.add(new StringHttpMessageConverter(StandardCharsets.UTF_8));
        // Writes raw byte[] bodies for any media type. customizeLogo relies on it to send image
        // bytes with the caller's content type.
        converters.add(new ByteArrayHttpMessageConverter());
        // Needed for the MULTIPART_FORM_DATA requests built below, such as file uploads and
        // certificate parts.
        converters.add(new FormHttpMessageConverter());
        // The RestTemplate uses the unbuffered factory configured above, so its requests stream
        // their bodies.
        RestTemplate restTemplate = new RestTemplate(requestFactory);
        // Replaces the RestTemplate's default converter list entirely, so only these four
        // converters are used for reading and writing.
        restTemplate.setMessageConverters(converters);
        // Error responses are decoded by TSMErrorHandler with the same JSON converter, so error
        // bodies use the same mapper as successful ones.
        restTemplate.setErrorHandler(new TSMErrorHandler(converter));
        // The host is passed to the wrapper, which manages the login cookie on top of this
        // RestTemplate.
        return new SessionHandlingRestOperations(restTemplate, host);
    }

    /**
     * Example: with port 8850 this yields "<scheme>://generichostname:8850/api/0.5". Callers then
     * append the endpoint path.
     */
    UriComponentsBuilder constructBaseUrl() {
        // A fresh builder each call, because UriComponentsBuilder is changed in place by path and
        // queryParam and must not be shared between requests.
        UriComponentsBuilder builder = UriComponentsBuilder.newInstance();
        // pathSegment adds "api" and the version as two segments. A later path("login") then gives
        // ".../api/0.5/login".
        return builder.scheme(m_scheme).host(HOST_TEMPLATE).port(m_port)
                      .pathSegment("api", m_apiVersion);
    }

    /**
     * Static variant for callers that have no ServerApi. The result still carries the placeholder
     * host.
     */
    public static UriComponentsBuilder constructBaseUrl(String scheme, int port, String apiVersion) {
        // Same shape as the instance variant but with caller-supplied scheme, port and version.
        // Such URLs still need constructFinalUri from some ServerApi before they can reach a real
        // host.
        UriComponentsBuilder builder = UriComponentsBuilder.newInstance();
        return builder.scheme(scheme).host(HOST_TEMPLATE).port(port).pathSegment("api", apiVersion);
    }

    /**
     * Must run before every exchange. Otherwise the request would go to the literal placeholder
     * host.
     */
    public URI constructFinalUri(URI uri) {
        // Every URL built in this class carries the placeholder, so skipping this step sends the
        // request to a host named "generichostname".
        try {
            // Works on the full string form, so the scheme, port, path and query all pass through
            // unchanged.
            String uriString = uri.toString();
            // Only the first occurrence is replaced. The host comes right after the scheme, so
            // later path or query text equal to the placeholder is left as is.
            uriString = StringUtils.replaceOnce(uriString, HOST_TEMPLATE, m_host);
            return new URI(uriString);
        } catch (Exception e) {
            // Any failure, including a host that makes an invalid URI, is reported as a localized
            // ReportableException.
            throw new ReportableException(m_loc.getString("error.serverapi.finalizing_uri", uri), e);
        }
    }

    /**
     * A fresh headers object is created each call, so callers may change it (for example to
     * multipart) without affecting other requests.
     */
    static HttpHeaders constructRequestHeaders() {
        // Each call builds a new object, so multipart callers can switch the content type without
        // touching other requests' headers.
        HttpHeaders headers = new HttpHeaders();
        // Accept is a single-entry list holding application/json.
        headers.setAccept(Collections.singletonList(S_ACCEPT));
        // JSON by default; the multipart methods replace this value on their own copy afterwards.
        headers.setContentType(S_CONTENT_TYPE);
        // The locale string is sent as captured, for example "en_US", with no conversion to
        // another tag format.
        headers.set("Accept-Language", S_LANGUAGE);
        return headers;
    }

    /**
     * Persists a session with the given username and cookie.
     * @param username
     * @param cookie
     */
    public void persistSession(String username, HttpCookie cookie) {
        // The session is keyed by "host:port" from getServerString(). sessionIsValid compares
        // against that same string.
        m_session.persistData(username, getServerString(), cookie, Instant.now());
    }

    /**
     * Read session cookie.
     */
    public void readSessionCookie() throws IOException {
        // Throws if no session data can be read. The cookie is only applied to the transport, not
        // persisted again.
        HttpCookie cookie = m_session.readData().toJavaCookie();
        // Only the transport's in-memory cookie is set here. Nothing is written back, so the
        // stored session stays as it was read.
        m_server.setLoginCookie(cookie);
    }

    /**
     * Clears existing session.
     * @throws IOException
     */
    public void clearSession() throws IOException {
        // The persisted data is deleted first, then the in-memory cookie is dropped. After this,
        // requests carry no login cookie.
        m_session.deleteData();
        // Drops the cookie from the request factory that all REST calls and the health check
        // share, so the next call is sent without login.
        m_server.getRequestFactory().clearLoginCookie();
    }
    
    /**
     * Return true if a valid session is cached.
     * @param usernameOption
     * @return true if a valid session exists.
     */
    public boolean sessionIsValid(Optional<String> usernameOption) throws IOException {
        // Declared outside the try so the parsed data can be used after the catch returns early.
        Session.SessionData sessionData;
        try {
            // A session file that cannot be parsed counts as "no valid session" rather than an
            // error. Other IOExceptions still propagate.
            sessionData = m_session.readData();
        } catch (JsonProcessingException jpe) {
            //catch parsing error if the session file is corrupt.
            return false;
        }
        // The stored data is checked against this instance's "host:port" string and the optional
        // user name. The exact rules live in SessionData.isValid, so a session saved for another
        // host or port is checked against a different string.
        return sessionData.isValid(usernameOption, getServerString());
    }

    /**
     * Adds additional data related to the server, 
     * which is considered useful for later processes to know but that is not retrievable via the CLI.
     */
    public void addAdditionalServerDataToSession() {
        // The whole body sits in one try, so a failed REST call, a missing key and a failed merge
        // all end in the same warning.
        try {
            // This issues an extra REST call. Any failure, including connection problems, is only
            // logged, because this data is optional.
            Map<String, Object> requestedConfig = getConfiguration("requested");
            // If the key is absent, String.valueOf stores the text "null", not a Java null.
            String controllerLogDir = String.valueOf(requestedConfig.get("service.log.dir"));
            // Only controllerLogDir is filled in on a fresh SessionData, so the merge is left to
            // add this one value to what is already stored.
            Session.SessionData dataToMerge = new Session.SessionData();
            dataToMerge.controllerLogDir = controllerLogDir;

            // Merges into the stored data rather than replacing it, which keeps the cookie written
            // earlier by persistSession.
            m_session.mergeWithPersistentData(dataToMerge);
        } catch (Exception e) {
            // Logged as a warning and swallowed, so callers proceed as if the data had been
            // stored. getControllerLogFile may then return empty.
            s_logger.warn("Unable to retrieve additional server data to be stored in the local session data.", e);
        }
    }

    /**
     * Returns the server's controller.log file if it is possible to resolve from the configuration.
     */
    public Optional<String> getControllerLogFile() {
        // Stays empty when the session cannot be read; the IOException is logged and not rethrown.
        Optional<String> controllerLogFile = Optional.empty();
        // A read failure leaves the empty Optional set above, so callers can treat "cannot read
        // session" and "no log file known" the same way.
        try {
            // The file is derived by SessionData from what addAdditionalServerDataToSession
            // stored; if that step never ran, the result depends on SessionData's own defaults.
            controllerLogFile = m_session.readData().getControllerLogFile();
        } catch (IOException e) {
            // The exception itself is not logged, only this message.
            s_logger.warn("Unable to retrieve the controller log dir from the existing session.");
        }
        return controllerLogFile;
    }

    /**
     * Sends request to the server and processes response into a TsmResponse
     * @param requestUrl
     * @param method
     * @param request
     * @return
     * @throws ConnectionException
     */
    private ResponseEntity<TsmResponse> sendRequestInner(URI requestUrl, HttpMethod method, HttpEntity<?> request) {
        // The placeholder is replaced here. Both the log line and the ConnectionException
        // therefore show the real host and port.
        requestUrl = constructFinalUri(requestUrl);
        // be careful logging objects since the request may contain confidential
        // data.
        s_logger.debug("Client request: " + method + " " + requestUrl);
        try {
            // HTTP error statuses are handled by the TSMErrorHandler set on the RestTemplate. Only
            // transport failures reach the catch below.
            ResponseEntity<TsmResponse> response = m_server.exchange(requestUrl, method, request, TsmResponse.class);

            // A certificate accepted during the handshake is stored only after a successful
            // exchange. A failed request does not persist it.
            if (m_trustManager instanceof TsmTrustManager) {
                ((TsmTrustManager)m_trustManager).addPendingCertToTrustedStoreIfNeeded();
            }
            // The whole ResponseEntity with status and headers is returned. sendRequest keeps only
            // its body and login discards it.
            return response;
        } catch (ResourceAccessException ex) {
            s_logger.error("Exception sending request.", ex);
            // Transport failures are turned into a ConnectionException naming the final host and
            // port; the original cause goes only to the log.
            throw new ConnectionException(requestUrl.getHost(), requestUrl.getPort());
        }
    }

    /**
     * Sends a request which is expected to return a TsmResponse
     * @param requestUrl
     * @param method
     * @param request
     * @return TsmResponse from server
     */
    private TsmResponse sendRequest(URI requestUrl, HttpMethod method, HttpEntity<?> request) {
        // Returns only the body. Callers then pick one field of the TsmResponse, which may be null
        // if the server did not fill it.
        return sendRequestInner(requestUrl, method, request).getBody();
    }

    /**
     * Constructs a request to write the body to an output stream
     * @param requestUrl The URL of the server to contact
     * @param request The request object
     * @param output A supplier of the output stream to write the body to
     */
    void sendRequestAndGetResponseBody(URI requestUrl, HttpMethod method,
            HttpEntity<?> request, Supplier<OutputStream> output) {
        // Unlike sendRequestInner, this path does not catch ResourceAccessException and does not
        // touch the trust manager.
        requestUrl = constructFinalUri(requestUrl);
        // Logs method and final URL only, never the request entity, the same as sendRequestInner.
        s_logger.debug("Client request: " + method + " " + requestUrl);
        // The output supplier is called only once a response arrives. A file target is therefore
        // not created if the request fails before that.
        ResponseExtractor<Void> responseExtractor = response-> {
            // Only headers are logged, because the body is streamed straight to the caller's
            // output and may be large.
            s_logger.debug("Server response headers: {}", response.getHeaders());
            // The stream from the supplier is closed here, so callers must not supply a stream
            // they still need open. A ByteArrayOutputStream is fine, because closing it has no
            // effect.
            try (OutputStream writeStream = output.get()) {
                // Copies the whole response body in chunks without holding it all in memory. For a
                // backup download, the file grows as data arrives.
                ByteStreams.copy(response.getBody(), writeStream);
                // Flushed before the try-with-resources closes the stream, so buffered bytes are
                // written before close.
                writeStream.flush();
            }
            // The extractor produces no value; the body has already been written to the caller's
            // stream.
            return null;
        };
        // No request callback is passed, so only the URL and method go to the server.
        m_server.execute(requestUrl, method, null, responseExtractor);
    }

    /**
     * Checks for the existence of the passwordless login pipe for the current TSM port.
     * @return true if the password-less login pipe named exists, or false otherwise.
     */
    public boolean passwordLessLoginTransportExists() {
        // The pipe name is derived from the TSM port, so each port has its own login pipe.
        return Services.pipeExists(Services.getPasswordLessLoginTransportName(String.valueOf(m_port)));
    }

    /**
     * Uses the password-less login thrift endpoint to generate a session cookie for the current tabadmin process.
     * @throws ReportableException if the tabadmin user is not authorized to use the password-less login
     * feature, or if there is an unexpected communication error with the Controller when obtaining a login cookie.
     */
    public void passwordLessLogin() {
        // Derived from the port exactly as in passwordLessLoginTransportExists, so both methods
        // look at the same pipe.
        String passwordLessLoginTransport = Services.getPasswordLessLoginTransportName(String.valueOf(m_port));
        // Assigned only inside the try below. If login fails, the catch throws, so result is
        // always set when the switch runs.
        PasswordLessLoginResult result;
        // The transport is closed by try-with-resources even when login() throws.
        try (TTransport transport = ServerTransportFactory.newTransportInstance(passwordLessLoginTransport)) {
            // The binary protocol wraps the transport; the login endpoint client uses it to encode
            // the call.
            TProtocol protocol = new TBinaryProtocol(transport);
            // Opening is where the pipe is first used, so it sits inside the try whose catch turns
            // any TException into the localized connection error.
            transport.open();
            // The client is created for this call only and dropped when the try block ends.
            PasswordLessLoginEndpoint.Client client = new PasswordLessLoginEndpoint.Client(protocol);            
            // A single Thrift call that returns the cookie name, value, max age, user name and a
            // return code.
            result = client.login();
        } catch (TException exc) {
            // Any Thrift failure, including a missing pipe, is reported as a connection error
            // naming the pipe.
            throw new ReportableException(m_loc.getString("error.serverapi.passwordless_login_conn", passwordLessLoginTransport));
        }

        // Only SUCCESS installs a cookie. Any other return code not listed falls to default and
        // returns silently without one.
        switch (result.getReturnCode()) {
            // Only this case installs a cookie, both on the transport and in the persisted
            // session.
            case SUCCESS:
                // Passes the server-issued cookie parts through unchanged, with the user name the
                // server reports rather than one chosen by the client.
                setAndUseLoginCookie(result.getCookieName(), result.getCookieValue(), result.getCookieMaxAge(), result.getUsername());
                break;
            // The server recognised the caller but refused the login. The user name it reports is
            // put into the error text.
            case NOT_AUTHORIZED:
                String osSpecificErrorMessage;
                // The message key depends on the OS, because the authorization rules differ per
                // platform.
                if (Platform.isWindows()) {
                    osSpecificErrorMessage = "error.serverapi.passwordless_login_auth_windows";
                   } else {
                    osSpecificErrorMessage = "error.serverapi.passwordless_login_auth_linux";
                }
                throw new ReportableException(m_loc.getString(osSpecificErrorMessage, result.getUsername()));
            // A server-side ERROR uses the same message key as a transport failure, so both read
            // the same to the user.
            case ERROR:
                throw new ReportableException(m_loc.getString("error.serverapi.passwordless_login_conn", passwordLessLoginTransport));
            // An unlisted return code leaves the method without a cookie and without an error.
            // Callers should check for a session afterwards if they rely on one.
            default:
                break;
        }
    }

    /**
     * Sets the supplied name, value, maxAge to use for subsequent HTTP requests. This will result in
     * the cookie being used in HTTP requests as well as the cookie being persisted locally.
     * @param name The cookie name.
     * @param value The cookie value.
     * @param maxAge The cookie max age.
     * @param username The tabadmin user associated with the cookie.
     */
    public void setAndUseLoginCookie(String name, String value, long maxAge, String username) {
        // The cookie is scoped to m_host and used for subsequent requests. It is also written to
        // the session so later processes can reuse it.
        HttpCookie cookie = new HttpCookie(name, value);
        // setMaxAge takes seconds, so the server's max age is used as a number of seconds.
        cookie.setMaxAge(maxAge);
        // The domain is this client's host string, so the cookie matches only requests sent to
        // that host.
        cookie.setDomain(m_host);
        // Set on the transport first, so any request made after this call carries the cookie even
        // if persisting it fails.
        m_server.setLoginCookie(cookie);
        // Written with the current instant and the "host:port" key, which lets sessionIsValid and
        // readSessionCookie find it in a later process.
        persistSession(username, cookie);
    }

    /**
     * Login is the only method that sets a cookie callback. The cookie is stored when the
     * transport receives it, not from the response body.
     */
    public void login(String username, String password) {
        // Example: base ".../api/0.5" plus path("login") gives ".../api/0.5/login".
        URI requestUrl = constructBaseUrl().path("login").build().toUri();
        // The credentials go in the JSON body, not in the URL, so the debug log line of the URL
        // does not contain them.
        HttpEntity<TsmRequest> request = buildLoginRequest(username, password);
        // Only the user name is logged, never the password.
        s_logger.debug("Posting login request for user " + username);
        // We want to store the cookie within the session for this user.
        m_server.setCookieCallback(cookie -> persistSession(username, cookie));
        // The response body is ignored; success is signalled by the cookie callback, and failures
        // by the error handler.
        sendRequestInner(requestUrl, HttpMethod.POST, request);
    }

    /**
     * Static and public, so the login body can be built without a ServerApi. It uses the same
     * default headers as every other JSON call.
     */
    public static HttpEntity<TsmRequest> buildLoginRequest(String username, String password) {
        TsmRequest tsmRequest = new TsmRequest();
        // AuthenticationType setters chain, so name and password are set on one object, which is
        // then attached to the request.
        tsmRequest.setAuthentication(new AuthenticationType().setName(username).setPassword(password));
        return new HttpEntity<>(tsmRequest, constructRequestHeaders());
    }

    /**
     * Product key calls send only headers. The server's answer fills one field of TsmResponse,
     * which each method picks out.
     */
    public ProductKeysType getProductKeys() {
        URI requestUrl = constructBaseUrl().path("licensing/productKeys").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        // Only the productKeys field is returned; other fields in the response are dropped.
        return sendRequest(requestUrl, HttpMethod.GET, request).getProductKeys();
    }

    public ProductKeysType getMaintenanceExpiringProductKeys() {
        URI requestUrl = constructBaseUrl().path("licensing/productKeys/maintenanceExpiring").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        // Same headers-only GET as getProductKeys, but a different path and response field.
        return sendRequest(requestUrl, HttpMethod.GET, request).getMaintenanceExpiringProductKeys();
    }

    /**
     * Returns the whole TsmResponse, so the caller can inspect any field the server filled for an
     * activation.
     */
    public TsmResponse activateProductKey(String key) {
        // path() appends key as raw text. Example: key "ABC" gives
        // ".../licensing/productKeys/ABC".
        URI requestUrl = constructBaseUrl().path("licensing/productKeys/").path(key).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request);
    }
    
    /**
     * GET with no body. The caller gets the full response to read whatever restart information the
     * server sent.
     */
    public TsmResponse restartRequired() {
        URI requestUrl = constructBaseUrl().path("licensing/restartRequired").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request);
    }

    /**
     * Uses the same URL shape as activateProductKey but with DELETE. Example: key "ABC" gives
     * DELETE ".../licensing/productKeys/ABC".
     */
    public TopologyVersionType deactivateProductKey(String key) {
        URI requestUrl = constructBaseUrl().path("licensing/productKeys/").path(key).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        // Deactivation returns a topology version rather than the full response.
        return sendRequest(requestUrl, HttpMethod.DELETE, request).getTopologyVersion();
    }

    /**
     * POST with no body; only the topology version is kept from the answer.
     */
    public TopologyVersionType activateTrial() {
        URI requestUrl = constructBaseUrl().path("licensing/activateTrial").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getTopologyVersion();
    }
    
    /**
     * The answer is discarded; failures still surface through the error handler or as a
     * ConnectionException.
     */
    public void resyncProductKeys() {
        URI requestUrl = constructBaseUrl().path("licensing/resync").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        sendRequest(requestUrl, HttpMethod.POST, request);
    }

    /**
     * The registration data goes in the JSON body under the registration field of TsmRequest.
     */
    public void register(RegistrationType registrationType) throws TabadminServerException {
        URI requestUrl = constructBaseUrl().path("licensing/registration").build().toUri();
        TsmRequest tsmRequest = new TsmRequest();
        tsmRequest.setRegistration(registrationType);
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());
        // The response is discarded; only an exception tells the caller that registration failed.
        sendRequest(requestUrl, HttpMethod.POST, request);
    }

    /**
     * Headers-only GET returning just the licensing state field.
     */
    public LicensingStateType getLicensingState() {
        URI requestUrl = constructBaseUrl().path("licensing/licensingState").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request).getLicensingState();
    }
    
    /**
     * Headers-only GET returning the wholeServerLicense field of the response.
     */
    public ProductKeyInfoType getWholeServerLicense() {
        URI requestUrl = constructBaseUrl().path("licensing/wholeServerLicense").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request).getWholeServerLicense();
    }
    
    /**
     * The returned int comes straight from the response field of the same name.
     */
    public int getDaysLeftForMaintenanceExpiring() {
        URI requestUrl = constructBaseUrl().path("licensing/daysLeftForMaintenanceExpiring").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request).getDaysLeftForMaintenanceExpiring();
    }

    /**
     * Headers-only GET against "serverInfo" under the API base.
     */
    public ServerInfoType getServerInfo() {
        URI requestUrl = constructBaseUrl().path("serverInfo").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request).getServerInfo();
    }

    public ClusterStatusType getClusterStatus() {
        // pathSegment("status") gives ".../api/0.5/status".
        URI requestUrl = constructBaseUrl().pathSegment("status").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request).getClusterStatus();
    }

    public ClusterPortsType getClusterPorts() {
        // Cluster-wide port listing. getNodePorts and getServicePorts narrow the same "ports"
        // tree.
        URI requestUrl = constructBaseUrl().pathSegment("ports").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request).getClusterPorts();
    }

    public NodePortsType getNodePorts(String node) {
        // Example: node "node1" gives ".../ports/nodes/node1".
        URI requestUrl = constructBaseUrl().pathSegment("ports", "nodes", node).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request).getNodePorts();
    }

    public ServicePortsType getServicePorts(String node, String service) {
        // Example: node "node1" and service "gateway" give
        // ".../ports/nodes/node1/services/gateway".
        URI requestUrl = constructBaseUrl().pathSegment("ports", "nodes", node, "services", service).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request).getServicePorts();
    }

    /**
     * startServer is always sent as true or false, while the timeout appears only when present.
     */
    public AsyncJobType initialize(boolean startServer, Optional<Duration> jobTimeout) {
        UriComponentsBuilder urlBuilder = constructBaseUrl().path("initialize").queryParam("startServer", startServer);
        if (jobTimeout.isPresent()) {
            // Example: a 90-minute timeout is sent as jobTimeoutSeconds=5400. Without a timeout
            // the parameter is omitted and the server default applies.
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, jobTimeout.get().getSeconds());
        }
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        // Returns the server's async job descriptor; the operation itself continues on the server
        // after this call returns.
        return sendRequest(urlBuilder.build().toUri(), HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType enable(Optional<Duration> jobTimeout) {
        // Same pattern as initialize without the startServer flag: only the optional timeout goes
        // in the query.
        UriComponentsBuilder urlBuilder = constructBaseUrl().path("enable");
        if (jobTimeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, jobTimeout.get().getSeconds());
        }
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(urlBuilder.build().toUri(), HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType disable(Optional<Duration> jobTimeout, List<String> ignoreNodeStatus) {
        // Example: a 60-second timeout and nodes ["node2"] give
        // "disable?jobTimeoutSeconds=60&ignoreNodeStatus=node2".
        UriComponentsBuilder urlBuilder = constructBaseUrl().path("disable");
        if (jobTimeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, jobTimeout.get().getSeconds());
        }
        // An empty list sends no ignoreNodeStatus parameter. Entries are comma-joined, so
        // ["node1","node2"] becomes "node1,node2".
        if (!ignoreNodeStatus.isEmpty()) {
            urlBuilder = urlBuilder.queryParam("ignoreNodeStatus", String.join(",", ignoreNodeStatus));
        }
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(urlBuilder.build().toUri(), HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType restart(Optional<Duration> jobTimeout) {
        // POST with headers only and an optional timeout; the answer is the async job that
        // performs the restart.
        UriComponentsBuilder urlBuilder = constructBaseUrl().path("restart");
        if (jobTimeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, jobTimeout.get().getSeconds());
        }
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(urlBuilder.build().toUri(), HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType reset(boolean deleteAllActiveUserSessions, Optional<Duration> jobTimeout) {
        // Query order follows the calls: the timeout, when present, comes before
        // deleteAllActiveUserSessions.
        UriComponentsBuilder urlBuilder = constructBaseUrl().path("reset");
        if (jobTimeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, jobTimeout.get().getSeconds());
        }
        // Always sent, unlike the timeout, so the server always receives an explicit true or
        // false.
        urlBuilder.queryParam("deleteAllActiveUserSessions", deleteAllActiveUserSessions);
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(urlBuilder.build().toUri(), HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType decommission(Optional<Duration> jobTimeout, List<String> nodeList, Optional<Boolean> force, Optional<Boolean> deleteFilestore) {
        // pathSegment with two values gives ".../filestore/decommission".
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("filestore", "decommission");
        if (jobTimeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, jobTimeout.get().getSeconds());
        }
        // Always sent. An empty list gives "nodes=" with an empty value.
        urlBuilder = urlBuilder.queryParam("nodes", String.join(",", nodeList));
        // force and deleteFilestore are sent only when present, so the server applies its own
        // defaults when they are absent.
        if (force.isPresent()) {
            urlBuilder = urlBuilder.queryParam("force", force.get());
        }
        if (deleteFilestore.isPresent()) {
            urlBuilder = urlBuilder.queryParam("deleteFilestore", deleteFilestore.get());
        }
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        // POST with no body; all options are in the query string.
        return sendRequest(urlBuilder.build().toUri(), HttpMethod.POST, request).getAsyncJob();
    }

    /**
     * Not an async job: the full response is returned directly, and there is no timeout parameter.
     */
    public TsmResponse recommission(List<String> nodeList) {
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("filestore", "recommission");
        // Always sent, so an empty list gives "nodes=" with an empty value, as in decommission.
        urlBuilder = urlBuilder.queryParam("nodes", String.join(",", nodeList));
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(urlBuilder.build().toUri(), HttpMethod.POST, request);
    }

    /**
     * Example: target "node3" with preferred true sends only target=node3; target null with
     * preferred false sends preferred=false.
     */
    public AsyncJobType repositoryFailover(Optional<Duration> jobTimeout, String target, Boolean preferred) {
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("repository", "failover");
        if (jobTimeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, jobTimeout.get().getSeconds());
        }
        // An explicit target overrides preferred. When target is null or empty and preferred is
        // null, neither is sent.
        if (!Strings.isNullOrEmpty(target)) {
            urlBuilder = urlBuilder.queryParam("target", target);
        } else if (preferred != null) {
            urlBuilder = urlBuilder.queryParam("preferred", preferred);
        }
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(urlBuilder.build().toUri(), HttpMethod.POST, request).getAsyncJob();
    }

    public TsmResponse export(boolean includeBinaryVersion) {
        // includeBinaryVersion is always sent. The exported data comes back inside the TsmResponse
        // rather than as a raw stream.
        URI requestUrl = constructBaseUrl().pathSegment("export").queryParam("includeBinaryVersion", includeBinaryVersion).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request);
    }

    /**
     * Headers-only GET to "clone"; the caller reads whatever fields the server filled.
     */
    public TsmResponse cloneImpl() {
        URI requestUrl = constructBaseUrl().pathSegment("clone").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request);
    }
    
    public TsmResponse getRequestedConfiguration() {
        // Reads the requested configuration keys and returns the full response for the caller to
        // pick from.
        URI requestUrl = constructBaseUrl().pathSegment("configurations", "requested", "keys").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request);
    }

    public TsmResponse getLikeConfigurationKeys(String key) {
        // Example: key "gateway" gives ".../configurations/requested/keys/like/gateway".
        URI requestUrl = constructBaseUrl().pathSegment("configurations", "requested", "keys", "like", key).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request);
    }

    public AsyncJobType getAsyncJob(int id) {
        // The numeric id becomes its own path segment. Example: id 12 gives ".../asyncJobs/12".
        URI requestUrl = constructBaseUrl().pathSegment("asyncJobs", Integer.toString(id)).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request).getAsyncJob();
    }

    public AsyncJobType getLatestAsyncJob() {
        // "asyncJobs/latest" is added with path, so it stays one literal suffix after the base
        // URL.
        URI requestUrl = constructBaseUrl().path("asyncJobs/latest").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request).getAsyncJob();
    }

    public List<AsyncJobType> getActiveAsyncJobs() {
        // Returns the list field of the response, which may be null if the server left it empty.
        URI requestUrl = constructBaseUrl().path("asyncJobs/active").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request).getAsyncJobs();
    }

    public List<AsyncJobType> getAsyncJobs(Map<String, String> params) {
        // An insertion-ordered map, so query parameters appear in the order the caller's map
        // iterates.
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        // setAll keeps one value per key, so each entry in params becomes a single query
        // parameter.
        queryParams.setAll(params);
        // An empty map adds no query string, giving plain ".../asyncJobs".
        URI requestUrl = constructBaseUrl().path("asyncJobs").queryParams(queryParams).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request).getAsyncJobs();
    }

    /**
     * PUT rather than POST, with headers only. The returned job reflects the state after the
     * cancel request.
     */
    public AsyncJobType cancelAsyncJob(String jobId) {
        // Builds ".../asyncJobs/<jobId>/cancel"; jobId is inserted as raw path text.
        URI requestUrl = constructBaseUrl().path("asyncJobs/").path(jobId + "/").path("cancel").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        // Only the async job field of the response is returned.
        return sendRequest(requestUrl, HttpMethod.PUT, request).getAsyncJob();
    }

    /**
     * Returns true if the controller reports the automatic job timeout capability.
     * False otherwise.
     */
    public boolean isAutoTimeoutCapable() {
        // Each capability check is a separate GET, so calling this repeatedly makes a round trip
        // each time.
        return doesCurrentControllerHaveXCapability("autoJobTimeoutCapable");
    }

    /**
     * Returns true if the controller reports the backup path access validation job capability.
     * False otherwise.
     */
    public boolean isValidateBackupPathAccessJobCapable() {
        // Uses the same probe as isAutoTimeoutCapable with a different capability name.
        return doesCurrentControllerHaveXCapability("validateBackupPathAccessJobCapable");
    }

    /**
     * Returns true if the current controller is tagged with capabilityName. This is done by checking
     * if the controller has a certain rest endpoint or not. Will return false if the endpoint exists
     * but throws an error or if the endpoint does not exist.
     * 
     * @param capabilityName
     */
    private boolean doesCurrentControllerHaveXCapability(String capabilityName) {
        // Example: "autoJobTimeoutCapable" gives ".../capabilities/autoJobTimeoutCapable".
        URI requestUrl = constructBaseUrl().pathSegment("capabilities", capabilityName).build().toUri();
        // The try covers the whole call, so a ConnectionException from a down server also yields
        // false rather than an error.
        try {
            HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
            // The response body is ignored; reaching the next line without an exception is what
            // counts as the capability being present.
            sendRequest(requestUrl, HttpMethod.GET, request);
        } catch (Exception e) {
            // Logged at debug only, because older controllers are expected to fail this probe.
            s_logger.debug("Above errors expected of an older controller, returning false");
            return false;
        }
        // Reached only when sendRequest returned without throwing.
        return true;
    }

    public InitialBootstrapType getInitialBootstrap(boolean embedCredential) {
        // embedCredential is always sent as true or false.
        URI requestUrl = constructBaseUrl().pathSegment("bootstrap").queryParam("embedCredential", embedCredential).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        // Only the initial bootstrap settings field is returned.
        return sendRequest(requestUrl, HttpMethod.GET, request).getInitialBootstrapSettings();
    }

    /**
     * The caller's TsmRequest is sent as the body unchanged, so the three query flags must match
     * what it holds.
     */
    public TsmResponse doImport(TsmRequest tsmRequest) {
        // Each section counts as present when its field is non-null. The query flags tell the
        // server which sections to import.
        boolean isConfigPresent = tsmRequest.getConfigKeys() != null || tsmRequest.getConfigEntities() != null;
        // Topology counts as present only when a topology version object is set.
        boolean isTopologyPresent = tsmRequest.getTopologyVersion() != null;
        boolean isSchedulesPresent = tsmRequest.getScheduleJobs() != null;

        // At least one of configuration, topology or schedules is required. An entirely empty
        // request is rejected before any network call.
        if (!isConfigPresent && !isTopologyPresent && !isSchedulesPresent) {
            throw new ReportableException(m_loc.getString("error.serverapi.config_or_topology_needed"), new IllegalArgumentException());
        }

        // Example: a request holding only schedules gives
        // "import?configuration=false&topology=false&schedules=true".
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("import")
                .queryParam("configuration", isConfigPresent)
                .queryParam("topology", isTopologyPresent)
                .queryParam("schedules", isSchedulesPresent);

        URI requestUrl = urlBuilder.build().toUri();
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        // The full response is returned, so the caller sees every field the import filled.
        return sendRequest(requestUrl, HttpMethod.POST, request);
    }

    /**
     * PATCH sends only the given keys, so the caller's map should hold just what changes.
     */
    public void setPendingConfiguration(Map<String, Object> configKeys, boolean force) {
        UriComponentsBuilder builder = constructBaseUrl().pathSegment("configurations", "pending", "keys");
        URI requestUrl = builder.build().toUri();
        TsmRequest tsmRequest = new TsmRequest();

        tsmRequest.setConfigKeys(configKeys);
        // The force flag travels in the body next to the keys.
        tsmRequest.setForceKeys(force);
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        // The answer is discarded; failures surface as exceptions.
        sendRequest(requestUrl, HttpMethod.PATCH, request);
    }

    /**
     * Unlike the keys overload, this one takes a caller-built TsmRequest and sends it with PUT to
     * one entity.
     */
    public void setPendingConfiguration(TsmRequest tsmRequest, String entityId) {
        // Example: entityId "gateway" gives ".../configurations/pending/entities/gateway".
        UriComponentsBuilder builder = constructBaseUrl().pathSegment("configurations", "pending", "entities", entityId);
        URI requestUrl = builder.build().toUri();
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        sendRequest(requestUrl, HttpMethod.PUT, request);
    }

    /**
     * configType picks the version segment. addAdditionalServerDataToSession calls this with
     * "requested".
     */
    public Map<String, Object> getConfiguration(String configType) {
        UriComponentsBuilder builder = constructBaseUrl().pathSegment("configurations", configType, "keys");
        URI requestUrl = builder.build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        TsmResponse response = sendRequest(requestUrl, HttpMethod.GET, request);
        // Logged after the call returns, so a failed request leaves no line here.
        s_logger.debug("Received response from {}", requestUrl.toString());

        // Returns the raw map from the response. Values are whatever Jackson produced, such as
        // String, Number, Boolean, List or Map.
        return response.getConfigKeys();
    }

    /**
     * DELETE to the same URL shape that the entity overload of setPendingConfiguration writes with
     * PUT.
     */
    public void deletePendingEntity(String entityId) {
        UriComponentsBuilder builder = constructBaseUrl().pathSegment("configurations", "pending", "entities", entityId);
        URI requestUrl = builder.build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        sendRequest(requestUrl, HttpMethod.DELETE, request);
    }

    /**
     * configType and entityId are both path segments. Example: "pending" and "gateway" give
     * ".../configurations/pending/entities/gateway".
     */
    public ConfigurationEntityDataType listEntity(String configType, String entityId) {
        UriComponentsBuilder builder = constructBaseUrl().pathSegment("configurations", configType, "entities", entityId);
        URI requestUrl = builder.build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        TsmResponse response = sendRequest(requestUrl, HttpMethod.GET, request);
        s_logger.debug("Received response from {}", requestUrl.toString());

        return response.getConfigEntity();
    }

    public Map<String, Object> getConfigurationDiff(String fromVersion, String toVersion) {
        // Example: from "requested" to "pending" gives
        // ".../configurations/requested/keys/diff/pending".
        UriComponentsBuilder builder = constructBaseUrl().pathSegment("configurations",
                fromVersion,
                "keys",
                "diff",
                toVersion);
        URI requestUrl = builder.build().toUri();
        // Typed as HttpEntity<TsmRequest> but built from headers only, so no body is sent with the
        // GET.
        HttpEntity<TsmRequest> request = new HttpEntity<>(constructRequestHeaders());
        TsmResponse response = sendRequest(requestUrl, HttpMethod.GET, request);

        return response.getConfigKeys();
    }

    /**
     * Null checks come first, so a bad argument fails before any URL is built.
     */
    public AsyncJobType setPort(String nodeId, String serviceName, int instanceId, String portType, int portValue, Optional<Duration> jobTimeout) {
        // Guava's checkNotNull throws NullPointerException with the given message. instanceId and
        // portValue are primitives and need no check.
        Preconditions.checkNotNull(nodeId, "nodeId can't be null.");
        Preconditions.checkNotNull(serviceName, "serviceName can't be null.");
        Preconditions.checkNotNull(portType, "portType can't be null.");

        // Stays empty without a timeout, so the port URL then has no query string.
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        if (jobTimeout.isPresent()) {
            // Long.toString gives the same text as String.valueOf used elsewhere, so both forms
            // send identical values.
            queryParams.add(JOB_TIMEOUT_PARAM, Long.toString(jobTimeout.get().getSeconds()));
        }

        // Example: node "node1", service "gateway", instance 0 gives
        // ".../ports/nodes/node1/services/gateway/0".
        URI requestUrl = constructBaseUrl().path("ports/nodes/")
                .path(nodeId).path("/services/").path(serviceName).path("/")
                .path(String.valueOf(instanceId)).queryParams(queryParams).build().toUri();

        // A single port entry; its type and value are set from the two arguments.
        PortType portTypeForRequest = new PortType();
        portTypeForRequest.setPortType(portType);
        portTypeForRequest.setPort(portValue);

        // The instance id appears twice: in the URL path and in the body.
        InstancePortsType instancePortsType = new InstancePortsType();
        instancePortsType.setInstanceId(instanceId);
        // Exactly one port is added, so each call changes one port type of one instance.
        instancePortsType.addPorts(portTypeForRequest);

        TsmRequest tsmRequest = new TsmRequest();
        tsmRequest.setInstancePorts(instancePortsType);

        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        // PUT returns an async job, because applying a port change runs on the server.
        return sendRequest(requestUrl, HttpMethod.PUT, request).getAsyncJob();
    }

    /**
     * Moves pending configuration to a new version. The body is an empty TsmRequest rather than no
     * body.
     */
    public String promotePendingConfiguration() {
        UriComponentsBuilder builder = constructBaseUrl().pathSegment("configurations", "pending", "promote");
        URI requestUrl = builder.build().toUri();
        HttpEntity<TsmRequest> request = new HttpEntity<>(new TsmRequest(), constructRequestHeaders());

        // Returns the version string the server assigns to the promoted configuration.
        return sendRequest(requestUrl, HttpMethod.POST, request).getVersion();
    }

    /**
     * The desired version travels in the body; the returned string is the version the server
     * reports back.
     */
    public String setRequestedConfigurationVersion(String version) {
        UriComponentsBuilder builder = constructBaseUrl().pathSegment("configurations", "requested", "version");
        URI requestUrl = builder.build().toUri();
        TsmRequest tsmRequest = new TsmRequest();

        tsmRequest.setVersion(version);
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.PUT, request).getVersion();
    }

    /**
     * PUT variant; it differs from patchPendingTopology only in the HTTP method passed down.
     */
    public TsmResponse setPendingTopology(TopologyVersionType tsmRequest) {
        return setOrPatchPendingTopology(tsmRequest, HttpMethod.PUT);
    }

    /**
     * PATCH variant of the same call; the body is built the same way.
     */
    public TsmResponse patchPendingTopology(TopologyVersionType tsmRequest) {
        return setOrPatchPendingTopology(tsmRequest, HttpMethod.PATCH);
    }

    /**
     * The given topology is wrapped in a new TsmRequest, so both wrappers send the same body shape
     * to "topologies/pending".
     */
    private TsmResponse setOrPatchPendingTopology(TopologyVersionType tsmRequest, HttpMethod httpMethod) {
        UriComponentsBuilder builder = constructBaseUrl().pathSegment("topologies", "pending");
        URI requestUrl = builder.build().toUri();
        TsmRequest request = new TsmRequest();

        request.setTopologyVersion(tsmRequest);
        HttpEntity<TsmRequest> httpRequest = new HttpEntity<>(request, constructRequestHeaders());

        return sendRequest(requestUrl, httpMethod, httpRequest);
    }

    /**
     * Mirrors promotePendingConfiguration for topologies: empty body, and the new version string
     * is returned.
     */
    public String promotePendingTopology() {
        UriComponentsBuilder builder = constructBaseUrl().pathSegment("topologies", "pending", "promote");
        URI requestUrl = builder.build().toUri();
        HttpEntity<TsmRequest> request = new HttpEntity<>(new TsmRequest(), constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.POST, request).getVersion();
    }

    public TsmResponse validatePendingTopology() {
        // Checks the pending topology against the pending configuration, since
        // configurationVersion is fixed to "pending".
        UriComponentsBuilder builder = constructBaseUrl().pathSegment("topologies", "pending", "violations").queryParam(
                "configurationVersion", "pending");
        URI requestUrl = builder.build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        // The full response is returned so the caller can read any violations the server listed.
        return sendRequest(requestUrl, HttpMethod.GET, request);
    }

    /**
     * Same pattern as setRequestedConfigurationVersion, against the topologies tree.
     */
    public String setRequestedTopologyVersion(String version) {
        UriComponentsBuilder builder = constructBaseUrl().pathSegment("topologies", "requested", "version");
        URI requestUrl = builder.build().toUri();
        TsmRequest tsmRequest = new TsmRequest();

        tsmRequest.setVersion(version);
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.PUT, request).getVersion();
    }

    public TopologyVersionType getTopologyVersion(String topologyVersion) {
        // topologyVersion is a single path segment. Example: "pending" gives
        // ".../topologies/pending".
        UriComponentsBuilder builder = constructBaseUrl().pathSegment("topologies", topologyVersion);
        URI requestUrl = builder.build().toUri();
        HttpEntity<TsmRequest> request = new HttpEntity<>(constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.GET, request).getTopologyVersion();
    }

    public TopologyVersionType getTopologyDiff(String fromVersion, String toVersion) {
        // Example: from "requested" to "pending" gives ".../topologies/requested/diff/pending".
        UriComponentsBuilder builder = constructBaseUrl().pathSegment("topologies",
            fromVersion,
            "diff",
            toVersion);
        URI requestUrl = builder.build().toUri();
        HttpEntity<TsmRequest> request = new HttpEntity<>(constructRequestHeaders());

        // The diff comes back in the topology version field, the same type a single version uses.
        return sendRequest(requestUrl, HttpMethod.GET, request).getTopologyVersion();
    }

    public ClusterRestartNeededType getPendingChangesRestartNeeded() {
        // Both versions are set to "pending", so the server evaluates the pending configuration
        // and topology together.
        DeploymentsJobParam deployParam = new DeploymentsJobParam();
        deployParam.setRequestedConfigurationVersion("pending");
        deployParam.setRequestedTopologyVersion("pending");

        TsmRequest tsmRequest = new TsmRequest();
        tsmRequest.setDeployment(deployParam);
        // POST rather than GET, because the deployment parameters travel in a JSON body.
        URI requestUrl = constructBaseUrl().pathSegment("deployments", "cluster-restart-needed").build().toUri();
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());
        TsmResponse response = sendRequest(requestUrl, HttpMethod.POST, request);
        // Only the restart-needed result is returned.
        return response.getClusterRestartNeeded();
    }

    public NodeInfoType setNodeInformation(String host, NodeInfoType info) {
        // host is a path segment. Example: "node2" gives ".../nodes/node2".
        URI requestUrl = constructBaseUrl().pathSegment("nodes", host).build().toUri();
        TsmRequest tsmRequest = new TsmRequest();

        tsmRequest.setNodeInfo(info);
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        // Returns the node info as the server stored it, which may differ from what was sent.
        return sendRequest(requestUrl, HttpMethod.POST, request).getNodeInfo();
    }

    /**
     * POST to "nodes" with no body asks for a new id, while getNodes uses GET on the same URL to
     * list nodes.
     */
    public String getNextNodeId() {
          URI requestUrl = constructBaseUrl().pathSegment("nodes").build().toUri();
          HttpEntity<TsmRequest> request = new HttpEntity<>(constructRequestHeaders());

          return sendRequest(requestUrl, HttpMethod.POST, request).getNodeId();
    }

    /**
     * GET on the same "nodes" URL that getNextNodeId POSTs to; only the cluster nodes field is
     * returned.
     */
    public ClusterNodesType getNodes() {
        URI requestUrl = constructBaseUrl().pathSegment("nodes").build().toUri();
        HttpEntity<TsmRequest> request = new HttpEntity<>(constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.GET, request).getClusterNodes();
    }

    /**
     * The node list is checked for null and empty; ignoreNodeStatus is called with isEmpty without
     * a null check, so callers pass an empty list when they have none.
     */
    public AsyncJobType reconfigureZookeeper(List<String> nodes, Optional<Duration> jobTimeout, List<String> ignoreNodeStatus) {
        // A null or empty node list is rejected before any request.
        if(nodes == null || nodes.isEmpty()) {
            throw new ReportableException(m_loc.getString("error.serverapi.empty_zookeeper_node_list"), new IllegalArgumentException());
        }

        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("reconfigzk");

        // Example: ["node1","node2","node3"] gives nodes=node1,node2,node3.
        urlBuilder = urlBuilder.queryParam("nodes", String.join(",", nodes));
        if (jobTimeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }
        if (!ignoreNodeStatus.isEmpty()) {
            urlBuilder = urlBuilder.queryParam("ignoreNodeStatus", String.join(",", ignoreNodeStatus));
        }

        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        return sendRequest(urlBuilder.build().toUri(), HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType toggleZookeeper(List<String> ignoreNodeStatus) {
        // No timeout parameter is offered here, unlike reconfigureZookeeper and cleanupZookeeper.
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("togglezk");

        if (!ignoreNodeStatus.isEmpty()) {
            urlBuilder = urlBuilder.queryParam("ignoreNodeStatus", String.join(",", ignoreNodeStatus));
        }

        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        return sendRequest(urlBuilder.build().toUri(), HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType cleanupZookeeper(Optional<Duration> jobTimeout, List<String> ignoreNodeStatus) {
        // Same timeout and ignoreNodeStatus handling as reconfigureZookeeper, without a node list.
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("cleanupzk");
        if (jobTimeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }
        if (!ignoreNodeStatus.isEmpty()) {
            urlBuilder = urlBuilder.queryParam("ignoreNodeStatus", String.join(",", ignoreNodeStatus));
        }

        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        return sendRequest(urlBuilder.build().toUri(), HttpMethod.POST, request).getAsyncJob();
    }

    /**
     * IOException from creating or executing the raw request propagates, unlike REST calls, which
     * turn transport failures into ConnectionException.
     */
    public void health() throws IOException {
        // Built without the "/api/<version>" prefix, because health sits at the root path.
        URI requestUrl = UriComponentsBuilder.newInstance().scheme(m_scheme)
                .host(HOST_TEMPLATE)
                .port(m_port)
                .pathSegment("health")
                .build()
                .toUri();
        // The placeholder must be replaced by hand here, because this request does not pass
        // through sendRequestInner.
        requestUrl = constructFinalUri(requestUrl);

        s_logger.debug("Checking server health at " + requestUrl);

        // Goes through the raw request factory, bypassing RestTemplate and its error handler. Only
        // exceptions from execute() signal a failure; the status is not checked before close.
        ClientHttpRequest request = m_server.getRequestFactory().createRequest(requestUrl, HttpMethod.GET);
        // Uses the shared request factory, so the same TLS setup and any login cookie held by the
        // factory apply.
        ClientHttpResponse response = request.execute();
        // Closed at once to release the connection; nothing from the response is read.
        response.close();
    }

    public NodeInfoType getNodeInfo(String host) {
        // Same URL as setNodeInformation, but fetched with GET.
        URI requestUrl = constructBaseUrl().pathSegment("nodes", host).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        TsmResponse response = sendRequest(requestUrl, HttpMethod.GET, request);
        s_logger.debug("Received response from {}", requestUrl.toString());

        return response.getNodeInfo();
    }

    public BootstrapType getBootstrapEntity(String configType) {
        // Fixed entity "bootstrap" under the given configuration type. Example: "requested" gives
        // ".../configurations/requested/entities/bootstrap".
        URI requestUrl = constructBaseUrl().pathSegment("configurations", configType, "entities", "bootstrap").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        TsmResponse response = sendRequest(requestUrl, HttpMethod.GET, request);
        s_logger.debug("Received response from {}", requestUrl.toString());

        // The cast fails with ClassCastException if the server returns a different entity type.
        return (BootstrapType)response.getConfigEntity();
    }
    
    public byte[] getOfflineActivationFileContent(String key) {
        // The first segment holds slashes itself and the key follows. Example: key "K1" gives
        // ".../licensing/offline/activationRequest/K1".
        URI requestUrl = constructBaseUrl().pathSegment("licensing/offline/activationRequest", key).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        // In-memory buffer, so the whole activation file is held in memory; this suits small
        // files.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // ByteArrayOutputStream ignores close, so toByteArray still works after the extractor has
        // closed it.
        sendRequestAndGetResponseBody(requestUrl, HttpMethod.GET, request, () -> output);
        byte[] response = output.toByteArray();

        // The log shows the request entity and the byte count, not the response contents.
        s_logger.debug(
                "Received response from {} with length {}",
                request.toString(),
                response.length);

        return response;
    }
    
    public byte[] getOfflineDeactivationFileContent(String key) {
        // Mirrors getOfflineActivationFileContent on the deactivation path.
        URI requestUrl = constructBaseUrl().pathSegment("licensing/offline/deactivationRequest", key).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The same buffering pattern as activation: the lambda returns one ByteArrayOutputStream,
        // which is read after the call.
        sendRequestAndGetResponseBody(requestUrl, HttpMethod.GET, request, () -> output);
        byte[] response = output.toByteArray();

        s_logger.debug(
                "Received response from {} with length {}",
                request.toString(),
                response.length);

        return response;
    }


    public TsmResponse activateFileTLF(byte[] threeLeggedFileAsByteArray, String fileName) {
        // Same base path as the offline activation download, but this call uploads with POST
        // instead of reading with GET.
        URI requestUrl = constructBaseUrl().pathSegment("licensing/offline/activationRequest").build().toUri();

        // Multipart body with the file as a named part plus "name" and "filename" fields set to
        // fileName.
        HttpEntity<?> request = buildFileContentRequest(threeLeggedFileAsByteArray, fileName);
        // Logs only the length, never the file contents.
        s_logger.debug("Sending activation request with file content length of {} ", threeLeggedFileAsByteArray.length);

        return sendRequest(requestUrl, HttpMethod.POST, request);
    }

    public TopologyVersionType deactivationFileTLF(byte[] threeLeggedFileAsByteArray, String fileName) {
        URI requestUrl = constructBaseUrl().pathSegment("licensing/offline/deactivationRequest").build().toUri();

        // The same multipart layout as activateFileTLF; only the path and returned field differ.
        HttpEntity<?> request = buildFileContentRequest(threeLeggedFileAsByteArray, fileName);
        s_logger.debug("Sending deactivation request with file content length of {} ", threeLeggedFileAsByteArray.length);

        return sendRequest(requestUrl, HttpMethod.POST, request).getTopologyVersion();
    }

    public TsmResponse activateASR() {
        // Headers-only POST, with log lines before and after so the time spent can be seen in
        // debug logs.
        URI requestUrl = constructBaseUrl().pathSegment("licensing/embeddedActivationRequest").build().toUri();

        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        s_logger.debug("Sending embedded license activation request.");

        TsmResponse response = sendRequest(requestUrl, HttpMethod.POST, request);
        s_logger.debug("Received embedded license activation response.");

        return response;
    }

    public AsyncJobType sendlogs(Map<String, String> params, Optional<Duration> jobTimeout) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        // Each map entry becomes one query parameter, in the order the caller's map iterates.
        queryParams.setAll(params);
        if (jobTimeout.isPresent()) {
            // set(), not add(), so this timeout replaces any jobTimeoutSeconds already in params.
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }

        // Example: params {"sendLogsDays":"2"} with 300 seconds give
        // "sendlogs?sendLogsDays=2&jobTimeoutSeconds=300".
        URI requestUrl = constructBaseUrl().pathSegment("sendlogs").queryParams(queryParams).build().toUri();

        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    // Generates ziplogs in a default filename dependent on the server-side
    public AsyncJobType generateZiplogs(Map<String, String> params, Optional<Duration> jobTimeout) {
        // Same parameter handling as sendlogs; the server chooses the output file name.
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        queryParams.setAll(params);
        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }

        URI requestUrl = constructBaseUrl().pathSegment("ziplogs").queryParams(queryParams).build().toUri();

        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    // you can specify you own filename for ziplogs that will be generated on the server-side
    public AsyncJobType generateZiplogsFixedFile(Map<String, String> params, Optional<Duration> jobTimeout) {
        // Same parameter handling; the caller's params name the file the server writes.
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        queryParams.setAll(params);
        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }

        URI requestUrl = constructBaseUrl().pathSegment("ziplogsFixedFile").queryParams(queryParams).build().toUri();

        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    /**
     * Download counterpart of the ziplogs generation calls: the id names a finished archive and
     * the body is streamed to writePath.
     */
    public void getZiplogs(int id, Path writePath) throws Exception {
        // Built through getZiplogsURI, so it still carries the placeholder until
        // sendRequestAndGetResponseBody replaces it.
        URI requestUrl = getZiplogsURI(id);
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        // Files.newOutputStream creates or truncates writePath. Checked failures are wrapped,
        // because Supplier cannot throw them.
        sendRequestAndGetResponseBody(requestUrl, HttpMethod.GET, request, () -> {
            try {
                // Opening happens inside the response extractor, so the file is created only after
                // the server has answered.
                return Files.newOutputStream(writePath);
            } catch (Exception e) {
                // Runtime exceptions are rethrown as they are; the next line wraps checked ones
                // such as IOException.
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Public and still carrying the placeholder host; anyone using it outside this class must pass
     * it through constructFinalUri first.
     */
    public URI getZiplogsURI(int id) {
        // Example: id 7 gives ".../api/0.5/ziplogs/7".
        return constructBaseUrl().pathSegment("ziplogs", Integer.toString(id)).build().toUri();
    }

    public AsyncJobType generateBackup(Map<String, String> params, Optional<Duration> jobTimeout) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        // Caller params come first; a timeout given below then replaces any jobTimeoutSeconds
        // already in them.
        queryParams.setAll(params);
        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }

        URI requestUrl = constructBaseUrl().pathSegment("backup").queryParams(queryParams).build().toUri();

        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    /**
     * Same handling as generateBackup but against "backupFixedFile", where the params name the
     * target file.
     */
    public AsyncJobType generateBackupFixedFile(Map<String, String> params, Optional<Duration> jobTimeout) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        queryParams.setAll(params);

        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }

        URI requestUrl = constructBaseUrl().pathSegment("backupFixedFile").queryParams(queryParams).build().toUri();

        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType prepareForSnapshotBackup(Optional<Duration> jobTimeout, boolean backupFileRepo) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        // This value is always sent; backupFileRepo maps to includePgBackup.
        queryParams.set("includePgBackup", Boolean.toString(backupFileRepo));

        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }
        // Three pathSegment calls give ".../maintenance/snapshot-backup/prepare".
        URI requestUrl = constructBaseUrl().pathSegment("maintenance")
                                          .pathSegment("snapshot-backup")
                                          .pathSegment("prepare")
                                          .queryParams(queryParams)
                                          .build()
                                          .toUri();

        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType completeSnapshotBackup(Optional<Duration> jobTimeout) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }
        // Pairs with prepareForSnapshotBackup: same path prefix, ending in "complete".
        URI requestUrl = constructBaseUrl().pathSegment("maintenance")
                                          .pathSegment("snapshot-backup")
                                          .pathSegment("complete")
                                          .queryParams(queryParams)
                                          .build()
                                          .toUri();

        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType restoreSnapshotBackup(Optional<Duration> jobTimeout, Boolean noKeys) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }
        // A null noKeys is sent as the text "null".
        queryParams.add("noKeys", String.valueOf(noKeys));

        // Same prefix as prepare and complete, ending in "restore".
        URI requestUrl = constructBaseUrl().pathSegment("maintenance")
                                          .pathSegment("snapshot-backup")
                                          .pathSegment("restore")
                                          .queryParams(queryParams)
                                          .build()
                                          .toUri();

        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType generateReindexSearch(Optional<Duration> jobTimeout) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }
        // POST with only the optional timeout in the query and headers as the body.
        URI requestUrl = constructBaseUrl().pathSegment("reindex-search").queryParams(queryParams).build().toUri();

        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType resetSearchServer(Optional<Duration> jobTimeout) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }
        // Same shape as generateReindexSearch against "reset-searchserver".
        URI requestUrl = constructBaseUrl().pathSegment("reset-searchserver").queryParams(queryParams).build().toUri();

        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType validateResources(String siteId, Map<String, String> params, Optional<Duration> jobTimeout) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        queryParams.setAll(params);
        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }

        // siteId sits between "maintenance" and "validateresources". Example: "site1" gives
        // ".../maintenance/site1/validateresources".
        URI requestUrl = constructBaseUrl().pathSegment("maintenance", siteId, "validateresources").queryParams(queryParams).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    /**
     * Same streaming pattern as getZiplogs, writing the backup archive to writePath.
     */
    public void getBackup(int id, Path writePath) throws Exception {
        URI requestUrl = getBackupURI(id);
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        sendRequestAndGetResponseBody(requestUrl, HttpMethod.GET, request, () -> {
            try {
                // Creates or truncates writePath only once the server has answered, inside the
                // response extractor.
                return Files.newOutputStream(writePath);
            } catch (Exception e) {
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Public and still carrying the placeholder host, like getZiplogsURI.
     */
    public URI getBackupURI(int id) {
        // Uses path with a joined string instead of pathSegment; the result has the same shape.
        // Example: id 5 gives ".../backup/5".
        return constructBaseUrl().path("backup/" + Integer.toString(id)).build().toUri();
    }

    public AsyncJobType validateBackupRestoreBaseFilePath(Optional<Duration> jobTimeout) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        // The ifPresent form adds the timeout exactly as the isPresent checks elsewhere do.
        jobTimeout.ifPresent(d -> queryParams.add(JOB_TIMEOUT_PARAM, String.valueOf(d.getSeconds())));
        URI requestUrl = constructBaseUrl().pathSegment("validateBackupRestoreBaseFilePath").queryParams(queryParams).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType restore(Path path,
            Optional<Path> assetKeyPath,
            RestoreJobParam.RestoreConfig configOption,
            RestoreJobParam.RestoreTopology topoOption,
            RestoreJobParam.RestoreRestart restartOption,
            Boolean pgOnly,
            Boolean skipIdentityStoreVerification,
            Boolean noKeys,
            Boolean overrideDiskSpaceCheck,
            Optional<Duration> jobTimeout) {
        // This one map feeds both the query string and the multipart fields, so later additions
        // appear in both places.
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        // The restore options travel as query parameters. They are also copied into the multipart
        // body in buildResourceRequest below.
        queryParams.add("no-config", String.valueOf(configOption.isNoConfig()));
        // Each option object is read through its boolean accessor and sent as "true" or "false".
        queryParams.add("no-topology", String.valueOf(topoOption.isNoTopology()));
        queryParams.add("restart", String.valueOf(restartOption.isRestart()));
        // "uploaded=true" marks that the archive is in the request body. restoreLocalFile sends
        // false with a localFile path instead.
        queryParams.add("uploaded", Boolean.TRUE.toString());
        if (jobTimeout.isPresent()) {
            // Uses add rather than set; the map is new here, so there is still only one timeout
            // value.
            queryParams.add(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }
        if (assetKeyPath.isPresent()) {
            // Resolved against the client's working directory. The server then receives an
            // absolute path.
            queryParams.add("assetKeyFile", assetKeyPath.get().toAbsolutePath().toString());
        }
        // The Boolean flags pass through String.valueOf, so a null argument becomes "null".
        queryParams.add("pgOnly", String.valueOf(pgOnly));
        queryParams.add("skipIdentityStoreVerification", String.valueOf(skipIdentityStoreVerification));
        queryParams.add("noKeys", String.valueOf(noKeys));
        queryParams.add("overrideDiskSpaceCheck", String.valueOf(overrideDiskSpaceCheck));
        // Built after every option is added, so the URL holds the complete set.
        URI requestUrl = constructBaseUrl().pathSegment("restore").queryParams(queryParams).build().toUri();

        s_logger.debug("Restore request with file {}", path);
        // The file is read only when the multipart body is written, which the unbuffered request
        // factory streams.
        FileSystemResource fileSystemResource = new FileSystemResource(path.toFile());
        // The part name is just the last path element, so the server never sees the client's
        // directory layout in that field.
        HttpEntity<?> request = buildResourceRequest(fileSystemResource, path.getFileName().toString(), queryParams);
        // Returns the async restore job; the upload has finished when this call returns.
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType restoreLocalFile(Path path,
            Optional<Path> assetKeyPath,
            RestoreJobParam.RestoreConfig configOption,
            RestoreJobParam.RestoreTopology topoOption,
            RestoreJobParam.RestoreRestart restartOption,
            Boolean pgOnly,
            Boolean skipIdentityStoreVerification,
            Boolean noKeys,
            Boolean overrideDiskSpaceCheck,
            Optional<Duration> jobTimeout) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        queryParams.add("no-config", String.valueOf(configOption.isNoConfig()));
        queryParams.add("no-topology", String.valueOf(topoOption.isNoTopology()));
        queryParams.add("restart", String.valueOf(restartOption.isRestart()));
        // Tells the server that the archive is not in the body; the localFile parameter names it
        // instead.
        queryParams.add("uploaded", Boolean.FALSE.toString());
        if (jobTimeout.isPresent()) {
            queryParams.add(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }
        // Only the path is sent, no file body. The server reads the file from that location.
        queryParams.add("localFile", path.toAbsolutePath().toString());
        if (assetKeyPath.isPresent()) {
            queryParams.add("assetKeyFile", assetKeyPath.get().toAbsolutePath().toString());
        }

        queryParams.add("pgOnly", String.valueOf(pgOnly));
        queryParams.add("skipIdentityStoreVerification", String.valueOf(skipIdentityStoreVerification));
        queryParams.add("noKeys", String.valueOf(noKeys));
        queryParams.add("overrideDiskSpaceCheck", String.valueOf(overrideDiskSpaceCheck));
        // The same "restore" endpoint as the upload variant, told apart only by "uploaded" and
        // "localFile".
        URI requestUrl = constructBaseUrl().pathSegment("restore").queryParams(queryParams).build().toUri();

        s_logger.debug("Restore request with local file {}", path);
        // Plain JSON headers and no body, since no file content is sent.
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType restoreFixedFile(String fileName,
            Optional<String> assetKeyFileName,
            RestoreJobParam.RestoreConfig configOption,
            RestoreJobParam.RestoreTopology topoOption,
            RestoreJobParam.RestoreRestart restartOption,
            Boolean pgOnly,
            Boolean skipIdentityStoreVerification,
            Boolean noKeys,
            Boolean overrideDiskSpaceCheck,
            Optional<Duration> jobTimeout) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        // Same option encoding as restore and restoreLocalFile, but sent to a separate
        // "restoreFixedFile" endpoint with no "uploaded" flag.
        queryParams.add("no-config", String.valueOf(configOption.isNoConfig()));
        queryParams.add("no-topology", String.valueOf(topoOption.isNoTopology()));
        queryParams.add("restart", String.valueOf(restartOption.isRestart()));
        if (jobTimeout.isPresent()) {
            queryParams.add(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }
        // fixedFile is passed as given, without making it absolute, unlike restoreLocalFile.
        queryParams.add("fixedFile", fileName);
        if (assetKeyFileName.isPresent()) {
            // The asset key name is also sent as given, not made absolute.
            queryParams.add("assetKeyFile", assetKeyFileName.get());
        }

        queryParams.add("pgOnly", String.valueOf(pgOnly));
        queryParams.add("skipIdentityStoreVerification", String.valueOf(skipIdentityStoreVerification));
        queryParams.add("noKeys", String.valueOf(noKeys));
        queryParams.add("overrideDiskSpaceCheck", String.valueOf(overrideDiskSpaceCheck));
        // "restoreFixedFile" differs from the "restore" endpoint used by the two path-based
        // variants.
        URI requestUrl = constructBaseUrl().pathSegment("restoreFixedFile").queryParams(queryParams).build().toUri();

        s_logger.debug("Restore request with fixed file {}", fileName);
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    /**
     * The deployment parameters go in the JSON body; only the optional timeout is in the query.
     */
    public AsyncJobType deployments(DeploymentsJobParam deploymentsJobParam, Optional<Duration> jobTimeout) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }
        URI requestUrl = constructBaseUrl().pathSegment("deployments").queryParams(queryParams).build().toUri();
        TsmRequest tsmRequest = new TsmRequest();

        tsmRequest.setDeployment(deploymentsJobParam);
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        // Returns the async job that carries out the deployment.
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    /**
     * DELETE on the same URL that enableGatewayExternalSSL posts to.
     */
    public void disableGatewaySSL() {
        URI requestUrl = constructBaseUrl().pathSegment("security")
                                          .pathSegment("gateway-external-ssl")
                                          .build()
                                          .toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        sendRequest(requestUrl, HttpMethod.DELETE, request);
    }

    public void enableGatewayExternalSSL(final FileSystemResource certFile,
                                         final FileSystemResource keyFile,
                                         final Optional<FileSystemResource> chainFile,
                                         final Optional<String> protocols,
                                         final Optional<String> passphrase) {
        // Example: ".../security/gateway-external-ssl" is shared by the enable and disable calls.
        URI requestUrl = constructBaseUrl().pathSegment("security")
                                          .pathSegment("gateway-external-ssl")
                                          .build()
                                          .toUri();

        MultiValueMap<String, Object> requestParams = new LinkedMultiValueMap<>();
        // A FileSystemResource part is sent as file content under its own file name by the form
        // converter.
        requestParams.add("certFile", certFile);
        requestParams.add("keyFile", keyFile);
        // Optional parts are added only when present, so the server sees their absence rather than
        // empty values.
        chainFile.ifPresent(f -> requestParams.add("chainFile", f));
        protocols.ifPresent(p -> requestParams.add("protocols", p));
        passphrase.ifPresent(p -> requestParams.add("passphrase", p));

        HttpHeaders headers = constructRequestHeaders();
        // Overrides the JSON content type from constructRequestHeaders, so the form converter
        // writes a multipart body.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        HttpEntity<?> request = new HttpEntity<>(requestParams, headers);
        // The answer is discarded; failures surface as exceptions.
        sendRequest(requestUrl, HttpMethod.POST, request);
    }

    public void disableMaestroRServeSSL() {
        // DELETE on the URL that enableMaestroRServeSSL posts to.
        URI requestUrl = constructBaseUrl().pathSegment("security")
                                          .pathSegment("maestro-rserve-ssl")
                                          .build()
                                          .toUri();

        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        sendRequest(requestUrl, HttpMethod.DELETE, request);
    }

    public void enableMaestroRServeSSL(
            final Optional<FileSystemResource> certFile,
            final String rserveConnectionType,
            final String rserveHost,
            final String rservePort,
            final Optional<String> rserveUsername,
            final Optional<String> rservePassword,
            final Optional<String> rserveConnectTimeoutMs,
            final Optional<String> scriptDisabled) {
        URI requestUrl = constructBaseUrl().pathSegment("security")
                                           .pathSegment("maestro-rserve-ssl")
                                           .build()
                                           .toUri();

        MultiValueMap<String, Object> requestParams = new LinkedMultiValueMap<>();
        // The certificate part is optional here, unlike the gateway call, where the certificate
        // and key are required.
        certFile.ifPresent(p -> requestParams.add("certFile", p));
        // Connection type, host and port are always added as plain text form fields.
        requestParams.add("rserveConnectionType", rserveConnectionType);
        requestParams.add("rserveHost", rserveHost);
        requestParams.add("rservePort", rservePort);
        rserveUsername.ifPresent(p -> requestParams.add("rserveUsername", p));
        rservePassword.ifPresent(p -> requestParams.add("rservePassword", p));
        // Sent under the name "connectTimeoutMs", not a name with the "rserve" prefix like the
        // other fields.
        rserveConnectTimeoutMs.ifPresent(p -> requestParams.add("connectTimeoutMs", p));
        scriptDisabled.ifPresent(p -> requestParams.add("scriptDisabled", p));

        HttpHeaders headers = constructRequestHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        HttpEntity<?> request = new HttpEntity<>(requestParams, headers);
        sendRequest(requestUrl, HttpMethod.POST, request);
    }

    public void disableMaestroTabpySSL() {
        // DELETE on the URL that enableMaestroTabpySSL posts to.
        URI requestUrl = constructBaseUrl().pathSegment("security")
                                           .pathSegment("maestro-tabpy-ssl")
                                           .build()
                                           .toUri();

        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        sendRequest(requestUrl, HttpMethod.DELETE, request);
    }

    public void enableMaestroTabpySSL(
            final Optional<FileSystemResource> certFile,
            final String tabpyConnectionType,
            final String tabpyHost,
            final String tabpyPort,
            final Optional<String> tabpyUsername,
            final Optional<String> tabpyPassword,
            final Optional<String> tabpyConnectTimeoutMs,
            final Optional<String> scriptDisabled) {
        URI requestUrl = constructBaseUrl().pathSegment("security")
                                           .pathSegment("maestro-tabpy-ssl")
                                           .build()
                                           .toUri();

        MultiValueMap<String, Object> requestParams = new LinkedMultiValueMap<>();
        certFile.ifPresent(p -> requestParams.add("certFile", p));
        // Same form layout as the RServe call, with tabpy-prefixed field names.
        requestParams.add("tabpyConnectionType", tabpyConnectionType);
        requestParams.add("tabpyHost", tabpyHost);
        requestParams.add("tabpyPort", tabpyPort);
        tabpyUsername.ifPresent(p -> requestParams.add("tabpyUsername", p));
        tabpyPassword.ifPresent(p -> requestParams.add("tabpyPassword", p));
        // Also sent as "connectTimeoutMs", the same field name the RServe call uses.
        tabpyConnectTimeoutMs.ifPresent(p -> requestParams.add("connectTimeoutMs", p));
        scriptDisabled.ifPresent(p -> requestParams.add("scriptDisabled", p));

        HttpHeaders headers = constructRequestHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        HttpEntity<?> request = new HttpEntity<>(requestParams, headers);
        sendRequest(requestUrl, HttpMethod.POST, request);
    }

    /**
     * Used by the offline license upload calls; the bytes are wrapped so the form converter sends
     * them as a file part.
     */
    public HttpEntity<?> buildFileContentRequest(byte[] fileContentAsByteArray, String fileName) {
        // getFilename is overridden because a ByteArrayResource has no file name of its own. The
        // multipart part then carries fileName as its filename.
        ByteArrayResource fileContentByteArrayResource = new ByteArrayResource(fileContentAsByteArray) {
            @Override
            public String getFilename() {
                return fileName;
            }
        };
        // No extra parameters are needed for this upload.
        return buildResourceRequest(fileContentByteArrayResource, fileName, new LinkedMultiValueMap<String, List<String>>());
    }

    public HttpEntity<?> buildFileContentRequest(Map<String, Map<String, byte[]>> multipleFileContentAsByteArray) {
        // Object-valued map, so one body can mix byte resources and plain strings.
        MultiValueMap<String, Object> attachmentParts = new LinkedMultiValueMap<>();

        // Iteration order follows the maps given. The server sees parts in that order.
        for (Map.Entry<String, Map<String, byte[]>> configKeyFile : multipleFileContentAsByteArray.entrySet()) {
            String configKey = configKeyFile.getKey();
            for (Map.Entry<String, byte[]> configKeyEntry : configKeyFile.getValue().entrySet()) {
                String fileName = configKeyEntry.getKey();
                byte[] fileContentAsByteArray = configKeyEntry.getValue();
                ByteArrayResource fileContentByteArrayResource = new ByteArrayResource(fileContentAsByteArray) {
                    @Override
                    public String getFilename() {
                        // Returns the original map key, so the part's file name keeps its case
                        // while the "name" field is lower-cased.
                        return configKeyEntry.getKey();
                    }
                };
                // "files" and "name" are added in pairs, so the i-th name belongs to the i-th
                // file. Names are lower-cased.
                attachmentParts.add("files", fileContentByteArrayResource);
                attachmentParts.add("name", fileName.toLowerCase());
            }
            // One configKeys entry per outer map entry, added after that key's files.
            attachmentParts.add("configKeys", configKey);
        }

        HttpHeaders headers = constructRequestHeaders();
        // The JSON content type from constructRequestHeaders is replaced so the form converter
        // writes the multipart body.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return new HttpEntity<>(attachmentParts, headers);
    }

    public AsyncJobType exportSite(String sitename, Map<String, String> params, Optional<Duration> jobTimeout, Optional<Path> encryptionKeyFilePath) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        queryParams.setAll(params);
        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }
        // sitename is a path segment. Example: "sales" gives ".../sites/sales/export".
        URI requestUrl = constructBaseUrl().pathSegment("sites", sitename, "export").queryParams(queryParams).build().toUri();
        HttpHeaders headers = constructRequestHeaders();

        // Sent even without a key, as an empty TsmRequest body.
        TsmRequest tsmRequest = new TsmRequest();
        if (encryptionKeyFilePath.isPresent()) {
            // The key is read and checked before the request is built. A malformed key file stops
            // the export without any network call.
            String key = getAndValidateKey(encryptionKeyFilePath.get());
            RemoteStorageEncryptionInfoType encryptionInfo = new RemoteStorageEncryptionInfoType();
            // setKey returns the same info object, which is attached to the request in one line.
            tsmRequest.setRemoteStorageEncryptionInfo(encryptionInfo.setKey(key));
        }

        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, headers);
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType importSite(String sitename, Map<String, String> params, Optional<Duration> jobTimeout, Optional<Path> encryptionKeyFilePath) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        queryParams.setAll(params);
        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }

        // Same layout as exportSite, ending in "import" and with the same optional key handling.
        URI requestUrl = constructBaseUrl().pathSegment("sites", sitename, "import").queryParams(queryParams).build().toUri();
        HttpHeaders headers = constructRequestHeaders();

        TsmRequest tsmRequest = new TsmRequest();
        if (encryptionKeyFilePath.isPresent()) {
            // Validated by the same rules as export, so a key file that export accepts is also
            // accepted here.
            String key = getAndValidateKey(encryptionKeyFilePath.get());
            RemoteStorageEncryptionInfoType encryptionInfo = new RemoteStorageEncryptionInfoType();
            tsmRequest.setRemoteStorageEncryptionInfo(encryptionInfo.setKey(key));
        }

        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, headers);
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    /**
     * Retrieves the encryption key from the given file path, validating whether or not it is in a valid length.
     * <p>
     *  The provided keyFilePath must contain a single Base64 encoded 32 byte key (44 characters), with
     *  surrounding spaces and new lines trimmed when validating.
     *
     * @param keyFilePath The keyFilePath of the encryption key.
     * @return The key in String form.
     */
    @VisibleForTesting
    String getAndValidateKey(Path keyFilePath) {
        byte[] bytes;
        try {
            // Reads the whole file into memory; a missing or unreadable file becomes a localized
            // ReportableException.
            bytes = Files.readAllBytes(keyFilePath);
        } catch (IOException e) {
            throw new ReportableException(m_loc.getString("error.serverapi.key_could_not_be_read_from_file"), e);
        }
        // Decoded with the platform default charset. Leading and trailing whitespace, including a
        // final newline, is removed before the length check.
        String key = new String(bytes).trim();

        // The value must both pass the Base64 character check and be exactly 44 characters. A
        // valid 16-byte key (24 characters) is rejected.
        if (!Base64.isBase64(key) || key.length() != THIRTY_TWO_BYTES_IN_BASE64) {
            throw new ReportableException(m_loc.getString("error.serverapi.malformed_encryption_key"),
                    new IllegalArgumentException());
        }

        // Returns the trimmed text, so a trailing newline from the file never reaches the server.
        return key;
    }

    public AsyncJobType importVerifiedSite(String sitename, Map<String, String> params, Optional<Duration> jobTimeout) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        queryParams.setAll(params);
        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }

        // Same shape as importSite, ending in "importverified", with no request body beyond
        // headers.
        URI requestUrl = constructBaseUrl().pathSegment("sites", sitename, "importverified").queryParams(queryParams).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType unlockSite(String sitename, Map<String, String> params, Optional<Duration> jobTimeout) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        queryParams.setAll(params);
        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }

        // Same shape again, ending in "unlock".
        URI requestUrl = constructBaseUrl().pathSegment("sites", sitename, "unlock").queryParams(queryParams).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public HttpEntity<?> buildResourceRequest(Resource fileSystemResource, String fileName, MultiValueMap<String, ?> extraNamedParams ) {
        // Order of insertion is the order of parts in the multipart body.
        MultiValueMap<String, Object> uploadParts = new LinkedMultiValueMap<>();
        // Both fields start as the file name; restore's extra parameters do not use these names,
        // so they stay as set.
        uploadParts.add("name", fileName);
        uploadParts.add("filename", fileName);
        // put() replaces rather than appends. An extra parameter named "name" or "filename"
        // overwrites the value set above.
        for (String k: extraNamedParams.keySet()) {
            // Each key's value list is copied into a new list. Example: restore's "no-config"
            // entry becomes a no-config form field next to the file.
            uploadParts.put(k, extraNamedParams.get(k).stream().collect(Collectors.toList()));
        }
        // The file part is added last, after all descriptive fields.
        uploadParts.add("file", fileSystemResource);

        HttpHeaders headers = constructRequestHeaders();
        // Multipart type replaces JSON so the form converter writes this body.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return new HttpEntity<>(uploadParts, headers);
    }

    public AsyncJobType setRepositoryAccess(String unlockerUser, String password, Optional<Duration> jobTimeout) {
        // The user name is a path segment. Example: "reader" gives
        // ".../repository/externalUsers/reader".
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("repository", "externalUsers", unlockerUser);
        if (jobTimeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, jobTimeout.get().getSeconds());
        }
        TsmRequest tsmRequest = new TsmRequest();
        ExternalRepositoryPasswordType pw = new ExternalRepositoryPasswordType();
        // The password travels only in the JSON body, never in the URL.
        pw.setPassword(password);

        tsmRequest.setExternalRepositoryPassword(pw);
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        // PUT on the user URL; deleteRepositoryAccess sends DELETE to the same URL.
        return sendRequest(urlBuilder.build().toUri(), HttpMethod.PUT, request).getAsyncJob();
    }

    public AsyncJobType deleteRepositoryAccess(String unlockerUser, Optional<Duration> jobTimeout) {
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("repository", "externalUsers", unlockerUser);
        if (jobTimeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, jobTimeout.get().getSeconds());
        }
        // An empty TsmRequest is sent as the body with the DELETE.
        HttpEntity<TsmRequest> request = new HttpEntity<>(new TsmRequest(), constructRequestHeaders());

        return sendRequest(urlBuilder.build().toUri(), HttpMethod.DELETE, request).getAsyncJob();
    }

    public void customizeLogo(byte[] toByteArray, String fileName, String contentType) {

        // Example: fileName "logo.png" gives
        // ".../configurations/pending/entities/customization/logos/logo.png".
        URI requestUrl = constructBaseUrl()
                .pathSegment("configurations", "pending", "entities/customization/logos", fileName).build().toUri();

        // Built by hand instead of through constructRequestHeaders because the content type comes
        // from the caller.
        HttpHeaders headers = new HttpHeaders();
        // The caller's content type is used as the body type instead of JSON. Converter selection
        // above therefore depends on that value.
        headers.setContentType(MediaType.valueOf(contentType));
        // Accept and language match the other calls, so responses and errors are still read as
        // JSON.
        headers.setAccept(Collections.singletonList(S_ACCEPT));
        headers.set("Accept-Language", S_LANGUAGE);

        new ByteArrayResource(toByteArray);

        // For a non-JSON type such as image/png, the JSON converter does not apply and the
        // byte-array converter writes the bytes as they are.
        HttpEntity<?> request = new HttpEntity<Object>(toByteArray, headers);

        sendRequest(requestUrl, HttpMethod.PUT, request);

    }

    public AsyncJobType regenerateInternalTokens(Optional<Duration> jobTimeout) {
        // Example: ".../security/regenerate-internal-tokens", optionally with a timeout.
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("security", "regenerate-internal-tokens");
        if (jobTimeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, jobTimeout.get().getSeconds());
        }
        HttpEntity<TsmRequest> request = new HttpEntity<>(new TsmRequest(), constructRequestHeaders());
        return sendRequest(urlBuilder.build().toUri(), HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType setKmsMode(String targetMode, Optional<String> awsCmk, Optional<String> awsRegion, Optional<String> azureKeyVault, Optional<String> azureKeyName, Optional<Duration> jobTimeout) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        // The target mode is always sent; the provider-specific values are added only when
        // present.
        queryParams.add("targetMode", targetMode);

        if (awsCmk.isPresent()) {
            // The key identifier is sent under the name "awsCmkArn".
            queryParams.add("awsCmkArn", awsCmk.get());
        }
        if (awsRegion.isPresent()) {
            queryParams.add("awsRegion", awsRegion.get());
        }
        if (azureKeyVault.isPresent()) {
            queryParams.add("azureKeyVault", azureKeyVault.get());
        }
        if (azureKeyName.isPresent()) {
            queryParams.add("azureKeyName", azureKeyName.get());
        }
        if (jobTimeout.isPresent()) {
            queryParams.add(JOB_TIMEOUT_PARAM, Long.toString(jobTimeout.get().getSeconds()));
        }

        // Example: target mode "aws" with a region gives
        // "security/kms/mode?targetMode=aws&awsRegion=...".
        URI requestUrl = constructBaseUrl().pathSegment("security", "kms", "mode").queryParams(queryParams).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public ExternalUserType verifyIdentityStoreUserMapping(String searchString) {
        s_logger.debug("Identity Store user mappings validation request sent");
        // The search string goes in the query as "search-string", after a path segment that holds
        // slashes itself.
        UriComponentsBuilder builder = constructBaseUrl().pathSegment(
                "configurations", "pending", "entities/identity/verify-user-mappings").queryParam("search-string", searchString);
        URI requestUrl = builder.build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        // Only the external user field is returned.
        return sendRequest(requestUrl, HttpMethod.GET, request).getExternalUser();
    }

    public ExternalGroupType verifyIdentityStoreGroupMapping(String searchString) {
        s_logger.debug("Identity Store user mappings validation request sent");
        // Same layout as the user check, against "verify-group-mappings".
        UriComponentsBuilder builder = constructBaseUrl().pathSegment(
                "configurations", "pending", "entities/identity/verify-group-mappings").queryParam("search-string", searchString);
        URI requestUrl = builder.build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        // Only the external group field is returned.
        return sendRequest(requestUrl, HttpMethod.GET, request).getExternalGroup();
    }

    public void samlExportMetadata(Path outputFilePath) {
        // The response body is streamed to outputFilePath rather than parsed as JSON.
        UriComponentsBuilder builder = constructBaseUrl().pathSegment(
                "configurations", "pending", "entities/saml/export-metadata");
        URI requestUrl = builder.build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        sendRequestAndGetResponseBody(requestUrl, HttpMethod.GET, request, () -> {
            try {
                // Creates or truncates the file only after the server answers, inside the response
                // extractor.
                return Files.newOutputStream(outputFilePath);
            } catch (Exception e) {
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            }
        });
    }

    public TsmResponse uploadConfigurationFiles(Map<String, Map<String, byte[]>> filesToBeUploaded, String configKey) {
        // configKey is the last path segment; the outer map keys also travel as configKeys parts
        // in the body.
        UriComponentsBuilder builder = constructBaseUrl().pathSegment("configurations", "pending", "file/upload", configKey);
        URI requestUrl = builder.build().toUri();
        // Multipart body from the map overload of buildFileContentRequest.
        HttpEntity<?> request = buildFileContentRequest(filesToBeUploaded);
        // Logs only the outer keys, never file names or contents.
        s_logger.debug("Sending upload config file request for {} ", filesToBeUploaded.keySet());

        return sendRequest(requestUrl, HttpMethod.POST, request);
    }

    public String getRequestedTopologyVersion() {
        // Reads the requested topology version string; setRequestedTopologyVersion writes the same
        // URL with PUT.
        UriComponentsBuilder builder = constructBaseUrl().pathSegment("topologies", "requested", "version");
        URI requestUrl = builder.build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.GET, request).getVersion();
    }

    public String getRequestedConfigurationVersion() {
        // Reads the requested configuration version; setRequestedConfigurationVersion writes the
        // same URL with PUT.
        UriComponentsBuilder builder = constructBaseUrl().pathSegment("configurations", "requested", "version");
        URI requestUrl = builder.build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.GET, request).getVersion();
    }

    public AsyncJobType cleanup(Map<String, String> params, Optional<Duration> jobTimeout) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        // Caller params come first; the timeout, when given, replaces any jobTimeoutSeconds among
        // them.
        queryParams.setAll(params);
        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }

        URI requestUrl = constructBaseUrl().pathSegment("cleanup").queryParams(queryParams).build().toUri();

        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType enableMetadataServices(boolean useSiteWideScope, Optional<Duration> jobTimeout) {
        // useSiteWideScope is always sent as true or false.
        UriComponentsBuilder urlBuilder = constructBaseUrl().path("metadata-services/enable")
                .queryParam("useSiteWideScope", useSiteWideScope);
        if (jobTimeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, jobTimeout.get().getSeconds());
        }
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(urlBuilder.build().toUri(), HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType disableMetadataServices(Optional<Duration> jobTimeout) {
        // Mirrors enableMetadataServices without the scope flag.
        UriComponentsBuilder urlBuilder = constructBaseUrl().path("metadata-services/disable");
        if (jobTimeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, jobTimeout.get().getSeconds());
        }
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(urlBuilder.build().toUri(), HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType metadataServicesGetStatus(Optional<Duration> jobTimeout) {
        // Status is fetched with POST and returns an async job, not the status itself.
        UriComponentsBuilder urlBuilder = constructBaseUrl().path("metadata-services/status");
        if (jobTimeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, jobTimeout.get().getSeconds());
        }
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(urlBuilder.build().toUri(), HttpMethod.POST, request).getAsyncJob();
    }

    public ExternalServiceListType getConfiguredExternalServices() {
        // Two pathSegment calls give ".../topology/externalservices".
        URI requestUrl = constructBaseUrl().pathSegment("topology").pathSegment("externalservices").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request).getExternalServiceList();
    }

    public ExternalRepositoryValidationResultType validateExternalRepositorySettings(ExternalRepositorySettingsType externalRepositorySettingsType) {
        // Checks settings without enabling anything; the caller reads the validation result.
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("topology").pathSegment("externalservices").pathSegment("repository").pathSegment("validatesettings");
        URI requestUrl = urlBuilder.build().toUri();
        TsmRequest tsmRequest = new TsmRequest();
        tsmRequest.setExternalRepositorySettingsType(externalRepositorySettingsType);
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        TsmResponse response = sendRequest(requestUrl, HttpMethod.POST, request);
        return response.getExternalRepositoryValidationResult();
    }

    public AsyncJobType enableExternalRepository(ExternalRepositorySettingsType setupSettings, Optional<Duration> timeout) {
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("topology").pathSegment("externalservices").pathSegment("repository").pathSegment("enable");
        if (timeout.isPresent()) {
            // The timeout argument here is named timeout but is sent under the same
            // jobTimeoutSeconds name.
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, timeout.get().getSeconds());
        }
        URI requestUrl = urlBuilder.build().toUri();
        TsmRequest tsmRequest = new TsmRequest();
        tsmRequest.setExternalRepositorySettingsType(setupSettings);
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public TsmResponse updateExternalRepository(ExternalRepositorySettingsType setupSettings, boolean ignoreVersion) {
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("topology").pathSegment("externalservices").pathSegment("repository").pathSegment("update");
        // ignoreVersion is always sent as true or false.
        urlBuilder = urlBuilder.queryParam("ignoreVersion", ignoreVersion);
        URI requestUrl = urlBuilder.build().toUri();
        TsmRequest tsmRequest = new TsmRequest();
        tsmRequest.setExternalRepositorySettingsType(setupSettings);
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        // PUT returns the full response rather than an async job.
        return sendRequest(requestUrl, HttpMethod.PUT, request);
    }

    public TsmResponse updateExternalRepositorySSLSetting(ExternalRepositorySettingsType setupSettings) {
        // Same settings body as update, sent to the "ssl" path with PUT.
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("topology").pathSegment("externalservices").pathSegment("repository").pathSegment("ssl");
        URI requestUrl = urlBuilder.build().toUri();
        TsmRequest tsmRequest = new TsmRequest();
        tsmRequest.setExternalRepositorySettingsType(setupSettings);
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.PUT, request);
    }

    public AsyncJobType disableExternalRepository(String remoteAddress, Optional<Duration> timeout) {
        // The remoteAddress argument is sent as the newPgsqlNodeId query parameter.
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("topology").pathSegment("externalservices").pathSegment("repository").pathSegment("disable").queryParam("newPgsqlNodeId", remoteAddress);
        if (timeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, timeout.get().getSeconds());
        }
        URI requestUrl = urlBuilder.build().toUri();
        TsmRequest tsmRequest = new TsmRequest();
        // The body is an empty TsmRequest; everything the server needs is in the query.
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType enableExternalStorage(String remoteAddress, Optional<Duration> timeout) {
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("topology").pathSegment("externalservices").pathSegment("storage").pathSegment("enable")
                .queryParam("networkSharePath", remoteAddress);
        if (timeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, timeout.get().getSeconds());
        }
        URI requestUrl = urlBuilder.build().toUri();
        TsmRequest tsmRequest = new TsmRequest();
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType disableExternalStorage(String filestoreNodes, Optional<Duration> timeout) {
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("topology").pathSegment("externalservices").pathSegment("storage").pathSegment("disable")
                .queryParam("targetFilestoreNodes", filestoreNodes);
        if (timeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, timeout.get().getSeconds());
        }
        URI requestUrl = urlBuilder.build().toUri();
        TsmRequest tsmRequest = new TsmRequest();
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType disableIndependentGateway(Optional<Duration> timeout) {
        // Disables with an empty body and an optional timeout only.
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("topology").pathSegment("externalservices").pathSegment("standalonegateway").pathSegment("disable");
        if (timeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, timeout.get().getSeconds());
        }
        URI requestUrl = urlBuilder.build().toUri();
        TsmRequest tsmRequest = new TsmRequest();
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType switchExternalStorageShare(String networkSharePath, Optional<Duration> timeout) {
        // Same networkSharePath parameter as enableExternalStorage, against "switch-share".
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("topology").pathSegment("externalservices").pathSegment("storage").pathSegment("switch-share").queryParam("networkSharePath", networkSharePath);
        if (timeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, timeout.get().getSeconds());
        }
        URI requestUrl = urlBuilder.build().toUri();
        TsmRequest tsmRequest = new TsmRequest();
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType enableStandaloneGateway(StandaloneGatewayGroupType standaloneGatewayGroupType, Optional<Duration> timeout) {
        // Example: ".../topology/externalservices/standalonegateway/enable".
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("topology").pathSegment("externalservices").pathSegment("standalonegateway").pathSegment("enable");
        if (timeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, timeout.get().getSeconds());
        }
        URI requestUrl = urlBuilder.build().toUri();
        try {
            // Logs the full group at info level before sending. A serialization failure is only
            // logged and does not stop the request.
            s_logger.info("StandaloneGatewayGroup: {}", s_mapper.writeValueAsString(standaloneGatewayGroupType));
        } catch (JsonProcessingException e) {
            s_logger.error("Encountered a problem writing the group as a json string.", e);
        }
        TsmRequest tsmRequest = new TsmRequest();
        tsmRequest.setStandaloneGatewayGroup(standaloneGatewayGroupType);
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType updateIndependentGateways(StandaloneGatewayGroupType standaloneGatewayGroupType, Optional<Duration> timeout) {
        // Same logging and body as enableStandaloneGateway, posted to "update".
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("topology").pathSegment("externalservices").pathSegment("standalonegateway").pathSegment("update");
        if (timeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, timeout.get().getSeconds());
        }
        URI requestUrl = urlBuilder.build().toUri();
        try {
            // Logs the whole group at info level with the shared mapper; a failure there does not
            // stop the request.
            s_logger.info("StandaloneGatewayGroup: {}", s_mapper.writeValueAsString(standaloneGatewayGroupType));
        } catch (JsonProcessingException e) {
            s_logger.error("Encountered a problem writing the group as a json string.", e);
        }
        TsmRequest tsmRequest = new TsmRequest();
        tsmRequest.setStandaloneGatewayGroup(standaloneGatewayGroupType);
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public KeyManagementDataType getKMSData() {
        // Two segments give ".../security/kms".
        URI requestUrl = constructBaseUrl().pathSegment("security").pathSegment("kms").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request).getKeyManagementData();
    }

    public KeyManagementDataType getKMSDataVerbose() {
        // Same URL as getKMSData with verboseOutput=true added.
        URI requestUrl = constructBaseUrl().pathSegment("security").pathSegment("kms").queryParam("verboseOutput", "true").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.GET, request).getKeyManagementData();
    }

    public void addCustomCert(final FileSystemResource certFile) {
        URI requestUrl = constructBaseUrl().pathSegment("security")
                                          .pathSegment("custom-cert")
                                          .build()
                                          .toUri();

        MultiValueMap<String, Object> requestParams = new LinkedMultiValueMap<>();
        // The certificate file is the only form part.
        requestParams.add("certFile", certFile);

        HttpHeaders headers = constructRequestHeaders();
        // Multipart replaces JSON so the form converter writes the file part.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        HttpEntity<?> request = new HttpEntity<>(requestParams, headers);
        sendRequest(requestUrl, HttpMethod.POST, request);
    }

    public void deleteCustomCert() {
        // DELETE on the same "custom-cert" URL that addCustomCert posts to.
        URI requestUrl = constructBaseUrl().pathSegment("security")
                                          .pathSegment("custom-cert")
                                          .build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        sendRequest(requestUrl, HttpMethod.DELETE, request);
    }

    public CustomCertificateInfoType getCustomCertInfo() {
        // Summary lives one level below the "custom-cert" URL.
        URI requestUrl = constructBaseUrl().pathSegment("security")
                                           .pathSegment("custom-cert")
                                           .pathSegment("summary")
                                           .build()
                                           .toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request).getCustomCertificateInfoType();
    }

    public EmailStatusType runEmailTest() {
        // A GET triggers the test; the returned status reports the outcome.
        URI requestUrl = constructBaseUrl().pathSegment("email").pathSegment("test").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        TsmResponse response = sendRequest(requestUrl, HttpMethod.GET, request);
        return response.getEmailStatusType();
    }

    public AsyncJobType preflightChecks(Set<String> checks, Set<String> nodes, boolean verboseFlag, PreflightCheckRunParameters parameters, boolean remotePortCheck, Optional<Duration> jobTimeout) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();
        PreflightCheckParametersType preflightCheckParametersType = new PreflightCheckParametersType();

        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }

        // A null or empty set leaves the field unset, which differs from sending an empty set.
        if (checks != null && checks.size() > 0) {
            preflightCheckParametersType.setChecksToRun(checks);
        }

        if (nodes != null && nodes.size() > 0) {
            preflightCheckParametersType.setNodes(nodes);
        }

        preflightCheckParametersType.setVerbose(verboseFlag);
        // The run parameters are attached as given, including null.
        preflightCheckParametersType.setParameters(parameters);
        // Verbose and remote port flags are always set, unlike checks and nodes.
        preflightCheckParametersType.setRemotePortCheck(remotePortCheck);

        TsmRequest tsmRequest = new TsmRequest();
        tsmRequest.setPreflightCheckParameters(preflightCheckParametersType);

        // Only the timeout goes in the query; all check options travel in the body.
        URI requestUrl = constructBaseUrl().pathSegment("preflight-check").queryParams(queryParams).build().toUri();

        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public TsmResponse getHotConfigurationKeys() {
        // Headers-only GET returning the full response for the caller to read.
        URI requestUrl = constructBaseUrl().pathSegment("configurations", "hot-configuration-keys").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.GET, request);
    }

    public ScheduleJobType generateBackupFixedFileSchedule(Map<String, String> options, Path writePath, ScheduleInfoType scheduleInfoType) {
        // This mutates the caller's map; writePath stays in it after the call.
        options.put("writePath", writePath.toString());
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        queryParams.setAll(options);

        TsmRequest tsmRequest = new TsmRequest();
        tsmRequest.setScheduleInfo(scheduleInfoType);

        // Same "backupFixedFile" path as generateBackupFixedFile, but with a schedule body and no
        // timeout.
        URI requestUrl = constructBaseUrl().pathSegment("backupFixedFile").queryParams(queryParams).build().toUri();

        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        // Returns the schedule job created, not an async job.
        return sendRequest(requestUrl, HttpMethod.POST, request).getScheduleJobType();
    }

    public void updateSchedule(String jobId, ScheduleInfoType scheduleInfoType) {
        TsmRequest tsmRequest = new TsmRequest();
        tsmRequest.setScheduleInfo(scheduleInfoType);
        // Example: jobId "7" gives ".../schedules/7/update".
        URI requestUrl = constructBaseUrl().pathSegment("schedules", jobId, "update").build().toUri();
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        // The answer is discarded; failures surface as exceptions.
        sendRequest(requestUrl, HttpMethod.POST, request);
    }

    public AuthorizeCredentialMigrationType authorizeCredentialMigration(AuthorizeCredentialMigrationType authorizeCredentialMigrationType) {
        // A single segment holding a slash, giving
        // ".../content-migration/authorizeCredentialMigration".
        URI requestUrl = constructBaseUrl().pathSegment("content-migration/authorizeCredentialMigration").build().toUri();
        TsmRequest tsmRequest = new TsmRequest();
        tsmRequest.setAuthorizeCredentialMigrationType(authorizeCredentialMigrationType);
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        // Returns the migration object as the server sent it back.
        return sendRequest(requestUrl, HttpMethod.POST, request).getAuthorizeCredentialMigrationType();
    }

    public CancelCredentialMigrationsType cancelCredentialMigrations(CancelCredentialMigrationsType cancelCredentialMigrationsType) {
        // Same layout as authorizeCredentialMigration, ending in "cancelCredentialMigrations".
        URI requestUrl = constructBaseUrl().pathSegment("content-migration/cancelCredentialMigrations").build().toUri();
        TsmRequest tsmRequest = new TsmRequest();
        tsmRequest.setCancelCredentialMigrationsType(cancelCredentialMigrationsType);
        HttpEntity<TsmRequest> request = new HttpEntity<>(tsmRequest, constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.POST, request).getCancelCredentialMigrationsType();
    }

    public List<ScheduleJobType> getSchedules(String version) {
        // Passes an empty map, so no query string is added.
        return getSchedules(version, new HashMap<>());
    }

    public List<ScheduleJobType> getSchedules(String version, Map<String, String> params) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        queryParams.setAll(params);
        // version is a path segment. Example: "pending" gives ".../schedules/pending".
        URI requestUrl = constructBaseUrl().pathSegment("schedules", version).queryParams(queryParams).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.GET, request).getScheduleJobs();
    }

    public ScheduleJobType getSchedule(String version, String jobId) {
        // Example: version "requested" and jobId "3" give ".../schedules/requested/3".
        URI requestUrl = constructBaseUrl().pathSegment("schedules", version, jobId).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.GET, request).getScheduleJobType();
    }

    public Map<Integer, ScheduleJobType> getSchedulesDiff(String fromVersion, String toVersion) {
        URI requestUrl = constructBaseUrl().pathSegment("schedules", fromVersion, "diff", toVersion).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        // The diff is keyed by integer, as the response field provides it.
        return sendRequest(requestUrl, HttpMethod.GET, request).getScheduleJobDiff();
    }

    public void promoteSchedules() {
        // POST with headers only, mirroring the configuration and topology promotions.
        URI requestUrl = constructBaseUrl().pathSegment("schedules", "promote").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        sendRequest(requestUrl, HttpMethod.POST, request);
    }

    public void revertSchedules() {
        // POST with headers only; revertSchedules and promoteSchedules differ only in the last
        // path segment.
        URI requestUrl = constructBaseUrl().pathSegment("schedules", "revert").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        sendRequest(requestUrl, HttpMethod.POST, request);
    }

    public void resumeSchedule(String jobId) {
        // resumeSchedule and suspendSchedule share the "schedules/<jobId>" prefix and differ in
        // the last segment.
        URI requestUrl = constructBaseUrl().pathSegment("schedules", jobId, "resume").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        sendRequest(requestUrl, HttpMethod.POST, request);
    }

    public void suspendSchedule(String jobId) {
        URI requestUrl = constructBaseUrl().pathSegment("schedules", jobId, "suspend").build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        sendRequest(requestUrl, HttpMethod.POST, request);
    }

    public void deleteSchedule(String jobId) {
        // DELETE on ".../schedules/<jobId>" with headers only.
        URI requestUrl = constructBaseUrl().pathSegment("schedules", jobId).build().toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        sendRequest(requestUrl, HttpMethod.DELETE, request);
    }

    public AsyncJobType disableJmx(Optional<Duration> jobTimeout) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }

        // Three segments give ".../maintenance/jmx/disable".
        URI requestUrl = constructBaseUrl().pathSegment("maintenance")
                          .pathSegment("jmx")
                          .pathSegment("disable")
                          .queryParams(queryParams)
                          .build()
                          .toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());

        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType enableJmx(Map<String, String> params, Optional<Duration> jobTimeout) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
        // Caller params come first; the timeout replaces any jobTimeoutSeconds among them.
        queryParams.setAll(params);
        if (jobTimeout.isPresent()) {
            queryParams.set(JOB_TIMEOUT_PARAM, String.valueOf(jobTimeout.get().getSeconds()));
        }

        URI requestUrl = constructBaseUrl().pathSegment("maintenance")
                          .pathSegment("jmx")
                          .pathSegment("enable")
                          .queryParams(queryParams)
                          .build()
                          .toUri();
        HttpEntity<?> request = new HttpEntity<>(constructRequestHeaders());
        return sendRequest(requestUrl, HttpMethod.POST, request).getAsyncJob();
    }

    public AsyncJobType rotateZookeeperSecrets(Optional<Duration> jobTimeout) {
        // Example: ".../security/rotate-zookeeper-secrets", optionally with a timeout.
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("security", "rotate-zookeeper-secrets");
        if (jobTimeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, jobTimeout.get().getSeconds());
        }
        HttpEntity<TsmRequest> request = new HttpEntity<>(new TsmRequest(), constructRequestHeaders());
        return sendRequest(urlBuilder.build().toUri(), HttpMethod.POST, request).getAsyncJob();
    }
    
    public AsyncJobType finalizeZookeeperTruststore(Optional<Duration> jobTimeout) {
        // Same pattern as rotateZookeeperSecrets with "finalize-zookeeper-truststore".
        UriComponentsBuilder urlBuilder = constructBaseUrl().pathSegment("security", "finalize-zookeeper-truststore");
        if (jobTimeout.isPresent()) {
            urlBuilder = urlBuilder.queryParam(JOB_TIMEOUT_PARAM, jobTimeout.get().getSeconds());
        }
        HttpEntity<TsmRequest> request = new HttpEntity<>(new TsmRequest(), constructRequestHeaders());
        return sendRequest(urlBuilder.build().toUri(), HttpMethod.POST, request).getAsyncJob();
    }

    /**
     * Builder to create an instance of ServerApi
     */
    public static final class Builder {

        /**
         * The default session comes from Session(Optional.empty()); use withSession to supply
         * another.
         */
        private Session m_session = new Session(Optional.empty());
        Optional<String> m_userName = Optional.empty();
        /**
         * Host resolution runs when each Builder is created, not just once.
         */
        private String m_host = ServerApi.getDefaultHost();
        /**
         * Starts at DEFAULT_PORT; withPort replaces it.
         */
        private int m_port = DEFAULT_PORT;
        /**
         * Stays false unless withSkipCertValidation is called; there is no method that sets it
         * back.
         */
        private boolean m_skipCertValidation = false;
        /**
         * The default interceptor does nothing, so responses pass through unchanged unless one is
         * supplied.
         */
        private HttpResponseInterceptor m_responseInterceptor = (httpResponse, context) -> {};

        /**
         * Defaults are assigned by field initializers, so a new Builder already holds the local
         * host, port 8850, a default session and a no-op interceptor.
         */
        public Builder() throws Exception {
        }

        /**
         * Each setter returns this so calls can be chained before build.
         */
        public Builder withHost(String host) {
            m_host = host;
            return this;
        }

        /**
         * Any int is accepted here; the port is checked only when a URL is built.
         */
        public Builder withPort(int port) {
            m_port = port;
            return this;
        }

        /**
         * Sets the flag that build passes to the trust manager.
         */
        public Builder withSkipCertValidation() {
            m_skipCertValidation = true;
            return this;
        }

        /**
         * Replaces the default session, which is then never used.
         */
        public Builder withSession(Session session) {
            m_session = session;
            return this;
        }

        /**
         * Stores the name on the builder; build does not pass it to the ServerApi.
         */
        public Builder withUserName(Optional<String> userName) {
            m_userName = userName;
            return this;
        }

        /**
         * The interceptor is handed to the HTTP client and runs on every response.
         */
        public Builder withHttpResponseInterceptor(HttpResponseInterceptor responseInterceptor) {
            m_responseInterceptor = responseInterceptor;
            return this;
        }

        /**
         * Each call builds a fresh trust manager and ServerApi, so one builder can produce several
         * independent clients.
         */
        public ServerApi build() throws Exception {
            // Logs the settings, not the session or the interceptor.
            s_logger.info("Creating ServerApi object - host:{}, port:{}, skipCertValidation:{}",
                          m_host, m_port,m_skipCertValidation);
            // The trust manager is built with the same host as the ServerApi. With
            // skipCertValidation set, it is created with that flag enabled.
            X509TrustManager trustManager = buildTrustManager();
            // Passes everything but the user name to the private constructor.
            return new ServerApi(m_host, m_port, m_session, trustManager, m_responseInterceptor);
        }

        private X509TrustManager buildTrustManager() throws Exception {
            // A new CertManager is created for each trust manager, so no certificate state is
            // shared between builds through it.
            return new TsmTrustManager(m_host, new CertManager(), m_skipCertValidation);
        }
    }
}
