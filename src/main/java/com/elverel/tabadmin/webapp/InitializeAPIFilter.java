/*
 * Gates API requests on the cluster's initialization state, and answers blocked ones itself. The
 * constructor builds three combined request matchers. Each ORs "not under /api", a base set (any
 * GET, login, logout, initialize, licensing, logs, preflight) and a set for one state. The
 * configuration-entity routes come from registry entries flagged as settable before
 * initialization. On each request isAllowed reads the current state and picks a matcher, or passes
 * everything when Initialized. doFilterInternal forwards allowed requests down the chain and ends
 * any other with a 403 and a localized plain-text message.
 */
package com.elverel.tabadmin.webapp;

import com.google.common.collect.Lists;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.core.localization.LanguageCode;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.impl.ConfigEntityRegistry;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.annotation.web.AbstractRequestMatcherRegistry;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.NegatedRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Rejects mutating 'real' API requests if the initialization API has not been called.
 */
public class InitializeAPIFilter extends OncePerRequestFilter
{
    /**
     * Read again on every request, so a change of state takes effect without rebuilding the
     * filter; the matchers below are built once and stay fixed.
     */
    private final Supplier<InitializationStateType> m_initializationState;
    private final ILocalizedStrings m_localizedStrings;
    /**
     * Used for any state that isApplicable names no special case for, such as before
     * initialization.
     */
    private final RequestMatcher m_allowedMethods;
    private final RequestMatcher m_allowedPreTsmUpgradeMethods;
    private final RequestMatcher m_allowedUpgradingMethods;

    /**
     * The method reference makes each get() query the service anew rather than capturing the state
     * once.
     */
    public InitializeAPIFilter(ClusterPropertiesService clusterPropertiesService, ConfigEntityRegistry entityRegistry, ILocalizedStrings localizedStrings)
    {
        this(clusterPropertiesService::getInitializationState, entityRegistry, localizedStrings);
    }

    public InitializeAPIFilter(Supplier<InitializationStateType> initializationState, ConfigEntityRegistry registry, ILocalizedStrings localization)
    {
        m_initializationState = initializationState;
        m_localizedStrings = localization;
        // The registry is read only here, so the entity routes reflect its contents at
        // construction time.
        List<String> entitiesAllowedToSet = entitiesAllowedToSet(registry);

        // Anything outside /api, such as static pages or the login page, stays reachable in every
        // state.
        RequestMatcher notApiMethod = new NegatedRequestMatcher(new AntPathRequestMatcher("/api/**"));

        // Disallow clients from using any endpoints that need initialization (pending configuration)
        // unless admins have completed the initial configuration screen.
        RequestMatcher allowedApiMethods =
            new InitializeAPIFilter.Builder()
                .antMatchers(HttpMethod.GET, "/api/**")

                // needed to initialize the server
                .antMatchers("/api/0.5/login")
                .antMatchers("/api/0.5/logout/all")
                .antMatchers(HttpMethod.POST, "/api/0.5/initialize")
                
                // needed to set licensing
                .antMatchers("/api/0.5/licensing")
                .antMatchers("/api/0.5/licensing/**")
                
                // logs and preflight checks
                .antMatchers("/api/0.5/ziplogs*")
                .antMatchers("/api/0.5/ziplogs/*")
                .antMatchers("/api/0.5/sendlogs*")
                .antMatchers("/api/0.5/preflight-check*")

                .build();

        // The only allowed POST/PUT/DELETE/etc. methods are those needed for the config screen.
        RequestMatcher allowedTsmApiMethods =
            new InitializeAPIFilter.Builder()
                // save config batch
                .antMatchers(HttpMethod.POST, "/api/0.5/configurations/pending/promote")

                // modify config keys
                .antMatchers(HttpMethod.PATCH, "/api/0.5/configurations/pending/keys")
                .antMatchers(HttpMethod.DELETE, "/api/0.5/configurations/pending/keys/*")

                // save config files
                .antMatchers(HttpMethod.POST, "/api/0.5/configurations/pending/file/upload/*")

                // modify config entities
                .antMatchers(HttpMethod.PUT, entitiesAllowedToSet.toArray(new String[0]))
                .antMatchers(HttpMethod.DELETE, entitiesAllowedToSet.toArray(new String[0]))

                // import
                .antMatchers(HttpMethod.POST, "/api/0.5/import")

                // get deployments
                .antMatchers("/api/0.5/deployments")
                .antMatchers("/api/0.5/deployments/**")

                // external services
                .antMatchers("/api/0.5/topology/externalservices/**")

                .build();

        // Unlike the configuration-screen set, this one permits node additions and only the
        // runAsUser entity, with no import, file upload, external services or other entities.
        RequestMatcher allowedPreTsmUpgradeApiMethods =
                new InitializeAPIFilter.Builder()
                        // add nodes
                        .antMatchers(HttpMethod.POST, "/api/0.5/nodes")
                        .antMatchers(HttpMethod.POST, "/api/0.5/nodes/**")

                        // modify config keys
                        .antMatchers(HttpMethod.PATCH, "/api/0.5/configurations/pending/keys")
                        .antMatchers(HttpMethod.DELETE, "/api/0.5/configurations/pending/keys/*")

                        // modify runAsUser
                        .antMatchers(HttpMethod.PUT, "/api/0.5/configurations/pending/entities/runAsUser")

                        // save config batch
                        .antMatchers(HttpMethod.POST, "/api/0.5/configurations/pending/promote")

                        // get deployments
                        .antMatchers("/api/0.5/deployments")
                        .antMatchers("/api/0.5/deployments/**")

                        .build();

        // These patterns give no HTTP method, so they allow every method on the matching paths.
        RequestMatcher allowedUpgradeMethods =
                new InitializeAPIFilter.Builder()
                        // allow backups, disable, and job status
                        .antMatchers( "/api/0.5/backup**")
                        .antMatchers( "/api/0.5/disable**")
                        .antMatchers( "/api/0.5/topologies/**")
                        .build();

        // Default set: the base routes plus the configuration-screen routes.
        m_allowedMethods =
                new OrRequestMatcher(
                        notApiMethod,
                        allowedApiMethods,
                        allowedTsmApiMethods);

        // Used for both pre-upgrade states; it swaps the configuration-screen routes for the
        // narrower pre-upgrade ones.
        m_allowedPreTsmUpgradeMethods =
                new OrRequestMatcher(
                        notApiMethod,
                        allowedApiMethods,
                        allowedPreTsmUpgradeApiMethods);

        // Upgrading keeps everything the default allows and adds the backup, disable and topology
        // routes.
        m_allowedUpgradingMethods =
                new OrRequestMatcher(
                        notApiMethod,
                        allowedApiMethods,
                        allowedTsmApiMethods,
                        allowedUpgradeMethods);
    }

