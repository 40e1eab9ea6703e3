// Stand-in for the licensing client library's factory (com.elverel.domain.licensing), which
// LicensingClientFactoryConfig loads by name. The library and its licence server are outside this
// program: this stand-in holds no licence. Reads report an empty licence without entitlements; the
// changes are refused with the licence library's exceptions, so every licence check stays in force.
package com.elverel.domain.licensing;

import com.google.common.collect.ImmutableMap;
import com.elverel.domain.licensing.client.ILicensingAdminModifier;
import com.elverel.domain.licensing.client.ILicensingAdminReadOnly;
import com.elverel.domain.licensing.client.ILicensingClientFactory;
import com.elverel.license.dll.ActivationException;
import com.elverel.license.dll.ErrorCodeEnum;
import com.elverel.license.dll.NoLicenseException;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

/**
 * Licensing clients of an installation without a licence: reads report that there is no licence,
 * and activation fails.
 */
public class LicensingClientFactory implements ILicensingClientFactory
{
    private static final String NOT_AVAILABLE = "Licensing is not available on this installation";

    /** What the licence of a server without one reads as, by return type: empty, zero or false. */
    private static final Map<Class<?>, Object> NO_LICENCE_VALUES =
            ImmutableMap.of(String.class, "", int.class, 0, boolean.class, false, Map.class, ImmutableMap.of());

    /** The licence of a server that holds none: no serial, no capacity and no feature. */
    private static final ILicenseInfo NO_LICENCE = (ILicenseInfo) Proxy.newProxyInstance(
            ILicenseInfo.class.getClassLoader(), new Class<?>[] { ILicenseInfo.class },
            (proxy, method, args) -> NO_LICENCE_VALUES.get(method.getReturnType()));

    private final ReadOnly m_readOnly = new ReadOnly();
    private final Modifier m_modifier = new Modifier();

    @Override
    public ILicensingAdminModifier getAdminModifierInstance()
    {
        return m_modifier;
    }

    @Override
    public ILicensingAdminReadOnly getAdminReadOnlyInstance()
    {
        return m_readOnly;
    }

    private static NoLicenseException noLicense()
    {
        return new NoLicenseException("No licence is present", ErrorCodeEnum.NO_LICENSE);
    }

    private static ActivationException cannotActivate()
    {
        return new ActivationException(NOT_AVAILABLE, ErrorCodeEnum.LICENSING_NOT_AVAILABLE);
    }

    /**
     * Reads of a server without a licence.
     */
    private static final class ReadOnly implements ILicensingAdminReadOnly
    {
        @Override
        public ILicenseInfo getLicenseInfo()
        {
            return NO_LICENCE;
        }

        @Override
        public Map<String, ILicenseInfo> lookupCapacitiesAndFilterDuplicates()
        {
            return Collections.emptyMap();
        }

        @Override
        public Map<String, ILicenseInfo> lookupServersAndFilterDuplicates()
        {
            return Collections.emptyMap();
        }

        @Override
        public IEntitlementLicenseInfo getEntitlementLicenseInfo(String key, ILicenseInfo licenseInfo)
        {
            throw noLicense();
        }

        @Override
        public ILicenseInfo lookupByProductKey(String serial)
        {
            // No product key is known.
            return null;
        }

        @Override
        public Map<String, String> getProductKeySerials()
        {
            return Collections.emptyMap();
        }

        @Override
        public boolean needValidLicense()
        {
            return true;
        }

        @Override
        public boolean hasEnoughCoreLicenses()
        {
            return false;
        }

        @Override
        public boolean hasEnoughRoleLicenses()
        {
            return false;
        }

        @Override
        public boolean isTrial()
        {
            return false;
        }
    }

    /**
     * Changes that cannot be made without the licensing library.
     */
    private static final class Modifier implements ILicensingAdminModifier
    {
        @Override
        public void activate(String serial)
        {
            throw cannotActivate();
        }

        @Override
        public void activateTrial()
        {
            throw cannotActivate();
        }

        @Override
        public void returnLicense(String serial)
        {
            throw noLicense();
        }

        @Override
        public void resyncLicenses()
        {
            throw noLicense();
        }

        @Override
        public String generateOfflineActivationRequest(String serial)
        {
            throw cannotActivate();
        }

        @Override
        public String generateOfflineReturnRequest(String serial)
        {
            throw noLicense();
        }

        @Override
        public boolean processOfflineActivationResponse(String response)
        {
            throw cannotActivate();
        }

        @Override
        public void processOfflineReturnResponse(String response)
        {
            throw noLicense();
        }

        @Override
        public boolean processASRActivationResponse()
        {
            throw cannotActivate();
        }
    }
}
