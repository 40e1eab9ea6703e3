/*
 * Grants Windows file-system rights on a service's directories through native TabSec calls. The
 * targets are a run-as account and a fixed set of system accounts. Known account names become
 * SIDs, and all other names are passed by name, with a leading ".\" replaced by the local host
 * name. Each change runs inside FileLockedClosure on a "permissions.lock" file, placed in the
 * directory itself or in the parent of a file. applyAndReturnUndo first snapshots the run-as
 * user's ACL entries, then applies the rights, and returns a Runnable that runs the restore step
 * with that snapshot.
 */
package com.elverel.tabadmin.security.windows.filesystem;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;
import com.vallalor.utils.net.NetworkAddressProvider;
import com.elverel.service.IServiceEnvironment;
import com.elverel.service.ServiceDirectoryType;
import com.elverel.tabadmin.security.FileLockedClosure;
import com.elverel.tabadmin.security.IFilePermissions;
import com.elverel.tabadmin.security.PermissionsException;
import com.elverel.tabutil.dll.TabSec;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@SuppressFBWarnings(
        value = {"LO_INCORRECT_NUMBER_OF_ANCHOR_PARAMETERS", "SLF4J_PLACE_HOLDER_MISMATCH"},
        justification = "TFS 1187605, 1187637")
public class WindowsFilePermissions implements IFilePermissions {

    private static org.slf4j.Logger s_logger = LoggerFactory.getLogger(WindowsFilePermissions.class);

    // Well-known SIDs for built-in users and groups
    private static final Map<String, String> SYSTEM_SIDS =
            new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    // These SIDs are added to every grant set whatever the run-as user is. After
    // applyFilePermissionsForPath resets a directory, these three accounts are granted full
    // control again.
    private static final Set<String> REQUIRED_SYSTEM_SIDS =
            new HashSet<String>();

    private static final String NETWORK_SERVICE_ACCOUNT = "NT Authority\\NetworkService";

    static {
        // The map ignores case, so "nt authority\system" and "NT Authority\System" find the same
        // SID.
        SYSTEM_SIDS.put(".\\LocalSystem", "S-1-5-18");
        SYSTEM_SIDS.put("NT Authority\\System", "S-1-5-18");
        SYSTEM_SIDS.put("NT Authority\\LocalService", "S-1-5-19");
        SYSTEM_SIDS.put(NETWORK_SERVICE_ACCOUNT, "S-1-5-20");
        SYSTEM_SIDS.put("BUILTIN\\Administrators", "S-1-5-32-544");
        SYSTEM_SIDS.put("BUILTIN\\Users", "S-1-5-32-545");
        SYSTEM_SIDS.put("CREATOR OWNER", "S-1-3-0");

        REQUIRED_SYSTEM_SIDS.add("S-1-5-18");
        REQUIRED_SYSTEM_SIDS.add("S-1-5-32-544");
        REQUIRED_SYSTEM_SIDS.add("S-1-3-0");
    }

    // Takes one lock per service directory, inside that directory, and handles the directories one
    // at a time in sorted order. A failure stops the loop, and directories handled before it stay
    // changed.
    public void applyFilePermissions(IServiceEnvironment service, String runasUsername) throws IOException {
        Set<String> sids = new HashSet<>();
        Set<String> userNames = new HashSet<>();
        populateUserNamesAndSids(sids, userNames, runasUsername);
        Collection<Path> serviceDirs = getDirectoryPathsToUpdatePerms(service);

        for (Path serviceDir : serviceDirs) {
            FileLockedClosure.apply(
                    serviceDir.resolve("permissions.lock"),
                    () -> {
                        try {
                            applyFilePermissionsForPath(serviceDir, sids, userNames, runasUsername);
                        } catch (IOException e) {
                            // The lambda cannot declare IOException, so sneakyThrow rethrows it
                            // unwrapped and the caller can receive the declared IOException.
                            throw sneakyThrow(e);
                        }
                    }
            );
        }
    }