    /**
     * Maps each settable entity name to its full pending-entity path, e.g. key "runAsUser" becomes
     * "/api/0.5/configurations/pending/entities/runAsUser"; entries whose flag is false add
     * nothing.
     */
    private List<String> entitiesAllowedToSet(ConfigEntityRegistry entityRegistry)
    {
        // Only configuration entities that can be set before initialization
        // should be modifiable.
        List<String> allowed = Lists.newArrayList();
        entityRegistry.entrySet().forEach(entry -> {
            if (entry.getValue().canSetBeforeInitialization())
            {
                allowed.add(entry.getKey());
            }
        });
        return allowed.stream()
                .map((x) -> "/api/0.5/configurations/pending/entities/" + x)
                .collect(Collectors.toList());
    }

    public boolean isAllowed(HttpServletRequest request)
    {
        // Switching on a null enum throws NullPointerException, so a null state fails here rather
        // than reaching default.
        switch (m_initializationState.get())
        {
            // Initialized skips matching entirely, so every path and method passes.
            case Initialized:
                return true;
            // Falls through so both pre-upgrade states share one matcher.
            case PreTsmUpgrade:
            case PreTsmUpgrading:
                return m_allowedPreTsmUpgradeMethods.matches(request);
            case Upgrading:
                return m_allowedUpgradingMethods.matches(request);
            default:
                return m_allowedMethods.matches(request);
        }
    }

    @Override
    protected void doFilterInternal(
        HttpServletRequest request,
        HttpServletResponse response,
        FilterChain filterChain) throws ServletException, IOException
    {
        boolean isAllowed = isAllowed(request);
        if (isAllowed)
        {
            filterChain.doFilter(request, response);
        }
        else
        {
            // Write the error response directly instead of throwing.
            LanguageCode languageCode = new LanguageCode(request.getLocale());
            // The message comes from the request's preferred locale, wrapped in a LanguageCode.
            String message = m_localizedStrings.get("errors.initialization_required", languageCode);
            // Status, content type and encoding are set before getWriter is called, because the
            // servlet API ignores a character encoding set after the writer is obtained.
            response.setStatus(HttpStatus.FORBIDDEN.value());
            response.setContentType("text/plain");
            response.setCharacterEncoding( StandardCharsets.UTF_8.name() );
            // The chain is not invoked on this path, so no later filter or controller sees the
            // request; closing the writer commits the response.
            try (PrintWriter writer = response.getWriter())
            {
                writer.write(message);
            }
        }
    }

    /**
     * Reuses Spring Security's registry. Its antMatchers overloads create path matchers and hand
     * them to chainRequestMatchers, which accumulates them, and build then ORs them together. The
     * mvcMatchers overrides are no-ops, so MVC patterns contribute nothing.
     */
    private static class Builder extends AbstractRequestMatcherRegistry<Builder>
    {
        /**
         * Mutable and owned by one builder; each matcher set above uses a fresh builder.
         */
        List<RequestMatcher> m_requestMatchers = Lists.newArrayList();

        @Override
        protected Builder chainRequestMatchers(List<RequestMatcher> requestMatchers)
        {
            m_requestMatchers.addAll(requestMatchers);
            return this;
        }

        @Override
        public Builder mvcMatchers(String... mvcPatterns)
        {
            return this;
        }

        @Override
        public Builder mvcMatchers(HttpMethod method, String... mvcPatterns)
        {
            return this;
        }

        public RequestMatcher build()
        {
            // A request passes if any single accumulated pattern and method pair matches it.
            return new OrRequestMatcher(m_requestMatchers);
        }
    }
}
