/*
 * Connects the admin web app's REST layer to the licensing client. It reads entitlements into
 * ProductKeyInfoType view models, runs online and offline activation, return and registration, and
 * converts licensing library exceptions into RestException with a response code and message keys.
 * Mutating calls (activate, activateTrial, returnLicense, resyncLicenses) raise the static
 * s_changeVersion. The next getLicenseInfo call sees that it differs from s_oldChangeVersion,
 * compares the new license with the stored snapshot, and records whether a restart is needed;
 * lastChangeRequiresRestart reports that result. getProductKeys also rebuilds the list of keys
 * whose maintenance ends within 90 days, and offline flows record their progress through
 * ClusterPropertiesService.
 */
package com.elverel.tabadmin.webapp.impl;

import com.vallalor.core.config.IAppConfig;
import com.elverel.core.FeatureFlags;
import com.elverel.domain.licensing.IEntitlementLicenseInfo;
import com.elverel.domain.licensing.ILicenseInfo;
import com.elverel.domain.licensing.client.ILicensingAdminModifier;
import com.elverel.domain.licensing.client.ILicensingAdminReadOnly;
import com.elverel.domain.licensing.client.ILicensingClientFactory;
import com.elverel.domain.licensing.client.ILicensingClientRegistration;
import com.elverel.domain.licensing.client.IServerProductKeyService;
import com.elverel.license.dll.ActivationException;
import com.elverel.license.dll.AlreadyActivatedException;
import com.elverel.license.dll.ConnectException;
import com.elverel.license.dll.ErrorCodeEnum;
import com.elverel.license.dll.InvalidLicenseTypeException;
import com.elverel.license.dll.InvalidProductKeyException;
import com.elverel.license.dll.NoLicenseException;
import com.elverel.license.dll.ObsoleteKeyException;
import com.elverel.license.dll.ProductKeyAlreadyActivatedException;
import com.elverel.license.dll.RegistrationException;
import com.elverel.license.dll.SetupException;
import com.elverel.license.dll.SubscriptionExpiredException;
import com.elverel.license.dll.UnlicensedException;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.viewmodels.LicensingStateType;
import com.elverel.tabadmin.webapp.viewmodels.OfflineActivationResponseType;
import com.elverel.tabadmin.webapp.viewmodels.ProductKeyInfoType;
import com.elverel.tabadmin.webapp.viewmodels.RegistrationFieldNameType;
import com.elverel.tabadmin.webapp.viewmodels.RegistrationFieldType;
import com.elverel.tabadmin.webapp.viewmodels.RegistrationFormType;
import com.elverel.tabadmin.webapp.viewmodels.RegistrationType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Spring component whose restart-tracking fields are static. They are shared by every instance in
 * the class loader and reset whenever an instance is constructed.
 */
@SuppressWarnings("Duplicates")
@Component
public class ProductKeyService implements IProductKeyService
{
    /**
     * Message keys passed as the second and third RestException arguments. LICENSING_ERROR and
     * LICENSING_ERROR_REGISTRATION serve as the category key, the others as the detail key. The
     * serial or field name follows as an argument where one is given.
     */
    public static final String LICENSING_ERROR = "licensing.error";
    public static final String LICENSING_ERROR_ALREADY_ACTIVATED = "licensing.error.already_activated";
    public static final String LICENSING_ERROR_CANNOT_INITIALIZE = "licensing.error.cannot_initialize";
    public static final String LICENSING_ERROR_KEY_INVALID = "licensing.error.key_invalid";
    public static final String LICENSING_ERROR_KEY_OBSOLETE = "licensing.error.key_obsolete";
    public static final String LICENSING_ERROR_KEY_NOT_FOUND = "licensing.error.key_not_found";
    public static final String LICENSING_ERROR_WITH_CODE = "licensing.error.with_code";
    public static final String LICENSING_ERROR_REGISTRATION = "licensing.error.registration";
    public static final String LICENSING_ERROR_MISSING_FIELD = "licensing.error.missing_field";
    public static final String LICENSING_ERROR_SERVER_OFFLINE = "licensing.error.server_offline";
    public static final String LICENSING_ERROR_REGISTRATION_INTERNAL = "licensing.error.registration_internal";
    public static final String LICENSING_ERROR_ZERO_CAPACITY_KEY = "licensing.error.zero_capacity_key";
    public static final String LICENSING_ERROR_NOT_SERVER_KEY = "licensing.error.not_server_key";
    public static final String LICENSING_ERROR_EXPIRED_KEY = "licensing.error.expired_key";
    public static final String LICENSING_ERROR_SAME_ENTITLEMENT = "licensing.error.same_entitlement";
    public static final String LICENSING_ERROR_ACTIVATION_MAX_EXTRA_ACTIVATIONS = "licensing.error.activation_max_extra_activations";

    // Number of days before maintenance expiration at which a product key counts as expiring.
    public final int LICENSING_WARNING_SHOW_UP_DAYS = 90 ;
    /**
     * Both clients are fetched once in the constructor. The modifier performs activation, return,
     * resync and the offline and ASR flows; the read-only client answers lookups, capacity checks
     * and license state.
     */
    private final ILicensingAdminModifier m_licensingAdminModifier;
    private final ILicensingAdminReadOnly m_licensingAdminReadOnly;
    /**
     * Holds the same object as the serverProductKeyService constructor argument, used here only
     * through its registration methods.
     */
    private final ILicensingClientRegistration m_licensingClientRegistration;
    private final ClusterPropertiesService m_clusterPropertiesService;

    private static Logger s_logger = LoggerFactory.getLogger(ProductKeyService.class);

    /**
     * Last state returned by getLicensingState, kept only so a change is logged at info level and
     * a repeat at trace level. It starts null, and the returned state is never null, so the first
     * call always logs at info.
     */
    private LicensingStateType m_getLicensingStateLastState;
    /**
     * Replaced with a new list on every getProductKeys call and null until the first one.
     * getMaintenanceExpiringProductKeys returns this reference as is.
     */
    private Collection<ProductKeyInfoType> m_maintenanceExpiringProductKey;

    // Keys and values used for role-based seat capacities.
    public static final String CREATOR_SEAT = "creator";
    public static final String EXPLORER_SEAT = "explorer";
    public static final String VIEWER_SEAT = "viewer";
    public static final String UNLIMITED_SEAT = "Unlimited";

