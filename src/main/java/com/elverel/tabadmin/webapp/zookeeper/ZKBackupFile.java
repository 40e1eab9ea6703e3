package com.elverel.tabadmin.webapp.zookeeper;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.util.YamlFile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.zookeeper.data.Stat;

/**
 * This class represents the backup file for ZooKeeper data. Every backup file should be read and written through this calss.
 */
class ZKBackupFile {

    /**
     * Reserved key holding the node count; a znode whose path equals this string would collide
     * with it in the same map.
     */
    static final String NUMBER_OF_NODES_BACKED_UP = "number_of_nodes_backed_up";

    private Path m_path;

    /**
     * Constructor,
     *
     * @param backupFilePath path of the backup file
     */
    ZKBackupFile(Path backupFilePath) {
        Preconditions.checkNotNull(backupFilePath);
        m_path = backupFilePath;
    }

    /**
     * Persists each node in {@param nodes} to the backup file after encoding their data. Format of the file content:
     * {
     *    znode path : base64String,
     *    znode path : base64String,
     *    ...,
     *    NUMBER_OF_NODES_BACKED_UP : int,
     * }
     *
     * @param nodes list of {@link ZNode}s whose data will be persisted
     * @throws IOException if writing content to file fails
     */
    void persist(List<ZNode<byte[]>> nodes) throws IOException {

        Map<String, Object> pairs = Maps.newHashMap();
        for (ZNode<byte[]> node : nodes) {
            // A null data array is stored as a null value, and decode turns it back into null on
            // load.
            pairs.put(node.getPath(), encode(node.getData()));
        }
        // Taken before the count key is added, so it equals the number of distinct paths. With 3
        // nodes the map ends up with 4 entries and this value is 3. Duplicate paths collapse into
        // one entry, so the count can be lower than nodes.size().
        pairs.put(NUMBER_OF_NODES_BACKED_UP, pairs.size());

        YamlFile.write(m_path, pairs);
    }

    /**
     * Load data from the backup file, validate its data number and format the data.
     * See ZKBackupFile#persist for expected data format in the backup file.
     * @return list of ZNodes
     * @throws IOException
     * @throws ZooKeeperDataException thrown if failed 1) to validate the data number 2) to decode the data
     */
    List<ZNode<byte[]>> loadAndValidate() throws IOException, ZooKeeperDataException {
        Map<String, Object> pairs = YamlFile.load(m_path);

        // Throws NullPointerException if the key is absent and ClassCastException if the YAML
        // value is not an integer; neither is wrapped here.
        int numberOfNodes = (int)pairs.get(NUMBER_OF_NODES_BACKED_UP);
        // Must be removed before the size check and the loop below, otherwise the count entry
        // would be counted and decoded as a node.
        pairs.remove(NUMBER_OF_NODES_BACKED_UP);
        if (pairs.size() != numberOfNodes) {
            throw new ZooKeeperDataException(String.format(
                    "Invalid ZooKeeper data backup file. The expected number of nodes is %d, but actual number of nodes is %d.",
                    numberOfNodes, pairs.size()));
        }

        List<ZNode<byte[]>> nodes = new ArrayList<>();
        // Order follows the loaded map's key order, not the order in which the nodes were
        // persisted.
        for (String path : pairs.keySet()) {
            try {
                // A fresh Stat is attached, so loaded nodes carry none of the original version or
                // ownership metadata. The cast also fails for non-string values, which is reported
                // through the catch below.
                nodes.add(new ZNode<>(path, new Stat(), decode((String)pairs.get(path))));
            } catch (Exception e) {
                throw new ZooKeeperDataException(
                        String.format("Failed converting the value of key '%s' to String. ", path), e);
            }
        }

        return nodes;
    }

    // Base64 String <-> byte[]
    static String encode(byte[] data) {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }

    static byte[] decode(String data) {
        return data == null ? null : Base64.getDecoder().decode(data);
    }
}
