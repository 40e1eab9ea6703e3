/*
 * Immutable value holding a health status and the load score behind it; neither field is checked,
 * so either may be null.
 */
package com.elverel.hyperhealth;

public class HyperHealth {
    private final HyperHealthStatus status;
    private final Double loadScore;

    public HyperHealth(HyperHealthStatus status, Double loadScore) {
        this.status = status;
        this.loadScore = loadScore;
    }

    public HyperHealthStatus getStatus() {
        return status;
    }

    public Double getLoadScore() {
        return loadScore;
    }
}
