/*
 * Maps the local password policies, password expiration and sign-in rate limiting settings between
 * a flat set of configuration keys and one view-model object, and checks pending changes before
 * they are stored. fromKeys reads all fifteen keys into the entity, fromKeysPartialForDiff reads
 * only the keys that are present, and toKeys writes back only the fields the entity holds, so all
 * three work over the same keys listed in m_configKeys. validate merges the output of toKeys into
 * a copy of the supplied settings and checks the password length bounds and their order on that
 * merged result. Every field is final and set only in the constructor, so calls share no changing
 * state and need no order.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.config.IGeneratedConfigurationReader;
import com.elverel.tabadmin.webapp.exceptions.AuthenticationConfigurationRestException;
import com.elverel.tabadmin.webapp.viewmodels.LocalAuthenticationSettingsType;

import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.Range;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
 * Fetches and updates the local authentication policy settings.
 */
@Component
public class LocalAuthenticationSettingsService implements IConfigEntityFunctions<LocalAuthenticationSettingsType>  {

    /**
     * Returned by name() as this entity's identifier, so changing it changes the name callers see
     * for the whole entity.
     */
    private static final String ENTITY_ID = "localAuthenticationSettings";

    /**
     * Composition policy keys. Each policy that carries a value pairs an enabled flag with a
     * separate value key. A new key must be added to m_configKeys, fromKeys,
     * fromKeysPartialForDiff and toKeys together, or reads, diffs and writes will disagree about
     * it.
     */
    private static final String POLICY_BLACKLISTED_PASSWORDS_ENABLED = "wgserver.localauth.policies.blacklistedpasswords.enabled";
    private static final String POLICY_BLACKLISTED_PASSWORDS_FILEPATH = "wgserver.localauth.policies.blacklistedpasswords.filepath";
    private static final String POLICY_MAXIMUM_PASSWORD_LENGTH_ENABLED = "wgserver.localauth.policies.maximumpasswordlength.enabled";
    private static final String POLICY_MAXIMUM_PASSWORD_LENGTH_VALUE = "wgserver.localauth.policies.maximumpasswordlength.value";
    private static final String POLICY_MINIMUM_PASSWORD_LENGTH_ENABLED = "wgserver.localauth.policies.minimumpasswordlength.enabled";
    private static final String POLICY_MINIMUM_PASSWORD_LENGTH_VALUE = "wgserver.localauth.policies.minimumpasswordlength.value";
    private static final String POLICY_MUST_CONTAIN_LETTERS_ENABLED = "wgserver.localauth.policies.mustcontainletters.enabled";
    private static final String POLICY_MUST_CONTAIN_NUMBERS_ENABLED = "wgserver.localauth.policies.mustcontainnumbers.enabled";
    private static final String POLICY_MUST_CONTAIN_SYMBOLS_ENABLED = "wgserver.localauth.policies.mustcontainsymbols.enabled";
    private static final String POLICY_MUST_CONTAIN_UPPERCASE_ENABLED = "wgserver.localauth.policies.mustcontainuppercase.enabled";

    /**
     * Expiration is an enabled flag plus a day count. validate checks neither of them, so any
     * integer stored under the day key is accepted.
     */
    private static final String PASSWORD_EXPIRATION_DAYS_ENABLED = "wgserver.localauth.passwordexpiration.enabled";
    private static final String PASSWORD_EXPIRATION_DAYS_VALUE = "wgserver.localauth.passwordexpiration.days";

    /**
     * The back-off limit has no enabled flag of its own, unlike the attempt limit that follows it.
     * validate range-checks none of the three rate-limiting values.
     */
    private static final String RATE_LIMITING_MAX_BACKOFF_MINUTES = "wgserver.localauth.ratelimiting.maxbackoff.minutes";
    private static final String RATE_LIMITING_MAX_ATTEMPTS_ENABLED = "wgserver.localauth.ratelimiting.maxattempts.enabled";
    private static final String RATE_LIMITING_MAX_ATTEMPTS_VALUE = "wgserver.localauth.ratelimiting.maxattempts.value";

