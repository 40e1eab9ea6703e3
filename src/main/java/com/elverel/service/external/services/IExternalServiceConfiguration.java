package com.elverel.service.external.services;

import java.util.function.Predicate;

/**
 * The settings of a service that runs outside the server, such as an external repository or
 * external file storage.
 */
public interface IExternalServiceConfiguration {

    /**
     * @return whether the service runs outside the server
     */
    boolean isEnabled();

    /**
     * @return which configuration keys of the service belong to one installation and are neither
     *         exported nor imported
     */
    Predicate<String> getImportExportBlacklistedPropertyPredicates();
}
