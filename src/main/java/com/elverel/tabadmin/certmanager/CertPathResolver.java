/*
 * Maps an installation root to the keytool, openssl and openssl.cnf locations. The root comes
 * either from a service environment's service dir or from a manifest's install dir. Both feed the
 * same FromServiceDir methods, so each binary's directory layout is defined in one place.
 */
package com.elverel.tabadmin.certmanager;

import com.elverel.service.EnvironmentManifest;
import com.elverel.service.IServiceEnvironment;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Resolve keytool, openssl, and openssl.cnf from the installation directory.
 */
public final class CertPathResolver {

  public static Path getKeytoolPath(IServiceEnvironment serviceEnvironment) {
    return getKeytoolPathFromServiceDir(serviceEnvironment.getServiceDir());
  }

  public static Path getOpenSSLPath(IServiceEnvironment serviceEnvironment) {
    return getOpenSSLPathFromServiceDir(serviceEnvironment.getServiceDir());
  }

  public static Path getOpenSSLConfPath(IServiceEnvironment serviceEnvironment) {
    return serviceEnvironment.getServiceDir().resolve("apache").resolve("conf").resolve("openssl.cnf");
  }

  public static Path getKeytoolPath(EnvironmentManifest manifest) {
    return getKeytoolPathFromServiceDir(Paths.get(manifest.getRoots().getInstallDir()));
  }

  public static Path getOpenSSLPath(EnvironmentManifest manifest) {
    return getOpenSSLPathFromServiceDir(Paths.get(manifest.getRoots().getInstallDir()));
  }

  public static Path getKeytoolPathFromServiceDir(Path serviceDir) {
    // For root R this gives R/repository/jre/bin/keytool, with no file extension added.
    return serviceDir.resolve("repository").resolve("jre").resolve("bin").resolve("keytool");
  }

  public static Path getOpenSSLPathFromServiceDir(Path serviceDir) {
    // For root R this gives R/apache/bin/openssl.
    return serviceDir.resolve("apache").resolve("bin").resolve("openssl");
  }
}
