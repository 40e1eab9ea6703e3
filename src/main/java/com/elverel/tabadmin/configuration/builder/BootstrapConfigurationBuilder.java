package com.elverel.tabadmin.configuration.builder;

import com.google.common.base.Preconditions;
import com.sun.jna.Platform;
import com.elverel.environment.crossplatform.SystemInformation;
import com.elverel.productversion.ProductVersion;
import com.elverel.service.Services;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.ConfigurationUtils;
import com.elverel.tabadmin.configuration.Constants;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.utils.time.SystemTimeZone;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constructs a {@link IConfigurationSettings} that has all the self-derived settings of the configuration system.
 */
public class BootstrapConfigurationBuilder {
    private static Logger s_logger = LoggerFactory.getLogger(BootstrapConfigurationBuilder.class);

    private final IConfigurationSettings m_configurationSettings =
            ConfigurationSettingsImpl.newConfigurationSettings();
    private final TabServiceEnvironment m_tabServiceEnvironment;

    // Will be set during initialization; prevents us from having to construct it multiple times.
    private Path m_deployDir;

    public BootstrapConfigurationBuilder(final TabServiceEnvironment tabServiceEnvironment) {
        Preconditions.checkNotNull(tabServiceEnvironment);
        m_tabServiceEnvironment = tabServiceEnvironment;
    }

    public IConfigurationSettings build() throws IOException {
        setRootPathsAndSettings();
        setDerivedCorePathsAndSettings();
        setDevMode();
        setTimeZone();
        setBinPaths();
        setSourceAndTargetFiles();
        setComponentConfigPaths();
        setComponentDeploymentPaths();
        setGatewaySettings();
        setLicensingSettings();
        setPGSQLSettings();
        setRepositorySettings();
        setServiceSettings();
        setSpecsSettings();
        setVizqlServerSettings();
        setVizPortalSettings();
        setWebClientsSettings();
        setWgServerSettings();
        setCrashReportingSettings();
        setPublishedConnectionEditorSettings();
        setMetricsEmbeddingSettings();
        setEmbeddingApiSettings();
        setExecutablePaths();
        setInstallPaths();
        setSystemInfo();

        return m_configurationSettings;
    }

    private String getExeName(final String prog) {
        return prog + Services.getExecutableFileExtension();
    }

    private void setRootPathsAndSettings() throws IOException {
        final String configName = m_tabServiceEnvironment.getConfigName();

        putBoolean("win32", Platform.isWindows());
        putBoolean("linux", Platform.isLinux());
        putString("config.name", configName);

        // Path to the configuration templates source directory
        putPath("config.template.dir", m_tabServiceEnvironment.getConfigTemplatesSourceDir());
        // Runtime deploy directory and children
        final Path deployRoot = m_tabServiceEnvironment.getWgUserRoot().resolve("data");
        putPath("deploy.root", deployRoot);
        m_deployDir = deployRoot.resolve(configName);
        putPath("deploy.dir", m_deployDir);
        putPath("config.service_discovery.dir", m_deployDir.resolve("services"));
        putString("node_id", m_tabServiceEnvironment.getEnvironmentManifest().getNodeId());
        putString("service.basename", m_tabServiceEnvironment.getBaseName());
        putInteger("service.instance_id", m_tabServiceEnvironment.getIdentity().getInstanceId());
        putPath("service.dir", m_tabServiceEnvironment.getServiceDir());
        putPath("service.log.dir", m_tabServiceEnvironment.getLogDir());
        putPath("service.temp.dir", m_tabServiceEnvironment.getTempDir());
        putPath("service.data.dir", m_tabServiceEnvironment.getDataDir());
        // Path to the config directory
        final Path configDir = m_tabServiceEnvironment.getConfigDir();
        putPath("config.target.dir", configDir);
        // Path to the settings file in the config directory, named after the config
        putPath("config.source.file", configDir.resolve(configName + ".yml"));
    }

