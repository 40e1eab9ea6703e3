/*
 * Pairs the HTTP response, which is null when the request threw, with the URL that was requested.
 * The URL is required.
 */
package com.elverel.service.status;

import com.google.common.base.Preconditions;

import java.net.URL;

import org.apache.http.HttpResponse;

public final class HttpStatusContext
{     
    private HttpResponse m_response;
    private URL m_url;
            
    public HttpStatusContext(HttpResponse response, URL url)
    {        
        // The URL is checked because HttpStatusFactory calls toString on it on every path.
        Preconditions.checkNotNull(url);
        
        m_response = response;        
        m_url = url;
    }
    
    public HttpResponse getResponse()
    {
        return m_response;
    }
    
    public URL getURL()
    {
        return m_url;
    }
}
