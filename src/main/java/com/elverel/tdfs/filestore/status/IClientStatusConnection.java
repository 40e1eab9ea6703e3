package com.elverel.tdfs.filestore.status;

import java.io.IOException;

/**
 * An open connection to a file store node's status service.
 */
public interface IClientStatusConnection extends AutoCloseable
{
    /**
     * Asks the node for its status.
     *
     * @return the status
     * @throws IOException when the node does not answer
     */
    FileStoreStatus getFileStoreStatus() throws IOException;

    /**
     * Narrows AutoCloseable's close to IOException, so try-with-resources callers handle only
     * IOException.
     */
    @Override
    void close() throws IOException;
}
