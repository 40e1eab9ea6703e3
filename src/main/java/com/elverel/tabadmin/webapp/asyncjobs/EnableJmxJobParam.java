/*
 * Holds the JMX settings of an enable-JMX job: secure, access, SSL and client-auth flags. It is
 * serialized through its getters, and Jackson reads it back through the nested Builder.
 * deserializeInput turns on lenient parsing on the mapper it is given before reading.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "enableJmxJobParam")
@JsonDeserialize(builder = EnableJmxJobParam.Builder.class)
public class EnableJmxJobParam
{
  /**
   * The primitive flags default to false when neither the constructor nor the builder sets them.
   */
  private boolean m_secure;
  private String m_access;
  private boolean m_useSsl;
  private boolean m_useClientAuth;

  /**
   * Used by the Builder, which then fills the fields one at a time.
   */
  public EnableJmxJobParam()
  {
  }

  public EnableJmxJobParam(
    boolean secure,
    String access,
    boolean useSsl,
    boolean useClientAuth
    )
  {
    m_secure = secure;
    m_access = access;
    m_useSsl = useSsl;
    m_useClientAuth = useClientAuth;
  }

  public boolean getSecure()
  {
    return m_secure;
  }

  public String getAccess()
  {
    return m_access;
  }

  public boolean getUseSsl()
  {
    return m_useSsl;
  }

  public boolean getUseClientAuth()
  {
    return m_useClientAuth;
  }


  public String serialize(ObjectMapper objectMapper) throws Exception
  {
    return objectMapper.writeValueAsString(this);
  }

  public static EnableJmxJobParam deserializeInput(
    final ObjectMapper objectMapper,
    final String serialized
  ) throws Exception
  {
    Preconditions.checkArgument(serialized != null);
    Preconditions.checkArgument(!serialized.isEmpty());
    // This changes the caller's mapper for good, so unknown properties are ignored on every later
    // read with it, not only on this one.
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    return objectMapper.readValue(serialized, EnableJmxJobParam.class);

  }

  public static class Builder
  {
    private EnableJmxJobParam m_target;

    public Builder()
    {
      // build() hands back this same target, so with calls made after build still change the
      // returned object.
      m_target = new EnableJmxJobParam();
    }

    public Builder withSecure(boolean secure)
    {
      this.m_target.m_secure = secure;
      return this;
    }

    private Builder withAccess(String access)
    {
      this.m_target.m_access = access;
      return this;
    }

    private Builder withUseSsl(boolean useSsl)
    {
      this.m_target.m_useSsl = useSsl;
      return this;
    }

    private Builder withUseClientAuth(boolean useClientAuth)
    {
      this.m_target.m_useClientAuth = useClientAuth;
      return this;
    }


    public EnableJmxJobParam build()
    {
      return m_target;
    }
  }
}