    /**
     * Allowed range for the minimum-length policy value, inclusive: 4 through 255.
     */
    private static final Integer MIN_PASSWORD_MIN_LENGTH = 4;
    /**
     * Both upper bounds are 255, so a minimum at the top of its range can still be matched by an
     * equal maximum and pass the ordering check in validate.
     */
    private static final Integer MAX_PASSWORD_MIN_LENGTH = 255;

    /**
     * Allowed range for the maximum-length policy value, inclusive: 8 through 255.
     */
    private static final Integer MIN_PASSWORD_MAX_LENGTH = 8;
    private static final Integer MAX_PASSWORD_MAX_LENGTH = 255;

    /**
     * Built once in the constructor and handed out unchanged by backingConfigKeys. Being an
     * ImmutableSet, it cannot be altered by a caller that receives it.
     */
    private final ImmutableSet<String> m_configKeys;
    private final IGeneratedConfigurationReader m_generatedConfigurationReader;

    /**
     * Constructor for spring initialization.
     */
    @Autowired
    public LocalAuthenticationSettingsService(IGeneratedConfigurationReader generatedConfigurationReader) {
        m_generatedConfigurationReader = generatedConfigurationReader;
        // Every key read or written by this service must be listed here so diffs and reads cover
        // it.
        m_configKeys =
                ImmutableSet.of(
                    POLICY_BLACKLISTED_PASSWORDS_ENABLED, POLICY_BLACKLISTED_PASSWORDS_FILEPATH,
                    POLICY_MAXIMUM_PASSWORD_LENGTH_ENABLED, POLICY_MAXIMUM_PASSWORD_LENGTH_VALUE,
                    POLICY_MINIMUM_PASSWORD_LENGTH_ENABLED, POLICY_MINIMUM_PASSWORD_LENGTH_VALUE,
                    POLICY_MUST_CONTAIN_LETTERS_ENABLED, POLICY_MUST_CONTAIN_NUMBERS_ENABLED,
                    POLICY_MUST_CONTAIN_SYMBOLS_ENABLED, POLICY_MUST_CONTAIN_UPPERCASE_ENABLED,
                    PASSWORD_EXPIRATION_DAYS_ENABLED, PASSWORD_EXPIRATION_DAYS_VALUE,
                    RATE_LIMITING_MAX_BACKOFF_MINUTES,
                    RATE_LIMITING_MAX_ATTEMPTS_ENABLED, RATE_LIMITING_MAX_ATTEMPTS_VALUE
                );
    }

    public String name() {
        return ENTITY_ID;
    }

    /**
     * Reads every key unconditionally, so for a key missing from settings the field gets whatever
     * the getter returns for an absent key. A caller that must tell an absent key apart from a
     * stored value should use fromKeysPartialForDiff instead.
     */
    @Override
    public LocalAuthenticationSettingsType fromKeys(IConfigurationSettings settings) {
        // A null settings object gives a null entity rather than an empty one, and
        // fromKeysPartialForDiff does the same.
        if (settings == null) {
            return null;
        }
        LocalAuthenticationSettingsType rval = new LocalAuthenticationSettingsType();
        rval.setBlacklistedPasswordsEnabled(settings.getBoolean(POLICY_BLACKLISTED_PASSWORDS_ENABLED));
        rval.setBlacklistedPasswordsFilepath(settings.getString(POLICY_BLACKLISTED_PASSWORDS_FILEPATH));
        rval.setMaximumPasswordLengthEnabled(settings.getBoolean(POLICY_MAXIMUM_PASSWORD_LENGTH_ENABLED));
        rval.setMaximumPasswordLengthValue(settings.getInteger(POLICY_MAXIMUM_PASSWORD_LENGTH_VALUE));
        rval.setMinimumPasswordLengthEnabled(settings.getBoolean(POLICY_MINIMUM_PASSWORD_LENGTH_ENABLED));
        rval.setMinimumPasswordLengthValue(settings.getInteger(POLICY_MINIMUM_PASSWORD_LENGTH_VALUE));
        rval.setMustContainLettersEnabled(settings.getBoolean(POLICY_MUST_CONTAIN_LETTERS_ENABLED));
        rval.setMustContainNumbersEnabled(settings.getBoolean(POLICY_MUST_CONTAIN_NUMBERS_ENABLED));
        rval.setMustContainSymbolsEnabled(settings.getBoolean(POLICY_MUST_CONTAIN_SYMBOLS_ENABLED));
        rval.setMustContainUppercaseEnabled(settings.getBoolean(POLICY_MUST_CONTAIN_UPPERCASE_ENABLED));

        rval.setPasswordExpirationDaysEnabled(settings.getBoolean(PASSWORD_EXPIRATION_DAYS_ENABLED));
        rval.setPasswordExpirationDaysValue(settings.getInteger(PASSWORD_EXPIRATION_DAYS_VALUE));

        rval.setMaxBackoffMinutesValue(settings.getInteger(RATE_LIMITING_MAX_BACKOFF_MINUTES));
        rval.setMaxNumberOfAttemptsEnabled(settings.getBoolean(RATE_LIMITING_MAX_ATTEMPTS_ENABLED));
        rval.setMaxNumberOfAttemptsValue(settings.getInteger(RATE_LIMITING_MAX_ATTEMPTS_VALUE));

        return rval;
    }


