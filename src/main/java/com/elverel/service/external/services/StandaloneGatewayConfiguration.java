package com.elverel.service.external.services;

/**
 * The configuration keys of the independent (standalone) gateways, written by the jobs that enable,
 * update and disable them.
 */
public final class StandaloneGatewayConfiguration {

    /** Whether independent gateways are on. */
    public static final String SG_ENABLED = "gateway.sg.enabled";
    /** The gateway group, as JSON. */
    public static final String SG_GATEWAYS = "gateway.sg.gateways";
    /** The ids of the gateways in the group. */
    public static final String SG_GATEWAYS_IDS = "gateway.sg.gateways.ids";

    private StandaloneGatewayConfiguration() {
    }
}
