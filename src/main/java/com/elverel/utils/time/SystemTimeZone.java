package com.elverel.utils.time;

import java.util.TimeZone;

/**
 * The time zone of the machine the program runs on.
 */
public final class SystemTimeZone {

    private SystemTimeZone() {
    }

    /**
     * Returns the system time zone. The JVM's default follows the operating system unless the
     * user.timezone property overrides it; a copy is returned so callers cannot change the default.
     *
     * @return the system time zone
     */
    public static TimeZone getSystemTimeZone() {
        // Reflects any TimeZone.setDefault made earlier in this JVM, not only the operating system
        // setting.
        return (TimeZone) TimeZone.getDefault().clone();
    }
}
