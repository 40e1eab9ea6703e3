// Stand-in for the vallalor utils library's NetworkAddressType (not served by any registry).
package com.vallalor.utils.net;

/**
 * Kinds of names a machine is known by.
 */
public enum NetworkAddressType {
    /** The machine's host name. */
    HOSTNAME,
    /** The machine's fully qualified domain name. */
    FQDN
}
