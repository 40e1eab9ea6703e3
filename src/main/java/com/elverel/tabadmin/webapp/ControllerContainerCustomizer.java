/*
 * Configures the embedded servlet web server at startup by taking the listening port from the
 * environment property tabadmincontroller.port and blanking the server header. When the factory is
 * Jetty's, it also registers a Jetty server customizer that finds the first SSL-capable connector
 * and adds an HttpToHttpsRedirectingConnectionFactory to it, built around that connector's
 * SslConnectionFactory.
 */
package com.elverel.tabadmin.webapp;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.embedded.jetty.JettyServerCustomizer;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class ControllerContainerCustomizer implements WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> {
    @Autowired private Environment m_environment;
    
    @Override
    public void customize(ConfigurableServletWebServerFactory container) {
        // A missing or non-numeric property makes parseInt throw NumberFormatException, which
        // aborts customization.
        int port = Integer.parseInt(m_environment.getProperty("tabadmincontroller.port"));
        container.setPort(port);
        container.setServerHeader(""); // Disable the server header

        // Other factory types keep only the port and header settings.
        if (container instanceof JettyServletWebServerFactory) {
            ((JettyServletWebServerFactory)container).addServerCustomizers(new JettyServerCustomizer() {
                @Override
                public void customize(Server server) {
                    Connector[] existingConnectors = server.getConnectors();
                    
                    // Connectors are checked in array order, and the scan returns after the first
                    // match; if none matches, the server's connectors stay as they were.
                    for (int i = 0; i < existingConnectors.length; ++i) {
                        SslConnectionFactory sslConnectionFactory =
                                existingConnectors[i].getConnectionFactory(SslConnectionFactory.class);
                        
                        // The ServerConnector check guards the cast below, since
                        // addConnectionFactory is called on that type.
                        if (sslConnectionFactory != null && ServerConnector.class.isAssignableFrom(existingConnectors[i].getClass())) {
                            // add HTTP-to-HTTPS redirection to the first HTTPS connector
                            ((ServerConnector) existingConnectors[i]).addConnectionFactory(
                                    new HttpToHttpsRedirectingConnectionFactory(sslConnectionFactory));
                            server.setConnectors(existingConnectors);
                            return;
                        }
                    }
                }
            });
        }
    }
}
