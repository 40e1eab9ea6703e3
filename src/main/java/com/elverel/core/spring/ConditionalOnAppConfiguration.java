package com.elverel.core.spring;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Registers the annotated bean only when an application configuration key holds the given value.
 * The configuration is read from the Spring environment, which carries the application settings.
 * A missing key never matches.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
@Conditional(ConditionalOnAppConfiguration.OnAppConfigurationCondition.class)
public @interface ConditionalOnAppConfiguration {

    /**
     * @return the configuration key to look at
     */
    String key();

    /**
     * @return the value the key must hold, compared case-insensitively; "true" by default
     */
    String value() default "true";

    /**
     * Matches when the key's value equals the annotation's value.
     */
    class OnAppConfigurationCondition implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            Map<String, Object> attributes =
                    metadata.getAnnotationAttributes(ConditionalOnAppConfiguration.class.getName());
            // Null when the element does not carry this annotation, for instance when the
            // condition is named by a plain @Conditional. That never matches.
            if (attributes == null) {
                return false;
            }
            // Any property source of the Spring environment can supply the key.
            String actual = context.getEnvironment().getProperty((String) attributes.get("key"));
            // Only the configured value is trimmed: " True " matches the default "true", but an
            // annotation value with spaces never matches. A missing key gives null, which is
            // false.
            return actual != null && actual.trim().equalsIgnoreCase((String) attributes.get("value"));
        }
    }
}
