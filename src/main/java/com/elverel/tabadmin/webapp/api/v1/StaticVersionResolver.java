package com.elverel.tabadmin.webapp.api.v1;

import com.google.common.base.Preconditions;

import java.util.function.Supplier;

/**
 * Static helper; it holds no state.
 */
public class StaticVersionResolver {
    /**
     * Resolve the specified version ID to an actual "static" ID.  In many APIs, there are incoming version requests
     * that may want to target a pending API or a requested version.  This can be inferred at this level.
     * @param versionId The version ID to resolve
     * @param requestedSupplier A Supplier that will give you the current config requested version if needed.
     * @return The version ID in lower case, with any alias resolved to the real version.
     */
    public static String resolveIdToVersion(String versionId, Supplier<String> requestedSupplier) {
        // A null versionId throws before any alias is compared.
        Preconditions.checkNotNull(versionId);
        if ("pending".equalsIgnoreCase(versionId)) {
            // "0" is returned as is; the pending alias matches in any case, for example "PENDING".
            return "0";
        }
        else if ("requested".equalsIgnoreCase(versionId)) {
            // The supplier is called only for this alias, and its result is returned without
            // lower-casing.
            return requestedSupplier.get();
        }

        return versionId.toLowerCase();
    }
}
