/*
 * Builds key-exclusion predicates once when the class loads and uses them to strip values from
 * cluster configurations before export, clone or import. Exact-name sets and regex sets are
 * combined into fixed predicates; export and initialized import use the full set, while clone uses
 * only the uncloneable names and regexes, so secret keys are not removed by the fixed predicates
 * on clone. Each public filter picks a base predicate, ORs in the Linux run-as keys when this
 * process runs on Linux, then ORs in the exclusions supplied by external service configurations,
 * and hands the result to doFilter. Import also asks ClusterPropertiesService at call time whether
 * the target is uninitialized, which re-admits the keys on the included list.
 */
package com.elverel.tabadmin.webapp.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.sun.jna.Platform;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.external.services.IExternalServiceConfiguration;
import com.elverel.tabadmin.configuration.ConfigConstants;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.util.CfsConfigurations;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A list of configuration values that shouldn't be exported / imported / cloned. Keys are
 * excluded by exact name or by regex, and external services can add their own exclusions.
 */
@Component
public class ImportExportConfigExcludeList
{
  /**
   * Fields that are not excluded on import into an uninitialized cluster.
   */
  private static final Set<String> UNINITIALIZED_INCLUDED_PROPERTIES;

  /** Fields excluded from export, import and clone. */
  private static final Set<String> EXCLUDED_UNCLONEABLE_PROPERTIES = Collections.unmodifiableSet(Stream.of(Arrays.asList(
    "install.dir",
    "config.timestamp",
    "data.dir",
    "service.keystores.dir",
    "worker.hosts",
    "license.server",
    "pgsql0.host",
    "pgsql1.host",
    "pgsql.host")
  ).flatMap(Collection::stream).collect(Collectors.toSet()));

