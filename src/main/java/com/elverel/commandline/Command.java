package com.elverel.commandline;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method of a command object as a command that {@link SwitchCommand} can run. The
 * command is named after the method; the method takes the remaining arguments as {@code String...}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {
    /**
     * @return the one-line description shown in the usage text
     */
    String description();
}
