/*
 * Finds the byte range of a log file whose lines fall inside a requested time window.
 * determinePositions compares the window with the file's first and last timestamps from
 * LogFileMetadata. It then skips the file, takes all of it, or runs findStartPosition and
 * findEndPosition. These are binary searches over byte offsets that snap each probe to a line
 * start and parse it with the metadata's timestamp parser. All helpers move the one shared
 * position of SeekableLogFile, so each probe seeks before reading.
 */
package com.elverel.tabadmin.ziplogs;

import java.io.IOException;
import java.time.ZonedDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFileBinarySearch {

  private static final Logger LOGGER = LoggerFactory.getLogger(LogFileBinarySearch.class);

  private final SeekableLogFile m_seekableLogFile;
  private final ZonedDateTime m_requestedRangeStart;
  private final ZonedDateTime m_requestedRangeEnd;
  private final LogFileMetadata m_logFileMetadata;

  public LogFileBinarySearch(SeekableLogFile seekableLogFile,
      ZonedDateTime requestedRangeStart, ZonedDateTime requestedRangeEnd,
      LogFileMetadata logFileMetadata) {
    m_seekableLogFile = seekableLogFile;
    m_requestedRangeStart = requestedRangeStart;
    m_requestedRangeEnd = requestedRangeEnd;
    m_logFileMetadata = logFileMetadata;
  }

  /**
   * Requires the metadata's start and end timestamps and parser to be set, since a null there
   * makes the comparisons throw. Returns a skip Result when the window misses the file and offsets
   * for a non-empty range. Returns null when no line matched, the range is empty or an IOException
   * occurred. Example: a file spanning 10:00 to 11:00 with a request for 10:30 to 12:00 takes the
   * first branch, searching only the start and ending at the file length.
   */
  public Result determinePositions() {
    long startPosition;
    long endPosition;

    try {
      if (isBetweenInclusive(m_requestedRangeStart, m_logFileMetadata.getStartTimestamp(), m_logFileMetadata.getEndTimestamp())
          && m_requestedRangeEnd.isAfter(m_logFileMetadata.getEndTimestamp())) {
        startPosition = findStartPosition();
        endPosition = m_seekableLogFile.length();
      } else if (m_requestedRangeStart.isBefore(m_logFileMetadata.getStartTimestamp())
          && isBetweenInclusive(m_requestedRangeEnd, m_logFileMetadata.getStartTimestamp(), m_logFileMetadata.getEndTimestamp())) {
        startPosition = 0;
        endPosition = findEndPosition(startPosition);
      } else if (m_requestedRangeStart.isBefore(m_logFileMetadata.getStartTimestamp())
          && m_requestedRangeEnd.isAfter(m_logFileMetadata.getEndTimestamp())) {
        startPosition = 0;
        endPosition = m_seekableLogFile.length();
      } else if (m_requestedRangeStart.isAfter(m_logFileMetadata.getEndTimestamp())
          || m_requestedRangeEnd.isBefore(m_logFileMetadata.getStartTimestamp())) {
        return new Result(true);
      } else {
        startPosition = findStartPosition();
        endPosition = findEndPosition(startPosition);
      }

      if (startPosition < 0) {
        return null;
      }

      // An empty range (startPosition == endPosition) yields null.
      if (endPosition >= 0 && startPosition != endPosition) {
        return new Result(startPosition, endPosition);
      }
      // else, fall through and return null.
    } catch (IOException ex) {
      LOGGER.error("Failed to determine positions in log file", ex);
    }

    return null;
  }

  /**
   * Returns the offset of the earliest line found with a timestamp in the window, or -1 if the
   * search met none. top starts at the first timestamped line and bottom at the file length. A
   * probe at or after the window start pulls bottom down to its line, and one before it pushes top
   * past that line to the next timestamp.
   */
  private long findStartPosition()
      throws IOException {
    long bottom = m_seekableLogFile.length();
    long top;
    long timestampPosition;
    long currentPosition;
    long lastKnownGood = -1;
    long firstTimestampPosition;
    m_seekableLogFile.seek(0);
    firstTimestampPosition = moveToNextTimestamp(bottom);
    top = firstTimestampPosition;
    currentPosition = (bottom - top) / 2;
    while (top != bottom) {
      m_seekableLogFile.seek(currentPosition);
      // Check alignment - is this a complete line?
      m_seekableLogFile.rewindToLineStart();
      currentPosition = m_seekableLogFile.getPosition();
      timestampPosition = currentPosition;
      if (currentPosition == lastKnownGood) {
        // We've hit a dead end - the one timestamp we have in the selected
        // range was missed by the binary search.
        return lastKnownGood == firstTimestampPosition ? 0 : lastKnownGood;
      }
      String line = m_seekableLogFile.readLineUTF8();
      ZonedDateTime zdt = m_logFileMetadata.getTimestampParser().toZonedDateTime(line);
      if (zdt == null) {
        // If we don't have a timestamp that is handled by our timestamp parser,
        // move to the next line
        m_seekableLogFile.rewindToLineStart();
        currentPosition = m_seekableLogFile.getPosition();
        continue;
      }
      if (zdt.isAfter(m_requestedRangeStart) || zdt.isEqual(m_requestedRangeStart)) {
        if (zdt.isBefore(m_requestedRangeEnd) || zdt.isEqual(m_requestedRangeEnd)) {
          lastKnownGood = timestampPosition;
        }
        bottom = currentPosition;
        currentPosition = (bottom - top) / 2 + top;
      } else if (zdt.isBefore(m_requestedRangeStart)) {
        top = moveToNextTimestamp(bottom);
        currentPosition = (bottom - top) / 2 + top;
      }
    }

    // A match on the first timestamped line becomes 0, so any untimestamped lines at the head of
    // the file stay in the range.
    return lastKnownGood == firstTimestampPosition ? 0 : lastKnownGood;
  }

  /**
   * Returns the offset just past the last matching entry, including the untimestamped lines after
   * it up to the next timestamp, or -1 if none matched. Here lastKnownGood is the position after
   * the matching line, and a probe past the window end lowers bottom to that line's start.
   */
  private long findEndPosition(long startPosition)
      throws IOException {
    // determinePositions can pass -1 from a failed start search, and clamping lets the end search
    // still run from the file's head.
    if (startPosition < 0) {
      startPosition = 0;
    }

    long top = startPosition;
    long bottom = m_seekableLogFile.length();
    long currentPosition = (bottom - top) / 2;
    long lastKnownGood = -1;
    while (top != bottom) {
      m_seekableLogFile.seek(currentPosition);
      // Check alignment - is this a complete line?
      m_seekableLogFile.rewindToLineStart();
      long timestampStartPosition = m_seekableLogFile.getPosition();
      long timestampPosition = timestampStartPosition;
      String line = m_seekableLogFile.readLineUTF8();
      currentPosition = m_seekableLogFile.getPosition();
      if (currentPosition == lastKnownGood) {
        // We've hit a dead end - the one timestamp we have in the selected
        // range was missed by the binary search.  This means we need to take
        // everything up to the next timestamp.
        moveToNextTimestamp(m_seekableLogFile.length());
        return m_seekableLogFile.getPosition();
      }
      ZonedDateTime zdt = m_logFileMetadata.getTimestampParser().toZonedDateTime(line);
      if (zdt == null) {
        // If we don't have a timestamp that is handled by our timestamp parser,
        // move to the next line
        m_seekableLogFile.rewindToLineStart();
        currentPosition = m_seekableLogFile.getPosition();
        continue;
      }
      if (zdt.isAfter(m_requestedRangeEnd)) {
        bottom = timestampPosition;
        currentPosition = (bottom - top) / 2 + top;
      } else if (zdt.isBefore(m_requestedRangeEnd) || zdt.isEqual(m_requestedRangeEnd)) {
        if (zdt.isAfter(m_requestedRangeStart) || zdt.isEqual(m_requestedRangeStart)) {
          lastKnownGood = currentPosition;
        }
        long nextTimestampPosition = moveToNextTimestamp(bottom);
        top = nextTimestampPosition;
        currentPosition = (bottom - top) / 2 + top;
      }
    }

    // -1 means no line in the window was seen, and determinePositions turns it into a null result.
    if (lastKnownGood < 0) {
      return lastKnownGood;
    }
    // Extend the range up to the next timestamp after the last matching line.
    m_seekableLogFile.seek(lastKnownGood);
    moveToNextTimestamp(m_seekableLogFile.length());
    return m_seekableLogFile.getPosition();
  }

  /**
   * Reads forward line by line until one parses, then seeks back to that line's start and returns
   * it. Example: an untimestamped line at 0 and a timestamped one at 20 give 20, with the file
   * positioned at 20. If bottom is reached first, bottom is returned and the file is left past the
   * last line read.
   */
  private long moveToNextTimestamp(long bottom)
      throws IOException {
    long currentPosition;
    ZonedDateTime zdt;
    do {
      currentPosition = m_seekableLogFile.getPosition();
      if (currentPosition >= bottom) {
        return bottom;
      }
      String line = m_seekableLogFile.readLineUTF8();
      zdt = m_logFileMetadata.getTimestampParser().toZonedDateTime(line);
    } while (zdt == null);
    m_seekableLogFile.seek(currentPosition);
    return currentPosition;
  }

  /**
   * Both bounds count as inside, so a time equal to either end qualifies.
   */
  public boolean isBetweenInclusive(ZonedDateTime time, ZonedDateTime rangeStart, ZonedDateTime rangeEnd) {
    return (time.isAfter(rangeStart) || time.isEqual(rangeStart))
        && (time.isBefore(rangeEnd) || time.isEqual(rangeEnd));
  }

  /**
   * Non-static, so each instance is tied to the LogFileBinarySearch that made it. A skip result
   * carries -1 for both offsets; otherwise the end offset is exclusive, since it can equal the
   * file length.
   */
  public class Result {

    private final long m_startOffset;
    private final long m_endOffset;
    private final boolean m_skip;

    Result(long startOffset, long endOffset) {
      m_startOffset = startOffset;
      m_endOffset = endOffset;
      m_skip = false;
    }

    Result(boolean skip) {
      m_startOffset = -1;
      m_endOffset = -1;
      m_skip = skip;
    }

    public long getStartOffset() {
      return m_startOffset;
    }

    public long getEndOffset() {
      return m_endOffset;
    }

    public boolean shouldSkip() {
      return m_skip;
    }
  }
}
