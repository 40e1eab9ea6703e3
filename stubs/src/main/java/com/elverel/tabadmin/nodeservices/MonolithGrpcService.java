// Stand-in for the application server's gRPC services (another program, not in this one), run by the node-agent stand-in.
package com.elverel.tabadmin.nodeservices;

import com.elverel.tabadmin.nodeagent.NodeAgentContext;
import com.elverel.tabadmin.nodeagent.NodeService;

import java.util.Map;

/**
 * the application server's gRPC services on this node.
 */
public class MonolithGrpcService implements NodeService {
    @Override
    public String getName() {
        return "monolith_grpc";
    }

    @Override
    public Map<String, Integer> start(NodeAgentContext context) throws Exception {
        return Map.of();
    }

    @Override
    public void close() {
    }
}
