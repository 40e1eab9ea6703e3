/*
 * Tests the product key service with the licensing client factory loaded the way the controller
 * loads it, and with a mocked factory whose admin modifier throws. The first two tests cover a
 * service with no licence server: its default state and the error that a refused activation
 * produces. The last test checks how a specific activation error code is reported.
 */
package com.elverel.tabadmin.webapp.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.vallalor.core.config.IAppConfig;
import com.elverel.domain.licensing.client.ILicensingAdminModifier;
import com.elverel.domain.licensing.client.ILicensingClientFactory;
import com.elverel.license.dll.ActivationException;
import com.elverel.serverproductkey.ServerProductKeyService;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.viewmodels.LicensingStateType;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ProductKeyServiceTest
{
    /**
     * Kept as a field so a test can verify that failed activations never touch the cluster
     * properties.
     */
    private final ClusterPropertiesService m_clusterProperties = mock(ClusterPropertiesService.class);

    private ProductKeyService productKeyService(ILicensingClientFactory factory)
    {
        // A real product key service is combined with the given factory and mocked environment,
        // cluster properties and app configuration.
        return new ProductKeyService(new ServerProductKeyService(), factory, mock(ServiceEnvironment.class),
                                     m_clusterProperties, mock(IAppConfig.class));
    }

    /** The licensing client factory as the controller loads it, by name. */
    private static ILicensingClientFactory loadedFactory()
    {
        // The context is closed when this method returns, and the factory bean taken from it is
        // still used by the tests.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(LicensingClientFactoryConfig.class))
        {
            return context.getBean(ILicensingClientFactory.class);
        }
    }

    @Test
    void withoutLicenceServerNeedsActivationAndHasNoCapabilities()
    {
        // With no licence server, the state needs activation and every capability check is false.
        ProductKeyService service = productKeyService(loadedFactory());

        assertEquals(LicensingStateType.NeedsActivation, service.getLicensingState());
        assertFalse(service.hasFlowsCapability());
        assertFalse(service.isLicensedForITManagementBundle());
        assertFalse(service.isBackgrounderNodeRoleEnabled());
        assertTrue(service.getProductKeys().isEmpty());
        // -1 stands for maintenance days when there are no product keys.
        assertEquals(-1, service.getDaysLeftForMaintenanceExpiring());
        // Each capacity is present as the string "0", not missing.
        assertEquals(Map.of("creator", "0", "explorer", "0", "viewer", "0"), service.getLicensingCapacities());
        assertTrue(service.getProductKeySerials().isEmpty());

        // With no keys, asking about any key fails with LICENSE_KEY_NOT_FOUND.
        RestException notFound = assertThrows(RestException.class, () -> service.isZeroCapacityKey("KEY"));
        assertEquals(RestApiErrorResponseCode.LICENSE_KEY_NOT_FOUND, notFound.getErrorResponseCode());
    }

    @Test
    void refusedActivationBecomesLicenceServerErrorWithNamedCode()
    {
        ProductKeyService service = productKeyService(loadedFactory());

        RestException e = assertThrows(RestException.class, () -> service.activate("key"));
        assertEquals(RestApiErrorResponseCode.LICENSE_SERVER_ERROR, e.getErrorResponseCode());
        // The parameter joins the numeric code and its name with ": ".
        assertArrayEquals(new Object[] { "1: LICENSING_NOT_AVAILABLE" }, e.getParams());
        // A trial activation also fails in this environment.
        assertThrows(RestException.class, service::activateTrial);
        // No cluster property is read or written when activation fails.
        verifyNoInteractions(m_clusterProperties);
    }

    @Test
    void tooManyActivationsIsAnInvalidKey()
    {
        ILicensingAdminModifier modifier = mock(ILicensingAdminModifier.class);
        // The modifier throws an activation error with code 121. The service is expected to report
        // this as an invalid key with the max-extra-activations detail key.
        doThrow(new ActivationException("max activations", 121)).when(modifier).activate(anyString());
        ILicensingClientFactory factory = mock(ILicensingClientFactory.class);
        when(factory.getAdminModifierInstance()).thenReturn(modifier);

        RestException e = assertThrows(RestException.class, () -> productKeyService(factory).activate("key"));
        assertEquals(RestApiErrorResponseCode.LICENSE_INVALID_KEY_ERROR, e.getErrorResponseCode());
        assertEquals(ProductKeyService.LICENSING_ERROR_ACTIVATION_MAX_EXTRA_ACTIVATIONS, e.getDetailKey());
    }
}
