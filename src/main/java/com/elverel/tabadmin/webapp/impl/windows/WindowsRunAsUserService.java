/*
 * Windows handling of the run-as service account: validation by a real Windows logon, and a check
 * that the account can read Active Directory over LDAP. validateUserAgainstIdentityStore skips the
 * built-in NetworkService account and otherwise calls validateUserAgainstWindows, which logs on
 * through getWindowsUserHandle and closes the handle at once. getWindowsUserHandle is static and
 * is also used by WindowsAuthenticationManager to check login credentials.
 * validateUserCanReadObjectsInActiveDirectory acts only when the configured identity store is
 * Active Directory and turns LDAP failures other than success and referral codes into a
 * ResourceConflictRestException.
 */
package com.elverel.tabadmin.webapp.impl.windows;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.LdapErrorCode;
import com.elverel.domain.user.UserIdentity;
import com.elverel.ldap.DelegatingLdapSearchService;
import com.elverel.security.windows.AutoCloseableHandle;
import com.elverel.security.windows.WindowsIdentityUtil;
import com.elverel.tabadmin.configuration.IAppConfigurationAdapter;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.WindowsCondition;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.config.IGeneratedConfigurationReader;
import com.elverel.tabadmin.webapp.exceptions.ResourceConflictRestException;
import com.elverel.tabadmin.webapp.impl.IdentityStoreService;
import com.elverel.tabadmin.webapp.impl.RunAsUserService;
import com.elverel.tabadmin.webapp.viewmodels.DomainFamilyType;
import com.elverel.tabadmin.webapp.viewmodels.IdentityStoreType;
import com.elverel.tabadmin.webapp.viewmodels.RunAsUserType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(WindowsCondition.class)
public class WindowsRunAsUserService extends RunAsUserService {

    public static final String TABLEAU_REGISTRY = "MACHINE\\Software\\Tableau";
    public static final String TABLEAU_REGISTRY_SUBKEY = "Software\\Tableau";
    /**
     * Compared ignoring case, so "nt authority\networkservice" is also exempt from logon
     * validation.
     */
    public static final String DEFAULT_RUNAS_USERNAME = "NT AUTHORITY\\NetworkService";
    private static Logger s_logger = LoggerFactory.getLogger(WindowsRunAsUserService.class);
    private final IdentityStoreService m_identityStoreService;

    @Autowired
    public WindowsRunAsUserService(
        IGeneratedConfigurationReader generatedConfigurationReader,
        IdentityStoreService identityStoreService)
    {
        super(generatedConfigurationReader);
        m_identityStoreService = identityStoreService;
    }


    @Override
    public RunAsUserType fromKeys(IConfigurationSettings settings) {
        // The parent may return null; only a loaded run-as user is marked as displayed.
        RunAsUserType rval = super.fromKeys(settings);
        if(null!=rval) {
            rval.setDisplayed(true);
        }
        return rval;
    }

    @Override
    public void validateUserAgainstIdentityStore(RunAsUserType runAsUser, IConfigurationSettings settingsForValidation) {
        String username = runAsUser.getName();
        if (username.equalsIgnoreCase(DEFAULT_RUNAS_USERNAME)) {
            // bypass validation for default runas user in Windows
            return;
        }
        validateUserAgainstWindows(runAsUser);
    }

    private boolean isIdentityStoreActiveDirectory(IConfigurationSettings settings) {
        IdentityStoreType identityStore = m_identityStoreService.fromKeys(settings);
        // Both the type enum and the directory service type string must match the Active Directory
        // value, the string compared ignoring case.
        return DomainFamilyType.activedirectory == identityStore.getType() &&
                identityStore.getDirectoryServiceType().equalsIgnoreCase(DomainFamilyType.activedirectory.toString());
    }

    private UserIdentity getUserIdentity(RunAsUserType runAsUser) {
        // A null default domain is passed, leaving splitUsernameDomainString to take any domain
        // from the name itself.
        String defaultDomain = null;
        return WindowsIdentityUtil.splitUsernameDomainString(runAsUser.getName(), defaultDomain);
    }

