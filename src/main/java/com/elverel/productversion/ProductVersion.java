package com.elverel.productversion;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The version of this product build. It is read from the Implementation-Version (and Build-Date)
 * of the manifest of the jar the program runs from; its form is major.minor.patch with an optional
 * qualifier after a dash, e.g. "2024.1.2" or "2024.1.0-beta1". A build without a version (run from
 * classes, a developer build) carries the release code "near".
 */
public final class ProductVersion {
    private static final Logger s_logger = LoggerFactory.getLogger(ProductVersion.class);

    /**
     * The release code of builds that carry no version.
     */
    public static final String NEAR = "near";

    /**
     * Examples: "2024.1.2" gives external 2024.1.2, short 2024.1 and release code 20241. "2024.1"
     * gets patch 0. "2024.1.beta" has no patch digits, so its qualifier is beta. "2024.1.0-BETA2"
     * has qualifier beta2 after lower-casing.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:[-.](.+))?");

    /**
     * Static fields are set in text order. This must stay below s_logger and VERSION_PATTERN,
     * which the read and the parse use.
     */
    private static final ProductVersion s_current = readFromManifest();

    final String m_versionString;
    final String m_external;
    final String m_short;
    final String m_rstr;
    final String m_qualifier;
    final String m_buildDate;

    private ProductVersion(String versionString, String buildDate) {
        m_versionString = versionString;
        m_buildDate = buildDate;
        Matcher matcher = VERSION_PATTERN.matcher(versionString);
        // matches() needs the whole string to fit. Anything else, "near" included, is used as is
        // for every form with an empty qualifier, so none of the beta, interim or diagnostics
        // tests hold.
        if (matcher.matches()) {
            String patch = matcher.group(3) == null ? "0" : matcher.group(3);
            m_external = matcher.group(1) + "." + matcher.group(2) + "." + patch;
            m_short = matcher.group(1) + "." + matcher.group(2);
            m_rstr = matcher.group(1) + matcher.group(2);
            m_qualifier = matcher.group(4) == null ? "" : matcher.group(4).toLowerCase();
        } else {
            m_external = versionString;
            m_short = versionString;
            m_rstr = versionString;
            m_qualifier = "";
        }
    }

    /**
     * Parses a version string.
     *
     * @param versionString e.g. "2024.1.0-beta1", or "near"
     * @param buildDate the build date, or an empty string
     */
    @VisibleForTesting
    static ProductVersion parse(String versionString, String buildDate) {
        return new ProductVersion(versionString, buildDate);
    }

    /**
     * @return the full version string, e.g. "2024.1.0-beta1", or "near"
     */
    public static String getVersionString() {
        return s_current.m_versionString;
    }

    /**
     * @return the build string; it starts with "near" for builds without a version
     */
    public static String getBuildString() {
        return s_current.m_versionString;
    }

    /**
     * @return the version as released, major.minor.patch
     */
    public static String getExternal() {
        return s_current.m_external;
    }

    /**
     * @return major.minor
     */
    public static String getShort() {
        return s_current.m_short;
    }

    /**
     * @return the release code: major and minor run together, e.g. "20241", or "near"
     */
    public static String getRstr() {
        return s_current.m_rstr;
    }

    /**
     * @return the build date, or an empty string when unknown
     */
    public static String getBuildDate() {
        return s_current.m_buildDate;
    }

    /**
     * @return whether this is a beta build (qualifier starting with "beta")
     */
    public static boolean getIsBeta() {
        return s_current.m_qualifier.startsWith("beta");
    }

    /**
     * @return whether this is an interim build (qualifier starting with "interim")
     */
    public static boolean getIsInterim() {
        return s_current.m_qualifier.startsWith("interim");
    }

    /**
     * @return whether this is an enhanced-diagnostics build (qualifier starting with "diag")
     */
    public static boolean getIsEnhancedDiagnostics() {
        return s_current.m_qualifier.startsWith("diag");
    }

    private static ProductVersion readFromManifest() {
        // Used when the code does not run from a jar file, e.g. from a classes directory.
        String version = ProductVersion.class.getPackage().getImplementationVersion();
        String buildDate = "";
        try {
            Path codeSource = Paths.get(ProductVersion.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isRegularFile(codeSource)) {
                try (JarFile jar = new JarFile(codeSource.toFile())) {
                    Manifest manifest = jar.getManifest();
                    if (manifest != null) {
                        Attributes attributes = manifest.getMainAttributes();
                        version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                        buildDate = attributes.getValue("Build-Date") == null ? "" : attributes.getValue("Build-Date");
                    }
                }
            }
        } catch (IOException | URISyntaxException | RuntimeException e) {
            // getCodeSource may be null, and the location may not map to a path. On any such
            // failure, what was read so far is kept.
            s_logger.debug("Cannot read the product version from the manifest", e);
        }
        // A missing or blank version becomes NEAR; any other version is trimmed before parsing.
        return new ProductVersion(version == null || version.isBlank() ? NEAR : version.trim(), buildDate);
    }
}
