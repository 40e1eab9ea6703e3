// Stand-in for the licence library's (com.elverel.license.dll, native) error codes: a class of
// int constants, as callers resolve a code to its name by reflection over the public static fields.
package com.elverel.license.dll;

/**
 * The licence library's error codes. Every public static field is an int.
 */
public final class ErrorCodeEnum
{
    /** The licensing library is not available on this installation, so nothing can be licensed. */
    public static final int LICENSING_NOT_AVAILABLE = 1;

    /** No licence is present. */
    public static final int NO_LICENSE = 2;

    /** The product key has reached its maximum number of activations. */
    public static final int MAX_ACTIVATIONS_REACHED = 121;

    private ErrorCodeEnum()
    {
    }
}
