/*
 * A concrete archive that adds no fields to the shared base; Jackson builds it through its
 * builder, whose hooks create a new BaseArchive and return the builder itself.
 */
package com.elverel.tabadmin.archives;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Encapsulates information about an archive
 */
@JsonDeserialize(builder = BaseArchive.Builder.class)
public class BaseArchive extends AbstractArchive {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder extends ABuilder<BaseArchive, Builder> {
        @Override
        protected BaseArchive getObject() {
            return new BaseArchive();
        }
        @Override
        protected Builder getBuilder() {
            return this;
        }
    }
}
