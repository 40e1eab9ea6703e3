package com.elverel.tabadmin.storage;

import com.elverel.tabadmin.storage.exceptions.VersionedStorageException;

import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

/**
 * Extends AutoCloseable so it works in try-with-resources; close() is redeclared without a checked
 * exception, so callers need not catch one.
 */
public interface IVersionedStorage extends AutoCloseable {
  IVersionedStorage start();

  @Override
  public void close();

  /**
   * Get a node without using a lock. See getNode(Lock, Path).
   *
   * @param path The path from the root to the node.
   * @return The node specified.
   */
  IVersionedNode getNode(Path path);

  /**
   * Gets a node. The node is only considered valid while the given lock is held.
   *
   * @param lock A lock to use.
   * @param path The path from the root to the node.
   * @return the node, guaranteed to be the same while the lock is held.
   */
  IVersionedNode getNode(Lock lock, Path path);

  /**
   * Perform a transaction with no lock. See the version with the lock.
   *
   * @param tn The transaction.
   * @throws BadVersionException
   * @throws NodeAlreadyExistsException
   * @throws NodeNotFoundException
   * @throws HasChildrenException
   * @throws ConnectionLostException
   * @throws UnknownVersionedStorageException
   */
  void inTransaction(Consumer<ITransaction> tn) throws VersionedStorageException;

  /**
   * Perform a transaction given a lock.
   *
   * @param lock The lock.
   * @param tn The transaction.
   * @throws BadVersionException
   * @throws NodeAlreadyExistsException
   * @throws NodeNotFoundException
   * @throws HasChildrenException
   * @throws ConnectionLostException
   * @throws UnknownVersionedStorageException
   */
  void inTransaction(Lock lock, Consumer<ITransaction> tn) throws VersionedStorageException;

  /**
   * Handed to the consumer of inTransaction; nodes used inside a transaction come from here, as
   * ITransactionNode, not from the storage's getNode.
   */
  public interface ITransaction {
    ITransactionNode getNode(Path path);
  }
}
