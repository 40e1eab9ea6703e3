package com.elverel.tabadmin.webapp.util;

import com.google.common.base.Strings;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.exceptions.RestException;

import java.nio.file.Paths;

import org.springframework.web.multipart.MultipartFile;

public class SpringControllerUtils
{
    /**
     * When files are uploaded via Spring, then the {@link MultipartFile#getOriginalFilename()} is computed from the submitted filename.
     * This depends on the browser vendor, e.g. IE submits a full path while Firefox only submits the filename,
     * some browsers fail to encoding unicode filenames.
     * This method cleans the filename up, and if it cannot clean the filename, then it throws a REST API exception.
     *
     * @param file the uploaded multipart file
     * @return the file name of the client file, without any client-side path
     */
    public static String validateAndGetMultipartFilename(MultipartFile file)
    {
        try
        {
            // Re-reads the bytes as UTF-8 because the container decoded the header as ISO-8859-1;
            // e.g. "é" arrives as two chars and becomes one again.
            String filename = new String(
                file.getOriginalFilename().getBytes("iso-8859-1"), "UTF-8"
            );
            // Sometimes the filename that is parsed by Spring seems to be just the whole file path,
            // so we need to parse the file name from that path.
            filename = Paths.get(filename).getFileName().toString();

            if (Strings.isNullOrEmpty(filename))
            {
                throw new RuntimeException("Parsed filename was null or empty.");
            }
            return filename;
        }
        catch (Exception e)
        {
            throw new RestException(
                RestApiErrorResponseCode.BAD_FILE_UPLOAD,
                "errors.bad_file_upload.summary",
                "errors.bad_file_upload.filename.detail",
                new Object[]{file.getOriginalFilename()}
            );
        }
    }
}
