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
