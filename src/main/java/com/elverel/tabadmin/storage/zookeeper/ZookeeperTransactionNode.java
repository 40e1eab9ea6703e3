/*
 * Turns create, write and delete on one path into ZooKeeper Ops queued through the given callback,
 * which returns a supplier of each op's result; create and write wrap that supplier so the caller
 * later reads the data with its resulting version.
 */
package com.elverel.tabadmin.storage.zookeeper;

import com.elverel.tabadmin.storage.ITransactionNode;
import com.elverel.tabadmin.storage.Path;
import com.elverel.tabadmin.storage.Versioned;

import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.curator.framework.api.ACLProvider;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Op;

class ZookeeperTransactionNode implements ITransactionNode {

  private final ACLProvider m_aclProvider;
  private final Path m_path;
  private final Function<Op, Supplier<Integer>> m_opCallback;

  ZookeeperTransactionNode(Path path, Function<Op, Supplier<Integer>> opCallback, ACLProvider aclProvider) {
    m_path = path;
    m_opCallback = opCallback;
    m_aclProvider = aclProvider;
  }

  @Override
  public Path getPath() {
    return m_path;
  }

  @Override
  public ITransactionResult create(byte[] data) {
    String path = m_path.toString();
    // ACLs come from the provider for this exact path, and the node is created persistent.
    return doOp(data, Op.create(path, data, m_aclProvider.getAclForPath(path), CreateMode.PERSISTENT));
  }

  @Override
  public ITransactionResult write(Versioned<byte[]> data) {
    // An absent version becomes -1, which ZooKeeper treats as matching any version.
    return doOp(data.getObject(),
                Op.setData(m_path.toString(), data.getObject(), data.getVersion().orElse(-1)));
  }

  @Override
  public void delete() {
    // Deletes regardless of version; the result supplier is dropped.
    m_opCallback.apply(Op.delete(m_path.toString(), -1));
  }

  private ITransactionResult doOp(byte[] data, Op op) {
    Supplier<Integer> resultCallback = m_opCallback.apply(op);
    // The version supplier runs only when the result is read, so reading before a successful
    // commit throws IllegalStateException.
    return () -> new Versioned<>(data, resultCallback.get().intValue());
  }

}
