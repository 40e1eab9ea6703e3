package com.elverel.service;

import com.google.common.base.Preconditions;
import com.sun.jna.Platform;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * One service instance on a node. Its service directory is named after its identity
 * ({@code <baseName>_<instanceId>.<version>}) and holds its manifest.json; environment.json beside it
 * is the node's environment manifest, whose roots the instance's directories are laid out under:
 * {@code <configuration>/<instanceName>}, {@code <temp>/<instanceName>} and
 * {@code <data>/<configName>/{data,logs,cache}/<instanceName>}.
 */
public class ServiceEnvironment implements IServiceEnvironment {
    static final String SERVICE_MANIFEST_FILE = "manifest.json";

    private final Path m_serviceDir;
    private final ServiceIdentity m_identity;
    private final ServiceManifest m_manifest;
    private final EnvironmentManifest m_environmentManifest;

    private ServiceEnvironment(Path serviceDir, ServiceIdentity identity, ServiceManifest manifest,
            EnvironmentManifest environmentManifest) {
        m_serviceDir = serviceDir;
        m_identity = identity;
        m_manifest = manifest;
        m_environmentManifest = environmentManifest;
    }

    /**
     * @param other the environment to copy
     */
    protected ServiceEnvironment(ServiceEnvironment other) {
        // Shares the other environment's manifest objects; it does not copy them.
        this(other.m_serviceDir, other.m_identity, other.m_manifest, other.m_environmentManifest);
    }

    /**
     * Reads the environment of the service installed in the given directory.
     *
     * @param serviceDir the service directory, named after the service's identity
     * @return the environment
     * @throws IllegalArgumentException if the directory is not named after a service identity
     * @throws java.io.UncheckedIOException if a manifest cannot be read
     */
    public static ServiceEnvironment newEnvironmentFromDirectory(Path serviceDir) {
        Preconditions.checkNotNull(serviceDir, "serviceDir cannot be null");
        // Absolute and normalized, so getFileName gives the directory's own name even for "." or a
        // trailing "/.", and resolveSibling finds a parent for environment.json.
        Path dir = serviceDir.toAbsolutePath().normalize();
        // Arguments are evaluated left to right, so a directory not named after an identity fails
        // before either manifest is read.
        return new ServiceEnvironment(dir,
                ServiceIdentity.valueOf(dir.getFileName().toString()),
                ServiceManifest.loadJson(dir.resolve(SERVICE_MANIFEST_FILE)),
                EnvironmentManifest.loadJson(Services.getEnvironmentManifestPath(dir)));
    }

    @Override
    public Path getServiceDir() {
        return m_serviceDir;
    }

    @Override
    public Path getConfigDir() {
        // Configuration and temp directories hang straight off their roots by instance name, with
        // no configuration name in between. For example, root "/cfg" and "vizqlserver_1" give
        // "/cfg/vizqlserver_1".
        return Paths.get(m_environmentManifest.getRoots().getConfiguration()).resolve(getInstanceName());
    }

    @Override
    public Path getDataDir() {
        // Data root "/d", configuration "tabsvc" and instance "vizqlserver_1" give
        // "/d/tabsvc/data/vizqlserver_1". Logs and cache follow the same shape.
        return getDeployDir().resolve("data").resolve(getInstanceName());
    }

    @Override
    public Path getTempDir() {
        return Paths.get(m_environmentManifest.getRoots().getTemp()).resolve(getInstanceName());
    }

    @Override
    public Path getLogDir() {
        return getDeployDir().resolve("logs").resolve(getInstanceName());
    }

    @Override
    public Path getCacheDir() {
        return getDeployDir().resolve("cache").resolve(getInstanceName());
    }

    @Override
    public Path getCrashDumpDir() {
        // Not per instance: every instance under the same configuration name gets the same crash
        // dump directory.
        return getDeployDir().resolve("crashdumps");
    }

    /**
     * @return the directory of the service's executables
     */
    public Path getBinDir() {
        return m_serviceDir.resolve("bin");
    }

    @Override
    public String getBaseName() {
        return m_identity.getBaseName();
    }

    /**
     * @return the instance number
     */
    public int getInstanceId() {
        return m_identity.getInstanceId();
    }

    @Override
    public String getInstanceName() {
        return m_identity.getInstanceName();
    }

    /**
     * @return the service's version
     */
    public String getVersion() {
        return m_identity.getVersion();
    }

    /**
     * @return the service's name, version and instance number
     */
    public ServiceIdentity getIdentity() {
        return m_identity;
    }

    /**
     * @return the instance's name qualified by the configuration name, unique on the node
     */
    public String getUniqueName() {
        // For example, "vizqlserver_1" under configuration "tabsvc" gives "vizqlserver_1.tabsvc".
        return getInstanceName() + "." + getConfigName();
    }

    /**
     * @return the name shown for the service, its description
     */
    public String getDisplayName() {
        return m_manifest.getDescription();
    }

    /**
     * @return the display name qualified by the unique name
     */
    public String getUniqueDisplayName() {
        return getDisplayName() + " (" + getUniqueName() + ")";
    }

    /**
     * @return the service's executable in its bin directory
     */
    public Path getAbsolutePathToServiceBinary() {
        // "vizqlserver" gives bin/vizqlserver.exe on Windows and bin/vizqlserver elsewhere.
        return getBinDir().resolve(getBaseName() + (Platform.isWindows() ? ".exe" : ""));
    }

    /**
     * @return the configuration name, e.g. "tabsvc"
     */
    public String getConfigName() {
        return m_environmentManifest.getConfigName();
    }

    /**
     * @return the service's manifest
     */
    public ServiceManifest getManifest() {
        return m_manifest;
    }

    /**
     * @return the node's environment manifest
     */
    public EnvironmentManifest getEnvironmentManifest() {
        return m_environmentManifest;
    }

    @Override
    public String toString() {
        return m_serviceDir.toString();
    }

    private Path getDeployDir() {
        return Paths.get(m_environmentManifest.getRoots().getData()).resolve(getConfigName());
    }
}
