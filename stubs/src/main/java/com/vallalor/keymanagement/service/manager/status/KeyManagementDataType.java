// Stand-in for the vallalor key management library's KeyManagementDataType (not served by any registry).
package com.vallalor.keymanagement.service.manager.status;

import java.util.ArrayList;
import java.util.List;

/**
 * Status of the key management store, as the REST API reports it.
 */
public class KeyManagementDataType {
    private String m_mode;
    private List<String> m_masterKeyIds = new ArrayList<>();

    /**
     * @return the key management mode, e.g. "local"; null when no store is initialized
     */
    public String getMode() {
        return m_mode;
    }

    /**
     * @param mode the key management mode
     */
    public void setMode(String mode) {
        m_mode = mode;
    }

    /**
     * @return ids of the master keys in the store, oldest first; only the active one in a summary
     */
    public List<String> getMasterKeyIds() {
        return m_masterKeyIds;
    }

    /**
     * @param masterKeyIds ids of the master keys
     */
    public void setMasterKeyIds(List<String> masterKeyIds) {
        m_masterKeyIds = masterKeyIds;
    }
}
