// Stand-in for the vallalor utils library's NetworkAddressProvider (not served by any registry).
// Resolves this machine's names and addresses for real with java.net.
package com.vallalor.utils.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Names and addresses of the local machine.
 */
public class NetworkAddressProvider {
    private static final Logger s_logger = LoggerFactory.getLogger(NetworkAddressProvider.class);
    private static final String LOCALHOST = "localhost";

    /**
     * @return the name other machines reach this one by: its host name, or "localhost" when the
     *         host name cannot be resolved
     */
    public String getLocalMachineAddress() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            s_logger.warn("Cannot resolve the local host name, using {}", LOCALHOST, e);
            return LOCALHOST;
        }
    }

    /**
     * @return the fully qualified domain name of this machine, if it resolves
     */
    public Optional<String> getLocalHostFQDN() {
        try {
            return Optional.of(InetAddress.getLocalHost().getCanonicalHostName());
        } catch (UnknownHostException e) {
            s_logger.warn("Cannot resolve the local host name", e);
            return Optional.empty();
        }
    }

    /**
     * @param types the kinds of names wanted
     * @return this machine's names of those kinds, without duplicates
     */
    public Set<String> getMachineAddresses(NetworkAddressType... types) {
        Set<String> addresses = new LinkedHashSet<>();
        for (NetworkAddressType type : types) {
            switch (type) {
                case HOSTNAME:
                    addresses.add(getLocalMachineAddress());
                    break;
                case FQDN:
                    getLocalHostFQDN().ifPresent(addresses::add);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported address type " + type);
            }
        }
        return addresses;
    }

    /**
     * @param host a host name or address
     * @return whether it names this machine: "localhost", a loopback address or an address of a
     *         local network interface
     */
    public static boolean isLocalHost(String host) {
        if (host == null) {
            return false;
        }
        if (LOCALHOST.equalsIgnoreCase(host)) {
            return true;
        }
        try {
            InetAddress address = InetAddress.getByName(stripZoneIndex(host));
            return address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || NetworkInterface.getByInetAddress(address) != null;
        } catch (UnknownHostException | SocketException e) {
            return false;
        }
    }

    /**
     * @param address an address, possibly an IPv6 literal with a zone index ("fe80::1%eth0")
     * @return the address without the zone index
     */
    public static String stripZoneIndex(String address) {
        int zone = address.indexOf('%');
        return zone < 0 ? address : address.substring(0, zone);
    }
}
