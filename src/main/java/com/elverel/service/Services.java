package com.elverel.service;

import com.google.common.base.Preconditions;
import com.sun.jna.Platform;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Helpers for the local services of a node: their pipe names, their manifests and the command
 * lines of their actions.
 */
public final class Services
{
    /**
     * Windows named pipes live under \\.\pipe\. The doubled backslashes are Java string escapes.
     */
    private static final String WINDOWS_PIPE_PREFIX = "\\\\.\\pipe\\";
    private static final String PASSWORDLESS_LOGIN_PIPE = "passwordlesslogin_";
    private static final String ENVIRONMENT_MANIFEST_FILE = "environment.json";
    private static final String WEBAPPS_DIR = "webapps";
    private static final String WAR_SUFFIX = ".war";
    /**
     * Matches "${name}" with a non-empty name and no "}" inside. "${}" and "$name" are not matched
     * and pass through as literal text.
     */
    private static final Pattern SUBSTITUTION = Pattern.compile("\\$\\{([^}]+)\\}");

    private Services()
    {
    }

    /**
     * Thrown when an action's command line names substitutions the environment cannot resolve.
     */
    public static final class UnresolvedSubstitutionsException extends Exception
    {
        private static final long serialVersionUID = 1L;

        private final Set<String> m_unresolved;

        /**
         * @param unresolved the names of the substitutions left unresolved
         */
        public UnresolvedSubstitutionsException(Set<String> unresolved)
        {
            super("Unresolved substitutions: " + unresolved);
            // A read-only view of the given set, not a copy.
            m_unresolved = Collections.unmodifiableSet(unresolved);
        }

        /**
         * @return the names of the substitutions left unresolved
         */
        public Set<String> getUnresolved()
        {
            return m_unresolved;
        }
    }

    /**
     * @param name the base name of a local endpoint
     * @return the pipe name: a named pipe on Windows, the path of a Unix domain socket in the
     *         temporary directory elsewhere
     */
    public static String formatPipeName(String name)
    {
        Preconditions.checkNotNull(name, "name cannot be null");
        if (Platform.isWindows()) {
            return WINDOWS_PIPE_PREFIX + name;
        }
        // Elsewhere the name is a socket path under java.io.tmpdir. For example, "foo" gives
        // "/tmp/foo" when that property is "/tmp".
        return Paths.get(System.getProperty("java.io.tmpdir"), name).toString();
    }

    /**
     * @param pipeName a pipe name from {@link #formatPipeName(String)}
     * @return true if a server has created the pipe
     */
    public static boolean pipeExists(String pipeName)
    {
        // Files.exists also returns false when existence cannot be determined.
        return Files.exists(Paths.get(pipeName));
    }

    /**
     * @param controllerPort the controller's port
     * @return the pipe name of the controller's password-less login endpoint for that port
     */
    public static String getPasswordLessLoginTransportName(String controllerPort)
    {
        return formatPipeName(PASSWORDLESS_LOGIN_PIPE + controllerPort);
    }

    /**
     * @return the file extension of executables on this platform: ".exe" on Windows, else empty
     */
    public static String getExecutableFileExtension()
    {
        return Platform.isWindows() ? ".exe" : "";
    }

    /**
     * @param serviceDir a service directory
     * @return the environment manifest of the node the service directory belongs to, which lies
     *         beside the service directories
     */
    public static Path getEnvironmentManifestPath(Path serviceDir)
    {
        // environment.json sits beside the service directory: "/svc/vizqlserver_1.2024.1" gives
        // "/svc/environment.json". A path with no parent gives the bare relative name.
        return serviceDir.resolveSibling(ENVIRONMENT_MANIFEST_FILE);
    }

    /**
     * Resolves an action's command line template. "${name}" stands for a value of the service
     * environment: serviceDir, configDir, dataDir, tempDir, logDir, binDir, baseName, instanceId,
     * instanceName, uniqueName, configName or version.
     *
     * @param environment the environment of the service
     * @param template the command line template of the action
     * @return the command line
     * @throws UnresolvedSubstitutionsException if the template names other substitutions
     */
    public static String getActionCommandLine(ServiceEnvironment environment, String template)
        throws UnresolvedSubstitutionsException
    {
        Preconditions.checkNotNull(environment, "environment cannot be null");
        Preconditions.checkNotNull(template, "template cannot be null");
        Map<String, String> values = new TreeMap<>();
        values.put("serviceDir", environment.getServiceDir().toString());
        // Every value is computed up front, whether or not the template names it, so the
        // environment must supply all of them.
        values.put("configDir", environment.getConfigDir().toString());
        values.put("dataDir", environment.getDataDir().toString());
        values.put("tempDir", environment.getTempDir().toString());
        values.put("logDir", environment.getLogDir().toString());
        values.put("binDir", environment.getBinDir().toString());
        values.put("baseName", environment.getBaseName());
        values.put("instanceId", Integer.toString(environment.getInstanceId()));
        values.put("instanceName", environment.getInstanceName());
        values.put("uniqueName", environment.getUniqueName());
        values.put("configName", environment.getConfigName());
        values.put("version", environment.getVersion());

        // Keeps each unknown name once, in the order first met.
        Set<String> unresolved = new LinkedHashSet<>();
        StringBuffer commandLine = new StringBuffer();
        Matcher matcher = SUBSTITUTION.matcher(template);
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            if (value == null) {
                unresolved.add(matcher.group(1));
                // The unknown reference is put back unchanged so scanning goes on and every
                // unresolved name is gathered before the throw.
                value = matcher.group();
            }
            // Quoted because Windows paths hold backslashes and values may hold "$". Unquoted,
            // these would be read as escapes or group references.
            matcher.appendReplacement(commandLine, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(commandLine);
        // Thrown only after the whole template has been scanned, so the exception lists every
        // unresolved name.
        if (!unresolved.isEmpty()) {
            throw new UnresolvedSubstitutionsException(unresolved);
        }
        return commandLine.toString();
    }

    /**
     * The web applications a container service deploys, each a directory or war file in its
     * "webapps" directory, map a microservice name to the context it is served under.
     *
     * @param environment the environment of the container service
     * @return the context name of each microservice, by microservice name; empty if the service
     *         deploys none
     */
    public static Map<String, String> getMicroserviceContextNames(ServiceEnvironment environment)
    {
        Path webapps = environment.getServiceDir().resolve(WEBAPPS_DIR);
        Map<String, String> contextNames = new TreeMap<>();
        // A missing webapps directory, or a file by that name, yields an empty map rather than an
        // error.
        if (!Files.isDirectory(webapps)) {
            return contextNames;
        }
        try (Stream<Path> entries = Files.list(webapps)) {
            // Every entry counts, whatever its type; only a ".war" suffix is stripped.
            // "reports.war" maps "reports" to "/reports". A directory and a war of the same name
            // collapse to one key with the same value.
            entries.map(entry -> entry.getFileName().toString())
                   .map(name -> name.endsWith(WAR_SUFFIX) ? name.substring(0, name.length() - WAR_SUFFIX.length()) : name)
                   .forEach(name -> contextNames.put(name, "/" + name));
        } catch (IOException e) {
            // Errors while opening the listing are wrapped here. Errors during iteration already
            // arrive from the stream as UncheckedIOException.
            throw new UncheckedIOException(e);
        }
        return contextNames;
    }
}
