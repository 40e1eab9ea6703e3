/*
 * Reads service port numbers and service placement from a flat map of configuration keys to
 * values. Each constructor turns its own source into that map. Lookups build a key, or a pattern
 * of keys, with PortConfigurationKeyBuilder, optionally prefixed by a worker ID such as worker2,
 * and parse the matching value as an int. Services whose config type is ENABLED or HOST are
 * singletons with one instance-0 key. Other services can have many keys, found by matching the
 * pattern against every key. Placement checks first apply the type-specific rule (enabled flag,
 * procs count or host name) and then require at least one configured primary port on the node.
 * Host names are turned into worker IDs by their position in the worker.hosts list.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.vallalor.utils.net.NetworkAddressProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PortConfigurationExtractor is a class for retrieving service ports from configuration files.
 * It handles finding both the base port for a service as well as all ports for the multiple
 * processes that make up that service.
 * <p>
 * Some services operate on a single port (single instance), while others (processes) listen on multiple ports.
 */
@SuppressFBWarnings( value = "NP_NULL_PARAM_DEREF", justification = "TFS 1198540" )
public class PortConfigurationExtractor
{
    public final static long MAX_PROCS = 8;
    public final static int DEFAULT_INSTANCE_ID = 0;
    /**
     * Comma-separated host list; a host's zero-based position in it gives its worker ID.
     */
    public final static String WORKER_HOSTS = "worker.hosts";
    /**
     * Turns a number into a worker ID, e.g. 3 becomes worker3.
     */
    public final static String WORKERN_FORMAT = "worker%d";
    public final static String WORKER_ID = "worker_id";

    private static Logger s_logger = LoggerFactory.getLogger( PortConfigurationExtractor.class );

    /**
     * The map constructor stores the caller's map itself, so later changes the caller makes to
     * that map show up in lookups.
     */
    private Map<String, Object> m_configSettings;

    public PortConfigurationExtractor( Map<String, Object> configurationMap )
    {
        m_configSettings = configurationMap;
    }

    public PortConfigurationExtractor( Properties applicationProperties )
    {
        // Keys are converted with toString so that Properties entries fit the String-keyed map.
        this( applicationProperties.entrySet()
                                   .stream()
                                   .collect( Collectors.toMap( entry -> entry.getKey().toString(), entry -> entry.getValue() ) ) );
    }

    public PortConfigurationExtractor( IConfiguration applicationProperties )
    {
        this( applicationProperties.keySet()
                                   .stream()
                                   .collect( Collectors.toMap( key -> key,
                                                               key -> (Object) applicationProperties.getProperty( key ) ) ) );
    }

    /**
     * Each comma-separated entry counts toward the index, empty ones included, and entries are
     * trimmed and compared without regard to case. Example: for "a, B ,c" and target "b", index 1
     * matches and the result is worker1.
     */
    static Optional<String> findWorkerIndexInHostList( String targetHost, String workerHosts )
    {
        int workerIndex = 0;
        List<String> workerHostsList = Arrays.asList( workerHosts.trim().split( "," ) );
        for ( String host : workerHostsList )
        {
            if ( host.trim().equalsIgnoreCase( targetHost ) )
            {
                String result = String.format( WORKERN_FORMAT, workerIndex );
                s_logger.debug( "Using node ID {} for host {}", result, targetHost );
                return Optional.of( result );
            }
            workerIndex++;
        }
        return Optional.empty();
    }

