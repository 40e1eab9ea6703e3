/*
 * Static helpers for async-job requests. One builds the HTTP reply that points a client at a newly
 * created job. The other computes which configuration keys a given configuration version changes
 * compared with every current version.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.webapp.ViewModelObjectFactory;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.LinksType;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public final class AsyncJobUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncJobUtils.class);

    // Keys ignored when comparing configuration versions
    private static final Set<String> IGNORED_MISSING_KEYS =
            ImmutableSet.of("config.timestamp");

    /**
     * Example: apiVersion "v1" and job id 7 give "/api/v1/asyncJobs/7" as both the body's item
     * link and the Location header. The reply is 303 See Other, and a Location entry in
     * customHeaders replaces the one set here.
     */
    public static ResponseEntity<TsmResponse> makeAsyncJobResponse(
            String apiVersion, AsyncJobType job, Map<String, List<String>> customHeaders) throws URISyntaxException {
        String apiBase = "/api/" + apiVersion;
        String jobURL = apiBase + "/asyncJobs/" + job.getId();
        TsmResponse body = new TsmResponse();
        body.setLinks(new LinksType());
        body.getLinks().getItems().add(ViewModelObjectFactory.createLink(jobURL, "item"));
        body.setAsyncJob(job);
        HttpHeaders headers = new HttpHeaders();
        headers.setLocation(new URI(jobURL));
        headers.putAll(customHeaders);
        return new ResponseEntity<TsmResponse>(body, headers, HttpStatus.SEE_OTHER);
    }

    /**
     * Throws IllegalArgumentException when the requested version cannot be read.
     */
    public static Set<String> getChangedKeys(String configVersion, ConfigurationService service)
            throws Exception {
        Set<String> result = new HashSet<>();

        IClusterConfiguration userConfig = service.getUserConfiguration(configVersion)
                .orElseThrow(() -> new IllegalArgumentException("No configuration version " + configVersion));

        Set<String> currentVersions = service.getCurrentConfigurationVersions();
        // With no current versions to compare against, every resolved key of the requested version
        // counts as changed.
        if (currentVersions == null || currentVersions.isEmpty()) {
            LOGGER.info("There are no current configuration versions");
            result.addAll(userConfig.createResolvedConfigurationIgnoringOverrides().keySet());
            return result;
        }

        for (String currentVersion : currentVersions) {
            Optional<IClusterConfiguration> currentHolder = service.getUserConfiguration(currentVersion);
            // Throws IllegalStateException if a version listed as current cannot be read.
            Preconditions.checkState(currentHolder.isPresent());
            IClusterConfiguration current = currentHolder.get();
            // The config.timestamp key is ignored in each comparison, so a change to it alone adds
            // nothing.
            Set<String> diff = IClusterConfiguration.findDifferences(
                    current, userConfig, IGNORED_MISSING_KEYS, false);
            // Keys differing from any current version accumulate. The result here is a Guava union
            // view, which rejects modification.
            result = Sets.union(result, diff);
        }

        return result;
    }
}
