package com.elverel.domain.site;

/**
 * A site of the server.
 */
public interface ISite {

    /**
     * The states a site can be in. The names are sent as they are to the site services.
     */
    enum Status {
        /**
         * Renaming a constant changes the value the site services receive, since the names are
         * sent as they are.
         */
        active,
        suspended,
        locked
    }
}
