package com.elverel.service.status;

/**
 * Holds whether the license service runs and what its status tool (lmstat) answered.
 */
final class LicenseStatusContext
{
    /**
     * When not running, the other two fields are placeholders (0, null) that the factory never
     * reads.
     */
    private final boolean m_running;
    /**
     * A value of -1 marks a probe that failed before any exit code was known.
     */
    private final int m_exitCode;
    private final String m_output;

    LicenseStatusContext(boolean running, int exitCode, String output)
    {
        m_running = running;
        m_exitCode = exitCode;
        m_output = output;
    }

    boolean isRunning()
    {
        return m_running;
    }

    int getExitCode()
    {
        return m_exitCode;
    }

    String getOutput()
    {
        return m_output;
    }
}
