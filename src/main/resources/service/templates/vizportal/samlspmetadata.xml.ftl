<?xml version="1.0" encoding="UTF-8"?>
<#-- The SAML service provider metadata that SAMLSettingsService renders: entity id, signing certificate, return URL. -->
<md:EntityDescriptor xmlns:md="urn:oasis:names:tc:SAML:2.0:metadata" entityID="[=wgserver.saml.entityid]">
  <md:SPSSODescriptor protocolSupportEnumeration="urn:oasis:names:tc:SAML:2.0:protocol">
    <md:KeyDescriptor use="signing">
      <ds:KeyInfo xmlns:ds="http://www.w3.org/2000/09/xmldsig#">
        <ds:X509Data><ds:X509Certificate>[=wgserver.saml.cert.content]</ds:X509Certificate></ds:X509Data>
      </ds:KeyInfo>
    </md:KeyDescriptor>
    <md:AssertionConsumerService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST" Location="[=wgserver.saml.returnurl]" index="0"/>
  </md:SPSSODescriptor>
</md:EntityDescriptor>
