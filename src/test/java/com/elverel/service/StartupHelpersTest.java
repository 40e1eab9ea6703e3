package com.elverel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupHelpersTest {
    @TempDir
    Path m_work;

    /**
     * The service directory is a JVM-wide system property; clearing it keeps one test's directory
     * out of the next.
     */
    @AfterEach
    void clearServiceDir() {
        System.clearProperty(StartupHelpers.SERVICE_DIR_PROPERTY);
    }

    @Test
    void infersTheEnvironmentFromTheServiceDirectoryAndItsManifests() throws Exception {
        // The directory name is the identity: instance "tabadmincontroller_0", version "1.2.3".
        Path serviceDir = layOut("tabadmincontroller_0.1.2.3");
        System.setProperty(StartupHelpers.SERVICE_DIR_PROPERTY, serviceDir.toString());

        TabServiceEnvironment environment = StartupHelpers.inferTabServiceEnvironment();

        assertEquals("tabadmincontroller_0", environment.getInstanceName());
        assertEquals("1.2.3", environment.getVersion());
        assertEquals("tabsvc", environment.getConfigName());
        // Config and temp dirs are the environment's roots plus the instance name; the data dir
        // adds the config name "tabsvc" and a "data" level.
        assertEquals(m_work.resolve("config/tabadmincontroller_0"), environment.getConfigDir());
        assertEquals(m_work.resolve("data/tabsvc/data/tabadmincontroller_0"), environment.getDataDir());
        assertEquals(m_work.resolve("temp/tabadmincontroller_0"), environment.getTempDir());
        assertEquals(serviceDir.resolve("templates"), environment.getConfigTemplatesSourceDir());
        // The work root, two levels above the service directory.
        assertEquals(m_work, environment.getWgUserRoot());
        // The shipped manifest selects the no-op service manager.
        assertEquals(IServiceManager.ServiceManagerType.NoOp, environment.getManifest().getServiceManager());
        assertEquals("node1", environment.getEnvironmentManifest().getNodeId());
    }

    @Test
    void aServiceDirectoryNotNamedAfterAnIdentityIsRejected() throws Exception {
        // "tabadmincontroller" lacks the instance and version parts, so inference throws.
        System.setProperty(StartupHelpers.SERVICE_DIR_PROPERTY, layOut("tabadmincontroller").toString());

        assertThrows(IllegalArgumentException.class, StartupHelpers::inferTabServiceEnvironment);
    }

    private Path layOut(String serviceDirName) throws Exception {
        Path serviceDir = Files.createDirectories(m_work.resolve("services").resolve(serviceDirName));
        // The manifest comes from the test classpath; a missing resource yields null and
        // Files.copy fails.
        try (InputStream manifest = getClass().getResourceAsStream("/service/manifest.json")) {
            Files.copy(manifest, serviceDir.resolve("manifest.json"));
        }
        // %1$s is the service directory, used as installDir; %2$s is the work root holding the
        // data, config and temp roots.
        String environment = String.format("{\"nodeId\": \"node1\", \"clusterId\": \"c1\", \"configName\": \"tabsvc\","
                + " \"roots\": {\"installDir\": \"%1$s\", \"data\": \"%2$s/data\", \"configuration\": \"%2$s/config\","
                + " \"temp\": \"%2$s/temp\"}}", serviceDir, m_work);
        // environment.json sits beside the service directory, in services/.
        Files.write(serviceDir.resolveSibling("environment.json"), environment.getBytes(StandardCharsets.UTF_8));
        return serviceDir;
    }
}
