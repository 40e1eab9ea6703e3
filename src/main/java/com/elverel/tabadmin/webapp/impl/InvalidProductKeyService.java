/*
 * Implements all 26 IProductKeyService methods with the same body: each throws
 * UnsupportedOperationException with one shared message, before reading any argument or touching
 * any state. The class has no fields and no dependencies, so construction cannot fail, and every
 * call fails the same way from any thread. An instance can fill an IProductKeyService dependency,
 * but every path that actually reaches it ends in that exception.
 */
package com.elverel.tabadmin.webapp.impl;

import com.elverel.tabadmin.webapp.viewmodels.LicensingStateType;
import com.elverel.tabadmin.webapp.viewmodels.OfflineActivationResponseType;
import com.elverel.tabadmin.webapp.viewmodels.ProductKeyInfoType;
import com.elverel.tabadmin.webapp.viewmodels.RegistrationType;

import java.util.Collection;

/**
 * This class is a stub for {@link IProductKeyService} meant to be autowired.
 * None of its methods are supported at runtime.
 */
public class InvalidProductKeyService implements IProductKeyService {

  @Override
  public Collection<ProductKeyInfoType> getProductKeys() {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public ProductKeyInfoType getWholeServerLicense() {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public void activate(String serial) {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public void activateTrial() {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public void returnLicense(String serial) {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public void resyncLicenses() {
    // Does no work before throwing, so nothing is left half done when the exception is raised.
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public LicensingStateType getLicensingState() {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public boolean isTrial() {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public RegistrationType getRegistration() {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public void setRegistration(RegistrationType rt) {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public String generateOfflineActivationRequest(String serialNumber) {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public String generateOfflineDeactivationRequest(String serialNumber) {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public OfflineActivationResponseType processOfflineActivationRequest(String request) {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public void processOfflineDeactivationRequest(String request) {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public void processASRActivationRequest() {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public boolean hasFlowsCapability() {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public boolean isLicensedForITManagementBundle() {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public boolean isLicensedForDataManagementBundle() {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public boolean isIdentityBasedActivationEnabled() {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public boolean isBackgrounderNodeRoleEnabled() {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public boolean isFilestoreNodeRoleEnabled() {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public boolean isLicensedForKeyManagement() {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }
  
  @Override
  public boolean isActive() {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
        + " it is not supported to be used at runtime");
  }

  @Override
  public boolean isUpdatable() {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
        + " it is not supported to be used at runtime");
  }

  @Override
  public boolean isZeroCapacityKey(String productKey) {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

  @Override
  public boolean lastChangeRequiresRestart() {
    throw new UnsupportedOperationException(
        "This class only exists as a stub to be autowired and"
            + " it is not supported to be used at runtime");
  }

}
