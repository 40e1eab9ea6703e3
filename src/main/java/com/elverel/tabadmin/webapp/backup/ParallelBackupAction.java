/*
 * Combines several backup actions into one that runs them side by side. Node sets are merged as a
 * union. Backup steps run on a private pool with one thread per action, and the caller blocks
 * until all of them finish. Size estimates are summed per node. The action list is copied at
 * construction and is immutable afterwards.
 */
package com.elverel.tabadmin.webapp.backup;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.webapp.asyncjobs.GenerateBackupJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.JobStepRunner;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParallelBackupAction implements IBackupAction
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ParallelBackupAction.class);
    private final List<IBackupAction> m_actions;
    private final ExecutorService m_executor;

    public ParallelBackupAction(final Collection<IBackupAction> actions)
    {
        m_actions = ImmutableList.copyOf(actions);
        // Core size, maximum size and queue capacity all equal the action count, so every action
        // in one runBackupStep call gets its own thread. An empty collection makes the constructor
        // throw IllegalArgumentException, because the JDK rejects a zero queue capacity and a zero
        // maximum pool size.
        m_executor = new ThreadPoolExecutor(actions.size(), actions.size(),
                0L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(actions.size()));
    }

    public ParallelBackupAction(IBackupAction... actions)
    {
        this(ImmutableList.copyOf(actions));
    }

    @Override
    public Set<String> getNodesToBackup(final TopologyDeployment newTopology)
    {
        // Duplicates across actions collapse into one entry; for example, {a,b} and {b,c} give
        // {a,b,c}.
        return m_actions.stream().
                flatMap(action->action.getNodesToBackup(newTopology).stream()).collect(Collectors.toSet());
    }

    @Override
    public void runBackupStep(final JobStepRunner stepRunnerExecutor, final AsyncJobType asyncJobType, final TopologyDeployment newTopology, final GenerateBackupJobParam param)
    {
        List<CompletableFuture<?>> futures = new ArrayList<>(m_actions.size());
        for(IBackupAction action : m_actions)
        {
            // Every action is started before any is waited on, so a slow action does not delay the
            // start of the others.
            CompletableFuture<?> f = CompletableFuture.runAsync(()->action.runBackupStep(stepRunnerExecutor, asyncJobType, newTopology, param), m_executor);
            futures.add(f);
        }

        CompletableFuture<?> all = CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[futures.size()]));

        try
        {
            // allOf completes only after every future has finished, so this waits for all actions
            // even when one fails early. The failure then arrives as an ExecutionException.
            all.get();
        }
        catch (Exception e)
        {
            // ExecutionException and InterruptedException are checked exceptions, so they end up
            // wrapped in RuntimeException rather than rethrown directly.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<NodeIdentifier, Long> estimateBackupSize(TopologyDeployment clusterTopology)
    {
        // Estimates run concurrently on the common fork-join pool, not on m_executor. Results are
        // merged by summing per node: {n1=10} and {n1=5, n2=3} become {n1=15, n2=3}.
        return m_actions.parallelStream()
                .map(action -> {
                    final String actionName = action.getClass().getSimpleName();

                    LOGGER.info("Start - Estimating backup size for [{}]", actionName);
                    final Map<NodeIdentifier, Long> estimate = action.estimateBackupSize(clusterTopology);

                    LOGGER.info("Done - Estimating backup size for [{}]. Result = {}",
                                actionName, estimate);

                    return estimate;
                })
                .flatMap(map -> map.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey,
                                          Map.Entry::getValue,
                                          Long::sum));
    }
}
