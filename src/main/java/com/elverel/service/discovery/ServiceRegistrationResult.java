package com.elverel.service.discovery;

import com.google.common.base.Preconditions;

/**
 * The outcome of a registration: what was registered and the id it got.
 */
public final class ServiceRegistrationResult {
    private final ServiceRegistrationInfo m_info;
    private final ServiceRegistrationId m_id;

    /**
     * @param info what was registered
     * @param id the id it got
     */
    public ServiceRegistrationResult(ServiceRegistrationInfo info, ServiceRegistrationId id) {
        // Both parts are required; a null info or id fails here with NullPointerException, not
        // later when a caller reads it.
        m_info = Preconditions.checkNotNull(info, "info is null");
        m_id = Preconditions.checkNotNull(id, "id is null");
    }

    /**
     * @return what was registered
     */
    public ServiceRegistrationInfo getInfo() {
        return m_info;
    }

    /**
     * @return the id it got
     */
    public ServiceRegistrationId getId() {
        return m_id;
    }
}
