/*
 * Maps storage operations for one ZooKeeper node onto a Curator client, which is reached only
 * through a callback-style connection supplier. Every operation runs inside withConnection. That
 * method hands a lambda to the supplier, captures its result and rethrows any failure as a storage
 * exception tagged with the node path and the current connection string. Versions come from the
 * ZooKeeper stat, so a write that carries a version becomes a compare-and-set. Locks live under a
 * separate lock directory and are keyed by the node path.
 */
package com.elverel.tabadmin.storage.zookeeper;

import com.elverel.tabadmin.agent.zookeeper.LifecycleAwareConnection;
import com.elverel.tabadmin.storage.IVersionedNode;
import com.elverel.tabadmin.storage.Path;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.storage.exceptions.VersionedStorageException;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * A versioned storage object backed by zookeeper.
 */
class ZookeeperVersionedNode implements IVersionedNode {
  /**
   * The supplier receives a callback and is meant to invoke it with a live client. Results travel
   * back only through the reference inside withConnection.
   */
  private final Consumer<Consumer<CuratorFramework>> m_connection;
  private final Path m_path;
  private final Path m_lockDir;
  /**
   * Children built by createChild use the three-argument constructor, so they always get false
   * here.
   */
  private final boolean m_shouldBypassLocking;

  ZookeeperVersionedNode(Consumer<Consumer<CuratorFramework>> connection, Path path, Path lockDir) {
    this(connection, path, lockDir, false);
  }

  ZookeeperVersionedNode(
      Consumer<Consumer<CuratorFramework>> connection,
      Path path,
      Path lockDir,
      boolean shouldBypassLocking) {
    m_connection = connection;
    m_path = path;
    m_lockDir = lockDir;
    m_shouldBypassLocking = shouldBypassLocking;
  }

  @Override
  public List<IVersionedNode> getChildren() {
    List<String> children = withConnection(client -> client.getChildren().forPath(m_path.toString()));

    // ZooKeeper returns bare child names. Each one is resolved against this path and shares this
    // node's connection and lock directory.
    return children.stream().map(this::createChild).collect(Collectors.toList());
  }

  private IVersionedNode createChild(String childName) {
    return new ZookeeperVersionedNode(m_connection, m_path.child(childName), m_lockDir);
  }

  @Override
  public Path getPath() {
    return m_path;
  }

  @Override
  public boolean exists() {
    return withConnection(client -> client.checkExists().forPath(m_path.toString()) != null);
  }

  @Override
  public Versioned<byte[]> read() {
    return withConnection(
        client -> {
          final Stat stat = new Stat();
          final byte[] data = client.getData().storingStatIn(stat).forPath(m_path.toString());
          // This stat version is the value that write later needs for a conditional update.
          return new Versioned<>(data, stat.getVersion());
        });
  }

  @Override
  public long getModifiedTime() throws VersionedStorageException {
    return withConnection(
        client -> {
          final Stat stat = new Stat();
          // The data is fetched only to fill the stat; the bytes are discarded.
          client.getData().storingStatIn(stat).forPath(m_path.toString());
          return stat.getMtime();
        });
  }

  @Override
  public Versioned<byte[]> create(byte[] data) {
    return withConnection(
        client -> {
          // Fails with NodeExistsException, wrapped as a storage exception, if the node already
          // exists. A newly created ZooKeeper node starts at version 0.
          client.create().forPath(m_path.toString(), data);
          return new Versioned<>(data, 0);
        });
  }

  @Override
  public Versioned<byte[]> write(final Versioned<byte[]> data) {
    return withConnection(
        client -> {
          // A missing version becomes -1, which ZooKeeper treats as matching any version, so the
          // write is unconditional. A stale version raises BadVersionException instead.
          Stat stat =
              client
                  .setData()
                  .withVersion(data.getVersion().orElse(-1))
                  .forPath(m_path.toString(), data.getObject());
          return new Versioned<>(data.getObject(), stat.getVersion());
        });
  }

  @Override
  public Versioned<byte[]> forceWrite(byte[] data) {
    return withConnection(
        client -> {
          // Tries an update first and falls back to create when the node is absent. If another
          // client creates the node in between, create throws and the failure is wrapped.
          try {
            Stat stat = client.setData().forPath(m_path.toString(), data);
            return new Versioned<>(data, stat.getVersion());
          } catch (KeeperException.NoNodeException e) {
            client.create().forPath(m_path.toString(), data);
            return new Versioned<>(data, 0);
          }
        });
  }

  @Override
  public void delete() {
    // The cast picks the function form, so the lambda returns null as Void. The delete carries no
    // version and is therefore unconditional.
    withConnection(
        (LifecycleAwareConnection.ICheckedFunction<CuratorFramework, Void>)
            connection -> {
              connection.delete().forPath(m_path.toString());
              return null;
            });
  }

  @Override
  public ReadWriteLock getLock() {
    return withConnection(
        client -> {
          // Each node gets its own lock node, found by resolving its path under the lock
          // directory.
          Path path = m_lockDir.resolve(m_path);
          InterProcessReadWriteLock internalLock = new InterProcessReadWriteLock(client, path.toString());
          return new CuratorReadWriteLock(client, path, internalLock, m_shouldBypassLocking);
        });
  }

  private <T> T withConnection(LifecycleAwareConnection.ICheckedFunction<CuratorFramework, T> fn) {
    // A holder is needed because the callback cannot assign a local variable. If the supplier
    // never invokes the callback, the method returns null.
    final AtomicReference<T> ref = new AtomicReference<>();

    m_connection.accept(
        curatorFramework -> {
          try {
            ref.set(fn.apply(curatorFramework));
          } catch (Exception e) {
            throw KeeperExceptions.asVSE(e, m_path, curatorFramework.getZookeeperClient().getCurrentConnectionString());
          }
        });

    return ref.get();
  }

  @Override
  public String toString() {
    return "ZookeeperVersionedNode{" + "m_path=" + m_path + '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ZookeeperVersionedNode that = (ZookeeperVersionedNode) o;
    // Equality and hashing use only the path; the connection, lock directory and bypass flag are
    // ignored.
    return Objects.equals(m_path, that.m_path);
  }

  @Override
  public int hashCode() {
    return Objects.hash(m_path);
  }
}
