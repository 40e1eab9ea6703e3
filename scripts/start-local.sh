#!/usr/bin/env bash
# Lays out a service environment under a work folder, starts a ZooKeeper server on loopback, seeds
# the new cluster's state and runs TabadminController with the given verb (run by default; run
# configures first when that has not been done and starts the node-agent stand-in beside the
# controller). Settings: WORK (folder), OUTDIR (Maven build folder), ZK_PORT, PORT (controller port),
# NODE_ID (node1 by default; another id, in a WORK of its own, runs only that node's node-agent
# stand-in, which joins the cluster of the ZooKeeper at ZK_PORT once the node is added through the
# controller's nodes API).
set -euo pipefail
cd "$(dirname "$0")/.."
WORK=$(realpath -m "${WORK:-work}"); OUTDIR=${OUTDIR:-target}; ZK_PORT=${ZK_PORT:-2181}; PORT=${PORT:-8850}
NODE_ID=${NODE_ID:-node1}
[ $# -gt 0 ] || set -- run
SERVICES=$WORK/services; SVC=$SERVICES/tabadmincontroller_0.0.0.0; CONFIG=$WORK/data/tabsvc/config
mkdir -p "$WORK"
mvn -B -q dependency:build-classpath -Doutdir="$OUTDIR" -Dmdep.includeScope=runtime -Dmdep.outputFile="$WORK/classpath.txt"
CP=$(cat "$WORK/classpath.txt"):$OUTDIR/classes

# The service directory: manifest and templates, and the JRE and openssl that install's certificate
# steps look for in it.
mkdir -p "$SVC/repository" "$SVC/apache/bin" "$SVC/apache/conf" "$CONFIG/tabadmincontroller_0" "$WORK/temp"
cp -r src/main/resources/service/. "$SVC/"
ln -sfn "$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")" "$SVC/repository/jre"
ln -sf "$(command -v openssl || echo /usr/bin/openssl)" "$SVC/apache/bin/openssl"
ln -sf /usr/lib/ssl/openssl.cnf "$SVC/apache/conf/openssl.cnf"
# The backup/restore service's folder beside it, whose temp folder holds the backups the service
# stages for the controller.
mkdir -p "$SERVICES/backuprestore_0.0.0.0"
echo '{"description": "Backup and restore", "serviceManager": "NoOp"}' > "$SERVICES/backuprestore_0.0.0.0/manifest.json"
cat > "$SERVICES/environment.json" <<JSON
{"nodeId": "$NODE_ID", "clusterId": "local", "configName": "tabsvc",
 "roots": {"installDir": "$SVC", "data": "$WORK/data", "configuration": "$CONFIG", "temp": "$WORK/temp"}}
JSON
# The user settings (config.source.file): the cluster, where ZooKeeper is, the controller's port and
# the OS group whose members may sign in (the group of the user who runs this); the file's other
# keys stay.
USER_SETTINGS=$CONFIG/tabadmincontroller_0/tabsvc.yml
touch "$USER_SETTINGS"
OTHER_KEYS=$(grep -Ev '^(cluster\.id|tsm\.authorized\.groups|coordinationservice\.hosts|tabadmincontroller\.port):' "$USER_SETTINGS" || true)
cat > "$USER_SETTINGS" <<YML
$OTHER_KEYS
cluster.id: local
tsm.authorized.groups: "$(id -gn)"
coordinationservice.hosts: "127.0.0.1:$ZK_PORT"
tabadmincontroller.port: $PORT
YML

# The node-agent stand-in (stubs/): runs the node's services, reports their ports and status and
# hands the requested configuration to the controller. On a node other than the first it is all
# that runs.
agent() { exec java -Dcloudplatform.metadata.host=127.0.0.1:1 -Dorg.apache.logging.log4j.level=INFO -cp "$CP" \
    com.elverel.tabadmin.nodeagent.NodeAgent "127.0.0.1:$ZK_PORT" "$SVC" > "$WORK/nodeagent.log" 2>&1; }
[ "$NODE_ID" = node1 ] || agent

# The first node's coordination-service instance (appzookeeper_0), laid out as the node agent runs
# those of other nodes.
ZK_DIR=$WORK/data/tabsvc/data/appzookeeper_0
mkdir -p "$ZK_DIR" "$WORK/data/tabsvc/logs/appzookeeper_0"
printf 'tickTime=2000\ndataDir=%s\nclientPort=%s\nclientPortAddress=127.0.0.1\nadmin.enableServer=false\n' \
    "$ZK_DIR" "$ZK_PORT" > "$ZK_DIR/zoo.cfg"
java -cp "$CP" org.apache.zookeeper.server.ZooKeeperServerMain "$ZK_DIR/zoo.cfg" > "$WORK/data/tabsvc/logs/appzookeeper_0/appzookeeper_0.log" 2>&1 &
ZK_PID=$!
echo $ZK_PID > "$ZK_DIR/zookeeper.pid"
trap 'kill ${AGENT:-} $ZK_PID 2>/dev/null' EXIT
for _ in $(seq 60); do (exec 3<>"/dev/tcp/127.0.0.1/$ZK_PORT") 2>/dev/null && break; sleep 0.5; done

# The cluster state that the installer seeds in ZooKeeper on a new cluster (a stand-in, stubs/).
java -cp "$CP" com.elverel.tabadmin.cluster.properties.ClusterStateInitializer "127.0.0.1:$ZK_PORT" "$SVC"

controller() { exec java -Dcloudplatform.metadata.host=127.0.0.1:1 -Dservice.dir="$SVC" "${OPTS[@]}" -cp "$CP" com.elverel.tabadmin.webapp.TabadminController "$@"; }
OPTS=()
if [ "$1" = run ]; then
    LAUNCH=$CONFIG/tabadmincontroller_0/tabadmincontroller.runjavaservice.json
    [ -f "$LAUNCH" ] || (controller configure)
    # As the service launcher does: the JVM options of the descriptor that configure wrote.
    mapfile -t OPTS < <(grep -o '"-[^"]*"' "$LAUNCH" | tr -d '"')
    agent &
    AGENT=$!
fi
# Stopping this script (SIGTERM, Ctrl-C) stops the controller, then the node agent and ZooKeeper.
# The node agent restarts the controller (the manifest's service manager restarts nothing) by
# taking its pid file away and stopping it.
PID_FILE=$CONFIG/tabadmincontroller_0/tabadmincontroller.pid
STOP=
trap 'STOP=1; kill $CONTROLLER 2>/dev/null || true' TERM INT
while :; do
    controller "$@" &
    CONTROLLER=$!
    echo $CONTROLLER > "$PID_FILE"
    STATUS=0
    while kill -0 $CONTROLLER 2>/dev/null; do wait $CONTROLLER && STATUS=0 || STATUS=$?; done
    [ -z "$STOP" ] && [ "$1" = run ] && [ ! -f "$PID_FILE" ] || break
done
rm -f "$PID_FILE"
exit $STATUS
