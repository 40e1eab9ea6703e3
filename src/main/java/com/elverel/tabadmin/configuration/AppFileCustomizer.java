package com.elverel.tabadmin.configuration;

import java.nio.file.Path;

/**
 * A placeholder file to write: where its template is read from, where the result goes, and how
 * each template line is filled in.
 */
public interface AppFileCustomizer
{
    /** @return the template file to read */
    Path sourceFilePath();

    /** @return the file to write */
    Path targetFilePath();

    /**
     * @param line one line of the template
     * @return the line with its placeholders replaced
     */
    String replace(String line);
}
