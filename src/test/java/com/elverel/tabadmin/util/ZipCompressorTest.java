/*
 * Checks that ZipCompressor restores what it compresses: a directory tree under every compression
 * mode, and a single file pulled out by its relative path into an existing directory.
 */
package com.elverel.tabadmin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipCompressorTest {
    @TempDir
    Path m_dir;

    @Test
    void whatIsCompressedDecompressesUnchanged() throws Exception {
        // A nested logs/sub directory makes the archive hold a directory tree, not just one file.
        Path source = Files.createDirectories(m_dir.resolve("logs/sub"));
        Files.write(source.resolve("a.log"), "first line\n".getBytes(StandardCharsets.UTF_8));
        Path archive = m_dir.resolve("logs.zip");

        // The same archive path is rewritten for each mode, but each mode extracts into its own
        // out-<mode> directory, so no earlier extraction can satisfy a later search.
        for (ZipCompressor.CompressionMode mode : ZipCompressor.CompressionMode.values()) {
            ZipCompressor.compress(List.of(new ArchiveSource(m_dir.resolve("logs").toString())), archive, mode);
            Path out = m_dir.resolve("out-" + mode);
            ZipCompressor.decompress(archive, out);

            // The file is searched for anywhere under the output, so the test does not depend on
            // how deep the archive places a.log.
            try (java.util.stream.Stream<Path> files = Files.walk(out)) {
                Path extracted = files.filter(p -> p.getFileName().toString().equals("a.log")).findFirst().get();
                assertEquals("first line\n", new String(Files.readAllBytes(extracted), StandardCharsets.UTF_8), mode.toString());
            }
        }
    }

    @Test
    void aSingleFileDecompressedIntoAnExistingDirectoryKeepsItsName() throws Exception {
        Path source = Files.write(m_dir.resolve("a.log"), "first line\n".getBytes(StandardCharsets.UTF_8));
        Path archive = m_dir.resolve("a.zip");
        // The archive holds one file given by its own path.
        ZipCompressor.compress(List.of(new ArchiveSource(source.toString())), archive, ZipCompressor.CompressionMode.DEFLATED_ZIP);
        Path out = Files.createDirectories(m_dir.resolve("out"));

        // The file is named by its path within the archive; the assertion below expects it
        // directly inside out, under its own name.
        ZipCompressor.decompressRelativePath(archive, Paths.get("a.log"), out);

        assertEquals("first line\n", new String(Files.readAllBytes(out.resolve("a.log")), StandardCharsets.UTF_8));
    }
}
