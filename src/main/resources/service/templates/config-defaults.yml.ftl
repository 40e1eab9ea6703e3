# Defaults of the workgroup configuration (workgroup.yml). Feature flags and the user settings in
# <config name>.yml override them.
tsm.skip_port_selection: false
disableServiceReliabilityFeaturesForTests: false
service.norestart: false
service.jmx_enabled: false
jmx.security.enabled: false
jmx.ssl.enabled: false
install.firewall.allowedprograms.manage: false
service.keystores.dir: "${Cfg.deploy.dir}/keystores"
basefilepath.log_archive: "${Cfg.deploy.dir}/ziplogs"
basefilepath.backuprestore: "${Cfg.deploy.dir}/backup"
# The repository of a single-node cluster, until a master is recorded in ZooKeeper.
pgsql.host: "localhost"
# ZooKeeper clients: no authentication until the cluster's ZooKeeper users are set up.
zookeeper.tsm.authentication.method: "NOAUTH"
curator.config.connectionTimeoutInMs: 15000
coordinationservice.connectionTimeoutInSecs: 15
# Job timeouts (TimeoutService) and retries.
initialize.pretsm.timeout_in_minutes: 60
initialize.server.timeout_in_minutes: 60
start.server.timeout_in_minutes: 60
restart.server.timeout_in_minutes: 60
stop.server.timeout_in_minutes: 60
service.configuration.timeout_in_minutes: 60
pgsql.interactions.timeout_in_minutes: 60
ziplogs.timeout_in_minutes: 60
sendlogs.timeout_in_minutes: 60
generate_backup.timeout_in_minutes: 60
snapshot.prepare.timeout_in_minutes: 60
snapshot.complete.timeout_in_minutes: 60
upgrade.complete.timeout_in_minutes: 60
site.export.timeout_in_minutes: 60
site.resource_validation.timeout_in_minutes: 60
site.import.timeout_in_minutes: 60
site.unlock.timeout_in_minutes: 60
filestore.decommission.timeout_in_minutes: 60
regenerate_internal_tokens.timeout_in_minutes: 60
repository.failover.timeout_in_minutes: 60
update_server_topology.timeout_in_minutes: 60
regenerate_encryption_keys.timeout_in_minutes: 60
cleanup.timeout_in_minutes: 60
searchserver.configure_job.timeout_in_minutes: 60
external_storage.job.timeout_in_minutes: 60
rebuild.search_index.timeout_in_minutes: 60
post_upgrade_job.timeout_in_minutes: 60
elasticserver.initialize.timeout_in_minutes: 60
kms.change_mode.timeout_in_minutes: 60
independent_gateways_job.timeout_in_minutes: 60
disable_independent_gateways_job.timeout_in_minutes: 60
indexandsearchserver.initialize.timeout_in_minutes: 60
update_jmx_job.timeout_in_minutes: 60
rotate_zookeeper_secrets.timeout_in_minutes: 60
finalize_zookeeper_truststore.timeout_in_minutes: 60
socket.connection_retry_delay_in_seconds: 5
restore.connection_retry_count: 5
# File store transfers of the external storage jobs, and backup compression threads.
tabadmincontroller.filestore.connection_timeout_in_ms: 30000
tabadmincontroller.filestore.socket_timeout_in_ms: 300000
backup.zstd.thread_count: 1
# Port selection: the range services' ports are chosen from, and ports never chosen (the repository's).
ports.range.min: 8000
ports.range.max: 9000
ports.blocklist: "8060"
