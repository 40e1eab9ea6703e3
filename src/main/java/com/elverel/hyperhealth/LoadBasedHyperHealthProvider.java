/*
 * Determines a Hyper server's health by running a load query over a new connection and comparing
 * the first value returned with a busy threshold. getHyperHealth runs getHealth on
 * CompletableFuture's default async executor and waits up to the configured timeout. A timeout is
 * rethrown to the caller. Any other failure, and an empty load table, yields a DOWN result with
 * score -1.0. The builder supplies defaults for threshold, query and timeout, and the private
 * constructor keeps them final.
 */
package com.elverel.hyperhealth;

import com.google.common.annotations.VisibleForTesting;
import com.vallalor.hyperapi.Connection;
import com.vallalor.hyperapi.Endpoint;
import com.vallalor.hyperapi.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadBasedHyperHealthProvider implements IHyperHealthProvider {
    static final String DEFAULT_LOAD_QUERY = "SELECT load FROM hyper_load";
    private static final double DEFAULT_BUSY_THRESHOLD = 0.80;
    private static final long DEFAULT_TIMEOUT_MILLI_SEC = 3000;
    private static final String ENDPOINT_PATTERN = "tab.tcp://%s:%d";

    private static final Logger s_logger = LoggerFactory.getLogger(LoadBasedHyperHealthProvider.class);

    private final double busyThreshold;
    private final String loadQuery;
    private final long timeOutInMilliSec;
    private final boolean suppressErrors;

    // Made this private to force using builder.
    // suppressErrors - if set, failures are logged as warnings without stack traces
    private LoadBasedHyperHealthProvider(double busyThreshold,
                                         String loadQuery,
                                         long timeOutInMilliSec,
                                         boolean suppressErrors) {
        this.busyThreshold = busyThreshold;
        this.loadQuery = loadQuery;
        this.timeOutInMilliSec = timeOutInMilliSec;
        this.suppressErrors = suppressErrors;
    }

    @Override
    public HyperHealth getHyperHealth(String host, int port, String username, String password) throws TimeoutException {
        try {
            // One timeout bounds connecting, querying and reading together, since all of them
            // happen inside getHealth.
            return CompletableFuture.supplyAsync(() -> getHealth(host, port, username, password))
                    .get(this.timeOutInMilliSec, TimeUnit.MILLISECONDS);
        } catch (TimeoutException ex) {
           if (!suppressErrors) {
               s_logger.error("Timed out checking health", ex);
           } else {
               s_logger.warn("Timed out checking health: {}", ex.getMessage());
           }

            throw ex;
        } catch (InterruptedException | ExecutionException ex) {
            if (!suppressErrors) {
                s_logger.error("Error checking health", ex);
            } else {
                s_logger.warn("Error checking health: {}", ex.getMessage());
            }
            // Any exception from getHealth, and interruption, becomes a DOWN result instead of an
            // exception, so only timeouts reach the caller.
            return createHyperDownStatus();
        }
    }

    @VisibleForTesting
    double getBusyThreshold() {
        return this.busyThreshold;
    }

    @VisibleForTesting
    String getLoadQuery() {
        return this.loadQuery;
    }


    private HyperHealth getHealth(String host, int port, String username, String password) {
        // Host and port are filled into the fixed pattern; the second argument is a label passed
        // to Endpoint.
        Endpoint endpoint = new Endpoint(String.format(ENDPOINT_PATTERN, host, port), "Hyper Health Provider");

        Map<String, String> parameters = new HashMap<>();
        // User is always put, even when null, while password is added only when non-null.
        parameters.put("user", username);
        if (password != null) {
            parameters.put("password", password);
        }
        // Fixed connection parameters sent on every check, whatever the query.
        parameters.put("allow_redirects", "0");
        parameters.put("external_client_context", "{\"workload\":\"health-check\"}");

        s_logger.debug("Checking hyper health on endpoint:{}:{}", host, port);

        // Connection and result are both closed by try-with-resources, even when reading throws.
        try (Connection connection = new Connection(endpoint, parameters)) {
            try (Result result = connection.executeQuery(loadQuery)) {
                // Only the first column of the first row is read; any further rows are ignored.
                if (result.nextRow()) {
                    Double loadScore = result.getDouble(0);
                    // The comparison is inclusive: with the default 0.80 threshold, 0.80 is BUSY
                    // and 0.79 is ACTIVE.
                    HyperHealthStatus hyperState = (loadScore >= this.busyThreshold) ? HyperHealthStatus.BUSY : HyperHealthStatus.ACTIVE;
                    s_logger.debug("Hyper health check successful. Load score = {}", loadScore);
                    return new HyperHealth(hyperState, loadScore);
                } else {
                    s_logger.warn("Load table empty");
                    return createHyperDownStatus();
                }
            }
        }
    }

    private HyperHealth createHyperDownStatus() {
        // -1.0 marks a missing measurement; the publisher turns any negative score into -1.
        return new HyperHealth(HyperHealthStatus.DOWN, -1.0);
    }

    /**
     * Null fields mean unset and are replaced with defaults in build; suppressErrors starts as
     * false.
     */
    public static class Builder {
        private Double busyThreshold;
        private String loadQuery;
        private Long timeOutInMilliSec;
        private boolean suppressErrors = false;

        public Builder withBusyThreshold(double busyThreshold) {
            this.busyThreshold = busyThreshold;
            return this;
        }

        public Builder withLoadQuery(String loadQuery) {
            this.loadQuery = loadQuery;
            return this;
        }

        public Builder withTimeOutInMilliSec(Long timeOutInMilliSec) {
            this.timeOutInMilliSec = timeOutInMilliSec;
            return this;
        }

        public Builder withSuppressErrors(boolean suppressErrors) {
            this.suppressErrors = suppressErrors;
            return this;
        }

        public LoadBasedHyperHealthProvider build() {
            // Defaults are written back into the builder itself, so a reused builder keeps them.
            if (this.busyThreshold == null) {
                this.busyThreshold = DEFAULT_BUSY_THRESHOLD;
            }

            if (this.loadQuery == null) {
                this.loadQuery = DEFAULT_LOAD_QUERY;
            }

            if (this.timeOutInMilliSec == null) {
                this.timeOutInMilliSec = DEFAULT_TIMEOUT_MILLI_SEC;
            }

            return new LoadBasedHyperHealthProvider(this.busyThreshold, this.loadQuery, this.timeOutInMilliSec, this.suppressErrors);
        }
    }
}
