/*
 * Carries one flag for a post-upgrade job, read from the JSON key preTsmUpgrade; a missing key
 * yields false.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PostUpgradeJobParam {

    final private boolean m_isPreTsmUpgrade;


    @JsonCreator
    public PostUpgradeJobParam(
            @JsonProperty("preTsmUpgrade") boolean preTsmUpgrade
    ){
        m_isPreTsmUpgrade = preTsmUpgrade;
    }

    public boolean isPreTsmUpgrade() {
        return m_isPreTsmUpgrade;
    }
}
