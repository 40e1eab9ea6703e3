package com.elverel.tabadmin.configuration.freemarker;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * This class contains the networking-related FreeMarker Templating Language functions.
 */
public final class NetworkingFreemarkerFunctions {
  private NetworkingFreemarkerFunctions() {
  }

  /** FreeMarker function to return the fully qualified domain name for the arg
   */
  public static class GetHostname implements TemplateMethodModelEx {
      @SuppressWarnings("rawtypes")
      @Override
      public Object exec(final List args) throws TemplateModelException {
          if (args.size() != 1) {
              throw new TemplateModelException("GetHostname requires a single argument");
          }
          final String hostname = args.get(0).toString();
          try {
              // Falls back to returning the argument unchanged when it cannot be resolved.
              return InetAddress.getByName(hostname).getCanonicalHostName();
          } catch (final UnknownHostException e) {
              return hostname;
          }
      }
  }

  public static String getLocalHostname() throws UnknownHostException {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (final UnknownHostException exc) {
      // When the local host name cannot be resolved, the name is looked up from the all-zero IPv4
      // address instead; a failure there still propagates.
      return InetAddress.getByAddress(new byte[] {0,0,0,0}).getHostName();
    }
  }

  /** FreeMarker function to return the hostname for the current machine
   */
  public static class GetLocalHostname implements TemplateMethodModelEx {
      @SuppressWarnings("rawtypes")
      @Override
      public Object exec(final List args) throws TemplateModelException {
        try {
          return getLocalHostname();
        }
        catch (final UnknownHostException exc) {
          throw new TemplateModelException(exc);
        }
      }
  }

  /** FreeMarker function to return the IP address for the current machine, or 0.0.0.0
   *  if an IP address for the current machine can't be found.
   */
  public static class GetLocalIPAddress implements TemplateMethodModelEx {
      @SuppressWarnings("rawtypes")
      @Override
      public Object exec(final List args) throws TemplateModelException {
        try {
          // This resolves the local host name again to get one address, so the result can be a
          // loopback address.
          return InetAddress.getByName(getLocalHostname()).getHostAddress();
        }
        catch (final UnknownHostException exc) {
          throw new TemplateModelException(exc);
        }
      }
  }

  /**
   * FreeMarker function to return the nick name for the domain of this
   * hostname.  this is intended to be used for the AD_NT5 feature. For
   * example, "example.com" returns "example".
   */
  public static class GetDomainNickname implements TemplateMethodModelEx {
    @SuppressWarnings("rawtypes")
    @Override
    public Object exec(final List args) throws TemplateModelException {
      // If USERDOMAIN is set in the environment, use it as the domain nickname.
      final String userdomain = System.getenv("USERDOMAIN");
      // USERDOMAIN takes priority, so no argument is checked or used when it is set.
      if (userdomain != null)
        return userdomain;

      // Otherwise split the fqdn and use it's first part as the nickname (the main part
      // of the nickname is a heuristic).
      if (args.size() != 1)
        throw new TemplateModelException("GetDomainNickname needs one argument");
      final String fqdn = args.get(0).toString();
      // Only the label before the first dot is kept, e.g. "corp.example.com" gives "corp"; a name
      // without dots is returned whole.
      return fqdn.split("\\.")[0];
    }

  }

  /** FreeMarker function to determine whether one of the local IP addresses corresponds
   * to the specified IP or hostname
   */
  public static class IsLocalMachine implements TemplateMethodModelEx {
      @SuppressWarnings("rawtypes")
      @Override
      public Object exec(final List args) throws TemplateModelException {
          if (args.size() != 1) {
              throw new TemplateModelException("IsLocalMachine requires a single argument");
          }
          final String hostname = args.get(0).toString();
          if (hostname.isEmpty()) {
            return false;
          }
          // These loopback forms are matched as literal strings first because getLocalIps drops
          // loopback addresses.
          if (hostname.equals("127.0.0.1") || hostname.equals("::1") || hostname.equals("localhost")) {
            return true;
          }
          final List<String> localIps;
          try {
            localIps = getLocalIps();
          } catch (final SocketException exc) {
            throw new TemplateModelException(exc);
          }

          // A direct string match against the local IP list is tried before any DNS lookup.
          if (localIps.contains(hostname)) {
            return true;
          }
          // Resolves a host name to one address and compares that; an unresolvable name is
          // compared as given and normally fails to match.
          return localIps.contains(getIpAddress(hostname));
      }
  }

