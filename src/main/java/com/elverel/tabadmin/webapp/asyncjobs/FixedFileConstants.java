package com.elverel.tabadmin.webapp.asyncjobs;

/**
 * Common constants related to the Fixed File Service
 */
public class FixedFileConstants {

    /**
     * The feature flag for TSM web file IO
     */
    public static final String TSM_WEB_FILE_IO_FEATURE = "features.TsmWebFileIO";
    /**
     * The feature flag to enable S3 storage.
     */
    public static final String S3_STORAGE_FEATURE = "features.TsmS3Storage";

    /**
     * The fixed folder we use for backups
     */
    public static final String BACKUP_RESTORE_PATH = "basefilepath.backuprestore";
    /**
     * The fixed folder we use for log saves
     */
    public static final String ZIPLOGS_PATH = "basefilepath.log_archive";
    /**
     * The fixed folders we use for site import.
     */
    public static final String SITE_IMPORT_OVERRIDES_PATH = "basefilepath.site_import.overrides";
    /**
     * Working area used during site import.
     */
    public static final String SITE_IMPORT_WORKING_PATH = "basefilepath.site_import.working";
    /**
     * Exports location used during site import, separate from the site export path below.
     */
    public static final String SITE_IMPORT_EXPORTS_PATH = "basefilepath.site_import.exports";

    /**
     * The fixed folder that site exports will be written to.
     */
    public static final String SITE_EXPORT_EXPORTS_PATH = "basefilepath.site_export.exports";

    /**
     * The entries below are error message keys, not paths.
     */
    public static final String NOT_FOUND_DETAIL = "errors.resource_not_found.detail.fixed_file";
    public static final String BASEFILEPATH_RELATIVE_DETAIL =
        "errors.configuration.backup_restore.base_filepath.relative.detail";
    public static final String ABSOLUTE_DETAIL = "errors.bad_params.path.absolute.detail";
    public static final String NO_PARENT_DETAIL = "errors.bad_params.path.no_parent.detail";
    public static final String CANNOT_OVERWRITE_DETAIL =
        "errors.resource_conflict.detail.cannot_overwrite";
    public static final String NO_PERMISSION_DETAIL = "errors.bad_params.path.permission.detail";
}