  /**
   * Names excluded from export and from import into an initialized cluster, but not from clone.
   * The literal list is merged with the ConfigConstants key arrays and CfsConfigurations.names()
   * through a flatMap into one set, so a name listed twice collapses to one entry.
   * wgserver.authenticate is listed here, which is what the uninitialized-import rule later
   * re-admits.
   */
  private static final Set<String> EXCLUDED_PROPERTIES = Collections.unmodifiableSet(Stream.of(
    Arrays.asList("cluster.id",
           "config.name",
           "tsm.authorized.groups",
           "service.linux.privileged_user",       //user details for the source cluster
           "service.linux.unprivileged_user",
           "serverauthorizationtorun.enabled",
           "serverauthorizationtorun.choice",
           "install.username",
           "coordinationservice.production.ensemble_id",
           "shareproductusagedata.cluster.id",
           "features.SecureSecretStorage",
           "wgserver.authenticate",
           "wgserver.name",
           "wgserver.header_logo.custom",
           "wgserver.header_logo.height",
           "wgserver.header_logo.width",
           "wgserver.header_logo.path",
           "wgserver.sign_in_logo.custom",
           "wgserver.sign_in_logo.height",
           "wgserver.sign_in_logo.width",
           "wgserver.sign_in_logo.path",
           "zookeeper.tsm.authentication.method",
           "zookeeper.tsm.username",
           "zookeeper.tsm.password",
           "wgserver.saml.key.file",
           "wgserver.saml.cert.file",
           "wgserver.saml.idpmetadata.file",
           "jdbc.admin_views_password",                      //Various repository passwords
           "jdbc.server_admin_views_password",
           "jdbc.password",
           "pgsql.adminpassword",
           "pgsql.remote_password",
           "pgsql.readonly_password",
           "relationship.jdbc.app.password",
           "clustercontroller.zookeeper.username",
           "redis.password",                                 // Redis
           "searchserver.client.password",                   //Search Server passwords
           "previous.searchserver.client.password",
           "pending.searchserver.client.password",
           "searchserver.zookeeper.password",
           "previous.searchserver.zookeeper.password",
           "pending.searchserver.zookeeper.password",
           "searchserver.truststore.password",
           "searchserver.keystore.password",
           "searchserver.ssl.key.passphrase",
           "searchserver.ssl.cert.bytes",
           "elasticserver.client.password",
           "indexandsearchserver.client.username",           //Index and Search Server credentials
           "indexandsearchserver.client.password",
           "indexandsearchserver.ssl.root.cert.file",
           "searchserver.ssl.key.file_bytes",
           "relationshipservice.ssl.cert.bytes",             //start relationshipservice
           "relationshipservice.ssl.key.file_bytes",
           "relationshipservice.ssl.key.passphrase",
           "relationshipservice.ssl.truststore.password",   //end relationshipservice
           "recommendations.ssl.cert.bytes",
           "recommendations.ssl.key.file_bytes",
           "recommendations.ssl.key.passphrase",
           "vizportal-metadata-api.ssl.cert.bytes",                      //start vizportal-metadata-api
           "vizportal-metadata-api.ssl.key.file_bytes",
           "vizportal-metadata-api.ssl.key.passphrase",
           "vizportal-metadata-api.ssl.truststore.password",
           "vizportal.secret_key",
           "backgrounder-metadata-api.ssl.cert.bytes",                //start backgrounder-metadata-api
           "backgrounder-metadata-api.ssl.key.file_bytes",
           "backgrounder-metadata-api.ssl.key.passphrase",
           "backgrounder-metadata-api.ssl.truststore.password", //end backgrounder-metadata-api
       "dataserver.secret_key",                                   //start dataserver
       "metricsservices.ssl.key-store-bytes",                //start metricsservices
       "metricsservices.ssl.key-store-password",
       "metricsservices.ssl.trust-store-password",
       // ApiGateway & Gateway SSL properties
       "apigateway.ssl.key.file_bytes",
       "apigateway.ssl.key.passphrase",
       "apigateway.ssl.cert.bytes",
       "apigateway.ssl.truststore.password",
       "gateway.internal.ssl.cert.bytes",
       "gateway.internal.ssl.key.file_bytes",
       "gateway.internal.ssl.key.passphrase",
       "AssetKeys",
       "augmented.jdbc.analyser.password",
       "augmented.jdbc.datafetcher.password",
       "augmented.jdbc.insightsfetcher.password",
       "augmented.jdbc.nopiireader.password",
       "jmx.user.password",
       "jmx.ssl.cert.bytes",
       "jmx.ssl.key.file_bytes",
       "jmx.ssl.keystore.password",
       "jmx.ssl.key.passphrase",
       "thrift.mtls.key.bytes",
       "thrift.mtls.cert.bytes",
       "thrift.mtls.key.passphrase",
       "thrift.mtls.keystore.password",
       "thrift.mtls.truststore.password",
       "zookeeper.server.certificate",                                         //All Zookeeper Fields
       "zookeeper.server.key",
       "zookeeper.server.password",
       "zookeeper.server.keystore.password",
       "zookeeper.client.certificate",
       "zookeeper.client.key",
       "zookeeper.client.password",
       "zookeeper.client.keystore.password",
       "zookeeper.truststore.password",
       "previous.zookeeper.server.certificate",                                //All REKEYING Zookeeper Fields
       "previous.zookeeper.server.key",
       "previous.zookeeper.server.password",
       "previous.zookeeper.client.certificate",
       "previous.zookeeper.client.key",
       "previous.zookeeper.client.password",
       "pending.zookeeper.server.certificate",
       "pending.zookeeper.server.key",
       "pending.zookeeper.server.password",
       "pending.zookeeper.client.certificate",
       "pending.zookeeper.client.key",
       "pending.zookeeper.client.password",
       "tabadmincontroller.restart.trigger?service_name=tabadmincontroller"),
       Arrays.asList(ConfigConstants.SERVICE_PASSWORD_KEYS),                   //All service password fields
       Arrays.asList(ConfigConstants.ELASTICSERVER_SSL_KEYS),                  //All elasticserver fields
       Arrays.asList(ConfigConstants.INDEXANDSEARCHSERVER_SSL_KEYS),           //All indexandsearchserver fields
       Arrays.asList(CfsConfigurations.names())                                //All cfs configs
    ).flatMap(Collection::stream).collect(Collectors.toSet()));

  /**
   * Declared without an initializer because both sets are assigned in the static block below; a
   * static final field must be assigned exactly once before class initialization ends.
   */
  private static final Set<String> EXCLUDED_REGEXES;
  private static final Set<String> EXCLUDED_UNCLONEABLE_REGEXES;

