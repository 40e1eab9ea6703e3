package com.elverel.tabadmin.webapp.impl;

import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;
import com.elverel.tabadmin.webapp.viewmodels.OfflineLicensingPropertiesType;
import com.elverel.tabadmin.webapp.viewmodels.OperatingSystemType;

public interface IClusterPropertiesService
{
    /**
     * This setter only moves the state forward; the interface has no method to read or reset it.
     */
    public void setInitializationStateToInitialized();

    /** The cluster's initialization state. */
    public InitializationStateType getInitializationState();

    /** Sets the cluster's initialization state. */
    public void setInitializationState(InitializationStateType initializationStateType);

    /** The offline licensing properties. */
    public OfflineLicensingPropertiesType getOfflineLicensingProperties();

    /** Sets the offline licensing properties. */
    public void setOfflineLicensingProperties(OfflineLicensingPropertiesType offlineLicensingPropsType);

    /** Sets whether the offline licensing trusted storage is initialized. */
    public void setOfflineLicensingTrustedStorageInitialized(boolean isInitialized);

    /** Sets whether the offline activation file was created. */
    public void setOfflineLicensingActivationFileCreated(boolean isCreated);

    /** The cluster's operating system. */
    public OperatingSystemType getOperatingSystem();

    /** Sets the cluster's operating system. */
    public void setOperatingSystem(OperatingSystemType operatingSystemType);

    /** The cluster's PostgreSQL version. */
    public String getPostgresVersion();

    /** Clears the offline activation flag. */
    public void resetOfflineLicensingActivation();

    /** Clears the offline deactivation flag. */
    public void resetOfflineLicensingDeactivation();

    /** Sets whether the offline deactivation file was created. */
    public void setOfflineLicensingDeactivationFileCreated(boolean isCreated);
}
