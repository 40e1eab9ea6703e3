// Stand-in for the node agent's file-transfer service (another program, not in this one), run by the node-agent stand-in.
package com.elverel.tabadmin.nodeagent;

import com.elverel.tabadmin.nodeagent.NodeAgentContext;
import com.elverel.tabadmin.nodeagent.NodeService;

import java.util.Map;

/**
 * the node agent's file-transfer service on this node.
 */
public class AgentFileTransfer implements NodeService {
    @Override
    public String getName() {
        return "tabadminagent";
    }

    @Override
    public Map<String, Integer> start(NodeAgentContext context) throws Exception {
        return Map.of();
    }

    @Override
    public void close() {
    }
}