    /**
     * Restart tracking: s_changeVersion counts successful license mutations, s_oldChangeVersion is
     * the version last compared in getLicenseInfo, s_oldInfo is the license fetched at that
     * comparison, and s_restartRequired holds its verdict.
     */
    private static boolean  s_restartRequired = false;
    private static ILicenseInfo s_oldInfo;
    private static int s_changeVersion = 0;
    private static int s_oldChangeVersion;

    /**
     * Flag name checked in the constructor to choose whether ATR writes stay enabled.
     */
    public static final String FEATURE_FLAG_ATR_FOR_SERVER_V2 = "AtrForServerV2";

    /**
     * Configures the server product key service before taking clients from the factory, then
     * resets the static tracking. With s_oldChangeVersion at -1 and s_changeVersion at 0, the
     * first getLicenseInfo call after construction always runs a comparison. Because s_oldInfo is
     * null at that point, that first comparison reports a restart as required.
     */
    @Autowired
    @Lazy(true)
    public ProductKeyService(IServerProductKeyService serverProductKeyService,
                             ILicensingClientFactory licensingClientFactory,
                             ServiceEnvironment serviceEnvironment,
                             ClusterPropertiesService clusterPropertiesService,
                             IAppConfig appConfig)
    {
        serverProductKeyService.setRetryOnSetupEnabled(false);

        // Reading ATR is always enabled; writing ATR is turned off when the
        // AtrForServerV2 feature flag is set.
        if(FeatureFlags.isFeatureFlagSet(appConfig, FEATURE_FLAG_ATR_FOR_SERVER_V2))
        {
            serverProductKeyService.setATRReadEnabled(true);
            serverProductKeyService.setATRWriteEnabled(false);
        }
        else
        {
            serverProductKeyService.setATRReadEnabled(true);
            serverProductKeyService.setATRWriteEnabled(true);
        }

        m_licensingAdminModifier = licensingClientFactory.getAdminModifierInstance();
        m_licensingAdminReadOnly = licensingClientFactory.getAdminReadOnlyInstance();
        m_licensingClientRegistration = serverProductKeyService;
        m_clusterPropertiesService = clusterPropertiesService;

        s_restartRequired = false;
        s_oldInfo = null;
        s_oldChangeVersion = -1;
        s_changeVersion = 0;

    }

    /**
     * Joins two lookups by entitlement key. The capacities map drives the loop and supplies the
     * figures; the server map, when it holds the same key, adds the updatable and active flags.
     * Keys present only in the server map are not listed. NoLicenseException yields an empty list,
     * and handle turns any other licensing exception into a RestException.
     */
    @Override
    public Collection<ProductKeyInfoType> getProductKeys() {

        Collection<ProductKeyInfoType> productKeyInfoViewModels = new ArrayList<>();

        // Reset before the lookups so that a failure leaves an empty list rather than keys from an
        // earlier call.
        m_maintenanceExpiringProductKey = new ArrayList<>();

        try
        {
            Map<String, ILicenseInfo> entitlements = m_licensingAdminReadOnly.lookupCapacitiesAndFilterDuplicates();
            Map<String, ILicenseInfo> serverEntitlements = m_licensingAdminReadOnly.lookupServersAndFilterDuplicates();
            for(Map.Entry<String, ILicenseInfo> entry : entitlements.entrySet()){

                String key = entry.getKey ();
                ILicenseInfo licenseInfo = entry.getValue();
                // Null when the key has no server entry; the view model's updatable and active
                // flags then keep their defaults.
                ILicenseInfo serverLicenseInfo = serverEntitlements.get(key);
                // The entitlement view supplies counts, dates and feature flags. The node-role
                // flags and start date are read straight from licenseInfo.
                IEntitlementLicenseInfo info = m_licensingAdminReadOnly.getEntitlementLicenseInfo(key, licenseInfo);

                ProductKeyInfoType viewModel = new ProductKeyInfoType();
                viewModel.setNumCores( info.getNumCores() );
                viewModel.setNumPrepCores( info.getNumPrepCores() );
                viewModel.setBasicUserCount(info.getNumBasicUsers() );
                viewModel.setInteractorUserCount(info.getNumInteractors() );
                viewModel.setAuthorUserCount(info.getNumAuthors() );
                // getSerial puts "trial" here for trial licenses, and the expiry check below
                // relies on that label to skip them.
                viewModel.setSerial(getSerial(key,licenseInfo));
                // Dates are stored as their toString text. The expiry check below parses the
                // maintenance text with OffsetDateTime, so it has to carry a time and an offset.
                viewModel.setMaintenance(info.getMaintenanceExpiration().toString());
                viewModel.setExpiration(info.getExpiration().toString());
                viewModel.setValid(info.isValid());
                viewModel.setGuestAllowed(info.hasGuestUser());
                viewModel.setFlowsEnabled(info.hasFlowsEnabled());
                viewModel.setIdentityBasedActivationEnabled(info.hasIdentityBasedActivationEnabled());
                viewModel.setITManagementBundleEnabled(info.hasITManagementBundleEnabled());
                viewModel.setBackgrounderNodeRoleEnabled(licenseInfo.hasBackgrounderNodeRole());
                viewModel.setFilestoreNodeRoleEnabled(licenseInfo.hasFileStoreNodeRole());
                viewModel.setStartDate(licenseInfo.getStartDate().toString());

                if(serverLicenseInfo != null)
                {
                    viewModel.setIsUpdatable(serverLicenseInfo.isUpdatable());
                    viewModel.setIsActive(serverLicenseInfo.isActive());
                }

                productKeyInfoViewModels.add( viewModel );

                // A non-trial key with 45 days of maintenance left gives 45 < 90 and is added. One
                // with 200 days left is only listed, not flagged.
                if (!viewModel.getSerial().equals("trial") &&
                     isMaintenanceExpiringProductKey(viewModel.getMaintenance()))
                {
                    m_maintenanceExpiringProductKey.add(viewModel);
                }
            }
        }
        catch (NoLicenseException ex) {
            // Treated as a normal outcome: logged and answered with an empty list instead of a
            // RestException.
            s_logger.error("NoLicenseException exception was thrown while attempting to get all product keys." + ex.getMessage());
            return Collections.emptyList();
         }
        catch (com.elverel.license.dll.Exception ex)
        {
            // handle always throws, so the return below is reached only when every entry was
            // converted.
            handle( ex, RestApiErrorResponseCode.LICENSE_SERVER_ERROR);
        }

        return productKeyInfoViewModels;
    }

