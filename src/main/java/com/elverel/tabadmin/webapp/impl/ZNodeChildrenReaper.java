/*
 * Deletes items from the front of a list until fewer than a configured maximum remain, passing
 * each one to a caller-supplied delete function. It also picks the non-in-use numeric version
 * names in numeric order, so a caller can pass them to reap and have the lowest versions deleted
 * first.
 */
package com.elverel.tabadmin.webapp.impl;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.util.IConsumerThatThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ZNodeChildrenReaper {
    private static Logger s_logger = LoggerFactory.getLogger(ZNodeChildrenReaper.class);

    private static IConfiguration s_config;

    @Autowired
    public ZNodeChildrenReaper(IConfiguration config) {
        s_config = config;
    }

    public <T> void reap(
        List<T> reapableZNodes,
        IConsumerThatThrows<T, Exception> deleteFunction) throws Exception {

        // Read on every call, so a changed setting applies to the next reap; the default is 100.
        final int maxZNodes = s_config.getProperty(
            "tsm.znode_children.max",
            Integer.class,
            Integer.valueOf(100));

        // Works on a copy so the caller's list is left unchanged.
        final List<T> localCopyOfReapableZNodes = new ArrayList<>(reapableZNodes);

        // Stops below the limit, not at it: with 105 items and a maximum of 100, six are deleted
        // and 99 remain. A delete that throws ends the loop and propagates, and earlier deletions
        // stay done.
        while (localCopyOfReapableZNodes.size() >= maxZNodes) {
            final T zNode = localCopyOfReapableZNodes.remove(0); // reaps from the front of the list
            s_logger.debug("Reaping ZNode: {}", zNode);

            deleteFunction.accept(zNode);
        }
    }

    public static List<String> getDeletableVersionsSortedByInt(
        Collection<String> versions,
        Set<String> inUseVersions) {

        // Leading zeros are lost in the round trip, so "007" comes back as "7"; a digit string
        // beyond int range makes parseInt throw.
        return versions.stream()
            // don't consider in-use versions for deletion
            .filter(version -> !inUseVersions.contains(version))
            // only versions represented as a number are considered "comparable"
            .filter(version -> version.matches("\\d+"))
            // now we know we're dealing with a number
            .map(Integer::parseInt)
            // sort collection by int
            .sorted()
            // map back to String
            .map(String::valueOf)
            .collect(Collectors.toList());
    }
}
