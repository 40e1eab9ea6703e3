/*
 * Keeps a ping reply string, which may be null, and tests it against the one reply that means the
 * server answered.
 */
package com.elverel.service.status;

// Holds the reply of a Redis (CacheServer) ping
final class CacheServerStatusContext
{     
    private final String m_code;
    
    private static final String REDIS_IS_ALIVE_RESPONSE = "PONG";
    
    public CacheServerStatusContext(String code)
    {        
        m_code = code;             
    }
    
    public String getCode()
    {
        return m_code;
    }

    public boolean responded()
    {
        // Calling equals on the constant makes a null code return false instead of throwing.
        return REDIS_IS_ALIVE_RESPONSE.equals(m_code);
    }
}