    /**
     * Builds a single view model from the combined license returned by getLicenseInfo, using its
     * serial as the entitlement key. Unlike getProductKeys, it sets no serial, updatable or active
     * field. Going through getLicenseInfo also settles any pending restart comparison. On
     * NoLicenseException the still-empty view model is returned.
     */
    @Override
    public ProductKeyInfoType getWholeServerLicense()
    {
        ProductKeyInfoType viewModel = new ProductKeyInfoType();
        try
        {
            ILicenseInfo licenseInfo = getLicenseInfo();

            String key = licenseInfo.getSerial();
            IEntitlementLicenseInfo info = m_licensingAdminReadOnly.getEntitlementLicenseInfo(key, licenseInfo);


            viewModel.setNumCores(info.getNumCores());
            viewModel.setNumPrepCores(info.getNumPrepCores());
            viewModel.setBasicUserCount(info.getNumBasicUsers());
            viewModel.setInteractorUserCount(info.getNumInteractors());
            viewModel.setAuthorUserCount(info.getNumAuthors());
            viewModel.setMaintenance(info.getMaintenanceExpiration().toString());
            viewModel.setExpiration(info.getExpiration().toString());
            viewModel.setValid(info.isValid());
            viewModel.setGuestAllowed(info.hasGuestUser());
            viewModel.setFlowsEnabled(info.hasFlowsEnabled());
            viewModel.setIdentityBasedActivationEnabled(info.hasIdentityBasedActivationEnabled());
            viewModel.setITManagementBundleEnabled(info.hasITManagementBundleEnabled());
            viewModel.setBackgrounderNodeRoleEnabled(licenseInfo.hasBackgrounderNodeRole());
            viewModel.setFilestoreNodeRoleEnabled(licenseInfo.hasFileStoreNodeRole());

            viewModel.setStartDate(licenseInfo.getStartDate().toString());
        }
        catch (NoLicenseException ex)
        {
            s_logger.error("NoLicenseException exception was thrown while attempting to get server license."
                    + ex.getMessage());
            return viewModel;
        }
        catch (com.elverel.license.dll.Exception ex)
        {
            handle( ex, RestApiErrorResponseCode.LICENSE_SERVER_ERROR);
        }

        return viewModel;
    }

    // Get whether given product key is a zero capacity key.
    @Override
    public boolean isZeroCapacityKey( String serial )
    {
        // A null lookup means the serial is unknown and is reported as LICENSE_KEY_NOT_FOUND with
        // the serial as argument. Otherwise a key counts as zero capacity only when
        // getTotalCapacities reports exactly 0.
        ILicenseInfo licenseInfo = m_licensingAdminReadOnly.lookupByProductKey( serial );
        if (licenseInfo != null)
        {
            return licenseInfo.getTotalCapacities() == 0;
        }
        else
        {
            throw new RestException(
                    RestApiErrorResponseCode.LICENSE_KEY_NOT_FOUND,
                    LICENSING_ERROR,
                    LICENSING_ERROR_KEY_NOT_FOUND,
                    serial);
        }
    }

    // Whether the most recent license change requires a server restart.
    @Override
    public boolean lastChangeRequiresRestart()
    {
        // A pending change is settled first by calling getLicenseInfo for its side effect;
        // otherwise the stored verdict is returned unchanged. For example, after activate raises
        // s_changeVersion from 3 to 4 while s_oldChangeVersion is 3, this call fetches the
        // license, compares it with the version-3 snapshot, and returns the new verdict.
        if (s_changeVersion != s_oldChangeVersion)
        {
            try
            {
                getLicenseInfo();
            }
            catch (NoLicenseException e)
            {
                // No license available; keep the previous restart state.
            }
        }
        s_logger.info(String.format("lastChangeRequiresRestart returns %s", s_restartRequired));
        return s_restartRequired;
    }

    // Activate one product key.
    @Override
    public void activate(String serial)
    {
        // Each specific licensing exception gets its own response code and message key, with the
        // uppercased serial as argument. ConnectException gets no serial argument.
        s_logger.info("Activating license");

        // Can't  assume activation key has been uppercased - so ensure it is
        serial = serial.toUpperCase();
        try
        {
            // The version advances, and the cluster records trusted storage as initialized, only
            // when activation returns normally. Any exception skips both, so a failed activation
            // triggers no restart comparison.
            m_licensingAdminModifier.activate(serial);

            s_changeVersion++;

            m_clusterPropertiesService.setOfflineLicensingTrustedStorageInitialized( true );
        }
        catch(ConnectException ex) {
            throw new RestException(
                    RestApiErrorResponseCode.LICENSE_SERVER_OFFLINE_ERROR,
                    LICENSING_ERROR,
                    LICENSING_ERROR_SERVER_OFFLINE,
                    ex);
        }
        catch(InvalidProductKeyException ex) {
            throw new RestException(
                    RestApiErrorResponseCode.LICENSE_INVALID_KEY_ERROR,
                    LICENSING_ERROR,
                    LICENSING_ERROR_KEY_INVALID,
                    ex,
                    serial);
        }
        catch(InvalidLicenseTypeException ex) {
            throw new RestException(
                    RestApiErrorResponseCode.LICENSE_INVALID_KEY_ERROR,
                    LICENSING_ERROR,
                    LICENSING_ERROR_NOT_SERVER_KEY,
                    ex,
                    serial);
        }
        catch(ObsoleteKeyException ex) {
            throw new RestException(
                    RestApiErrorResponseCode.LICENSE_OBSOLETE_KEY_ERROR,
                    LICENSING_ERROR,
                    LICENSING_ERROR_KEY_OBSOLETE,
                    ex,
                    serial);
        }
        catch (SubscriptionExpiredException ex) {
            throw new RestException(
                    RestApiErrorResponseCode.LICENSE_INVALID_KEY_ERROR,
                    LICENSING_ERROR,
                    LICENSING_ERROR_EXPIRED_KEY,
                    ex,
                    serial);
        }
        catch(ProductKeyAlreadyActivatedException ex) {
            throw new RestException(
                    RestApiErrorResponseCode.LICENSE_INVALID_KEY_ERROR,
                    LICENSING_ERROR,
                    LICENSING_ERROR_ALREADY_ACTIVATED,
                    ex,
                    serial);
        }
        catch(ActivationException ex)
        {
            if (ex.GetErrorCode() == 121)
            {
                // Code for max number of activations per license key is hit
                throw new RestException(
                        RestApiErrorResponseCode.LICENSE_INVALID_KEY_ERROR,
                        LICENSING_ERROR,
                        LICENSING_ERROR_ACTIVATION_MAX_EXTRA_ACTIVATIONS,
                        ex,
                        serial);
            }
            // Reached for ActivationException codes other than 121. handle throws, so the success
            // log below is skipped.
            handle( ex, RestApiErrorResponseCode.LICENSE_SERVER_ERROR);
        }
        catch (com.elverel.license.dll.Exception ex) {
            handle( ex, RestApiErrorResponseCode.LICENSE_SERVER_ERROR);
        }

        s_logger.info(String.format("License Activated.  license state version %s",s_changeVersion));

    }


