package com.elverel.tabadmin.configuration;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds the enforced and report-only Content-Security-Policy header strings once, at
 * construction.
 */
public class ContentSecurityPolicyExtractor
{
    private String m_cspEnforceHeader;
    private String m_cspReportOnlyHeader;

    // This is the set of directives that might use content delivery network (CDN) resources
    private static final Set<String> CSP_DIRECTIVES_FOR_CDN_RESOURCES = Sets.newHashSet("font-src",
                                                                                              "img-src",
                                                                                              "script-src",
                                                                                              "style-src");

    /**
     * Given the Content-Security-Policy custom_config settings from the yml, create a Map<DirectiveName, DirectiveValue> based
     * on the "enforced" directives and a Map based on the "report_only" settings. Applies some customizations based on other
     * settings
     */
    public ContentSecurityPolicyExtractor( Map <String, String> appConfig,
                                           Map <String, String> ymlEnforceDirectives,
                                           Map <String, String> ymlReportDirectives )
    {
        // Null maps are treated as empty, giving empty header strings rather than a failure.
        if ( appConfig == null ) appConfig = new HashMap<>();
        if ( ymlEnforceDirectives == null ) ymlEnforceDirectives = new HashMap<>();
        if ( ymlReportDirectives == null ) ymlReportDirectives = new HashMap<>();

        // create the enforced directives based on the supplied app and yml configuration
        Map<String, String> cspEnforceDirectives = createContentSecurityPolicy( appConfig, ymlEnforceDirectives );

        m_cspEnforceHeader = formatContentSecurityPolicyHeader( cspEnforceDirectives );

        // Create the Report-Only configuration. The set of directives is
        // a superset of the enforced config, starting from the set of enforced directives.
        Map<String, String> cspReportOnlyCustomizationDirectives = createContentSecurityPolicy( appConfig, ymlReportDirectives );

        // Create the superset of the report-only configs submitted, and the applied enforced directives
        Map<String, String> cspReportOnlyDirectives = new HashMap<>(cspEnforceDirectives);
        cspReportOnlyDirectives.putAll( cspReportOnlyCustomizationDirectives );
        m_cspReportOnlyHeader = formatContentSecurityPolicyHeader( cspReportOnlyDirectives );
    }

    /**
     * Yml keys use underscores and become directive names with hyphens, e.g. script_src becomes
     * script-src.
     */
    private static Map<String, String> createContentSecurityPolicy( final Map<String, String> appConfig,
                                                                    final Map<String, String> ymlDirectives )
    {
        Map<String, String> cspDirectives = new HashMap<>();
        ymlDirectives.forEach( ( ymlKey, cspDirectiveValue ) ->
        {
            String cspDirectiveName = ymlKey.replace( "_", "-" );

            // If a custom analytics endpoint is set, include it in the connect-src directive
            String analyticsEndpoint = appConfig.get( "saas.analytics.endpoint" );
            boolean hasAnalyticsEndpoint = analyticsEndpoint != null && !analyticsEndpoint.isEmpty();
            // Only connect-src gets the analytics endpoint; an empty endpoint is ignored.
            if (cspDirectiveName.equals( "connect-src" ) && hasAnalyticsEndpoint)
            {
                cspDirectiveValue += " " + analyticsEndpoint;
            }

            // If an alternative CDN is set, include it as an allowed source
            String contendDeliveryNetworkHost = appConfig.get( "asset_host" );
            boolean isContentDeliveryNetworkDirective = CSP_DIRECTIVES_FOR_CDN_RESOURCES.contains( cspDirectiveName );
            boolean hasContentDeliveryNetworkHost = contendDeliveryNetworkHost != null && !contendDeliveryNetworkHost.isEmpty();
            // The CDN host is appended only to font, image, script and style sources.
            if (isContentDeliveryNetworkDirective && hasContentDeliveryNetworkHost)
            {
                cspDirectiveValue += " " + contendDeliveryNetworkHost;
            }

            cspDirectives.put( cspDirectiveName, cspDirectiveValue );
        } );
        return cspDirectives;
    }

    /**
     * Entries are sorted so the header text does not depend on map iteration order, e.g. "img-src
     * 'self'; script-src 'self'"; an empty map gives an empty string.
     */
    private static String formatContentSecurityPolicyHeader( final Map<String, String> cspDirectives )
    {
        List <String> directives = cspDirectives.entrySet().stream()
                                                .map( entry -> entry.getKey() + " " + entry.getValue() )
                                                .sorted()
                                                .collect( Collectors.toList() );

        return String.join( "; ", directives );
    }

    public String getEnforceHeader()
    {
        return m_cspEnforceHeader;
    }

    public String getReportOnlyHeader()
    {
        return m_cspReportOnlyHeader;
    }
}
