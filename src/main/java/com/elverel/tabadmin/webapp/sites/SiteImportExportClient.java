/*
 * Opens a Thrift connection to a site import/export endpoint as soon as it is constructed. It uses
 * TLS when the features.ThriftMTLS setting is true and a plain retrying socket otherwise. Each
 * public operation forwards its arguments unchanged to the generated SiteImportExport.Client and
 * returns that call's result or exception. One connection serves all calls made on an instance
 * until close(), so the class suits try-with-resources.
 */
package com.elverel.tabadmin.webapp.sites;

import com.google.common.base.Throwables;
import com.elverel.service.thrift.TSocketWithRetry;
import com.elverel.siteimportexport.endpoint.DatabaseSettings;
import com.elverel.siteimportexport.endpoint.GeneralSettings;
import com.elverel.siteimportexport.endpoint.ImportInfo;
import com.elverel.siteimportexport.endpoint.SiteImportExport;
import com.elverel.siteimportexport.endpoint.StorageSettings;
import com.elverel.siteimportexport.endpoint.TemporaryImportFiles;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.util.SecureThriftHelper;

import java.time.Duration;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteImportExportClient implements AutoCloseable
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SiteImportExportClient.class);
    private TSocketWithRetry m_transport;
    private TTransport m_tlsTransport;
    /**
     * Assigned only in the constructor, on whichever transport was chosen, and used by every
     * forwarding method.
     */
    private SiteImportExport.Client m_client;

    public SiteImportExportClient(int port,
                                  String hostname,
                                  IConfiguration configuration)
    {
        try
        {
            // This flag alone picks the branch, so exactly one of the two transport fields is ever
            // set.
            boolean useMTLS = configuration.getRequiredProperty("features.ThriftMTLS", Boolean.class);
            if (useMTLS)
            {
                TSSLTransportFactory.TSSLTransportParameters params = SecureThriftHelper.getSecurityParams(configuration);
                LOGGER.debug("Creating TLS Thrift connection to {}:{}", hostname, port);
                // A timeout of 0 means no socket timeout in Thrift. getClientSocket returns a
                // socket that is already connected, so this branch has no open() call.
                TTransport transport = TSSLTransportFactory.getClientSocket(hostname, port, 0, params);
                m_tlsTransport = transport;
                m_client = new SiteImportExport.Client(new TBinaryProtocol(transport));
            }
            else
            {
                // Only the plain path keeps its transport in m_transport; the TLS socket is kept
                // in m_tlsTransport.
                m_transport = new TSocketWithRetry(hostname, port);
                m_transport.setRetry(10, Duration.ofSeconds(3));
                // Unlike the TLS branch, the plain socket must be opened here before the client
                // can send anything over it.
                m_transport.open();
                m_client = new SiteImportExport.Client(new TBinaryProtocol(m_transport));
            }
        }
        catch (Exception e)
        {
            // Unchecked exceptions propagate as they are and checked ones are wrapped, so the
            // constructor declares no checked exceptions and never yields a half-connected object.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes only the transport that was set. The other field stays null because the constructor
     * takes a single branch.
     */
    @Override
    public void close() throws Exception
    {
        // Null when the TLS path was taken, since that transport is kept in m_tlsTransport.
        if (m_transport != null)
        {
            m_transport.close();
        }
        if (m_tlsTransport != null)
        {
            m_tlsTransport.close();
        }
    }

    public void siteExport(String siteId, String exportFileName, DatabaseSettings dbSettings, GeneralSettings generalSettings) throws Exception
    {
        m_client.siteExport(siteId, exportFileName, dbSettings, generalSettings);
    }

    public void uploadExportFile(String localExportFileName, String remoteExportFileName, StorageSettings storageSettings) throws TException
    {
        m_client.uploadExportFile(localExportFileName, remoteExportFileName, storageSettings);
    }

    public void deleteLocalFile(String exportFileName) throws TException
    {
        m_client.deleteLocalFile(exportFileName);
    }

    public void deleteDownloadedFiles(TemporaryImportFiles tempFiles) throws TException
    {
        m_client.deleteDownloadedFiles(tempFiles);
    }

    public TemporaryImportFiles downloadFilesForImport(String exportFileName, String overridesMapper,
                                                       StorageSettings storageSettings) throws TException
    {
        // The returned TemporaryImportFiles is the type that deleteDownloadedFiles accepts, so a
        // caller can pass it straight back.
        return m_client.downloadFilesForImport(exportFileName, overridesMapper, storageSettings);
    }

    public ImportInfo startSiteImport(String siteId, String exportFileName,
                                      DatabaseSettings dbSettings, GeneralSettings generalSettings,
                                      StorageSettings storageSettings) throws TException
    {
        // Maps to the remote call named startImport, not startSiteImport.
        return m_client.startImport(siteId, exportFileName, dbSettings, generalSettings);
    }

    public void runMigrations(String dbName) throws Exception
    {
        // Maps to the remote call named applyMigrations.
        m_client.applyMigrations(dbName);
    }

    public String lockSite(String siteUrlNamespace) throws Exception
    {
        // Returns the String from the remote lockSite call as is.
        return m_client.lockSite(siteUrlNamespace);
    }

    public void unlockSite(String siteUrlNamespace, String originalState) throws Exception
    {
        m_client.unlockSite(siteUrlNamespace, originalState);
    }

    public void generateMappings(String siteId, String workingDir,
                                 DatabaseSettings dbSettings, GeneralSettings generalSettings) throws Exception
    {
        m_client.generateMappings(siteId, workingDir, dbSettings, generalSettings);
    }

    public void finishImport(String siteId, String workingDir,
                             DatabaseSettings dbSettings, GeneralSettings generalSettings,
                             boolean continueOnIgnorableErrors) throws Exception
    {
        m_client.finishImport(siteId, workingDir, dbSettings, generalSettings, continueOnIgnorableErrors);
    }

    public void validateResources(String siteUrlNamespace, boolean repairResources) throws Exception
    {
        m_client.validateResources(siteUrlNamespace, repairResources);
    }
}
