package com.elverel.environment.crossplatform;

import com.google.common.base.Preconditions;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;

/**
 * The processors and memory of the machine this process runs on, on any platform.
 */
public class SystemInformation {
    private static final long BYTES_PER_MB = 1024L * 1024L;

    /**
     * @param root a folder of the installation on this machine
     */
    public SystemInformation(Path root) {
        // The root is checked but not kept, and no figure below depends on it.
        Preconditions.checkNotNull(root, "root cannot be null");
    }

    /**
     * @return the logical processors of this machine
     */
    public long getProcessorCount() {
        // Counts the processors available to the JVM, which can be fewer than the machine has.
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * @return the physical memory of this machine, in megabytes
     */
    public long getTotalMemoryMB() {
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // The cast needs the JDK's com.sun.management bean. Integer division truncates, e.g.
        // 17,180,000,000 bytes gives 16384 MB.
        return os.getTotalMemorySize() / BYTES_PER_MB;
    }
}