    /**
     * Each field is set only when its key is present, so an absent key stays unset and does not
     * show up in a diff as a change.
     */
    @Override
    public LocalAuthenticationSettingsType fromKeysPartialForDiff(IConfigurationSettings settings) {
        // Like fromKeys, a null settings object gives null rather than an entity with every field
        // unset.
        if (settings == null) {
            return null;
        }
        LocalAuthenticationSettingsType rval = new LocalAuthenticationSettingsType();
        if (settings.containsKey(POLICY_BLACKLISTED_PASSWORDS_ENABLED)) {
            rval.setBlacklistedPasswordsEnabled(settings.getBoolean(POLICY_BLACKLISTED_PASSWORDS_ENABLED));
        }
        if (settings.containsKey(POLICY_BLACKLISTED_PASSWORDS_FILEPATH)) {
            rval.setBlacklistedPasswordsFilepath(settings.getString(POLICY_BLACKLISTED_PASSWORDS_FILEPATH));
        }
        if (settings.containsKey(POLICY_MAXIMUM_PASSWORD_LENGTH_ENABLED)) {
            rval.setMaximumPasswordLengthEnabled(settings.getBoolean(POLICY_MAXIMUM_PASSWORD_LENGTH_ENABLED));
        }
        if (settings.containsKey(POLICY_MAXIMUM_PASSWORD_LENGTH_VALUE)) {
            rval.setMaximumPasswordLengthValue(settings.getInteger(POLICY_MAXIMUM_PASSWORD_LENGTH_VALUE));
        }
        if (settings.containsKey(POLICY_MINIMUM_PASSWORD_LENGTH_ENABLED)) {
            rval.setMinimumPasswordLengthEnabled(settings.getBoolean(POLICY_MINIMUM_PASSWORD_LENGTH_ENABLED));
        }
        if (settings.containsKey(POLICY_MINIMUM_PASSWORD_LENGTH_VALUE)) {
            rval.setMinimumPasswordLengthValue(settings.getInteger(POLICY_MINIMUM_PASSWORD_LENGTH_VALUE));
        }
        if (settings.containsKey(POLICY_MUST_CONTAIN_LETTERS_ENABLED)) {
            rval.setMustContainLettersEnabled(settings.getBoolean(POLICY_MUST_CONTAIN_LETTERS_ENABLED));
        }
        if (settings.containsKey(POLICY_MUST_CONTAIN_NUMBERS_ENABLED)) {
            rval.setMustContainNumbersEnabled(settings.getBoolean(POLICY_MUST_CONTAIN_NUMBERS_ENABLED));
        }
        if (settings.containsKey(POLICY_MUST_CONTAIN_SYMBOLS_ENABLED)) {
            rval.setMustContainSymbolsEnabled(settings.getBoolean(POLICY_MUST_CONTAIN_SYMBOLS_ENABLED));
        }
        if (settings.containsKey(POLICY_MUST_CONTAIN_UPPERCASE_ENABLED)) {
            rval.setMustContainUppercaseEnabled(settings.getBoolean(POLICY_MUST_CONTAIN_UPPERCASE_ENABLED));
        }

        if (settings.containsKey(PASSWORD_EXPIRATION_DAYS_ENABLED)) {
            rval.setPasswordExpirationDaysEnabled(settings.getBoolean(PASSWORD_EXPIRATION_DAYS_ENABLED));
        }
        if (settings.containsKey(PASSWORD_EXPIRATION_DAYS_VALUE)) {
            rval.setPasswordExpirationDaysValue(settings.getInteger(PASSWORD_EXPIRATION_DAYS_VALUE));
        }

        if (settings.containsKey(RATE_LIMITING_MAX_BACKOFF_MINUTES)) {
            rval.setMaxBackoffMinutesValue(settings.getInteger(RATE_LIMITING_MAX_BACKOFF_MINUTES));
        }
        if (settings.containsKey(RATE_LIMITING_MAX_ATTEMPTS_ENABLED)) {
            rval.setMaxNumberOfAttemptsEnabled(settings.getBoolean(RATE_LIMITING_MAX_ATTEMPTS_ENABLED));
        }
        if (settings.containsKey(RATE_LIMITING_MAX_ATTEMPTS_VALUE)) {
            rval.setMaxNumberOfAttemptsValue(settings.getInteger(RATE_LIMITING_MAX_ATTEMPTS_VALUE));
        }

        return rval;
    }

