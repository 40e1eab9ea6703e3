package com.elverel.telemetry.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One product usage event: a category and named properties. Its JSON form is
 * {"category": name, "properties": {name: value, ...}}.
 */
public class ProductUsageEvent {
    private final TelemetryEventCategory m_category;
    /**
     * Keeps properties in the order first set; setting a name again replaces its value in place,
     * and null values are kept.
     */
    private final Map<String, Object> m_properties = new LinkedHashMap<>();

    /**
     * @param category the category the event is reported under
     */
    public ProductUsageEvent(TelemetryEventCategory category) {
        m_category = Preconditions.checkNotNull(category, "category is null");
    }

    /**
     * Used by Jackson; an absent "properties" key gives an event with no properties.
     */
    @JsonCreator
    ProductUsageEvent(@JsonProperty("category") TelemetryEventCategory category,
                      @JsonProperty("properties") Map<String, Object> properties) {
        // Goes through the public constructor so a null category fails here as well.
        this(category);
        if (properties != null) {
            m_properties.putAll(properties);
        }
    }

    /**
     * @return the category
     */
    @JsonProperty("category")
    public TelemetryEventCategory getCategory() {
        return m_category;
    }

    /**
     * @return the properties, in the order they were first set
     */
    @JsonProperty("properties")
    public Map<String, Object> getProperties() {
        // A read-only view, not a copy: later setProperty calls show through it.
        return Collections.unmodifiableMap(m_properties);
    }

    /**
     * Sets a property, replacing an earlier value of the same name.
     *
     * @param name the property name
     * @param value the value; may be null
     */
    public void setProperty(String name, Object value) {
        Preconditions.checkNotNull(name, "property name is null");
        m_properties.put(name, value);
    }

    /**
     * @param name the property name
     * @return the property's value as text, or null when it is not set or null
     */
    public String getPropertyValueAsString(String name) {
        Object value = m_properties.get(name);
        // An unset property and one set to null both give null.
        return value == null ? null : value.toString();
    }
}
