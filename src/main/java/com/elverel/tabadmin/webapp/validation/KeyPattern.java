package com.elverel.tabadmin.webapp.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Bean validation constraint on a map: every key must contain a match of {@link #regexp()}.
 * Checked by {@link KeyValidator}.
 */
@Documented
@Constraint(validatedBy = KeyValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface KeyPattern {

    /** @return the pattern each key must contain */
    String regexp();

    /** @return the message key reported for a key that does not match */
    String message() default "key_invalid_characters";

    /** @return the validation groups */
    Class<?>[] groups() default {};

    /** @return the payload */
    Class<? extends Payload>[] payload() default {};
}
