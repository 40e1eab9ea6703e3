/*
 * Static helpers for configuration handling. They cover three jobs: swapping a newly written file
 * into place while keeping the old one as a backup, picking an "x64" or "x86" label, and finding
 * the host's DNS domain. The private constructor blocks instantiation. The methods share no state
 * except the logger. On non-Windows hosts the domain comes from the canonical host name. On
 * Windows it comes from the registry, trying the current user's value first and then the machine
 * value.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.base.Strings;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigurationUtils {
    private static Logger s_logger = LoggerFactory.getLogger(ConfigurationUtils.class);

    private ConfigurationUtils() {}

    /**
     * Moves originalFilePath to backupFilePath (if originalFilePath exists), then moves newFilePath to
     * originalFilePath. Existing target files are replaced.
     * @param originalFilePath file to be replaced
     * @param backupFilePath where the original file is kept
     * @param newFilePath file that becomes the new original
     * @throws IOException if a move fails
     */
    public static void backupAndSwapFiles(Path originalFilePath, Path backupFilePath, Path newFilePath)
            throws IOException {
        // When the original does not exist, the backup step is skipped and backupFilePath is left
        // untouched, so a first-time swap only moves the new file in.
        if (Files.exists(originalFilePath)) {
            s_logger.debug("Backing up "+originalFilePath+" as "+backupFilePath.toString());
            Files.move(originalFilePath, backupFilePath, StandardCopyOption.REPLACE_EXISTING);
        }
        s_logger.debug("Renaming "+newFilePath+" to "+originalFilePath);
        // If this move fails after the backup move succeeded, originalFilePath no longer exists
        // and the previous contents remain only at backupFilePath.
        Files.move(newFilePath, originalFilePath, StandardCopyOption.REPLACE_EXISTING);

        s_logger.info("Active configuration swapped.");
    }

    /**
     * WG_ARCH overrides the JVM, and only the exact value "x64" yields "x64": "X64" or "amd64"
     * give "x86". Without WG_ARCH, sun.arch.data.model "64" gives "x64", and any other or absent
     * value gives "x86".
     */
    public static String detectArchitecture() {
        String arch = System.getenv("WG_ARCH");

        if (arch == null) {
            String dataModel = System.getProperty("sun.arch.data.model");
            return ((dataModel != null) && dataModel.equals("64")) ? "x64" : "x86";
        }
        return arch.equals("x64") ? "x64" : "x86";
    }

    public static String fetchFQDN() {
        // Returns only the text after the first dot of the canonical name: "node1.corp.local"
        // gives "corp.local". A name without a dot, or a failed lookup, gives null.
        if (!Platform.isWindows()) {
            try {
                InetAddress addr = InetAddress.getLocalHost();
                String fqdnRes = addr.getCanonicalHostName();
                int index = fqdnRes.indexOf(".");
                if (index == -1) {
                    return null;
                } else {
                    return fqdnRes.substring(index+1);
                }
            } catch (UnknownHostException e) {
                s_logger.error("Error getting FQDN on Linux: " + e);
                return null;
            }
        }

        // First, this value takes priority.
        final String userKey = "Volatile Environment";
        final String userVal = "USERDNSDOMAIN";
        // A blank or unreadable user value falls through to the machine value. A non-blank value
        // is lowercased.
        if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, userKey, userVal)) {
            try {
                final String fqdn = Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, userKey, userVal);
                if (!Strings.nullToEmpty(fqdn).isBlank()) {
                    return fqdn.toLowerCase();
                }
            } catch (Win32Exception exc) {
                s_logger.info("Could not read reg entry HKCU/{}/{}: {}", userKey, userVal, exc.getMessage());
            }
        }

        // Use this value only if the above fails
        final String machineKey = "SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters";
        final String machineVal = "domain";
        // Unlike the user value, a blank machine value returns null at once. A read error is
        // logged and ends at the final null.
        if (Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, machineKey, machineVal)) {
            try {
                final String fqdn = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, machineKey, machineVal);
                if (Strings.nullToEmpty(fqdn).isBlank()) {
                    return null;
                }
                return fqdn.toLowerCase();
            } catch (Win32Exception exc) {
                s_logger.info("Could not read reg entry HKLM/{}/{}: {}", machineKey, machineVal, exc.getMessage());
            }
        }

        // Reached when neither registry value exists or every read failed.
        return null;
    }
}
