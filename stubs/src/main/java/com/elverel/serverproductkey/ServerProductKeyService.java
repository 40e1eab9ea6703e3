// Stand-in for the licensing client library's server product key service, which the controller
// finds by component scan of com.elverel.serverproductkey. The library and its licence server are
// outside this program: with no licence, no registration is asked for, and registering fails.
package com.elverel.serverproductkey;

import com.elverel.domain.licensing.client.IServerProductKeyService;
import com.elverel.license.dll.ErrorCodeEnum;
import com.elverel.license.dll.RegistrationException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The server product key service of an installation without a licence.
 */
@Component
public class ServerProductKeyService implements IServerProductKeyService
{
    private static final Logger s_logger = LoggerFactory.getLogger(ServerProductKeyService.class);

    @Override
    public void setRetryOnSetupEnabled(boolean enabled)
    {
        s_logger.debug("Retry on setup enabled: {}", enabled);
    }

    @Override
    public void setATRReadEnabled(boolean enabled)
    {
        s_logger.debug("ATR read enabled: {}", enabled);
    }

    @Override
    public void setATRWriteEnabled(boolean enabled)
    {
        s_logger.debug("ATR write enabled: {}", enabled);
    }

    @Override
    public boolean requestsRegistration()
    {
        // Registration follows activation, which cannot happen here.
        return false;
    }

    @Override
    public String getRegistrationForm()
    {
        throw new RegistrationException("No registration form without a licence", ErrorCodeEnum.NO_LICENSE);
    }

    @Override
    public List<String> getFieldsForForm()
    {
        return Collections.emptyList();
    }

    @Override
    public Map<String, String> getLastRegistrationInfo()
    {
        return Collections.emptyMap();
    }

    @Override
    public void register(Map<String, String> fields)
    {
        throw new RegistrationException("Registration is not available without a licence", ErrorCodeEnum.NO_LICENSE);
    }
}
