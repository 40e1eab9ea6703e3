package com.elverel.service;

import com.google.common.base.Preconditions;

import java.util.regex.Pattern;

/**
 * Checks the parts of a service identity: base name, version and instance id.
 */
public final class ServiceValidators
{
    // Alphanumerics and underscores, starting with a letter and ending with an alphanumeric.
    private static final Pattern BASE_NAME = Pattern.compile("[A-Za-z]([A-Za-z0-9_]*[A-Za-z0-9])?");
    // Parts of letters and digits separated by dots: a shipped major.minor.patch, or the single part
    // that RestoreTsbakFiles gives the services of a backup's topology, which keeps no versions.
    private static final Pattern VERSION = Pattern.compile("[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*");

    private ServiceValidators()
    {
    }

    /**
     * @param name a service base name
     * @throws IllegalArgumentException if the name is not of the form the javadoc of
     *     ControllerRequestedService gives: alphanumerics and underscores, starting with a letter and
     *     ending with an alphanumeric
     */
    public static void validateBaseServiceName(String name)
    {
        // The null test comes first so the matcher never sees null. BASE_NAME allows one letter,
        // forbids a trailing underscore and forbids dots, which ServiceIdentity.valueOf splits on.
        Preconditions.checkArgument(name != null && BASE_NAME.matcher(name).matches(),
                                    "Invalid service name: %s", name);
    }

    /**
     * @param version a service version
     * @throws IllegalArgumentException if the version is not parts of letters and digits separated
     *     by dots (such as X.Y.Z)
     */
    public static void validateVersionString(String version)
    {
        // "1" and "2024.1.0" pass; "1..2", ".1" and "1." fail.
        Preconditions.checkArgument(version != null && VERSION.matcher(version).matches(),
                                    "Invalid service version: %s", version);
    }

    /**
     * @param instanceId a service instance id
     * @throws IllegalArgumentException if the id is negative
     */
    public static void validateInstanceId(int instanceId)
    {
        // Same rule the ServiceInstance constructor enforces.
        Preconditions.checkArgument(instanceId >= 0, "Invalid service instance id: %d", instanceId);
    }
}