    public static String getWorkerN( String targetHost, String workerHosts )
    {
        // A literal match in the list wins before any name resolution is tried.
        Optional<String> workerId = findWorkerIndexInHostList( targetHost, workerHosts );
        if ( workerId.isPresent() )
        {
            return workerId.get();
        }

        // look for alternative representations + localhost
        InetAddress[] addresses = null;
        try
        {
            s_logger.info( "{} is not known as a host, querying alternative aliases.", targetHost );
            // Resolution failure is rethrown unchecked, so an unresolvable name that is not
            // literally in the list ends in RuntimeException rather than IllegalArgumentException.
            addresses =  InetAddress.getAllByName( targetHost );
        }
        catch ( UnknownHostException e )
        {
            throw new RuntimeException( e );
        }

        List<String> aliases = new ArrayList<>();
        NetworkAddressProvider netProvider = new NetworkAddressProvider();
        // "localhost" is added first, so when the target is this machine it is tried before the
        // resolved addresses and names.
        if ( netProvider.getLocalMachineAddress().equalsIgnoreCase( targetHost ) ||
             NetworkAddressProvider.isLocalHost( targetHost ) )
        {
            aliases.add( "localhost" );
        }

        // Each resolved address adds its IP text, canonical name and host name, so a list written
        // in any of these forms can still match.
        for( InetAddress addr : addresses )
        {
            aliases.add( addr.getHostAddress() );
            aliases.add( addr.getCanonicalHostName() );
            aliases.add( addr.getHostName() );
        }

        aliases.removeIf( r -> r == null );  // May contain leftover nulls

        for ( String rep : aliases )
        {
            // Aliases are tried in insertion order and the first one that is in the list decides
            // the worker ID.
            workerId = findWorkerIndexInHostList(rep, workerHosts);
            if (workerId.isPresent())
            {
                s_logger.info( "Found alternative representation of {} that matched: {}", targetHost, workerId.get() );
                return workerId.get();
            }
        }

        // Reached when neither the target nor any alias is in the list.
        throw new IllegalArgumentException( String.format( "Could not find host %s in host list %s", targetHost, workerHosts ) );
    }

    /**
     * Returns the worker ID of the local node, e.g. worker0.
     */
    public String getLocalWorkerN()
    {
        // worker_id must hold a decimal number; when the key is absent, Long.valueOf gets null and
        // throws NumberFormatException. Example: "2" gives worker2.
        String stringValue = m_configSettings.containsKey( WORKER_ID ) ? m_configSettings.get( WORKER_ID ).toString() : null;
        long workerId = Long.valueOf( stringValue );
        return String.format( WORKERN_FORMAT, workerId );
    }

    /**
     * Retrieve all primary ports (base ports) for a particular service. Singletons do not have multiple ports
     */
    public List<Integer> getPrimaryPortsForService( String service )
    {
        return getPortsForService( service, "primary" );
    }

    public List<Integer> getPrimaryPortsForService( String service, String workerId )
    {
        return getPortsForService( service, Optional.of( workerId ), "primary" );
    }

    /**
     * Retrieve all ports for a particular service. Singletons, by definition only have one port
     */
    public List<Integer> getPortsForService( String service, String portType )
    {
        return getPortsForService( service, Optional.empty(), portType);
    }

    public List<Integer> getPortsForService( String service, Optional<String> workerId, String portType )
    {
        // For a singleton this returns a one-element list; for any other service it returns every
        // matching key's value, and the list is empty when nothing matches.
        return getPortsForServiceWithNewKeys( service, workerId, portType );
    }

    /**
     * Retrieve port for the first instance of a particular service.
     */
    public int getPrimaryPortForServiceInstance( String service )
    {
        return getPortForServiceInstance( service, Optional.empty(), "primary", DEFAULT_INSTANCE_ID );
    }


    /**
     * Retrieve port for the first instance of a particular service.
     */
    public int getPrimaryPortForServiceInstance( String service, String workerId )
    {
        return getPortForServiceInstance( service, workerId, "primary", DEFAULT_INSTANCE_ID );
    }

    /**
     * Retrieve port for a specific instance of a particular service
     */
    public int getPrimaryPortForServiceInstance( String service, int instanceId )
    {
        return getPortForServiceInstance( service, Optional.empty(), "primary", instanceId );
    }

    /**
     * Retrieve port for a specific service instance
     */
    public int getPrimaryPortForServiceInstance( String service, String workerId, int instanceId )
    {
        return getPortForServiceInstance( service, workerId, "primary", instanceId );
    }

    public int getPortForServiceInstance( String service, String portType, int instanceId )
    {
        return getPortForServiceInstance( service, Optional.empty(), portType, instanceId );
    }

    public int getPortForServiceInstance( String service, String workerId, String portType, int instanceId )
    {
        return getPortForServiceInstance( service, Optional.of( workerId ), portType, instanceId );
    }

    public int getPortForServiceInstance( String service, String workerId, String portType )
    {
        return getPortForServiceInstance( service, Optional.of( workerId ), portType, DEFAULT_INSTANCE_ID );
    }

    public int getPortForServiceInstance( String service, String portType )
    {
        return getPortForServiceInstance( service, Optional.empty(), portType, DEFAULT_INSTANCE_ID );
    }

    private int getPortForServiceInstance( String service, Optional<String> workerId, String portType, int instanceId )
    {
        // All public single-port overloads end here; the ones without an instance ID use instance
        // 0.
        return getPortForServiceInstanceWithNewKey( service, workerId, portType, instanceId );
    }

