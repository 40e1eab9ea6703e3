/*
 * Serves a REST API for listing, reading, diffing and editing cluster configuration versions. Ids
 * such as "pending", "requested" or a version number go through resolveConfigId, and reads pull
 * either generated settings or user cluster configurations from the ConfigurationService. Most
 * write endpoints first call validateConfigId to insist on the pending id. They then hand their
 * changes to mergePendingConfiguration, either as key deltas plus a set of keys to remove or as a
 * single settings patch. Entity functions from the ConfigEntityRegistry convert between grouped
 * entity views and their backing keys for entity reads, diffs, logo uploads, identity checks, SAML
 * export and file uploads. Key reads end in setConfigResponse, which can first have secret values
 * masked.
 */
package com.elverel.tabadmin.webapp.api.v1;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.ClusterConfigurationBuilder;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.SecretsList;
import com.elverel.tabadmin.util.ConfigurationFileServiceHelper;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.config.HotConfiguration;
import com.elverel.tabadmin.webapp.exceptions.BadParameterException;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.impl.ConfigEntityRegistry;
import com.elverel.tabadmin.webapp.impl.CustomizationSettingsService;
import com.elverel.tabadmin.webapp.impl.IConfigEntityFunctions;
import com.elverel.tabadmin.webapp.impl.IdentityStoreService;
import com.elverel.tabadmin.webapp.impl.SAMLSettingsService;
import com.elverel.tabadmin.webapp.util.SpringControllerUtils;
import com.elverel.tabadmin.webapp.viewmodels.ClusterConfigType;
import com.elverel.tabadmin.webapp.viewmodels.ConfigurationEntityDataType;
import com.elverel.tabadmin.webapp.viewmodels.ExternalGroupType;
import com.elverel.tabadmin.webapp.viewmodels.ExternalUserType;
import com.elverel.tabadmin.webapp.viewmodels.FlatClusterConfigType;
import com.elverel.tabadmin.webapp.viewmodels.InnerConfigEntriesType;
import com.elverel.tabadmin.webapp.viewmodels.LinkType;
import com.elverel.tabadmin.webapp.viewmodels.LinksType;
import com.elverel.tabadmin.webapp.viewmodels.MultiLevelClusterConfigType;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

import static org.springframework.web.bind.annotation.RequestMethod.DELETE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.PATCH;
import static org.springframework.web.bind.annotation.RequestMethod.POST;
import static org.springframework.web.bind.annotation.RequestMethod.PUT;

/**
 * Controller for /api/0.5/configurations
 * Manages configuration.key sets for both Actual and Pending settings.
 */
