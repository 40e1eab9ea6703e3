/*
 * Translates the "Customization" panel between flat configuration settings and a
 * CustomizationSettingsType: a server name plus three logos (header, sign-in, compact), each with
 * a custom flag, height, width, path and a file id. fromKeys reads every key, while
 * fromKeysPartialForDiff copies only keys that are present. toKeys writes the entity back to a
 * fresh settings object. An uploaded logo enters through processEntityFile, which decodes the
 * image, picks setHeader, setSignIn or setCompact from the logo's path key, and converts the
 * result with toKeys. getClientFileServiceKey links each path key to the extra key that stores
 * that logo's file id.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.CfsConfigurations;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.viewmodels.CustomizationSettingsType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Optional;
import java.util.Set;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * An IConfigEntityFunctions implementation for the "Customization" panel of the tabadmin UI. Note that
 * the custom logos actually have a binary attached to them, and this is handled in
 * {@link #processEntityFile}.
 */
@Component
public class CustomizationSettingsService implements IConfigEntityFunctions<CustomizationSettingsType> {

    // BEGIN_CONFIG_KEYS
    public static final String NAME = "wgserver.name";
    /**
     * Each logo uses the same four key suffixes (custom flag, height, width, path), so a new logo
     * needs all four here, a case in getClientFileServiceKey, and matching lines in fromKeys,
     * fromKeysPartialForDiff and toKeys.
     */
    public static final String HAS_HEADER_LOGO = "wgserver.header_logo.custom";
    public static final String HEADER_LOGO_HEIGHT = "wgserver.header_logo.height";
    public static final String HEADER_LOGO_WIDTH = "wgserver.header_logo.width";
    public static final String HEADER_LOGO_PATH = "wgserver.header_logo.path";
    public static final String HAS_SIGN_IN_LOGO = "wgserver.sign_in_logo.custom";
    public static final String SIGN_IN_LOGO_HEIGHT = "wgserver.sign_in_logo.height";
    public static final String SIGN_IN_LOGO_WIDTH = "wgserver.sign_in_logo.width";
    public static final String SIGN_IN_LOGO_PATH = "wgserver.sign_in_logo.path";
    public static final String HAS_COMPACT_LOGO = "wgserver.compact_logo.custom";
    public static final String COMPACT_LOGO_HEIGHT = "wgserver.compact_logo.height";
    public static final String COMPACT_LOGO_WIDTH = "wgserver.compact_logo.width";
    public static final String COMPACT_LOGO_PATH = "wgserver.compact_logo.path";
    // END_CONFIG_KEYS

    private static Logger s_logger = LoggerFactory.getLogger(CustomizationSettingsService.class);

    /**
     * Holds the 13 plain keys plus the three file-id keys. This initializer calls the instance
     * method getClientFileServiceKey while the object is being built; that works only because the
     * method reads nothing but constants. Calling get() is safe only because each argument is a
     * path key that has a case there.
     */
    private final ImmutableSet<String> m_configKeys = ImmutableSet.of(
            NAME,
            HAS_HEADER_LOGO,
            HEADER_LOGO_HEIGHT,
            HEADER_LOGO_WIDTH,
            HEADER_LOGO_PATH,
            HAS_SIGN_IN_LOGO,
            SIGN_IN_LOGO_HEIGHT,
            SIGN_IN_LOGO_WIDTH,
            SIGN_IN_LOGO_PATH,
            HAS_COMPACT_LOGO,
            COMPACT_LOGO_HEIGHT,
            COMPACT_LOGO_WIDTH,
            COMPACT_LOGO_PATH,
            getClientFileServiceKey(HEADER_LOGO_PATH).get(),
            getClientFileServiceKey(SIGN_IN_LOGO_PATH).get(),
            getClientFileServiceKey(COMPACT_LOGO_PATH).get());

    /**
     * Identifier for this settings group, kept apart from the config keys it covers.
     */
    public String name() {
        return "customization";
    }

