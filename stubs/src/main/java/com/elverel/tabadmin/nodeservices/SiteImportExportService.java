// Stand-in for the site import/export service (another program, not in this one), run by the node-agent stand-in.
package com.elverel.tabadmin.nodeservices;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.siteimportexport.endpoint.DatabaseSettings;
import com.elverel.siteimportexport.endpoint.GeneralSettings;
import com.elverel.siteimportexport.endpoint.ImportInfo;
import com.elverel.siteimportexport.endpoint.SiteImportExport;
import com.elverel.siteimportexport.endpoint.SiteImportExportException;
import com.elverel.siteimportexport.endpoint.SiteResourcesValidationException;
import com.elverel.siteimportexport.endpoint.StorageSettings;
import com.elverel.siteimportexport.endpoint.TemporaryImportFiles;
import com.elverel.tabadmin.nodeagent.NodeAgentContext;
import com.elverel.tabadmin.nodeagent.NodeService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The site import/export service on this node. An export is a zip of the site's record in the
 * repository ({@link SiteImportExportSites}), written to {@code basefilepath.site_export.exports}; an
 * import reads such a zip from {@code basefilepath.site_import.exports} into a working folder in the
 * node's temp folder, writes the site mappings there and, when finished, gives
 * the target site the exported site's content. External storage is not reachable from here.
 */
public class SiteImportExportService implements NodeService, SiteImportExport.Iface {
    private static final Logger s_logger = LoggerFactory.getLogger(SiteImportExportService.class);
    private static final String SITE_ENTRY = "site.json";
    private static final String FAILED = "errors.siteimportexport.failed";
    private static final ObjectMapper s_mapper = new ObjectMapper();

