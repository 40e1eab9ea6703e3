/*
 * A Spring condition that matches only when JNA reports the running platform as Windows;
 * LinuxCondition returns the negation of this same check.
 */
package com.elverel.tabadmin.util;

import com.sun.jna.Platform;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class WindowsCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return Platform.isWindows();
    }
}
