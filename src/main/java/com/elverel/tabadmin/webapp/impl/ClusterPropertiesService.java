/*
 * Serves cluster-wide properties held in a ZooKeeper-backed store: initialization state, offline
 * licensing flags, operating system and Postgres version. Getters go through getClusterProperties,
 * which turns any store failure into a 500 RestException, and then convert the result to a view
 * type. Setters convert first, then hand a small updater lambda to setClusterPropertiesSafe, which
 * reads the ZNode, applies the lambda and writes with the read version, retrying on version
 * conflicts. The single-flag licensing setters read all three flags, change one and write the
 * whole set back.
 */
package com.elverel.tabadmin.webapp.impl;

import com.elverel.service.InitializationState;
import com.elverel.service.OperatingSystem;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.cluster.properties.ClusterProperties;
import com.elverel.tabadmin.cluster.properties.ClusterPropertiesStore;
import com.elverel.tabadmin.cluster.properties.OfflineLicensingProperties;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;
import com.elverel.tabadmin.webapp.viewmodels.OfflineLicensingPropertiesType;
import com.elverel.tabadmin.webapp.viewmodels.OperatingSystemType;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads and updates the cluster properties stored in ZooKeeper, translating them
 * to and from their view model types.
 */

@Component
public class ClusterPropertiesService implements IClusterPropertiesService {
  private static final Logger LOGGER = LoggerFactory.getLogger(ClusterPropertiesService.class);
  /**
   * The class keeps no cached copy, so every getter asks the store again.
   */
  private final ClusterPropertiesStore m_clusterPropertiesStore;

  @Autowired
  public ClusterPropertiesService(ClusterPropertiesStore clusterPropertiesStore) {
    m_clusterPropertiesStore = clusterPropertiesStore;
  }

  @PostConstruct
  public void init() {
    // Runs once after injection, so the store is started before the bean is handed to callers.
    m_clusterPropertiesStore.start();
  }

  @PreDestroy
  public void cleanup() {
    m_clusterPropertiesStore.close();
  }

  @Override
  public InitializationStateType getInitializationState() {
    InitializationState initState = getClusterProperties().getInitializationState();
    // fromInitializationState signals an unmapped state with IllegalArgumentException, which is
    // turned into a 500 that names the stored value.
    try {
      return InitializationStateType.fromInitializationState(initState);
    } catch (IllegalArgumentException ex) {
      throw new RestException(RestApiErrorResponseCode.INTERNAL_SERVER_ERROR,
          "Invalid data in ZooKeeper",
          "Unexpected initialization state read from ZooKeeper " + initState.toString());
    }
  }

  @Override
  public void setInitializationState(InitializationStateType initializationStateType) {
    // The view-to-store conversion happens before the retry loop, so it runs once however many
    // write attempts follow.
    InitializationState initState = initializationStateType.toInitializationState();
    setClusterPropertiesSafe(clusterProperties -> clusterProperties.setInitializationState(initState));
  }
  
  @Override
  public void setInitializationStateToInitialized() {
    setInitializationState(InitializationStateType.Initialized);
  }

  @Override
  public OfflineLicensingPropertiesType getOfflineLicensingProperties() {
    OfflineLicensingProperties props = getClusterProperties().getOfflineLicensingProps();
    return ClusterPropertiesObjectsFactory.getOfflineLicensingPropertiesType(props);
  }

  @Override
  public void setOfflineLicensingProperties(OfflineLicensingPropertiesType offlineLicensingPropsType) {
    OfflineLicensingProperties offlineLicensingProps = ClusterPropertiesObjectsFactory.getOfflineLicensingProperties(offlineLicensingPropsType);
    setClusterPropertiesSafe(clusterProperties -> clusterProperties.setOfflineLicensingProps(offlineLicensingProps));
  }

  @Override
  public void setOfflineLicensingTrustedStorageInitialized(boolean isInitialized) {
    // This is a read-modify-write of the whole licensing object: the other two flags come from
    // this read and are written back unchanged alongside the new value.
    OfflineLicensingPropertiesType propsType = getOfflineLicensingProperties();
    propsType.setTrustedStorageInitialized(isInitialized);
    setOfflineLicensingProperties(propsType);
  }

