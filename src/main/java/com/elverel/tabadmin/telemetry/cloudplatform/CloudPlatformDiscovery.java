/*
 * Detects which cloud platform the process runs on by probing each platform's instance metadata
 * endpoint over HTTP, and reports the result as a telemetry string. reportPlatformForTelemetry
 * calls discoverPlatform, which tries each flavor in declaration order through validate. validate
 * picks that flavor's fixed metadata URL and hands it to verifyEndpoint. verifyEndpoint first
 * passes the URL through getUrl, which can send it to a host set by a system property. A probe
 * counts only when it gets HTTP 200; any error means the platform is treated as absent.
 */
package com.elverel.tabadmin.telemetry.cloudplatform;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CloudPlatformDiscovery {
    private static Logger s_logger = LoggerFactory.getLogger(CloudPlatformDiscovery.class);
    /**
     * Connect timeout in milliseconds, applied to each probe.
     */
    private static final int WEB_TIMEOUT = 1000;
    private static final String USER_AGENT = "Mozilla/5.0";
    // host[:port] that every probe goes to instead of the metadata host named in its URL
    static final String METADATA_HOST_PROPERTY = "cloudplatform.metadata.host";

    private CloudPlatformDiscovery() {
    }
    
    /**
     * Returns true only when the endpoint answers 200; any other status or any exception, such as
     * a refused connection, a timeout or a failed cast to HttpURLConnection, is logged and yields
     * false.
     */
    static boolean verifyEndpoint(String testUrl){
        try {
            URL url = getUrl(testUrl);
            // Proxy.NO_PROXY sends the request directly, ignoring any configured proxy.
            URLConnection connection = url.openConnection(Proxy.NO_PROXY);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Metadata", "true");
            connection.setConnectTimeout(WEB_TIMEOUT);
            HttpURLConnection con = (HttpURLConnection)connection;
            int responseCode = con.getResponseCode();
            s_logger.info("Endpoint {} returned {}: {}",testUrl,responseCode,con.getResponseMessage());
            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (Exception e){
            s_logger.info("Endpoint {} returned: {}",testUrl,e.toString());
            return false;
        }
    }
    
    static URL getUrl(String url) throws Exception{
        URL metadataUrl = new URL(url);
        String host = System.getProperty(METADATA_HOST_PROPERTY, metadataUrl.getAuthority());
        return new URL(metadataUrl.getProtocol() + "://" + host + metadataUrl.getFile());
    }

    public static boolean validate(CloudPlatformFlavor cloudPlatformFlavor) {
        s_logger.info("Checking for {} platform", cloudPlatformFlavor.name());
        switch (cloudPlatformFlavor) {
            case AWS:
                return verifyEndpoint("http://169.254.169.254/latest/meta-data/");
            case AZURE:
                return verifyEndpoint("http://169.254.169.254/metadata/instance?api-version=2019-06-01");
            case GCP:
                return verifyEndpoint("http://metadata.google.internal");
            default:
                // Reached only for a flavor outside the three cases above; a null flavor fails
                // earlier at name().
                throw new IllegalArgumentException("Unsupported platform");
        }
    }
        
    public static Optional<CloudPlatformFlavor> discoverPlatform() {
        CloudPlatformFlavor result = null;
        Set<CloudPlatformFlavor> found = new HashSet<CloudPlatformFlavor>();
        // Stops at the first flavor that answers, so found holds at most one entry and earlier
        // constants take precedence.
        for (CloudPlatformFlavor flavor : CloudPlatformFlavor.values()) {
            if (validate(flavor)) {
                found.add(flavor);
                break;
            }
        }
        if (found.isEmpty()) {
            s_logger.info("Unable to determine cloud platform");
        } else {
            result = found.iterator().next();
            s_logger.info("Cloud platform detected as: {}", result);
        }

        return Optional.ofNullable(result);

    }
    
    public static String reportPlatformForTelemetry(){
        Optional<CloudPlatformFlavor> optionalFlavor = discoverPlatform();
        // Lower-cased constant name, e.g. AZURE gives azure.
        return optionalFlavor.isPresent() ? optionalFlavor.get().name().toLowerCase() : "not_applicable";
    }
}
