package com.elverel.tabadmin.webapp.serialization;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.stereotype.Component;

/**
 * A custom Jackson Object Mapper builder configured so that:
 *
 * -- Properties that have a null value are not serialized.
 * -- Properties without a view annotation are included by default when a view is active.
 */
@Component
public class CustomJackson2ObjectMapper extends Jackson2ObjectMapperBuilder {

    public CustomJackson2ObjectMapper() {
        super();
        // Null properties are left out of output rather than written as null.
        this.serializationInclusion(JsonInclude.Include.NON_NULL);
        // With a view active, properties without a view annotation are still serialized.
        this.defaultViewInclusion(true);
    }
}
