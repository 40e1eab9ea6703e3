/*
 * Each test lays out a service environment in a temporary folder and starts TabadminController's
 * main class in a separate java process, using this JVM's class path, with output and errors
 * written to out.txt and err.txt. The layout holds a service directory copied from the /service
 * resources, an environment manifest and user settings. configure must run first, since it writes
 * the service-launcher descriptor whose JVM options run needs. The tests check the written
 * configuration files, that run answers HTTP on the configured port and logs its stop once
 * destroyed, and that an unknown command exits with 1 and prints the usage.
 */
package com.elverel.tabadmin.webapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabadmin.agent.zookeeper.LoopbackZooKeeper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs TabadminController's commands in a child JVM, as the service launcher does, on a service
 * environment laid out in a temporary folder with a ZooKeeper server on loopback.
 */
class TabadminControllerTest {
    @TempDir
    Path m_work;

    @Test
    void configureWritesTheConfigurationOfTheEnvironment() throws Exception {
        try (LoopbackZooKeeper zooKeeper = new LoopbackZooKeeper()) {
            // Port 18851 is only written into the settings; this test never binds it.
            Path configDir = layOut(zooKeeper, 18851);

            // The combined output is the assertion message, so a failed exit shows what the child
            // printed.
            assertEquals(0, runToEnd("configure"), log());

            String workgroup = Files.readString(configDir.resolve("workgroup.yml"));
            // cluster.id comes from the user settings, while pgsql.host appears although
            // tabsvc.yml does not set it.
            assertTrue(workgroup.contains("cluster.id: c1") && workgroup.contains("pgsql.host: localhost"), workgroup);
            Properties properties = new Properties();
            try (var in = Files.newInputStream(configDir.resolve("tabadmincontroller.properties"))) {
                properties.load(in);
            }
            assertEquals("18851", properties.getProperty("tabadmincontroller.port"));
            // The written hosts must equal the loopback server's connection string given in the
            // settings.
            assertEquals(zooKeeper.connection().getConnectionString(), properties.getProperty("coordinationservice.hosts"));
            assertTrue(Files.exists(configDir.resolve("ports.yml")));
            assertTrue(Files.readString(m_work.resolve("services/connections.properties")).contains("pgsql.host=localhost"));
            assertTrue(jvmOptions(configDir).stream().anyMatch(o -> o.startsWith("-Dconfig.properties=")));
        }
    }

