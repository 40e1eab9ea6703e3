package com.elverel.process;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gives the factory that sets up programs to run on this platform.
 */
public final class SystemProcessFactoryFactory {
    private SystemProcessFactoryFactory() {
    }

    /**
     * @return a factory of programs to run
     */
    public static SystemProcessFactory newInstance() {
        return new SystemProcessFactory();
    }

    /**
     * Sets up programs to run from a command line, in a working directory, with their output in a file.
     */
    public static final class SystemProcessFactory {
        /**
         * @param executable the program
         * @param commandLine the whole command line, the program first; quoted the way the program's
         *        platform splits command lines (double quotes, backslashes before a quote escape it)
         * @param workingDirectory the directory the program runs in
         * @param outputFile the file its standard and error output go to
         * @return the program, not started
         * @throws FileNotFoundException if the working directory does not exist
         */
        public ISystemProcess newInstance(String executable, String commandLine, String workingDirectory,
                String outputFile) throws FileNotFoundException {
            Preconditions.checkNotNull(executable, "executable cannot be null");
            File directory = new File(workingDirectory);
            // Checked before the command line is split, so a missing directory fails here rather
            // than at start.
            if (!directory.isDirectory()) {
                throw new FileNotFoundException("No such working directory: " + workingDirectory);
            }
            // The command line must hold at least one word. Its first word only marks the
            // program's place and is replaced by executable. An empty or blank line makes set(0)
            // throw IndexOutOfBoundsException.
            List<String> command = splitCommandLine(commandLine);
            command.set(0, executable);
            // Error output is merged into standard output, and both are appended to outputFile
            // rather than overwriting it.
            ProcessBuilder builder = new ProcessBuilder(command).directory(directory).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(outputFile)));
            return new SystemProcess(builder);
        }
    }

    /**
     * Splits a command line into words: blanks outside double quotes end a word, 2n backslashes before
     * a quote give n and the quote toggles quoting, 2n+1 give n and a literal quote.
     */
    static List<String> splitCommandLine(String commandLine) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean inWord = false;
        boolean quoted = false;
        int backslashes = 0;
        // Example: the line  run "a b" c\\d x\"y  gives the words run, a b, c\\d and x"y.
        for (char c : commandLine.toCharArray()) {
            if (c == '\\') {
                backslashes++;
                inWord = true;
                continue;
            }
            if (c == '"') {
                // Backslashes are halved only here, before a quote. An odd count leaves a literal
                // quote that neither opens nor closes quoting.
                word.append("\\".repeat(backslashes / 2));
                if (backslashes % 2 == 1) {
                    word.append('"');
                } else {
                    quoted = !quoted;
                }
                // A quote keeps the word open, so "" gives one empty word and quotes inside a word
                // join its parts.
                inWord = true;
            } else {
                // Backslashes not followed by a quote are kept as they came.
                word.append("\\".repeat(backslashes));
                // Inside an unclosed quote, blanks stay in the word up to the end of the line.
                if (Character.isWhitespace(c) && !quoted) {
                    if (inWord) {
                        words.add(word.toString());
                        word.setLength(0);
                        inWord = false;
                    }
                } else {
                    word.append(c);
                    inWord = true;
                }
            }
            backslashes = 0;
        }
        // Trailing backslashes are kept as they are.
        word.append("\\".repeat(backslashes));
        if (inWord) {
            words.add(word.toString());
        }
        return words;
    }

    private static final class SystemProcess implements ISystemProcess {
        private final ProcessBuilder m_builder;
        private Process m_process;

        SystemProcess(ProcessBuilder builder) {
            m_builder = builder;
        }

        @Override
        public void start() throws IOException {
            m_process = m_builder.start();
        }

        @Override
        public void terminate() {
            if (m_process != null) {
                // Does nothing before start; once started, the program is killed forcibly.
                m_process.destroyForcibly();
            }
        }

        @Override
        public void waitForExit() {
            Preconditions.checkState(m_process != null, "The process was not started");
            try {
                m_process.waitFor();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into an unchecked
                // exception.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted waiting for " + m_builder.command().get(0), e);
            }
        }

        @Override
        public int getExitCode() {
            // Only valid after waitForExit. m_process is null before start, and Process.exitValue
            // throws IllegalThreadStateException while the program still runs.
            return m_process.exitValue();
        }
    }
}