    /**
     * Fetches the current license on every call. Only when s_changeVersion has moved since the
     * last comparison does it compare the license with the stored snapshot, store the verdict, and
     * make this license and version the new baseline. Between mutations, repeated calls fetch
     * without comparing, so the verdict stays fixed until the next change.
     */
    private ILicenseInfo getLicenseInfo()
    {
        ILicenseInfo info = m_licensingAdminReadOnly.getLicenseInfo();

        s_logger.info(String.format("License state requested. version %s total capacity:%s",s_changeVersion,info.getTotalCapacities()));

        if(s_changeVersion  != s_oldChangeVersion) {
            // The flag is overwritten in both branches, so an earlier true is cleared when a later
            // change needs no restart. For example, cores falling from 8 to 4 at version 3 set it
            // true; a version-4 change that only adds features sets it back to false.
            if (isRestartRequired(s_oldInfo, info)) {
                 s_restartRequired = true;
            }
            else {
                s_restartRequired = false;
            }

            s_logger.info(String.format("license state change from version %s to %s. restart required: %s", s_oldChangeVersion, s_changeVersion, s_restartRequired));
            s_oldInfo = info;
            s_oldChangeVersion = s_changeVersion;
        }
        return info;
    }

    /**
     * Compares two license snapshots and builds a reason string for the log. A null side on either
     * end counts as needing a restart, which includes the first comparison after construction.
     * Otherwise a restart is needed for fewer licensed cores, for any change up or down in the
     * DC_CAP or DC_STD raw attribute maps, or for any feature held before and missing after.
     * Features that are only gained never require a restart.
     */
    private boolean isRestartRequired(ILicenseInfo before, ILicenseInfo after)
    {
        boolean restart = false;
        String reason = "";

        if (
                (before != null) &&
                (after  != null)
            )
        {

            if (after.getLicensedCores() < before.getLicensedCores()) {
                reason += "Licensed cores reduced. ";
                restart = true;
            }

            // The maps are compared by their toString text, not by equals. The log line prints
            // only the DC_CAP pair, even when the DC_STD maps caused the change.
            if (!((Map)(after.getRawAttributes().get("DC_CAP"))).toString().equals(((Map)(before.getRawAttributes().get("DC_CAP"))).toString()) ||
                    !((Map)(after.getRawAttributes().get("DC_STD"))).toString().equals(((Map)(before.getRawAttributes().get("DC_STD"))).toString())) {
                reason += String.format("Licensed databases changed. before:%s after:%s ", ((Map)(before.getRawAttributes().get("DC_CAP"))).toString(), ((Map)(after.getRawAttributes().get("DC_CAP"))).toString());
                restart = true;
            }

            // Each flag is true only when a feature was held before and is missing after. For
            // example, hasKeyManagement going from true to false sets km, while false to true
            // leaves it false.
            boolean bn = !after.hasBackgrounderNodeRole() & before.hasBackgrounderNodeRole();
            boolean dc =!after.hasDataCatalog() & before.hasDataCatalog();
            boolean dm = !after.hasDataManagementBundle() & before.hasDataManagementBundle();
            boolean er = !after.hasExternalRepository() & before.hasExternalRepository();
            boolean fs = !after.hasFileStoreNodeRole() & before.hasFileStoreNodeRole();
            boolean fe =!after.hasFlowsEnabled() & before.hasFlowsEnabled();
            boolean ia = !after.hasIdentityBasedActivation() & before.hasIdentityBasedActivation();
            boolean im = !after.hasITManagementBundle() & before.hasITManagementBundle();
            boolean km = !after.hasKeyManagement() & before.hasKeyManagement();
            boolean pt =!after.hasPowerToolsDeployment() & before.hasPowerToolsDeployment();
            boolean ps = !after.hasPowerToolsServer() & before.hasPowerToolsServer();

            // Any single lost feature is enough; the extra grouping around pt and ps does not
            // change the result.
            if ((bn)|(dc)|(dm)|(er)|(fs)|(fe)|(ia)|(im)|(km)|(pt|ps)  ) {
                restart = true;
                reason += "License features reduced. " ;
            }

        }
        else {
            if (before == null) {reason += "License before is null. ";}
            if (after == null) {reason += "License after is null. ";}
            restart = true;
        }

        s_logger.info(String.format("Check to see if a server restart is required after a license change returned %s. %s", restart,reason));
        return restart;
    }
    // Private helper method for converting ISO8601 Date string to java.util.Date
    private static Date getDateFromISO8601String(String iso8601Date)
    {
        // OffsetDateTime.parse needs a date, a time and an offset such as Z or +02:00. A date-only
        // string fails, and the failure propagates to the caller as an unchecked RuntimeException
        // carrying the input text.
        try {
            return Date.from(OffsetDateTime.parse(iso8601Date).toInstant());
        } catch (DateTimeParseException e) {
            throw new RuntimeException("Failed to parse iso8601 Date from string: " + iso8601Date, e);
        }
    }

