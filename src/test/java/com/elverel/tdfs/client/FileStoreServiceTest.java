package com.elverel.tdfs.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.common.ZkConnectionProvider;
import com.elverel.tdfs.common.ZkFolderPath;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderIdAlreadyTransferredException;

import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileStoreServiceTest {

    private static IFileStoreSettings settings(Path root, String connectString) {
        Map<String, Object> values = Map.of("getFileStoreRoot", root.toString(), "getFileStoreHostName", "node1",
                "getZookeeperConnectionString", connectString, "getZookeeperFileStoreRoot", "cfs",
                "getZookeeperConnectionTimeout", 10000, "getZookeeperSessionTimeout", 10000,
                "getZookeeperOperationRetryLimit", 1, "getZookeeperOperationRetryDelay", 100);
        return (IFileStoreSettings) Proxy.newProxyInstance(IFileStoreSettings.class.getClassLoader(),
                new Class<?>[] { IFileStoreSettings.class }, (proxy, method, args) -> values.get(method.getName()));
    }

    @Test
    void uploadedFileCanBeDownloadedOnce(@TempDir Path dir) throws Exception {
        // curator-test 4.3's TestingServer does not start with ZooKeeper 3.6, so a plain server is used
        ZooKeeperServer server = new ZooKeeperServer(dir.toFile(), dir.toFile(), 2000);
        ServerCnxnFactory connections = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        connections.startup(server);
        IFileStoreSettings settings = settings(Files.createDirectories(dir.resolve("store")),
                "127.0.0.1:" + connections.getLocalPort());
        try (ZkConnectionProvider zk = new ZkConnectionProvider(settings)) {
            HostLocator locator = new HostLocator(settings, zk, new ZkFolderPath(settings));
            FileStoreClientPool pool = new FileStoreClientPool(settings);
            FileDownloader downloader = new FileDownloader(locator, pool, settings);
            FileStoreService service = new FileStoreService(settings, locator, null, null, downloader, pool);
            Path file = Files.writeString(dir.resolve("abc123.keytab"), "secret");
            String out = dir.resolve("out").toString();

            assertThrows(FileNotFoundException.class, () -> downloader.downloadFolder("abc123.keytab", "configuration", out, null));
            service.uploadFile("abc123.keytab", file.toFile(), "configuration");
            assertThrows(FolderIdAlreadyTransferredException.class,
                    () -> service.uploadFile("abc123.keytab", file.toFile(), "configuration"));

            downloader.downloadFolder("abc123.keytab", "configuration", out, null);
            assertEquals("secret", Files.readString(dir.resolve("out").resolve("abc123.keytab")));
        } finally {
            connections.shutdown();
            server.shutdown();
        }
    }
}
