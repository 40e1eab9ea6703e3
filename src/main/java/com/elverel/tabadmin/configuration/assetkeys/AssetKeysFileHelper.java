/*
 * Fetches the asset key map (integer id to key string) from a ZooKeeper-backed store and writes it
 * as a block-style YAML file at the path given by the bootstrap setting config.assetkeys.file. The
 * helper can also read such files back, delete them, and render a map to a string. The first
 * writeAssetKeysFile call creates the store from that call's workgroup config, starts it and waits
 * until it is ready; later calls reuse it, and close stops it if it was created. The static
 * helpers share one YAML dump routine and never touch the store.
 */
package com.elverel.tabadmin.configuration.assetkeys;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.assetkeys.AssetKeysZookeeperStore;
import com.elverel.tabadmin.configuration.ControlAppZkConnection;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.IConfigurationSettingsAdapter;

import java.io.Closeable;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class AssetKeysFileHelper implements Closeable {

    private final static Logger LOGGER = LoggerFactory.getLogger(AssetKeysFileHelper.class);
    private TabServiceEnvironment m_tabServiceEnvironment;
    /**
     * Stays null until getAssetKeyStore first runs; close checks this to decide whether there is
     * anything to stop.
     */
    private AssetKeysZookeeperStore m_assetKeyStore;
    private ControlAppZkConnection m_zkConnection;
    private final NodeInfoProvider m_nodeInfoProvider;
    private final ObjectMapper m_objectMapper;

    public AssetKeysFileHelper(TabServiceEnvironment tabServiceEnvironment) {
        m_tabServiceEnvironment = tabServiceEnvironment;
        m_objectMapper = new ObjectMapper();
        m_nodeInfoProvider = new NodeInfoProvider(tabServiceEnvironment);
        m_zkConnection = ControlAppZkConnection.getInstance();
    }

    /**
     * Keys are fetched before any file work. If the fetch fails while both saas.enabled and
     * public.enabled are false, the exception propagates. Otherwise it is logged, the method
     * returns normally, and no file is written or removed. If config.assetkeys.file is unset, only
     * an error is logged, so callers cannot tell from the return that nothing was written.
     */
    public void writeAssetKeysFile(IConfigurationSettings workgroupConfig, IConfigurationSettings bootstrapConfig)
                                                                                 throws Exception
    {
        Map<Integer, String> assetKeys;
        try
        {
            assetKeys = getAssetKeyStore(workgroupConfig).getAssetKeys();
        }
        catch (Exception e)
        {
            // On-prem environments rethrow; Online (saas/public) swallows the error and writes no file.
            if (!workgroupConfig.getBoolean("saas.enabled") && !workgroupConfig.getBoolean("public.enabled"))
            {
                throw e;
            }

            LOGGER.warn(
              "Asset Key Store appears to be empty, swallowing error for backwards compatability in online.",
              e);
            return;
        }

        String assetKeysYmlPath = bootstrapConfig.getString("config.assetkeys.file");
        if (assetKeysYmlPath != null)
        {
            LOGGER.debug("Writing asset keys file to {}", assetKeysYmlPath);
            writeFile(assetKeys, Paths.get(assetKeysYmlPath));
        }
        else
        {
            LOGGER.error("config.assetkeys.file is null! Unable to write asset_keys.yml");
        }
    }

    /**
     * Only the config from the first call is used to build the store; later calls return the
     * cached store whatever config they pass. start and then blockUntilReady run before the store
     * is returned, so getAssetKeys is never called on a store that is not yet ready.
     */
    private AssetKeysZookeeperStore getAssetKeyStore(IConfigurationSettings config) throws Exception {
        if (m_assetKeyStore == null) {
            IConfigurationSettingsAdapter configAdapter = new IConfigurationSettingsAdapter(config);
            m_assetKeyStore = new AssetKeysZookeeperStore(
              m_zkConnection.getZooKeeperConnection(configAdapter),
              getZNodeLayout(configAdapter),
              m_objectMapper);
            m_assetKeyStore.start();
            m_assetKeyStore.blockUntilReady();
        }
        return m_assetKeyStore;
    }
    private TabadminZNodeLayout getZNodeLayout(IConfiguration config) {
        return new TabadminZNodeLayout(config, m_nodeInfoProvider);
    }

    /**
     * FileWriter creates the file or truncates an existing one and uses the platform default
     * charset. The try-with-resources closes the writer even if the YAML dump throws.
     */
    public static void writeFile(Map<Integer, String> assetKeys, Path path) throws IOException {
        try (FileWriter fw = new FileWriter(path.toFile()))
        {
            writeWithWriter(assetKeys, fw);
        }
    }

    /**
     * Closing a StringWriter has no effect, so the IOException branch only satisfies the checked
     * exception that try-with-resources declares.
     */
    public static String writeToString(Map<Integer, String> assetKeys) {
        try (StringWriter sw = new StringWriter()) {
            writeWithWriter(assetKeys, sw);
            return sw.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void writeWithWriter(Map<Integer, String> assetKeys, Writer writer) {
        DumperOptions options = new DumperOptions();
        // Block style puts each entry on its own line rather than one inline map. For example, {1:
        // "abc", 2: "def"} is written as "1: abc" and "2: def" on separate lines.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yml = new Yaml(options);
        yml.dump(assetKeys, writer);
    }

    /**
     * A file whose top level is a map is returned through an unchecked cast, so key and value
     * types are whatever SnakeYAML resolved and are not checked. Any other result goes to the
     * manual parser. For an empty file, load returns null, so the manual parser runs and returns
     * an empty map.
     */
    public static Map<Integer, String> readFile(Path path) throws IOException {
        Object loadedYaml;
        try (InputStream inputStream = Files.newInputStream(path)) {
            Yaml yaml = new Yaml();
            loadedYaml = yaml.load(inputStream);
        }
        if (loadedYaml instanceof Map) {
            return (Map<Integer, String>) loadedYaml;
        }
        // Older files are a list of colon separated key/value pairs that don't load as a yaml map,
        // so fall back to parsing those lines manually.
        LOGGER.debug("Unable to read asset_keys.yml using Yaml.load(). This is expected if reading a pre-tsm " +
                     "asset_keys.yml file. Falling back to parsing the file manually.");
        return readFileManually(path);
    }

    /**
     * Each non-blank line is split on every colon and must give exactly two parts, so a line with
     * no colon or more than one colon aborts the whole read with RuntimeException. A non-numeric
     * id throws NumberFormatException. For example, "  7 : abc " becomes 7 -> "abc". A repeated id
     * keeps the later value but stays in its first position in the LinkedHashMap.
     */
    private static Map<Integer, String> readFileManually(Path path) throws IOException {
        Map<Integer, String> result = new LinkedHashMap<>();
        try(Stream<String> lines = Files.lines(path)) {
            lines.forEach(line -> {
                if (!line.trim().isEmpty()) {
                    String[] lineParts = line.split(":");
                    if (lineParts.length != 2) {
                        throw new RuntimeException("Unable to parse line in asset_keys.yml: " + line);
                    }
                    int id = Integer.parseInt(lineParts[0].trim());
                    String assetKey = lineParts[1].trim();
                    result.put(id, assetKey);
                }
            });
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        if (m_assetKeyStore!= null) {
            m_assetKeyStore.stop();
        }
    }

    /**
     * deleteIfExists treats an absent file as success, and an unset setting means nothing is
     * attempted.
     */
    public static void deleteAssetKeysYmlIfPresent(IConfigurationSettings bootstrapConfig) throws IOException {
        String assetKeysYmlPath = bootstrapConfig.getString("config.assetkeys.file");
        if(assetKeysYmlPath != null) {
            java.nio.file.Files.deleteIfExists(java.nio.file.Paths.get(assetKeysYmlPath));
        }
    }

}