    private NodeAgentContext m_context;
    private SiteImportExportSites m_sites;
    /** Working folders of the started imports, by their temporary database. */
    private final Map<String, Path> m_imports = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return "siteimportexport";
    }

    @Override
    public Map<String, Integer> start(NodeAgentContext context) throws Exception {
        m_context = context;
        m_sites = new SiteImportExportSites(context.getDataDir());
        return Map.of("primary", context.serve(new SiteImportExport.Processor<>(this)));
    }

    @Override
    public void close() {
    }

    @Override
    public void siteExport(String siteId, String exportFileName, DatabaseSettings dbSettings,
            GeneralSettings generalSettings) throws TException {
        SiteImportExportSites.Site site = m_sites.find(siteId)
                .orElseThrow(() -> failure("no site with URL namespace '" + siteId + "'"));
        Path file = folder("basefilepath.site_export.exports", "site_export/exports").resolve(exportFileName);
        if (Files.exists(file) && !generalSettings.isOverwriteExportFile()) {
            throw failure(file + " exists");
        }
        s_logger.info("Exporting site '{}' of {}:{}/{} to {}", siteId, dbSettings.getDbHost(), dbSettings.getDbPort(),
                dbSettings.getDatabaseName(), file);
        try {
            Files.createDirectories(file.getParent());
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
                zip.putNextEntry(new ZipEntry(SITE_ENTRY));
                zip.write(s_mapper.writeValueAsBytes(site));
            }
        } catch (IOException e) {
            throw failure(e.toString());
        }
    }

    @Override
    public void deleteLocalFile(String exportFileName) throws TException {
        try {
            Files.deleteIfExists(
                    folder("basefilepath.site_export.exports", "site_export/exports").resolve(exportFileName));
        } catch (IOException e) {
            throw new TException(e);
        }
    }

    @Override
    public void uploadExportFile(String localExportFileName, String remoteExportFileName,
            StorageSettings storageSettings) throws TException {
        throw failure("external storage is not reachable from this machine");
    }

    @Override
    public TemporaryImportFiles downloadFilesForImport(String exportFileName, String overridesMapper,
            StorageSettings storageSettings) throws TException {
        throw failure("external storage is not reachable from this machine");
    }

    @Override
    public void deleteDownloadedFiles(TemporaryImportFiles tempFiles) {
        throw new UnsupportedOperationException("no files are downloaded from external storage");
    }

    @Override
    public ImportInfo startImport(String siteId, String exportFileName, DatabaseSettings dbSettings,
            GeneralSettings generalSettings) throws TException {
        Path file = folder("basefilepath.site_import.exports", "site_import/exports").resolve(exportFileName);
        if (!Files.isRegularFile(file)) {
            throw failure(file + " does not exist");
        }
        try {
            Path workingDir = Files.createTempDirectory(
                    Files.createDirectories(m_context.getTempDir().resolve(getName())), "import_" + siteId + "_");
            try (InputStream in = Files.newInputStream(file); ZipInputStream zip = new ZipInputStream(in)) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    if (entry.getName().equals(SITE_ENTRY)) {
                        Files.copy(zip, workingDir.resolve(SITE_ENTRY));
                    }
                }
            }
            if (!Files.exists(workingDir.resolve(SITE_ENTRY))) {
                throw failure(file + " is not a site export");
            }
            String tempDbName = "siteimport_" + workingDir.getFileName();
            m_imports.put(tempDbName, workingDir);
            s_logger.info("Started the import of {} into site '{}' in {}", file, siteId, workingDir);
            // The mappings are written beside the export's content, so the folder is also the one that
            // a verified import is finished from.
            return new ImportInfo(tempDbName, workingDir.toString(), workingDir.toString());
        } catch (IOException e) {
            throw failure(e.toString());
        }
    }

    @Override
    public void applyMigrations(String dbName) {
        if (!m_imports.containsKey(dbName)) {
            throw new IllegalArgumentException("no import uses the database " + dbName);
        }
        s_logger.info("Migrations applied to {}", dbName);
    }

    @Override
    public String lockSite(String siteUrlNamespace) {
        return m_sites.update(siteUrlNamespace, site -> site.m_status = "locked").m_status;
    }

    @Override
    public void unlockSite(String siteUrlNamespace, String originalState) {
        m_sites.update(siteUrlNamespace, site -> site.m_status = originalState);
    }

    @Override
    public void generateMappings(String siteId, String workingDir, DatabaseSettings dbSettings,
            GeneralSettings generalSettings) {
        try {
            SiteImportExportSites.Site source = exportedSite(workingDir);
            Files.writeString(Paths.get(workingDir, "sites.csv"),
                    "source,target\n" + source.m_urlNamespace + "," + siteId + "\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void finishImport(String siteId, String workingDir, DatabaseSettings dbSettings,
            GeneralSettings generalSettings, boolean continueOnIgnorableErrors) {
        try {
            List<String> mapping = Files.readAllLines(Paths.get(workingDir, "sites.csv"));
            SiteImportExportSites.Site source = exportedSite(workingDir);
            if (!mapping.get(1).equals(source.m_urlNamespace + "," + siteId)) {
                throw new IllegalStateException("the mappings in " + workingDir + " are not for site '" + siteId + "'");
            }
            m_sites.update(siteId, site -> site.m_workbooks = source.m_workbooks);
            m_imports.values().remove(Paths.get(workingDir));
            s_logger.info("Imported site '{}' into site '{}'", source.m_urlNamespace, siteId);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void validateResources(String siteUrlNamespace, boolean repairResources)
            throws SiteResourcesValidationException {
        if (!m_sites.find(siteUrlNamespace).isPresent()) {
            throw new SiteResourcesValidationException(null,
                    List.of("no site with URL namespace '" + siteUrlNamespace + "'"));
        }
    }

    private static SiteImportExportSites.Site exportedSite(String workingDir) throws IOException {
        return s_mapper.readValue(Paths.get(workingDir, SITE_ENTRY).toFile(), SiteImportExportSites.Site.class);
    }

    /**
     * @return the folder that the configuration names, else the shipped default in the node's
     *         deploy folder ({@code <data>/tabsvc/<shipped>})
     */
    private Path folder(String key, String shipped) {
        String folder = m_context.getConfiguration().get(key);
        return folder != null ? Paths.get(folder) : m_context.getDataDir().resolve("tabsvc").resolve(shipped);
    }

    /**
     * @return the failure the jobs show in their step progress: its message key, with the reason
     */
    private static SiteImportExportException failure(String detail) {
        s_logger.warn(detail);
        return new SiteImportExportException(FAILED, Collections.singletonList(detail));
    }
}