    /**
     * Applies the run-as user permissions to each of the given paths while holding
     * a single lock in the given lock directory.
     */
    public void applyFilePermissions(Collection<Path> paths, Path lockDir, String runasUsername) throws IOException {
        Set<String> sids = new HashSet<>();
        Set<String> userNames = new HashSet<>();
        populateUserNamesAndSids(sids, userNames, runasUsername);

        // All paths share this one lock, and the first path that fails skips the paths after it.
        FileLockedClosure.apply(
                lockDir.resolve("permissions.lock"),
                () -> {
                    try {
                        for (Path path : paths) {
                            applyFilePermissionsForPath(path, sids, userNames, runasUsername);
                        }
                    } catch (IOException e) {
                        throw sneakyThrow(e);
                    }
                }
        );
    }

    // Example: ".\LocalSystem" matches the map and adds its SID. ".\svc" does not match, so it
    // goes into userNames as "<host>\svc". Either way, the three required SIDs are added at the
    // end.
    private void populateUserNamesAndSids(Set<String> sids, Set<String> userNames, String runasUsername) {
        // Well-known accounts are handled by their SIDs, all others by name.
        for (String systemName: Arrays.asList(runasUsername)) {
            // The list holds only runasUsername, so this loop runs once. A null or empty name adds
            // nothing, which leaves just the required SIDs.
            if(Strings.isNullOrEmpty(systemName)){
                continue;
            }

            String sid = SYSTEM_SIDS.get(systemName);
            if (sid != null) {
                sids.add(sid);
            } else {
                if (systemName != null) {
                    systemName = subLocalHostNameIfNecessary(systemName);
                    userNames.add(systemName);
                }
            }
        }

        // The set of required system SIDs needs to be added to the SIDs
        // we grant.
        sids.addAll(REQUIRED_SYSTEM_SIDS);
    }

    // Example: if the provider returns "build01.corp.example" and the username is ".\svc", the
    // host is cut at the first dot to "build01". substring(1) keeps the backslash, so the result
    // is "build01\svc". Names without the ".\" prefix are returned unchanged.
    private String subLocalHostNameIfNecessary(String username) {
        if (username.startsWith(".\\")) {
            // We need to substitute the local host name in.
            NetworkAddressProvider provider = new NetworkAddressProvider();
            String hostname = provider.getLocalMachineAddress();

            // Determine if it is already a fully qualified domain name (FQDN)
            int index = hostname.indexOf('.');
            if (index > -1) {
                // Drop the ending if we found a '.' in it.
                hostname = hostname.substring(0, index);
            }
            // reformat as <hostname>\<name>
            username = String.format("%s%s", hostname, username.substring(1));
        }
        return username;
    }

    // The directory is skipped only when the native check reports that the user already has
    // explicit full control. If the name is null or empty, or the check throws, hasPermissions
    // stays false and the directory is reset and granted again.
    private void applyFilePermissionsForPath(Path path, Set<String> sids, Set<String> userNames, String runasUsername) throws IOException {
        boolean hasPermissions = false;
        try {
            if (Strings.isNullOrEmpty(runasUsername)) {
                s_logger.debug("runas '{}' user is null or empty.", runasUsername);
            } else {
                s_logger.debug("HasExplicitFullPermissionsForUser(path {}, runas {})", path.toString(), runasUsername);
                hasPermissions = TabSec.HasExplicitFullPermissionsForUser(path.toString(), runasUsername);
            }
        } catch (com.elverel.tabutil.dll.Exception e) {
            s_logger.warn("Error calling HasExplicitFullPermissionsForUser with message {}.  Will attempt to apply permissions", e.getMessage());
        }
        if (hasPermissions) {
            s_logger.info("Directory {} already has permissions for user {}. Skipping update.", path, runasUsername);
        } else {
            // The reset comes first so the grants land on the reset ACL. resetPermissions only
            // logs a native failure, so the grants still run. A failed grant throws
            // PermissionsException and skips the grants after it.
            resetPermissions(path);
            grantUserNamesFullPermissions(userNames, path);
            grantSidsFullPermissions(sids, path);
        }
    }

    /**
     * Grant NetworkService full control on the given directories.
     */
    public void grantNetworkServiceFullPermissions(Set<Path> directories) {
        String sid = SYSTEM_SIDS.get(NETWORK_SERVICE_ACCOUNT);
        Set<String> sids = new HashSet<String>();
        sids.add(sid);
        // Sorting fixes the processing order. Each directory is locked through its own
        // permissions.lock and is granted only the NetworkService SID.
        Collection<Path> sortedDirs = directories.stream().sorted().collect(Collectors.toList());

        for (Path dir : sortedDirs) {
            FileLockedClosure.apply(dir.resolve("permissions.lock"), () -> grantSidsFullPermissions(sids, dir));
        }
    }

