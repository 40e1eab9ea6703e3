package com.elverel.tabadmin.webapp;

import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.tabadmin.webapp.auth.CookieAuthenticationFilter;
import com.elverel.tabadmin.webapp.auth.CookieAuthenticationService;
import com.elverel.tabadmin.webapp.auth.CsrfCookieService;
import com.elverel.tabadmin.webapp.auth.CsrfFilter;
import com.elverel.tabadmin.webapp.auth.RestAuthenticationFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.channel.ChannelProcessingFilter;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.NegatedRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;

/**
 * Spring Security setup of the web service: no sessions and none of Spring's own login, logout or
 * CSRF handling. The controller's filters do that work instead, in this order: method override,
 * TRACE refusal, authentication from the auth cookie, the CSRF check, and the 401 for REST calls
 * that carry no authentication.
 */
@Configuration
@EnableWebSecurity
public class WebSecurityConfig {

    private static final Logger s_logger = LoggerFactory.getLogger(WebSecurityConfig.class);

    /** Login issues the CSRF token, so it is never checked against one. */
    private static final String LOGIN_PATH = "/api/*/login";

    /** Only the REST API is checked: the pages' scripts send the CSRF header, page loads cannot. */
    private static final String API_PATHS = "/api/**";

    /**
     * @return whether web UI sessions are given a CSRF token that state-changing requests must send
     *         back
     */
    public boolean isCsrfProtectionEnabled() {
        // CsrfFilter is given this value once, when the filter chain is built.
        return true;
    }

    /**
     * The filter chain of every request.
     */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http,
                                                   CookieAuthenticationService cookieAuthenticationService,
                                                   CsrfCookieService csrfCookieService,
                                                   ILocalizedStrings localizedStrings) throws Exception {
        s_logger.debug("Configuring the web security filter chain");
        // Spring's CSRF check is off because CsrfFilter does it. STATELESS means no HTTP session
        // is created or used, so every request authenticates from its cookie alone.
        http.csrf().disable()
            .formLogin().disable()
            .httpBasic().disable()
            .logout().disable()
            .requestCache().disable()
            .anonymous().disable()
            .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);

        // Method override runs first so that every later filter, including the TRACE refusal, sees
        // the overridden method.
        http.addFilterBefore(new HttpMethodOverrideFilter(), ChannelProcessingFilter.class)
            .addFilterAfter(new MethodTraceDisallowFilter(), HttpMethodOverrideFilter.class)
            .addFilterBefore(new CookieAuthenticationFilter(cookieAuthenticationService, csrfCookieService),
                    UsernamePasswordAuthenticationFilter.class)
            .addFilterAfter(new CsrfFilter(isCsrfProtectionEnabled(),
                    new OrRequestMatcher(new AntPathRequestMatcher(LOGIN_PATH),
                            new NegatedRequestMatcher(new AntPathRequestMatcher(API_PATHS))),
                    cookieAuthenticationService), CookieAuthenticationFilter.class)
            .addFilterAfter(new RestAuthenticationFilter(localizedStrings), CsrfFilter.class);
        return http.build();
    }
}
