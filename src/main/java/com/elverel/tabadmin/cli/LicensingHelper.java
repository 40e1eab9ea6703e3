package com.elverel.tabadmin.cli;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.elverel.commandline.commons.LocalizedString;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Map;

public class LicensingHelper {
  
  private static final String SERVERAUTHORIZATIONTORUN_ENABLED = "serverauthorizationtorun.enabled";
  
  private static final String ATR_DURATION_CONFIG_KEY = "activationservice.requested_duration_seconds";

  /**
   * Only "duration" is a valid ATR setting; add entries here to accept more keys.
   */
  private static final Map<String, String> ATR_CONFIG_NAME_TO_TSM_CONFIG_NAME_MAP =
      ImmutableMap.of(
        "duration", ATR_DURATION_CONFIG_KEY);

  public enum AtrChoice {
    ATR,
    Flexera,
    None;
    
    public String getName() {
      // Gives e.g. "flexera" or "atr" for matching lower-case input.
      return this.name().toLowerCase();
    }
  };

  /**
   * Check whether ATR configuration key maps to a TSM config key
   *
   * @param key the configuration key
   * @return True if configuration key is valid for supporting functionality.
   */  
  public static boolean isValidAtrConfiguration(String key) {       
    
    return ATR_CONFIG_NAME_TO_TSM_CONFIG_NAME_MAP.containsKey(key);
  }
  
  /**
   * Maps the ATR configuration key to a TSM config key
   *
   * @param atrConfigName the configuration key
   * @return the corresponding TSM configuration key.
   * @throws IllegalStateException for an invalid configuration key
   */
  public static String getTsmConfigurationNameFromAtrConfigName(String atrConfigName) {
    // Check the configuration key for validity.
    Preconditions.checkState(ATR_CONFIG_NAME_TO_TSM_CONFIG_NAME_MAP.containsKey(atrConfigName), "Invalid key " + atrConfigName);

    // Map to tsm config name.
    return ATR_CONFIG_NAME_TO_TSM_CONFIG_NAME_MAP.get(atrConfigName);
  }

  /**
   * Checks if ATR mode is enabled
   *
   * @param serverApi the server API.
   * @return true if ATR enabled, false else.
   */  
  public static boolean getServerAuthorizationToRunEnabled(ServerApi serverApi) {
      TsmResponse response = serverApi.getRequestedConfiguration();
      // A missing key or a null value both count as disabled.
      if (response.getConfigKeys().containsKey(SERVERAUTHORIZATIONTORUN_ENABLED) &&
          response.getConfigKeys().get(SERVERAUTHORIZATIONTORUN_ENABLED) != null) {
        
        String value = response.getConfigKeys().get(SERVERAUTHORIZATIONTORUN_ENABLED).toString(); 
        // Anything other than a case-insensitive "true" counts as disabled.
        return value.equalsIgnoreCase("true");
      }
      return false;
  }

  public static void printRestartAdvice(ServerApi serverApi, LocalizedString loc, Boolean restartPending) {
    // A pending configuration takes priority over a required restart in the advice below.
    Boolean configPending = restartPending;
    Boolean restartRequired = serverApi.restartRequired().isRestartRequired();
    Boolean serverStarted = serverApi.getServerInfo().getInitializationState()
        == InitializationStateType.Initialized;

    // Nothing is printed when the server is not initialized.
    if (serverStarted) {
      if (configPending) {
        System.out.println(loc.getString("command.licenses.pending_changes_and_restart_prompt"));
      } else if (restartRequired) {
        System.out.println(loc.getString("command.licenses.restart_prompt"));
      }
      else {
        System.out.println(loc.getString("command.licenses.no_restart_prompt"));
      }
    }
  }

    /**
     * Parses an ISO 8601 date-time with offset using java.time.OffsetDateTime.
     *
     * @param iso8601Date a date formatted as a ISO 8601 date
     * @return a java.util.Date for iso8601Date
     */
    public static Date getDateFromISO8601String(final String iso8601Date)
    {
       // Needs an explicit offset, e.g. "2020-01-01T00:00:00Z" or "...+02:00"; a local time
       // without offset throws DateTimeParseException.
       return Date.from(OffsetDateTime.parse(iso8601Date).toInstant());
    }
}
