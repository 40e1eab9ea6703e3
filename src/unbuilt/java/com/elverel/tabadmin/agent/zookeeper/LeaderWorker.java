package com.elverel.tabadmin.agent.zookeeper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.LeaderSelector;
import org.apache.curator.framework.recipes.leader.LeaderSelectorListener;
import org.apache.curator.framework.recipes.leader.LeaderSelectorListenerAdapter;
import org.apache.curator.utils.CloseableUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LeaderWorker extends ZooKeeperWorker {

    private static Logger s_logger = LoggerFactory.getLogger(LeaderWorker.class);

    /**
     * A callback that implements {@link LeaderWorker.ILeaderCallback} can be notified when this node has become the leader.
     * @see LeaderWorker#setCallback(LeaderWorker.ILeaderCallback)
     */
    public interface ILeaderCallback {
        /**
         * Called when this node becomes the leader.
         */
        void leaderCallback();
    }

    private LeaderSelector m_selector;
    private final String m_leaderPath;
    private final LeaderSelectorListener m_listener;
    private ILeaderCallback m_callback;

    public LeaderWorker(ZooKeeperConnection zkConnection, String leaderPath) {
        super(zkConnection);
        m_leaderPath = leaderPath;
        m_listener = new LeaderListener();
    }

    /**
     * This callback, if set, will be called when this node becomes the leader.  If it relinquishes
     * leadership and then regains it later the callback will be called again.  This way, you can make
     * certain it's run when this node is the leader.
     * @param callback The callback to run when leadership is acquired.
     */
    public void setCallback(ILeaderCallback callback) {
        m_callback = callback;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean init() {
        // init runs the restart executor's task, so the result is passed out of the Runnable
        // through an AtomicBoolean. It is true only when both the client and the selector started.
        final AtomicBoolean result = new AtomicBoolean(false);
        withClientLock(new Runnable() {
            @Override
            public void run() {
                boolean clientOK = LeaderWorker.super.init();
                if (clientOK) {
                    try {
                        s_logger.info("Initializing leader selector for {}.",
                                m_leaderPath);
                        m_selector = new LeaderSelector(m_client, m_leaderPath, m_listener);
                        // Puts this node back in the election after takeLeadership returns, so the
                        // callback can run again each time leadership is regained.
                        m_selector.autoRequeue();
                        m_selector.start();
                        s_logger.debug("Leader selector started for {}.",
                                       m_leaderPath);
                        result.set(true);
                    } catch (Exception ex) {
                        s_logger.warn("Exception initializing leader selector.  Will cleanup and try again later.", ex);
                        // cleanup runs while the client lock is held; the monitor is reentrant, so
                        // the nested lock in cleanup does not deadlock.
                        cleanup();
                        restart();
                    }
                } else {
                    s_logger.debug("Didn't create client.  Ignoring init request for leader selector");
                }
            }
        });
        return result.get();
    }

    @Override
    protected void cleanup() {
        withClientLock(new Runnable() {
            @Override
            public void run() {
                if (m_selector != null) {
                    // Interrupts the thread running takeLeadership before closing, so a callback
                    // that is still running gives up leadership rather than keeping it while the
                    // selector closes.
                    m_selector.interruptLeadership();
                    CloseableUtils.closeQuietly(m_selector);
                    m_selector = null;
                }
                // The selector is closed before the parent closes the client it uses.
                LeaderWorker.super.cleanup();
            }
        });
    }

    /**
     * Leadership lasts only as long as takeLeadership runs. Once it returns, leadership is given
     * up and autoRequeue puts this node back in the election.
     */
    private class LeaderListener extends LeaderSelectorListenerAdapter {
        public void takeLeadership(CuratorFramework client) throws Exception {
            //Once this is called, our session MUST stay active.  If it doesn't an exception will be thrown
            //and things will blow up.
            if (m_callback != null) {
                // m_callback is read without a lock, so a callback set after start may not be seen
                // until a later election.
                m_callback.leaderCallback();
            }
        }
    }
}