    @Override
    public CustomizationSettingsType fromKeys(IConfigurationSettings settings) {
        // A null settings object gives a null entity rather than an empty one.
        if (settings == null) {
            return null;
        }

        CustomizationSettingsType rval = new CustomizationSettingsType();

        rval.setServerName(settings.getString(NAME));
        rval.setHeaderLogo(settings.getBoolean(HAS_HEADER_LOGO));
        rval.setHeaderLogoHeight(settings.getInteger(HEADER_LOGO_HEIGHT));
        rval.setHeaderLogoWidth(settings.getInteger(HEADER_LOGO_WIDTH));
        rval.setHeaderLogoPath(settings.getString(HEADER_LOGO_PATH));
        rval.setSignInLogo(settings.getBoolean(HAS_SIGN_IN_LOGO));
        rval.setSignInLogoHeight(settings.getInteger(SIGN_IN_LOGO_HEIGHT));
        rval.setSignInLogoWidth(settings.getInteger(SIGN_IN_LOGO_WIDTH));
        rval.setSignInLogoPath(settings.getString(SIGN_IN_LOGO_PATH));
        rval.setCompactLogo(settings.getBoolean(HAS_COMPACT_LOGO));
        rval.setCompactLogoHeight(settings.getInteger(COMPACT_LOGO_HEIGHT));
        rval.setCompactLogoWidth(settings.getInteger(COMPACT_LOGO_WIDTH));
        rval.setCompactLogoPath(settings.getString(COMPACT_LOGO_PATH));
        // File ids are not stored under their path keys but under keys derived from them, for
        // example HEADER_LOGO_PATH maps to the CFS_HEADER_LOGO_FILE name.
        rval.setHeaderLogoFileId(settings.getString(getClientFileServiceKey(HEADER_LOGO_PATH).get()));
        rval.setSignInLogoFileId(settings.getString(getClientFileServiceKey(SIGN_IN_LOGO_PATH).get()));
        rval.setCompactLogoFileId(settings.getString(getClientFileServiceKey(COMPACT_LOGO_PATH).get()));

        return rval;
    }

    /**
     * Unlike fromKeys, a field is set only when its key is present, so a diff can tell a missing
     * key apart from a key whose value is false, zero or empty.
     */
    @Override
    public CustomizationSettingsType fromKeysPartialForDiff(IConfigurationSettings settings) {
        if (settings == null) {
            return null;
        }

        CustomizationSettingsType rval = new CustomizationSettingsType();

        if (settings.containsKey(NAME)) {
            rval.setServerName(settings.getString(NAME));

        }

        if (settings.containsKey(HAS_HEADER_LOGO)) {
            rval.setHeaderLogo(settings.getBoolean(HAS_HEADER_LOGO));
        }

        if (settings.containsKey(HEADER_LOGO_HEIGHT)) {
            rval.setHeaderLogoHeight(settings.getInteger(HEADER_LOGO_HEIGHT));
        }

        if (settings.containsKey(HEADER_LOGO_WIDTH)) {
            rval.setHeaderLogoWidth(settings.getInteger(HEADER_LOGO_WIDTH));
        }

        if (settings.containsKey(HEADER_LOGO_PATH)) {
            rval.setHeaderLogoPath(settings.getString(HEADER_LOGO_PATH));
        }


        if (settings.containsKey(HAS_SIGN_IN_LOGO)) {
            rval.setSignInLogo(settings.getBoolean(HAS_SIGN_IN_LOGO));
        }

        if (settings.containsKey(SIGN_IN_LOGO_HEIGHT)) {
            rval.setSignInLogoHeight(settings.getInteger(SIGN_IN_LOGO_HEIGHT));
        }

        if (settings.containsKey(SIGN_IN_LOGO_WIDTH)) {
            rval.setSignInLogoWidth(settings.getInteger(SIGN_IN_LOGO_WIDTH));
        }

        if (settings.containsKey(SIGN_IN_LOGO_PATH)) {
            rval.setSignInLogoPath(settings.getString(SIGN_IN_LOGO_PATH));
        }

        // The header and sign-in file ids are read here; the compact logo's fields, including its
        // file id, are handled in customizationSettingsForCompactLogo.
        if (settings.containsKey(getClientFileServiceKey(HEADER_LOGO_PATH).get())) {
            rval.setHeaderLogoFileId(settings.getString(getClientFileServiceKey(HEADER_LOGO_PATH).get()));
        }

        if (settings.containsKey(getClientFileServiceKey(SIGN_IN_LOGO_PATH).get())) {
            rval.setSignInLogoFileId(settings.getString(getClientFileServiceKey(SIGN_IN_LOGO_PATH).get()));
        }

        customizationSettingsForCompactLogo(settings, rval);

        return rval;
    }

