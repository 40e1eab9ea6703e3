package com.elverel.service.control;

import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.Set;

/**
 * The files of a service that its run-as account may read and execute but not change.
 */
public final class ServiceSecureFiles {
    private ServiceSecureFiles() {
    }

    /**
     * @param serviceDir the service's package directory
     * @return the paths to lock down: the package directory, which holds the service's code, manifest
     *         and templates
     */
    public static Set<Path> getLockedDownFileSet(Path serviceDir) {
        // A single entry, the package directory itself, in an immutable set.
        return ImmutableSet.of(serviceDir);
    }
}
