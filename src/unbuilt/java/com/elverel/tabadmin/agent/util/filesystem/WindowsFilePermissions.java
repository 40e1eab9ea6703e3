package com.elverel.tabadmin.agent.util.filesystem;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elverel.service.ServiceEnvironment;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsFilePermissions implements IFilePermissions
{
   private static final String FILEPATH = "WindowsFilePermissions.properties";
   private static Logger s_logger = LoggerFactory.getLogger(WindowsFilePermissions.class);

   /**
    * Returns permission mapping for each service directory type
    * This includes overriding the default user permissions based on the Install and RunAs user values
    *
    * returns ListMultimap<ServiceDirectoryType, AclEntry>
    */
   protected ListMultimap<ServiceDirectoryType, AclEntry> getAclPermissions(String installationUsername,
      String runasUsername) throws IOException
   {
      // Load permissions mapping from the properties file
      FilePermissionsReader permissionsReader = new FilePermissionsReader();
      // The properties file names account types, not principals; they are bound to real users in
      // the conversion step below.
      ListMultimap<ServiceDirectoryType, UserPermissions> permissions =
         permissionsReader.readFilePermissions(FILEPATH);

      // Set-up the permissions as AclEntry objects with valid UserPrincipal values (including Installation and RunAs users)
      return convertToAclPermissions(permissions, installationUsername, runasUsername);
   }

   /**
    * Applies permissions to files and directories associated with the service environment
    * This associates some or all of the service environment's Directories to Users (including the Installation and the RunAs
    * users) and assigning them specified file system permissions
    */
   @Override
   public void applyFilePermissions(ServiceEnvironment service, String installationUsername, String runasUsername)
      throws IOException
   {
      s_logger.debug("Start: applyFilePermissions for Service: " + service.getName());

      ListMultimap<ServiceDirectoryType, AclEntry> aclPermissions =
         getAclPermissions(installationUsername, runasUsername);

      // Apply grants as ALLOW entries merged into each directory's existing ACL rather than
      // replacing it.
      setServiceEnvironmentPermissions(aclPermissions, service, AclEntryType.ALLOW);

      s_logger.debug("End: applyFilePermissions for Service: " + service.getName());
   }

   /*
    * (non-Javadoc)
    * @see com.elverel.tabadmin.agent.util.filesystem.IFilePermissions#restoreFilePermissions(com.elverel.service.ServiceEnvironment, com.google.common.collect.ListMultimap, java.lang.String, java.lang.String)
    */
   @Override
   public void restoreFilePermissions(ServiceEnvironment service,
      ListMultimap<ServiceDirectoryType, AclEntry> permissions, String installationUsername, String runasUsername)
      throws IOException
   {
      Map<AccountType, UserPrincipal> userPrincipals =
         getUserPrincipals(installationUsername, runasUsername);

      // Every existing entry for the installation or run-as user is dropped and replaced by the
      // saved entries; other principals' entries are kept.
      final Set<UserPrincipal> usersToOverwrite = Sets.newHashSet(userPrincipals.values());

      ListMultimap<ServiceDirectoryType, AclEntry> directoriesToRestore =
         getAclPermissions(installationUsername, runasUsername);

      // Every directory type that apply would modify is restored, as well as those in the saved
      // map; a directory type with no saved entries loses all entries of both users.
      for (ServiceDirectoryType directoryType : Sets.union(directoriesToRestore.keySet(), permissions.keySet())) {
         Path directory = getPath(service, directoryType);
         setServiceDirectoryPermissions(directory, permissions.get(directoryType), usersToOverwrite);
      }
   }

   /*
    * (non-Javadoc)
    * @see com.elverel.tabadmin.agent.util.filesystem.IFilePermissions#getFilePermissions(com.elverel.service.ServiceEnvironment, java.lang.String, java.lang.String)
    */
   @Override
   public ListMultimap<ServiceDirectoryType, AclEntry> getFilePermissions(ServiceEnvironment service,
      String installationUsername, String runasUsername)
      throws IOException
   {
      // This is used only for its key set, so exactly the directories that apply would modify are
      // captured.
      ListMultimap<ServiceDirectoryType, AclEntry> permissionsToRead =
         getAclPermissions(installationUsername, runasUsername);

      Map<AccountType, UserPrincipal> userPrincipals =
         getUserPrincipals(installationUsername, runasUsername);

      final Set<UserPrincipal> usersToRead = Sets.newHashSet(userPrincipals.values());

      ListMultimap<ServiceDirectoryType, AclEntry> permissions = ArrayListMultimap.create();
      for (ServiceDirectoryType directoryType : permissionsToRead.keySet()) {
         Path directory = getPath(service, directoryType);

         List<AclEntry> filePermissionsForDirectory =
            getFilePermissionsForDirectory(directory, usersToRead);

         // A directory with no entries for either user still adds nothing; restore still visits
         // it, because it also covers every directory that apply would modify.
         permissions.putAll(directoryType, filePermissionsForDirectory);
      }

      return permissions;
   }

   /**
    * enumerateAssociatedUserPrincipals
    * Uses a list of AclEntry objects to collect the UserPrincipal values associated with the permissions in the list
    */
   protected Set<UserPrincipal> enumerateAssociatedUserPrincipals(List<AclEntry> aclEntries)
   {
      Set<UserPrincipal> userPrincipals = Sets.newHashSet();
      for (AclEntry entry : aclEntries) {
         userPrincipals.add(entry.principal());
      }

      return userPrincipals;
   }

   /**
    * Entries come back in ACL order, which restore relies on when writing them back.
    */
   protected List<AclEntry> getFilePermissionsForDirectory(Path directory, Set<UserPrincipal> usersToRead)
      throws IOException
   {

      AclFileAttributeView aclAttr = Files.getFileAttributeView(directory, AclFileAttributeView.class);

      List<AclEntry> relevantUserEntries = new ArrayList<AclEntry>();
      for (AclEntry entry : aclAttr.getAcl()) {
         if (usersToRead.contains(entry.principal())) {
            relevantUserEntries.add(entry);
         }
      }

      return relevantUserEntries;
   }

   /** setServiceDirectoryPermissions
    *  Applies a list of AclEntry instances to a given directory.
    *  These are the discrete permissions we want to set for each user in the list
    *  Existing entries of the users to overwrite are replaced by the given list.
    */
   protected void setServiceDirectoryPermissions(Path directory, List<AclEntry> permissions,
      Set<UserPrincipal> usersToOverwrite)
      throws IOException
   {
      // Get the permission entry for the directory
      AclFileAttributeView aclFileAttributeView =
         Files.getFileAttributeView(directory, AclFileAttributeView.class);

      // Entries of other principals keep their relative order but end up after the restored DENY
      // entries and before the restored ALLOW entries.
      List<AclEntry> resultAclEntryList = new ArrayList<AclEntry>();

      // Copy over existing ACLs that belong to principals that aren't specified in the permissions list
      for (AclEntry entry : aclFileAttributeView.getAcl()) {
         if (!usersToOverwrite.contains(entry.principal())) {
            resultAclEntryList.add(entry);
         }
      }

      List<AclEntry> deniedEntries = new ArrayList<AclEntry>();
      List<AclEntry> otherEntries = new ArrayList<AclEntry>();

      for (AclEntry entry : permissions) {
         if (entry.type() == AclEntryType.DENY) {
            deniedEntries.add(entry);
         } else {
            otherEntries.add(entry);
         }
      }

      //We need to do this because Windows requires DENY entries be placed in front of ALLOW entries, as permissions are additive
      resultAclEntryList.addAll(otherEntries);
      // Inserting at index 0 puts the DENY block ahead of both the restored ALLOW entries and all
      // preserved entries.
      resultAclEntryList.addAll(0, deniedEntries);

      // Change the permission entry for the directory
      aclFileAttributeView.setAcl(resultAclEntryList);
   }

   /**
    * Converts a ListMultimap<ServiceDirectoryType, UserPermissions> into a ListMultimap<ServiceDirectoryType, AclEntry>
    * This converter is required because the permissions resource file contains account types instead of user principals
    */
   protected ListMultimap<ServiceDirectoryType, AclEntry> convertToAclPermissions(
      ListMultimap<ServiceDirectoryType, UserPermissions> permissions, String installationUsername,
      String runasUsername)
      throws IOException
   {
      ListMultimap<ServiceDirectoryType, AclEntry> aclPermissions = ArrayListMultimap.create();
      Map<AccountType, UserPrincipal> userPrincipalMap =
         getUserPrincipals(installationUsername, runasUsername);

      for (ServiceDirectoryType serviceDirectoryType : permissions.keySet()) {
         List<UserPermissions> userPermissionsList = permissions.get(serviceDirectoryType);

         for (UserPermissions currentUserPermissions : userPermissionsList) {
            switch (currentUserPermissions.getAccountType()) {
               case INSTALLATION_USER:
                  // When both usernames resolve to the same principal, the installation entry is
                  // dropped in favour of the run-as entry, unless it is the only entry for that
                  // directory. This avoids two entries for one principal.
                  if (userPrincipalMap.get(AccountType.INSTALLATION_USER)
                     .equals(userPrincipalMap.get(AccountType.RUNAS_USER))
                     && userPermissionsList.size() != 1) {
                     //Skip the INSTALLATION_USER entry and allow the RUNAS_USER entry to be added
                     continue;
                  }
                  // A missing RUNAS row for that directory would leave the principal with no
                  // entry.
                  aclPermissions.put(
                     serviceDirectoryType,
                     buildAclEntryForUser(userPrincipalMap.get(AccountType.INSTALLATION_USER),
                        currentUserPermissions));
                  break;
               case RUNAS_USER:
                  aclPermissions.put(serviceDirectoryType,
                     buildAclEntryForUser(userPrincipalMap.get(AccountType.RUNAS_USER),
                        currentUserPermissions));
                  break;
            }
         }
      }

      return aclPermissions;
   }

   /** Obtain the user principal values that correspond to the specified Install and RunAs username values */
   protected Map<AccountType, UserPrincipal> getUserPrincipals(String installationUsername,
      String runasUsername)
      throws IOException
   {
      FileSystem fileSystem = FileSystems.getDefault();
      UserPrincipalLookupService upls = fileSystem.getUserPrincipalLookupService();
      // Lookup throws if a name cannot be resolved (UserPrincipalNotFoundException is an
      // IOException), so every caller fails before any ACL is changed.
      UserPrincipal installationUser = upls.lookupPrincipalByName(installationUsername);
      UserPrincipal runAsUser = upls.lookupPrincipalByName(runasUsername);

      final Map<AccountType, UserPrincipal> userPrincipalMap = Maps.newHashMap();
      userPrincipalMap.put(AccountType.INSTALLATION_USER, installationUser);
      userPrincipalMap.put(AccountType.RUNAS_USER, runAsUser);
      return userPrincipalMap;
   }

   /**
    * getInstallationUser
    * Generates a windows fully qualified installation username -- Domain\User
    * uses the System.getenv to retrieve the name from environment variables USERDOMAIN, and USERNAME or USER
    * if they are set
    */
   protected String getInstallationUser()
   {
      String domain = System.getenv("USERDOMAIN");
      String user = System.getenv("USERNAME");
      if (user == null) {
         user = System.getenv("USER");
      }

      if (domain != null) {
         // For example USERDOMAIN "CORP" and USERNAME "svc" give "CORP\svc". If both USERNAME and
         // USER are unset, the result is "CORP\null".
         user = domain + '\\' + user;
      }

      return user;
   }

   protected AclEntry buildAclEntryForUser(UserPrincipal principal, UserPermissions userPermissions)
   {
      AclEntry.Builder builder = AclEntry.newBuilder();
      builder.setPrincipal(principal);
      // The entries built here are always ALLOW; nothing read from the properties file can produce
      // a DENY entry.
      builder.setType(AclEntryType.ALLOW);

      // Configure the AclEntry to allow the permissions specified for the current user
      EnumSet<AclEntryPermission> aclEntryPermissions =
         EnumSet.noneOf(AclEntryPermission.class);
      for (String aclEntryPermission : userPermissions.getPermissions()) {
         // Names must match AclEntryPermission constants exactly, apart from surrounding
         // whitespace; an unknown name throws IllegalArgumentException.
         aclEntryPermissions.add(AclEntryPermission.valueOf(aclEntryPermission.trim()));
      }

      builder.setPermissions(aclEntryPermissions);

      // Configure the AclEntry inheritance flags
      EnumSet<AclEntryFlag> aclEntryFlags = EnumSet.noneOf(AclEntryFlag.class);

      for (String aclEntryFlag : userPermissions.getFlags()) {
         // Flag names follow the same rule as permissions above: whitespace is trimmed and an
         // unknown name throws.
         aclEntryFlags.add(AclEntryFlag.valueOf(aclEntryFlag.trim()));
      }

      builder.setFlags(aclEntryFlags);

      return builder.build();
   }

   protected void setServiceEnvironmentPermissions(ListMultimap<ServiceDirectoryType, AclEntry> permissions,
      ServiceEnvironment service, AclEntryType aclEntryType)
      throws IOException
   {
      for (ServiceDirectoryType directoryType : permissions.keySet()) {
         Path directory = getPath(service, directoryType);
         // Directory types are handled independently, so a failure partway leaves earlier
         // directories already changed.
         setServiceDirectoryPermissions(directory, directoryType, permissions.get(directoryType), aclEntryType);
      }
   }

   /**
    * Applies a list of AclEntry instances to a given directory.
    * Entries for principals without existing entries on the directory are appended as they are.
    * For principals that already have entries, the new permissions are merged with the existing entries
    * of the same type, and removed from existing entries of the other type.
    */
   protected void setServiceDirectoryPermissions(Path directory, ServiceDirectoryType directoryType,
      List<AclEntry> entriesForDirectory, AclEntryType aclEntryType)
      throws IOException
   {
      // Get the permission entry for the directory
      AclFileAttributeView aclAttr = Files.getFileAttributeView(directory, AclFileAttributeView.class);

      // Group the existing ALLOW and DENY entries by principal
      ListMultimap<UserPrincipal, AclEntry> groupedAclEntries = ArrayListMultimap.create();
      // Entry types other than ALLOW and DENY (audit, alarm) are not grouped, so the merge below
      // neither sees nor alters them.
      for (AclEntry entry : aclAttr.getAcl()) {
         UserPrincipal principal = entry.principal();
         if (entry.type() == AclEntryType.ALLOW) {
            groupedAclEntries.put(principal, entry);
         } else if (entry.type() == AclEntryType.DENY) {
            groupedAclEntries.put(principal, entry);
         }
      }

      // A second getAcl call gives a separate list, which is edited and written back. The grouped
      // entries are used only to find existing entries by principal.
      List<AclEntry> aclEntryList = aclAttr.getAcl();

      /// Find the intersection of the specified entries for this directory,
      /// and the entries that are already present on the directory
      // If the entry exists on the directory, we will need to modify the current permissions on that entry
      List<AclEntry> directoryEntriesForRelevantUsers = Lists.newArrayList();
      for (AclEntry entry : entriesForDirectory) {
         if (groupedAclEntries.containsKey(entry.principal())) {
            directoryEntriesForRelevantUsers.add(entry);
         } else {
            // Principals with no ALLOW or DENY entry yet get the new entry appended unchanged.
            aclEntryList.add(entry);
         }
      }

      for (AclEntry entry : directoryEntriesForRelevantUsers) {
         UserPrincipal currentPrincipal = entry.principal();

         // If entriesForDirectory holds two entries for one principal, the second merge reads the
         // original grouped entries again, so the entry built by the first merge is not folded in
         // and both are added.
         s_logger.info("Granting permissions for UserPrincipal: {} on Service Directory: {}", currentPrincipal,
            directory);
         s_logger.debug("Granting permissions: {} on Service Directory: {} ({})",
            entry, directory, directory.toString());

         // The principal's existing ACL entries are merged with the new entry
         List<AclEntry> existingPrincipalEntries = groupedAclEntries.get(currentPrincipal);

         AclEntry.Builder aclBuilder = AclEntry.newBuilder();
         aclBuilder.setType(aclEntryType);
         aclBuilder.setPrincipal(currentPrincipal);

         EnumSet<AclEntryPermission> aclEntryPermissions =
            EnumSet.noneOf(AclEntryPermission.class);
         aclEntryPermissions.addAll(entry.permissions());

         EnumSet<AclEntryFlag> aclEntryFlags = EnumSet.noneOf(AclEntryFlag.class);
         aclEntryFlags.addAll(entry.flags());

         // This must run before the builder is filled, because it adds the old permissions and
         // flags of the same type into these sets.
         mergeExistingAclEntries(existingPrincipalEntries, aclEntryList, aclEntryPermissions, aclEntryFlags, aclEntryType);

         aclBuilder.setFlags(aclEntryFlags);
         aclBuilder.setPermissions(aclEntryPermissions);

         // The merged entry is appended at the end of the list, after any DENY entries that remain
         // for other principals.
         aclEntryList.add(aclBuilder.build());
      }

      aclAttr.setAcl(aclEntryList);
   }

   protected void mergeExistingAclEntries(
      List<AclEntry> existingPrincipalEntries,
      List<AclEntry> resultAclEntryList,
      EnumSet<AclEntryPermission> resultAclEntryPermissions,
      EnumSet<AclEntryFlag> resultAclEntryFlags,
      AclEntryType aclEntryType)
   {
      for (AclEntry existingEntry : existingPrincipalEntries) {
         // Entries of the same type are folded into the new entry and the old versions removed
         if (existingEntry.type() == aclEntryType) {
            // For example, an existing ALLOW of READ_DATA merged with a new ALLOW of WRITE_DATA
            // gives one ALLOW entry with both.
            resultAclEntryPermissions.addAll(existingEntry.permissions());
            resultAclEntryFlags.addAll(existingEntry.flags());
            // Removal uses AclEntry equality, so duplicate equal entries are removed one per
            // matching existing entry.
            resultAclEntryList.remove(existingEntry);
         } else {
            // ALLOW/DENY Entries should be mutually exclusive. Entries of the other type lose the permissions
            // that the new entry grants.
            Set<AclEntryPermission> differenceInExisting =
               Sets.difference(existingEntry.permissions(), resultAclEntryPermissions);

            // The opposite-type entry is rewritten only if it overlaps the new permissions. For
            // example, DENY {READ_DATA, WRITE_DATA} against a new ALLOW {READ_DATA} becomes DENY
            // {WRITE_DATA}. A fully overlapped entry is kept with an empty permission set, not
            // removed.
            if (differenceInExisting.size() < existingEntry.permissions().size()) {
               AclEntry newEntry = copyAclEntryWithUpdatedPermissions(existingEntry, differenceInExisting);
               int existingIndex = resultAclEntryList.indexOf(existingEntry);
               // The reduced entry takes the original entry's position in the list.
               if (existingIndex >= 0) {
                  resultAclEntryList.set(existingIndex, newEntry);
               } else {
                  resultAclEntryList.add(newEntry);
               }
            }
         }
      }
   }

   protected AclEntry copyAclEntryWithUpdatedPermissions(AclEntry source, Set<AclEntryPermission> permissions)
   {
      // Build a new entry
      AclEntry.Builder aclBuilder = AclEntry.newBuilder();
      aclBuilder.setType(source.type());
      aclBuilder.setPrincipal(source.principal());

      EnumSet<AclEntryPermission> aclEntryPermissions =
         EnumSet.noneOf(AclEntryPermission.class);
      aclEntryPermissions.addAll(permissions);

      aclBuilder.setPermissions(aclEntryPermissions);
      // Flags are copied as they are, so inheritance behaviour matches the source entry.
      aclBuilder.setFlags(source.flags());
      return aclBuilder.build();
   }

   protected Path getPath(ServiceEnvironment service, ServiceDirectoryType directory)
   {
      switch (directory) {
         case APP:
            return service.getServiceDir();
         case CACHE:
            return service.getCacheDir();
         case CONFIGURATION:
            return service.getConfigDir();
         case CRASH_DUMP:
            return service.getCrashDumpDir();
         case DATA:
            return service.getDataDir();
         case LOG:
            return service.getLogDir();
         case TEMP:
            return service.getTempDir();
      }
      // This is reached only for an enum constant added without a case here.
      throw new IllegalArgumentException("Unknown Directory: " + directory.toString());
   }
}