    /**
     * Grants the NetworkService account read/execute privileges on the given directories.
     */
    public void grantNetworkServiceReadExecute(Set<Path> directories) {
        String sid = SYSTEM_SIDS.get(NETWORK_SERVICE_ACCOUNT);
        Set<String> sids = new HashSet<String>();
        sids.add(sid);
        Collection<Path> sortedDirs = directories.stream().sorted().collect(Collectors.toList());
        for (Path dir : sortedDirs) {
            FileLockedClosure.apply(dir.resolve("permissions.lock"), () -> grantSidsReadExecute(sids, dir));
        }
    }

    /**
     * Reduce permissions to read/execute on each of the given paths.
     *
     * @param paths Set of paths to reduce permissions on
     */
    public void reducePermissionsToReadExecute(Set<Path> paths) {
        // A real directory holds its own lock, while a file or symbolic link is locked through its
        // parent's permissions.lock. Paths handled before a failing one keep their reduced rights.
        for (Path path: paths) {
            Path lockDirectory = getLockDirectory(path);
            FileLockedClosure.apply(lockDirectory.resolve("permissions.lock"), () -> {
                    try {
                        s_logger.info("Reducing permissions to read/execute on {}", path);
                        TabSec.ReducePermissionsToReadExecute(path.toString());
                    } catch (com.elverel.tabutil.dll.Exception e) {
                        s_logger.debug("Failed to reduce permissions on {}", path);
                        throw PermissionsException.builder(PermissionsException.Code.APPLY_FILE_PERMISSIONS_ERROR, e).build();
                    }
                }
            );
        }
    }

    /**
     * Resets the rights on each service directory, then reduces its permissions to read/execute.
     *
     * @param serviceDirectoryPaths Set of paths to secure
     */
    public void secureServiceDirectory(Set<Path> serviceDirectoryPaths) {
        // Every path is reset first, outside any permissions.lock, and only then reduced, each
        // under its own lock. An exception from ResetRights is not caught here, so it ends the
        // call before any reduction.
        for (Path path : serviceDirectoryPaths) {
            TabSec.ResetRights(path.toString());
        }
        reducePermissionsToReadExecute(serviceDirectoryPaths);
    }

    public void setNetworkServiceReadExecute(Set<Path> paths) {
        // The SID is looked up once and used for every path. Lock placement follows
        // getLockDirectory, so the paths may be files as well as directories.
        String sid = SYSTEM_SIDS.get(NETWORK_SERVICE_ACCOUNT);
        for (Path path: paths) {
            Path lockDirectory = getLockDirectory(path);
            FileLockedClosure.apply(lockDirectory.resolve("permissions.lock"), () -> {
                try {
                    s_logger.info("Setting NetworkService permissions to read/execute on {}", path);
                    TabSec.SetSidReadExecute(sid, path.toString());
                } catch (com.elverel.tabutil.dll.Exception e) {
                    s_logger.debug("Failed to set permissions on {}", path);
                    throw PermissionsException.builder(PermissionsException.Code.APPLY_FILE_PERMISSIONS_ERROR, e).build();
                }
            });
        }
    }

    protected void restoreFilePermissions(IServiceEnvironment service, ListMultimap<ServiceDirectoryType, AclEntry> permissions, String runasUsername) throws IOException {
        applyFilePermissions(service, runasUsername);
    }

