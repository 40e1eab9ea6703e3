/*
 * Declares the product key and licensing operations the web app uses: listing keys and the
 * whole-server license, activation by serial number, trial activation, license return and resync,
 * registration get and set, an offline request exchange, and boolean queries about capabilities
 * and licensing state.
 */
package com.elverel.tabadmin.webapp.impl;

import com.elverel.tabadmin.webapp.viewmodels.LicensingStateType;
import com.elverel.tabadmin.webapp.viewmodels.OfflineActivationResponseType;
import com.elverel.tabadmin.webapp.viewmodels.ProductKeyInfoType;
import com.elverel.tabadmin.webapp.viewmodels.RegistrationType;

import java.util.Collection;

public interface IProductKeyService {

  Collection<ProductKeyInfoType> getProductKeys();

  ProductKeyInfoType getWholeServerLicense();

  /**
   * Activates the product associated with the serial number provided.
   */
  void activate(String serial);

  /**
   * Activates a trial of the product.
   */
  void activateTrial();

  /**
   * Returns the license associated with the serial number provided.
   */
  void returnLicense(String serial);

  /**
   * Resync the licensing states.
   */
  void resyncLicenses();

  LicensingStateType getLicensingState();

  boolean isTrial();

  RegistrationType getRegistration();

  void setRegistration(RegistrationType rt);

  /**
   * The generate methods take a serial number and return the request as a string.
   * processOfflineActivationRequest returns a view type, while processOfflineDeactivationRequest
   * returns nothing.
   */
  String generateOfflineActivationRequest(String serialNumber);

  String generateOfflineDeactivationRequest(String serialNumber);

  OfflineActivationResponseType processOfflineActivationRequest(String request);

  void processOfflineDeactivationRequest(String request);

  void processASRActivationRequest();

  boolean hasFlowsCapability();

  boolean isLicensedForITManagementBundle();

  boolean isLicensedForDataManagementBundle();

  boolean isIdentityBasedActivationEnabled();

  boolean isBackgrounderNodeRoleEnabled();

  boolean isFilestoreNodeRoleEnabled();

  boolean isLicensedForKeyManagement();

  boolean isActive();

  boolean isUpdatable();

  boolean isZeroCapacityKey(String productKey);

  boolean lastChangeRequiresRestart();

}
