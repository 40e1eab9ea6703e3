package com.elverel.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.service.discovery.ServiceRegistrationInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The file, as JSON, in which a service instance keeps its own registration info.
 */
public class ServiceRegistrationInfoFile {
    /** The file's name within its directory. */
    public static final String FILE_NAME = "service_registration_info.json";

    private static final ObjectMapper s_mapper = new ObjectMapper();

    private final Path m_file;

    /**
     * @param directory the directory holding the file
     */
    public ServiceRegistrationInfoFile(String directory) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(directory), "registration directory is empty");
        // The path is fixed at construction; the directory need not exist yet.
        m_file = Paths.get(directory, FILE_NAME);
    }

    /**
     * @return the registration info, or null when the file does not exist
     * @throws UncheckedIOException if the file cannot be read
     */
    public ServiceRegistrationInfo read() {
        // A missing file means nothing is registered yet, not an error.
        if (!Files.exists(m_file)) {
            return null;
        }
        try {
            return s_mapper.readValue(m_file.toFile(), ServiceRegistrationInfo.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + m_file, e);
        }
    }

    /**
     * Writes the registration info, replacing the file at once.
     *
     * @throws UncheckedIOException if the file cannot be written
     */
    public void write(ServiceRegistrationInfo info) {
        try {
            // Creates the directory on the first write.
            Files.createDirectories(m_file.getParent());
            // The temp file sits in the same directory, so the move below is a rename within one
            // file system, which ATOMIC_MOVE needs.
            Path temp = Files.createTempFile(m_file.getParent(), FILE_NAME, ".tmp");
            s_mapper.writeValue(temp.toFile(), info);
            // Readers see either the old file or the new one, never a partly written file.
            Files.move(temp, m_file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + m_file, e);
        }
    }
}
