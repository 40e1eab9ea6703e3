// Stand-in for the backup/restore service (another program, not in this one), run by the node-agent stand-in.
package com.elverel.tabadmin.nodeservices;

import com.elverel.tabadmin.nodeagent.NodeAgentContext;
import com.elverel.tabadmin.nodeagent.NodeService;

import java.util.Map;

/**
 * the backup/restore service on this node.
 */
public class BackupRestoreService implements NodeService {
    @Override
    public String getName() {
        return "backuprestore";
    }

    @Override
    public Map<String, Integer> start(NodeAgentContext context) throws Exception {
        return Map.of();
    }

    @Override
    public void close() {
    }
}
