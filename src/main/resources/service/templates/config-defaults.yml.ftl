# Defaults of the workgroup configuration (workgroup.yml). Feature flags and the user settings in
# <config name>.yml override them.
tsm.skip_port_selection: false
disableServiceReliabilityFeaturesForTests: false
service.norestart: false
service.jmx_enabled: false
jmx.security.enabled: false
jmx.ssl.enabled: false
install.firewall.allowedprograms.manage: false
# The controller's secure-storage key stores, in a folder of their own: backups copy its parent.
service.keystores.dir: "${Cfg.config.target.dir}/${Cfg.config.name}/keystores"
# Settings of the bootstrap configuration that the services read from their own configuration.
config.name: "${Cfg.config.name}"
config.service_discovery.dir: "${Cfg.config.service_discovery.dir}"
service.config.dir: "${Cfg.config.target.dir}"
data.dir: "${Cfg.deploy.root}"
service.max_procs: ${Cfg.service.max_procs?c}
# The file store client of this node (localhost is resolved to this machine's address).
host: "localhost"
cfs.filesize.limit: 10485760
basefilepath.log_archive: "${Cfg.deploy.dir}/ziplogs"
basefilepath.backuprestore: "${Cfg.deploy.dir}/backup"
basefilepath.site_import.exports: "${Cfg.deploy.dir}/site_import/exports"
basefilepath.site_export.exports: "${Cfg.deploy.dir}/site_export/exports"
# The crash reporter that sends logs; tabcrashreporter.yml is rendered into the config folder.
servercrashupload.app: "${Cfg.app.tabcrashreporter}"
servercrashupload.work.dir: "${Cfg.deploy.dir}/servercrashupload"
servercrashupload.log.dir: "${Cfg.service.log.dir}"
servercrashupload.config.dir: "${Cfg.config.target.dir}"
# Certificates that the controller generates for the services.
ssl.key.alg: "rsa:2048"
ssl.cert.validity.days: 1825
openssl.config.file: "${Cfg.gateway.root}/conf/openssl.cnf"
# Smallest keys accepted in uploaded SAML and client-certificate files.
wgserver.saml.min_allowed.rsa_key_size: 2048
wgserver.saml.min_allowed.elliptic_curve_size: 256
ssl.client_certificate_login.min_allowed.rsa_key_size: 2048
ssl.client_certificate_login.min_allowed.elliptic_curve_size: 256
# ZooKeeper over mutual TLS (features.ZkMTLS): the client key store and the trust store of the
# server certificate that configure writes once the certificates exist, and Netty's default
# allocator order, passed to the controller's JVM.
zookeeper.client.keystore.filepath: "${Cfg.config.target.dir}/zookeeper_client_keystore.jks"
zookeeper.truststore.filepath: "${Cfg.config.target.dir}/zookeeper_truststore.jks"
netty.maxorder: 9
# JMX with security and SSL (maintenance/jmx/enable): the JMX connector's key store, and the JMX
# user with the access and password files that configure writes for it.
jmx.ssl.keystore.file: "${Cfg.config.target.dir}/jmx_keystore.jks"
jmx.user.name: "jmxuser"
jmx.access.file: "${Cfg.config.target.dir}/jmxremote.access"
jmx.password.file: "${Cfg.config.target.dir}/jmxremote.password"
# The repository's roles.
pgsql.adminusername: "admin"
jdbc.username: "appuser"
pgsql.readonly_username: "readonly"
pgsql.remote_username: "remote"
jdbc.admin_views_username: "admin_views"
jdbc.server_admin_views_username: "server_admin_views"
# The repository of a single-node cluster, until a master is recorded in ZooKeeper.
pgsql.host: "localhost"
# ZooKeeper clients: no authentication until the cluster's ZooKeeper users are set up.
zookeeper.tsm.authentication.method: "NOAUTH"
curator.config.connectionTimeoutInMs: 15000
coordinationservice.connectionTimeoutInSecs: 15
coordinationservice.connectionMaxNumberOfRetries: 3
# ZooKeeper clients of the file store and the repository master lookup (milliseconds).
coordinationservice.operationtimeout: 30000
coordinationservice.sessiontimeout: 120000
coordinationservice.operationretrylimit: 3
coordinationservice.operationretrydelay: 1000
mode.standalone.enabled: false
clustercontroller.zookeeper.username: "clustercontroller"
searchserver.zookeeper.username: "searchserver"
searchserver.zookeeper.chroot: "/solr"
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
regenerate_encryption_keys.timeout_in_minutes: 60
cleanup.timeout_in_minutes: 60
searchserver.configure_job.timeout_in_minutes: 60
external_storage.job.timeout_in_minutes: 60
rebuild.search_index.timeout_in_minutes: 60
elasticserver.initialize.timeout_in_minutes: 60
kms.change_mode.timeout_in_minutes: 60
independent_gateways_job.timeout_in_minutes: 60
disable_independent_gateways_job.timeout_in_minutes: 60
indexandsearchserver.initialize.timeout_in_minutes: 60
update_jmx_job.timeout_in_minutes: 60
rotate_zookeeper_secrets.timeout_in_minutes: 60
finalize_zookeeper_truststore.timeout_in_minutes: 60
database_maintenance.connection.timeout_in_minutes: 1
# Longer than the longest call the database maintenance service is waited on (110 minutes).
database_maintenance.socket_read.timeout_in_minutes: 120
# No progress of the services for this long ends a wait for them.
tabadmincontroller.stalled_job_timeout.minutes: 10
vizportal.maintenance_connection.timeout.seconds: 300
vizportal.socket_connection.retry_delay.seconds: 10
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
