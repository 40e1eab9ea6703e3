// Stand-in for the search server (another program, not in this one), run by the node-agent stand-in.
package com.elverel.tabadmin.nodeservices;

import com.elverel.tabadmin.nodeagent.NodeAgentContext;
import com.elverel.tabadmin.nodeagent.NodeService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.solr.common.util.JavaBinCodec;
import org.apache.solr.common.util.NamedList;

/**
 * The standalone search server on this node: its core-admin endpoint over HTTP on the node's address
 * ({@code /solr/admin/cores}, actions STATUS and CREATE, answers in javabin as the SolrJ client
 * reads them). Each core is a folder of {@link #coresDir} holding {@code core.properties}, its index
 * under {@code data/index}.
 */
public class SearchServerService implements NodeService {
    private static final String CORE_PROPERTIES = "core.properties";

    private Path m_cores;
    private HttpServer m_server;

    @Override
    public String getName() {
        return "searchserver";
    }

    @Override
    public Map<String, Integer> start(NodeAgentContext context) throws Exception {
        m_cores = coresDir(context.getDataDir());
        m_server = HttpServer.create(new InetSocketAddress(context.getAddress(), 0), 0);
        m_server.createContext("/solr/admin/cores", this::coreAdmin);
        m_server.start();
        return Map.of("primary", m_server.getAddress().getPort());
    }

    @Override
    public void close() {
        if (m_server != null) {
            m_server.stop(0);
        }
    }

    /**
     * @param dataDir the node's data folder
     * @return the folder of the search server's cores
     */
    public static Path coresDir(Path dataDir) {
        return dataDir.resolve("tabsvc").resolve("solr").resolve("data");
    }

    /**
     * @return the names of the cores in the folder, sorted
     */
    static List<String> cores(Path coresDir) throws IOException {
        if (!Files.isDirectory(coresDir)) {
            return List.of();
        }
        try (Stream<Path> folders = Files.list(coresDir)) {
            return folders.filter(folder -> Files.exists(folder.resolve(CORE_PROPERTIES)))
                    .map(folder -> folder.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    private void coreAdmin(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            String[] pair = param.split("=", 2);
            params.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length < 2 ? "" : URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        NamedList<Object> response = new NamedList<>();
        int code = 200;
        String name = params.getOrDefault("name", params.get("core"));
        String action = params.getOrDefault("action", "").toUpperCase();
        // Only STATUS and CREATE are handled; any other core admin action, such as RELOAD or
        // UNLOAD, gets a 400 error in this stub, whereas Solr's core admin API carries those
        // actions out.
        if (action.equals("STATUS")) {
            NamedList<Object> status = new NamedList<>();
            for (String core : cores(m_cores)) {
                if (name == null || name.equals(core)) {
                    // Each core's status holds only its name and folders here, while Solr's STATUS
                    // answer also reports the core's index details, such as its document count,
                    // and its start time and uptime.
                    NamedList<Object> coreStatus = new NamedList<>();
                    coreStatus.add("name", core);
                    coreStatus.add("instanceDir", m_cores.resolve(core).toString());
                    coreStatus.add("dataDir", m_cores.resolve(core).resolve("data").toString());
                    status.add(core, coreStatus);
                }
            }
            response.add("status", status);
        } else if (action.equals("CREATE") && name != null && !cores(m_cores).contains(name)) {
            Path core = Files.createDirectories(m_cores.resolve(name).resolve("data")).getParent();
            Files.writeString(core.resolve(CORE_PROPERTIES), "name=" + name + "\n");
            response.add("core", name);
        } else {
            code = 400;
            NamedList<Object> error = new NamedList<>();
            error.add("msg", action.equals("CREATE") ? "Core with name '" + name + "' already exists or is not given."
                    : "Unsupported core admin action: " + action);
            error.add("code", code);
            response.add("error", error);
        }
        NamedList<Object> header = new NamedList<>();
        header.add("status", code == 200 ? 0 : code);
        // QTime is always 0 in this stub, whereas Solr reports how many milliseconds the request
        // took.
        header.add("QTime", 0);
        response.add("responseHeader", header);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (JavaBinCodec codec = new JavaBinCodec()) {
            codec.marshal(response, body);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(code, body.size());
        try (OutputStream out = exchange.getResponseBody()) {
            body.writeTo(out);
        }
    }
}
