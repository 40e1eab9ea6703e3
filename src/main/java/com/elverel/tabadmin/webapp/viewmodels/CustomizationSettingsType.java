/*
 * Branding settings: a server name plus header, sign-in and compact logo groups, each with a
 * present flag, width, height, path and file id, all written as attributes. It is one subtype of
 * the configuration base, tagged "_type": "customizationSettingsType" in JSON. Fields use wrapper
 * types, so an unset value stays null and is left out of XML. The width, height and header-flag
 * setters take primitives, so once set, those values cannot be cleared back to null through them.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.As;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "customizationSettingsType")
@JsonTypeName("customizationSettingsType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include = As.PROPERTY)
public class CustomizationSettingsType extends ConfigurationEntityDataType
{
   private String m_serverName;
   /**
    * Each has-logo flag is stored apart from the matching path and file id. Setting one does not
    * change the others, so a flag and its path can disagree.
    */
   private Boolean m_hasHeaderLogo;
   private Integer m_headerLogoWidth;
   private Integer m_headerLogoHeight;
   private String m_headerLogoPath;
   private String m_headerLogoFileId;
   private Boolean m_hasSignInLogo;
   private Integer m_signInLogoWidth;
   private Integer m_signInLogoHeight;
   private String m_signInLogoPath;
   private String m_signInLogoFileId;
   private Boolean m_hasCompactLogo;
   private Integer m_compactLogoWidth;
   private Integer m_compactLogoHeight;
   private String m_compactLogoPath;
   private String m_compactLogoFileId;

   @XmlAttribute
   public String getServerName()
   {
      return m_serverName;
   }

   public CustomizationSettingsType setServerName(String value)
   {
      m_serverName = value;
      return this;
   }

   @XmlAttribute
   public Boolean isHeaderLogo()
   {
      return m_hasHeaderLogo;
   }

   /**
    * Takes a primitive boolean, so the stored flag is always true or false and cannot be reset to
    * null. setSignInLogo and setCompactLogo accept Boolean and can be reset.
    */
   public CustomizationSettingsType setHeaderLogo(boolean value)
   {
      m_hasHeaderLogo = value;
      return this;
   }

   @XmlAttribute
   public Integer getHeaderLogoWidth()
   {
      return m_headerLogoWidth;
   }

   /**
    * Autoboxes the int, so 120 is stored as Integer 120. A null Integer passed here throws on
    * unboxing before the call runs.
    */
   public CustomizationSettingsType setHeaderLogoWidth(int value)
   {
      m_headerLogoWidth = value;
      return this;
   }

   @XmlAttribute
   public Integer getHeaderLogoHeight()
   {
      return m_headerLogoHeight;
   }

   public CustomizationSettingsType setHeaderLogoHeight(int value)
   {
      m_headerLogoHeight = value;
      return this;
   }

   @XmlAttribute
   public String getHeaderLogoPath()
   {
      return m_headerLogoPath;
   }

   public CustomizationSettingsType setHeaderLogoPath(String value)
   {
      m_headerLogoPath = value;
      return this;
   }

   @XmlAttribute
   public String getHeaderLogoFileId()
   {
      return m_headerLogoFileId;
   }

   public CustomizationSettingsType setHeaderLogoFileId(String value)
   {
      m_headerLogoFileId = value;
      return this;
   }

   @XmlAttribute
   public Boolean isSignInLogo()
   {
      return m_hasSignInLogo;
   }

   /**
    * Accepts Boolean, so passing null clears the flag and the attribute is dropped from XML.
    */
   public CustomizationSettingsType setSignInLogo(Boolean value)
   {
      m_hasSignInLogo = value;
      return this;
   }

   @XmlAttribute
   public Integer getSignInLogoWidth()
   {
      return m_signInLogoWidth;
   }

   public CustomizationSettingsType setSignInLogoWidth(int value)
   {
      m_signInLogoWidth = value;
      return this;
   }

   @XmlAttribute
   public Integer getSignInLogoHeight()
   {
      return m_signInLogoHeight;
   }

   public CustomizationSettingsType setSignInLogoHeight(int value)
   {
      m_signInLogoHeight = value;
      return this;
   }

   @XmlAttribute
   public String getSignInLogoPath()
   {
      return m_signInLogoPath;
   }

   public CustomizationSettingsType setSignInLogoPath(String value)
   {
      m_signInLogoPath = value;
      return this;
   }

   @XmlAttribute
   public String getSignInLogoFileId()
   {
      return m_signInLogoFileId;
   }

   public CustomizationSettingsType setSignInLogoFileId(String value)
   {
      m_signInLogoFileId = value;
      return this;
   }

   @XmlAttribute
   public Boolean isCompactLogo()
   {
      return m_hasCompactLogo;
   }

   /**
    * Same as setSignInLogo: a null argument clears the compact-logo flag.
    */
   public CustomizationSettingsType setCompactLogo(Boolean value)
   {
      m_hasCompactLogo = value;
      return this;
   }

   @XmlAttribute
   public Integer getCompactLogoWidth()
   {
      return m_compactLogoWidth;
   }

   public CustomizationSettingsType setCompactLogoWidth(int value)
   {
      m_compactLogoWidth = value;
      return this;
   }

   @XmlAttribute
   public Integer getCompactLogoHeight()
   {
      return m_compactLogoHeight;
   }

   public CustomizationSettingsType setCompactLogoHeight(int value)
   {
      m_compactLogoHeight = value;
      return this;
   }

   @XmlAttribute
   public String getCompactLogoPath()
   {
      return m_compactLogoPath;
   }

   public CustomizationSettingsType setCompactLogoPath(String value)
   {
      m_compactLogoPath = value;
      return this;
   }

   @XmlAttribute
   public String getCompactLogoFileId()
   {
      return m_compactLogoFileId;
   }

   public CustomizationSettingsType setCompactLogoFileId(String value)
   {
      m_compactLogoFileId = value;
      return this;
   }
}
