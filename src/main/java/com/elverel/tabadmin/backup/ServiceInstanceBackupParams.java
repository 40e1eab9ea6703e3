/*
 * Parameters given to a service instance backup: the originating job parameters, the directory to
 * write into and whether the controller is colocated.
 */
package com.elverel.tabadmin.backup;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elverel.tabadmin.webapp.asyncjobs.GenerateBackupJobParam;

public class ServiceInstanceBackupParams {
    private GenerateBackupJobParam m_jobParams;
    private String m_writePath;
    private boolean m_controllerColocated;

    /**
     * Jackson binds the JSON fields jobParams, writePath and controllerColocated through this
     * constructor, and a missing controllerColocated becomes false.
     */
    @JsonCreator
    public ServiceInstanceBackupParams(
            @JsonProperty("jobParams") GenerateBackupJobParam jobParams,
            @JsonProperty("writePath") String writePath,
            @JsonProperty("controllerColocated") boolean controllerColocated) {
        m_jobParams = jobParams;
        m_writePath = writePath;
        m_controllerColocated = controllerColocated;
    }

    public GenerateBackupJobParam getJobParams() {
        return m_jobParams;
    }

    public String getWritePath() {
        return m_writePath;
    }

    public boolean isControllerColocated() {
        return m_controllerColocated;
    }
}
