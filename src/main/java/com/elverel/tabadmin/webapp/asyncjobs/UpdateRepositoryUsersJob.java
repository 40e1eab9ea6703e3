/*
 * Changes repository database users: it sets new passwords for chosen users and disables others,
 * then records the result in the configuration. `run` reads the job argument with Jackson, which
 * turns user names back into enum constants, and checks it before anything starts. It opens a
 * `PgsqlInteractions` and the maintenance clients. When passwords change, or users are disabled on
 * an external non-hosted database, it maps each user to its plain username from the pending
 * configuration, finds the master node's client and updates the roles there. Every run then merges
 * password and enabled values into the pending configuration and runs the reconfigure job's
 * configuration update. `getTotalSteps` counts steps along the same two paths.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.service.repository.user.IBasicRepositoryUserInfo;
import com.elverel.service.repository.user.IRepositoryUser;
import com.elverel.service.repository.user.RelationshipRepositoryUser;
import com.elverel.service.repository.user.RepositoryUserInfoReader;
import com.elverel.service.repository.user.StandardRepositoryUser;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.CryptoProviderFactory;
import com.elverel.tabadmin.configuration.IAppConfigurationAdapter;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.asyncjobs.steps.UpdateRepositoryUsersSteps;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.config.ConfigurationVersionHelper;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.repository.DbMaintenanceConnectionInfo;
import com.elverel.tabadmin.webapp.repository.DbMaintenanceConnectionInfos;
import com.elverel.tabadmin.webapp.repository.PgsqlInteractions;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Job for updating the repository user passwords and/or disabling repository users
 */
@Component
public class UpdateRepositoryUsersJob extends JobType {
  /**
   * Chosen from `updateRequiresDatabase`, and used only to pick which step total `getTotalSteps`
   * reports.
   */
  public enum JobSubType {
    UPDATING_USERS, DISABLING_USERS
  }

  private static Logger s_logger = LoggerFactory.getLogger(UpdateRepositoryUsersJob.class);

  /**
   * Passed to the superclass and to each `PgsqlInteractions`, and also runs this job's own steps,
   * so all progress goes through one runner.
   */
  private final JobStepRunner m_stepRunner;
  private final ServicePortsService m_servicePortsService;
  private final NodeInfoService m_nodeInfoService;
  private final TimeoutService m_timeoutService;
  /**
   * The constructor registers the `IRepositoryUser` deserializers on this mapper, and the mapper
   * both writes and reads the job argument.
   */
  private final ObjectMapper m_objectMapper;

  private final ConfigurationService m_configurationService;

  private final ServiceStatusWatcher m_serviceStatusWatcher;
  private final TopologyService m_topologyService;
  private final PostgresTopologyHelper m_postgresTopologyHelper;
  private final TopologyStore m_topologyStore;
  private final ServerNodeStore m_serverNodeStore;

  private final ReconfigureJob m_reconfigureJob;
  private final ConfigurationVersionHelper m_configurationVersionHelper;
  /**
   * Decides whether disabling users alone must reach the database or only changes the
   * configuration.
   */
  private final ExternalPostgresConfiguration m_externalPostgresConfiguration;
  private final IConfiguration m_config;

  @Autowired
  public UpdateRepositoryUsersJob(JobStepRunner stepRunner,
                                  ServicePortsService servicePortsService,
                                  NodeInfoService nodeInfoService,
                                  TimeoutService timeoutService,
                                  ObjectMapper objectMapper,
                                  ConfigurationService configurationService,
                                  ServiceStatusWatcher serviceStatusWatcher,
                                  TopologyService topologyService,
                                  PostgresTopologyHelper topologyHelper,
                                  TopologyStore topologyStore,
                                  ServerNodeStore serverNodeStore,
                                  ReconfigureJob reconfigureJob,
                                  ConfigurationVersionHelper configurationVersionHelper,
                                  IConfiguration config,
                                  ExternalPostgresConfiguration externalPostgresConfiguration) {
    super(stepRunner);
    m_stepRunner = stepRunner;
    m_servicePortsService = servicePortsService;
    m_nodeInfoService = nodeInfoService;
    m_timeoutService = timeoutService;
    m_objectMapper = objectMapper;
    m_configurationService = configurationService;
    m_serviceStatusWatcher = serviceStatusWatcher;
    m_topologyService = topologyService;
    m_postgresTopologyHelper = topologyHelper;
    m_topologyStore = topologyStore;
    m_serverNodeStore = serverNodeStore;

    m_reconfigureJob = reconfigureJob;
    m_configurationVersionHelper = configurationVersionHelper;
    m_config = config;
    m_externalPostgresConfiguration = externalPostgresConfiguration;

    // Must happen before any `deserializeInput` call, because the job argument holds
    // `IRepositoryUser` values both as map keys and as set elements, and Jackson cannot build an
    // interface type by itself.
    addEnumDeserializers(m_objectMapper);
  }