  /** FreeMarker function to determine whether a IP is local or not
   */
  public static class IsLocalIP implements TemplateMethodModelEx {
      @SuppressWarnings("rawtypes")
      @Override
      public Object exec(final List args) throws TemplateModelException {
          if (args.size() != 1) {
              throw new TemplateModelException("IsLocalIP requires a single argument");
          }
          final String hostname = args.get(0).toString();
          if (hostname.isEmpty()) {
            return false;
          }
          final List<String> localIps;
          try {
            localIps = getLocalIps();
          } catch (final SocketException exc) {
            throw new TemplateModelException(exc);
          }

          // No name resolution happens here, so only exact local IP strings match; IPv6 scoped
          // addresses must use the numeric %scope form.
          if (localIps.contains(hostname)) {
            return true;
          }
          return false;
      }
  }
  /** FreeMarker function to return whether this host can talk over ipv4
   */
  public static class HostCanTalkIpV4 implements TemplateMethodModelEx {
      @SuppressWarnings("rawtypes")
      @Override
      public Object exec(final List args) throws TemplateModelException {
          if (!args.isEmpty()) {
              throw new TemplateModelException("HostCanTalkIpV4 takes no arguments");
          }
          try {
            // Loopback addresses are included, so an IPv4 loopback alone is enough to give true.
            return getLocalAddrs().stream()
                                  .anyMatch(addr -> addr instanceof Inet4Address);
          } catch (final SocketException exc) {
            throw new TemplateModelException(exc);
          }
      }
  }


  /** FreeMarker function to return whether this host can talk over ipv6
   */
  public static class HostCanTalkIpV6 implements TemplateMethodModelEx {
      @SuppressWarnings("rawtypes")
      @Override
      public Object exec(final List args) throws TemplateModelException {
          if (!args.isEmpty()) {
              throw new TemplateModelException("HostCanTalkIpV6 takes no arguments");
          }
          try {
            return getLocalAddrs().stream()
                                  .anyMatch(addr -> addr instanceof Inet6Address);
          } catch (final SocketException exc) {
            throw new TemplateModelException(exc);
          }
      }
  }

  /** FreeMarker function to return a list of all the remote addresses associated with
   * this name
   */
  public static class GetRemoteAddressesWithScopeIdFilters implements TemplateMethodModelEx {
      @SuppressWarnings("rawtypes")
      @Override
      public Object exec(final List args) throws TemplateModelException {
          if (args.size() != 1) {
              throw new TemplateModelException("GetRemoteAddressesWithScopeIdFilters requires a single argument");
          }
          final String hostname = args.get(0).toString();
          try {
            return getRemoteAddrs(hostname).stream()
                                           .map(ipaddr -> getNumericScopeIdFilter(ipaddr))
                                           .collect(Collectors.toList());
          } catch (final SocketException | UnknownHostException exc) {
            throw new TemplateModelException(exc);
          }
      }
  }

  /** FreeMarker function to return a list of all the remote addresses associated with
   * this name, with a subnet mask appended
   */
  public static class GetRemoteAddressesWithScopeIdFiltersAndMask implements TemplateMethodModelEx {
      @SuppressWarnings("rawtypes")
      @Override
      public Object exec(final List args) throws TemplateModelException {
          if (args.size() != 1) {
              throw new TemplateModelException("GetRemoteAddressesWithScopeIdFiltersAndMask requires a single argument");
          }
          final String hostname = args.get(0).toString();
          try {
            return getRemoteAddrs(hostname).stream()
                                           .map(ipaddr -> {
                                             final String mask;
                                             if (ipaddr instanceof Inet6Address) {
                                               mask = "128";
                                             } else {
                                               mask = "32";
                                             }
                                             return getNumericScopeIdFilter(ipaddr) + "/" + mask;
                                           })
                                           .collect(Collectors.toList());
          } catch (final SocketException | UnknownHostException exc) {
            throw new TemplateModelException(exc);
          }
      }
  }

  /** FreeMarker function to return a list of all of our local ip addresses
   */
  public static class GetLocalIps implements TemplateMethodModelEx {
      @SuppressWarnings("rawtypes")
      @Override
      public Object exec(final List args) throws TemplateModelException {
          if (!args.isEmpty()) {
              throw new TemplateModelException("GetLocalIps takes no arguments");
          }

          try {
            return getLocalIps();
          } catch (final SocketException exc) {
            throw new TemplateModelException(exc);
          }
      }
  }

  /** FreeMarker function to return a list of all of our local ip addresses, with
   * a subnet mask appended
   */
  public static class GetLocalIpsWithMask implements TemplateMethodModelEx {
      @SuppressWarnings("rawtypes")
      @Override
      public Object exec(final List args) throws TemplateModelException {
          if (!args.isEmpty()) {
              throw new TemplateModelException("GetLocalIps takes no arguments");
          }

          try {
            return getLocalAddrs().stream()
                                  .map(ip -> {
                                    final String mask;
                                    if (ip instanceof Inet6Address) {
                                      mask = "/128";
                                    } else {
                                      mask = "/32";
                                    }

                                    return getNumericScopeIdFilter(ip) + mask;
                                  })
                                  .collect(Collectors.toList());
          } catch (final SocketException exc) {
            throw new TemplateModelException(exc);
          }
      }
  }

