// Stand-in for the search server (another program, not in this one), run by the node-agent stand-in.
package com.elverel.tabadmin.nodeservices;

import com.elverel.tabadmin.nodeagent.NodeAgentContext;
import com.elverel.tabadmin.nodeagent.NodeService;

import java.util.Map;

/**
 * the search server on this node.
 */
public class SearchServerService implements NodeService {
    @Override
    public String getName() {
        return "searchserver";
    }

    @Override
    public Map<String, Integer> start(NodeAgentContext context) throws Exception {
        return Map.of();
    }

    @Override
    public void close() {
    }
}
