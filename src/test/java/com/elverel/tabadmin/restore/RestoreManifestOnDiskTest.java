/*
 * Checks that a manifest written to a file reads back with its entry count and total size. Also
 * checks that the RestoreRequirements size functions count only keys accepted by their predicate.
 */
package com.elverel.tabadmin.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestoreManifestOnDiskTest {
    @TempDir
    Path m_dir;

    @Test
    void aWrittenManifestReadsBackWithItsCountAndSpace() {
        Path file = m_dir.resolve("manifest.tsv");
        // put and putAll add to the same builder, and build writes the file that the constructor
        // below reads.
        RestoreManifestOnDisk.builder(file).put("data/a.bin", 10).putAll(Map.of("data/b.bin", 5L)).build();

        RestoreManifestOnDisk manifest = new RestoreManifestOnDisk(file);

        assertEquals(2, manifest.getItemCount());
        // 10 + 5 = 15, the sum of the sizes of both entries.
        assertEquals(15, manifest.computeDiskSpaceRequired());
    }

    @Test
    void onlyMatchingFilesCountAndInflatedSizesRoundUp() {
        BiFunction<String, Long, Long> inflated = RestoreRequirements.withInflatedFileSize(k -> k.endsWith(".db"), 1.5f);

        // A matching key's size is scaled and rounded up: 3 × 1.5 = 4.5 becomes 5.
        assertEquals(5L, inflated.apply("pg.db", 3L));
        // A key the predicate rejects counts as 0, not as its own size.
        assertEquals(0L, inflated.apply("readme.txt", 3L));
        assertEquals(0L, RestoreRequirements.withUnchangedFileSize(k -> false).apply("x", 7L));
    }
}
