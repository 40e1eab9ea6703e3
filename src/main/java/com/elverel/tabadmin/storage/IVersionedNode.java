package com.elverel.tabadmin.storage;

import com.elverel.tabadmin.storage.exceptions.VersionedStorageException;

import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;

/** A node within the versioned storage */
public interface IVersionedNode {
  /** @return The path that defines this node's location. */
  Path getPath();

  /**
   * @return A mutable copy of the node children. Cannot be used to modify the tree.
   * @throws NodeNotFoundException
   * @throws ConnectionLostException
   * @throws UnknownVersionedStorageException
   */
  List<IVersionedNode> getChildren();

  /**
   * @return true if this node exists, false otherwise
   * @throws ConnectionLostException
   * @throws UnknownVersionedStorageException
   */
  boolean exists() throws VersionedStorageException;

  /**
   * @return The object stored at the current node.
   * @throws ConnectionLostException
   * @throws UnknownVersionedStorageException
   */
  Versioned<byte[]> read() throws VersionedStorageException;

  /**
   * The modified time of the node.
   *
   * @return The modified time of the node in unix epoch time.
   * @throws ConnectionLostException
   * @throws UnknownVersionedStorageException
   */
  long getModifiedTime() throws VersionedStorageException;

  /**
   * Creates the node with the data.
   *
   * @param value The data to store in the node
   * @return the version of the written data
   * @throws NodeAlreadyExistsException
   * @throws ConnectionLostException
   * @throws UnknownVersionedStorageException
   */
  Versioned<byte[]> create(byte[] value) throws VersionedStorageException;

  /**
   * Writes the given data to the node, conditional on the version of the node matching the version
   * of data.
   *
   * @param data The new data to be written to the node.
   * @return the version of the written data
   * @throws ConnectionLostException
   * @throws BadVersionException if the version does not match
   * @throws UnknownVersionedStorageException
   */
  Versioned<byte[]> write(Versioned<byte[]> data) throws VersionedStorageException;

  /**
   * Writes the given data to the node, ignoring whatever version is stored in the node.
   *
   * @param data The new data to be written to the node.
   * @return The stored data after the write.
   * @throws ConnectionLostException
   * @throws UnknownVersionedStorageException
   */
  Versioned<byte[]> forceWrite(byte[] data) throws VersionedStorageException;

  /**
   * Deletes the node.
   *
   * @throws NodeNotFoundException
   * @throws HasChildrenException
   * @throws ConnectionLostException
   * @throws UnknownVersionedStorageException
   */
  void delete() throws VersionedStorageException;

  /**
   * Gets the lock for this node.
   *
   * <p>No explicit calls on the node for {@link IVersionedNode} require the lock to be held to work
   * as expected. The lock only exists to protect user data.
   *
   * @return the read-write lock associated with this node.
   */
  ReadWriteLock getLock();
}
