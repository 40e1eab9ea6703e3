// Stand-in for the file store's transfer manager service (another program, not in this one), run by the node-agent stand-in.
package com.elverel.tabadmin.nodeservices;

import com.elverel.tabadmin.nodeagent.NodeAgentContext;
import com.elverel.tabadmin.nodeagent.NodeService;

import java.util.Map;

/**
 * the file store's transfer manager service on this node.
 */
public class FileStoreNodeService implements NodeService {
    @Override
    public String getName() {
        return "filestore";
    }

    @Override
    public Map<String, Integer> start(NodeAgentContext context) throws Exception {
        return Map.of();
    }

    @Override
    public void close() {
    }
}
