package com.elverel.service.discovery;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Identifies a registered service instance: its service and instance id.
 */
public final class ServiceRegistrationId {
    private final String m_service;
    private final String m_id;

    /**
     * @param service the service name
     * @param id the instance id within the service
     */
    public ServiceRegistrationId(String service, String id) {
        // Both fields are never null, so equals and hashCode need no null checks.
        m_service = Preconditions.checkNotNull(service, "service is null");
        m_id = Preconditions.checkNotNull(id, "id is null");
    }

    /**
     * @return the service name
     */
    public String getService() {
        return m_service;
    }

    /**
     * @return the instance id
     */
    public String getId() {
        return m_id;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof also rejects null. The class is final, so equality stays symmetric.
        if (!(other instanceof ServiceRegistrationId)) {
            return false;
        }
        ServiceRegistrationId that = (ServiceRegistrationId) other;
        return m_service.equals(that.m_service) && m_id.equals(that.m_id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_service, m_id);
    }

    @Override
    public String toString() {
        // For example "search/0".
        return m_service + "/" + m_id;
    }
}
