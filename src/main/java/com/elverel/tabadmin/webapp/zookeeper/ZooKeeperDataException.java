package com.elverel.tabadmin.webapp.zookeeper;

/**
 * General exception during operations handling ZooKeeper data, such as backup, restore, migration, verification
 */
class ZooKeeperDataException extends Exception {

    ZooKeeperDataException(String msg) {
        super(msg);
    }

    ZooKeeperDataException(String msg, Throwable cause) {
        super(msg, cause);
    }

    ZooKeeperDataException(Throwable cause) {
        super(cause);
    }
}