    private String getFQDN(IConfigurationSettings settings) {
        // Fully qualified domain name from the settings under validation, used as the prefix of
        // the LDAP search string.
        return settings.getString("wgserver.domain.fqdn");
    }

    public void validateUserAgainstWindows(RunAsUserType runAsUser) {
        String password = runAsUser.getPassword();
        UserIdentity userIdentity = getUserIdentity(runAsUser);
        // Success is signalled by not throwing; the handle has no further use and is closed to
        // release the token.
        AutoCloseableHandle handle = getWindowsUserHandle(userIdentity, password);
        if(handle != null) {
            handle.close();
        }
    }

    public static AutoCloseableHandle getWindowsUserHandle(UserIdentity userIdentity, String password) {
        s_logger.info("Logon attempt for user {}", userIdentity);
        WinNT.HANDLEByReference phUser = new WinNT.HANDLEByReference();
        // Network logon checks the credentials and returns a token that can be queried for groups.
        if (!Advapi32.INSTANCE.LogonUser(userIdentity.getUserName(), userIdentity.getDomain(), password,
                WinBase.LOGON32_LOGON_NETWORK, WinBase.LOGON32_PROVIDER_DEFAULT, phUser)) {
            // GetLastError is read straight after the failed call, before another Win32 call can
            // overwrite it.
            s_logger.error("Logon failed with error " + Kernel32.INSTANCE.GetLastError());
            // Carries an error code, a message key and the username as its message argument.
            throw new ResourceConflictRestException(RestApiErrorResponseCode.RUN_AS_USER_CANNOT_LOGON,
                    "errors.resource_conflict.detail.run_as_user_cannot_logon",
                    new Object[]{userIdentity.getUserName()});
        }
        // The caller owns the returned handle and must close it.
        return new AutoCloseableHandle(phUser.getValue());
    }


    /**
     * This will throw a ResourceConflictRestException if for some
     * reason the user can't read AD.
     *
     * @param runAsUser
     * @param settingsForValidation
     */
    public void validateUserCanReadObjectsInActiveDirectory(RunAsUserType runAsUser,
                                                            IConfigurationSettings settingsForValidation) {
        try {
            // Returning here also skips the success log at the end of the method.
            if (!isIdentityStoreActiveDirectory(settingsForValidation)) return;

            UserIdentity userIdentity = getUserIdentity(runAsUser);
            // Example: if the split yields user name svc and the FQDN setting is corp.example.com,
            // the search string is corp.example.com\svc.
            String searchString = getFQDN(settingsForValidation) + "\\" + userIdentity.getUserName();
            // Built from the settings being validated, so the LDAP connection uses their values.
            ILdapSearchService ldapSearchService = new DelegatingLdapSearchService(new IAppConfigurationAdapter(settingsForValidation));

            // Binds with the run-as name and password; the result is unused, and success is shown
            // only by the absence of an exception.
            ldapSearchService.findUserUsingCredentials(runAsUser.getName(), runAsUser.getPassword(), searchString);
        } catch (DomainException e) {
            // LDAP success and referral codes are not treated as read failures.
            if ((e.getErrorCode() == LdapErrorCode.LDAP_SUCCESS) || (e.getErrorCode() == LdapErrorCode.LDAP_REFERRAL)) {
                s_logger.debug("Ignoring Ldap exception with code " + e.getErrorCode(), e);
            } else {
                //log the stack trace here since the information in the DomainException
                //will rarely be sufficient for diagnosing what actually went wrong
                s_logger.error("Could not read an AD object as the run-as user " + runAsUser.getName(), e);

                throw new ResourceConflictRestException(RestApiErrorResponseCode.RUN_AS_USER_CANNOT_READ_AD,
                        "errors.resource_conflict.detail.run_as_user_cannot_read_ad",
                        new Object[]{runAsUser.getName()});
            }
        }

        // Also logged after an ignored success or referral exception.
        s_logger.info("Read an AD object as the run-as user " + runAsUser.getName());
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }


}
