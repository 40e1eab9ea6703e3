/*
 * Picks a license checker by service name. The flow processor service gets the HTTP-based check;
 * any other name, including null, always counts as licensed.
 */
package com.elverel.tabadmin.status.licensing;

import com.elverel.domain.admin.IWorkerProcessInfo;

public class TomcatContainerAppLicenseCheckerFactory {

    public static ITomcatContainerAppLicenseChecker create(String serviceName) {
        if (IWorkerProcessInfo.Type.FLOWPROCESSOR.serviceName().equals(serviceName)) {
            return new FlowProcessorAppLicenseChecker();
        } else {
            return (gatewayHosts, targetId) -> true;
        }
    }
}