    private void setDerivedCorePathsAndSettings() throws IOException {
        putString("domain.fqdn", cleanupFQDN(ConfigurationUtils.fetchFQDN()));
        putInteger("config.worker_id", 0);

        // Version
        putString("version.rstr", ProductVersion.getRstr());
        putBoolean("version.isbeta", ProductVersion.getIsBeta());
        putString("version.external", ProductVersion.getExternal());
        putString("version.current", ProductVersion.getVersionString());
        putString("version.short", ProductVersion.getShort());
        putString("version.build.date", ProductVersion.getBuildDate());
    }

    private void setDevMode() {
        // Side effect: if both 'workgroup-support' and 'tableau-support' exist as siblings
        // of the workgroup directory, then we always enable development mode and
        // set the user to that of the user running the service.
        final Path workgroupParent = m_tabServiceEnvironment.getWgUserRoot().getParent();
        if (workgroupParent != null) {
            final Path workgroupSupportPath = workgroupParent.resolve("workgroup-support");
            final Path tableauSupportPath = workgroupParent.resolve("tableau-support");
            if (Files.exists(workgroupSupportPath) && Files.exists(tableauSupportPath)) {
                putBoolean("development_mode", true);
                putString("development_user", System.getProperty("user.name"));
                putPath("tableau.support.dir", tableauSupportPath);
                return;
            }
        }
        putBoolean("development_mode", false);
    }

    private void setTimeZone() {
        // timezone
        putString("config.logging.time.zone_id", SystemTimeZone.getSystemTimeZone().getID());
        // strftime format string for timestamp formatting.
        putString("config.logging.time.strftime_ISO8601",
                "%Y-%m-%d %H:%M:%S");
        // SimpleDateFormat compatible string: suitable for doing timestamp formatting in java.
        putString("config.logging.time.java_ISO8601_with_tz",
                "yyyy-MM-dd HH:mm:ss.SSS Z");
    }

    private void setBinPaths() {
        // Path to the service bin directory
        putPath("wg.bin", m_tabServiceEnvironment.getBinDir());
    }

    private void setSourceAndTargetFiles() {
        // Source file from which we read the feature definitions. Relative to our base configuration.
        putPath("config.source.features_file",
                m_tabServiceEnvironment.getConfigTemplatesSourceDir().resolve("features.yml"));

        // Target files in the config directory
        final Path configDir = m_tabServiceEnvironment.getConfigDir();
        putPath("config.topology.file", configDir.resolve("topology.yml"));
        putPath("config.ports.file", configDir.resolve("ports.yml"));
        putPath("config.registration.directory", configDir);
        putPath("config.assetkeys.file", configDir.resolve("asset_keys.yml"));
        putPath("config.target.cacerts.file", configDir.resolve("cacerts"));
        putPath("config.target.newrelic", configDir.resolve("newrelic.yml"));
    }

    private void setComponentConfigPaths() {
        // Components
        final Path configDir = m_tabServiceEnvironment.getConfigDir();
        putPath("config.hyper.dir", configDir.resolve("hyper"));
        putPath("config.solr.dir", configDir.resolve("solr"));
        putPath("config.httpd.dir", configDir.resolve("httpd"));
    }

    private void setComponentDeploymentPaths() {
        // New Relic
        putPath("deploy.newrelic.log.dir", m_deployDir.resolve("logs"));

        // Crash Dumps
        putPath("deploy.crashdump.dir", m_deployDir.resolve("crashdumps"));
        putPath("deploy.crashdump.temp.dir",
                m_tabServiceEnvironment.getTempDir().resolve("crashdumps-temp"));

        // Cluster Controller
        putPath("deploy.clustercontroller.root", m_deployDir.resolve("clustercontroller"));
        putPath("deploy.clustercontroller.log.dir",
                m_deployDir.resolve("logs").resolve("clustercontroller"));

        // Dataengine
        putPath("deploy.dataengine.root", m_deployDir.resolve("dataengine"));

        // Hyper
        putPath("deploy.hyper.root", m_deployDir.resolve("hyper"));// Hyper server root
        // Apache
        putPath("deploy.gateway.data", m_deployDir.resolve("httpd")); // Apache data
        putPath("deploy.gateway.doc.root", m_deployDir.resolve("httpd").resolve("htdocs")); // Apache document root
        putPath("deploy.gateway.doc.shm", m_deployDir.resolve("httpd").resolve("temp")); // Shared mem dir for apache

        // Solr
        putPath("deploy.solr.data", m_deployDir.resolve("solr").resolve("data"));

        // vizqlserver
        putPath("deploy.vizqlserver.root", m_deployDir.resolve("vizqlserver"));
    }

