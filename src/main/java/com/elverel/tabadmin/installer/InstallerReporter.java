/*
 * Writes the message chain of an installer failure to InstallerErrorMessage.txt in the directory
 * named by the installer.dir environment variable. saveErrorMessage gathers the non-empty messages
 * from the exception and its causes, drops any message already contained in another via
 * removeRedundancy, and joins the rest with a Caused by separator. It does nothing off Windows,
 * when the variable is unset, when there are no messages, or when the file already exists.
 */
package com.elverel.tabadmin.installer;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.sun.jna.Platform;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallerReporter {
    private static final Logger LOGGER = LoggerFactory.getLogger(InstallerReporter.class);
    public static void saveErrorMessage(Exception e) {
        if (Platform.isWindows() == false) {
            return;
        }

        String installerDir = System.getenv("installer.dir");
        if (Strings.isNullOrEmpty(installerDir)) {
            return;
        }

        LinkedList<String> msgs = new LinkedList<String>();
        // Walks from the exception through each cause, skipping null or empty messages.
        for (Throwable t = e; t != null; t = t.getCause()) {
            String msg = t.getMessage();
            if (Strings.isNullOrEmpty(msg) == false) {
                msgs.add(msg);
            }
        }
        if (msgs.isEmpty()) {
            return;
        }

        removeRedundancy(msgs);
        String msg = String.join("\n\nCaused by:\n", msgs) + "\n\n";
        Path errorFilePath = Paths.get(installerDir, "InstallerErrorMessage.txt");
        String errorFileStr = errorFilePath.toString();
        // An existing file is never overwritten, so a later failure cannot replace the message
        // that was written first.
        if (errorFilePath.toFile().exists()) {
            LOGGER.debug("File \"{}\" already exists. Won't write \"{}\".", errorFileStr, msg);
            return;
        }

        try (PrintWriter writer = new PrintWriter(errorFileStr)) {
            writer.print(msg);
        } catch (Exception e2) {
            LOGGER.warn("Error writing installation error to \"{}\": {}", errorFileStr, e2.getMessage());
        }
    }

    @VisibleForTesting static void removeRedundancy(LinkedList<String> strs) {
        // Walks backward so that removing index i leaves the indexes still to be visited valid. Of
        // two equal messages the later one is removed first, so one copy stays. Example: ["Setup
        // failed: disk full", "disk full"] loses index 1 and keeps index 0.
        for (int i = strs.size() - 1; i >= 0; i--) {
            if (stringIsContainedInAnotherString(strs.get(i), strs, i)) {
                strs.remove(i);
            }
        }
    }

    private static boolean stringIsContainedInAnotherString(String str, List<String> otherStrs,
            int skipIndex) {
        int n = otherStrs.size();
        for (int i = 0; i < n; i++) {
            if (i != skipIndex) {
                String otherStr = otherStrs.get(i);
                if (otherStr.contains(str)) {
                    return true;
                }
            }
        }
        return false;
    }
}