@RestController
@RequestMapping(value = "/api/0.5/configurations", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
public class ConfigurationController {
    private static Logger s_logger = LoggerFactory.getLogger(ConfigurationController.class);

    // Used to build the hrefs in listVersions and listEntities, so it has to stay equal to the
    // class-level request mapping path or the returned links stop resolving.
    public final static String BASE_HREF = "/api/0.5/configurations";

    // Every version lookup, read, merge, promotion, deletion and file upload in this controller
    // goes through this service.
    private final ConfigurationService m_configService;
    // Maps entity names to the functions that turn an entity into backing keys and back; its key
    // set drives listEntities and getEntitiesDiff.
    private final ConfigEntityRegistry m_entityRegistry;
    // Read only in setConfigResponse, for the PerServiceConfig feature flag that picks the
    // response shape.
    private final IConfiguration m_configuration;
    // Supplies the temp directory that hashed upload files are moved into by
    // createFileInTempFolderIfNecessary.
    private final ServiceEnvironment m_serviceEnvironment;
    private final HotConfiguration m_hotConfiguration;
    // Replacement text that hideSensitiveKeys writes over each non-empty secret value before it is
    // returned.
    public static String SENSITIVE_VALUE_MASK = "*****";

    @Autowired
    public ConfigurationController(
            ConfigurationService configService,
            ConfigEntityRegistry registry,
            IConfiguration configuration,
            ServiceEnvironment serviceEnvironment,
            HotConfiguration hotConfiguration) {
        this.m_configService = configService;
        this.m_entityRegistry = registry;
        this.m_configuration = configuration;
        this.m_serviceEnvironment = serviceEnvironment;
        this.m_hotConfiguration = hotConfiguration;
    }

    /**
     * Get the list of configurations for this server
     */
    @RequestMapping(method = GET)
    public TsmResponse listVersions() throws Exception {
        // One link per version from getVersions comes first, then the fixed "requested" and
        // "pending" links are appended. For versions "3" and "4" the hrefs are .../3, .../4,
        // .../requested, .../pending in that order.
        LinksType links = new LinksType();

        // actual settings versions
        for (String version : m_configService.getVersions()) {
            LinkType link = new LinkType();
            link.setName(version);
            link.setHref(String.format("%s/%s", ConfigurationController.BASE_HREF, version));
            links.getItems().add(link);
        }

        LinkType requested = new LinkType();
        requested.setName("requested");
        requested.setHref(String.format("%s/%s", ConfigurationController.BASE_HREF , "requested"));

        LinkType pending = new LinkType();
        pending.setName("pending");
        pending.setHref(String.format("%s/%s", ConfigurationController.BASE_HREF , "pending"));

        links.addItems(requested, pending);

        TsmResponse response = new TsmResponse();
        response.setLinks(links);
        return response;
    }

    /**
     * Delete a single generated configuration from the list
     */
    @RequestMapping(method = DELETE, value = "{id}")
    public void delete(@PathVariable String id) throws Exception {
        // The path id is resolved first, so a symbolic name is turned into a version before
        // deleteConfiguration sees it; no validateConfigId call is made here.
        String configVersion = resolveConfigId(id);
        m_configService.deleteConfiguration(configVersion);
    }

    /**
     * Promote Pending Settings to Requested Settings
     */
    @RequestMapping(method = POST, value = "{configId}/promote")
    public TsmResponse promotePending(@PathVariable String configId) throws Exception {
        // Only the pending id, in any letter case, is accepted; the response carries the version
        // string that promotePendingChanges returns.
        validateConfigId(configId, "pending");

        String toVersion = m_configService.promotePendingChanges();

        TsmResponse response = new TsmResponse();
        response.setVersion(toVersion);
        return response;
    }

    /**
     * Get the requested version
     */
    @RequestMapping(method = GET, value = "{configId}/version")
    public TsmResponse getRequestedVersion(@PathVariable String configId) throws Exception {
        // Accepts only the requested id and reports the version the service currently treats as
        // requested.
        validateConfigId(configId, "requested");
        TsmResponse response = new TsmResponse();
        response.setVersion(m_configService.getRequestedVersion());
        return response;
    }

    /**
     * Get the list of hot-configurations for this server
     */
    @RequestMapping(method = GET, value = "hot-configuration-keys")
    public TsmResponse getHotConfigurationKeys() {
        // Returns only the public subset of hot keys; no configuration id is involved.
        Set<String> hotConfigurationKeys = m_hotConfiguration.getPublicHotConfigurationKeys();
        TsmResponse response = new TsmResponse();
        response.setHotConfigurationKeys(hotConfigurationKeys);
        return response;
    }

    /**
     * Get the list of keys for this configuration
     */
    @RequestMapping(method = GET, value = "{configId}/keys")
    public TsmResponse getKeys(@PathVariable String configId,
                               @RequestParam(required = false) String filter,
                               @RequestParam(defaultValue = "0") boolean hideSensitiveKeys) throws Exception {
        // Reads the generated settings for the resolved id and answers 404 if that version has
        // none. The filter is compiled by validateFilter, so a malformed regex becomes a
        // bad-parameter error rather than a server error.
        Map<String, Object> defaultConfig = getConfigurationSettings(configId);
        if (filter != null) {
            s_logger.debug("Filtering config keys by this regex: {}", filter);
            final Pattern pattern = validateFilter(filter);
            // Only keys matching the pattern will be post-filtered
            Map<String, Object> filteredKeys = Maps.newHashMap();
            // find() matches anywhere in the key, so filter "ssl" keeps "gateway.ssl.enabled". A
            // caller needs ^ and $ to force a whole-key match. Matches are copied into a new map,
            // so the settings returned by the service are not changed.
            defaultConfig.entrySet()
                    .stream()
                    .filter(configEntry -> pattern.matcher(configEntry.getKey()).find())
                    .forEach(entry -> filteredKeys.put(entry.getKey(), entry.getValue()));
            defaultConfig = filteredKeys;
        }

        // Spring converts the default "0" to false, so values are unmasked unless asked. Masking
        // runs after filtering, so it only touches keys that survived the regex.
        if (hideSensitiveKeys) {
            defaultConfig = hideSensitiveKeys(defaultConfig);
        }

        return setConfigResponse(defaultConfig);
    }

    /**
     * Patch the pending settings with the given keys.
     */
    @RequestMapping(method = PATCH, value = "{configId}/keys")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void patchPendingKeys(@Valid @RequestBody TsmRequest request, @PathVariable String configId) throws Exception {
        // Only pending can be patched; the request either carries a cluster config or a flat key
        // map, and the two helpers split it into values to set and keys to remove.
        validateConfigId(configId, "pending");
        Map<String, Object> defaultConfigDeltas = getDefaultConfigDeltas(request);
        // A missing forceKeys is treated like false, so the existence check is skipped only when
        // the caller sends true explicitly.
        if(request.getForceKeys() == null || !request.getForceKeys()) {
            m_configService.verifyKeysAlreadyExistInConfiguration(defaultConfigDeltas.keySet(), m_entityRegistry);
        }
        Set<String> deleteDefaultConfigs = getDeleteDefaultConfigs(request);
        if (defaultConfigDeltas == null && deleteDefaultConfigs == null) {
            throw badRequest("keys");
        }
        // Values and removals go to the service in one merge call.
        m_configService.mergePendingConfiguration(defaultConfigDeltas, deleteDefaultConfigs);
    }

    /**
     * Merges the key differences between fromConfigId and toConfigId into the pending settings.
     *
     * @PathVariable String fromConfigId - always pending.
     * @PathVariable String toConfigId  - the version id in decimal digits
     */
    @RequestMapping(method = DELETE, value = "{fromConfigId}/keys/diff/{toConfigId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void resetPendingKeys(@PathVariable String fromConfigId,
                                 @PathVariable String toConfigId) throws Exception {
        // From must be pending; both sides are read as user cluster configurations and resolved
        // ignoring overrides before keyDiff compares them.
        validateConfigId(fromConfigId, "pending");

        IClusterConfiguration fromConfig = getUserConfigurationSettings(fromConfigId);
        IClusterConfiguration toConfig = getUserConfigurationSettings(toConfigId);
        IConfigurationSettings configDeltas = ConfigurationSettingsImpl.keyDiff(
                fromConfig.createResolvedConfigurationIgnoringOverrides(),
                toConfig.createResolvedConfigurationIgnoringOverrides()
        );

        // No values differ between the two configurations
        if (configDeltas.isEmpty()) {
            // Nothing differs, so no merge is made and the caller still gets 204.
            return;
        }

        // Removed keys in requested settings
        List<String> nullKeys = configDeltas.entrySet()
                                        .stream()
                                        .filter(entry -> entry.getValue() == null)
                                        .map(e -> e.getKey())
                                        .collect(Collectors.toList());

        // Remove all deleted keys from the patch in order to avoid requesting them
        nullKeys.forEach(k -> configDeltas.remove(k));
        // The same diff object, now stripped of its null entries, is the value patch; continuing
        // the example it is {a:"1"} with removals [b].
        m_configService.mergePendingConfiguration(configDeltas, nullKeys);
    }

    /**
     * Delete a key from the pending configuration.
     */
    @RequestMapping(method = DELETE, value = "{configId}/keys/{id}")
    public void deletePendingKey(@PathVariable String configId, @PathVariable String id) throws Exception {
        validateConfigId(configId, "pending");
        // One key is removed with an empty value map; the key is not checked for existence first.
        final Set<String> deleteDefaultConfigs = Collections.singleton(id);
        m_configService.mergePendingConfiguration(Collections.emptyMap(), deleteDefaultConfigs);
    }

    /**
     * Get the given key from the configuration
     */
    @RequestMapping(method = GET, value = "{configId}/keys/{id}")
    public TsmResponse getKey(@PathVariable String configId, @PathVariable String id) throws Exception {
        // Reads generated settings; a key that is absent and a key whose value is null both
        // produce the same 404.
        Map<String, Object> defaultConfig = getConfigurationSettings(configId);
        Object value = defaultConfig.get(id);
        if (value == null) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.key", new Object[]{id});
        }
        // A one-entry map is built so the response has the same shape as getKeys.
        Map<String, Object> configWithKey = new HashMap<>();
        configWithKey.put(id, value);

        return setConfigResponse(configWithKey);
    }

    /**
     * Get the list of keys similar to the given pattern from the configuration
     */
    @RequestMapping(method = GET, value = "{configId}/keys/like/{configKey}")
    public TsmResponse getSimilarKeys(@PathVariable String configId, @PathVariable String configKey) throws Exception {
        // The feature flag is read from the requested configuration before the id is checked, so
        // with the flag off every caller gets 405 whatever id was given.
        if (m_configService.getRequestedConfiguration().getBoolean("features.ConfigurationKeySuggestion")) {
            validateConfigId(configId, "requested");
            Map<String, Object> closeKeys = m_configService.findCloselyMatchingConfigKeys(configKey, m_entityRegistry);
            return setConfigResponse(closeKeys);
        } else {
            throw new RestException(
                    RestApiErrorResponseCode.METHOD_NOT_ALLOWED,
                    "errors.method_not_allowed.summary",
                    "errors.method_not_allowed.detail");
        }
    }
    /**
     * Get a list of all config entities
     */
    @RequestMapping(method = GET, value = "{id}/entities")
    public TsmResponse listEntities(@PathVariable String id) throws Exception {
        // The id is not validated or resolved here; it is only echoed into each entity href.
        LinksType links = new LinksType();

        for (String entityName : m_entityRegistry.keySet()) {
            LinkType link = new LinkType();
            link.setName(entityName);
            link.setHref(String.format("%s/%s/entities/%s", ConfigurationController.BASE_HREF, id, entityName));
            links.getItems().add(link);
        }

        TsmResponse response = new TsmResponse();
        response.setLinks(links);
        return response;
    }

    /**
     * Patch the pending settings with a given config entity
     */
    @RequestMapping(method = PUT, value = "{configId}/entities/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setPendingEntity(@PathVariable String configId, @PathVariable String id, @Valid @RequestBody TsmRequest request) throws Exception {

        // Only pending accepts entity writes, and a body without configEntity is rejected as a bad
        // request naming that field.
        validateConfigId(configId, "pending");

        if (request.getConfigEntity() == null) {
            throw badRequest("configEntity");
        }

        setPendingEntity(request.getConfigEntity(), id);
    }

    /**
     * Patch the pending settings with a given config entity
     */
    public void setPendingEntity(ConfigurationEntityDataType configEntity, String entityId) throws Exception {
        // Wraps the single entity in a one-entry map so processEntities can convert it to settings
        // through the registry; the resulting patch is merged. This overload does no id validation
        // itself.
        Map<String, ConfigurationEntityDataType> entityMap = ImmutableMap.of(entityId, configEntity);

        IConfigurationSettings settings = m_configService.processEntities(entityMap, m_entityRegistry);

        m_configService.mergePendingConfiguration(settings);
    }

    /**
     * Get the given entity from the configuration
     */
    @RequestMapping(method = GET, value = "{configId}/entities/{entityId}")
    public TsmResponse getEntity(@PathVariable String configId, @PathVariable String entityId) throws Exception {
        // The generated settings are fetched before the entity lookup, so an unknown version fails
        // with version-not-found before an unknown entity is reported.
        IConfigurationSettings config = getConfigurationSettings(resolveConfigId(configId));

        IConfigEntityFunctions<?> entityFn = m_entityRegistry.get(entityId);

        if (entityFn == null) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.entity", new Object[]{entityId});
        }

        // The entity view is rebuilt from the full settings of that version by the entity's own
        // fromKeys.
        ConfigurationEntityDataType entity = entityFn.fromKeys(config);

        TsmResponse response = new TsmResponse();
        response.setConfigEntity(entity);
        return response;
    }

    /**
     * Delete the defaults for a given entity from the pending settings
     */
    @RequestMapping(method = DELETE, value = "{configId}/entities/{entityId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deletePendingEntity(@PathVariable String configId, @PathVariable String entityId) throws Exception {
        // Unknown entities give 404 and read-only entities give 405, both before any patch is
        // built.
        validateConfigId(configId, "pending");

        IConfigEntityFunctions<?> entityFn = m_entityRegistry.get(entityId);
        if (entityFn == null) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.entity", new Object[]{entityId});
        }
        if (entityFn.isReadOnly()) {
            s_logger.debug("Unsupported delete request for read only entity {}", entityId);
            throw new RestException(
                    RestApiErrorResponseCode.METHOD_NOT_ALLOWED,
                    "errors.method_not_allowed.summary",
                    "errors.method_not_allowed.detail");
        }

        // Each backing key of the entity is put with a null value; this merge call takes no
        // separate removal set, so the nulls are the only signal for clearing those keys.
        IConfigurationSettings patch = new ConfigurationSettingsImpl();

        for (String key : entityFn.backingConfigKeys()) {
            patch.put(key, null);
        }

        m_configService.mergePendingConfiguration(patch);
    }

    /**
     * Set the header logo in the customization entity of the pending_settings
     */
    @RequestMapping(method = PUT, value = "{configId}/entities/customization/logos/header", consumes = "image/*")
    public void setCustomizationHeaderLogo(@PathVariable String configId, @RequestBody BufferedImage image) throws Exception {
        // Only pending accepts logo changes.
        validateConfigId(configId, "pending");

        // The "customization" registry entry is cast to its concrete service to reach the image
        // setters; the three logo endpoints differ only in which static setter builds the entity.
        CustomizationSettingsService entityFn = (CustomizationSettingsService) m_entityRegistry.get("customization");

        // The setter builds an entity holding the image, and toKeys turns it into the key patch
        // that is merged into pending.
        IConfigurationSettings patch = entityFn.toKeys(CustomizationSettingsService.setHeader(image));

        m_configService.mergePendingConfiguration(patch);
    }

    /**
     * Set the image logo to be used on the Tableua Server sign-in screen in the customization entity of the pending_settings
     */
    @RequestMapping(method = PUT, value = "{configId}/entities/customization/logos/sign-in", consumes = "image/*")
    public void setCustomizationSignInLogo(@PathVariable String configId, @RequestBody BufferedImage image) throws Exception {
        validateConfigId(configId, "pending");

        CustomizationSettingsService entityFn = (CustomizationSettingsService) m_entityRegistry.get("customization");

        IConfigurationSettings patch = entityFn.toKeys(CustomizationSettingsService.setSignIn(image));

        m_configService.mergePendingConfiguration(patch);
    }

    /**
     * Set the header logo used when the customization type is custom_compact
     */
    @RequestMapping(method = PUT, value = "{configId}/entities/customization/logos/compact", consumes = "image/*")
    public void setCustomizationCompactLogo(@PathVariable String configId, @RequestBody BufferedImage image) throws Exception {
        validateConfigId(configId, "pending");

        CustomizationSettingsService entityFn = (CustomizationSettingsService) m_entityRegistry.get("customization");

        IConfigurationSettings patch = entityFn.toKeys(CustomizationSettingsService.setCompact(image));

        m_configService.mergePendingConfiguration(patch);
    }

    /**
     * Returns the diff between two different versions of the configuration
     * @PathVariable String fromConfigId - can be "pending", "requested" or the version id in decimal digits
     * @PathVariable String toConfigId - the version id in decimal digits
     */
    @RequestMapping(method = GET, value = "{fromConfigId}/keys/diff/{toConfigId}")
    public TsmResponse getKeyDiff(@PathVariable String fromConfigId,
                                  @PathVariable String toConfigId,
                                  @RequestParam(defaultValue = "0") boolean hideSensitiveKeys) throws Exception {
        // Unlike getKeys, diffs use user cluster configurations resolved ignoring overrides, not
        // generated settings.
        IClusterConfiguration fromConfig = getUserConfigurationSettings(fromConfigId);
        IClusterConfiguration toConfig = getUserConfigurationSettings(toConfigId);

        IConfigurationSettings config = ConfigurationSettingsImpl.keyDiff(
                fromConfig.createResolvedConfigurationIgnoringOverrides(),
                toConfig.createResolvedConfigurationIgnoringOverrides()
        );

        TsmResponse response = new TsmResponse();
        if (hideSensitiveKeys) {
            response.setConfigKeys(hideSensitiveKeys(config));
        } else {
            response.setConfigKeys(config);
        }

        return response;
    }

    private Map<String, Object> hideSensitiveKeys(Map<String, Object> config) {
        // Works on a copy, so the caller's map is never changed by masking.
        Map<String, Object> hiddenConf = new HashMap<>(config);

        // Only listed secret keys that are present with a non-null, non-empty value are masked. If
        // both are listed secrets, {"x.pw":"abc", "y.pw":""} becomes {"x.pw":"*****", "y.pw":""},
        // so an unset secret stays visibly empty.
        SecretsList.getKeys()
            .stream()
            .filter(k -> hiddenConf.containsKey(k) && hiddenConf.get(k) != null && !"".equals((String) hiddenConf.get(k)))
            .forEach(k -> hiddenConf.put(k, SENSITIVE_VALUE_MASK));

        return hiddenConf;
    }
    /**
     * Returns the diff between two different versions of the configuration, but transformed into config entities.
     * Note that this DIFF only returns entities which HAVE DIFFERENCES.
     *
     * @PathVariable String fromConfigId - can be "pending", "requested" or the version id in decimal digits
     * @PathVariable String toConfigId - the version id in decimal digits
     */
    @RequestMapping(method = GET, value = "{fromConfigId}/entities/diff/{toConfigId}")
    public TsmResponse getEntitiesDiff(@PathVariable String fromConfigId,
                                       @PathVariable String toConfigId) throws Exception {
        // Both ids are resolved and must exist, or 404 is thrown before any entity is compared.
        IClusterConfiguration fromConfig = getUserConfigurationSettings(fromConfigId);
        IClusterConfiguration toConfig = getUserConfigurationSettings(toConfigId);

        Map<String, ConfigurationEntityDataType> entities = Maps.newHashMap();

        // Each registered entity is diffed on its own; entities with no differing keys are left
        // out of the result map.
        for (String entityId : m_entityRegistry.keySet()) {
            Optional<ConfigurationEntityDataType> entity = getEntityDiff(
                    fromConfig.createResolvedConfigurationIgnoringOverrides(),
                    toConfig.createResolvedConfigurationIgnoringOverrides(),
                    entityId);

            if (entity.isPresent()) {
                entities.put(entityId, entity.get());
            }
        }

        TsmResponse response = new TsmResponse();
        response.setConfigEntities(entities);
        return response;
    }

    /**
     * Verify the identity store user mapping for the given search string
     */
    @RequestMapping(method = GET, value = "{configId}/entities/identity/verify-user-mappings")
    public TsmResponse verifyIdentityStoreUserMapping(@PathVariable String configId, @RequestParam(value = "search-string", required = true) String searchString) throws Exception {
        // The id must be pending, and the pending version is resolved again to tell the identity
        // service which settings to test the search string against.
        validateConfigId(configId, "pending");

        IdentityStoreService entityFn = (IdentityStoreService) m_entityRegistry.get("identityStore");
        ExternalUserType user = entityFn.verifyUserMapping(resolveConfigId("pending"), searchString);

        TsmResponse response = new TsmResponse();
        response.setExternalUser(user);
        return response;
    }

    /**
     * Verify the identity store group mapping for the given search string
     */
    @RequestMapping(method = GET, value = "{configId}/entities/identity/verify-group-mappings")
    public TsmResponse verifyIdentityStoreGroupMapping(@PathVariable String configId, @RequestParam(value = "search-string", required = true) String searchString) throws Exception {
        validateConfigId(configId, "pending");

        // Same flow as user mapping verification, but for a group; search-string is required, so
        // Spring rejects a request without it before this method runs.
        IdentityStoreService entityFn = (IdentityStoreService) m_entityRegistry.get("identityStore");
        ExternalGroupType group = entityFn.verifyGroupMapping(resolveConfigId("pending"), searchString);

        TsmResponse response = new TsmResponse();
        response.setExternalGroup(group);
        return response;
    }

    /**
     * Exports the metadata xml file for SAML configuration
     */
    @RequestMapping(method = GET, value = "{configId}/entities/saml/export-metadata")
    public ResponseEntity<StreamingResponseBody> getSAMLExportMetadataFile(@PathVariable String configId) throws Exception {
        // Metadata is generated from the pending settings, and the file on disk is streamed back
        // under its own file name as an XML attachment.
        validateConfigId(configId, "pending");

        SAMLSettingsService entityFn = (SAMLSettingsService) m_entityRegistry.get("samlSettings");
        Path metadataFile = entityFn.generateMetaDataXmlFile(resolveConfigId("pending"));
        return serveFileDownload(new MediaType("application", "xml"), metadataFile.getFileName().toString(), metadataFile);
    }

    /**
     * Upload config files and merge keys
     *
     * @PathVariable String configId - can only be pending
     * @PathVariable String entity - the config entity the files belong to
     *
     * @param files - files sent
     * @param configKeys - config keys to merge files into
     *
     * Returns NO_CONTENT if the request succeeds
     */
    @RequestMapping(method = POST, value = "{configId}/file/upload/{entity}")
    public ResponseEntity<Object> handleFileUpload(@RequestParam("files") MultipartFile[] files,
                                             @RequestParam("configKeys") String[] configKeys,
                                             @PathVariable String configId,
                                             @PathVariable String entity) throws Exception {
        // Every filename is validated before the id check, so a bad upload name fails even when
        // the id is wrong.
        List<String> filenames = Arrays.stream(files)
            .map(f -> SpringControllerUtils.validateAndGetMultipartFilename(f))
            .collect(Collectors.toList());
        s_logger.debug("Uploading config file(s): {}", String.join(", ", filenames));

        validateConfigId(configId, "pending");

        // An unknown entity name in the path gives 404 before any file is written to disk.
        IConfigEntityFunctions<?> entityFn = m_entityRegistry.get(entity);
        if (entityFn == null) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.entity", new Object[]{entity});
        }

        Map<String, File> configFiles = new HashMap<>();

        // Pre-processing
        for (int i = 0; i < files.length; i++) {
            // A key with no matching file-service key fails the whole request; the 404 lists all
            // submitted keys, not just the failing one.
            Optional<String> cfsKey = entityFn.getClientFileServiceKey(configKeys[i]);
            if (!cfsKey.isPresent()) {
                s_logger.error("Matching CFS Keys not found for "+configKeys[i]);
                throw new ResourceNotFoundException(RestApiErrorResponseCode.RESOURCE_NOT_FOUND, "errors.resource_not_found.summary", new Object[]{Arrays.toString(configKeys)});
            }
            // The file is size-checked, hashed and moved into the service temp dir before the
            // entity looks at it.
            File tempFile = createFileInTempFolderIfNecessary(files[i]);

            // Now update the temporary values referenced by that key, if any
            // note that we save any new values as a patch, in order
            // to avoid clobbering any existing settings when promoting
            Optional<IConfigurationSettings> patch = entityFn.processEntityFile(configKeys[i], tempFile, SpringControllerUtils.validateAndGetMultipartFilename(files[i]));

            // Patches are merged file by file, so if a later file fails, patches from earlier
            // files are already in pending.
            if (patch.isPresent()) {
                m_configService.mergePendingConfiguration(patch.get());
            }

            // Two files mapping to the same file-service key leave only the later file in the map.
            configFiles.put(cfsKey.get(), tempFile);
        }

        // All files are handed to the service in one call only after every file has been
        // processed.
        try {
            m_configService.uploadConfigurationFiles(configFiles);
            return new ResponseEntity<>(HttpStatus.NO_CONTENT);
        } catch (RestException ex) {
            throw ex;
        } catch (IOException ie) {
            throw new RestException(
                RestApiErrorResponseCode.INTERNAL_SERVER_ERROR,
                "errors.file_upload_copy_error.summray", "errors.file_upload_copy_error.detail");
        } catch (Exception ex) {
            throw new RestException(
                RestApiErrorResponseCode.BAD_FILE_UPLOAD,
                "errors.bad_file_upload.summary", "errors.bad_file_upload.general.detail", ex);
        }
    }

    @RequestMapping(method = GET, value = "sensitiveKeys")
    public TsmResponse getSensitiveKeys() {
        TsmResponse response = new TsmResponse();
        // Exposes the same secret key list that hideSensitiveKeys uses for masking.
        response.setSensitiveKeys(SecretsList.getKeys());

        return response;
    }

    private void validateConfigId(String configId, String allowedConfigId) throws Exception{
        // First check: the id must equal the one allowed name ignoring case, so "PENDING" passes
        // for "pending"; any other id gives 405.
        if (!allowedConfigId.equalsIgnoreCase(configId)) {
            throw new RestException(
                    RestApiErrorResponseCode.METHOD_NOT_ALLOWED,
                    "errors.method_not_allowed.summary",
                    "errors.method_not_allowed.detail");
        }

        // Second check: the resolved version must be a known version, otherwise 404 reporting the
        // id as the caller sent it.
        Collection<String> validVersions = m_configService.getVersions();

        if (!validVersions.contains(resolveConfigId(configId))) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.version", new Object[]{configId});
        }
    }

    /**
     * Get differences between the two configurations for the given entity. Will return an empty optional if
     * there are no differences.
     *
     * @param fromConfig - The config keys from
     * @param toConfig - The config keys to
     * @param entityId - The entity ID to get the diff
     * @return the differences
     * @throws Exception
     */
    private Optional<ConfigurationEntityDataType> getEntityDiff(IConfigurationSettings fromConfig, IConfigurationSettings toConfig, String entityId) throws Exception {
        // An unknown entity gives 404; when called from getEntitiesDiff the id always comes from
        // the registry's own key set.
        IConfigEntityFunctions<?> entityFn = m_entityRegistry.get(entityId);

        if (entityFn == null) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.entity", new Object[]{entityId});
        }

        // Both sides are cut down to the entity's backing keys so that keyDiff only sees keys this
        // entity owns.
        IConfigurationSettings fromFiltered = fromConfig.filter((x , v) -> entityFn.backingConfigKeys().contains(x));
        IConfigurationSettings toFiltered = toConfig.filter((x , v) -> entityFn.backingConfigKeys().contains(x));

        IConfigurationSettings entityDiff = ConfigurationSettingsImpl.keyDiff(fromFiltered, toFiltered);

        // Nothing differs for this entity, so it is left out of the diff response.
        if (entityDiff.isEmpty()) {
            return Optional.empty();
        }
        else {
            // The entity is built from the diff entries alone, so only differing fields are
            // filled.
            return Optional.of(entityFn.fromKeysPartialForDiff(entityDiff));
        }
    }

    private String resolveConfigId(String configId) {
        // The requested-version lookup is passed as a supplier rather than a fetched value.
        return StaticVersionResolver.resolveIdToVersion(configId, m_configService::getRequestedVersion);
    }

    // Returns rather than throws, so callers write throw badRequest(...); the field name is passed
    // as the message argument.
    private static RestException badRequest(String invalidParameter) {
        return new RestException(
                RestApiErrorResponseCode.BAD_PARAMS,
                "errors.validation.summary",
                "errors.validation.detail.required_field",
                new Object[]{invalidParameter});
    }

    private Pattern validateFilter(String filter) {
        try {
            // A syntax error becomes a bad-parameter error carrying the filter text.
            return Pattern.compile(filter);
        } catch (PatternSyntaxException e) {
            throw new BadParameterException("errors.bad_params.configuration.invalid_regex", new Object[]{filter});
        }
    }

    // Gives the layered cluster configuration used for diffs; the 404 quotes the caller's id, not
    // the resolved version.
    private IClusterConfiguration getUserConfigurationSettings(String configurationId) throws Exception {
        String configVersion = resolveConfigId(configurationId);
        Optional<IClusterConfiguration> config = m_configService.getUserConfiguration(configVersion);

        if (!config.isPresent()) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.version", new Object[]{configurationId});
        }

        return config.get();
    }

    // Gives the flat generated settings used for key reads and entity views; same resolution and
    // 404 rule as getUserConfigurationSettings.
    private IConfigurationSettings getConfigurationSettings(String configurationId) throws Exception {
        String configVersion = resolveConfigId(configurationId);
        Optional<IConfigurationSettings> config = m_configService.getGeneratedConfiguration(configVersion);

        if (!config.isPresent()) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.version", new Object[]{configurationId});
        }

        return config.get();
    }

    private ResponseEntity<StreamingResponseBody> serveFileDownload(MediaType mediaType, String attachmentName, Path fileOnDisk) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(mediaType);
        // The file name is written into the header as given, so it shows up as the download's save
        // name.
        headers.set("Content-Disposition", "attachment;filename=" + attachmentName);

        // The file is opened only when Spring calls writeTo after this method returns, so it must
        // still exist then; try-with-resources closes it after the copy.
        final StreamingResponseBody body = new StreamingResponseBody() {
            @Override
            public void writeTo(OutputStream outputStream) throws IOException {
                try (InputStream archiveStream = Files.newInputStream(fileOnDisk)) {
                    long bytes = IOUtils.copy(archiveStream, outputStream);
                    s_logger.debug("Sent {} bytes for file {}", bytes, fileOnDisk);
                }
            }
        };

        return new ResponseEntity<>(body, headers, HttpStatus.OK);
    }

    /**
     * Saves the uploaded file to a temporary file and renames it with its hash.
     */
    File createFileInTempFolderIfNecessary(MultipartFile file) throws Exception {
        // Package-private rather than private, and called once per uploaded file by
        // handleFileUpload.
        String filename = SpringControllerUtils.validateAndGetMultipartFilename(file);

        // The size limit is read in bytes from the requested configuration; only sizes strictly
        // above it fail, e.g. limit 1048576 rejects 1048577 bytes but accepts 1048576.
        long fileSizeBytes = m_configService.getRequestedConfiguration().getLong("cfs.filesize.limit");
        if (file.getSize() > fileSizeBytes) {
            throw new RestException(
                RestApiErrorResponseCode.PAYLOAD_TOO_LARGE,
                "errors.payload_too_large.summary",
                "errors.payload_too_large.file.detail",
                new Object[]{filename, fileSizeBytes});
        }

        // The uploaded filename is the temp-file prefix, and File.createTempFile throws
        // IllegalArgumentException for prefixes shorter than three characters.
        File tempFile = File.createTempFile(filename, ".tmp");
        file.transferTo(tempFile);
        // The hash is computed from the saved copy, so a blank result means the saved file could
        // not be hashed and the upload fails with 500.
        String hash = ConfigurationFileServiceHelper.computeHash(tempFile);

        if (!StringUtils.isBlank(hash)) {
            // The temp file is renamed with its hash into the service temp dir, and that renamed
            // file is what callers pair with the file-service key.
            return ConfigurationFileServiceHelper.renameFileWithHashAndSaveInController(m_serviceEnvironment.getTempDir(), tempFile, hash, filename);
        } else {
            s_logger.debug("Cannot compute Hash for the file " + filename);
            throw new RestException(RestApiErrorResponseCode.INTERNAL_SERVER_ERROR, "errors.bad_file_upload.summary", "errors.bad_file_upload.general.detail");
        }
    }

    private Map<String, Object> getDefaultConfigDeltas(TsmRequest request) {
        Map<String, Object> defaultConfigDeltas;
        // A cluster config in the request wins over the flat key map; its resolved values,
        // ignoring overrides, become the deltas.
        if (request.getClusterConfig() != null) {
            defaultConfigDeltas = ClusterConfigurationBuilder.newBuilderFromViewModel(request.getClusterConfig()).build().createResolvedConfigurationIgnoringOverrides();
        } else {
            // Null values are dropped here because Collectors.toMap throws on null values; those
            // keys are picked up as removals by getDeleteDefaultConfigs.
            defaultConfigDeltas = request.getConfigKeys().entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
        }
        return defaultConfigDeltas;
    }

    private Set<String> getDeleteDefaultConfigs(TsmRequest request) {
        Set<String> deleteDefaultConfigs;
        if (request.getClusterConfig() != null) {
            // Mirrors getDefaultConfigDeltas: for configKeys {a:"1", b:null} the deltas are
            // {a:"1"} and the removals are {b}.
            deleteDefaultConfigs = IClusterConfiguration.getSharedConfigKeysWithNullValue(request.getClusterConfig());
        } else {
            deleteDefaultConfigs = request.getConfigKeys().entrySet().stream().filter(e -> e.getValue() == null)
                    .map(e -> e.getKey())
                    .collect(Collectors.toSet());
        }
        return deleteDefaultConfigs;
    }

    private TsmResponse setConfigResponse(Map<String, Object> defaultConfig) {
        TsmResponse response = new TsmResponse();
        // The same map is returned twice, as configKeys and inside clusterConfig, so clients
        // reading either field see identical entries.
        response.setConfigKeys(defaultConfig);
        InnerConfigEntriesType innerConfigEntriesType = new InnerConfigEntriesType();
        innerConfigEntriesType.setEntries(defaultConfig);
        // The flag comes from this node's IConfiguration with default false, not from the
        // requested cluster configuration.
        boolean perServiceConfigFeatureEnabled = m_configuration.getProperty("features.PerServiceConfig", Boolean.class, false);
        ClusterConfigType o;
        // With per-service config on, entries sit under a "default" section, e.g. {"default":
        // {entries}}; otherwise the entries object is the config itself.
        if(perServiceConfigFeatureEnabled) {
            Map<String, InnerConfigEntriesType> defaultConfigSection = new HashMap<>();
            defaultConfigSection.put("default", innerConfigEntriesType);
            o = new MultiLevelClusterConfigType();
            ((MultiLevelClusterConfigType) o).setConfig(defaultConfigSection);
        } else {
            o = new FlatClusterConfigType();
            ((FlatClusterConfigType) o).setConfig(innerConfigEntriesType);
        }

        response.setClusterConfig(o);
        return response;
    }
}
