/*
 * A Spring condition that matches whenever JNA does not report Windows, the exact opposite of
 * WindowsCondition.
 */
package com.elverel.tabadmin.util;

import com.sun.jna.Platform;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class LinuxCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // Every non-Windows platform matches here, not only Linux.
        return !Platform.isWindows();
    }
}
