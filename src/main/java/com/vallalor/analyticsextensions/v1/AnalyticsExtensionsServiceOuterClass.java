package com.vallalor.analyticsextensions.v1;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.vallalor.microservices.gateway.protobuf.v1.AnnotationsProtobuf;

public final class AnalyticsExtensionsServiceOuterClass {
    private AnalyticsExtensionsServiceOuterClass() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite)registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    static final Descriptors.Descriptor internal_static_tableau_analyticsextensions_v1_Empty_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_tableau_analyticsextensions_v1_Empty_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_tableau_analyticsextensions_v1_ServerSettings_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_tableau_analyticsextensions_v1_ServerSettings_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_tableau_analyticsextensions_v1_SiteSettings_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_tableau_analyticsextensions_v1_SiteSettings_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_tableau_analyticsextensions_v1_ConnectionList_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_tableau_analyticsextensions_v1_ConnectionList_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_tableau_analyticsextensions_v1_ConnectionItem_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_tableau_analyticsextensions_v1_ConnectionItem_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_tableau_analyticsextensions_v1_ConnectionMetadataList_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_tableau_analyticsextensions_v1_ConnectionMetadataList_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_tableau_analyticsextensions_v1_ConnectionBrief_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_tableau_analyticsextensions_v1_ConnectionBrief_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_tableau_analyticsextensions_v1_ConnectionMetadata_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_tableau_analyticsextensions_v1_ConnectionMetadata_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_tableau_analyticsextensions_v1_ConnectionLuid_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_tableau_analyticsextensions_v1_ConnectionLuid_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_tableau_analyticsextensions_v1_WorkbookLuid_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_tableau_analyticsextensions_v1_WorkbookLuid_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_tableau_analyticsextensions_v1_ConnectionMapping_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_tableau_analyticsextensions_v1_ConnectionMapping_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = new String[] { "\n?tableau/analyticsextensions/v1/AnalyticsExtensionsService.proto\u0012\u001etableau.ana" +
                "lyticsextensions.v1\u001a9tableau/microservices/gateway/common/v1/Annota" +
                "tions.proto\"\u0007\n\u0005Empty\"!\n\u000eServerSettings\u0012\u000f\n\u0007enabled\u0018\u0001" +
                " \u0001(\b\"\u001f\n\fSiteSettings\u0012\u000f\n\u0007enabled\u0018\u0001 \u0001(\b\"\u00b9\u0001\n\u000eCon" +
                "nectionList\u0012\u00a6\u0001\n\u000econnectionList\u0018\u0001 \u0003(\u000b2..tableau" +
                ".analyticsextensions.v1.ConnectionItemB^\u00a2\u00d3\u00e4\u0093\u0002X\nVList of co" +
                "nnections to external services available for analytics extensions on a s" +
                "ite.\"\u00dc\b\n\u000eConnectionItem\u0012\u009f\u0002\n\u0004host\u0018\u0001 \u0001(\tB\u0090\u0002\u00a2\u00d3\u00e4\u0093\u0002\u0089\u0002\n\u0086" +
                "\u0002Required. The location of an external service (TabPy, Rserve, Einst" +
                "ein_Discovery, Generic API, or other) that responds to your analytics ex" +
                "tension requests. The case sensitive value must be a URI, IPv4 or IPv6 a" +
                "ddress that is a maximum of 255 Unicode characters.\u0012<\n\u0004port\u0018\u0002 \u0001(\u0005B" +
                ".\u00a2\u00d3\u00e4\u0093\u0002(\n&Required. Integer between 1 and 65535.\u0012\u00fc\u0001\n\u000fis" +
                "_auth_enabled\u0018\u0003 \u0001(\bB\u00e2\u0001\u00a2\u00d3\u00e4\u0093\u0002\u00db\u0001\n\u00d8\u0001For Tab" +
                "leau Online: The value is always true. For on premise Tableau servers: O" +
                "ptional. Set to true if authentication is enabled on the external servic" +
                "e. If true, username and password are required. Default is false.\u0012L\n\busername\u0018" +
                "\u0004 \u0001(\tB:\u00a2\u00d3\u00e4\u0093\u00024\n2For Tableau Online: A username is always requi" +
                "red.\u0012L\n\bpassword\u0018\u0005 \u0001(\tB:\u00a2\u00d3\u00e4\u0093\u00024\n2For Tableau Online: A" +
                " password is always required.\u0012\u00ea\u0001\n\u000eis_ssl_enabled\u0018\u0006 \u0001(\bB\u00d1\u0001\u00a2" +
                "\u00d3\u00e4\u0093\u0002\u00ca\u0001\n\u00c7\u0001For Tableau Online: The value is always true. For on pr" +
                "emise Tableau servers: Optional. Set true if SSL is enabled on the exter" +
                "nal service. If true, the host address must use HTTPS. Default is false." +
                "\u0012I\n\u0010connection_brief\u0018\u0007 \u0001(\u000b2/.tableau.analyticsextensions.v1." +
                "ConnectionBrief\u0012\u0017\n\u000fconnection_luid\u0018\b \u0001(\t\"\u00c0\u0001\n\u0016Connection" +
                "MetadataList\u0012\u00a5\u0001\n\u0016connectionMetadataList\u0018\u0001 \u0003(\u000b22." +
                "tableau.analyticsextensions.v1.ConnectionMetadataBQ\u00a2\u00d3\u00e4\u0093\u0002K" +
                "\nIList of connection metadata for available analytics extensions on a s" +
                "ite.\"\u00bb\u0006\n\u000fConnectionBrief\u0012G\n\u000fconnection_name\u0018\u0001 \u0001" +
                "(\tB.\u00a2\u00d3\u00e4\u0093\u0002(\n&Required. The title of the connection.\u0012\u00fd" +
                "\u0004\n\u000fconnection_type\u0018\u0002 \u0001(\u000e2>.tableau.analyticsextension" +
                "s.v1.ConnectionBrief.ConnectionTypeB\u00a3\u0004\u00a2\u00d3\u00e4\u0093\u0002\u009c\u0004\n\u0099\u0004Required" +
                ". The kind of service responding to analytics extension requests. The v" +
                "alue can be: TABPY, for a [Tableau TabPy](https://github.com/tableau/Ta" +
                "bPy) server; GENERIC_API for your custom service that complies with the" +
                " [Analytics Extensions API spec](https://tableau.github.io/analytics-ext" +
                "ensions-api/docs/ae_intro.html); or RSERVE, for an [Rserve](https://www" +
                ".vallalor.com/solutions/r) service; or EINSTEIN_DISCOVERY for your insta" +
                "nce of [Einstein Discovery](https://help.vallalor.com/current/server-lin" +
                "ux/en-us/config_r_tabpy.htm).\"_\n\u000eConnectionType\u0012\r\n\tUNDEFINED\u0010\u0000\u0012\t\n\u0005TABPY\u0010" +
                "\u0001\u0012\n\n\u0006RSERVE\u0010\u0002\u0012\u0016\n\u0012EINSTEIN_DISCOVERY\u0010\u0003\u0012\u000f\n\u000bGENERIC_AP" +
                "I\u0010\u0004\"x\n\u0012ConnectionMetadata\u0012\u0017\n\u000fconnection_luid\u0018\u0001 \u0001(\t\u0012I" +
                "\n\u0010connection_brief\u0018\u0002 \u0001(\u000b2/.tableau.analyticsextensions.v1" +
                ".ConnectionBrief\")\n\u000eConnectionLuid\u0012\u0017\n\u000fconnection_luid\u0018\u0001 \u0001(" +
                "\t\"%\n\fWorkbookLuid\u0012\u0015\n\rworkbook_luid\u0018\u0001 \u0001(\t\"C\n\u0011Connect" +
                "ionMapping\u0012\u0015\n\rworkbook_luid\u0018\u0001 \u0001(\t\u0012\u0017\n\u000fconnection_lu" +
                "id\u0018\u0002 \u0001(\t2\u00c04\n\u001aAnalyticsExtensionsService\u0012\u00fa\u0003\n$g" +
                "etAnalyticsExtensionsServerSettings\u0012%.tableau.analyticsextensions." +
                "v1.Empty\u001a..tableau.analyticsextensions.v1.ServerSettings\"\u00fa" +
                "\u0002\u00aa\u00d3\u00e4\u0093\u0002_\n\u001c/server/extensions/analytics\u0018\u0001\"\u0017ExtSvc" +
                "SiteLevelSettingsB$getAnalyticsExtensionsServerSettings\u0092\u00d3\u00e4\u0093\u0002" +
                "\u008e\u0002\n\u00ca\u0001Gets the enabled/disabled state of analytics extens" +
                "ions on a server. Permissions - This method can only be called by server" +
                " administrators. Availability - This method is not available on Tableau " +
                "Online.\u00123Get enabled state of analytics extensions on server\u001a\bSetting" +
                "s \u0001\u0012t\n\u0019getServerSettingsInternal\u0012%.tableau.analyticsext" +
                "ensions.v1.Empty\u001a..tableau.analyticsextensions.v1.ServerSettings" +
                "\"\u0000\u0012\u00f7\u0003\n'updateAnalyticsExtensionsServerSettings\u0012..tabl" +
                "eau.analyticsextensions.v1.ServerSettings\u001a..tableau.analyticsexte" +
                "nsions.v1.ServerSettings\"\u00eb\u0002\u00aa\u00d3\u00e4\u0093\u0002d\n\u001c/server/extens" +
                "ions/analytics\u0010\u0001\u0018\u0001\"\u0017ExtSvcSiteLevelSettingsB'updateAnalyticsE" +
                "xtensionsServerSettings\u0092\u00d3\u00e4\u0093\u0002\u00fa\u0001\n\u00bc\u0001Enables or disabl" +
                "es analytics extensions on a server. Permissions - This method can only" +
                " be called by server administrators. Availability - This method is not a" +
                "vailable for Tableau Online.\u0012-Enable/disable analytics extensions on serv" +
                "er\u001a\bSettings \u0001\u0012\u0080\u0001\n\u001cupdateServerSettingsInternal\u0012..t" +
                "ableau.analyticsextensions.v1.ServerSettings\u001a..tableau.analyticse" +
                "xtensions.v1.ServerSettings\"\u0000\u0012\u00f3\u0003\n\"getAnalyticsExtensionsSi" +
                "teSettings\u0012%.tableau.analyticsextensions.v1.Empty\u001a,.tableau.a" +
                "nalyticsextensions.v1.SiteSettings\"\u00f7\u0002\u00aa\u00d3\u00e4\u0093\u0002[\n\u001a/sit" +
                "e/extensions/analytics\u0018\u0001\"\u0017ExtSvcSiteLevelSettingsB\"getAnalyt" +
                "icsExtensionsSiteSettings\u0092\u00d3\u00e4\u0093\u0002\u008f\u0002\n\u00cd\u0001Gets the" +
                " enabled/disabled state of analytics extensions on a site. Permissions" +
                " - This method can be called by site and server administrators. Availab" +
                "ility - This method is not available for Tableau Online.\u00121Get enabled" +
                " state of analytics extensions on site\u001a\bSettings \u0001\u0012p\n\u0017getSit" +
                "eSettingsInternal\u0012%.tableau.analyticsextensions.v1.Empty\u001a,.ta" +
                "bleau.analyticsextensions.v1.SiteSettings\"\u0000\u0012\u00f6\u0003\n%updateAnal" +
                "yticsExtensionsSiteSettings\u0012,.tableau.analyticsextensions.v1.Site" +
                "Settings\u001a,.tableau.analyticsextensions.v1.SiteSettings\"\u00f0\u0002\u00aa\u00d3" +
                "\u00e4\u0093\u0002`\n\u001a/site/extensions/analytics\u0010\u0001\u0018\u0001\"\u0017ExtSvcSite" +
                "LevelSettingsB%updateAnalyticsExtensionsSiteSettings\u0092\u00d3\u00e4\u0093\u0002" +
                "\u0083\u0002\n\u00be\u0001Enables or disables analytics extensions on a site. Permiss" +
                "ions - This method can be called by site and server administrators. Ava" +
                "ilability - This method is not available for Tableau Online.\u00124Update enab" +
                "led state of analytics extensions on site\u001a\bSettings \u0001\u0012z\n\u001aupdat" +
                "eSiteSettingsInternal\u0012,.tableau.analyticsextensions.v1.SiteSettin" +
                "gs\u001a,.tableau.analyticsextensions.v1.SiteSettings\"\u0000\u0012\u008e\u0004\n addA" +
                "nalyticsExtensionsConnection\u0012..tableau.analyticsextensions.v1.Con" +
                "nectionItem\u001a..tableau.analyticsextensions.v1.ConnectionItem\"\u0089" +
                "\u0003\u00aa\u00d3\u00e4\u0093\u0002g\n&/site/extensions/analytics/connections\u0010\u0002\u0018\u0001\"\u0017" +
                "ExtSvcSiteLevelSettingsB addAnalyticsExtensionsConnection\u0092\u00d3\u00e4\u0093" +
                "\u0002\u0095\u0002\n\u00da\u0001Adds a connection to an external service for anal" +
                "ytics extensions on this site. Permissions - This method can be called" +
                " by site and server administrators. Availability - This method is not a" +
                "vailable for Tableau Online.\u0012*Add analytics extension connection to site\u001a" +
                "\bSettings \u0001\u0012y\n\u0015addConnectionInternal\u0012..tableau.analyticse" +
                "xtensions.v1.ConnectionItem\u001a..tableau.analyticsextensions.v1.Con" +
                "nectionItem\"\u0000\u0012\u00f6\u0003\n!getAnalyticsExtensionsConnections\u0012%.ta" +
                "bleau.analyticsextensions.v1.Empty\u001a..tableau.analyticsextensions." +
                "v1.ConnectionList\"\u00f9\u0002\u00aa\u00d3\u00e4\u0093\u0002f\n&/site/extensions/analyti" +
                "cs/connections\u0018\u0001\"\u0017ExtSvcSiteLevelSettingsB!getAnalyticsExtension" +
                "sConnections\u0092\u00d3\u00e4\u0093\u0002\u0086\u0002\n\u00c9\u0001Lists the analytics e" +
                "xtension connections configured on a site. Permissions- This method ca" +
                "n be called by site and server administrators. Availability - This meth" +
                "od is not available for Tableau Online.\u0012,List analytics extension connec" +
                "tions on site\u001a\bSettings \u0001\u0012q\n\u0016getConnectionsInternal\u0012%." +
                "tableau.analyticsextensions.v1.Empty\u001a..tableau.analyticsextension" +
                "s.v1.ConnectionList\"\u0000\u0012\u00a4\u0004\n#deleteAnalyticsExtensionsConnectio" +
                "n\u0012..tableau.analyticsextensions.v1.ConnectionLuid\u001a%.tableau.a" +
                "nalyticsextensions.v1.Empty\"\u00a5\u0003\u00aa\u00d3\u00e4\u0093\u0002|\n8/site/extension" +
                "s/analytics/connections/{connection_luid}\u0010\u0003\u0018\u0001\"\u0017ExtSvcSiteL" +
                "evelSettingsB#deleteAnalyticsExtensionsConnection\u0092\u00d3\u00e4\u0093\u0002\u009c\u0002\n" +
                "\u00e6\u0001Deletes a specific connection to an external serv" +
                "ice for analytics extensions on this site. Permissions - This method" +
                " can be called by site and server administrators. Availability - This" +
                " method is not available for Tableau Online.\u0012%Delete analytics extension c" +
                "onnection\u001a\bSettings \u0001\u0012\u00ed\u0003\n#updateAnalyticsExtensionsConnection\u0012" +
                "..tableau.analyticsextensions.v1.ConnectionItem\u001a..tableau.analyti" +
                "csextensions.v1.ConnectionItem\"\u00e5\u0002\u00aa\u00d3\u00e4\u0093\u0002|\n8/site/extensions" +
                "/analytics/connections/{connection_luid}\u0010\u0001\u0018\u0001\"\u0017ExtSvcSiteLevel" +
                "SettingsB#updateAnalyticsExtensionsConnection\u0092\u00d3\u00e4\u0093\u0002\u00dc\u0001\n" +
                "\u00a6\u0001Updates a specific connection to an external service for a" +
                "nalytics extensions on this site. Permissions - This method can be called by" +
                " site and server administrators.\u0012%Update analytics extension connection\u001a\b" +
                "Settings \u0001\u0012\u008f\u0002\n getAnalyticsExtensionsConnection\u0012..tab" +
                "leau.analyticsextensions.v1.ConnectionLuid\u001a..tableau.analyticsext" +
                "ensions.v1.ConnectionItem\"\u008a\u0001\u00aa\u00d3\u00e4\u0093\u0002\u0083\u0001\n8/site/extension" +
                "s/analytics/connections/{connection_luid}\u0018\u0001\"#AnalyticsExtensionsName" +
                "dConnectionsB getAnalyticsExtensionsConnection\u0012y\n\u0015getConnectionInter" +
                "nal\u0012..tableau.analyticsextensions.v1.ConnectionLuid\u001a..tableau." +
                "analyticsextensions.v1.ConnectionItem\"\u0000\u0012\u009b\u0002\n\u001fgetConnectionOp" +
                "tionsForWorkbook\u0012,.tableau.analyticsextensions.v1.WorkbookLuid\u001a" +
                "6.tableau.analyticsextensions.v1.ConnectionMetadataList\"\u0091\u0001\u00aa\u00d3\u00e4\u0093\u0002\u008a\u0001\n@" +
                "/site/extensions/analytics/workbooks/{workbook_luid}/connections\u0018\u0001" +
                "\"#AnalyticsExtensionsNamedConnectionsB\u001fgetConnectionOptionsForWorkbook\u0012" +
                "\u009f\u0002\n\u001cupdateWorkbookWithConnection\u00121.tableau.analyticsextensi" +
                "ons.v1.ConnectionMapping\u001a1.tableau.analyticsextensions.v1.Connect" +
                "ionMapping\"\u0098\u0001\u00aa\u00d3\u00e4\u0093\u0002\u0091\u0001\nH/site/extensions/analytics/workb" +
                "ooks/{workbook_luid}/selected_connection\u0010\u0001\u0018\u0001\"#AnalyticsExte" +
                "nsionsNamedConnectionsB\u001cupdateWorkbookWithConnection\u0012\u008e\u0001\n$updateWorkb" +
                "ookWithConnectionInternal\u00121.tableau.analyticsextensions.v1.Conne" +
                "ctionMapping\u001a1.tableau.analyticsextensions.v1.ConnectionMapping\"" +
                "\u0000\u0012\u00a1\u0002\n getSelectedConnectionForWorkbook\u0012,.tableau.analytic" +
                "sextensions.v1.WorkbookLuid\u001a2.tableau.analyticsextensions.v1.Con" +
                "nectionMetadata\"\u009a\u0001\u00aa\u00d3\u00e4\u0093\u0002\u0093\u0001\nH/site/extensions/analytics" +
                "/workbooks/{workbook_luid}/selected_connection\u0018\u0001\"#AnalyticsExtension" +
                "sNamedConnectionsB getSelectedConnectionForWorkbook\u0012\u008a\u0001\n(getSelectedConne" +
                "ctionForWorkbookInternal\u0012,.tableau.analyticsextensions.v1.Workbo" +
                "okLuid\u001a..tableau.analyticsextensions.v1.ConnectionItem\"\u0000\u0012\u008e" +
                "\u0002\n\u001cdeleteConnectionFromWorkbook\u0012,.tableau.analyticsextension" +
                "s.v1.WorkbookLuid\u001a%.tableau.analyticsextensions.v1.Empty\"\u0098\u0001" +
                "\u00aa\u00d3\u00e4\u0093\u0002\u0091\u0001\nH/site/extensions/analytics/workbooks/{workbook_luid}" +
                "/selected_connection\u0010\u0003\u0018\u0001\"#AnalyticsExtensionsNamedConnectionsB\u001c" +
                "deleteConnectionFromWorkbook\u001a&\u008a\u00d3\u00e4\u0093\u0002 \n\u0013ana" +
                "lyticsextensions\u0012\t/settingsB\u0096\u0001\n#com.vallalor.analyticsextensio" +
                "ns.v1P\u0001Zmgit.internalvendor.example/analytics-extensions/analytics" +
                "-extensions-service-go-interface/analyticsextensionsb\u0006proto3" };
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[] { AnnotationsProtobuf.getDescriptor(), });
        internal_static_tableau_analyticsextensions_v1_Empty_descriptor =
                getDescriptor().getMessageTypes().get(0);
        internal_static_tableau_analyticsextensions_v1_Empty_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_tableau_analyticsextensions_v1_Empty_descriptor,
                new String[] {});
        internal_static_tableau_analyticsextensions_v1_ServerSettings_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_tableau_analyticsextensions_v1_ServerSettings_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_tableau_analyticsextensions_v1_ServerSettings_descriptor,
                new String[] { "Enabled", });
        internal_static_tableau_analyticsextensions_v1_SiteSettings_descriptor =
                getDescriptor().getMessageTypes().get(2);
        internal_static_tableau_analyticsextensions_v1_SiteSettings_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_tableau_analyticsextensions_v1_SiteSettings_descriptor,
                new String[] { "Enabled", });
        internal_static_tableau_analyticsextensions_v1_ConnectionList_descriptor =
                getDescriptor().getMessageTypes().get(3);
        internal_static_tableau_analyticsextensions_v1_ConnectionList_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_tableau_analyticsextensions_v1_ConnectionList_descriptor,
                new String[] { "ConnectionList", });
        internal_static_tableau_analyticsextensions_v1_ConnectionItem_descriptor =
                getDescriptor().getMessageTypes().get(4);
        internal_static_tableau_analyticsextensions_v1_ConnectionItem_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_tableau_analyticsextensions_v1_ConnectionItem_descriptor,
                new String[] { "Host", "Port", "IsAuthEnabled", "Username", "Password", "IsSslEnabled", "ConnectionBrief", "ConnectionLuid", });
        internal_static_tableau_analyticsextensions_v1_ConnectionMetadataList_descriptor =
                getDescriptor().getMessageTypes().get(5);
        internal_static_tableau_analyticsextensions_v1_ConnectionMetadataList_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_tableau_analyticsextensions_v1_ConnectionMetadataList_descriptor,
                new String[] { "ConnectionMetadataList", });
        internal_static_tableau_analyticsextensions_v1_ConnectionBrief_descriptor =
                getDescriptor().getMessageTypes().get(6);
        internal_static_tableau_analyticsextensions_v1_ConnectionBrief_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_tableau_analyticsextensions_v1_ConnectionBrief_descriptor,
                new String[] { "ConnectionName", "ConnectionType", });
        internal_static_tableau_analyticsextensions_v1_ConnectionMetadata_descriptor =
                getDescriptor().getMessageTypes().get(7);
        internal_static_tableau_analyticsextensions_v1_ConnectionMetadata_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_tableau_analyticsextensions_v1_ConnectionMetadata_descriptor,
                new String[] { "ConnectionLuid", "ConnectionBrief", });
        internal_static_tableau_analyticsextensions_v1_ConnectionLuid_descriptor =
                getDescriptor().getMessageTypes().get(8);
        internal_static_tableau_analyticsextensions_v1_ConnectionLuid_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_tableau_analyticsextensions_v1_ConnectionLuid_descriptor,
                new String[] { "ConnectionLuid", });
        internal_static_tableau_analyticsextensions_v1_WorkbookLuid_descriptor =
                getDescriptor().getMessageTypes().get(9);
        internal_static_tableau_analyticsextensions_v1_WorkbookLuid_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_tableau_analyticsextensions_v1_WorkbookLuid_descriptor,
                new String[] { "WorkbookLuid", });
        internal_static_tableau_analyticsextensions_v1_ConnectionMapping_descriptor =
                getDescriptor().getMessageTypes().get(10);
        internal_static_tableau_analyticsextensions_v1_ConnectionMapping_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_tableau_analyticsextensions_v1_ConnectionMapping_descriptor,
                new String[] { "WorkbookLuid", "ConnectionLuid", });
        ExtensionRegistry registry = ExtensionRegistry.newInstance();
        registry.add(AnnotationsProtobuf.grpc);
        registry.add(AnnotationsProtobuf.openApiField);
        registry.add(AnnotationsProtobuf.openApiMethod);
        registry.add(AnnotationsProtobuf.rest);
        Descriptors.FileDescriptor.internalUpdateFileDescriptor(descriptor, registry);
        AnnotationsProtobuf.getDescriptor();
    }
}
