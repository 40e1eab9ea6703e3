/*
 * Bean-validation check on the keys of a map. initialize compiles the annotation's regexp and
 * keeps its message, and it must run first, or isValid throws IllegalStateException. isValid then
 * tests every key and reports each failing key as its own violation.
 */
package com.elverel.tabadmin.webapp.validation;

import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * This class is a custom constraint validator that validates the keys of a map in java
 * bean validation.
 *
 */
public class KeyValidator implements ConstraintValidator<KeyPattern, Map<String, ?>> {
    private Predicate<String> m_pattern;
    private String m_message;

    @Override
    public void initialize(KeyPattern constraintAnnotation) {
        // asPredicate matches with find, so the pattern only has to occur somewhere in the key.
        // With regexp [a-z]+, the key AB1c passes unless the pattern is anchored with ^ and $.
        m_pattern = Pattern.compile(constraintAnnotation.regexp()).asPredicate();
        m_message = constraintAnnotation.message();
    }

    @Override
    public boolean isValid(Map<String, ?> value, ConstraintValidatorContext context) {
        if (m_pattern == null) {
            throw new IllegalStateException("Must call initialize before isValid");
        }
        // A null map counts as valid, as is usual for bean-validation constraints.
        if (value == null) {
            return true;
        }
        boolean matches = true;
        for (String key : value.keySet()) {
            if (!m_pattern.test(key)) {
                matches = false;
                // The default violation is disabled so that only the per-key violations, each
                // pointing at its own key, are reported. The loop keeps going so that all failing
                // keys are collected.
                context.disableDefaultConstraintViolation();
                context
                    .buildConstraintViolationWithTemplate(m_message)
                    .addBeanNode()
                    .inIterable()
                    .atKey(key)
                    .addConstraintViolation();
            }
        }
        return matches;
    }
}
