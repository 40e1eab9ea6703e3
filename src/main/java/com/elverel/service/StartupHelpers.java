package com.elverel.service;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;

/**
 * Finds the environment a service process runs in and handles failures of its start.
 */
public final class StartupHelpers {
    /** System property naming the service directory; by default it is where the code is. */
    static final String SERVICE_DIR_PROPERTY = "service.dir";
    /** The control-app log4j2 configuration, on the classpath. */
    private static final String CONTROL_APP_LOG4J2_CONFIG = "log4j2-controlapp.xml";

    private StartupHelpers() {
    }

    /**
     * Infers the environment of this process from its service directory: the {@code service.dir}
     * system property, or else the location of the code (a jar's folder or a classes folder).
     *
     * @return the environment
     * @see ServiceEnvironment#newEnvironmentFromDirectory(Path)
     */
    public static TabServiceEnvironment inferTabServiceEnvironment() {
        // The service.dir system property takes precedence; the code location is only used when it
        // is unset.
        String serviceDir = System.getProperty(SERVICE_DIR_PROPERTY);
        return TabServiceEnvironment.newEnvironment(ServiceEnvironment.newEnvironmentFromDirectory(
                serviceDir != null ? Paths.get(serviceDir) : getCodeLocation()));
    }

    /**
     * Switches log4j2 to the control-app configuration, which logs warnings and errors to standard
     * error so that standard output holds only the command's result. Takes effect for loggers
     * created afterwards.
     *
     * @param environment the service environment
     */
    public static void setLog4j2ConfigurationForControlApp(ServiceEnvironment environment) {
        // log4j2 reads this property when its context is set up, so it must be set before the
        // first logger is created.
        System.setProperty("log4j.configurationFile", CONTROL_APP_LOG4J2_CONFIG);
    }

    /**
     * Reports a failed start or command on standard error and ends the process with exit code 1.
     *
     * @param logger the logger, or null when the failure came before it was created
     * @param e the failure
     */
    public static void handleStartupException(Logger logger, Exception e) {
        if (logger != null) {
            logger.error("The command failed", e);
        }
        // Falls back to toString() so a failure with no message still prints its type rather than
        // "null".
        System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
        // Never returns: every failure ends the process with exit code 1.
        System.exit(1);
    }

    private static Path getCodeLocation() {
        try {
            // Going through the URI decodes escapes such as %20 in the location, so paths with
            // spaces resolve.
            Path location = Paths.get(StartupHelpers.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // From a jar the location is the jar file, so its folder is the service directory; a
            // classes folder is used as it is.
            return Files.isRegularFile(location) ? location.getParent() : location;
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Cannot locate the service directory", e);
        }
    }
}
