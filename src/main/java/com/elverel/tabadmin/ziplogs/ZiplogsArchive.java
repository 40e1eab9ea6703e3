/*
 * Defines a ziplogs archive record that adds a minimum date and a deleted flag to the inherited
 * archive fields. Jackson builds it through the nested Builder, which writes each field directly
 * on its target instance. The target can be filled from job parameters, copied from another
 * archive, or set field by field.
 */
package com.elverel.tabadmin.ziplogs;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.elverel.tabadmin.archives.AbstractArchive;
import com.elverel.tabadmin.webapp.asyncjobs.ZiplogsJobParam;

import java.time.LocalDate;

/**
 * A representation of a ziplogs archive.
 */
@JsonDeserialize(builder = ZiplogsArchive.Builder.class)
public final class ZiplogsArchive extends AbstractArchive {

    /**
     * Stays null unless withJobParams, copyOf or withMinimumDate assigns it.
     */
    private LocalDate m_minimumDate;
    private boolean m_deleted;

    public LocalDate getMinimumDate() {
        return m_minimumDate;
    }

    public boolean isDeleted() {
        return m_deleted;
    }

    /**
     * Builds on the inherited builder's target, which getObject supplies; subclass fields are
     * reached through that target, which is already typed ZiplogsArchive.
     */
    public static class Builder extends ABuilder<ZiplogsArchive, Builder> {
        @Override
        protected ZiplogsArchive getObject() {
            return new ZiplogsArchive();
        }

        @Override
        protected Builder getBuilder() {
            return this;
        }

        public Builder() {
            // Every new builder starts with the archive marked as not deleted.
            m_target.m_deleted = false;
        }

        /**
         * Copies every field here except m_deleted, so the copy keeps this builder's current flag,
         * which is false unless withDeleted was called.
         */
        public Builder copyOf(final ZiplogsArchive other) {
            this.m_target.m_creationTimestamp = other.m_creationTimestamp;
            this.m_target.m_node = other.m_node;
            this.m_target.m_description = other.m_description;
            this.m_target.m_minimumDate = other.m_minimumDate;
            this.m_target.m_path = other.m_path;
            this.m_target.m_sizeInBytes = other.m_sizeInBytes;
            this.m_target.m_status = other.m_status;
            return this;
        }

        /**
         * Fields not taken from params keep their values, and a later withMinimumDate call
         * overrides the date set here.
         */
        public Builder withJobParams(final ZiplogsJobParam params) {
            this.m_target.m_node = params.getNode();
            this.m_target.m_description = params.getDescription();
            this.m_target.m_minimumDate = params.getMinimumDate();
            return this;
        }

        public Builder withMinimumDate(final LocalDate arg) {
            this.m_target.m_minimumDate = arg;
            return this;
        }

        public Builder withDeleted(final boolean arg) {
            this.m_target.m_deleted = arg;
            return this;
        }
    }
}
