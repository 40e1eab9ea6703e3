package com.elverel.tabadmin.agent.zookeeper;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.LeaderSelector;
import org.apache.curator.framework.recipes.leader.LeaderSelectorListener;
import org.apache.curator.framework.recipes.leader.LeaderSelectorListenerAdapter;
import org.apache.curator.utils.CloseableUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A convenience "Common" base for the leader tasks.
 */
public class LeaderWorker extends LifecycleAwareConnection implements IConnectionLifecycleAware {

  private static Logger s_logger = LoggerFactory.getLogger(LeaderWorker.class);
  private LeaderSelector m_selector;

  private final String m_leaderPath;
  private final LeaderSelectorListener m_listener;
  private ILeaderCallback m_callback;


  /**
   * Convenience callback for executing actions on becoming a new leader.
   */
  public interface ILeaderCallback {
    void leaderCallback();
  }

  /**
   * Full-fledged constructor for a leadership-aware worker.
   * @param zkConnection the ZooKeeper connection to use
   * @param leaderPath the path used for leader selection
   */
  public LeaderWorker(ZooKeeperConnection zkConnection, String leaderPath) {
    super(zkConnection);
    m_leaderPath = leaderPath;
    m_listener = new LeaderListener();
  }

  /**
   * Sets a new callback that will be (re-)executed every time a client acquires leadership.
   * @param callback the callback to run on acquiring leadership
   */
  public void setCallback(ILeaderCallback callback) {
    m_callback = callback;
  }

  @Override
  public void init() {
    withClient(c -> {
      try {
        s_logger.info("Initializing leader selector for {}.", m_leaderPath);
        // A new selector is made per init() because cleanup() closes and nulls it on every
        // disconnect.
        m_selector = new LeaderSelector(c.getClient(), m_leaderPath, m_listener);
        // Re-enters the election after each leadership ends, so the callback can run many times
        // over the worker's life.
        m_selector.autoRequeue();
        m_selector.start();
        s_logger.debug("Leader selector started for {}.", m_leaderPath);
      } catch (Exception ex) {
        s_logger.warn("Exception initializing leader selector.  Will cleanup and try again later.", ex);
        // Schedules a reconnect of the shared connection, which will call init() again once it
        // succeeds.
        restart();
      }
    });
  }

  @Override
  public void cleanup() {
    if (m_selector != null) {
      // Interrupts a running takeLeadership so leadership is given up before the selector is
      // closed.
      m_selector.interruptLeadership();
      CloseableUtils.closeQuietly(m_selector);
      m_selector = null;
    }
  }

  private class LeaderListener extends LeaderSelectorListenerAdapter {
    @Override
    public void takeLeadership(CuratorFramework client) throws Exception {
      // Returning from takeLeadership gives up leadership at once, so leadership lasts only as
      // long as the callback runs.
      if (m_callback != null) {
        m_callback.leaderCallback();
      }
    }

  }

}
