package com.elverel.tabadmin.preflightchecks;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * Maps preflight arguments and error text to a fixed set of placeholder categories, so telemetry
 * carries only the format or category of a value, never the value itself.
 */
public class PreflightChecksTelemetrySanitizer
{
  static final String DEFAULT_PATH = "<default>";

  // Windows credential formats
  static final String DOWNLEVEL_NETBIOS_FORMAT = "<netbios domain>\\<user>";
  static final String UPN_DNS_FORMAT = "<user>@<dns domain>";
  static final String DOWNLEVEL_DNS_FORMAT = "<dns domain>\\<user>";
  static final String UPN_NETBIOS_FORMAT = "<user>@<netbios domain>";
  static final String LOCAL_USER_FORMAT = ".\\<user>";
  static final String UNKNOWN_FORMAT = "<unknown format>";

  // Non-default directory path
  static final String NON_DEFAULT_PATH = "<non-default>";

  // Host categories
  static final String LOCALHOST = "<localhost>";
  static final String IPV4 = "<ipv4>";
  static final String IPV6 = "<ipv6>";
  static final String HOSTNAME = "<hostname>";

  // Errors
  static final String PERMISSIONS_ERROR = "<permissions error>";
  static final String PORTS_ERROR = "<ports error>";
  static final String LOCAL_PORT_OCCUPIED_FORMAT = "%s: Local Port Occupied";
  static final String REMOTE_PORT_UNAVAILABLE_FORMAT = "%s: Remote Port Unavailable";
  static final String UNKNOWN_ERROR = "<cannot determine error>";

  // Placeholder for arguments without a sanitizer
  static final String UNDEFINED_ARGUMENT = "<no sanitizer defined>";

  // Create a cache for pre-compiled patterns
  private Supplier<Pattern> m_memoizedUpnDnsPattern =
      Suppliers.memoize(this::createUpnDnsPattern);
  private Supplier<Pattern> m_memoizedUpnNetbiosPattern =
      Suppliers.memoize(this::createUpnNetbiosPattern);
  private Supplier<Pattern> m_memoizedDownlevelDnsPattern =
      Suppliers.memoize(this::createDownlevelDnsPattern);
  private Supplier<Pattern> m_memoizedDownlevelNetbiosPattern =
      Suppliers.memoize(this::createDownlevelNetbiosPattern);
  private Supplier<Pattern> m_memoizedLocalUserPattern =
      Suppliers.memoize(this::createLocalUserPattern);
  private Supplier<Pattern> m_memoizedExceptionMessagePattern =
      Suppliers.memoize(this::createExceptionMessagePattern);
  private Supplier<Map<Pattern, String>> m_portsErrorFormatMap =
      Suppliers.memoize(this::createPortsErrorPatternMap);

  // Create a map of arguments to sanitizer methods
  private Map<String, Function<String, String>> m_argToSanitizerMethod = createSanitizerMap();

  // For a list of errors, sanitize each and return a list of their bounded forms
  public List<String> sanitizeErrors(List<String> errors)
  {
    List<String> results = Lists.newArrayList();
    for (String error : errors)
    {
      results.add(sanitizeError(error));
    }
    return results;
  }

  // Generates a toString representation with sanitized values
  public String toStringWithSanitation(Map<?, ?> map)
  {
    // An empty map gives "{}". Otherwise the output uses AbstractMap-style "{k=v, k2=v2}"
    // formatting.
    Iterator<? extends Map.Entry<?, ?>> entries = map.entrySet().iterator();
    if (!entries.hasNext())
    {
      return "{}";
    }

    StringBuilder sb = new StringBuilder();
    sb.append('{');
    for (;;)
    {
      Map.Entry<?, ?> entry = entries.next();
      Object key = entry.getKey();
      Object value = entry.getValue();
      sanitizeAndAppend(sb, key, value);
      if (!entries.hasNext())
      {
        return sb.append('}').toString();
      }
      sb.append(',').append(' ');
    }
  }

  // Sanitize and append when a sanitizer method is defined for the key
  private void sanitizeAndAppend(StringBuilder sb, Object key, Object value)
  {
    // Only pairs where both key and value are Strings are sanitized. A String key without a
    // registered sanitizer has its value replaced by the placeholder, so values for unknown keys
    // are never emitted.
    if ((key instanceof String) && (value instanceof String))
    {
      sb.append(key);
      sb.append('=');
      if (m_argToSanitizerMethod.containsKey(key))
      {
        sb.append(m_argToSanitizerMethod.get(key).apply(value.toString()));
      }
      else
      {
        sb.append(UNDEFINED_ARGUMENT);
      }
    }
    else
    {
      // Not opted in to sanitization, use existing code from AbstractMap.toString
      sb.append(key == this ? "(this Map)" : key);
      sb.append('=');
      if (value instanceof Map)
      {
        // Nested maps are sanitized recursively, but values of other types, such as lists, are
        // appended with their own toString.
        sb.append(value == this ? "(this Map)"
            : toStringWithSanitation((Map<?, ?>) value));
      }
      else
      {
        sb.append(value);
      }
    }
  }