  /**
   * Static initializers run in textual order, so this block must stay above the fields that stream
   * EXCLUDED_REGEXES and EXCLUDED_UNCLONEABLE_REGEXES; placed below them, those initializers would
   * read null and class loading would fail with a NullPointerException.
   */
  static
  {
    // Secret patterns go only into EXCLUDED_REGEXES, so a key such as crypto.key is removed on
    // export and import but kept on clone.
    final Set<String> secretsRegexes = Sets.newHashSet(
      "^crypto\\..*",   //encryption keys & IVs
      "^kms\\..*",      //KMS
      ".*\\.zookeeper\\.password", //Exclude any passwords that we use to enable zookeeper.
      "^activemqserver.*", // Exclude activemqserver configs
      "^server\\.ssl\\..*"
    );

    // Uncloneable patterns go into both regex sets, so they are applied by every filter, clone
    // included.
    final Set<String> uncloneableRegexes = Sets.newHashSet(
      Arrays.asList(
      "^coordinationservice\\.hosts.*", // coordination service host list
      ".*\\.procs",                     // per-node process counts
      ".*\\.instance_id",               // per-node instance ids
      "sos\\.type\\..*"
      )
    );

    for (final ServiceConfiguration service : ServiceConfiguration.values())
    {
      // Only services whose config type is ENABLED get an enabled-flag pattern; other services add
      // nothing.
      if (service.getConfigType() == ServiceConfiguration.ConfigType.ENABLED)
      {
        // For a service named foo this adds .*\.foo\.enabled, which matches a key such as
        // worker0.foo.enabled.
        uncloneableRegexes.add(String.format(".*\\.%s\\.enabled", service.getServiceName()));
      }
    }

    // all excluded regexes: secrets plus the uncloneable ones
    final Set<String> regexes = Sets.newHashSet(secretsRegexes);
    // Copying the secrets set before adding keeps uncloneableRegexes free of the secret patterns,
    // so the clone set stays a strict subset.
    regexes.addAll(uncloneableRegexes);

    // Both fields wrap the local sets as unmodifiable views; the locals are not touched after this
    // block, so the contents stay fixed.
    EXCLUDED_REGEXES = Collections.unmodifiableSet(regexes);
    EXCLUDED_UNCLONEABLE_REGEXES = Collections.unmodifiableSet(uncloneableRegexes);
  }

