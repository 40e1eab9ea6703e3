package com.elverel.service;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * User lookups in the C library (POSIX) on Linux, through JNA.
 */
public final class LinuxPosixUtils {

    /** The part of libc used here. */
    private interface CLibrary extends Library {
        int geteuid();

        Pointer getpwuid(int uid);

        Pointer getpwnam(String name);
    }

    /**
     * Binds libc when the class is first used. If loading fails, class initialization fails and no
     * method here can be called.
     */
    private static final CLibrary s_libc = Native.load("c", CLibrary.class);

    private LinuxPosixUtils() {
    }

    /**
     * @return the effective user id of this process
     */
    public static int getEUID() {
        return s_libc.geteuid();
    }

    /**
     * @param uid a user id
     * @return the user's name
     * @throws IllegalArgumentException when no user has the id
     */
    public static String uidToUsername(int uid) {
        // getpwuid returns a pointer into static storage that the next lookup may overwrite, so
        // the name is copied into a Java string at once. A null pointer means no entry or a lookup
        // error.
        Pointer passwd = s_libc.getpwuid(uid);
        if (passwd == null) {
            throw new IllegalArgumentException("No user with uid " + uid);
        }
        // struct passwd starts with char *pw_name
        return passwd.getPointer(0).getString(0);
    }

    /**
     * @param username a user name
     * @return the user's id
     * @throws IllegalArgumentException when no user has the name
     */
    public static int usernameToUid(String username) {
        // getpwnam has the same static-storage rule as getpwuid; the uid is read out immediately.
        Pointer passwd = s_libc.getpwnam(username);
        if (passwd == null) {
            throw new IllegalArgumentException("No user named " + username);
        }
        // struct passwd: char *pw_name, char *pw_passwd, uid_t pw_uid, ...
        return passwd.getInt(2L * Native.POINTER_SIZE);
    }
}
