/*
 * Changes the shared run-as-user service for Linux. The run-as user is hidden, no identity-store
 * check is made, and the setting is reported as editable. Loading the settings still goes through
 * the parent class.
 */
package com.elverel.tabadmin.webapp.impl.linux;

import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.LinuxCondition;
import com.elverel.tabadmin.webapp.config.IGeneratedConfigurationReader;
import com.elverel.tabadmin.webapp.impl.RunAsUserService;
import com.elverel.tabadmin.webapp.viewmodels.RunAsUserType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Linux-specific RunAsUserService overrides
 *
 */
@Component
@Conditional(LinuxCondition.class)
public class LinuxRunAsUserService extends RunAsUserService {

  private static Logger s_logger = LoggerFactory.getLogger(LinuxRunAsUserService.class);
  
  @Autowired
  public LinuxRunAsUserService(final IGeneratedConfigurationReader generatedConfigurationReader) {
    super(generatedConfigurationReader);
  }
  
  /**
   * Overridden so the run-as user is not displayed on Linux.
   * 
   * @return RunAsUserType fields pre-populated from {@code settings}
   * @see com.elverel.tabadmin.webapp.impl.RunAsUserService#fromKeys(com.elverel.tabadmin.configuration.IConfigurationSettings)
   */
  @Override
  public RunAsUserType fromKeys(final IConfigurationSettings settings) {
    // A null result from the parent is returned as is. Otherwise only its displayed flag is
    // changed.
    RunAsUserType rval = super.fromKeys(settings);
    if (null != rval) {
      rval.setDisplayed(false);
    }
    return rval;
  }

  @Override
  protected void validateUserAgainstIdentityStore(RunAsUserType runAsUser, IConfigurationSettings settingsForValidation) {
    // Only logs, so no run-as user is ever rejected by this check on Linux.
    s_logger.debug("validateUserAgainstIdentityStore is a no-op on Linux");
  }

  @Override
  public boolean isReadOnly() {
    // Reporting false means the run-as user is never treated as read-only here.
    return false;
  }
  
}