    /**
     * Retrieves whether particular service has its port configuration present in configuration map , used to decide
     * whether particular service should be running on particular node or not
     */
    public boolean serviceHasPortConfiguredOnNode( String service )
    {
        return serviceHasPortConfiguredOnNode( service,  Optional.empty() );
    }

    /**
     * Retrieves whether particular service has its port configuration present in configuration map , used to decide
     * whether particular service should be running on particular node or not
     */
    public boolean serviceHasPortConfiguredOnNode( String service, String workerId )
    {
        return serviceHasPortConfiguredOnNode( service,  Optional.of( workerId ) );
    }

    private boolean serviceHasPortConfiguredOnNode( String service, Optional<String> optionalWorkerId )
    {
        // Get service configuration type like PROCS/HOST/ENABLED to evaluate whether service is supposed to run on
        // queried node or not.
        Optional<ServiceConfiguration> serviceConfig =
                ServiceConfiguration.getServiceConfigurationForServiceName( service );
        // An unknown service name is rejected here, unlike isSingleton, which just returns false
        // for it.
        if ( !serviceConfig.isPresent() )
        {
            throw new IllegalStateException( "Invalid serviceConfiguration " + serviceConfig );
        }

        boolean serviceMayBeOnNode;
        final ServiceConfiguration.ConfigType configType = serviceConfig.get().getConfigType();

        // With no worker given, the ENABLED and PROCS checks read the unprefixed service keys,
        // while the port lookup below always uses a concrete worker ID.
        switch ( configType )
        {
            case ENABLED:
                serviceMayBeOnNode = serviceIsMarkedEnabled( service, optionalWorkerId);
                break;
            case PROCS:
                serviceMayBeOnNode = serviceHasProcs( service, optionalWorkerId);
                break;
            case HOST:
                serviceMayBeOnNode = serviceIsOnhost( service, optionalWorkerId);
                break;
            default:
                throw new IllegalStateException( "Invalid config type " + serviceConfig.get()
                                                                                       .getConfigType() );
        }

        // Retrieve port config for a given node; if port config is present then the service
        // is supposed to run on that node.
        final String workerId = optionalWorkerId.isPresent() ? optionalWorkerId.get() : getLocalWorkerN();
        try
        {
            // The && skips the port lookup when the type check failed. Only primary ports count,
            // and a non-singleton with no matching keys gives an empty list and therefore false.
            serviceMayBeOnNode = serviceMayBeOnNode && !getPortsForServiceWithNewKeys( service, workerId ).isEmpty();
        }
        catch ( PortConfigurationMissingException e )
        {
            // missing port configuration means the service is not on this node
            serviceMayBeOnNode = false;
        }

        return serviceMayBeOnNode;
    }


    private List<Integer> getPortsForServiceWithNewKeys( String service, String workerId )
    {
        return getPortsForServiceWithNewKeys( service, Optional.of( workerId ), "primary" );
    }

    private List<Integer> getPortsForServiceWithNewKeys( String service, Optional<String> workerId, String portType )
    {
        // Singletons skip the pattern scan, so a missing key raises
        // PortConfigurationMissingException instead of producing an empty list.
        if ( isSingleton( service ) )
        {
            return Lists.newArrayList( getPortForServiceInstance( service, workerId, portType, DEFAULT_INSTANCE_ID ) );
        }

        // Find every configured key that matches the port pattern
        String configKeyPattern = PortConfigurationKeyBuilder.getPortConfigRegex( workerId, service, portType );

        s_logger.trace( "Finding all ports that match {}", configKeyPattern );

        // Scans every key, so the result follows the map's iteration order, not instance order. A
        // matching key with a non-numeric value throws NumberFormatException.
        return m_configSettings.keySet()
                                              .stream()
                                              .filter( key -> key.matches( configKeyPattern ) )
                                              .map( key -> toInt( m_configSettings.get( key ) ) )
                                              .collect( Collectors.toList() );

    }

    private int getPortForServiceInstanceWithNewKey( String service, Optional<String> workerId, String portType, int instanceId )
    {
        String key = PortConfigurationKeyBuilder.getPortConfigKey( workerId, service, instanceId, portType );

        // Checked with containsKey, so a key that is present with a null value reaches toInt and
        // fails there with NumberFormatException instead.
        if ( !m_configSettings.containsKey( key ) )
        {
            s_logger.debug( "Missing port configuration value for key '{}'", key );
            throw new PortConfigurationMissingException( key );
        }

        return toInt( m_configSettings.get( key ) );
    }

