package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

public class RepositoryFailoverJobParam {
    private final String m_target;
    private final boolean m_preferredHostUsed;

    @JsonCreator
    public RepositoryFailoverJobParam(@JsonProperty("target") String target,
                                      @JsonProperty("isPreferredHostUsed") boolean usePreferredHost) {
        m_target = target;
        m_preferredHostUsed = usePreferredHost;
    }

    /**
     * Deserializes job args from a string literal representation of a JSON object.
     *
     * @param mapper the Jackson object mapper used for deserialization
     * @param asyncJobArguments a string literal representation of a JSON object
     * @return an instance of <code>RepositoryFailoverJobParam</code> whose properties correspond to those of the JSON object in <code>asyncJobArguments</code>
     * @throws RuntimeException wrapping an exception that occurs during deserialization
     */
    public static RepositoryFailoverJobParam deserializeInput(ObjectMapper mapper, String asyncJobArguments) {
        // Null or empty input fails fast. Parse errors, checked ones included, are wrapped in a
        // RuntimeException, so callers need no throws clause.
        Preconditions.checkNotNull(mapper, "mapper can't be null");
        Preconditions.checkArgument(asyncJobArguments != null, "Given async job args can't be null");
        Preconditions.checkArgument(!asyncJobArguments.isEmpty(), "Given async job args can't be empty");

        try {
            return mapper.readValue(asyncJobArguments, RepositoryFailoverJobParam.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @JsonProperty("target")
    public String getTarget() {
        return m_target;
    }

    @JsonProperty("isPreferredHostUsed")
    public boolean isPreferredHostUsed() {
        return m_preferredHostUsed;
    }
}