  // Create a map of arguments that need to be sanitized mapped to their sanitizer methods
  private Map<String, Function<String, String>> createSanitizerMap()
  {
    Map<String, Function<String, String>> argToSanitizerMethod = Maps.newHashMap();
    argToSanitizerMethod.put("runasuser", (Function<String, String>) this::sanitizeRunAsUser);
    argToSanitizerMethod.put("installdir", (Function<String, String>) this::sanitizeInstallDir);
    argToSanitizerMethod.put("datadir", (Function<String, String>) this::sanitizeDataDir);
    argToSanitizerMethod.put("httpd", (Function<String, String>) this::sanitizeHostAndPort);
    argToSanitizerMethod.put("postgres", (Function<String, String>) this::sanitizeHostAndPort);
    argToSanitizerMethod.put("tabadminagent",
        (Function<String, String>) this::sanitizeHostAndPort);
    argToSanitizerMethod.put("tabadmincontroller",
        (Function<String, String>) this::sanitizeHostAndPort);
    return argToSanitizerMethod;
  }

  // Remove upn, downlevel information
  private String sanitizeRunAsUser(String runAsUser)
  {
    // Netbios Domain specified
    if (m_memoizedDownlevelNetbiosPattern.get().matcher(runAsUser).matches())
    {
      return DOWNLEVEL_NETBIOS_FORMAT;
    }
    // DNS Domain specified, use regex to differenciate upn vs. downlevel
    if (m_memoizedUpnDnsPattern.get().matcher(runAsUser).matches())
    {
      return UPN_DNS_FORMAT;
    }
    if (m_memoizedDownlevelDnsPattern.get().matcher(runAsUser).matches())
    {
      return DOWNLEVEL_DNS_FORMAT;
    }
    if (m_memoizedUpnNetbiosPattern.get().matcher(runAsUser).matches())
    {
      return UPN_NETBIOS_FORMAT;
    }
    if (m_memoizedLocalUserPattern.get().matcher(runAsUser).matches())
    {
      return LOCAL_USER_FORMAT;
    }
    // Anything else, like a service user, just mask
    return runAsUser.replaceAll("[0-9]", "0").replaceAll("[A-Z]", "A").replaceAll("[a-z]", "a");
  }

  private String sanitizeInstallDir(String installDir)
  {
    return sanitizeDir(installDir, "ProgramFiles", "C:\\Program Files\\Tableau");
  }

  private String sanitizeDataDir(String dataDir)
  {
    return sanitizeDir(dataDir, "ProgramData", "C:\\ProgramData\\Tableau");
  }

  // Check to see if the passed in value contains the default data or install dir
  private String sanitizeDir(String dir, String envKey, String defaultValue)
  {
    // Environment variable names are matched case-insensitively, and the first match wins if
    // several differ only in case.
    Optional<Map.Entry<String, String>> firstEntry = System.getenv().entrySet().stream()
        .filter(e -> e.getKey().equalsIgnoreCase(envKey)).findFirst();
    // With ProgramFiles=D:\\Apps this compares against "D:\\Apps\\Tableau"; the comparison ignores
    // case but not trailing separators, so "D:\\Apps\\Tableau\\" counts as non-default.
    final String path = firstEntry.isPresent() ? firstEntry.get().getValue() + "\\Tableau"
        : defaultValue;
    return dir.equalsIgnoreCase(path) ? DEFAULT_PATH : NON_DEFAULT_PATH;
  }

  // Sanitize based on hostname
  private String sanitizeHostAndPort(String hostAndPort)
  {
    // Find the port separator, bypassing ipv6
    int portSeparatorIndex = hostAndPort.lastIndexOf(":");
    // No colon at all means no port, and the value gets the unknown-format marker rather than a
    // host category.
    if (portSeparatorIndex < 0)
    {
      return UNKNOWN_FORMAT;
    }

    InetAddressValidator validator = InetAddressValidator.getInstance();
    String host = hostAndPort.substring(0, portSeparatorIndex);
    if (host.equalsIgnoreCase("localhost"))
    {
      return LOCALHOST;
    }
    if (validator.isValidInet4Address(host))
    {
      return IPV4;
    }
    if (validator.isValidInet6Address(host))
    {
      return IPV6;
    }
    return HOSTNAME;
  }

  // Patterns for the account formats
  private Pattern createUpnDnsPattern()
  {
    String upnRegex = "^[^\"\\/\\\\\\[\\]:;|=,+*?<>]+?@[a-zA-Z0-9\\-]+?\\.[a-zA-Z0-9\\-.]+?$";
    return Pattern.compile(upnRegex, Pattern.MULTILINE);
  }

  private Pattern createUpnNetbiosPattern()
  {
    String upnRegex = "^[^\"\\/\\\\\\[\\]:;|=,+*?<>]+?@[a-zA-Z0-9\\-]+?$";
    return Pattern.compile(upnRegex, Pattern.MULTILINE);
  }

