package com.elverel.service.status;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Status query over HTTP(S) against the service's status port on this machine.
 */
public class HttpStatusQueryDataType extends StatusQueryDataType
{
    /**
     * The URL scheme of the query; its name is used as the protocol of the URL.
     */
    public enum HttpProtocol
    {
        /**
         * Lowercase constant names make name() usable as the URL scheme and match the manifest
         * values directly.
         */
        http,
        https
    }

    /**
     * A manifest that omits a field leaves it at null or false: no protocol, no path, no explicit
     * Host header and HEAD instead of GET.
     */
    @JsonProperty("protocol")
    private HttpProtocol m_protocol;
    @JsonProperty("path")
    private String m_path;
    @JsonProperty("addHttpHostHeader")
    private boolean m_addHttpHostHeader;
    /**
     * False means the query sends HEAD.
     */
    @JsonProperty("useGetVerb")
    private boolean m_useGetVerb;

    /** @return the protocol, or null when the manifest names none */
    public HttpProtocol getProtocol()
    {
        return m_protocol;
    }

    /** @param protocol the protocol */
    public void setProtocol(HttpProtocol protocol)
    {
        m_protocol = protocol;
    }

    /** @return the path of the status URL, or null */
    public String getPath()
    {
        return m_path;
    }

    /** @param path the path of the status URL */
    public void setPath(String path)
    {
        m_path = path;
    }

    /** @return true when the request carries an explicit Host header */
    public boolean getAddHttpHostHeader()
    {
        return m_addHttpHostHeader;
    }

    /** @param addHttpHostHeader whether the request carries an explicit Host header */
    public void setAddHttpHostHeader(boolean addHttpHostHeader)
    {
        m_addHttpHostHeader = addHttpHostHeader;
    }

    /** @return true when the query sends GET instead of HEAD */
    public boolean getUseGetVerb()
    {
        return m_useGetVerb;
    }

    /** @param useGetVerb whether the query sends GET instead of HEAD */
    public void setUseGetVerb(boolean useGetVerb)
    {
        m_useGetVerb = useGetVerb;
    }
}