  /**
   * Run-as account keys, excluded by all three filters only when Platform.isLinux() is true.
   */
  private static final Set<String> LINUX_EXCLUDED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
    "service.runas.username",
    "service.runas.password"
  )));

  /** Predicates matching the excluded property names and regexes. */
  private static final Predicate<String> EXCLUDED_UNCLONEABLE_PROPERTIES_PREDICATE = EXCLUDED_UNCLONEABLE_PROPERTIES::contains;
  /**
   * Checks the uncloneable names first and then the other excluded names, so install.dir and
   * cluster.id both test true.
   */
  private static final Predicate<String> EXCLUDED_PROPERTIES_PREDICATE = EXCLUDED_UNCLONEABLE_PROPERTIES_PREDICATE.or(EXCLUDED_PROPERTIES::contains);
  /**
   * Each pattern is compiled once at class load. Pattern.asPredicate tests with find, so a pattern
   * matches anywhere in the key unless it is anchored: .*\.procs matches vizqlserver.procs and
   * also a.procs.b. The always-false identity means an empty set excludes nothing.
   */
  private static final Predicate<String> EXCLUDED_REGEXES_PREDICATE = EXCLUDED_REGEXES.stream()
    .map(Pattern::compile)
    .map(Pattern::asPredicate)
    .reduce((Predicate<String>)x -> false, Predicate::or);
  /**
   * Same construction over the uncloneable subset only; this regex predicate is used by clone.
   */
  private static final Predicate<String> EXCLUDED_UNCLONEABLE_REGEXES_PREDICATE = EXCLUDED_UNCLONEABLE_REGEXES.stream()
    .map(Pattern::compile)
    .map(Pattern::asPredicate)
    .reduce((Predicate<String>)x -> false, Predicate::or);
  /**
   * Public and used by filterImport; the export and clone filters build an equivalent predicate
   * from LINUX_EXCLUDED::contains.
   */
  public static final Predicate<String> LINUX_EXCLUDED_PREDICATE = LINUX_EXCLUDED::contains;

  /** Fields to restore if the cluster's actually uninitialized */
  static
  {
    // Assigned here, before the next field's initializer binds contains on this set, for the same
    // textual-order reason as the block above.
    UNINITIALIZED_INCLUDED_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("wgserver.authenticate")));
  }
  private static final Predicate<String> UNINITIALIZED_INCLUDED_PROPERTIES_PREDICATE = UNINITIALIZED_INCLUDED_PROPERTIES::contains;

  /**
   * Excluded when the target cluster is initialized, and for clone.
   */
  private static final Predicate<String> INITIALIZED_EXCLUDED_PREDICATE = EXCLUDED_PROPERTIES_PREDICATE.or(EXCLUDED_REGEXES_PREDICATE);
  /**
   * Clone tests only uncloneable names and regexes; for example jdbc.password and crypto.key
   * survive a clone, while install.dir and any *.procs key are removed.
   */
  private static final Predicate<String> INITIALIZED_EXCLUDED_PREDICATE_FOR_CLONE = EXCLUDED_UNCLONEABLE_PROPERTIES_PREDICATE.or(EXCLUDED_UNCLONEABLE_REGEXES_PREDICATE);

  /** unless the cluster is uninitialized and is on the included list */
  public static final Predicate<String> UNINITIALIZED_EXCLUDED_PREDICATE = INITIALIZED_EXCLUDED_PREDICATE
    .and(UNINITIALIZED_INCLUDED_PROPERTIES_PREDICATE.negate());


  /**
   * Returns the unmodifiable set itself, so a caller that tries to change it gets
   * UnsupportedOperationException.
   */
  @VisibleForTesting
  Set<String> getExcludedUncloneableProperties(){
    return EXCLUDED_UNCLONEABLE_PROPERTIES;
  }

  /**
   * Same as above for the names excluded from export and import but kept by clone.
   */
  @VisibleForTesting
  Set<String> getExcludedProperties(){
    return EXCLUDED_PROPERTIES;
  }

  /**
   * Read on every filterImport call, so the initialization state is checked at import time, not
   * when the bean is built.
   */
  private ClusterPropertiesService m_clusterPropertiesService;
  /**
   * Built once in the constructor as the OR of every external service's predicate; a service
   * configuration added later is not picked up.
   */
  private final Predicate<String> m_externalServiceExcludedPredicate;

  @Autowired
  public ImportExportConfigExcludeList(final ClusterPropertiesService clusterPropertiesService,
                                       final List<IExternalServiceConfiguration> serviceConfigurations)
  {
    m_clusterPropertiesService = clusterPropertiesService;
    // Each configuration contributes one predicate, and they are reduced with OR from an
    // always-false start, so an empty list adds no exclusions.
    m_externalServiceExcludedPredicate = serviceConfigurations.stream()
      .map((c) -> c.getImportExportBlacklistedPropertyPredicates())
      .reduce((Predicate<String>)setting -> false, Predicate::or);
  }

  /**
   * Filter for export.
   * @param incomingConfig - configuration to filter
   * @return - filtered configuration
   */
  public IClusterConfiguration filterExport(final IClusterConfiguration incomingConfig)
  {
    // on Linux, also exclude the run-as account fields
    Predicate<String> excludedPredicate = INITIALIZED_EXCLUDED_PREDICATE;
    // Platform.isLinux reports the operating system of the process running this export, not that
    // of the cluster that will receive the data.
    if(Platform.isLinux()){
      excludedPredicate = excludedPredicate.or(LINUX_EXCLUDED::contains);
    }
    // External exclusions are added last; since every step is an OR, this order affects only
    // evaluation order, not which keys are removed.
    excludedPredicate = excludedPredicate.or(m_externalServiceExcludedPredicate);
    return doFilter(incomingConfig, excludedPredicate);
  }

  /**
   * Filter for a clone operation.
   * @param incomingConfig - configuration to filter
   * @return - filtered configuration
   */
  public IClusterConfiguration filterClone(final IClusterConfiguration incomingConfig)
  {
    // on Linux, also exclude the run-as account fields
    Predicate<String> excludedPredicate = INITIALIZED_EXCLUDED_PREDICATE_FOR_CLONE;
    // Same Linux rule as export, applied on top of the smaller clone predicate.
    if(Platform.isLinux()){
      excludedPredicate = excludedPredicate.or(LINUX_EXCLUDED::contains);
    }
    // External service exclusions apply to clone too, so a secret a service marks as excluded is
    // removed even though the fixed clone predicate would keep it.
    excludedPredicate = excludedPredicate.or(m_externalServiceExcludedPredicate);
    return doFilter(incomingConfig, excludedPredicate);
  }

  /**
   * Filter for import.
   * @param incomingConfig - configuration to filter
   * @return - filtered configuration
   */
  public IClusterConfiguration filterImport(final IClusterConfiguration incomingConfig)
  {
    // on Linux, also exclude the run-as account fields
    final boolean isUninitialized = m_clusterPropertiesService.getInitializationState() == InitializationStateType.Uninitialized;
    // For an uninitialized target, wgserver.authenticate is removed from the excluded set and so
    // is imported; an initialized target drops it like any other name in EXCLUDED_PROPERTIES.
    Predicate<String> excludedPredicate = isUninitialized ? UNINITIALIZED_EXCLUDED_PREDICATE : INITIALIZED_EXCLUDED_PREDICATE;
    if (Platform.isLinux())
    {
      // These ORs come after the uninitialized choice, so a Linux or external exclusion still
      // removes a key even if it is on the uninitialized included list.
      excludedPredicate = excludedPredicate.or(LINUX_EXCLUDED_PREDICATE);
    }
    excludedPredicate = excludedPredicate.or(m_externalServiceExcludedPredicate);
    // The import predicate is rebuilt on every call because the initialization state can change
    // between imports.
    return doFilter(incomingConfig, excludedPredicate);
  }

  /**
   * Returns a copy of the configuration without the values whose keys match the predicate.
   */
  private IClusterConfiguration doFilter(final IClusterConfiguration incomingConfig, final Predicate<String> excludedPredicate)
  {
    // Every filter funnels through this single call, so the only difference between export, clone
    // and import is the predicate each one builds.
    return incomingConfig.toBuilder().removeAllValuesForPredicate(excludedPredicate).build();
  }
}
