/*
 * Abstract base for configuration payloads, so one property or list can hold any of the listed
 * settings subtypes. The XML annotations register the subclasses with the JAXB context so they can
 * be written and read through this base type. The JSON annotations make Jackson write a "_type"
 * property naming the concrete subtype and use that name on read to choose the class. A new
 * subtype must be added to both lists and should carry its own type name, or it cannot be handled
 * through this base type.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.As;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "configurationEntityDataType")
@XmlSeeAlso({
        // JAXB only knows the subclasses reachable from its context. Listing them here lets it
        // emit and resolve xsi:type for each one when the declared type is this base.
        RunAsUserType.class,
        GatewaySettingsType.class,
        IdentityStoreType.class,
        BootstrapType.class,
        CustomizationSettingsType.class,
        MutualSSLSettingsType.class,
        SAMLSettingsType.class,
        SMTPSettingsType.class,
        KerberosSettingsType.class,
        TrustedAuthenticationSettingsType.class,
        SSPISettingsType.class,
        OpenIDSettingsType.class,
        SapHanaSettingsType.class,
        CrashReporterSettingsType.class,
        RepositorySSLType.class,
        UsernamePasswordSettingsType.class,
        EventSettingsType.class,
        WebDataConnectorSettingsType.class,
        CacheSettingsType.class,
        ShareProductUsageDataSettingsType.class,
        PATImpersonationSettingsType.class,
        LegacyIdentityModeSettingsType.class,
        OAuthExternalAuthorizationServerSettingsType.class,
        IdentityMigrationSettingsType.class
})
@JsonSubTypes({
        // On read, Jackson matches the "_type" value against the names of these classes. A name
        // comes from @JsonTypeName or, if that is absent, from the unqualified class name, and an
        // unknown value fails deserialization.
        @Type(RunAsUserType.class),
        @Type(GatewaySettingsType.class),
        @Type(IdentityStoreType.class),
        @Type(BootstrapType.class),
        @Type(CustomizationSettingsType.class),
        @Type(MutualSSLSettingsType.class),
        @Type(SAMLSettingsType.class),
        @Type(SMTPSettingsType.class),
        @Type(KerberosSettingsType.class),
        @Type(TrustedAuthenticationSettingsType.class),
        @Type(SSPISettingsType.class),
        @Type(LocalAuthenticationSettingsType.class),
        @Type(OpenIDSettingsType.class),
        @Type(SapHanaSettingsType.class),
        @Type(CrashReporterSettingsType.class),
        @Type(RepositorySSLType.class),
        @Type(UsernamePasswordSettingsType.class),
        @Type(EventSettingsType.class),
        @Type(WebDataConnectorSettingsType.class),
        @Type(CacheSettingsType.class),
        @Type(ShareProductUsageDataSettingsType.class),
        @Type(PATImpersonationSettingsType.class),
        @Type(LegacyIdentityModeSettingsType.class),
        @Type(OAuthExternalAuthorizationServerSettingsType.class),
        @Type(IdentityMigrationSettingsType.class)
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include = As.PROPERTY)
public abstract class ConfigurationEntityDataType
{
}
