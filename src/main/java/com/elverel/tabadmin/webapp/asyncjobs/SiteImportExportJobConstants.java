/*
 * Holds the service name constant used by site import and export jobs.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

public class SiteImportExportJobConstants {
    public static final String SITE_IMPORTEXPORT_SERVICE = "siteimportexport";
}