    /**
     * A key counts as active when its expiration text is "permanent" in any letter case, or parses
     * to an instant strictly after now. An expiration equal to the current instant counts as
     * inactive.
     */
    private static boolean isProductKeyActive(ProductKeyInfoType productKey) {
        String expirationDate =  productKey.getExpiration();
        if (expirationDate.equalsIgnoreCase("permanent")) return true;
        return getDateFromISO8601String(expirationDate).after(new Date());
     }


    // Activate trial
    @Override
    public void activateTrial()
    {
        // The version advances only when trial activation succeeds. AlreadyActivatedException is
        // tolerated only if getProductKeys lists a "trial" entry that isProductKeyActive accepts;
        // otherwise it becomes LICENSE_ALREADY_ACTIVATED_ERROR with "trial" as argument.
        s_logger.info("Activating trial");
        try
        {
            m_licensingAdminModifier.activateTrial();
            s_changeVersion++;
            s_logger.info(String.format("Trial activated.  license state version %s",s_changeVersion));
        }
        catch(AlreadyActivatedException ex)
        {
            // This could mean that the trial is already active OR that a product key is already active.
            // Ignore the exception when there is an active trial.
            final Optional<ProductKeyInfoType> activeTrial =
                    getProductKeys().stream().filter(productKey -> productKey.getSerial().equals("trial"))
                        .filter(ProductKeyService::isProductKeyActive).findAny();
            // The lookup above runs getProductKeys, which rebuilds the maintenance-expiring list
            // and can itself throw a RestException from handle. When the exception is tolerated,
            // s_changeVersion is not advanced.
            if (!activeTrial.isPresent()) {
                throw new RestException(
                        RestApiErrorResponseCode.LICENSE_ALREADY_ACTIVATED_ERROR,
                        LICENSING_ERROR,
                        LICENSING_ERROR_ALREADY_ACTIVATED,
                        ex,
                        "trial");
            } else {
                s_logger.info("Ignoring AlreadyActivatedException because there is an active trial with expiration {}.",
                        activeTrial.get().getExpiration());
            }
        }
        catch(com.elverel.license.dll.Exception ex)
        {
            handle( ex, RestApiErrorResponseCode.LICENSE_SERVER_ERROR);
        }
    }

    // Return a license.
    @Override
    public void returnLicense(String serial)
    {
        // The version advances only when the return succeeds. ConnectException and
        // NoLicenseException get dedicated codes, and other licensing failures use
        // LICENSE_RETURN_ERROR. The serial is passed through as given, whereas activate uppercases
        // it.
        try
        {
            s_logger.info("Deactivating license");
            m_licensingAdminModifier.returnLicense(serial);
            s_changeVersion++;
            s_logger.info(String.format("Done deactivating license.  license state version %s",s_changeVersion));
        }
        catch(ConnectException ex)
        {
            throw new RestException(
                    RestApiErrorResponseCode.LICENSE_SERVER_OFFLINE_ERROR,
                    LICENSING_ERROR,
                    LICENSING_ERROR_SERVER_OFFLINE,
                    ex);
        }
        catch(NoLicenseException ex)
        {
            throw new RestException(
                    RestApiErrorResponseCode.LICENSE_KEY_NOT_FOUND,
                    LICENSING_ERROR,
                    LICENSING_ERROR_KEY_NOT_FOUND,
                    ex,
                    serial);
        }
        catch(com.elverel.license.dll.Exception ex)
        {
            handle( ex, RestApiErrorResponseCode.LICENSE_RETURN_ERROR);
        }
    }

    // Re-synchronize all licenses with our licensing server(s).
    @Override
    public void resyncLicenses()
    {
        // Here the version is bumped after the try block rather than inside it. Because handle
        // always throws, a failed resync still never reaches the increment.
        try
        {
            m_licensingAdminModifier.resyncLicenses();
        }
        catch(com.elverel.license.dll.Exception ex)
        {
            handle( ex, RestApiErrorResponseCode.LICENSE_RESYNC_ERROR);
        }
        s_changeVersion++;
        s_logger.info(String.format("Done resyncing licenses.  license state version %s",s_changeVersion));
    }

    // Get the current state of licensing.
    @Override
    public LicensingStateType getLicensingState()
    {
        // Picks the first state that applies, in this order. NeedsActivation applies when a valid
        // license is needed or the check throws UnlicensedException; NeedsRegistration comes next.
        // Then come the core and role capacity checks, and Licensed when both pass. The capacity
        // checks run outside the try, so any exception they raise is not passed through handle.
        s_logger.trace("Getting licensing state");

        LicensingStateType state = null;
        try
        {
            if(m_licensingAdminReadOnly.needValidLicense())
            {
                state = LicensingStateType.NeedsActivation;
            }
            else if(m_licensingClientRegistration.requestsRegistration())
            {
                state = LicensingStateType.NeedsRegistration;
            }
        }
        catch (UnlicensedException ex)
        {
            // Log the exception and return an "unlicensed" state.
            s_logger.debug("Caught UnlicensedException, simply returning NeedsActivation", ex);
            state = LicensingStateType.NeedsActivation;
        }
        catch(com.elverel.license.dll.Exception ex)
        {
            handle( ex, RestApiErrorResponseCode.LICENSE_SERVER_ERROR);
        }

        if(state == null)
        {
            if(!m_licensingAdminReadOnly.hasEnoughCoreLicenses())
            {
                state = LicensingStateType.InsufficientCoreLicense;
            }
            else if(!m_licensingAdminReadOnly.hasEnoughRoleLicenses())
            {
                state = LicensingStateType.InsufficientRoleLicense;
            }
            else
            {
                state = LicensingStateType.Licensed;
            }
        }

        if (state != m_getLicensingStateLastState)
        {
            m_getLicensingStateLastState = state;
            s_logger.info( "Licensing state: " + state );
        }
        else
        {
            s_logger.trace( "Licensing state: " + state );
        }

        return state;
    }

    // returns true if this is a trial/eval install and false if not
    @Override
    public boolean isTrial()
    {
        return m_licensingAdminReadOnly.isTrial();
    }

