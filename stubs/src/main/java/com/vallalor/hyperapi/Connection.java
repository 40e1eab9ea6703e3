// Stand-in for Connection of the data engine's API (com.vallalor.hyperapi). The data engine and
// its native library are not part of this build, so connecting fails with HyperException.
package com.vallalor.hyperapi;

import java.util.Map;

/**
 * A connection to a data engine. None can be opened here: the constructor throws
 * {@link HyperException}.
 */
public final class Connection implements AutoCloseable
{
    /**
     * Connects to the engine at the endpoint with the given connection parameters.
     *
     * @throws HyperException always, as the API's native library is not available
     */
    public Connection(Endpoint endpoint, Map<String, String> parameters)
    {
        throw HyperAPI.notAvailable("connecting to " + endpoint);
    }

    /**
     * Runs a query and returns its result.
     */
    public Result executeQuery(String query)
    {
        throw HyperAPI.notAvailable("executeQuery");
    }

    @Override
    public void close()
    {
    }
}
