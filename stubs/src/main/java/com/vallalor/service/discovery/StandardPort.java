// Stand-in for StandardPort of the service discovery library (com.vallalor.service.discovery).
package com.vallalor.service.discovery;

/**
 * The port kinds every service instance may publish.
 */
public enum StandardPort
{
    /** The port the service serves on. */
    PRIMARY("primary"),
    /** The port its status is read from. */
    STATUS("status");

    private final String m_name;

    StandardPort(String name)
    {
        m_name = name;
    }

    /**
     * Returns the port's name as stored in a service instance's ports, e.g. "primary".
     */
    public String getName()
    {
        return m_name;
    }
}
