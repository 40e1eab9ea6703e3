/*
 * Describes one configuration file by its name, a hash value and the algorithm name, as a value
 * object that Jackson builds through its annotated constructor and JAXB builds through the
 * no-argument constructor and setters. Equality and hashing use all three properties, so
 * `SGManifestType` can keep these in a set and drop exact duplicates. Setters return this so calls
 * can be chained.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@XmlType(name = "configFile")
@JsonPropertyOrder({ "name", "hashValue", "algorithm" })
public class SGConfigFileType {
    private String m_name;
    private String m_hashValue;
    private String m_algorithm;

    // Needed by JAXB, which instantiates before setting properties. All fields stay null until
    // set.
    @SuppressWarnings("unused")
    public SGConfigFileType() {
    }

    // Jackson calls this when reading JSON. Each parameter is `required = true`, so input missing
    // any of the three keys is rejected, while an explicit null value is still accepted and
    // stored.
    @JsonCreator
    public SGConfigFileType(@JsonProperty(value = "name", required = true) String name,
                            @JsonProperty(value = "hashValue", required = true) String hashValue,
                            @JsonProperty(value = "algorithm", required = true) String algorithm
    ){
        this.m_name = name;
        this.m_hashValue = hashValue;
        this.m_algorithm = algorithm;
    }

    @XmlElement
    public String getName() {
        return m_name;
    }

    // Setters change fields that `equals` and `hashCode` read. Changing one while the object sits
    // in a hash-based set (as in `SGManifestType`) leaves it filed under its old hash, so lookups
    // for it can fail.
    public SGConfigFileType setName(String name) {
        this.m_name = name;
        return this;
    }

    @XmlElement
    public String getHashValue() {
        return m_hashValue;
    }

    public SGConfigFileType setHashValue(String hashValue) {
        this.m_hashValue = hashValue;
        return this;
    }

    @XmlElement
    public String getAlgorithm() {
        return m_algorithm;
    }

    public SGConfigFileType setAlgorithm(String algorithm) {
        this.m_algorithm = algorithm;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // Same instance short-circuits to true before any field comparison.
        if(this == obj)
            return true;

        // The `instanceof` check also returns false for null, since null is never an instance.
        if(!(obj instanceof SGConfigFileType))
            return false;

        final SGConfigFileType cf = (SGConfigFileType)obj;

        // `Objects.equals` treats two nulls as equal. For example, two instances with name "a",
        // hash null and algorithm "x" compare equal.
        return Objects.equals(getName(), cf.getName()) &&
               Objects.equals(getHashValue(), cf.getHashValue()) &&
               Objects.equals(getAlgorithm(), cf.getAlgorithm());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the same three properties that `equals` compares, so equal instances always get
        // equal hash codes.
        return Objects.hash(getName(), getHashValue(), getAlgorithm());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Reads the fields directly and prints them as a JSON-style object, for example
        // {"name":"a","hashValue":"h","algorithm":"x"}.
        return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
            .append("name", m_name)
            .append("hashValue", m_hashValue)
            .append("algorithm", m_algorithm)
            .toString();
    }
}
