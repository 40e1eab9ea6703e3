// Part of the node-service stand-ins (the repository of the application server is another program, not
// in this one): the sites of the repository, kept in a file of the node's data folder, which the
// site import/export, application server and search stand-ins read and change.
package com.elverel.tabadmin.nodeservices;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * The sites of the repository on this node: each with its id, URL namespace (the default site's is
 * empty), status and workbooks. A new store holds the default site.
 */
public final class SiteImportExportSites {
    private static final ObjectMapper s_mapper = new ObjectMapper();
    private static final Object s_lock = new Object();

    private final Path m_file;

    /**
     * @param dataDir the node's data folder
     */
    public SiteImportExportSites(Path dataDir) {
        m_file = dataDir.resolve("tabsvc").resolve("repository").resolve("sites.json");
    }

    /**
     * @return the sites, by id
     */
    public List<Site> list() {
        synchronized (s_lock) {
            if (!Files.exists(m_file)) {
                return new ArrayList<>(List.of(new Site(1, "", "active", List.of())));
            }
            try {
                return s_mapper.readValue(m_file.toFile(), new TypeReference<List<Site>>() { });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * @return the site of the URL namespace, if there is one
     */
    public Optional<Site> find(String urlNamespace) {
        return list().stream().filter(site -> site.m_urlNamespace.equals(urlNamespace)).findFirst();
    }

    /**
     * Changes a site.
     *
     * @return the site as it was
     * @throws IllegalArgumentException if there is no site of that URL namespace
     */
    public Site update(String urlNamespace, Consumer<Site> change) {
        synchronized (s_lock) {
            List<Site> sites = list();
            Site old = find(urlNamespace).orElse(null);
            Preconditions.checkArgument(old != null, "no site with URL namespace '%s'", urlNamespace);
            change.accept(sites.get(sites.indexOf(old)));
            try {
                Files.createDirectories(m_file.getParent());
                s_mapper.writeValue(m_file.toFile(), sites);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return old;
        }
    }

    /**
     * A site of the repository.
     */
    public static final class Site {
        @JsonProperty("id")
        int m_id;
        @JsonProperty("urlNamespace")
        String m_urlNamespace;
        @JsonProperty("status")
        String m_status;
        @JsonProperty("workbooks")
        List<String> m_workbooks;

        /** For JSON. */
        Site() {
        }

        Site(int id, String urlNamespace, String status, List<String> workbooks) {
            m_id = id;
            m_urlNamespace = urlNamespace;
            m_status = status;
            m_workbooks = workbooks;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Site && ((Site) other).m_id == m_id;
        }

        @Override
        public int hashCode() {
            return m_id;
        }
    }
}
