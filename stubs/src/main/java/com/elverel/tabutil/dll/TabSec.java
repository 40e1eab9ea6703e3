// Stand-in for TabSec, the Windows-only native security library (com.elverel.tabutil.dll): file
// ACLs, registry rights, logon rights and group membership through Win32. It is not available on
// this platform, so every call throws NotAvailable.
package com.elverel.tabutil.dll;

/**
 * Windows security calls. On this platform none is available: each throws {@link NotAvailable}.
 */
public final class TabSec
{
    private TabSec()
    {
    }

    private static NotAvailable notAvailable(String call)
    {
        return new NotAvailable("TabSec." + call + " needs the Windows-only native security library,"
                + " which is not available on " + System.getProperty("os.name"));
    }

    /** Whether the user has explicit full permissions on the path. */
    public static boolean HasExplicitFullPermissionsForUser(String path, String username)
    {
        throw notAvailable("HasExplicitFullPermissionsForUser");
    }

    /** Reduces every permission on the path to read and execute. */
    public static void ReducePermissionsToReadExecute(String path)
    {
        throw notAvailable("ReducePermissionsToReadExecute");
    }

    /** Resets the path's rights to the inherited ones. */
    public static void ResetRights(String path)
    {
        throw notAvailable("ResetRights");
    }

    /** Grants the SID read and execute on the path. */
    public static void SetSidReadExecute(String sid, String path)
    {
        throw notAvailable("SetSidReadExecute");
    }

    /** Grants the user full control of the path. */
    public static void GrantFullControl(String username, String path, boolean inherit)
    {
        throw notAvailable("GrantFullControl");
    }

    /** Grants the SID full control of the path. */
    public static void GrantSidFullControl(String sid, String path, boolean inherit)
    {
        throw notAvailable("GrantSidFullControl");
    }

    /** Grants the SID read and execute on the directory. */
    public static void GrantSidReadExecute(String sid, String path)
    {
        throw notAvailable("GrantSidReadExecute");
    }

    /** Returns the registry access rights the user is allowed on the key. */
    public static long GetAllowedRegistryAccessRights(String username, String path)
    {
        throw notAvailable("GetAllowedRegistryAccessRights");
    }

    /** Returns the registry access rights the user is denied on the key. */
    public static long GetDeniedRegistryAccessRights(String username, String path)
    {
        throw notAvailable("GetDeniedRegistryAccessRights");
    }

    /** Gives the user the registry rights it needs on the key, relative to its current ones. */
    public static void SetRequiredRegistryAccessRights(String username, String path, long allowedRights,
            long deniedRights)
    {
        throw notAvailable("SetRequiredRegistryAccessRights");
    }

    /** Sets the registry access rights the user is allowed on the key. */
    public static void SetAllowedRegistryAccessRights(String username, String path, long rights)
    {
        throw notAvailable("SetAllowedRegistryAccessRights");
    }

    /** Sets the registry access rights the user is denied on the key. */
    public static void SetDeniedRegistryAccessRights(String username, String path, long rights)
    {
        throw notAvailable("SetDeniedRegistryAccessRights");
    }

    /** Whether the user holds the allow-interactive-logon right. */
    public static boolean HasAllowInteractiveLogonRight(String username)
    {
        throw notAvailable("HasAllowInteractiveLogonRight");
    }

    /** Whether the user holds the deny-interactive-logon right. */
    public static boolean HasDenyInteractiveLogonRight(String username)
    {
        throw notAvailable("HasDenyInteractiveLogonRight");
    }

    /** Grants or revokes the allow-interactive-logon right. */
    public static void SetAllowInteractiveLogonRight(String username, boolean state)
    {
        throw notAvailable("SetAllowInteractiveLogonRight");
    }

    /** Grants or revokes the deny-interactive-logon right. */
    public static void SetDenyInteractiveLogonRight(String username, boolean state)
    {
        throw notAvailable("SetDenyInteractiveLogonRight");
    }

    /** Whether the user holds the allow-service-logon right. */
    public static boolean HasAllowServiceLogonRight(String username)
    {
        throw notAvailable("HasAllowServiceLogonRight");
    }

    /** Whether the user holds the deny-service-logon right. */
    public static boolean HasDenyServiceLogonRight(String username)
    {
        throw notAvailable("HasDenyServiceLogonRight");
    }

    /** Grants or revokes the allow-service-logon right. */
    public static void SetAllowServiceLogonRight(String username, boolean state)
    {
        throw notAvailable("SetAllowServiceLogonRight");
    }

    /** Grants or revokes the deny-service-logon right. */
    public static void SetDenyServiceLogonRight(String username, boolean state)
    {
        throw notAvailable("SetDenyServiceLogonRight");
    }

    /** Whether the user is a member of the group with the given SID. */
    public static boolean IsUserInGroup(String username, String groupSid)
    {
        throw notAvailable("IsUserInGroup");
    }

    /** Adds the user to the group with the given SID. */
    public static void AddUserToGroup(String username, String groupSid)
    {
        throw notAvailable("AddUserToGroup");
    }

    /** Removes the user from the group with the given SID. */
    public static void RemoveUserFromGroup(String username, String groupSid)
    {
        throw notAvailable("RemoveUserFromGroup");
    }
}