  @Override
  public void setOfflineLicensingActivationFileCreated(boolean isCreated) {
    OfflineLicensingPropertiesType propsType = getOfflineLicensingProperties();
    propsType.setActivationFileCreated(isCreated);
    setOfflineLicensingProperties(propsType);
  }

  @Override
  public OperatingSystemType getOperatingSystem() {
    // A stored value other than Windows or Linux surfaces as a 500 from the factory.
    OperatingSystem operatingSystem = getClusterProperties().getOperatingSystem();
    return ClusterPropertiesObjectsFactory.getOperatingSystemType(operatingSystem);
  }

  @Override
  public void setOperatingSystem(OperatingSystemType operatingSystemType) {
    OperatingSystem operatingSystem = ClusterPropertiesObjectsFactory.getOperatingSystem(operatingSystemType);
    setClusterPropertiesSafe(clusterProperties -> clusterProperties.setOperatingSystem(operatingSystem));
  }

  @Override
  public String getPostgresVersion() {
    return getClusterProperties().getPostgresVersion();
  }

  @Override
  public void resetOfflineLicensingActivation() {
    // Has the same effect as setOfflineLicensingActivationFileCreated(false).
    OfflineLicensingPropertiesType propsType = getOfflineLicensingProperties();
    propsType.setActivationFileCreated(false);
    setOfflineLicensingProperties(propsType);
  }

  @Override
  public void resetOfflineLicensingDeactivation() {
    // Has the same effect as setOfflineLicensingDeactivationFileCreated(false).
    OfflineLicensingPropertiesType propsType = getOfflineLicensingProperties();
    propsType.setDeactivationFileCreated(false);
    setOfflineLicensingProperties(propsType);
  }

  @Override
  public void setOfflineLicensingDeactivationFileCreated(boolean isCreated) {
    OfflineLicensingPropertiesType propsType = getOfflineLicensingProperties();
    propsType.setDeactivationFileCreated(isCreated);
    setOfflineLicensingProperties(propsType);
  }

  private void setClusterPropertiesSafe(Consumer<ClusterProperties> clusterPropertiesUpdater) {
    // Retries only on BadVersionException. The wait starts at 100 ms and doubles up to a 5000 ms
    // cap, so the waits run 100, 200, 400, 800, 1600 and 3200 ms, then 5000 ms for each later
    // attempt. Any other exception ends the loop at once.
    Failsafe.with(new RetryPolicy()
        .retryOn(KeeperException.BadVersionException.class)
        .withBackoff(100, 5000, TimeUnit.MILLISECONDS))
        .run(() -> {
          // Each attempt re-reads the ZNode, so the updater is applied to current data with its
          // current version. The updater must therefore give the right result when it runs again
          // on fresh data.
          ZNode<ClusterProperties> znodeClusterProperties = m_clusterPropertiesStore.getClusterPropertiesZNode();
          ClusterProperties clusterProperties = znodeClusterProperties.getData();
          clusterPropertiesUpdater.accept(clusterProperties);
          // The version comes from the same ZNode read as the data and is passed with the write. A
          // BadVersionException from the write starts another attempt.
          int version = znodeClusterProperties.getStat().getVersion();
          m_clusterPropertiesStore.setClusterProperties(clusterProperties, version);
        });
  }

  private ClusterProperties getClusterProperties() {
    // Every failure is wrapped as a 500 RestException that carries message keys for the summary
    // and detail, with the original exception as its cause.
    try {
      return m_clusterPropertiesStore.getClusterProperties();
    } catch (KeeperException.NoNodeException ex) {
      // A missing node is the only case that is logged, with its path. This catch must stay ahead
      // of the general Exception catch, because Java rejects a subclass catch placed after its
      // superclass.
      LOGGER.error("ZooKeeper path {} does not exist", ex.getPath(), ex);
      throw new RestException(RestApiErrorResponseCode.INTERNAL_SERVER_ERROR,
          "errors.zookeeper.invalid.request.summary", "errors.zookeeper.invalid.request.detail", ex);
    } catch (Exception ex) {
      throw new RestException(RestApiErrorResponseCode.INTERNAL_SERVER_ERROR,
          "errors.zookeeper.invalid.request.summary", "errors.zookeeper.invalid.request.detail", ex);
    }
  }
}
