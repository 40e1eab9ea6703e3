package com.elverel.tabadmin.configuration.freemarker;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elverel.productversion.ProductVersion;
import com.elverel.tabadmin.configuration.ContentSecurityPolicyExtractor;
import com.elverel.tabadmin.configuration.PortConfigurationExtractor;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * This class contains FreeMarker Templating Language functions that do not
 * clearly belong in other classes.
 */
public final class MiscFreemarkerFunctions {
  /**
   * Created on first use by GetRandom8CharString and then reused by every later call; the null
   * check is not synchronized, so concurrent first calls can each create one.
   */
  private static SecureRandom s_secureRandom = null;
  private MiscFreemarkerFunctions() {
  }

  /** FreeMarker function to return the path to the offline help, or an empty
   * string if it can't be read from the registry.
   * Returns forward slashes, not back slashes, e.g.
   *   "C:/Program Files/Common Files/.../Docs/Default/Help"
   */
  public static class GetWin32OfflineHelpDir implements TemplateMethodModelEx {
      @SuppressWarnings("rawtypes")
      @Override
      public Object exec(final List args) throws TemplateModelException {
          // The error message names GetWin32OfflineHelpUrl although the function is
          // GetWin32OfflineHelpDir.
          if (!args.isEmpty()) {
              throw new TemplateModelException("GetWin32OfflineHelpUrl takes no arguments");
          }
          try {
              // The key includes the short product version, so each installed version is looked up
              // under its own registry key.
              final String key = "SOFTWARE\\Wow6432Node\\Tableau\\Tableau Server "
                                 + ProductVersion.getShort() + "\\Directories";
              final String path = Advapi32Util.registryGetStringValue(
                      WinReg.HKEY_LOCAL_MACHINE, key, "Help");
              return path.replace("\\", "/");
          } catch (final Exception exc) {
              return "";
          }
      }
  }

  /** FreeMarker function to return a random 8 character string.
   */
  public static class GetRandom8CharString implements TemplateMethodModelEx {
      @SuppressWarnings("rawtypes")
      @Override
      public Object exec(final List args) throws TemplateModelException {
          if (!args.isEmpty()) {
              throw new TemplateModelException("GetRandom8CharString takes no arguments");
          }
          if (s_secureRandom == null) {
              s_secureRandom = new SecureRandom();
          }
          // Start and end of 0 with a null char array mean the full character range filtered to
          // letters and digits, drawn from the shared SecureRandom.
          return RandomStringUtils.random(8, 0, 0, true, true, null, s_secureRandom);
      }
  }

  /**
   * This function builds a PortConfigurationExtractor for the specified map of yml config props
   */
  public static class GetPortConfigurationExtractor implements TemplateMethodModelEx {

    /**
     * Build and return PortConfigurationExtractor for provided appconfig
     * @param  args FreeMarker templating language arguments
     * @return A PortConfigurationExtractor that can be used to extract all of the relevant port configuration
     * @throws TemplateModelException
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object exec(final @SuppressWarnings("rawtypes") List args) throws TemplateModelException {
      // Anything other than exactly one argument is rejected before the cast below.
      if (args.size() != 1)
        throw new TemplateModelException("PortConfigurationExtractor requires a single argument");

      // Unwrap the config map from the FreeMarker templating environment
      final Map<String, Object> appConfig = (Map<String, Object>) ((DefaultMapAdapter) args.get(0))
          .getWrappedObject();

      return new PortConfigurationExtractor(appConfig);
    }
  }

  /**
   * This function builds a ContentSecurityPolicyExtractor for the extracting Content Security Policy configs
   */
  public static class GetContentSecurityPolicyExtractor implements TemplateMethodModelEx {

    /**
     * Build and return ContentSecurityPolicyExtractor for provided appconfig
     * @param  args FreeMarker templating language arguments
     * @return A ContentSecurityPolicyExtractor built from the enforce and report-only directives
     * @throws TemplateModelException
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object exec(final @SuppressWarnings("rawtypes") List args) throws TemplateModelException {
      if (args.size() != 1)
        throw new TemplateModelException("GetContentSecurityPolicyExtractor requires a single argument");

      // Unwrap the config map from the FreeMarker templating environment and
      // split out the directive entries by their key prefix
      final Map<String, String> appConfig = (Map<String, String>) ((DefaultMapAdapter) args.get(0))
          .getWrappedObject();
      // Keys are kept only if they start with the prefix, and the prefix is stripped, e.g.
      // "content_security_policy.directive.script-src" becomes "script-src".
      final Map<String, String> ymlEnforceDirectives = filterMap(appConfig, "content_security_policy.directive.");
      final Map<String, String> ymlReportDirectives = filterMap(appConfig, "content_security_policy.report_only_directive.");

      return new ContentSecurityPolicyExtractor(appConfig, ymlEnforceDirectives, ymlReportDirectives);
    }

    /**
     * String.replace removes every occurrence of the prefix in the key, not only the leading one.
     * Collectors.toMap throws if two keys reduce to the same name.
     */
    private Map<String, String> filterMap(final Map<String, String> map, final String filterKey) {
      return map.entrySet().stream()
        .filter(e -> e.getKey().startsWith(filterKey))
        .collect(Collectors.toMap(e -> e.getKey().replace(filterKey, ""), e -> e.getValue()));
    }
  }
}