    @Test
    void runServesTheApiOnTheConfiguredPortUntilStopped() throws Exception {
        // Binding port 0 and closing the socket again yields a free port number for the controller
        // to listen on.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try (LoopbackZooKeeper zooKeeper = new LoopbackZooKeeper()) {
            Path configDir = layOut(zooKeeper, port);
            assertEquals(0, runToEnd("configure"), log());

            // run is started with the JVM options from the descriptor, which include
            // -Dconfig.properties.
            Process controller = start(jvmOptions(configDir), "run");
            try {
                // A 401 shows the API is listening and requires authentication; statusOf gives -1
                // if the process ends or never answers.
                assertEquals(401, statusOf(new URL("http://127.0.0.1:" + port + "/api/0.5/status"), controller), log());
            } finally {
                // Destroyed in finally, so a failed assertion does not leave the child process
                // running.
                controller.destroy();
            }
            assertTrue(controller.waitFor(60, TimeUnit.SECONDS));
            // The log shows the child process shut its service down after being destroyed.
            assertTrue(log().contains("Stopping service tabadmincontroller_0"), log());
        }
    }

    @Test
    void anUnknownCommandEndsTheControllerWithTheUsageAndExitCode1() throws Exception {
        try (LoopbackZooKeeper zooKeeper = new LoopbackZooKeeper()) {
            layOut(zooKeeper, 18852);

            assertEquals(1, runToEnd("nosuch"));
            String err = Files.readString(m_work.resolve("err.txt"));
            // The error output must name the unknown command and list configure in its usage.
            assertTrue(err.contains("Unknown command 'nosuch'") && err.contains("configure"), err);
        }
    }

    /**
     * Lays out the service directory (the shipped manifest and templates, and the JRE it looks for),
     * the environment manifest and the user settings.
     *
     * @return the configuration directory
     */
    private Path layOut(LoopbackZooKeeper zooKeeper, int port) throws Exception {
        // This directory name must match the service.dir property that start passes to every
        // child.
        Path serviceDir = m_work.resolve("services/tabadmincontroller_0.0.0.0");
        // toURI and File require the /service resource to be a directory on disk, not an entry
        // inside a jar.
        FileUtils.copyDirectory(new File(getClass().getResource("/service").toURI()), serviceDir.toFile());
        Files.createDirectories(serviceDir.resolve("repository"));
        // The repository/jre link points to the running JVM's home.
        Files.createSymbolicLink(serviceDir.resolve("repository/jre"), Paths.get(System.getProperty("java.home")));
        // %1$s is the service directory and %2$s the work folder, under which the data,
        // configuration and temp roots lie; the configuration directory made below sits in that
        // configuration root.
        Files.writeString(m_work.resolve("services/environment.json"), String.format("{\"nodeId\": \"node1\","
                + " \"clusterId\": \"c1\", \"configName\": \"tabsvc\", \"roots\": {\"installDir\": \"%1$s\","
                + " \"data\": \"%2$s/data\", \"configuration\": \"%2$s/config\", \"temp\": \"%2$s/temp\"}}", serviceDir, m_work));
        Path configDir = Files.createDirectories(m_work.resolve("config/tabadmincontroller_0"));
        // The settings give the cluster id, the ZooKeeper connection string, the port and the
        // authorized groups.
        Files.writeString(configDir.resolve("tabsvc.yml"), String.format("cluster.id: c1\ncoordinationservice.hosts: \"%s\"\n"
                + "tabadmincontroller.port: %d\ntsm.authorized.groups: \"nogroup\"\n", zooKeeper.connection().getConnectionString(), port));
        return configDir;
    }

    private int runToEnd(String command) throws Exception {
        // One-shot commands get no extra JVM options.
        Process process = start(List.of(), command);
        // The child process has 120 s to finish; the assertion fails first if it is still running,
        // before exitValue is reached.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        return process.exitValue();
    }

    private Process start(List<String> jvmOptions, String command) throws IOException {
        List<String> line = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dcloudplatform.metadata.host=127.0.0.1:1",
                "-Dservice.dir=" + m_work.resolve("services/tabadmincontroller_0.0.0.0")));
        line.addAll(jvmOptions);
        line.addAll(List.of("-cp", System.getProperty("java.class.path"), TabadminController.class.getName(), command));
        // Redirecting to a file truncates it, so out.txt and err.txt hold only the latest
        // process's output.
        return new ProcessBuilder(line)
                .redirectOutput(m_work.resolve("out.txt").toFile())
                .redirectError(m_work.resolve("err.txt").toFile())
                .start();
    }

    /** @return the JVM options of the service-launcher descriptor that configure wrote */
    private static List<String> jvmOptions(Path configDir) throws IOException {
        JsonNode descriptor = new ObjectMapper().readTree(configDir.resolve("tabadmincontroller.runjavaservice.json").toFile());
        List<String> options = new ArrayList<>();
        // Each element of the descriptor's jvmOptions array is taken as text.
        descriptor.get("jvmOptions").forEach(o -> options.add(o.asText()));
        return options;
    }

    /** Waits for the controller to answer on the URL and returns the HTTP status of its answer. */
    private static int statusOf(URL url, Process controller) throws Exception {
        // Up to 120 tries 500 ms apart, about a minute, stopping early once the process exits.
        for (int i = 0; i < 120 && controller.isAlive(); i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Any HTTP answer, an error status included, ends the wait; only an IOException,
                // such as a refused connection, leads to another try.
                return connection.getResponseCode();
            } catch (IOException notYetListening) {
                Thread.sleep(500);
            }
        }
        return -1;
    }

    private String log() throws IOException {
        Path out = m_work.resolve("out.txt");
        // Empty when out.txt is missing, that is before any child has run; otherwise standard
        // output followed by standard error.
        return Files.exists(out) ? Files.readString(out, StandardCharsets.UTF_8) + Files.readString(m_work.resolve("err.txt")) : "";
    }
}