  /**
   * Map keys in JSON are plain strings and need a `KeyDeserializer`, while set elements go through
   * the ordinary `JsonDeserializer`; both resolve the text through `stringToUser`.
   */
  private void addEnumDeserializers(ObjectMapper objectMapper) {
    SimpleModule module = new SimpleModule();
    module.addKeyDeserializer(IRepositoryUser.class, new IRepositoryUserKeyDeserializer());
    module.addDeserializer(IRepositoryUser.class, new IRepositoryUserDeserializer());
    objectMapper.registerModule(module);
  }

  @Override
  public void run(AsyncJobType jobInfo) throws Exception {
    UpdateRepositoryUsersJobParam jobParam = deserializeInput(jobInfo.getArgs());
    run(jobInfo, jobParam);
  }

  /**
   * Lets a caller pass an already built parameter object, which skips deserialization; validation
   * still runs before any service is started, so a bad request fails with no side effects.
   */
  public void run(AsyncJobType jobInfo, UpdateRepositoryUsersJobParam jobParam) throws Exception {

    validateJobParam(jobParam);

    // Try-with-resources closes the connection infos before the interactions object, in reverse
    // order of opening.
    try (PgsqlInteractions pgsqlInteractions = getPgsqlInteractions(jobInfo)) {

      // Start db maintenance service
      pgsqlInteractions.startDbMaintenanceService();

      try (DbMaintenanceConnectionInfos connectionInfos =
             pgsqlInteractions.getAllDbMaintenanceServiceClients()) {

        // When this is false, the run only disables users on a bundled or hosted database, so no
        // service is started for the roles and only the configuration step below runs.
        if (updateRequiresDatabase(jobParam)) {

          // Resolve the plain usernames of the users to change from the pending configuration.
          UserCredentialsChanges usersToChange = getUserCredentialsChanges(jobInfo, jobParam);
          pgsqlInteractions.startAllServices();

          // Find the connection info of the master node
          DbMaintenanceConnectionInfo masterConnectionInfo = getMasterConnectionInfo(connectionInfos, pgsqlInteractions);

          // Update roles
          updateRoles(jobInfo, masterConnectionInfo, usersToChange);

        }

        // put the final users changes into the configuration.
        updateConfiguration(jobInfo, jobParam);
      }
    }

  }

  /**
   * For example, with no passwords, one user to disable and an external database that is enabled
   * but not hosted, this returns true. If the external database is hosted, it returns false and
   * the job takes the disable-only path.
   */
  private boolean updateRequiresDatabase(UpdateRepositoryUsersJobParam jobParam) {
    // only update repository if passwords are being updated or if users are disabled on a
    // non-hosted external db; otherwise disabling only changes the configuration.
    return hasPasswordsToUpdate(jobParam) || hasExternalRepositoryUsersToDisable(jobParam);
  }

  /**
   * Compares each client's node id string with the master's id. When no client matches, it throws
   * `IllegalStateException` rather than returning null.
   */
  private DbMaintenanceConnectionInfo getMasterConnectionInfo(
      DbMaintenanceConnectionInfos allConnectionInfos,
      PgsqlInteractions pgsqlInteractions) {
    NodeIdentifier masterNodeId = pgsqlInteractions.getMasterNodeId();
    for (DbMaintenanceConnectionInfo connectionInfo : allConnectionInfos.getChildren()) {
      if (connectionInfo.getNodeId().equals(masterNodeId.getId())) {
        s_logger.debug("Found master connection info. Node: " + connectionInfo.getNodeId());
        return connectionInfo;
      }
    }

    throw new IllegalStateException("Can't find connection info for master node " +
      masterNodeId.getId());
  }

