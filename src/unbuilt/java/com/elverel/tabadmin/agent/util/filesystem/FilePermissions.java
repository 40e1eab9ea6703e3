/*
 * Picks a platform-specific permission implementation once, in the constructor, and forwards each
 * of the three operations to it with the arguments unchanged. Only Windows is handled: there the
 * implementation is WindowsFilePermissions, and on any other OS construction throws, so no
 * instance exists.
 */
package com.elverel.tabadmin.agent.util.filesystem;

import com.google.common.collect.ListMultimap;
import com.elverel.service.ServiceEnvironment;

import java.io.IOException;
import java.nio.file.attribute.AclEntry;

import org.apache.commons.lang.SystemUtils;
import org.springframework.stereotype.Component;

@Component
public class FilePermissions implements IFilePermissions
{
   /**
    * Set only in the constructor; every method call goes through it.
    */
   private final IFilePermissions m_implementation;

   public FilePermissions()
   {
      if (SystemUtils.IS_OS_WINDOWS) {
         m_implementation = new WindowsFilePermissions();
      } else {
         // Thrown from the constructor, so on a non-Windows host creating this component fails
         // rather than yielding an object that cannot apply permissions.
         throw new RuntimeException("Unable to apply file permissions on non-windows OS.");
      }
   }

   @Override
   public void applyFilePermissions(ServiceEnvironment service, String installationUsername, String runasUsername)
      throws IOException
   {
      m_implementation.applyFilePermissions(service, installationUsername, runasUsername);
   }

   @Override
   public ListMultimap<ServiceDirectoryType, AclEntry> getFilePermissions(ServiceEnvironment service,
      String installationUsername, String runasUsername)
      throws IOException
   {
      return m_implementation.getFilePermissions(service, installationUsername, runasUsername);
   }

   @Override
   public void restoreFilePermissions(ServiceEnvironment service,
      ListMultimap<ServiceDirectoryType, AclEntry> permissions, String installationUsername, String runasUsername)
      throws IOException
   {
      m_implementation.restoreFilePermissions(service, permissions, installationUsername, runasUsername);
   }

}
