package com.elverel.service.status;

import com.google.common.base.Preconditions;
import com.elverel.solr.Core;
import com.elverel.service.status.IStatusFactory;
import com.elverel.service.status.IndexStatus.IndexCheckResult;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.store.FSDirectory;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.response.CoreAdminResponse;
import org.apache.solr.common.params.CoreAdminParams;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Status monitor for the Search worker.
 */
public final class SearchServerStatusMonitor<StatusType> {
  private static Logger s_logger = LoggerFactory.getLogger(SearchServerStatusMonitor.class);
  private final IStatusFactory<SearchServerStatusContext, StatusType> m_factory;
  private final Path m_workingDirectory;
  private final String m_host;
  private final int m_port;
  private final String m_username;
  private final String m_password;
  private final boolean m_useHttps;
  /** Trust material for https queries, set by setupClientForSSL. */
  private static volatile SSLContext s_sslContext;

  /**
   * Creates a new instance that will use the specified status factory.
   *
   * @param factory The status factory to use.
   */
  public SearchServerStatusMonitor(
    IStatusFactory<SearchServerStatusContext, StatusType> factory,
    Path workingDirectory) {
    Preconditions.checkNotNull(factory);
    m_factory = factory;
    m_workingDirectory = workingDirectory;
    m_host = null;
    m_port = 0;
    m_username = null;
    m_password = null;
    m_useHttps = false;
  }

  /**
   * Creates a new instance that asks the running search server at host and port about its cores
   * (core admin STATUS), with basic authentication when username is not null.
   */
  public SearchServerStatusMonitor(
    IStatusFactory<SearchServerStatusContext, StatusType> factory,
    String host, int port, String username, String password, boolean useHttps) {
    Preconditions.checkNotNull(factory);
    Preconditions.checkNotNull(host);
    m_factory = factory;
    m_workingDirectory = null;
    m_host = host;
    m_port = port;
    m_username = username;
    m_password = password;
    m_useHttps = useHttps;
  }

  /**
   * Makes https queries trust the certificates of the given trust store.
   *
   * @param truststore path of the trust store file
   * @param truststorePassword its password, or null
   */
  public static void setupClientForSSL(String truststore, String truststorePassword) {
    Preconditions.checkNotNull(truststore);
    char[] password = truststorePassword != null ? truststorePassword.toCharArray() : null;
    try (InputStream in = new FileInputStream(truststore)) {
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      keyStore.load(in, password);
      s_sslContext = SSLContexts.custom().loadTrustMaterial(keyStore, null).build();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot load the search server trust store " + truststore, e);
    }
  }

  /**
   * @return true when the search server is queried over https: SSL is supported and enabled
   */
  public static boolean isHttps(boolean sslSupported, boolean sslEnabled) {
    return sslSupported && sslEnabled;
  }


  /**
   * Creates a status by attempting to open all our solr index cores in the working directory passed
   * to this class. If any of the cores fails to be checked in any way we say search broke.
   *
   * @return The status.
   */
  public StatusType getStatus() {
    if (m_workingDirectory == null) {
      return getServerStatus();
    }
    List<IndexStatus> indexStatuses = new ArrayList<IndexStatus>();

    // One status per Core value, in enum order; a core that cannot be checked still contributes an
    // entry.
    for (Core core : Core.values()) {
      indexStatuses.add(checkCore(core));
    }

    // The exception argument is always null here, since checkCore reports failures per core
    // instead of throwing.
    return m_factory.createStatus(SearchServerStatusContext.builder().withIndexStatuses(indexStatuses).build(), null);
  }

