package com.elverel.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemProcessFactoryFactoryTest {
    @TempDir
    Path m_dir;

    @Test
    void splitsQuotedAndEscapedWords() {
        // Backslashes stay literal unless they precede a quote; before a quote, 2n+1 give n plus a
        // literal quote ("a\\\"b" gives a\"b), and 2n give n with the quote closing the word
        // ("tail\\\\" gives tail\\).
        assertEquals(List.of("C:\\app dir\\x.exe", "--email", "a\\\"b", "--x", "tail\\\\"),
                SystemProcessFactoryFactory.splitCommandLine(
                        "\"C:\\app dir\\x.exe\" --email \"a\\\\\\\"b\" --x \"tail\\\\\\\\\""));
    }

    @Test
    void runsTheProgramInItsDirectoryWithOutputInTheLog() throws Exception {
        Path log = m_dir.resolve("spawn.log");
        // Executable, full command line repeating it as first word, working directory, then the
        // log file receiving the output.
        ISystemProcess process = SystemProcessFactoryFactory.newInstance()
                .newInstance("/bin/sh", "\"/bin/sh\" -c \"pwd; exit 3\"", m_dir.toString(), log.toString());

        process.start();
        process.waitForExit();

        assertEquals(3, process.getExitCode());
        // Compared as a real path so symlinks in the temp directory don't change the result.
        assertEquals(m_dir.toRealPath().toString(), new String(Files.readAllBytes(log), StandardCharsets.UTF_8).trim());
    }

    @Test
    void aMissingWorkingDirectoryIsRefused() {
        // A missing working directory fails at creation, before anything starts.
        assertThrows(FileNotFoundException.class, () -> SystemProcessFactoryFactory.newInstance()
                .newInstance("/bin/true", "/bin/true", m_dir.resolve("missing").toString(), "log"));
    }
}