  /**
   * Accepts exactly one argument of the parameter type and writes it with the same mapper that
   * `deserializeInput` reads with, so the text survives a round trip.
   */
  public String serializeInput(List<Object> args) throws Exception {
    Preconditions.checkArgument(args != null);
    Preconditions.checkArgument(args.size() == 1);
    Preconditions.checkArgument(args.get(0) instanceof UpdateRepositoryUsersJobParam);

    return m_objectMapper.writeValueAsString(args.get(0));
  }

  @Override
  public String getType() {
    return JobDefinitions.UpdateRepositoryUsersJob.toString();
  }

  @Override
  public int getTotalSteps(final AsyncJobType jobInfo) {
    // The `IOException` is wrapped because this override declares no checked exceptions.
    try {
      UpdateRepositoryUsersJobParam params = deserializeInput(jobInfo.getArgs());
      JobSubType jobSubType = updateRequiresDatabase(params) ?
        JobSubType.UPDATING_USERS
        : JobSubType.DISABLING_USERS;

      return getTotalSteps(jobSubType, jobInfo);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * With P values in `StepId` and R reconfigure steps, updating reports P + R + all
   * `UpdateRepositoryUsersSteps`. Disabling reports P + R − 2 + the size of `DISABLE_ONLY_STEPS`.
   */
  public int getTotalSteps(JobSubType jobSubType, final AsyncJobType jobInfo) {
    int totalSteps =
      PgsqlInteractions.StepId.values().length +
        m_reconfigureJob.getTotalSteps(jobInfo);

    switch (jobSubType) {
      case UPDATING_USERS:
        totalSteps += UpdateRepositoryUsersSteps.values().length;
        break;
      case DISABLING_USERS:
        totalSteps -= 2;
        totalSteps += UpdateRepositoryUsersSteps.DISABLE_ONLY_STEPS.size();
        break;
      default:
        throw new IllegalArgumentException("Unsupported jobSubType: " + jobSubType.name());
    }

    return totalSteps;
  }

  /**
   * The serialized arguments are ignored, so every run gets the same configured timeout.
   */
  public Duration getDefaultTimeout(String serializedJobArgs) {
    return m_timeoutService.getUpdateRepositoryUsersTimeout();
  }

  /**
   * A null or empty string fails with `IllegalArgumentException` before Jackson is called.
   */
  private UpdateRepositoryUsersJobParam deserializeInput(String serialized) throws IOException {
    Preconditions.checkArgument(serialized != null);
    Preconditions.checkArgument(!serialized.isEmpty());

    return m_objectMapper.readValue(
      serialized, UpdateRepositoryUsersJobParam.class);
  }

  /**
   * A request must name at least one user to update or disable. Each user to disable must have an
   * enabled key, and no user may appear in both collections.
   */
  private void validateJobParam(UpdateRepositoryUsersJobParam param) {
    if (!hasPasswordsToUpdate(param) && !hasUsersToDisable(param)) {
      throw new IllegalArgumentException("No users to update or disable for this job. Aborting.");
    }

    if (hasUsersToDisable(param)) {
      // make sure that only disableable pgsql users are being disabled
      for (IRepositoryUser user : param.getUsersToDisable()) {
        // A user with no enabled key has no configuration value that `updateConfiguration` could
        // set to false.
        if (user.getEnabledKey() == null) {
          throw new IllegalArgumentException("The following user cannot be disabled: " + user);
        }
      }

      // do not allow disabling users who are also being enabled
      if (param.getUsersAndPasswordsToUpdate() != null) {
        // Updated users are marked enabled in the configuration, so a user that is also being
        // disabled would get contradictory values. For example, one user in both collections gives
        // an intersection of size 1 and the request is rejected.
        Set<IRepositoryUser> intersection =
          Sets.intersection(param.getUsersToDisable(), param.getUsersAndPasswordsToUpdate().keySet());
        if (intersection.size() > 0) {
          throw new IllegalArgumentException("The following users were requested to be both enabled and disabled: "
            + intersection.toString());
        }
      }
    }
  }

  /**
   * Builds a new instance for each run, tied to this job's info so that its steps are reported
   * under this job.
   */
  private PgsqlInteractions getPgsqlInteractions(final AsyncJobType jobInfo) {
    return new PgsqlInteractions(jobInfo,
      m_stepRunner,
      m_postgresTopologyHelper,
      m_topologyStore,
      m_serverNodeStore,
      m_servicePortsService,
      m_nodeInfoService,
      m_topologyService,
      m_serviceStatusWatcher,
      m_timeoutService);
  }

  /**
   * Treats a null set and an empty set alike as nothing to disable.
   */
  private boolean hasUsersToDisable(UpdateRepositoryUsersJobParam params) {
    return params.getUsersToDisable() != null && params.getUsersToDisable().size() > 0;
  }

  /**
   * Treats a null map and an empty map alike as no passwords to set.
   */
  private boolean hasPasswordsToUpdate(UpdateRepositoryUsersJobParam params) {
    return params.getUsersAndPasswordsToUpdate() != null && params.getUsersAndPasswordsToUpdate().size() > 0;
  }

  /**
   * All three conditions must hold; disabling on a hosted or bundled database returns false here.
   */
  private boolean hasExternalRepositoryUsersToDisable(UpdateRepositoryUsersJobParam params) {
    return m_externalPostgresConfiguration.isEnabled() && !m_externalPostgresConfiguration.isHosted() && hasUsersToDisable(params);
  }

  /**
   * Holds the usernames as they appear in the pending configuration, not the enum names, because
   * `updateRoles` passes these to the database client.
   */
  static class UserCredentialsChanges {
    Map<String, String> m_plainUsernamesAndPasswords;
    Set<String> m_plainUsernamesToDisable;
  }

  /**
   * The reader is built from the pending configuration before the step starts, so usernames
   * reflect changes that are not yet applied. Inside the step, a user whose username is null fails
   * the step with `IllegalArgumentException`. If two users resolve to the same username, the later
   * map entry overwrites the earlier password.
   */
  private UserCredentialsChanges getUserCredentialsChanges(
    AsyncJobType jobInfo,
    UpdateRepositoryUsersJobParam jobParam) throws Exception {

    Map<IRepositoryUser, String> repositoryUsersAndPasswordsToUpdate =
      jobParam.getUsersAndPasswordsToUpdate();
    Set<IRepositoryUser> repositoryUsersToDisable = jobParam.getUsersToDisable();

    final UserCredentialsChanges result = new UserCredentialsChanges();

    final Map<String, String> plainUsernamesAndPasswordsToUpdate = Maps.newHashMap();
    final Set<String> plainUsernamesToDisable = Sets.newHashSet();
    IConfigurationSettings pendingConfig = m_configurationService.getPendingConfiguration();
    IAppConfigurationAdapter appConfig = new IAppConfigurationAdapter(pendingConfig);
    final RepositoryUserInfoReader userReader = new RepositoryUserInfoReader(appConfig);

    // `runStep` returns the lambda's result, which is how the filled `UserCredentialsChanges`
    // reaches the caller.
    return m_stepRunner.runStep(jobInfo, UpdateRepositoryUsersSteps.ReadConfiguration, Collections.emptyList(), () -> {

      if (repositoryUsersAndPasswordsToUpdate != null) {
        for (Map.Entry<IRepositoryUser, String> entry : repositoryUsersAndPasswordsToUpdate.entrySet()) {
          IRepositoryUser repoUser = entry.getKey();
          IBasicRepositoryUserInfo userInfo = userReader.getUserInfo(repoUser);
          String username = userInfo.getUsername();
          String password = entry.getValue();

          if (username == null) {
            throw new IllegalArgumentException("User does not exist: " +
              entry.getKey());
          }
          plainUsernamesAndPasswordsToUpdate.put(username, password);
        }
      }

      if (repositoryUsersToDisable != null) {
        for (IRepositoryUser repoUser : repositoryUsersToDisable) {
          IBasicRepositoryUserInfo userInfo = userReader.getUserInfo(repoUser);
          String username = userInfo.getUsername();

          if (username == null) {
            throw new IllegalArgumentException("User does not exist: " + repoUser);
          }

          plainUsernamesToDisable.add(username);
        }
      }

      result.m_plainUsernamesAndPasswords = plainUsernamesAndPasswordsToUpdate;
      result.m_plainUsernamesToDisable = plainUsernamesToDisable;

      return result;
    });
  }

  static class IRepositoryUserKeyDeserializer extends KeyDeserializer {
    @Override
    public Object deserializeKey(String key, DeserializationContext ctxt) {
      return IRepositoryUserDeserializer.stringToUser(key);
    }
  }

  static class IRepositoryUserDeserializer extends JsonDeserializer<IRepositoryUser> {
    /**
     * Tries `StandardRepositoryUser` first and falls back to `RelationshipRepositoryUser` only
     * when the name is not a constant there. A name found in neither makes the second `valueOf`
     * throw `IllegalArgumentException` to the caller. A name defined in both resolves to the
     * `StandardRepositoryUser` constant.
     */
    public static IRepositoryUser stringToUser(String name) {
      Enum e;
      try {
        e = StandardRepositoryUser.valueOf(name);
      } catch (IllegalArgumentException notFound) {
        e = RelationshipRepositoryUser.valueOf(name);
      }
      return (IRepositoryUser) e;
    }

    @Override
    public IRepositoryUser deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
      // Reads the whole node and uses its text, so the value arrives as the constant's name.
      JsonNode node = p.getCodec().readTree(p);
      return stringToUser(node.asText());
    }
  }

  /**
   * Builds a fresh settings object holding only the changed keys and merges it into the pending
   * configuration. The reconfigure job's configuration update then runs outside this step.
   */
  private void updateConfiguration(
    AsyncJobType jobInfo,
    UpdateRepositoryUsersJobParam params) throws Exception {

    m_stepRunner.runStep(jobInfo, UpdateRepositoryUsersSteps.UpdateConfiguration,
      Collections.emptyList(), () -> {
        // Store the new passwords and enable the updated users that can be enabled;
        // the users to disable get their enabled value set to false.
        IConfigurationSettings newConfigValues =
          ConfigurationSettingsImpl.newConfigurationSettings();
        if (params.getUsersAndPasswordsToUpdate() != null) {
          params.getUsersAndPasswordsToUpdate()
            .forEach((pgsqlUser, password) -> {
              newConfigValues.putString(pgsqlUser.getPasswordKey(),
                password);
              // Users with no enabled key get only their password written.
              if (pgsqlUser.getEnabledKey() != null) {
                newConfigValues.putBoolean(pgsqlUser.getEnabledKey(),
                  true);
              }
            });
        }

        if (params.getUsersToDisable() != null) {
          // `validateJobParam` has already ensured that each of these users has a non-null enabled
          // key.
          params.getUsersToDisable()
            .forEach(pgsqlUser -> newConfigValues.putBoolean(pgsqlUser.getEnabledKey(), false));
        }

        m_configurationService.mergePendingConfiguration(newConfigValues);
      });

    // Runs after the merge so that it works from the new passwords and enabled flags.
    m_reconfigureJob.runUpdateConfiguration(jobInfo);

  }

  private void updateRoles(AsyncJobType jobInfo,
                           DbMaintenanceConnectionInfo masterConnectionInfo,
                           UserCredentialsChanges usersToChange) throws Exception {

    // The crypto provider is built from the local host's configuration version before the step,
    // and the client receives it together with the plain passwords.
    IConfigurationSettings configurationSettings = m_configurationVersionHelper
      .getConfigurationVersionOnLocalHost();
    IConfigurationCryptoProvider cryptoProvider = CryptoProviderFactory
      .constructConfigurationCryptoProviderFromWorkgroupConfigSettings(configurationSettings);

    m_stepRunner.runStep(jobInfo, UpdateRepositoryUsersSteps.UpdateRoles,
      Collections.emptyList(), () -> {
        // Passes both the password changes and the usernames to disable in one call on the
        // master's client.
        masterConnectionInfo.getClient().updateRoles(
          masterConnectionInfo.getPgsqlIdentity(),
          usersToChange.m_plainUsernamesAndPasswords,
          usersToChange.m_plainUsernamesToDisable,
          cryptoProvider);
      });
  }

}