    /**
     * Follows the same present-key-only rule for the compact logo, filling the entity passed in
     * rather than returning a new one.
     */
    private void customizationSettingsForCompactLogo(IConfigurationSettings settings, CustomizationSettingsType rval) {
        if (settings.containsKey(HAS_COMPACT_LOGO)) {
            rval.setCompactLogo(settings.getBoolean(HAS_COMPACT_LOGO));
        }

        if (settings.containsKey(COMPACT_LOGO_HEIGHT)) {
            rval.setCompactLogoHeight(settings.getInteger(COMPACT_LOGO_HEIGHT));
        }

        if (settings.containsKey(COMPACT_LOGO_WIDTH)) {
            rval.setCompactLogoWidth(settings.getInteger(COMPACT_LOGO_WIDTH));
        }

        if (settings.containsKey(COMPACT_LOGO_PATH)) {
            rval.setCompactLogoPath(settings.getString(COMPACT_LOGO_PATH));
        }

        if (settings.containsKey(getClientFileServiceKey(COMPACT_LOGO_PATH).get())) {
            rval.setCompactLogoFileId(settings.getString(getClientFileServiceKey(COMPACT_LOGO_PATH).get()));
        }
    }


    /**
     * Builds a new settings object on every call and passes each entity field, including the three
     * file ids, through ServiceUtils.setIfPresent. What ends up stored for fields the entity never
     * set depends on that helper.
     */
    @Override
    public IConfigurationSettings toKeys(CustomizationSettingsType entityData) throws Exception {
        IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();

        ServiceUtils.setIfPresent(userSettings, NAME, entityData.getServerName());
        ServiceUtils.setIfPresent(userSettings, HAS_HEADER_LOGO, entityData.isHeaderLogo());
        ServiceUtils.setIfPresent(userSettings, HEADER_LOGO_HEIGHT, entityData.getHeaderLogoHeight());
        ServiceUtils.setIfPresent(userSettings, HEADER_LOGO_WIDTH, entityData.getHeaderLogoWidth());
        ServiceUtils.setIfPresent(userSettings, HEADER_LOGO_PATH, entityData.getHeaderLogoPath());
        ServiceUtils.setIfPresent(userSettings, HAS_SIGN_IN_LOGO, entityData.isSignInLogo());
        ServiceUtils.setIfPresent(userSettings, SIGN_IN_LOGO_HEIGHT, entityData.getSignInLogoHeight());
        ServiceUtils.setIfPresent(userSettings, SIGN_IN_LOGO_WIDTH, entityData.getSignInLogoWidth());
        ServiceUtils.setIfPresent(userSettings, SIGN_IN_LOGO_PATH, entityData.getSignInLogoPath());
        ServiceUtils.setIfPresent(userSettings, HAS_COMPACT_LOGO, entityData.isCompactLogo());
        ServiceUtils.setIfPresent(userSettings, COMPACT_LOGO_HEIGHT, entityData.getCompactLogoHeight());
        ServiceUtils.setIfPresent(userSettings, COMPACT_LOGO_WIDTH, entityData.getCompactLogoWidth());
        ServiceUtils.setIfPresent(userSettings, COMPACT_LOGO_PATH, entityData.getCompactLogoPath());
        // The file ids use the same derived keys as fromKeys, so reading then writing an entity
        // round-trips to the same key names.
        ServiceUtils.setIfPresent(userSettings, getClientFileServiceKey(HEADER_LOGO_PATH).get(), entityData.getHeaderLogoFileId());
        ServiceUtils.setIfPresent(userSettings, getClientFileServiceKey(SIGN_IN_LOGO_PATH).get(), entityData.getSignInLogoFileId());
        ServiceUtils.setIfPresent(userSettings, getClientFileServiceKey(COMPACT_LOGO_PATH).get(), entityData.getCompactLogoFileId());

        return userSettings;
    }

    /**
     * Performs no checks, so any value the entity holds passes validation.
     */
    @Override
    public void validate(CustomizationSettingsType entityData, IConfigurationSettings settingsForValidation) {
    }

