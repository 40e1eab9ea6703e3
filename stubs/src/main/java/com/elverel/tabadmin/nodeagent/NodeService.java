// Part of the node-agent stand-in (the per-node agent is another program, not in this one): a node
// service that the stand-in runs in its own process, so that the controller's calls to it reach a
// program that does the work on this machine's folders.
package com.elverel.tabadmin.nodeagent;

import java.util.Map;

/**
 * A node service that the node-agent stand-in starts and stops.
 */
public interface NodeService extends AutoCloseable {
    /**
     * @return the service name, as the topology and the ports registry name it (e.g. "backuprestore")
     */
    String getName();

    /**
     * Starts serving on free loopback ports.
     *
     * @param context the node the service runs on
     * @return the ports it listens on, by port type ("primary", "maintenance", ...)
     */
    Map<String, Integer> start(NodeAgentContext context) throws Exception;
}