    /**
     * Retrieve the default (base) port for all service processes.
     */
    public int getBasePort( String service, String workerId )
    {
        return getBasePort( service, Optional.of( workerId ), "primary" );
    }

    private int getBasePort( String service, Optional<String> workerId, String portType )
    {
        // Only the primary port type is reachable, through the public overload above.
        String originalPortConfigKey = PortConfigurationKeyBuilder.getBasePortConfigKey( workerId, service, portType );

        if ( m_configSettings.containsKey( originalPortConfigKey ) )
        {
            return toInt( m_configSettings.get( originalPortConfigKey ) );
        }

        s_logger.debug( "Missing port configuration value for key '{}'", originalPortConfigKey );

        throw new PortConfigurationMissingException( originalPortConfigKey );
    }

    /**
     * An unknown service is treated as multi-process because it is neither ENABLED nor HOST.
     */
    static boolean isSingleton( String serviceName )
    {
        Optional<ServiceConfiguration> serviceConfig = ServiceConfiguration.getServiceConfigurationForServiceName(serviceName );
        return serviceConfig.isPresent() &&
               (serviceConfig.get().getConfigType() == ServiceConfiguration.ConfigType.ENABLED ||
                serviceConfig.get().getConfigType() == ServiceConfiguration.ConfigType.HOST);
    }

    /**
     * Case-insensitive; only true, t, yes, y and 1 count as true, so "on", "0" and a missing value
     * (null) are all false.
     */
    static boolean toBoolean( Object value )
    {
        if ( value == null )
        {
            return false;
        }
        String stringValue = value.toString();
        return stringValue.equalsIgnoreCase( "true" )
               || stringValue.equalsIgnoreCase( "t" )
               || stringValue.equalsIgnoreCase( "yes" )
               || stringValue.equalsIgnoreCase( "y" )
               || stringValue.equalsIgnoreCase( "1" );
    }

    /**
     * Null and unparsable text both raise NumberFormatException, so callers deal with a single
     * exception type. Example: "8080" gives 8080, while " 8080" with a space throws.
     */
    static int toInt( Object value )
    {
        if ( value == null )
            throw new NumberFormatException();
        return Integer.valueOf( value.toString() );
    }

    @VisibleForTesting
    boolean serviceIsMarkedEnabled( String service, Optional<String> optionalWorkerN )
    {
        // Example: for worker1 and service svc the key is worker1.svc.enabled; with no worker it
        // is svc.enabled.
        String enableKey = optionalWorkerN.isPresent() ?
                String.format( "%s.%s.enabled", optionalWorkerN.get(), service ) :
                String.format( "%s.enabled", service );
        return toBoolean( m_configSettings.get( enableKey ) );
    }

    @VisibleForTesting
    boolean serviceHasProcs( String service, Optional<String> optionalWorkerN )
    {
        String procConfigKey = optionalWorkerN.isPresent() ?
                String.format( "%s.%s.procs", optionalWorkerN.get(), service ) :
                String.format( "%s.procs", service );

        if ( !m_configSettings.containsKey( procConfigKey ) )
        {
            return false;
        }
        // A zero or negative count means the service has no processes here; a non-numeric value
        // throws NumberFormatException instead of returning false.
        int procs = toInt( m_configSettings.get( procConfigKey ) );
        return procs > 0;
    }

    @VisibleForTesting
    boolean serviceIsOnhost( String service, Optional<String> optionalWorkerN )
    {
        // The host key never carries a worker prefix, because it names the single node the service
        // runs on.
        String hostKey = String.format( "%s.host", service );
        Object value = m_configSettings.get(hostKey);
        String serviceHostName = Objects.toString( value, null );
        if ( Objects.isNull( serviceHostName ) )
        {
            return false;
        }
        // An absent worker.hosts is searched as an empty string.
        String workerHosts = Objects.toString( m_configSettings.get( WORKER_HOSTS ), "" );
        // Can throw as described for getWorkerN when the configured host cannot be matched to any
        // entry.
        String serviceWorkerN = getWorkerN( serviceHostName, workerHosts );

        if ( optionalWorkerN.isPresent() )
        {
            return optionalWorkerN.get().equals(serviceWorkerN);
        }
        else
        {
            // With no worker given, the service's node is compared against this node's ID from
            // worker_id.
            return getLocalWorkerN().equals(serviceWorkerN);
        }
    }
}