    /**
     * The same immutable set is returned on every call.
     */
    @Override
    public Set<String> backingConfigKeys() {
        return m_configKeys;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Returning false means this group is not offered for setting before initialization.
     */
    @Override
    public boolean canSetBeforeInitialization() {
        return false;
    }

    /**
     * Only the three logo path keys produce settings. For example, a 200x100 PNG sent for
     * HEADER_LOGO_PATH goes to setHeader, which records height 100 and width 200 and logs a
     * warning because 200 is above 160. toKeys then turns that into the header flag and size keys.
     */
    @Override
    public Optional<IConfigurationSettings> processEntityFile(String configKey, File file, String originalFileName) throws Exception {
        // ImageIO.read returns null when no installed reader recognises the format. That case
        // becomes a BAD_FILE_UPLOAD RestException carrying the original file name for the message.
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new RestException(RestApiErrorResponseCode.BAD_FILE_UPLOAD, "errors.bad_file_upload.summary", "errors.bad_file_upload.image.not_an_image", originalFileName);
        }

        // Switching on a String throws NullPointerException if configKey is null, so callers must
        // pass a key.
        switch (configKey) {
            case CustomizationSettingsService.HEADER_LOGO_PATH:
                return Optional.of(toKeys(CustomizationSettingsService.setHeader(image)));
            case CustomizationSettingsService.SIGN_IN_LOGO_PATH:
                return Optional.of(toKeys(CustomizationSettingsService.setSignIn(image)));
            case CustomizationSettingsService.COMPACT_LOGO_PATH:
                return Optional.of(toKeys(CustomizationSettingsService.setCompact(image)));

        }
        // Other keys, including a file-id key, give an empty result after the image has already
        // been decoded.
        return Optional.empty();
    }

    /**
     * Builds an entity with only the header logo fields filled. The size check only logs a
     * warning: the real dimensions are still stored and nothing is resized here.
     */
    public static CustomizationSettingsType setHeader(BufferedImage headerLogo) {
        CustomizationSettingsType entity = new CustomizationSettingsType();
        entity.setHeaderLogo(true);
        entity.setHeaderLogoHeight(headerLogo.getHeight());
        entity.setHeaderLogoWidth(headerLogo.getWidth());
        // Either side alone above 160 triggers the warning; for example, 160x161 warns and 160x160
        // does not.
        if (headerLogo.getHeight() > 160 || headerLogo.getWidth() > 160) {
            s_logger.warn(
                    "The header logo is {}x{} px, which is larger than 160x160 px. It will be cropped to fit.",
                    headerLogo.getWidth(), headerLogo.getHeight());
        }
        return entity;
    }

    /**
     * Same pattern as setHeader, with a 3000 px limit on each side for the sign-in logo.
     */
    public static CustomizationSettingsType setSignIn(BufferedImage signInLogo) {
        CustomizationSettingsType entity = new CustomizationSettingsType();
        entity.setSignInLogo(true);
        entity.setSignInLogoHeight(signInLogo.getHeight());
        entity.setSignInLogoWidth(signInLogo.getWidth());
        if (signInLogo.getHeight() > 3000 || signInLogo.getWidth() > 3000) {
            s_logger.warn(
                    "The sign-in logo is {}x{} px, which is larger than 3000x3000 px. It will be cropped to fit.",
                    signInLogo.getWidth(), signInLogo.getHeight());
        }
        return entity;
    }

    /**
     * Same pattern for the compact logo with a 32 px limit; here width is set before height, which
     * makes no difference to the result.
     */
    public static CustomizationSettingsType setCompact(BufferedImage compactLogo) {
        CustomizationSettingsType entity = new CustomizationSettingsType();
        entity.setCompactLogo(true);
        entity.setCompactLogoWidth(compactLogo.getWidth());
        entity.setCompactLogoHeight(compactLogo.getHeight());
        // The log arguments are width then height, matching the WxH wording of the message.
        if (compactLogo.getWidth() > 32 || compactLogo.getHeight() > 32) {
            s_logger.warn(
                    "The compact logo is {}x{} px, which is larger than 32x32 px. It will be cropped to fit.",
                    compactLogo.getWidth(), compactLogo.getHeight());
        }
        return entity;
    }

    /**
     * Maps each logo path key to the key that stores its uploaded file id. m_configKeys, fromKeys,
     * fromKeysPartialForDiff and toKeys all rely on this mapping.
     */
    @Override
    public Optional<String> getClientFileServiceKey(String configKey) {
        switch (configKey) {
            case HEADER_LOGO_PATH:
                return Optional.of(CfsConfigurations.CFS_HEADER_LOGO_FILE.toString());
            case SIGN_IN_LOGO_PATH:
                return Optional.of(CfsConfigurations.CFS_SIGNIN_LOGO_FILE.toString());
            case COMPACT_LOGO_PATH:
                return Optional.of(CfsConfigurations.CFS_COMPACT_LOGO_FILE.toString());
            // Any key other than the three path keys, including NAME and the size keys, has no
            // file-id key.
            default:
                return Optional.empty();

        }

    }
}
