/*
 * Runs HttpStatusMonitor against an in-process JDK HttpServer and checks the status it reports.
 * Each test gets a fresh server with handlers for a healthy path, a failing path and a
 * Tomcat-manager-style application list; some tests add handlers of their own. Every monitor is
 * built from a factory, a URL and a 4000 ms timeout. The assertions read the process status, the
 * details and the microservice map.
 */
package com.elverel.service.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.apache.http.client.methods.RequestBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpStatusMonitorTest
{
    private HttpServer m_server;

    @BeforeEach
    void startServer() throws Exception
    {
        // Port 0 lets the system choose a free port, which url reads back through getAddress.
        m_server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        m_server.createContext("/ok", exchange -> {
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        m_server.createContext("/broken", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        m_server.createContext("/manager/text/list", exchange -> {
            // answers only with the expected basic credentials, as the Tomcat manager does
            boolean authorized = "Basic dXNlcjpwdw==".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            // The listing shows vizportal running and dataserver stopped, which the microservice
            // test depends on.
            byte[] body = ("OK - Listed applications for virtual host [localhost]\n"
                + "/manager:running:0:manager\n/vizportal:running:2:vizportal\n/dataserver:stopped:0:dataserver\n")
                .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(authorized ? 200 : 401, authorized ? body.length : -1);
            if (authorized)
            {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        m_server.start();
    }

    @AfterEach
    void stopServer()
    {
        // A delay of 0 stops the server without waiting for open exchanges.
        m_server.stop(0);
    }

    private URL url(String path) throws Exception
    {
        return new URL("http", "localhost", m_server.getAddress().getPort(), path);
    }

    @Test
    void httpCodeDecidesTheState() throws Exception
    {
        // No request builder factory is set here, unlike the tests below, so the monitor uses its
        // own default request.
        ServiceInstanceStatus ok = new HttpStatusMonitor<>(new HttpStatusFactory(), url("/ok"), 4000).getStatus();
        ServiceInstanceStatus broken = new HttpStatusMonitor<>(new HttpStatusFactory(), url("/broken"), 4000).getStatus();

        assertEquals(ServiceProcessStatus.ACTIVE, ok.getProcessStatus());
        assertEquals(ServiceProcessStatus.DOWN, broken.getProcessStatus());
        // The details carry the HTTP code as text.
        assertEquals("503", broken.getDetails().getCode());
    }

    @Test
    void repeatedGetPollsOfAnAnswerWithABodyStayActive() throws Exception
    {
        // Unlike /ok, this answer has a body, so every poll has a body to consume.
        m_server.createContext("/body", exchange -> {
            byte[] body = "running".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        HttpStatusMonitor<ServiceInstanceStatus> monitor = new HttpStatusMonitor<>(new HttpStatusFactory(), url("/body"), 4000);
        monitor.setRequestBuilderFactory(RequestBuilder::get);

        // each poll must give its pooled connection back, or the third one waits for a connection forever
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            for (int i = 0; i < 5; i++)
            {
                assertEquals(ServiceProcessStatus.ACTIVE, monitor.getStatus().getProcessStatus(), "poll " + (i + 1));
            }
        });
    }

    @Test
    void noServerIsDown() throws Exception
    {
        URL url = url("/ok");
        // The URL is taken while the server still holds its port; after the stop nothing listens
        // there, so the connection is refused.
        m_server.stop(0);

        ServiceInstanceStatus status = new HttpStatusMonitor<>(new HttpStatusFactory(), url, 4000).getStatus();

        assertEquals(ServiceProcessStatus.DOWN, status.getProcessStatus());
    }

    @Test
    void microserviceNotRunningInTheContainerIsDown() throws Exception
    {
        HttpStatusMonitor<ServiceInstanceStatus> monitor = new HttpStatusMonitor<>(
            new HttpMicroserviceStatusFactory(Map.of("vizportal", "vizportal", "dataserver", "/dataserver")),
            url("/manager/text/list"), 4000);
        monitor.setRequestBuilderFactory(RequestBuilder::get);
        // Only the fixed header the handler compares against gets a 200; any other credentials
        // give 401.
        monitor.setBasicAuthString("user:pw");

        ServiceInstanceStatus status = monitor.getStatus();

        // One stopped microservice makes the whole instance DOWN, while the map still reports each
        // microservice separately.
        assertEquals(ServiceProcessStatus.DOWN, status.getProcessStatus());
        assertEquals(Map.of("vizportal", ServiceProcessStatus.ACTIVE, "dataserver", ServiceProcessStatus.DOWN),
            status.getMicroservices());
    }
}
