package com.elverel.domain.admin;

/**
 * A worker process of the server.
 */
public interface IWorkerProcessInfo
{
    /**
     * Kinds of worker process, with the service each runs as.
     */
    enum Type
    {
        FLOWPROCESSOR("flowprocessor");

        /**
         * serviceName() gives this string, not name(): FLOWPROCESSOR runs as "flowprocessor".
         */
        private final String m_serviceName;

        Type(String serviceName)
        {
            m_serviceName = serviceName;
        }

        /**
         * @return the name of the service the worker runs as
         */
        public String serviceName()
        {
            return m_serviceName;
        }
    }
}