  /**
   * Runs a Lucene CheckIndex over <workingDirectory>/<core>/data/index and records the outcome;
   * never throws.
   */
  private IndexStatus checkCore(Core core) {
    Path corePath = m_workingDirectory.resolve(core.toString()).resolve("data").resolve("index");
    IndexStatus.Builder indexStatusBld = IndexStatus.builder().withName(core.toString()).withWorkingDirectory(corePath.toString());
    try {
      CheckIndex checker = new CheckIndex(FSDirectory.open(corePath.toFile()));
      // Fail fast stops at the first problem, so on an unclean index the segment counts describe
      // only what was checked before stopping.
      checker.setFailFast(true);

      CheckIndex.Status status = checker.checkIndex();

      // Only unclean results carry the detailed Lucene flags; a clean result records just the
      // segment count.
      if (!status.clean) {
        indexStatusBld
          .withResult(IndexCheckResult.UNCLEAN)
          .withToolOutOfDate(status.toolOutOfDate)
          .withCantOpenSegments(status.cantOpenSegments)
          .withMissingSegments(status.missingSegments)
          .withMissingSegmentVersion(status.missingSegmentVersion)
          .withValidCounter(status.validCounter)
          .withNumSegments(status.numSegments)
          .withNumBadSegments(status.numBadSegments);

        s_logger.error(String.format("Core %s in directory %s was not clean. Version mismatch [%b]. Able to open segments file [%b]. "
            + "Missing segments [%b]. Missing segments version [%b]. Valid counter [%b]. Number of segments [%d] bad segments [%d]. ",
            core.toString(), corePath.toString(), status.toolOutOfDate, status.cantOpenSegments,
            status.missingSegments, status.missingSegmentVersion, status.validCounter,
            status.numSegments, status.numBadSegments));
      } else {
        indexStatusBld.withNumSegments(status.numSegments)
          .withResult(IndexCheckResult.CLEAN);
      }
    } catch (FileNotFoundException fnfEx) {
      s_logger.info("No index found for Core : " + core.toString() + ".");
      indexStatusBld.withResult(IndexCheckResult.INDEX_MISSING);
    } catch (Exception ex) {
      s_logger.error(String.format("Core %s in directory [%s] raised an exception during status check. Assuming it's unhealthy.",
          core.toString(), corePath.toString()), ex);

      indexStatusBld.withResult(IndexCheckResult.ERROR)
        .withMessage(ex.getMessage());
    } finally {
      // Always report a status, even if an error escaped the checks above.
      return indexStatusBld.build();
    }
  }

  /**
   * One status per Core: ERROR when the server failed to load it, CLEAN when it is loaded,
   * INDEX_MISSING otherwise; a server that cannot be asked gives the exception to the factory.
   */
  private StatusType getServerStatus() {
    List<IndexStatus> indexStatuses = new ArrayList<IndexStatus>();
    String baseUrl = String.format("%s://%s:%d/solr", m_useHttps ? "https" : "http", m_host, m_port);
    HttpClientBuilder clientBuilder = HttpClients.custom();
    if (m_useHttps && s_sslContext != null) {
      clientBuilder.setSSLContext(s_sslContext);
    }
    try (CloseableHttpClient httpClient = clientBuilder.build();
         HttpSolrClient client = new HttpSolrClient.Builder(baseUrl).withHttpClient(httpClient).build()) {
      CoreAdminRequest request = new CoreAdminRequest();
      request.setAction(CoreAdminParams.CoreAdminAction.STATUS);
      if (m_username != null) {
        request.setBasicAuthCredentials(m_username, m_password);
      }
      CoreAdminResponse response = request.process(client);
      NamedList<?> initFailures = (NamedList<?>) response.getResponse().get("initFailures");
      for (Core core : Core.values()) {
        String name = core.toString();
        Object failure = initFailures != null ? initFailures.get(name) : null;
        NamedList<Object> coreStatus = response.getCoreStatus(name);
        IndexStatus.Builder indexStatusBld = IndexStatus.builder().withName(name);
        if (failure != null) {
          indexStatusBld.withResult(IndexCheckResult.ERROR).withMessage(failure.toString());
        } else if (coreStatus != null && coreStatus.size() > 0) {
          indexStatusBld.withResult(IndexCheckResult.CLEAN);
        } else {
          indexStatusBld.withResult(IndexCheckResult.INDEX_MISSING);
        }
        indexStatuses.add(indexStatusBld.build());
      }
    } catch (Exception ex) {
      return m_factory.createStatus(SearchServerStatusContext.builder().withIndexStatuses(indexStatuses).build(), ex);
    }
    return m_factory.createStatus(SearchServerStatusContext.builder().withIndexStatuses(indexStatuses).build(), null);
  }
}