  private Pattern createDownlevelDnsPattern()
  {
    String downlevelRegex =
        "^[a-zA-Z0-9\\-]+\\.[a-zA-Z0-9\\-.]+\\\\[^\"\\/\\\\\\[\\]:;|=,+*?<>]+$";
    return Pattern.compile(downlevelRegex, Pattern.MULTILINE);
  }

  private Pattern createDownlevelNetbiosPattern()
  {
    String downlevelRegex = "^[a-zA-Z0-9\\-]+\\\\[^\"\\/\\\\\\[\\]:;|=,+*?<>]+$";
    return Pattern.compile(downlevelRegex, Pattern.MULTILINE);
  }

  private Pattern createLocalUserPattern()
  {
    String downlevelRegex = "^\\.\\\\[^\"\\/\\\\\\[\\]:;|=,+*?<>]+$";
    return Pattern.compile(downlevelRegex, Pattern.MULTILINE);
  }

  private Pattern createExceptionMessagePattern()
  {
    // Group 1 keeps an optionally package-qualified name ending in "Exception:", and ".*$"
    // consumes the rest of that line. With MULTILINE, each such line is matched and reported
    // separately, e.g. "java.io.IOException: secret" becomes "java.io.IOException: <exception
    // message intentionally omitted>".
    String exceptionMessageRegex =
        "((?>\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*\\.)*?\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*Exception:).*$";
    return Pattern.compile(exceptionMessageRegex, Pattern.MULTILINE);
  }

  // Create a map from each pattern of ports errors to its correct sanitized form
  private Map<Pattern, String> createPortsErrorPatternMap()
  {
    // A HashMap gives no iteration order, so if an error matches more than one pattern, the chosen
    // format is not fixed. The two local patterns share a format, so only a text that matches both
    // a local and a remote pattern is affected.
    Map<Pattern, String> patternToSanitizedFormatMap = new HashMap<Pattern, String>();
    String localErrorRegex =
        "^.*You can change the port Tableau Server is using for (\\w+).*$";
    String localErrorAmbigServiceRegex = "^We were unable to open port number.*$";
    String remoteServiceErrorRegex = "^Can't connect to (\\w+).*$";
    patternToSanitizedFormatMap.put(Pattern.compile(localErrorRegex, Pattern.MULTILINE),
        LOCAL_PORT_OCCUPIED_FORMAT);
    patternToSanitizedFormatMap.put(Pattern.compile(localErrorAmbigServiceRegex, Pattern.MULTILINE),
        LOCAL_PORT_OCCUPIED_FORMAT);
    patternToSanitizedFormatMap.put(Pattern.compile(remoteServiceErrorRegex, Pattern.MULTILINE),
        REMOTE_PORT_UNAVAILABLE_FORMAT);
    return patternToSanitizedFormatMap;
  }

  /**
   * Bounded an error to one of four categories:
   * <ul>
   * <li>Preserve "SomeCustomException:" but keep message removed</li>
   * <li>Port Issues</li>
   * <li>Permissions issues</li>
   * <li>SCL failures we did not recognize</li>
   * </ul>
   */
  private String sanitizeError(String error)
  {

    // Look for pattern matchings exceptions in error text
    Matcher exceptionMessageMatcher = m_memoizedExceptionMessagePattern.get().matcher(error);
    // Exception text takes priority over every other category, even when it also mentions ports or
    // permissions.
    if (exceptionMessageMatcher.find())
    {
      StringBuilder sanitized = new StringBuilder();
      do
      {
        if (sanitized.length() > 0)
        {
          sanitized.append('\n');
        }
        sanitized.append(exceptionMessageMatcher.group(1))
            .append(" <exception message intentionally omitted>");
      }
      while (exceptionMessageMatcher.find());
      return sanitized.toString();
    }

    // Errors not related to ports
    if ((!StringUtils.containsIgnoreCase(error, "port")
        && !StringUtils.containsIgnoreCase(error, "firewall")))
    {
      // Permission errors
      if (StringUtils.containsIgnoreCase(error, "permission"))
      {
        return PERMISSIONS_ERROR;
      }

      // Errors we don't know how to sanitize or classify
      return UNKNOWN_ERROR;
    }

    return sanitizePortsError(error);
  }

  // Lookup the message format for the error
  private String sanitizePortsError(String error)
  {
    for (Map.Entry<Pattern, String> patternFormatEntry : m_portsErrorFormatMap.get().entrySet())
    {
      Matcher errorMatcher = patternFormatEntry.getKey().matcher(error);
      if (errorMatcher.find())
      {
        // For the error with a service, include the service that errored
        if (errorMatcher.groupCount() > 0)
        {
          return String.format(patternFormatEntry.getValue(), errorMatcher.group(1));
        }

        // For the error without a service, return the format as is
        return patternFormatEntry.getValue();
      }
    }

    // Generic port error
    return PORTS_ERROR;
  }
}