    // Get registration information.
    @Override
    public RegistrationType getRegistration()
    {
        // When no registration is requested, only the flag is set. Otherwise the form type and
        // each field name from the client are converted to enums, and each field is prefilled from
        // the last registration info. Licensing exceptions go to handle. Any other exception is
        // logged and answered with a fresh RegistrationType, including the
        // IllegalArgumentException rethrown for an unknown form or field name.
        RegistrationType rt = new RegistrationType();

        try
        {
            rt.setNeedToRegister( m_licensingClientRegistration.requestsRegistration() );

            if( rt.isNeedToRegister() )
            {
                try
                {
                    rt.setType( RegistrationFormType.valueOf( m_licensingClientRegistration.getRegistrationForm() ) );
                }
                catch( IllegalArgumentException exc )
                {
                    // Rethrown with the unsupported text and the enum name for the log. The outer
                    // catch then returns an empty RegistrationType instead of an error.
                    throw new IllegalArgumentException(
                            String.format( "Unsupported value '%s' for '%s'",
                                           m_licensingClientRegistration.getRegistrationForm(),
                                           RegistrationFormType.class.getSimpleName() ),
                            exc );
                }

                Map<String, String> regInfo = m_licensingClientRegistration.getLastRegistrationInfo();

                for( String key: m_licensingClientRegistration.getFieldsForForm() )
                {
                    RegistrationFieldType rft = new RegistrationFieldType();
                    try
                    {
                        rft.setKey( RegistrationFieldNameType.valueOf( key ) );
                    }
                    catch( IllegalArgumentException exc )
                    {
                        throw new IllegalArgumentException(
                                String.format( "Unsupported value '%s' for '%s'",
                                               key,
                                               RegistrationFieldNameType.class.getSimpleName() ),
                                exc );
                    }
                    // A field with no earlier value gets an empty string, so every field the form
                    // lists appears in the result.
                    rft.setValue( (null == regInfo.get( key )) ? "" : regInfo.get( key ) );
                    rt.getFields().add( rft );
                }
            }
        }
        catch(com.elverel.license.dll.Exception ex)
        {
            handle( ex, RestApiErrorResponseCode.LICENSE_REGISTRATION_INTERNAL_ERROR);
        }
        catch(Exception ex)
        {
            // Handle any other exception which could bubble up from beneath us
            // (especially from native code) and degrade gracefully instead of
            // bringing the whole server down.
            s_logger.error( "Generic exception while obtaining registration, proceeding as if no registration" );
            s_logger.error( ex.getClass().getSimpleName(), ex );
            return new RegistrationType();
        }

        return rt;
    }

    @Override
    public void setRegistration(RegistrationType rt)
    {
        // Builds the submission map from non-empty values only. An empty state value is sent as
        // the literal "[value]", so an empty state field still counts as present; any other empty
        // field is dropped and then fails the required-field check below.
        Map<String, String> fields = new HashMap<String, String>();
        for(RegistrationFieldType field:  rt.getFields())
        {
            if((field.getKey().equals(RegistrationFieldNameType.state)) && (field.getValue().isEmpty()))
            {
                fields.put(field.getKey().toString(), "[value]");
            }
            else if(!field.getValue().isEmpty())
            {
                fields.put(field.getKey().toString(), field.getValue());
            }
        }

        try
        {
            // Every field the form requires must be in the map. The first missing one stops the
            // call with LICENSE_REGISTRATION_VALIDATION_ERROR naming that field, before register
            // is called.
            for( String key: m_licensingClientRegistration.getFieldsForForm() )
            {
                if( false == fields.containsKey( key ) )
                {
                    throw new RestException(
                            RestApiErrorResponseCode.LICENSE_REGISTRATION_VALIDATION_ERROR,
                            LICENSING_ERROR_REGISTRATION,
                            LICENSING_ERROR_MISSING_FIELD,
                            key );
                }
            }
            m_licensingClientRegistration.register( fields );

            // A normal return from register is not taken as success. The state is read again, and
            // still needing registration is reported as an internal registration error.
            if( getLicensingState() == LicensingStateType.NeedsRegistration )
            {
                throw new RestException(
                        RestApiErrorResponseCode.LICENSE_REGISTRATION_INTERNAL_ERROR,
                        LICENSING_ERROR_REGISTRATION,
                        LICENSING_ERROR_REGISTRATION_INTERNAL );
            }
        }
        catch( com.elverel.license.dll.Exception ex )
        {
            handle( ex, RestApiErrorResponseCode.LICENSE_REGISTRATION_INTERNAL_ERROR );
        }
    }

    /**
     * Never returns: every path throws a RestException with the caller's response code.
     * SetupException maps to the cannot-initialize key and RegistrationException to the internal
     * registration key. Any other exception uses the with-code key, so callers can place it last
     * in a catch block.
     */
    private void handle( com.elverel.license.dll.Exception ex, RestApiErrorResponseCode code )
    {
        s_logger.warn( "ProductKeyService handling {} error.  Exception error code {}. Message: {}", code, ex.GetErrorCode(), ex.getMessage() );

        if (ex instanceof SetupException)
        {
            throw new RestException(code, LICENSING_ERROR, LICENSING_ERROR_CANNOT_INITIALIZE, ex);
        }
        else if (ex instanceof RegistrationException)
        {
            throw new RestException(code, LICENSING_ERROR, LICENSING_ERROR_REGISTRATION_INTERNAL, ex);
        }

        // Report the numeric code together with its readable name.
        throw new RestException(code, LICENSING_ERROR, LICENSING_ERROR_WITH_CODE, ex,
            getNumberAndNameFromCode( ex.GetErrorCode()));
    }

    /**
     * Reverse lookup by reflection over ErrorCodeEnum's public fields. The first public static
     * field whose int value equals the code yields "code: NAME"; for example, 42 matched by a
     * field FOO gives "42: FOO". With no match, the bare number is returned. A static field that
     * can't be read as an int raises an exception that ends the scan, also returning the bare
     * number.
     */
    public static String getNumberAndNameFromCode( int errorCode )
    {
        try
        {
            for( Field f: ErrorCodeEnum.class.getFields() )
            {
                int mod = f.getModifiers();
                if( Modifier.isPublic( mod ) && Modifier.isStatic( mod ) )
                {
                    int val = f.getInt( null ); //null as it's a static field
                    if( val == errorCode )
                    {
                       return String.format( "%d: %s", errorCode, f.getName() );
                    }
                }
            }
        }
        catch( Exception ex )
        {
            s_logger.warn( "Exception decoding error code {}. Message: {}", errorCode, ex.getMessage() );
        }
        return Integer.toString( errorCode );
    }

