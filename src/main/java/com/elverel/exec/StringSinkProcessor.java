package com.elverel.exec;

import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the lines a process writes into a StringBuilder, each followed by a line feed.
 */
public class StringSinkProcessor implements ILineProcessor {
    private static final Logger s_logger = LoggerFactory.getLogger(StringSinkProcessor.class);

    private final StringBuilder m_sink;
    private final boolean m_verbose;

    /**
     * Creates a processor that also logs each line.
     *
     * @param sink receives the lines
     */
    public StringSinkProcessor(StringBuilder sink) {
        // Defaults to verbose, so every line also goes to the debug log.
        this(sink, true);
    }

    /**
     * @param sink receives the lines
     * @param verbose whether each line is also logged at debug level
     */
    public StringSinkProcessor(StringBuilder sink, boolean verbose) {
        m_sink = Preconditions.checkNotNull(sink, "sink is null");
        m_verbose = verbose;
    }

    @Override
    public void processLine(String line) {
        if (m_verbose) {
            // Logged outside the lock, so a slow log does not hold up other writers.
            s_logger.debug("{}", line);
        }
        // Locks on the builder itself, because StringBuilder has no locking of its own. Code that
        // synchronizes on the same builder sees only whole lines.
        synchronized (m_sink) {
            m_sink.append(line).append('\n');
        }
    }
}
