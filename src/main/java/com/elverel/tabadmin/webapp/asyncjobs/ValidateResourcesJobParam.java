/*
 * Carries a site URL and a repair flag for the job that validates or repairs resources.
 * deserializeInput hands the JSON to Jackson, which calls the creator constructor with the keys
 * siteUrl and repairOption. The getters carry the same keys, so JSON that Jackson writes from an
 * instance reads back into an equal set of values.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

/**
 * Input parameters for the job which validates/repairs resources
 */
public class ValidateResourcesJobParam {

    private String m_siteUrl;
    private boolean m_repairOption;

    @JsonCreator
    public ValidateResourcesJobParam(
            @JsonProperty("siteUrl") String siteUrl,
            @JsonProperty("repairOption") boolean repairOption
    ) {
        m_siteUrl = siteUrl;
        // As a primitive, repairOption is false when the JSON omits that key.
        m_repairOption = repairOption;
    }

    /**
     * A null mapper fails with NullPointerException and a null or empty string with
     * IllegalArgumentException, each carrying its message. Parse errors come back wrapped in a
     * RuntimeException.
     */
    public static ValidateResourcesJobParam deserializeInput(ObjectMapper mapper, String serialized)
    {
        Preconditions.checkNotNull(mapper, "mapper can't be null");
        Preconditions.checkArgument(serialized != null, "Given async job args can't be null");
        Preconditions.checkArgument(!serialized.isEmpty(), "Given async job args can't be empty");

        try {
            return mapper.readValue(serialized, ValidateResourcesJobParam.class);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @JsonProperty("siteUrl")
    public String getSiteUrl()
    {
        return m_siteUrl;
    }

    @JsonProperty("repairOption")
    public boolean getRepairOption()
    {
        return m_repairOption;
    }
}