  /** FreeMarker function to return a list of all of our local ip addresses that can talk to the gateway
   */
  public static class GetLocalIpsForGateway implements TemplateMethodModelEx {
      @SuppressWarnings("rawtypes")
      @Override
      public Object exec(final List args) throws TemplateModelException {
          if (!args.isEmpty()) {
              throw new TemplateModelException("GetLocalIpsForGateway takes no arguments");
          }
          try {
            return getLocalAddrs().stream()
                                  .filter(ip -> {
                                    // IPv6 addresses with a nonzero scope ID, such as link-local
                                    // ones, are left out.
                                    if (// ipv4 addresses can talk to a gateway
                                        (ip instanceof Inet4Address) ||
                                        // ipv6 address with a scope id = 0 can talk to a gateway
                                        (ip instanceof Inet6Address) && (((Inet6Address) ip).getScopeId() == 0)) {
                                      return true;
                                    }
                                    return false;
                                  })
                                  .map(ip -> {
                                    if (ip instanceof Inet6Address) { // ipv6
                                      // IPv6 addresses are wrapped in brackets so they can sit
                                      // next to a port, e.g. "[2001:db8::1]".
                                      return "[" + ip.getHostAddress() + "]";
                                    } else { // ipv4
                                      return ip.getHostAddress();
                                    }
                                  })
                                  .collect(Collectors.toList());
          } catch (final Exception exc) {
            throw new TemplateModelException(exc);
          }
      }
  }

  public static class ParseURI implements TemplateMethodModelEx {
      @SuppressWarnings("rawtypes")
      @Override
      public Object exec(final List args) throws TemplateModelException {
          if (args.size() != 1) {
              throw new TemplateModelException("ParseURI takes exactly one string argument.");
          }

          try {
            final String uri = args.get(0).toString();
            // An invalid URI throws IllegalArgumentException, which is rethrown as a
            // TemplateModelException.
            return URI.create(uri);
          } catch (final Exception exc) {
            throw new TemplateModelException(exc);
          }
      }
  }

  private static List<InetAddress> getRemoteAddrs(final String hostnameOrIp) throws SocketException, UnknownHostException{

    // Resolve the canonical hostname; if that lookup only yields an IP address,
    // fall back to the original hostnameOrIp for the address lookup
    final String hostname = InetAddress.getByName(hostnameOrIp).getCanonicalHostName();
    final InetAddressValidator validator = InetAddressValidator.getInstance();
    final String hostnameOrIpArg;
    // A canonical name that is itself an IP means the reverse lookup found no name, so the
    // original argument is resolved instead.
    if (validator.isValidInet4Address(hostname) || validator.isValidInet6Address(hostname)) {
      // current hostname is a valid IP address, use the original hostnameOrIp arg for the network lookup
      hostnameOrIpArg = hostnameOrIp;
    }
    else {
      hostnameOrIpArg = hostname;
    }

    // filter out loopback addresses
    List<InetAddress> remoteAddrs = new ArrayList<>();
    // The result can be empty if every resolved address is a loopback address.
    for (final InetAddress addr : InetAddress.getAllByName(hostnameOrIpArg))
      if (!addr.isLoopbackAddress())
        remoteAddrs.add(addr);

    return remoteAddrs;
  }

  private static List<InetAddress> getLocalAddrs() throws SocketException {
    final List<InetAddress> localAddrs = new ArrayList<InetAddress>();
    final Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
    while (netInterfaces.hasMoreElements()) {
      final NetworkInterface ni = netInterfaces.nextElement();

      // Every address on every interface is collected, loopback and down interfaces included.
      for (final InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
        localAddrs.add(interfaceAddress.getAddress());
      }
    }

    return localAddrs;
  }

  /** Enumerate all the non-loopback local IP addresses of this machine; this may include
   * multiple addresses, and IPv6 addresses carry a numeric scope ID where one is set.
   */
  private static List<String> getLocalIps() throws SocketException {
    final List<String> localIpAddresses = new ArrayList<>();
    for (final InetAddress localAddr : getLocalAddrs()) {
      //  Filter out loopback addresses
      if (!localAddr.isLoopbackAddress())
        localIpAddresses.add(getNumericScopeIdFilter(localAddr));
    }

    return localIpAddresses;
  }

  /** fix ipv6 addresses so that they end in %some_numeric_scope_id
   */
  private static String getNumericScopeIdFilter(final InetAddress localAddr) {
    if (localAddr instanceof Inet6Address) {
      final Inet6Address addr6 = (Inet6Address) localAddr;
      String scopeIdStr = "";
      if (addr6.getScopeId() != 0) {
        // replace whatever follows the % in the host address with the numeric scope ID
        scopeIdStr = "%" + String.valueOf(addr6.getScopeId());
      }
      // Any textual scope after % is dropped and replaced by the numeric ID, e.g. "fe80::1%eth0"
      // becomes "fe80::1%2"; a zero scope ID leaves no suffix.
      return addr6.getHostAddress().split("%")[0] + scopeIdStr;
    } else {
      return localAddr.getHostAddress();
    }
  }

  private static String getIpAddress(final String hostname) {
    try {
      return InetAddress.getByName(hostname).getHostAddress();
    } catch (final UnknownHostException exc) {
      return hostname;
    }
  }

}
