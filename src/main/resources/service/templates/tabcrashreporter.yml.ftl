# Crash reporter settings, rendered by configure.
crashdump.dir: "${Cfg.deploy.crashdump.dir}"
crashdump.temp.dir: "${Cfg.deploy.crashdump.temp.dir}"
log.dir: "${Cfg.service.log.dir}"
