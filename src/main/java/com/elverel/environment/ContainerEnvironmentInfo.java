package com.elverel.environment;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Tells whether the server runs in a container.
 */
public final class ContainerEnvironmentInfo {

    /** The file the container runtime puts at the root of every container. */
    private static final String CONTAINER_MARKER = "/.dockerenv";

    private ContainerEnvironmentInfo() {
    }

    /**
     * @return whether the process runs in a container
     */
    public static boolean isOnPremContainerEnabled() {
        // Only the marker file decides, so a container without it reports false.
        return Files.exists(Paths.get(CONTAINER_MARKER));
    }
}
