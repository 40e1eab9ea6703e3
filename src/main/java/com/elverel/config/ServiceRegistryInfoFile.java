package com.elverel.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.vallalor.service.discovery.ServiceInstanceInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * The file service_registry_info.json in the service discovery directory: a JSON array of all
 * service instances of the cluster, kept up to date while the topology changes.
 */
public class ServiceRegistryInfoFile {
    /** The file's name within its directory. */
    public static final String FILE_NAME = "service_registry_info.json";

    /**
     * One mapper serves every instance. It is never configured after construction, so concurrent
     * reads can share it.
     */
    private static final ObjectMapper s_mapper = new ObjectMapper();

    private final Path m_file;

    /**
     * @param directory the service discovery directory
     */
    public ServiceRegistryInfoFile(Path directory) {
        Preconditions.checkArgument(directory != null, "service discovery directory is null");
        m_file = directory.resolve(FILE_NAME);
    }

    /**
     * @return the service instances; empty when the file does not exist
     * @throws UncheckedIOException if the file cannot be read
     */
    public List<ServiceInstanceInfo> read() {
        // An absent file reads as an empty list, the same as a file holding "[]". A file removed
        // after this check fails in the read below instead.
        if (!Files.exists(m_file)) {
            return ImmutableList.of();
        }
        try {
            // Arrays.asList gives a fixed-size list backed by the array, so add and remove throw.
            return Arrays.asList(s_mapper.readValue(m_file.toFile(), ServiceInstanceInfo[].class));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + m_file, e);
        }
    }
}