    // Builds a snapshot keyed by directory type, keeping for each ServiceDirectoryType only the
    // ACL entries whose principal is the run-as user. With a null or empty name the filter set is
    // empty, so the result is empty. A name the system cannot resolve makes lookupPrincipalByName
    // throw an IOException.
    ListMultimap<ServiceDirectoryType, AclEntry> getFilePermissions(IServiceEnvironment service, String runasUsername) throws IOException {
        Optional<UserPrincipal> runasUserPrincipal = getPrincipalForUser(runasUsername);
        Set<UserPrincipal> usersToRead = runasUserPrincipal.isPresent()
                ? Sets.newHashSet(runasUserPrincipal.get())
                : Collections.emptySet();
        ListMultimap<ServiceDirectoryType, AclEntry> result = ArrayListMultimap.create();
        for (ServiceDirectoryType directoryType : ServiceDirectoryType.values()) {
            Path directory = directoryType.getDirectoryPath(service);
            List<AclEntry> filePermissionsForDirectory = getFilePermissionsForDirectory(directory, usersToRead);
            result.putAll(directoryType, filePermissionsForDirectory);
        }

        return result;
    }

    // A read failure is wrapped as READ_FILE_PERMISSIONS_ERROR. Because applyAndReturnUndo reads
    // before it applies, this failure comes before any directory is changed.
    ListMultimap<ServiceDirectoryType, AclEntry> tryToGetFilePermissions(IServiceEnvironment environment, String runAsUserName) {
        ListMultimap<ServiceDirectoryType, AclEntry> originalFilePermissions;
        try {
            originalFilePermissions = getFilePermissions(environment, runAsUserName);
        } catch (IOException e) {
            String error = String.format("Failed to read file permissions on %s for run-as user, %s", environment, runAsUserName);
            s_logger.error(error, e);
            throw PermissionsException.builder(PermissionsException.Code.READ_FILE_PERMISSIONS_ERROR, e).withUserName(runAsUserName).build();
        }
        return originalFilePermissions;
    }

    void tryToApplyFilePermissions(IServiceEnvironment environment, String userName) {
        try {
            // Only IOException is wrapped here. A PermissionsException from a grant passes through
            // as is, and in both cases the success message is skipped.
            applyFilePermissions(environment, userName);
        } catch (IOException e) {
            String error = String.format("Failed to apply file permissions on %s for run-as user, %s.", environment, userName);
            s_logger.error(error, e);
            throw PermissionsException.builder(PermissionsException.Code.APPLY_FILE_PERMISSIONS_ERROR, e)
                    .withUserName(userName)
                    .withServiceEnvironment(environment)
                    .build();
        }
        String info = String.format("Applied file permissions on %s for run-as user, %s", environment, userName);
        s_logger.info(info);
    }

    void tryToRestoreFilePermissions(ListMultimap<ServiceDirectoryType, AclEntry> permissions, IServiceEnvironment environment, String runAsUserName) {
        try {
            // An IOException from the restore step becomes RESTORE_FILE_PERMISSIONS_ERROR,
            // carrying the user and the environment.
            restoreFilePermissions(environment, permissions, runAsUserName);
        } catch (IOException e) {
            String error = String.format("Failed to restore file permissions on %s for install and run-as users", environment);
            s_logger.error(error, e);
            throw PermissionsException.builder(PermissionsException.Code.RESTORE_FILE_PERMISSIONS_ERROR, e)
                    .withUserName(runAsUserName)
                    .withServiceEnvironment(environment)
                    .build();
        }
        String info = String.format("Restored file permissions on %s for install and run-as users", environment);
        s_logger.info(info);
    }

    @Override
    public Runnable applyAndReturnUndo(IServiceEnvironment environment, String runasUsername) {
        // The snapshot is taken before any change, so the returned Runnable holds the entries as
        // they were before apply. If applying throws, no Runnable is returned and
        // WindowsPermissionsAdministrator pushes nothing for this step.
        ListMultimap<ServiceDirectoryType, AclEntry> originalFilePermissions = tryToGetFilePermissions(environment, runasUsername);
        tryToApplyFilePermissions(environment, runasUsername);
        return () -> tryToRestoreFilePermissions(originalFilePermissions, environment, runasUsername);
    }

    /**
     * Returns all of the AclEntries for a directory, filtered to only include
     * entries for users in 'usersToRead'
     */
    @VisibleForTesting
    public List<AclEntry> getFilePermissionsForDirectory(Path directory, Set<UserPrincipal> usersToRead) throws IOException {
        // Principals are matched by equality against usersToRead. With an empty set the ACL is
        // still read, but the list comes back empty.
        AclFileAttributeView aclAttr = Files.getFileAttributeView(directory, AclFileAttributeView.class);
        List<AclEntry> relevantUserEntries = new ArrayList<>();

        for (AclEntry entry : aclAttr.getAcl()) {
            if (usersToRead.contains(entry.principal())) {
                relevantUserEntries.add(entry);
            }
        }

        return relevantUserEntries;
    }

