/*
 * Converts cluster property values between their stored forms and their REST view model forms, in
 * both directions. Offline licensing flags are copied field by field into a new object, and the
 * operating system enum is mapped constant by constant. ClusterPropertiesService calls these
 * static methods on every read and write.
 */
package com.elverel.tabadmin.webapp.impl;

import com.elverel.service.OperatingSystem;
import com.elverel.tabadmin.cluster.properties.OfflineLicensingProperties;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.viewmodels.OfflineLicensingPropertiesType;
import com.elverel.tabadmin.webapp.viewmodels.OperatingSystemType;

public class ClusterPropertiesObjectsFactory {

  /**
   * Copies the three flags into a new view object. A null argument throws NullPointerException on
   * the first getter call.
   */
  public static OfflineLicensingPropertiesType getOfflineLicensingPropertiesType(OfflineLicensingProperties props) {
    OfflineLicensingPropertiesType propsType = new OfflineLicensingPropertiesType();
    propsType.setActivationFileCreated(props.isActivationFileCreated());
    propsType.setTrustedStorageInitialized(props.isTrustedStorageInitialized());
    propsType.setDeactivationFileCreated(props.isDeactivationFileCreated());
    return propsType;
  }

  public static OfflineLicensingProperties getOfflineLicensingProperties(OfflineLicensingPropertiesType offlinePropsType) {
    OfflineLicensingProperties props = new OfflineLicensingProperties();
    props.setActivationFileCreated(offlinePropsType.isActivationFileCreated());
    props.setTrustedStorageInitialized(offlinePropsType.isTrustedStorageInitialized());
    props.setDeactivationFileCreated(offlinePropsType.isDeactivationFileCreated());
    return props;
  }

  public static OperatingSystemType getOperatingSystemType(OperatingSystem operatingSystem) {
    // Only Windows and Linux are mapped. Any other constant reaches the default branch and becomes
    // a 500 RestException, and a null argument throws NullPointerException from the switch itself.
    switch (operatingSystem) {
      case Windows:
        return OperatingSystemType.Windows;
      case Linux:
        return OperatingSystemType.Linux;
      default:
        throw new RestException(RestApiErrorResponseCode.INTERNAL_SERVER_ERROR,
            "Invalid data in ZooKeeper",
            "Unexpected Operating System read from ZooKeeper " + operatingSystem.toString());
    }
  }

  public static OperatingSystem getOperatingSystem(OperatingSystemType operatingSystemType) {
    // Mirrors the mapping above: Windows and Linux map to the same-named OperatingSystem
    // constants, and anything else is rejected as a 500.
    switch (operatingSystemType) {
      case Windows:
        return OperatingSystem.Windows;
      case Linux:
        return OperatingSystem.Linux;
      default:
        throw new RestException(RestApiErrorResponseCode.INTERNAL_SERVER_ERROR,
            "Invalid data passed",
            "Unexpected Operating System state " + operatingSystemType.toString());
    }
  }
}
