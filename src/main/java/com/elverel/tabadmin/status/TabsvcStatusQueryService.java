/*
 * Answers tabsvc status queries by building a new TabsvcStatusMonitor for the given environment on
 * each call. The query data is not read.
 */
package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.status.TabsvcStatusQueryDataType;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TabsvcStatusQueryService implements IStatusQueryService<TabsvcStatusQueryDataType> {

    @Autowired
    public TabsvcStatusQueryService() {
        super();
    }

    @Override
    public Optional<ServiceInstanceStatus> execute(TabsvcStatusQueryDataType data, ServiceEnvironment environment) {
        final TabsvcStatusMonitor monitor = new TabsvcStatusMonitor(environment);
        // getStatus catches its own failures and always builds a status, so the Optional returned
        // here is always present.
        return Optional.of(monitor.getStatus());
    }
}