    /**
     * Chooses the label shown for an entitlement, in order: "trial" for trial licenses, then the
     * license's own serial when non-empty, then "trial" for fulfillment IDs starting with
     * LOCAL_TRIAL_FID, and finally the map key. For example, a non-trial license with an empty
     * serial and fulfillment ID LOCAL_TRIAL_FID_7 becomes "trial".
     */
    private String getSerial( String key, ILicenseInfo licenseInfo )
    {
        if( licenseInfo.isTrial() )
        {
            return "trial";
        }

        if( ! licenseInfo.getSerial().isEmpty() )
        {
            return licenseInfo.getSerial();
        }

        // Local trial fulfillment IDs are reported as trial too.
        if( ! licenseInfo.getFulfillmentID().isEmpty() && licenseInfo.getFulfillmentID().matches("^LOCAL_TRIAL_FID.*") )
        {
            return "trial";
        }
        return key;
    }

    // Generate the request for offline activation of the license.
    @Override
    public String generateOfflineActivationRequest(String serialNumber)
    {
        String licensingBlob = "";
        try
        {
             // Maps the same key errors as activate, except that ConnectException and
             // SubscriptionExpiredException have no dedicated mapping and fall through to handle.
             // The serial is not uppercased here. The cluster flag is set only after the request
             // blob has been produced.
             licensingBlob = m_licensingAdminModifier.generateOfflineActivationRequest(serialNumber);
            m_clusterPropertiesService.setOfflineLicensingActivationFileCreated(true);
        }
        catch(InvalidProductKeyException ex) {
            throw new RestException(
                    RestApiErrorResponseCode.LICENSE_INVALID_KEY_ERROR,
                    LICENSING_ERROR,
                    LICENSING_ERROR_KEY_INVALID,
                    ex,
                    serialNumber);
        }
        catch(InvalidLicenseTypeException ex) {
            throw new RestException(
                    RestApiErrorResponseCode.LICENSE_INVALID_KEY_ERROR,
                    LICENSING_ERROR,
                    LICENSING_ERROR_NOT_SERVER_KEY,
                    ex,
                    serialNumber);
        }
        catch(ObsoleteKeyException ex) {
            throw new RestException(
                    RestApiErrorResponseCode.LICENSE_OBSOLETE_KEY_ERROR,
                    LICENSING_ERROR,
                    LICENSING_ERROR_KEY_OBSOLETE,
                    ex,
                    serialNumber);
        }
        catch(ProductKeyAlreadyActivatedException ex) {
            throw new RestException(
                    RestApiErrorResponseCode.LICENSE_INVALID_KEY_ERROR,
                    LICENSING_ERROR,
                    LICENSING_ERROR_ALREADY_ACTIVATED,
                    ex,
                    serialNumber);
        }
        catch(com.elverel.license.dll.Exception ex)
        {
            handle( ex, RestApiErrorResponseCode.LICENSE_SERVER_ERROR);
        }

        return licensingBlob;
    }

    // Generate the request for offline deactivation of the license.
    @Override
    public String generateOfflineDeactivationRequest(String serialNumber)
    {
        String licensingBlob = "";
        try
        {
            // Any licensing failure goes to handle, so the deactivation-file flag is set only once
            // the return request exists.
            licensingBlob = m_licensingAdminModifier.generateOfflineReturnRequest(serialNumber);
            m_clusterPropertiesService.setOfflineLicensingDeactivationFileCreated(true);
        }
        catch(com.elverel.license.dll.Exception ex)
        {
            handle( ex, RestApiErrorResponseCode.LICENSE_SERVER_ERROR);
        }

        return licensingBlob;
    }

    // Process the response blob of offline activation for the license.
    @Override
    public OfflineActivationResponseType processOfflineActivationRequest(String request)
    {
        OfflineActivationResponseType type = new OfflineActivationResponseType();
        try {
            // Trusted storage is marked initialized whether or not the response was config-only.
            // Only a full response clears the offline activation progress; a config-only response
            // leaves it in place.
            boolean configOnly = m_licensingAdminModifier.processOfflineActivationResponse(request);
            type.setConfigOnly(configOnly);
            m_clusterPropertiesService.setOfflineLicensingTrustedStorageInitialized(true);

            if (!configOnly)
            {
                // Reset the state before returning to the user.
                m_clusterPropertiesService.resetOfflineLicensingActivation();
            }
        }
        catch(com.elverel.license.dll.Exception ex)
        {
            handle( ex, RestApiErrorResponseCode.LICENSE_SERVER_ERROR);
        }

        return type;
    }

    // Process the response blob of offline deactivation for the license.
    @Override
    public void processOfflineDeactivationRequest(String request)
    {
        try
        {
            // The deactivation progress is reset only after the return response was processed
            // without an exception.
            m_licensingAdminModifier.processOfflineReturnResponse(request);
           // Reset the state before returning to the user.
            m_clusterPropertiesService.resetOfflineLicensingDeactivation();
        }
        catch(com.elverel.license.dll.Exception ex)
        {
            handle( ex, RestApiErrorResponseCode.LICENSE_SERVER_ERROR);
        }
    }

    // Process the ASR activation response.
    @Override
    public void processASRActivationRequest()
    {
        try
        {
            // Trusted storage is marked initialized only when the client returns true. A false
            // result leaves the cluster properties untouched.
            if (m_licensingAdminModifier.processASRActivationResponse())
            {
                m_clusterPropertiesService.setOfflineLicensingTrustedStorageInitialized( true );
            }
        }
        catch(com.elverel.license.dll.Exception ex)
        {
            handle( ex, RestApiErrorResponseCode.LICENSE_SERVER_ERROR);
        }
    }

    // Returns true only when the system is licensed and the license has FlowsEnabled set.
    @Override
    public boolean hasFlowsCapability()
    {

        // needValidLicense short-circuits the &&, so getLicenseInfo and any pending restart
        // comparison run only when a valid license is in place. The next six checks follow the
        // same pattern.
        return !m_licensingAdminReadOnly.needValidLicense() && getLicenseInfo().hasFlowsEnabled();
    }

