package com.elverel.tabadmin.telemetry;

import com.elverel.service.OperatingSystem;
import com.sun.jna.Platform;

/**
 * The operating system this server runs on, as telemetry events report it.
 */
final class TSMOS {

    private TSMOS() {
    }

    /**
     * @return "Windows" or "Linux"
     */
    static String getPlatformName() {
        // Any platform that is not Windows is reported as Linux.
        return (Platform.isWindows() ? OperatingSystem.Windows : OperatingSystem.Linux).name();
    }
}