    /**
     * setIfPresent leaves out unset entity fields, so merging the result changes only the keys the
     * caller supplied.
     */
    @Override
    public IConfigurationSettings toKeys(LocalAuthenticationSettingsType entityData) throws Exception {
        // Starts from a new settings object, so the result holds only the keys this call sets and
        // nothing from any stored configuration.
        IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();

        // Each flag and its value are written independently, so an entity may supply a value
        // without its enabled flag. In that case validate reads the flag from the settings it
        // merges into.
        ServiceUtils.setIfPresent(userSettings, POLICY_BLACKLISTED_PASSWORDS_ENABLED, entityData.getBlacklistedPasswordsEnabled());
        ServiceUtils.setIfPresent(userSettings, POLICY_BLACKLISTED_PASSWORDS_FILEPATH, entityData.getBlacklistedPasswordsFilepath());
        ServiceUtils.setIfPresent(userSettings, POLICY_MAXIMUM_PASSWORD_LENGTH_ENABLED, entityData.getMaximumPasswordLengthEnabled());
        ServiceUtils.setIfPresent(userSettings, POLICY_MAXIMUM_PASSWORD_LENGTH_VALUE, entityData.getMaximumPasswordLengthValue());
        ServiceUtils.setIfPresent(userSettings, POLICY_MINIMUM_PASSWORD_LENGTH_ENABLED, entityData.getMinimumPasswordLengthEnabled());
        ServiceUtils.setIfPresent(userSettings, POLICY_MINIMUM_PASSWORD_LENGTH_VALUE, entityData.getMinimumPasswordLengthValue());
        ServiceUtils.setIfPresent(userSettings, POLICY_MUST_CONTAIN_LETTERS_ENABLED, entityData.getMustContainLettersEnabled());
        ServiceUtils.setIfPresent(userSettings, POLICY_MUST_CONTAIN_NUMBERS_ENABLED, entityData.getMustContainNumbersEnabled());
        ServiceUtils.setIfPresent(userSettings, POLICY_MUST_CONTAIN_SYMBOLS_ENABLED, entityData.getMustContainSymbolsEnabled());
        ServiceUtils.setIfPresent(userSettings, POLICY_MUST_CONTAIN_UPPERCASE_ENABLED, entityData.getMustContainUppercaseEnabled());

        ServiceUtils.setIfPresent(userSettings, PASSWORD_EXPIRATION_DAYS_ENABLED, entityData.getPasswordExpirationDaysEnabled());
        ServiceUtils.setIfPresent(userSettings, PASSWORD_EXPIRATION_DAYS_VALUE, entityData.getPasswordExpirationDaysValue());

        ServiceUtils.setIfPresent(userSettings, RATE_LIMITING_MAX_BACKOFF_MINUTES, entityData.getMaxBackoffMinutesValue());
        ServiceUtils.setIfPresent(userSettings, RATE_LIMITING_MAX_ATTEMPTS_ENABLED, entityData.getMaxNumberOfAttemptsEnabled());
        ServiceUtils.setIfPresent(userSettings, RATE_LIMITING_MAX_ATTEMPTS_VALUE, entityData.getMaxNumberOfAttemptsValue());

        return userSettings;
    }

