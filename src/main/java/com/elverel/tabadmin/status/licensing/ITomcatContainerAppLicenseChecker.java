package com.elverel.tabadmin.status.licensing;

import java.io.IOException;
import java.util.List;

/**
 * Checks whether licensing is satisfied for an application running under the Tomcat container.
 */
public interface ITomcatContainerAppLicenseChecker {

    /**
     * Checks whether licensing is satisfied for the given target.
     *
     * @param gatewayHosts
     * @param targetId
     * @return true if licensing is satisfied, false otherwise
     * @throws IOException if licensing check did not succeed
     */
    boolean isLicensingSatisfied(List<String> gatewayHosts, String targetId) throws IOException;
}
