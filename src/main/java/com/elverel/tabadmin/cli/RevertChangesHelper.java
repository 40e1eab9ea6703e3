package com.elverel.tabadmin.cli;

import com.elverel.tabadmin.util.TopologyDiff;
import com.elverel.tabadmin.webapp.viewmodels.TopologyVersionType;

import java.util.Map;

import org.apache.commons.cli.CommandLine;

public class RevertChangesHelper {

  private static final String CONFIG_TIMESTAMP = "config.timestamp";

  public static final String TOPO_ONLY_OPTION = "topology-only";

  public static final String CONFIG_ONLY_OPTION = "config-only"; 
  
  public static final String SCHEDULES_ONLY_OPTION = "schedules-only";
  
  public static boolean hasPendingChanges(ServerApi serverApi) {
    // Compares the requested against the pending configuration; a non-empty diff means changes not
    // yet applied.
    Map<String, Object> pendingConfig = getConfigDiff(serverApi, "requested", "pending");
      // NOTE: config.timestamp is always returned as a diff. Remove it before counting diffs.
      pendingConfig.remove(CONFIG_TIMESTAMP);
      if (!pendingConfig.isEmpty()) {
        return true;
      }
      else {
        // we might have both pending new repository change and pending topology change. So we need
        // to check both getTopologydiff(requested, pending) and getTopologyDiff(pending, requested)
        TopologyVersionType topoRevertDiff = serverApi.getTopologyDiff("requested", "pending");
        // Diffs in both directions are needed because one direction alone can come back empty
        // while the other does not.
        TopologyVersionType topoApplyDiff = serverApi.getTopologyDiff("pending", "requested");
        boolean hasPendingTopologyChanges =
        !new TopologyDiff(topoRevertDiff).isEmpty() ||
        !new TopologyDiff(topoApplyDiff).isEmpty();

        return hasPendingTopologyChanges;
      }
    }

    public static void revertChanges(ServerApi serverApi, String toConfigVersion, String toTopologyVersion) {
     revertConfig(serverApi, toConfigVersion);
     revertTopology(serverApi, toTopologyVersion);
   }
   
   public static void revertChanges(ServerApi serverApi, CommandLine commandLine, String toConfigVersion, String toTopologyVersion) {
     // Configuration is reverted unless topology-only or schedules-only is given.
     if (!commandLine.hasOption(RevertChangesHelper.TOPO_ONLY_OPTION) && !commandLine.hasOption(RevertChangesHelper.SCHEDULES_ONLY_OPTION)) {
        revertConfig(serverApi, toConfigVersion);
      }
      // Topology is reverted unless config-only or schedules-only is given.
      if (!commandLine.hasOption(RevertChangesHelper.CONFIG_ONLY_OPTION) && !commandLine.hasOption(RevertChangesHelper.SCHEDULES_ONLY_OPTION)) {
        revertTopology(serverApi, toTopologyVersion);
      }
      // Schedules are reverted unless topology-only or config-only is given; with no option all
      // three run.
      if (!commandLine.hasOption(TOPO_ONLY_OPTION) && !commandLine.hasOption(CONFIG_ONLY_OPTION)) {
        revertSchedules(serverApi);
      }
   }

    private static void revertConfig(ServerApi serverApi, String toConfigVersion) {
        Map<String, Object> revertConfigDiff = getConfigDiff(serverApi, "pending", toConfigVersion);
        if (!revertConfigDiff.isEmpty()) {
          // Only called for a non-empty diff, so no empty update is sent.
          serverApi.setPendingConfiguration(revertConfigDiff, true);
        }
    }

    private static void revertTopology(ServerApi serverApi, String toTopologyVersion) {
        // we might have both pending new repository change and pending topology change. So here need
         // to reset both pending new repository change and pending topology change. Thus need two diff here.
        TopologyVersionType topoRevertDiff = serverApi.getTopologyDiff("pending", toTopologyVersion);
        TopologyVersionType topoApplyDiff = serverApi.getTopologyDiff(toTopologyVersion, "pending");
        // Patches when either direction differs, but only the pending-to-target diff is sent.
        if (!(new TopologyDiff(topoRevertDiff).isEmpty() && new TopologyDiff(topoApplyDiff).isEmpty())) {
          serverApi.patchPendingTopology(topoRevertDiff);
        }
    }

    private static Map<String, Object> getConfigDiff(ServerApi serverApi, String fromVersion, String toVersion) {
        return serverApi.getConfigurationDiff(fromVersion, toVersion);
    }

    private static void revertSchedules(ServerApi serverApi) {
      serverApi.revertSchedules();
    }
}
