/*
 * Stores one object of type T as a group of child nodes under a single parent path in versioned
 * storage, one child per key of the map the subclass serializes to. Each public operation takes
 * the parent node's read or write lock with a bounded wait through doRead or doModify and
 * doWithLock. Reads collect every child's versioned bytes, while modifications run inside a
 * storage transaction that deletes, rewrites or creates children. update only overwrites and adds
 * children, whereas write also removes children missing from the new object.
 */
package com.elverel.tabadmin.storage.strategies;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elverel.tabadmin.storage.ITransactionNode;
import com.elverel.tabadmin.storage.IVersionedNode;
import com.elverel.tabadmin.storage.IVersionedStorage;
import com.elverel.tabadmin.storage.Path;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.storage.exceptions.VersionedStorageException;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Represents a higher level interface to a versioned storage instance that records an object in several nodes.
 * This can be used for example to store entities where each field is stored in a separate node.
 */
public abstract class MultinodeObjectStorage<T> {

    private final IVersionedStorage m_storage;
    private final Path m_path;
    /**
     * Measured in seconds, since doWithLock passes it to tryLock with TimeUnit.SECONDS.
     */
    private final long m_maxWaitForLock;

    public MultinodeObjectStorage(final IVersionedStorage storage, final Path path, final long maxWaitForLock) {
        m_storage = storage;
        m_path = path;
        m_maxWaitForLock = maxWaitForLock;
    }

    /**
     * Reads an object in the parent node. the object will be reconstructed.
     *
     * @return If the parent node exists, the object will be returned, otherwise optional.empty()
     */
    public Optional<T> read() throws VersionedStorageException {
        return doRead(this::read);
    }

    /**
     * The map is keyed by each child's node name, so a parent that exists with no children yields
     * deserialize of an empty map rather than Optional.empty().
     */
    private Optional<T> read(final Lock lock) {
        final Map<String, Versioned<byte[]>> readData = Maps.newHashMap();
        final IVersionedNode node = m_storage.getNode(lock, m_path);

        if (!node.exists()) {
            return Optional.empty();
        }

        final List<IVersionedNode> children = node.getChildren();
        for (final IVersionedNode child : children) {
            readData.put(child.getPath().getNodeName(), child.read());
        }

        return Optional.of(deserialize(readData));
    }

    /**
     * Updates an object in the parent node. Creates it if it does not exist
     */
    public T update(final T t) throws VersionedStorageException {
        // Serialization happens before the lock is taken, so the subclass's serialize runs without
        // holding it.
        final Map<String, Versioned<byte[]>> serializedData = serialize(t);
        return doModify(lock -> {

            m_storage.inTransaction(lock, transaction -> {

                // If the parent is missing, this call also creates it in the transaction, which is
                // how update creates a new object. Example: stored children {a, b} and new keys
                // {b, c} give modified {b} and added {c}, while a is left untouched.
                final Set<String> currentChildren = getCurrentChildren(lock, transaction);
                final Set<String> modifiedChildren = Sets.intersection(currentChildren, serializedData.keySet());
                final Set<String> addedChildren = Sets.difference(serializedData.keySet(), currentChildren);

                modifiedChildren.stream().forEach(child -> {
                    final Versioned<byte[]> data = serializedData.get(child);
                    // The whole Versioned value, including the version the serializer attached, is
                    // passed to write.
                    transaction.getNode(m_path.child(child)).write(data);
                });

                addedChildren.stream().forEach(child -> {
                    final byte[] data = serializedData.get(child).getObject();
                    // create takes only the bytes, so any version on a newly added child is not
                    // used.
                    transaction.getNode(m_path.child(child)).create(data);
                });

            });

            // Re-reading under the same write lock returns the object as stored after the
            // transaction, with its stored versions.
            return read(lock).orElseThrow(() -> new IllegalStateException("No data available after writing"));
        });
    }

