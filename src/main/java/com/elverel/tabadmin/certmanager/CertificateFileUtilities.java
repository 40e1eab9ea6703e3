/*
 * Reads and writes whole files as strings for certificate and key text.
 */
package com.elverel.tabadmin.certmanager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class CertificateFileUtilities {

  private CertificateFileUtilities() {
  }

  public static String readFile(File file) throws IOException {
    return readFile(file.toPath());
  }

  public static String readFile(Path filePath) throws IOException {
    // Decodes with the platform default charset, the same one writeFile encodes with, so round
    // trips match only under the same default.
    return new String(Files.readAllBytes(filePath));
  }

  public static void writeFile(File file, String encodedStr) throws IOException {
    writeFile(file.toPath(), encodedStr);
  }

  public static void writeFile(Path filePath, String encodedStr) throws IOException {
    Files.write(filePath, encodedStr.getBytes());
  }
}
