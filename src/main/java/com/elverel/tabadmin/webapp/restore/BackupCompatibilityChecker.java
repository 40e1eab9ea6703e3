/*
 * Decides whether a backup archive can be restored on this node and returns a
 * BackupCompatibilityResult that is succeeded, failed or threw, carrying a message key.
 * checkBackupCompatibility runs the checks in a fixed order and returns the first result that
 * holds an error key: readability, then legacy layout, then KMS presence (skipped for
 * Postgres-only), then identity matching strategy (for no-config restores that do not skip
 * identity store verification). After that the mode decides the rest: Postgres-only succeeds,
 * no-config compares identity store configurations, and a full restore checks external services
 * and then the topology. The deep comparisons are delegated to RestoreTsbakFiles, and their
 * exceptions are turned into results rather than thrown.
 */
package com.elverel.tabadmin.webapp.restore;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.ZipUtils;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobParam;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupCompatibilityChecker {

	/**
	 * Message keys placed in returned results; some results add arguments, such as the option name
	 * for the no-config case or the two differing configurations.
	 */
	public static final String CHECK_BACKUP_COMPATIBILITY_IDENTITY_STORE_NO_CONFIG = "job.restore.step.check_backup_compatibility.identity_store_configurations.no_config";
	public static final String CHECK_BACKUP_COMPATIBILITY_IDENTITY_STORE_CONFIGURATIONS_INCOMPATIBLE = "job.restore.step.check_backup_compatibility.identity_store_configurations.incompatible";
	public static final String CHECK_BACKUP_COMPATIBILITY_IDENTITY_STORE_CONFIGURATIONS_ERROR = "job.restore.step.check_backup_compatibility.identity_store_configurations.error";
	public static final String CHECK_BACKUP_COMPATIBILITY_IDENTITY_MATCHING_STRATEGY_INCOMPATIBLE = "job.restore.step.check_backup_compatibility.identity_matching_strategy.incompatible";
	public static final String CHECK_BACKUP_COMPATIBILITY_IDENTITY_MATCHING_STRATEGY_ERROR = "job.restore.step.check_backup_compatibility.identity_matching_strategy.error";
	public static final String CHECK_BACKUP_COMPATIBILITY_TOPOLOGY_COMPATIBILITY_INCOMPATIBLE = "job.restore.step.check_backup_compatibility.topology_compatibility.incompatible";
	public static final String CHECK_BACKUP_COMPATIBILITY_TOPOLOGY_COMPATIBILITY_ERROR = "job.restore.step.check_backup_compatibility.topology_compatibility.error";
	public static final String CHECK_BACKUP_COMPATIBILITY_NO_READ_ACCESS = "job.restore.step.check_backup_compatibility.no_read_access";
	public static final String CHECK_BACKUP_COMPATIBILITY_LEGACY_VERSION = "job.restore.step.check_backup_compatibility.legacy_version";

	public static final String CHECK_BACKUP_COMPATIBILITY_NO_KMS_PRESENT = "job.restore.step.check_backup_compatibility.no_kms_present";
	/**
	 * Compared with Maven's DefaultArtifactVersion, so segments are numeric: a backup at 1.8, 1.10
	 * or 2.0 must have a KMS store, while 1.7 does not.
	 */
	public static final String FIRST_BACKUP_VERSION_WITH_KMS = "1.8";

	public static final String CHECK_BACKUP_COMPATIBILITY_CONFIG_CURRENT_HAS_EXTERNAL = "job.restore.step.check_backup_compatibility.error.external_services_present.current";
	public static final String CHECK_BACKUP_COMPATIBILITY_CONFIG_OTHER_HAS_EXTERNAL = "job.restore.step.check_backup_compatibility.error.external_services_present.other";
	public static final String CHECK_BACKUP_COMPATIBILITY_CONFIG_ERROR = "job.restore.step.check_backup_compatibility.configuration.error";

	/**
	 * Set once by the constructor and shared by every check that reads the archive.
	 */
	private RestoreTsbakFiles m_restoreTsbakFiles;

	@Autowired
	public BackupCompatibilityChecker(RestoreTsbakFiles restoreTsbakFiles) {
		m_restoreTsbakFiles = restoreTsbakFiles;
	}

	/**
	 * Checks backup compatibility.
	 * If configuration is both in backup and on this control node, then it must be equal for restore/import,
	 * and must be compatible (preserve identity matching strategy) for reconfiguring identity store
	 * in this control node's instance.
	 * @param params
	 * @param allServicesOnNodes
	 * @return
	 */
	public BackupCompatibilityResult checkBackupCompatibility(RestoreJobParam params,
															  TopologyDeployment allServicesOnNodes, String localHostconfigVersion) {

		// Readability comes first because the later checks open the archive.
		BackupCompatibilityResult readableResult = checkBackupReadable(params);
		if (readableResult.getErrorMessageKey().isPresent()) {
			return readableResult;
		}

		BackupCompatibilityResult legacyResult = checkVersion(params);
		if (legacyResult.getErrorMessageKey().isPresent()) {
			return legacyResult;
		}

		// Postgres-only restores skip the KMS check.
		if (!params.isPostgresOnly()) {
			BackupCompatibilityResult kmsValidationResult = checkKmsValid(params);
			if (kmsValidationResult.getErrorMessageKey().isPresent()) {
				return kmsValidationResult;
			}
		}

		// Runs before the Postgres-only return, so a restore that is both Postgres-only and
		// no-config still gets this check.
		if( params.isNoConfig() && !params.skipIdentityStoreVerification() ){
			BackupCompatibilityResult identityMatchingCompatibilityResult = checkIdentityMatchingStrategyCompatibility(params, localHostconfigVersion);
			if (identityMatchingCompatibilityResult.getErrorMessageKey().isPresent()) {
				return identityMatchingCompatibilityResult;
			}
		}

		// Postgres only means only data is taken from backup.
		if (params.isPostgresOnly()) {
			return BackupCompatibilityResult.succeeded();
		}

		//If it's an tsbak with only user configuration settings, we need to ensure
		//the configuration file from the control node is compatible with the tsbak.
		if (params.isNoConfig()) {
			// With verification skipped, a no-config restore ends here; the identity matching
			// check above was skipped too.
			if (params.skipIdentityStoreVerification()) {
				return BackupCompatibilityResult.succeeded();
			}

			return checkIdentityStoreConfiguration(params, localHostconfigVersion);
		}

		// Full restore: the external-services check must pass before the topology is looked at.
		BackupCompatibilityResult backupCompatibilityResult = checkConfigurationCompatibility(params, localHostconfigVersion);
		if (backupCompatibilityResult.getErrorMessageKey().isPresent()) {
			return backupCompatibilityResult;
		}

		// With no topology in play, the configuration check alone decides.
		if (!params.isNoTopology()) {
			return compareTopologies(params, allServicesOnNodes, localHostconfigVersion);
		} else {
			return BackupCompatibilityResult.succeeded();
		}
	}

	/**
	 * Checks backup compatibility with local configuration.
	 * @param params
	 * @return
	 */
	BackupCompatibilityResult checkConfigurationCompatibility( RestoreJobParam params, String localHostconfigVersion ) {
		// Only delegates to the external-services check.
		return checkConfigurationHasNoExternalServices(params, localHostconfigVersion);
	}

	/**
	 * Verifies that neither the backup tsbak configuration nor the local control node configuration
	 * has external services configured.
	 *
	 * @param params
	 * @param localHostconfigVersion
	 * @return
	 */
	BackupCompatibilityResult checkConfigurationHasNoExternalServices(RestoreJobParam params, String localHostconfigVersion) {
		try {
			m_restoreTsbakFiles.checkNoExternalServicesConfigured(params.getTsbakPath(), localHostconfigVersion);
		} catch (TopologyIncludesExternalServicesException se) {
			// The exception reports which side has external services; the current node gets the
			// ".current" key and the backup gets ".other".
			if (se.currentConfigHasExternalService()) {
				return BackupCompatibilityResult.failed(CHECK_BACKUP_COMPATIBILITY_CONFIG_CURRENT_HAS_EXTERNAL);
			} else {
				return BackupCompatibilityResult.failed(CHECK_BACKUP_COMPATIBILITY_CONFIG_OTHER_HAS_EXTERNAL);
			}
		} catch (Exception e) {
			// Any other failure becomes a threw result that keeps the exception instead of
			// propagating it.
			return BackupCompatibilityResult.threw(CHECK_BACKUP_COMPATIBILITY_CONFIG_ERROR, e);
		}
		return BackupCompatibilityResult.succeeded();
	}

	@VisibleForTesting
    BackupCompatibilityResult checkVersion(RestoreJobParam params) {
        // Legacy means the archive has an entry under dataengine/folder_ but no dataengine/extract
        // entry. For example, folder_ entries alone give failed, and folder_ plus extract give
        // succeeded.
        Path tsbak = params.getTsbakPath();

        // Checking for legacy extracts (data event logs via folder_xxx and metadata) as opposed to the newer
        // extracts directory.

        if (ZipUtils.containsPrefix(tsbak, Paths.get("dataengine", "folder_")) &&
            !ZipUtils.contains(tsbak, Paths.get("dataengine", "extract"))) {
            return BackupCompatibilityResult.failed(CHECK_BACKUP_COMPATIBILITY_LEGACY_VERSION);
        } else {
            return BackupCompatibilityResult.succeeded();
        }
    }

	/**
	 * Verifies that the .tsbak is readable
	 *
	 * @param params
	 * @return status of whether or not we can read the backup file.
	 */
	@VisibleForTesting
	BackupCompatibilityResult checkBackupReadable( RestoreJobParam params ) {
		// File.canRead is also false when the file does not exist, so a missing file reports no
		// read access.
		final File tsbak = params.getTsbakPath().toFile();
		if(!tsbak.canRead()){
			return BackupCompatibilityResult.failed(CHECK_BACKUP_COMPATIBILITY_NO_READ_ACCESS);
		} else {
			return BackupCompatibilityResult.succeeded();
		}

	}

	private BackupCompatibilityResult checkKmsValid(RestoreJobParam params) {
		// Backups older than 1.8, or whose version cannot be read, skip the check. Newer ones must
		// have a non-empty kms.persistent_store in the user configuration read from the archive.
		if (isBackupVersionGreaterOrEqualTo(params, FIRST_BACKUP_VERSION_WITH_KMS)) {
			IConfigurationSettings config = RestoreTsbakFiles.extractUserConfigurationSettingsFromTsBakFile(
				params.getTsbakPath());
			String kmsStore = config.getString("kms.persistent_store");
			if (Strings.isNullOrEmpty(kmsStore)) {
				return BackupCompatibilityResult.failed(CHECK_BACKUP_COMPATIBILITY_NO_KMS_PRESENT);
			}
		}

		return BackupCompatibilityResult.succeeded();
	}

	/**
	 * Checks whether identity matching strategy has changed from backup and current config.
	 * @param params
	 * @param localHostconfigVersion
	 * @return
     */
	@VisibleForTesting
	BackupCompatibilityResult checkIdentityMatchingStrategyCompatibility(RestoreJobParam params, String localHostconfigVersion) {
		// When the archive has no config.yml entry, null is passed in place of the path.
		boolean hasConfigInBackup = ZipUtils.contains(params.getTsbakPath(), Paths.get("config.yml"));

		try {
			m_restoreTsbakFiles.checkIdentityMatchingStrategyHasNotChanged(hasConfigInBackup ? params.getTsbakPath() : null, localHostconfigVersion);
		} catch (RestoreTsbakFiles.IncompatibleIdentityMatchingStrategyException e) {
			// The specific incompatibility exception gives failed; any other exception gives threw
			// with the error key.
			return BackupCompatibilityResult.failed(CHECK_BACKUP_COMPATIBILITY_IDENTITY_MATCHING_STRATEGY_INCOMPATIBLE);
		} catch (Exception e) {
			return BackupCompatibilityResult.threw(CHECK_BACKUP_COMPATIBILITY_IDENTITY_MATCHING_STRATEGY_ERROR, e);
		}
		return BackupCompatibilityResult.succeeded();
	}

	/**
	 * Checks that the identity store configuration in the backup is identical to the one on this server.
	 * Fails if the backup contains no configuration file.
	 * @param params
	 * @param localHostconfigVersion
	 * @return
     */
	@VisibleForTesting
	BackupCompatibilityResult checkIdentityStoreConfiguration( RestoreJobParam params, String localHostconfigVersion ) {

		// If there is no config in the backup file then we can not compare the identity store configurations
		if (!ZipUtils.contains(params.getTsbakPath(), Paths.get("config.yml"))) {
			// The extra argument names the option that skips this check, for use in the message.
			return BackupCompatibilityResult.failed(CHECK_BACKUP_COMPATIBILITY_IDENTITY_STORE_NO_CONFIG,
							  					    "--skip-identity-store-verification");
		}

		try {
			m_restoreTsbakFiles.checkIdentityStoreConfigurationIdentical(params.getTsbakPath(), localHostconfigVersion);
		} catch (RestoreTsbakFiles.IncompatibleIdentityStoreConfigurationException iisce) {
			// The message arguments are the string forms of the backup's configuration first and
			// then the server's.
			return BackupCompatibilityResult.failed(CHECK_BACKUP_COMPATIBILITY_IDENTITY_STORE_CONFIGURATIONS_INCOMPATIBLE,
													iisce.getIdentityStoreConfigInBackup().toString(),
													iisce.getIdentityStoreConfigOnServer().toString());
		} catch (Exception e) {
			return BackupCompatibilityResult.threw(CHECK_BACKUP_COMPATIBILITY_IDENTITY_STORE_CONFIGURATIONS_ERROR, e);
		}
		return BackupCompatibilityResult.succeeded();
	}

	/**
	 * The external-services check is run here as well, and its failure returns before any topology
	 * comparison.
	 */
	@VisibleForTesting
	BackupCompatibilityResult compareTopologies(RestoreJobParam params,
												TopologyDeployment servicesOnNodes, String localHostconfigVersion) {

		BackupCompatibilityResult configExternalResult = checkConfigurationHasNoExternalServices(params, localHostconfigVersion);
		if(configExternalResult.getErrorMessageKey().isPresent()){
			return configExternalResult;
		}

		try {
			m_restoreTsbakFiles.checkTopologyCompatible(params.getTsbakPath(), servicesOnNodes);
		} catch (IncompatibleTopologyException ite) {
			// An incompatible topology is reported as threw, keeping the exception and adding the
			// expected topology as a message argument.
			return BackupCompatibilityResult.threw(CHECK_BACKUP_COMPATIBILITY_TOPOLOGY_COMPATIBILITY_INCOMPATIBLE, ite, ite.getExpected().toString());
		} catch (Exception e) {
			return BackupCompatibilityResult.threw(CHECK_BACKUP_COMPATIBILITY_TOPOLOGY_COMPATIBILITY_ERROR, e);
		}

		return BackupCompatibilityResult.succeeded();
	}

	@VisibleForTesting
	boolean isBackupVersionGreaterOrEqualTo(RestoreJobParam params, String version) {
		try {
			// An IOException while reading the manifest, or a manifest without a ":version" key,
			// gives false, so the caller treats the backup as older. Other exceptions propagate.
			Map<String, Object> manifest = m_restoreTsbakFiles.extractManifestFromTsBakFile(params.getTsbakPath());

			if (!manifest.containsKey(":version")) {
				return false;
			}

			DefaultArtifactVersion referenceVersion = new DefaultArtifactVersion(version);
			Object manifestVersion = manifest.get(":version");
			// A null version value is compared as an empty string.
			DefaultArtifactVersion backupArtifactVersion = new DefaultArtifactVersion(manifestVersion != null ?
				manifestVersion.toString() : "");

			// The comparison is inclusive: a backup at exactly 1.8 against "1.8" returns true.
			return backupArtifactVersion.compareTo(referenceVersion) >= 0;
		}
		catch (IOException e) {
			return false;
		}
	}
}
