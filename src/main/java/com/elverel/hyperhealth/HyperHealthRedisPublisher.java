/*
 * Publishes a Hyper server's load score as a text message on a Redis pub/sub channel. The Builder
 * fills in defaults for connection timeout, publish timeout and channel, then passes every setting
 * to the private constructor, so an instance holds only final configuration. Each
 * publishHealthScore call runs score scaling, message composition, Redis endpoint selection and
 * publishing as one task on CompletableFuture's default async executor. The caller waits up to the
 * publish timeout. Every call opens a new Jedis connection, authenticates if a password is set,
 * sends one PUBLISH and closes it.
 */
package com.elverel.hyperhealth;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.net.HostAndPort;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class HyperHealthRedisPublisher {
    private static final String DEFAULT_HYPER_SERVICE_CHANNEL = "hyper_service_busy_info";
    private static final int DEFAULT_REDIS_CONNECTION_TIMEOUT_MILLI_SEC = 3000;
    private static final long DEFAULT_PUBLISH_TIMEOUT_MILLI_SEC = 5000;
    private static final Logger s_logger = LoggerFactory.getLogger(HyperHealthRedisPublisher.class);

    /**
     * Comma-separated host:port entries; only one of them is used, chosen by getRedisHostAndPort.
     */
    private final String redisEndpoint;
    private final String redisPassword;
    private final int redisConnectionTimeoutMilliSec;
    private final long publishTimeoutMilliSec;
    private final String channelName;
    /**
     * Optional last field of every message; when null the field is left out entirely.
     */
    private final String additionalToken;

    // Made this private to force using builder.
    private HyperHealthRedisPublisher(String redisEndpoint, String redisPassword,
                                      int redisConnectionTimeoutMilliSec, long publishTimeoutMilliSec,
                                      String channelName, String additionalToken) {
        this.redisEndpoint = redisEndpoint;
        this.redisPassword = redisPassword;
        this.redisConnectionTimeoutMilliSec = redisConnectionTimeoutMilliSec;
        this.publishTimeoutMilliSec = publishTimeoutMilliSec;
        this.channelName = channelName;
        this.additionalToken = additionalToken;
    }

    /**
     *
     * @param hyperLoadScore load score of Hyper: 0.0(no load) to 1.0(hyper cannot process anything anymore)
     * @param hyperHost  endpoint hostname of Hyper
     * @param hyperPort endpoint port of Hyper
     * @throws TimeoutException when redis fails to respond within timeout threshold
     *
     */
    public void publishHealthScore(Double hyperLoadScore, String hyperHost, Integer hyperPort) throws TimeoutException {
        // These checks run on the caller thread, so a null host or a non-positive port fails at
        // once instead of being wrapped; a null port fails on unboxing.
        Preconditions.checkNotNull(hyperHost);
        Preconditions.checkArgument(hyperPort > 0);

        try {
            CompletableFuture.runAsync(() -> {
                // Scales 0.0 to 1.0 into a percentage, truncating toward zero, so 0.857 becomes
                // 85. Any negative score, such as the -1.0 of a DOWN result, becomes -1. A null
                // score throws here and reaches the caller as IllegalStateException.
                int normalizedHealthScore = (hyperLoadScore < 0) ? -1 : new Double(hyperLoadScore * 100).intValue();
                String messageForChannel = composeMessageForChannel(hyperHost, normalizedHealthScore, hyperPort);
                HostAndPort redis = getRedisHostAndPort();
                publishToRedis(messageForChannel, redis.getHost(), redis.getPort());
            }).get(this.publishTimeoutMilliSec, TimeUnit.MILLISECONDS);
        } catch (TimeoutException ex) {
            s_logger.error("Timed out while publishing to redis: {}", ex.getMessage());
            // Rethrown unchanged, whereas interruption and task failures below are wrapped in
            // IllegalStateException.
            throw ex;
        } catch (InterruptedException ex) {
            throw new IllegalStateException("Publishing task was interrupted", ex);
        } catch (ExecutionException ex) {
            // Passes the task's own failure as the cause, for example a Jedis connection error or
            // the failed-auth check.
            throw new IllegalStateException("Encountered error when publishing to redis", ex.getCause());
        }
    }


    private void publishToRedis(String messageForChannel, String redisHost, Integer redisPort) {
        s_logger.debug("Publishing message={} to redis=%{}:{} on channel={}",
                messageForChannel,
                redisHost,
                redisPort,
                this.channelName);

        // try-with-resources closes the connection even when auth or publish throws.
        try (Jedis jedis = new Jedis(redisHost, redisPort, redisConnectionTimeoutMilliSec)) {
            // A null or empty password skips AUTH; any reply other than OK aborts before anything
            // is published.
            if (!Strings.isNullOrEmpty(redisPassword)) {
                String response = jedis.auth(redisPassword);
                Preconditions.checkState("OK".equals(response), "Redis authentication failed");
            }

            jedis.publish(this.channelName, messageForChannel);
            s_logger.debug("Successfully published message to Redis");
        }
    }

    // Published message format is "{hyper hostname} {hyper port} {health score} [token]"
    private String composeMessageForChannel(String hostname, int healthScore, int hyperPort) {
        // Port comes before score, unlike the parameter order: host h1, port 7483, score 85 and
        // token abc give "h1 7483 85 abc".
        return (additionalToken != null)?
                String.format("%s %d %d %s", hostname, hyperPort, healthScore, additionalToken) :
                String.format("%s %d %d", hostname, hyperPort, healthScore);
    }

    private HostAndPort getRedisHostAndPort() {
        // Picks the entry that sorts first ignoring case, after trimming, so "redis-b:6379,
        // Redis-A:6380" yields Redis-A:6380 on every call.
        String redis = Arrays.stream(this.redisEndpoint.split(","))
                .map(String::trim)
                .min((a, b) -> a.compareToIgnoreCase(b))
                .get();
        // The chosen entry must include a port, because HostAndPort.getPort throws when none was
        // parsed.
        return HostAndPort.fromString(redis);
    }

    @VisibleForTesting
    int getRedisConnectionTimeoutMilliSec() {
        return this.redisConnectionTimeoutMilliSec;
    }

    /**
     * Unset fields stay null until build, which replaces null timeouts and channel with class
     * defaults; password and token stay null when not set.
     */
    public static class Builder {
        private String redisEndpoint;
        private String redisPassword;
        private Integer redisConnectionTimeoutMilliSec;
        private Long publishTimeoutMilliSec;
        private String channelName;
        private String additionalToken;

        public Builder withRedisEndpoint(String redisEndpoint) {
            this.redisEndpoint = redisEndpoint;
            return this;
        }

        public Builder withRedisPassword(String redisPassword) {
            this.redisPassword = redisPassword;
            return this;
        }

        public Builder withRedisConnectionTimeoutMilliSec(Integer redisConnectionTimeoutMilliSec) {
            this.redisConnectionTimeoutMilliSec = redisConnectionTimeoutMilliSec;
            return this;
        }

        public Builder withPublishTimeoutMilliSec(long publishTimeoutMilliSec) {
            this.publishTimeoutMilliSec = publishTimeoutMilliSec;
            return this;
        }

        public Builder withChannelName(String channelName) {
            this.channelName = channelName;
            return this;
        }

        public Builder withAdditionalToken(String additionalToken) {
            this.additionalToken = additionalToken;
            return this;
        }
        public HyperHealthRedisPublisher build() {
            // Only the endpoint is required, and it is checked only for null, not for content.
            Preconditions.checkNotNull(this.redisEndpoint, "Redis endpoint cannot be empty");

            if (this.redisConnectionTimeoutMilliSec == null) {
                this.redisConnectionTimeoutMilliSec = DEFAULT_REDIS_CONNECTION_TIMEOUT_MILLI_SEC;
            }
            if (this.publishTimeoutMilliSec == null) {
                this.publishTimeoutMilliSec = DEFAULT_PUBLISH_TIMEOUT_MILLI_SEC;
            }
            if (this.channelName == null) {
                this.channelName = DEFAULT_HYPER_SERVICE_CHANNEL;
            }

            return new HyperHealthRedisPublisher(
                    redisEndpoint,
                    redisPassword,
                    redisConnectionTimeoutMilliSec,
                    publishTimeoutMilliSec,
                    channelName,
                    additionalToken);
        }
    }
}
