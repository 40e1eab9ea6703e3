package com.elverel.tabadmin.agent.zookeeper;

import com.google.common.base.Preconditions;

import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.server.DataTree;

/**
 * Helpers for the Curator cache types that the cache workers hand out.
 */
public final class CuratorHelper {

    /**
     * Holds only static helpers; never instantiated.
     */
    private CuratorHelper() {
    }

    /**
     * Copies a cache entry so that the copy shares no mutable state (stat, data bytes) with the
     * live cache.
     *
     * @param data the entry to copy
     * @return a copy of data
     */
    public static ChildData cloneChildData(ChildData data) {
        Preconditions.checkNotNull(data, "data cannot be null");
        // A missing stat stays null in the copy.
        Stat stat = null;
        if (data.getStat() != null) {
            stat = new Stat();
            // Copies every stat field into the fresh instance, so later changes to the source stat
            // do not reach the copy.
            DataTree.copyStat(data.getStat(), stat);
        }
        // The clone keeps writes to either array apart; null data stays null.
        byte[] bytes = data.getData() == null ? null : data.getData().clone();
        return new ChildData(data.getPath(), stat, bytes);
    }
}