    private void setGatewaySettings() {
        // Path to the control-gateway executable.
        final Path gatewayServiceDir = m_tabServiceEnvironment.getServiceDir();
        final Path gatewayRoot = gatewayServiceDir.resolve("apache");
        final String gatewayControlAppExe = Platform.isWindows() ? "control-gateway.exe" : "control-gateway";
        putPath("gateway.control.app", gatewayServiceDir.resolve("gateway").resolve(gatewayControlAppExe));

        putPath("gateway.root", gatewayRoot);

        // location of executables
        putPath("gateway.bin", gatewayRoot.resolve("bin"));
    }

    private void setLicensingSettings() {
        // Licensing
        putPath("deploy.licensing.file", m_tabServiceEnvironment.getConfigDir().resolve("tableau.lic"));
        // The bin directory from which lmreread, lmgrd, etc can be run
        putPath("deploy.licensing.asrdir", m_tabServiceEnvironment.getServiceDir().resolve("bin"));
    }

    private void setPGSQLSettings() {
        putInteger("pgsql.port", 8060);
        putPath("pgsql.trigger_file",
                m_deployDir.resolve("pgsql").resolve("pgsql_failover_trigger"));
        // Encoding settings
        putString("pgsql.locale.default",
                Platform.isWindows() ? "English_United States.1252" :
                        "en_US.UTF-8");
    }

    private void setRepositorySettings() {
        // Repository
        final Path repositoryRootPath = m_tabServiceEnvironment.getServiceDir().resolve("repository");
        putPath("repository.root", repositoryRootPath);
        putPath("repository.cacerts",
                repositoryRootPath.resolve("jre").resolve("lib").resolve("security").resolve("cacerts"));
    }

    private void setServiceSettings() {
        // Maximum logical processor count for caches, etc.
        putInteger("service.max_procs", 8);

        // Warn if there are fewer cores than this.
        putInteger("service.warn_procs", 4);
    }

    private void setSpecsSettings() {
        // Minimum number of cores we would like to have installed.
        putInteger("specs.recommended_cores", 8);
        // Recommended amount of memory to have installed (in megabytes).
        putInteger("specs.recommended_memory", Constants.RECOMMENDED_MEMORY);
    }

    private void setVizqlServerSettings() {
        // vizqlserver
        final Path vizqlServerRoot = m_tabServiceEnvironment.getServiceDir().resolve("vizqlserver");
        putPath("vizqlserver.mapsources", vizqlServerRoot.resolve("Mapsources"));
        putPath("vizqlserver.webdatasources", vizqlServerRoot.resolve("WebDatasources"));
        putPath("vizqlserver.patterns", vizqlServerRoot.resolve("Patterns"));
        putPath("vizqlserver.local", vizqlServerRoot.resolve("local"));
        putPath("vizqlserver.webroot", vizqlServerRoot.resolve("public"));
    }

    private void setVizPortalSettings() {
        // Vizportal client
        final Path vizportalclientRoot = m_tabServiceEnvironment.getServiceDir().resolve("vizportalclient");
        putPath("vizportal.client.root", vizportalclientRoot);
    }

    private void setPublishedConnectionEditorSettings() {
        // Published Connection Editor
        final Path publishedConnectionEditorRoot = m_tabServiceEnvironment.getServiceDir()
                .resolve("pconneditor");
        putPath("published_connection_editor.root", publishedConnectionEditorRoot);
    }

    private void setMetricsEmbeddingSettings() {
        // Metrics Embedding
        final Path metricsEmbeddingRoot = m_tabServiceEnvironment.getServiceDir().resolve("metricsembedding");
        putPath("metrics_embedding.root", metricsEmbeddingRoot);
    }

    private void setEmbeddingApiSettings() {
        // Embedding API
        final Path embeddingApiRoot = m_tabServiceEnvironment.getServiceDir().resolve("embeddingapi");
        putPath("embedding_api.root", embeddingApiRoot);
    }

