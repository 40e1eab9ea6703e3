/*
 * Reports the license service's status. A BooleanSupplier says whether the service runs; if it
 * does, the status tool is run with "-c" and the license file. The exit code and the merged output
 * become a LicenseStatusContext for the factory. Failures are passed to the factory rather than
 * thrown, so getStatus always returns a status.
 */
package com.elverel.service.status;

import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Status monitor of the license service: when it runs, asks its status tool
 * ("lmstat -c licenseFile") and hands the exit code and output to the factory.
 */
public final class LicenseStatusMonitor<StatusType> implements IStatusMonitor<StatusType>
{
    private static final long LMSTAT_TIMEOUT_SECONDS = 30;

    private final IStatusFactory<LicenseStatusContext, StatusType> m_factory;
    private final BooleanSupplier m_isRunning;
    private final String m_lmstat;
    private final String m_licenseFile;

    public LicenseStatusMonitor(IStatusFactory<LicenseStatusContext, StatusType> factory, BooleanSupplier isRunning,
        String lmstat, String licenseFile)
    {
        m_factory = Preconditions.checkNotNull(factory);
        m_isRunning = Preconditions.checkNotNull(isRunning);
        m_lmstat = Preconditions.checkNotNull(lmstat);
        m_licenseFile = Preconditions.checkNotNull(licenseFile);
    }

    @Override
    public StatusType getStatus()
    {
        try
        {
            // When the service is not running, the tool is never started, and the context reports
            // not running with code 0 and no output.
            if (!m_isRunning.getAsBoolean())
            {
                return m_factory.createStatus(new LicenseStatusContext(false, 0, null), null);
            }
            // Error output is merged into standard output, so a single reader thread drains both.
            final Process process = new ProcessBuilder(m_lmstat, "-c", m_licenseFile).redirectErrorStream(true).start();
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Output is read on a separate thread while this one waits. This keeps a tool that
            // writes more than the pipe buffer holds from blocking and running into the timeout.
            final FutureTask<Long> reader = new FutureTask<>(() ->
            {
                try (InputStream in = process.getInputStream())
                {
                    return in.transferTo(output);
                }
            });
            final Thread readerThread = new Thread(reader, m_lmstat + " output reader");
            // A daemon thread, so a reader stuck on a hung tool cannot keep the JVM from exiting.
            readerThread.setDaemon(true);
            readerThread.start();
            if (!process.waitFor(LMSTAT_TIMEOUT_SECONDS, TimeUnit.SECONDS))
            {
                // The tool is killed on timeout; the exception thrown next is caught below and
                // reported with code -1.
                process.destroyForcibly();
                throw new IllegalStateException(m_lmstat + " did not finish in " + LMSTAT_TIMEOUT_SECONDS + " seconds");
            }
            // The process can exit before all its output has been copied, so this waits for the
            // reader to finish. A read error surfaces here as an ExecutionException.
            reader.get();
            return m_factory.createStatus(
                new LicenseStatusContext(true, process.exitValue(), output.toString(StandardCharsets.UTF_8)), null);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so callers still see the interruption.
            Thread.currentThread().interrupt();
            return m_factory.createStatus(new LicenseStatusContext(true, -1, null), e);
        }
        catch (Exception e)
        {
            return m_factory.createStatus(new LicenseStatusContext(true, -1, null), e);
        }
    }
}
