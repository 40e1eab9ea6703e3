/*
 * Runs a caller's action while holding an exclusive OS lock on the given file, so processes that
 * share that lock file run the action one at a time. Opening the stream creates or truncates the
 * file, and lock() blocks until the lock is granted. A failure to open or lock becomes a
 * PermissionsException with LOCKING_ERROR and the path.
 */
package com.elverel.tabadmin.security;

import com.google.common.base.Preconditions;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.file.Path;

public class FileLockedClosure {
    public static <E extends Exception> void apply(Path lockFilePath, IClosure<E> closure) throws E {
        Preconditions.checkNotNull(lockFilePath, "lockFilePath must not be null");

        FileOutputStream lockFileOutputStream = null;
        FileLock fileLock = null;

        try {
            lockFileOutputStream = new FileOutputStream(lockFilePath.toFile());
            fileLock = lockFileOutputStream.getChannel().lock();
        } catch (IOException e) {
            throw PermissionsException.builder(PermissionsException.Code.LOCKING_ERROR, e)
                    .withPath(lockFilePath.toString()).build();
        }

        try {
            closure.apply();
        } catch (Exception e) {
            throw (E) e;
        } finally {
            // The lock is released before its stream is closed, and errors from either step are
            // ignored so they cannot hide the action's own result.
            if (fileLock != null) {
                try {
                    fileLock.release();
                } catch (IOException e) {
                }
            }

            if (lockFileOutputStream != null) {
                try {
                    lockFileOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @FunctionalInterface
    public static interface IClosure<E extends Exception> {
        public void apply() throws E;
    }
}