    @Override
    public boolean isLicensedForITManagementBundle() {
        return !m_licensingAdminReadOnly.needValidLicense() && getLicenseInfo().hasITManagementBundle();
    }

    @Override
    public boolean isLicensedForDataManagementBundle() {
        return !m_licensingAdminReadOnly.needValidLicense() && getLicenseInfo().hasDataManagementBundle();
    }

    @Override
    public boolean isIdentityBasedActivationEnabled() {
        return !m_licensingAdminReadOnly.needValidLicense() && getLicenseInfo().hasIdentityBasedActivation();
    }

    @Override
    public boolean isBackgrounderNodeRoleEnabled()  {
        return !m_licensingAdminReadOnly.needValidLicense() && getLicenseInfo().hasBackgrounderNodeRole();
    }

    @Override
    public boolean isFilestoreNodeRoleEnabled()  {
        return !m_licensingAdminReadOnly.needValidLicense() && getLicenseInfo().hasFileStoreNodeRole();
    }

    @Override
    public boolean isLicensedForKeyManagement() {
        return !m_licensingAdminReadOnly.needValidLicense() && getLicenseInfo().hasKeyManagement();
    }

    @Override
    public boolean isUpdatable() {
        // Unlike the feature checks above, there is no needValidLicense guard, so the license is
        // always fetched and a pending restart comparison is settled.
        return getLicenseInfo().isUpdatable();
    }

    @Override
    public boolean isActive() {
        return getLicenseInfo().isActive();
    }

    /**
     * Duration.toDays truncates toward zero. So 1.9 days left gives 1, and 0.5 days past the date
     * gives 0 rather than -1; only a date at least one full day in the past gives a negative
     * count.
     */
    private int calculateDaysLeftForMaintenanceExpiring(String iso8601Date)
    {
        Instant maintenanceExpirationDate =  getDateFromISO8601String(iso8601Date).toInstant();
        Instant currentDate = Instant.now();
        Duration diffInDays = Duration.between(currentDate, maintenanceExpirationDate);

        return (int)diffInDays.toDays();
    }

    public boolean isMaintenanceExpiringProductKey(String iso8601Date)
    {
        int diffInDays = calculateDaysLeftForMaintenanceExpiring(iso8601Date);
        // The threshold is strict and includes past dates: 89 days left or -3 count as expiring,
        // while exactly 90 does not.
        if (diffInDays < LICENSING_WARNING_SHOW_UP_DAYS) {
             return true;
        }
        return false;
    }

    /**
     * Returns the smallest day count across entitlements, or -1 when there are none. It returns 0
     * as soon as any entitlement is at least a day past maintenance, skipping any entries not yet
     * visited. The "trial" key is dropped only when other entitlements exist, so a lone trial
     * entitlement is still measured.
     */
    public int getDaysLeftForMaintenanceExpiring() {

        Map<String, ILicenseInfo> entitlements = m_licensingAdminReadOnly.lookupCapacitiesAndFilterDuplicates();
        int daysLeftForMaintenanceExpiring = -1;
        String trial = null;

        if (entitlements.size() > 1) {
            for(Map.Entry<String, ILicenseInfo> entry : entitlements.entrySet()){
               String key = entry.getKey ();
               if (key != null && "trial".equals(key)) {
                 trial = key;
               }
            }
        }
        if (trial != null) {
            entitlements.remove(trial);
        }

        for(Map.Entry<String, ILicenseInfo> entry : entitlements.entrySet()){
            String key = entry.getKey ();
            ILicenseInfo licenseInfo = entry.getValue();
            int diffInDays = calculateDaysLeftForMaintenanceExpiring(licenseInfo.getMaintenanceExpiration().toString());
            if (diffInDays < 0) {
                return 0;
            }
            else  {
                // The -1 sentinel is replaced by MAX_VALUE on the first entry so that Math.min
                // keeps the real count. Entries of 120 and 30 days give 30.
                if (daysLeftForMaintenanceExpiring == -1) {
                    daysLeftForMaintenanceExpiring = Integer.MAX_VALUE;
                }
                daysLeftForMaintenanceExpiring = (int) Math.min(daysLeftForMaintenanceExpiring, diffInDays);
            }
         }
        return daysLeftForMaintenanceExpiring;
    }

    //Fetch all server entitlement serial numbers.
    public Map<String, String> getProductKeySerials() {

        return m_licensingAdminReadOnly.getProductKeySerials();
    }

    public Collection<ProductKeyInfoType> getMaintenanceExpiringProductKeys() {

        // Returns the list built by the last getProductKeys call as the same reference, or null if
        // getProductKeys has not run on this instance.
        return m_maintenanceExpiringProductKey;
    }

    /**
     * Creator seats come from the tier author users. When any cores are licensed, explorer and
     * viewer seats are reported as Unlimited. Otherwise explorer is tier interactors plus
     * interactors plus viewers, and viewer is tier basic users. For example, 0 cores, 5 tier
     * interactors, 2 interactors, 3 viewers and 20 tier basic users give explorer 10 and viewer
     * 20. Each getLicenseInfo call fetches the license again, and the first one settles any
     * pending restart comparison.
     */
    public Map<String, String> getLicensingCapacities() {
        Map<String,String> roleBasedSeatCapacities = new HashMap<String,String>();
        getLicenseInfo();
        int numOfCores = getLicenseInfo().getLicensedCores();
        roleBasedSeatCapacities.put(CREATOR_SEAT, String.valueOf(getLicenseInfo().getLicensedTierAuthorUsers()));
        if (numOfCores> 0) {
            roleBasedSeatCapacities.put(EXPLORER_SEAT, UNLIMITED_SEAT);
            roleBasedSeatCapacities.put(VIEWER_SEAT, UNLIMITED_SEAT);
        }
        else {
            roleBasedSeatCapacities.put(EXPLORER_SEAT, String.valueOf(getLicenseInfo().getLicensedTierInteractorUsers() + getLicenseInfo().getLicensedInteractors() + getLicenseInfo().getLicensedViewers()));
            roleBasedSeatCapacities.put(VIEWER_SEAT, String.valueOf(getLicenseInfo().getLicensedTierBasicUsers()));
        }
        return roleBasedSeatCapacities;
    }
}