    /**
     * Checks the merged result of the current settings and the pending changes, so a request that
     * changes only one bound is still tested against the other bound already stored.
     */
    @Override
    public void validate(LocalAuthenticationSettingsType entityData, IConfigurationSettings settingsForValidation) throws Exception {
        IConfigurationSettings pendingSettings = settingsForValidation.newCopy();
        pendingSettings.mergeWith(toKeys(entityData));

        // Worked case: stored settings have the minimum enabled at 10, and the request enables the
        // maximum at 8. Both values pass their own range checks, and then the ordering check below
        // rejects the request because 8 is less than 10.
        Boolean isMinPasswordLengthEnabled = pendingSettings.getBoolean(POLICY_MINIMUM_PASSWORD_LENGTH_ENABLED);
        Integer minPasswordLength = pendingSettings.getInteger(POLICY_MINIMUM_PASSWORD_LENGTH_VALUE);
        // Unboxing throws NullPointerException if the enabled flag is absent from the merged
        // settings; the length value is range-checked only when the policy is on.
        if (isMinPasswordLengthEnabled) {
            // Range.between orders its two ends by natural ordering and includes both of them, so
            // the constants could be given in either order and both bounds would still count as
            // valid.
            Range<Integer> minPasswordLengthRange = Range.between(MIN_PASSWORD_MIN_LENGTH, MAX_PASSWORD_MIN_LENGTH);
            // Range.contains returns false for a null value, so an enabled policy with no length
            // set fails here. Example: 3 and 256 are rejected, 4 and 255 pass.
            if (!minPasswordLengthRange.contains(minPasswordLength)) {
                // Checks stop at the first failure. A request with both lengths out of range
                // therefore reports only the minimum-length error, and the maximum is not examined
                // until that one is corrected.
                throw new AuthenticationConfigurationRestException("errors.auth.local.policies.min_password_length_invalid");
            }
        }

        // Read and unboxed in the same way as the minimum flag, so a merged configuration with no
        // maximum flag also throws NullPointerException at the check below.
        Boolean isMaxPasswordLengthEnabled = pendingSettings.getBoolean(POLICY_MAXIMUM_PASSWORD_LENGTH_ENABLED);
        Integer maxPasswordLength = pendingSettings.getInteger(POLICY_MAXIMUM_PASSWORD_LENGTH_VALUE);
        if (isMaxPasswordLengthEnabled) {
            Range<Integer> maxPasswordLengthRange = Range.between(MIN_PASSWORD_MAX_LENGTH, MAX_PASSWORD_MAX_LENGTH);
            // Example: 7 is rejected and 8 passes; a null value is rejected in the same way as for
            // the minimum.
            if (!maxPasswordLengthRange.contains(maxPasswordLength)) {
                throw new AuthenticationConfigurationRestException("errors.auth.local.policies.max_password_length_invalid");
            }
        }

        // Both values were range-checked above, so neither is null by the time they are compared
        // here. An equal minimum and maximum, such as 8 and 8, is allowed.
        if (isMinPasswordLengthEnabled && isMaxPasswordLengthEnabled) {
            // Runs only when both policies are enabled. If either one is off, its stored value is
            // ignored even when it conflicts: a minimum of 20 with a disabled maximum of 10
            // passes.
            if (maxPasswordLength < minPasswordLength) {
                throw new AuthenticationConfigurationRestException("errors.auth.local.policies.max_password_less_than_min");
            }
        }
    }

    @Override
    public Set<String> backingConfigKeys() {
        // Every call returns the same set instance, and it lists exactly the fifteen keys that the
        // read and write methods use.
        return m_configKeys;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * No key of this entity is backed by an uploaded file, including the blacklisted-password file
     * path, which is kept as a plain string key. Every input, null included, gives an empty
     * Optional.
     */
    @Override
    public Optional<String> getClientFileServiceKey(String configKey) {
        return Optional.empty();
    }
}
