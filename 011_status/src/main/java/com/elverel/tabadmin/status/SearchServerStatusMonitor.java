package com.elverel.tabadmin.status;

import com.google.common.base.Preconditions;
import com.elverel.domain.solr.Core;
import com.elverel.service.status.IStatusFactory;
import com.elverel.tabadmin.status.IndexStatus.IndexCheckResult;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Status monitor for the Search worker.
 */
public final class SearchServerStatusMonitor<StatusType> {
  private static Logger s_logger = LoggerFactory.getLogger(SearchServerStatusMonitor.class);
  private final IStatusFactory<SearchServerStatusContext, StatusType> m_factory;
  private final Path m_workingDirectory;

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
  }


  /**
   * Creates a status by attempting to open all our solr index cores in the working directory passed
   * to this class. If any of the cores fails to be checked in any way we say search broke.
   *
   * @return The status.
   */
  public StatusType getStatus() {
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
}
