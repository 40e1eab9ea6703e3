/*
 * Adds extra JVM options and an output file name to the inherited Java service configuration. Both
 * are built from the inherited base service name, and the constructor only passes its arguments to
 * the parent.
 */
package com.elverel.tabadmin.webapp;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.helpers.IJavaServiceConfigurationProvider;
import com.elverel.service.helpers.JavaServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class TabadminControllerConfiguration extends JavaServiceConfiguration {

  protected TabadminControllerConfiguration(
    ServiceEnvironment env,
    IConfigurationSettings settings,
    Iterable<IJavaServiceConfigurationProvider> additionalProviders
  ) {
    super(env, settings, additionalProviders);
  }

  /*
   * Override getExtraJVMOptions to add a -Dconfig.properties pointing to a file listing properties
   */
  @Override
  protected List<String> getExtraJVMOptions() {
    // A new list is built on each call, with the config.properties option always first.
    List<String> jvmOptions = new ArrayList<>();
    Path configDir = m_env.getConfigDir();
    Path propertiesFile = configDir.resolve(m_baseServiceName + ".properties");
    jvmOptions.add("-Dconfig.properties=" + propertiesFile.toUri().toString());
    if (m_settings.getBoolean("features.ZkMTLS")) {
      // The setting goes into the option as text, without being parsed.
      String maxOrder = m_settings.getString("netty.maxorder");
      jvmOptions.add("-Dio.netty.allocator.maxOrder=" + maxOrder);
    }
    return jvmOptions;
  }

  public String getOutputFileName() {
    // For example, base name svc gives svc.runjavaservice.json.
    return m_baseServiceName + ".runjavaservice.json";
  }
}
