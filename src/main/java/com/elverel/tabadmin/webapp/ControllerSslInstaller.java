/*
 * Rebuilds the controller's SSL material from configuration. installSSL reads the key store paths,
 * passwords and cluster id, then deletes any existing stores. It creates a new CA certificate,
 * records it in the trusted store under the cluster id, and issues an SSL certificate for the
 * local machine address and its host names, signed from the CA key store.
 */
package com.elverel.tabadmin.webapp;

import com.google.common.base.Throwables;
import com.vallalor.utils.net.NetworkAddressProvider;
import com.vallalor.utils.net.NetworkAddressType;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.ControllerCertManager;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates self-signed certificates and prepares them for use on the controller java process.
 */
public class ControllerSslInstaller {
    private static Logger s_logger = LoggerFactory.getLogger(ControllerSslInstaller.class);
    private ServiceEnvironment m_serviceEnvironment;
    NetworkAddressProvider m_netProvider;
    
    protected ControllerSslInstaller(ServiceEnvironment serviceEnvironment, NetworkAddressProvider netProvider) {
        m_serviceEnvironment = serviceEnvironment;
        m_netProvider = netProvider;
    }
    
    public static ControllerSslInstaller newInstance(ServiceEnvironment serviceEnvironment, NetworkAddressProvider netProvider) {
        return new ControllerSslInstaller(serviceEnvironment, netProvider);
    }

    public void installSSL(IConfigurationSettings config) {
        Path caKeyStorePath = Paths.get(config.getString("ca.keystore"));
        Path sslKeyStorePath = Paths.get(config.getString("server.ssl.key-store"));
        ControllerCertManager certMgr = new ControllerCertManager(m_serviceEnvironment);
        String hostname = m_netProvider.getLocalMachineAddress();
        Set<String> machineNames = getMachineNames();
        String storePassword = config.getString("server.ssl.key-store-password");
        String keyPassword = config.getString("server.ssl.key-password");
        String clusterId = config.getString("cluster.id");
        
        s_logger.info("Starting SSL install.");
        try {
            // The SSL key store's directory is created first, and if the configured path has no
            // parent component, getParent returns null and the resulting NullPointerException
            // propagates unchanged.
            sslKeyStorePath.getParent().toFile().mkdirs();
            // Removing both stores means each call generates fresh keys instead of reusing earlier
            // ones.
            Files.deleteIfExists(caKeyStorePath);
            Files.deleteIfExists(sslKeyStorePath);

            // The CA must be written to caKeyStorePath before the SSL certificate step, which
            // takes that path to sign from.
            Certificate caCertificate = certMgr.generateCACertificate(keyPassword, caKeyStorePath, storePassword);
            certMgr.addCertificateToTrustedStore(caCertificate, clusterId, true /* save file */);
            certMgr.generateAndSignSSLCertificate(hostname, machineNames, caKeyStorePath, sslKeyStorePath, storePassword, keyPassword);
        } catch (Exception e) {
            // Unchecked exceptions propagate as they are, and checked ones are wrapped in
            // RuntimeException.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Asks the provider for both short host names and fully qualified domain names.
     */
    private Set<String> getMachineNames() {
        return m_netProvider.getMachineAddresses(NetworkAddressType.HOSTNAME, NetworkAddressType.FQDN);
    }
}
