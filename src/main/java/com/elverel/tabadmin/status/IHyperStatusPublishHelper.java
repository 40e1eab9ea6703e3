package com.elverel.tabadmin.status;

import com.google.common.net.HostAndPort;

/**
 * This interface is used to encapsulate data required by Hyper's Health check module to publish health info to REDIS.
 *
 */
public interface IHyperStatusPublishHelper {

    /**
     * This function determines if user has opted to send Hyper's health information.
     * @return  true if user has opted in
     *          false if user has opted out or REDIS information is not present
     */
    public boolean shouldPublishHealth();

    /**
     * Redis end points that will receive published health
     */
    public  HostAndPort getRedisEndpoint();

    /**
     * The hostname to be used while publishing Hyper's health; it is sent along with the health information.
     */
    public String getHyperHostnameForPublish();

    /**
     * Channel on which the Redis publisher sends health scores.
     */
    public String getRedisChannelName();

    /**
     * Password used to authenticate with the Redis endpoint.
     */
    public String getRedisPassword();
}