    private void setWebClientsSettings() {
        // Web clients
        final Path webclientRoot = m_tabServiceEnvironment.getServiceDir().resolve("webclients");
        putPath("webclients.recommendations.root", webclientRoot.resolve("recommendationsPane"));
    }

    private void setWgServerSettings() {
        // wgserver
        final Path wgserverRoot = m_tabServiceEnvironment.getServiceDir().resolve("wgserver");
        putPath("wgserver.root", wgserverRoot);
        putString("wgserver.urlprefix", "wg");
    }

    private void setCrashReportingSettings() {
        // crash reporting
        putPath("crashreporting.root",
                m_tabServiceEnvironment.getServiceDir().resolve("crashreporting"));
    }

    private void setExecutablePaths() {
        // These are applications are all bundled into the 'service' directory, so the way their paths
        // are calculated is a bit different.
        final Path binPath = m_tabServiceEnvironment.getBinDir();
        final String bin32PathString = m_tabServiceEnvironment.getServiceDir().resolve("bin32").toString();

        putPath("app.hyper",
                m_tabServiceEnvironment.getServiceDir().resolve("hyper").resolve(getExeName("hyperd")));
        // 'lmreread' is in the bin directory.
        String lmrereadExeName = getExeName("lmreread");
        Path lmrereadPath = binPath.resolve(lmrereadExeName);
        if (Platform.isWindows()) {
            try {
                // On windows, the user could be running off a symlink, which Java does not
                // follow when getting the absolute path. With windows we need to find
                // the real path of the 'bin' directory. If we fail to detect anything
                // it simply means, the user is not running off a symlink, so silently
                // swallow any types of exceptions or errors.
                Path realBinPath = binPath.toRealPath();
                lmrereadPath = realBinPath.resolve(lmrereadExeName);
            } catch (Exception e) {
                // Keep the unresolved path.
            }
        }
        putPath("app.lmreread", lmrereadPath);
        putPath("app.protocolserver", binPath.resolve(getExeName("tabprotosrv")));
        putPath("app.protocolserver32", Paths.get(bin32PathString, getExeName("tabprotosrv")));
        putPath("app.tabcrashreporter", binPath.resolve(getExeName("tabcrashreporter")));
    }

    private void setInstallPaths() {
        // Install directory
        putPath("install.dir", Paths.get(m_tabServiceEnvironment.getEnvironmentManifest().getRoots().getInstallDir()));
    }

    private void setSystemInfo() {
        final SystemInformation sysInfo = new SystemInformation(m_tabServiceEnvironment.getWgUserRoot());
        final long processorCount = sysInfo.getProcessorCount();
        final long systemMemoryMb = sysInfo.getTotalMemoryMB();
        s_logger.debug("System processor count = {}", processorCount);
        s_logger.debug("System memory = {}MB", systemMemoryMb);
        putInteger("system.processors", processorCount);
        putInteger("system.memory_mb", systemMemoryMb);
    }

    private void putPath(final String key, final Path value) {
        s_logger.trace("{} = {}", key, value);
        m_configurationSettings.put(key, normalizePathString(value.toString()));
    }

    private void putString(final String key, final String value) {
        s_logger.trace("{} = {}", key, value);
        m_configurationSettings.put(key, value);
    }

    private void putInteger(final String key, final long value) {
        s_logger.trace("{} = {}", key, value);
        m_configurationSettings.put(key, value);
    }

    private void putBoolean(final String key, final boolean value) {
        s_logger.trace("{} = {}", key, value);
        m_configurationSettings.put(key, value);
    }

    private static String normalizePathString(final String pathString) {
        // Path are normalized to make text replacement easier; this guarantees
        // that they will always be of the same format.
        return pathString.replace("\\", "/");
    }

    private static String cleanupFQDN(final String fqdn) {
        if (fqdn == null) {
            return "";
        }
        final String[] tokens = fqdn.split("\u0000");
        if (tokens == null || tokens.length == 0) {
            return "";
        }
        return tokens[0].toLowerCase();
    }
}
