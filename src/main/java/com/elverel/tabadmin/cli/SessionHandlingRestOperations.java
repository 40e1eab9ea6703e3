/*
 * Wraps a RestTemplate so every response is checked for an AUTH_COOKIE in its Set-Cookie headers;
 * a found cookie goes into the request factory's cookie store, so later requests send it, and is
 * then passed to an optional callback. The template must be built with the nested RequestFactory,
 * because getRequestFactory casts to it. That factory hands the same HttpContext to every request,
 * so the one cookie store lasts across calls.
 */
package com.elverel.tabadmin.cli;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.elverel.commandline.commons.BadCookieException;

import java.net.HttpCookie;
import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class SessionHandlingRestOperations {
  private RestTemplate m_restTemplate;
  private String m_host;
  /**
   * Empty until setCookieCallback is called; processHeaders passes each login cookie it finds to
   * it.
   */
  private Optional<Consumer<HttpCookie>> m_callback;

  public SessionHandlingRestOperations(RestTemplate restTemplate, String host) {
    m_restTemplate = restTemplate;
    m_host = host;
    m_callback = Optional.empty();
  }

  public Optional<HttpCookie> extractCookie(ResponseEntity<?> entity) {
    return getLoginCookie(entity.getHeaders());
  }

  @VisibleForTesting
  Optional<HttpCookie> getLoginCookie(HttpHeaders headers) {
    if (headers == null) {
      return Optional.empty();
    }

    if (headers.get("Set-Cookie") == null) {
      return Optional.empty();
    }

    // One Set-Cookie header may hold several cookies; HttpCookie.parse splits each header and the
    // lists are flattened in header order, so the first AUTH_COOKIE wins.
    List<HttpCookie> parsedCookies = headers.get("Set-Cookie")
      .stream()
      .map(setCookieValue -> HttpCookie.parse(setCookieValue))
      .flatMap(parsedSetCookieValue -> parsedSetCookieValue.stream())
      .collect(Collectors.toList());

    for (HttpCookie parsedCookie: parsedCookies) {
      if (parsedCookie.getName().equals("AUTH_COOKIE")) {
        // A missing domain is set to the host given to the constructor.
        if (Strings.isNullOrEmpty(parsedCookie.getDomain())) {
          // Default the domain to the target host.
          parsedCookie.setDomain(m_host);
        }
        return Optional.of(parsedCookie);
      }
    }

    return Optional.empty();
  }

  public void setLoginCookie(HttpCookie cookie) {
    RequestFactory requestFactory = getRequestFactory();
    // The creation time is taken now, so Max-Age counts from when the cookie is stored here.
    requestFactory.addCookie(cookie, Instant.now());
  }

  public void clearLoginCookie() {
    RequestFactory requestFactory = getRequestFactory();
    requestFactory.clearLoginCookie();
  }

  RequestFactory getRequestFactory() {
    // Throws ClassCastException if the template was built with any other factory.
    return (RequestFactory)m_restTemplate.getRequestFactory();
  }

  public static class RequestFactory extends HttpComponentsClientHttpRequestFactory {
    private static Logger s_reqFactlogger = LoggerFactory.getLogger(RequestFactory.class);
    private final HttpContext m_context = new BasicHttpContext();
    private final CookieStore m_cookieStore = new BasicCookieStore();

    public RequestFactory() {
      // "http.cookie-store" is the context attribute Apache HttpClient reads its cookie store
      // from.
      m_context.setAttribute("http.cookie-store", m_cookieStore);
    }

    protected HttpContext createHttpContext(HttpMethod httpMethod, URI uri) {
      return this.m_context;
    }

    public void addCookie(HttpCookie javaCookie, Instant cookieCreation) {
      Cookie apacheCookie = toApacheCookie(javaCookie, cookieCreation);
      // Any name other than AUTH_COOKIE raises BadCookieException and leaves the store unchanged.
      if (!isAuthCookie(apacheCookie)) {
        throw new BadCookieException("Cookie name is not valid for TSM");
      }
      s_reqFactlogger.trace("Setting cookie");
      // BasicCookieStore replaces a stored cookie with the same name, domain and path, so a new
      // login cookie overwrites the old one.
      m_cookieStore.addCookie(apacheCookie);
    }

    public BasicClientCookie toApacheCookie(HttpCookie javaCookie, Instant cookieCreation) {
      BasicClientCookie apacheCookie = new BasicClientCookie(
        javaCookie.getName(), javaCookie.getValue()
      );
      apacheCookie.setDomain(javaCookie.getDomain());

      // Max-Age is relative to the cookie's creation time.
      if (javaCookie.getMaxAge() >= 0) {
        // HttpCookie uses -1 for no Max-Age, which leaves no expiry date; Max-Age 3600 stored at
        // 12:00 expires at 13:00, and 0 expires at once.
        apacheCookie.setExpiryDate(Date.from(cookieCreation.plusSeconds(javaCookie.getMaxAge())));
      }

      return apacheCookie;
    }

    private boolean isAuthCookie(Cookie cookie) {
      return cookie.getName().equals("AUTH_COOKIE");
    }

    public Optional<Cookie> getAuthCookie() {
      for (Cookie cookie : m_cookieStore.getCookies()) {
        if (isAuthCookie(cookie)) {
          return Optional.of(cookie);
        }
      }
      return Optional.empty();
    }

    public void clearLoginCookie() {
      // Removes every cookie in the store, not only the login cookie.
      m_cookieStore.clear();
    }
  }

  public <T> ResponseEntity<T> exchange(URI url, HttpMethod method, HttpEntity<?> requestEntity,
    Class<T> responseType) throws RestClientException {
    ResponseEntity<T> response = m_restTemplate.exchange(url, method, requestEntity, responseType);
    // Headers are read only after a response comes back; if exchange throws, the stored cookie is
    // not changed.
    processHeaders(response.getHeaders());
    return response;
  }

  public <T> T execute(
    URI url, HttpMethod method, RequestCallback requestCallback,
    ResponseExtractor<T> responseExtractor) throws RestClientException {
    // Headers are read inside the extractor while the response is still open; data is extracted
    // first, so a failing extractor skips cookie handling.
    ResponseExtractor<T> instrumentedResponseExtractor = response -> {
      T t = responseExtractor.extractData(response);
      processHeaders(response.getHeaders());
      return t;
    };
    return m_restTemplate.execute(url, method, requestCallback, instrumentedResponseExtractor);
  }

  @VisibleForTesting
  void processHeaders(HttpHeaders headers) {
    Optional<HttpCookie> optionalCookie = getLoginCookie(headers);
    if (!optionalCookie.isPresent()) {
      return;
    }
    HttpCookie cookie = optionalCookie.get();
    // The cookie is stored before the callback runs, so the callback sees it already in use.
    setLoginCookie(cookie);
    if (m_callback.isPresent()) {
      m_callback.get().accept(cookie);
    }
  }

  public void setCookieCallback(Consumer<HttpCookie> callback) {
    this.m_callback = Optional.of(callback);
  }
}
