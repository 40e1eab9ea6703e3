/*
 * Shared file and directory names for backup parameters, staging, archives and their YAML
 * contents, plus the archive format version.
 */
package com.elverel.tabadmin.backup;

public enum BackupConstants {
    /**
     * An enum with no constants cannot be instantiated, so this type only holds static values.
     */
    ;

    public static final String BACKUP_SERVICE_COMMAND_PARAMETER_FILE = "backupParams.properties";
    public static final String BACKUP_SERVICE_COMMAND_DIR_PARAMS = "backupParams";

    public static final String BACKUP_STAGING_DIR = "backup_staging";
    public static final String BACKUP_ARCHIVE_DIR = "backup";

    public static String BACKUP_FILE_NAME = "pgbackup.tsbak";


    public static final String CONFIG_YML_FILENAME = "config.yml";
    public static final String ASSET_KEY_YML_FILENAME = "asset_keys.yml";

    /**
     * The backup archive format version.
     */
    public static final String VERSION = "1.8";

    public static final String MANIFEST_YML_FILENAME = "manifest.yml";
    public static final String MANIFEST_VERSION_KEY = ":version";
}
