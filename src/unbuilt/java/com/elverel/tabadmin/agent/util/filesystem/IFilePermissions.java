/*
 * Operations for applying, reading and restoring ACL entries on a service environment's
 * directories for an installation user and a run-as user.
 */
package com.elverel.tabadmin.agent.util.filesystem;

import com.google.common.collect.ListMultimap;
import com.elverel.service.ServiceEnvironment;

import java.io.IOException;
import java.nio.file.attribute.AclEntry;

public interface IFilePermissions
{
   void applyFilePermissions(ServiceEnvironment service, String installationUsername, String runasUsername)
      throws IOException;

   /**
    * The returned map, keyed by directory type, has the shape that restoreFilePermissions takes
    * back as its permissions argument.
    */
   ListMultimap<ServiceDirectoryType, AclEntry> getFilePermissions(ServiceEnvironment service,
      String installationUsername, String runasUsername) throws IOException;

   void restoreFilePermissions(ServiceEnvironment service,
      ListMultimap<ServiceDirectoryType, AclEntry> permissions, String installationUsername, String runasUsername)
      throws IOException;

}
