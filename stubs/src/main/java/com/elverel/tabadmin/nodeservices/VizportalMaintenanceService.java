// Stand-in for the application server's maintenance service (another program, not in this one), run by the node-agent stand-in.
package com.elverel.tabadmin.nodeservices;

import com.elverel.tabadmin.nodeagent.NodeAgentContext;
import com.elverel.tabadmin.nodeagent.NodeService;
import com.elverel.vizportal.endpoint.VizportalMaintenanceService.Iface;
import com.elverel.vizportal.endpoint.VizportalMaintenanceService.Processor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application server's maintenance service on this node. Rebuilding the search index writes
 * each core of the search server ({@link SearchServerService}) anew: the "site" core gets one
 * document per site of the repository ({@link SiteImportExportSites}), the "workbook" core one per
 * workbook, the others none.
 */
public class VizportalMaintenanceService implements NodeService, Iface {
    private static final Logger s_logger = LoggerFactory.getLogger(VizportalMaintenanceService.class);

    private Path m_cores;
    private SiteImportExportSites m_sites;

    @Override
    public String getName() {
        return "vizportal";
    }

    @Override
    public Map<String, Integer> start(NodeAgentContext context) throws Exception {
        m_cores = SearchServerService.coresDir(context.getDataDir());
        m_sites = new SiteImportExportSites(context.getDataDir());
        return Map.of("maintenance", context.serve(new Processor<>(this)));
    }

    @Override
    public void close() {
    }

    @Override
    public void rebuildSearchIndex() {
        try {
            List<SiteImportExportSites.Site> sites = m_sites.list();
            List<String> cores = SearchServerService.cores(m_cores);
            for (String core : cores) {
                IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_4_10_4, null)
                        .setOpenMode(IndexWriterConfig.OpenMode.CREATE);
                try (IndexWriter writer = new IndexWriter(
                        FSDirectory.open(m_cores.resolve(core).resolve("data").resolve("index").toFile()), config)) {
                    for (SiteImportExportSites.Site site : sites) {
                        if (core.equals("site")) {
                            writer.addDocument(
                                    document("id", String.valueOf(site.m_id), "urlNamespace", site.m_urlNamespace));
                        }
                        for (String workbook : core.equals("workbook") ? site.m_workbooks : List.<String>of()) {
                            writer.addDocument(document("id", workbook, "siteId", String.valueOf(site.m_id)));
                        }
                    }
                }
            }
            s_logger.info("Rebuilt the search index of {} sites in cores {}", sites.size(), cores);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Document document(String... fields) {
        Document document = new Document();
        for (int i = 0; i < fields.length; i += 2) {
            document.add(new StringField(fields[i], fields[i + 1], Field.Store.YES));
        }
        return document;
    }
}
