/*
 * Holds a collection of `SGStatusType` entries in an insertion-ordered set that is created lazily
 * on first access through `getStatuses`. The constructor, `addStatuses` and `setStatuses` all add
 * through that getter, so duplicates as judged by `SGStatusType.equals` are kept once. Equality
 * compares the sets without regard to order.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@XmlType(name = "statusSet")
public class SGStatusSetType {
    /**
     * Type: <code>LinkedHashSet&lt;SGStatusType&gt;</code>
     */
    private LinkedHashSet<SGStatusType> m_statuses;

    @SuppressWarnings("unused")
    public SGStatusSetType() {
    }

    /**
     * Jackson requires the statuses key. A null set makes `addAll` throw a `NullPointerException`.
     */
    @JsonCreator
    public SGStatusSetType(@JsonProperty(value = "statuses", required = true) Set<SGStatusType> statuses){
        this.getStatuses().addAll(statuses);
    }

    @XmlElement(name = "statuses")
    @JsonProperty(value = "statuses")
    public Set<SGStatusType> getStatuses() {
        // Creates the set on first call, so this getter never returns null.
        if(this.m_statuses == null)
            this.m_statuses = new LinkedHashSet<SGStatusType>();

        return this.m_statuses;
    }

    /**
     * Adds each argument in order and skips any already equal to one in the set.
     */
    public SGStatusSetType addStatuses(SGStatusType... statuses) {
        this.getStatuses().addAll(Arrays.asList(statuses));
        return this;
    }

    /**
     * Merges into the current set rather than replacing it. For example, {S1} followed by {S2}
     * leaves {S1, S2}.
     */
    public SGStatusSetType setStatuses(Set<SGStatusType> statuses) {
        this.getStatuses().addAll(statuses);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;

        if(!(obj instanceof SGStatusSetType))
            return false;

        final SGStatusSetType inst = (SGStatusSetType)obj;

        // Both sides use the lazy getter, so an unfilled instance equals one holding an empty set.
        return Objects.equals(getStatuses(), inst.getStatuses());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hash(getStatuses());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Uses the raw field, so an instance whose set was never created prints statuses as null.
        return new org.apache.commons.lang3.builder.ToStringBuilder(this, ToStringStyle.JSON_STYLE)
            .append("statuses", this.m_statuses)
            .toString();
    }
}
