/*
 * Three health states; the load-based provider assigns them by threshold and failure.
 */
package com.elverel.hyperhealth;

public enum HyperHealthStatus {
    ACTIVE,
    BUSY,
    DOWN
}
