/*
 * Declares the passwordless-login manager contract: it exposes a Thrift handler and a server
 * transport, and derives the transport name from the configured controller port.
 */
package com.elverel.tabadmin.webapp.login;

import com.elverel.service.Services;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.endpoint.PasswordLessLoginEndpoint;

import org.apache.thrift.transport.TServerTransport;

public interface IPasswordlessLoginManager
{
    public PasswordLessLoginEndpoint.Iface getHandler();
    public TServerTransport getServerTransport();

    /**
     * Reads the "tabadmincontroller.port" property and passes it to Services, which builds the
     * name from it.
     */
    public static String getTransportName(IConfiguration configuration)
    {
        return Services.getPasswordLessLoginTransportName(configuration.getProperty("tabadmincontroller.port"));
    }
}