    // A native failure is logged and swallowed, so callers go on with the grants on whatever ACL
    // the directory still has.
    public void resetPermissions(Path serviceDir) throws IOException {
        s_logger.info("Resetting permissions on {}", serviceDir.toString());
        try {
            TabSec.ResetRights(serviceDir.toString());
        } catch (com.elverel.tabutil.dll.Exception e) {
            s_logger.error("Failed to reset permissions for {}", serviceDir.toString());
        }
    }

    // A null or empty name returns empty without any lookup. Otherwise the lookup either finds the
    // principal or throws.
    private Optional<UserPrincipal> getPrincipalForUser(String username) throws IOException {
        UserPrincipalLookupService upls = FileSystems.getDefault().getUserPrincipalLookupService();

        if (!Strings.isNullOrEmpty(username)) {
            UserPrincipal user = upls.lookupPrincipalByName(username);
            return Optional.of(user);
        }

        return Optional.empty();
    }

    // Several directory types can resolve to the same path. distinct keeps one copy of each, and
    // sorting fixes the order in which their locks are taken.
    protected Collection<Path> getDirectoryPathsToUpdatePerms(IServiceEnvironment service) {
        return Arrays.stream(ServiceDirectoryType.values())
                .map((ServiceDirectoryType t) -> t.getDirectoryPath(service))
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    private void grantUserNamesFullPermissions(Set<String> userNames, Path directory) {
        for (String userName : userNames) {
            try {
                s_logger.info("Granting full permissions for {} on {}", userName, directory);
                // The first name the native call rejects ends the loop with a PermissionsException
                // that names it. Names granted before it keep their rights.
                TabSec.GrantFullControl(userName, directory.toString(), true);
            } catch (com.elverel.tabutil.dll.Exception e) {
                s_logger.debug("Failed to grant full control to {} for {}", userName, directory);
                throw PermissionsException.builder(PermissionsException.Code.APPLY_FILE_PERMISSIONS_ERROR, e).withUserName(userName).build();
            }
        }
    }

    private void grantSidsFullPermissions(Set<String> sids, Path directory) {
        for (String sid : sids) {
            try {
                s_logger.info("Granting full permissions for {} on {}", sid, directory);
                // As with names, the first rejected SID ends the loop. HashSet iteration order
                // decides which SIDs were already granted at that point.
                TabSec.GrantSidFullControl(sid, directory.toString(), true);
            } catch (com.elverel.tabutil.dll.Exception e) {
                s_logger.debug("Failed to grant full control to {} for {}", sid, directory);
                throw PermissionsException.builder(PermissionsException.Code.APPLY_FILE_PERMISSIONS_ERROR, e).withUserName(sid).build();
            }
        }
    }

    /**
     * Grant read execute permissions to a set of sids on a directory.
     */
    private void grantSidsReadExecute(Set<String> sids, Path directory) {
        for (String sid : sids) {
            try {
                s_logger.info("Granting read execute permissions for {} on {}", sid, directory);
                TabSec.GrantSidReadExecute(sid, directory.toString());
            } catch (com.elverel.tabutil.dll.Exception e) {
                s_logger.debug("Failed to grant read execute to {} for {}", sid, directory);
                throw PermissionsException.builder(PermissionsException.Code.APPLY_FILE_PERMISSIONS_ERROR, e).withUserName(sid).build();
            }
        }
    }

    private Path getLockDirectory(Path path) {
        // Example: a real directory C:\data is locked in C:\data itself, while a file
        // C:\data\a.txt, or a symbolic link, is locked in its parent C:\data.
        return (Files.isDirectory(path) && !Files.isSymbolicLink(path)) ? path : path.getParent();
    }

    // Rethrows a checked exception unchanged from inside a closure that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E {
        // The cast to E is unchecked and erased, so nothing is converted at runtime and the
        // original checked exception is thrown as is. The RuntimeException return type only lets
        // callers write "throw sneakyThrow(e)".
        throw (E) throwable;
    }
}
