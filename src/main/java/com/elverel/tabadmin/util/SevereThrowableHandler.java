package com.elverel.tabadmin.util;

import com.google.common.base.Throwables;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SevereThrowableHandler
{
    private static Logger s_logger = LoggerFactory.getLogger(SevereThrowableHandler.class);

    private SevereThrowableHandler()
    {
        // Forbid instantiation
    }

    /**
     * Kills the process if the supplied Throwable or its root cause is an Error.
     */
    public static void terminateProcessOnError(Throwable t)
    {
        // Checks the throwable itself and its deepest cause, so an Error wrapped in a
        // RuntimeException also halts.
        if (t instanceof Error || Throwables.getRootCause(t) instanceof Error)
        {
            s_logger.error("Halting process due to Error present in Throwable cause chain:", t);
            // Kill the process without running cleanup handlers. If we're in a
            // unstable state or have been handed an irrecoverable error like an
            // OutOfMemoryError the best thing to do is crash, not linger around.
            // Exit code is 1 because we report any halts as an error exit
            Runtime.getRuntime().halt(1);
        }
    }

    /**
     * Sets the default uncaught exception handler for this JVM. The default handler will terminate the JVM if
     * an Error is thrown which was not otherwise caught by a try-catch block. Any non-Error exceptions will be logged
     * and then ignored.
     */
    @SuppressWarnings({"squid:S1147"}) // Debatable whether it's good to halt the process, but that's what we want
    public static void setDefaultUncaughtExceptionHandler()
    {
        Thread.setDefaultUncaughtExceptionHandler(new Handler());
    }

    private static class Handler implements Thread.UncaughtExceptionHandler
    {
        @Override
        public void uncaughtException(Thread t, Throwable e)
        {
            // For an Error this never returns, so the warning below is logged only for non-Error
            // throwables.
            terminateProcessOnError(e);

            s_logger.warn("Global exception handler caught unhandled exception:", e);
        }
    }
}
