package com.elverel.tabadmin.restore;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Initial parameters for the Restore file transfer processor. This includes information about the
 * source of the file (service and location), along with the destination (service and location). It
 * also has a FileType parameter describing whether the file is a plain file or an archive.
 */
public class RestoreFileTransferParams {

  /**
   * Fields are filled only through the Jackson creator, so any may be null if the JSON omits a
   * property.
   */
  private Service m_sourceService;
  private String m_sourceName;
  private Service m_destinationService;
  private String m_destinationName;
  private FileType m_fileType;

  /**
   * Each JSON property name must match the serialized request exactly; renaming one silently
   * yields null for that field.
   */
  @JsonCreator
  public RestoreFileTransferParams(
      @JsonProperty("sourceService") Service sourceService,
      @JsonProperty("sourceName") String sourceName,
      @JsonProperty("destinationService") Service destinationService,
      @JsonProperty("destinationName") String destinationName,
      @JsonProperty("fileType") FileType fileType) {
    m_sourceService = sourceService;
    m_sourceName = sourceName;
    m_destinationService = destinationService;
    m_destinationName = destinationName;
    m_fileType = fileType;
  }

  public Service getSourceService() {
    return m_sourceService;
  }

  public String getSourceName() {
    return m_sourceName;
  }

  public Service getDestinationService() {
    return m_destinationService;
  }

  public String getDestinationName() {
    return m_destinationName;
  }

  public FileType getFileType() {
    return m_fileType;
  }

  @Override
  public String toString() {
    // Prints the service by its lowercase name, since Service overrides toString.
    return "RestoreFileTransferParams{" +
        "m_sourceService=" + m_sourceService +
        ", m_sourceName='" + m_sourceName + '\'' +
        ", m_destinationService=" + m_destinationService +
        ", m_destinationName='" + m_destinationName + '\'' +
        ", m_fileType='" + m_fileType + '\'' +
        '}';
  }

  /**
   * The services that the Restore file transfer works with.
   */
  public enum Service {
    /**
     * The lowercase string is what toString and getName return, not the constant name.
     */
    BACKUPRESTORE("backuprestore"),
    TABADMINCONTROLLER("tabadmincontroller");

    private final String m_name;

    Service(String name) {
      m_name = name;
    }

    public String getName() {
      return m_name;
    }

    @Override
    public String toString() {
      return m_name;
    }
  }

  /**
   * Marks whether the transferred file is a plain file or a tar or gzip archive.
   */
  public enum FileType {
    GENERIC_FILE,
    TAR_ARCHIVE,
    GZIP_ARCHIVE
  }
}
