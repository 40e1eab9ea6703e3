package com.elverel.tabadmin.storage.zookeeper;

import com.elverel.tabadmin.storage.Path;
import com.elverel.tabadmin.storage.exceptions.BadVersionException;
import com.elverel.tabadmin.storage.exceptions.ConnectionLostException;
import com.elverel.tabadmin.storage.exceptions.HasChildrenException;
import com.elverel.tabadmin.storage.exceptions.NodeAlreadyExistsException;
import com.elverel.tabadmin.storage.exceptions.NodeNotFoundException;
import com.elverel.tabadmin.storage.exceptions.UnknownVersionedStorageException;
import com.elverel.tabadmin.storage.exceptions.VersionedStorageException;

import org.apache.zookeeper.KeeperException;

class KeeperExceptions {

    /**
     * Converts an {@link Exception} to an {@link VersionedStorageException} and throws it.
     * If the {@link Exception} is any other non-matching exception, it is converted into
     * {@link UnknownVersionedStorageException}.
     * 
     * @param exception to convert
     * @param p the path the error was encountered on.
     * @param connectionString the connection string of the zookeeper client.
     * @return never returns normally; the converted {@link VersionedStorageException} is thrown
     */
    public static VersionedStorageException asVSE(Exception exception, Path p, String connectionString) {
        // The exception is rethrown so the catch clauses pick the mapping by its type; the order
        // matters only because the final clause catches all Exception.
        try {
            throw exception;
        } catch (KeeperException.NoNodeException e) {
            throw new NodeNotFoundException(p, exception);
        } catch (KeeperException.NodeExistsException e) {
            throw new NodeAlreadyExistsException(p, exception);
        } catch (KeeperException.BadVersionException e) {
            throw new BadVersionException(p, exception);
        } catch (KeeperException.ConnectionLossException e) {
            // Connection loss keeps the connection string rather than the path, since the failure
            // is not tied to one node.
            throw new ConnectionLostException(connectionString, exception);
        } catch (KeeperException.NotEmptyException e) {
            throw new HasChildrenException(p, exception);
        } catch (Exception e) {
            // catch-all for any other exception
            throw new UnknownVersionedStorageException(exception);
        }
    }
}