    /**
     * Writes an object to the parent node. Overwrites the existing data if the object exists
     */
    public T write(final T t) throws VersionedStorageException {
        final Map<String, Versioned<byte[]>> serializedData = serialize(t);
        Map<String, Versioned<byte[]>> written = doModify(lock -> {
            // Holds the suppliers returned by write and create; they are only resolved after
            // inTransaction returns.
            final Map<String, Supplier<Versioned<byte[]>>> writtenData = Maps.newHashMap();

            m_storage.inTransaction(lock, transaction -> {

                final Set<String> currentChildren = getCurrentChildren(lock, transaction);
                final Set<String> modifiedChildren = Sets.intersection(currentChildren, serializedData.keySet());
                // Example: stored {a, b} and new keys {b, c} delete a, rewrite b and create c.
                final Set<String> removedChildren = Sets.difference(currentChildren, serializedData.keySet());
                final Set<String> addedChildren = Sets.difference(serializedData.keySet(), currentChildren);

                removedChildren.stream()
                        .map(m_path::child)
                        .map(transaction::getNode)
                        .forEach(ITransactionNode::delete);

                modifiedChildren.stream().forEach(child -> {
                    final Versioned<byte[]> data = serializedData.get(child);
                    writtenData.put(child, transaction.getNode(m_path.child(child)).write(data));
                });

                addedChildren.stream().forEach(child -> {
                    final byte[] data = serializedData.get(child).getObject();
                    writtenData.put(child, transaction.getNode(m_path.child(child)).create(data));
                });

            });

            // Deleted children are not in this map, so the returned object is rebuilt only from
            // rewritten and created children.
            return writtenData.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get()));
        });

        return deserialize(written);
    }

    /**
     * Children are listed through m_storage rather than the transaction, so the result reflects
     * the state before this transaction's changes. A missing parent is created with an empty byte
     * array and an empty set is returned.
     */
    private Set<String> getCurrentChildren(final Lock lock, final IVersionedStorage.ITransaction transaction) {
        final IVersionedNode parent = m_storage.getNode(lock, m_path);
        final boolean exists = parent.exists();
        if (exists) {
            return parent.getChildren().stream()
                    .map(IVersionedNode::getPath)
                    .map(Path::getNodeName)
                    .collect(Collectors.toSet());
        } else {
            transaction.getNode(m_path).create(new byte[0]);
            return Sets.newHashSet();
        }
    }

    public void delete() {
        doModify(lock -> {

            // The parent is appended after its children, so the transaction deletes the children
            // before the parent.
            final List<IVersionedNode> childrenToDelete = Lists.newArrayList(m_storage.getNode(m_path).getChildren());
            childrenToDelete.add(m_storage.getNode(m_path));

            m_storage.inTransaction(lock, transaction -> {
                for (final IVersionedNode childToDelete : childrenToDelete) {
                    transaction.getNode(childToDelete.getPath()).delete();
                }
            });
            // doModify needs a value to return, and delete has none.
            return null;
        });
    }

    private <V> V doRead(Function<Lock, V> fn) {
        // Both locks come from the parent node's lock, so reads are kept apart from modifications
        // of the same object.
        final Lock readLock = m_storage.getNode(m_path).getLock().readLock();
        return doWithLock(fn, readLock);
    }

    private <V> V doModify(Function<Lock, V> fn) {
        final Lock writeLock = m_storage.getNode(m_path).getLock().writeLock();
        return doWithLock(fn, writeLock);
    }

    /**
     * A lock not obtained within m_maxWaitForLock seconds, or an interrupted wait, ends in a
     * RuntimeException and fn is not run.
     */
    private <V> V doWithLock(Function<Lock, V> fn, Lock lock) {
        boolean hasLock = false;
        try {
            hasLock = lock.tryLock(m_maxWaitForLock, TimeUnit.SECONDS);
            if (!hasLock) {
                throw new RuntimeException("Could not obtain lock for " + m_path + " in " + m_maxWaitForLock + " " + TimeUnit.SECONDS);
            }

            return fn.apply(lock);

        } catch (final InterruptedException ex) {
            throw new RuntimeException(ex);
        } finally {
            // Only release a lock that was actually acquired
            if (hasLock) {
                lock.unlock();
            }
        }
    }

    /**
     * The returned keys become the child node names under m_path.
     */
    protected abstract Map<String, Versioned<byte[]>> serialize(T t);

    protected abstract T deserialize(Map<String, Versioned<byte[]>> data);
}
