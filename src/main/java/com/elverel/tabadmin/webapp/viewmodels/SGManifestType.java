/*
 * Wraps a collection of `SGConfigFileType` entries held in an insertion-ordered set that is
 * created lazily on first access through `getConfigFiles`. The constructor, `addConfigFiles` and
 * `setConfigFiles` all go through that getter and add to the existing set. Duplicates, as decided
 * by `SGConfigFileType.equals`, are kept once. Equality compares the sets without regard to order.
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

@XmlType(name = "manifest")
public class SGManifestType {
    /**
     * Type: <code>LinkedHashSet&lt;SGConfigFileType&gt;</code>
     */
    private LinkedHashSet<SGConfigFileType> m_configFiles;

    @SuppressWarnings("unused")
    public SGManifestType() {
    }

    /**
     * Jackson requires the configFiles key. A null set, or a JSON null, makes `addAll` throw a
     * `NullPointerException`.
     */
    @JsonCreator
    public SGManifestType(@JsonProperty(value = "configFiles", required = true) Set<SGConfigFileType> configFiles){
        this.getConfigFiles().addAll(configFiles);
    }

    @XmlElement(name = "configFiles")
    @JsonProperty(value = "configFiles")
    public Set<SGConfigFileType> getConfigFiles() {
        // Lazy creation means callers never see null here. An instance built by the no-argument
        // constructor gets an empty set on first call.
        if(this.m_configFiles == null)
            this.m_configFiles = new LinkedHashSet<SGConfigFileType>();

        return this.m_configFiles;
    }

    /**
     * Varargs add: each argument is added in order, and one already present is skipped by the set.
     */
    public SGManifestType addConfigFiles(SGConfigFileType... configFiles) {
        this.getConfigFiles().addAll(Arrays.asList(configFiles));
        return this;
    }

    /**
     * Adds to the current contents instead of replacing them. Calling it with {A} and then {B}
     * leaves {A, B}, so clearing first is needed to replace.
     */
    public SGManifestType setConfigFiles(Set<SGConfigFileType> configFiles) {
        this.getConfigFiles().addAll(configFiles);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;

        if(!(obj instanceof SGManifestType))
            return false;

        final SGManifestType inst = (SGManifestType)obj;

        // Both sides go through `getConfigFiles`, so a never-filled instance and one with an empty
        // set compare equal. `Set.equals` ignores order, so {A, B} equals {B, A}.
        return Objects.equals(getConfigFiles(), inst.getConfigFiles());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hash(getConfigFiles());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Reads the field directly, so it prints null for configFiles if the set was never
        // created, even though `getConfigFiles` would return an empty set.
        return new org.apache.commons.lang3.builder.ToStringBuilder(this, ToStringStyle.JSON_STYLE)
            .append("configFiles", this.m_configFiles)
            .toString();
    }
}
