package com.elverel.commandline;

import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs one of several commands chosen by the first argument. The commands are the public methods
 * annotated with {@link Command} of a command object and of its base classes.
 */
public final class SwitchCommand {
    private final String m_name;
    private final String m_description;
    private final Object m_commandObject;
    private final Map<String, Method> m_commands;

    private SwitchCommand(String name, String description, Object commandObject, Map<String, Method> commands) {
        m_name = name;
        m_description = description;
        m_commandObject = commandObject;
        m_commands = commands;
    }

    /**
     * Collects the {@link Command} methods of the given object, including inherited ones. An
     * overriding method replaces the one it overrides.
     *
     * @param name the program name shown in the usage text
     * @param description the program description shown in the usage text
     * @param commandObject the object whose annotated methods are the commands
     * @return the switch over those commands
     */
    public static SwitchCommand fromCommandObject(String name, String description, Object commandObject) {
        Preconditions.checkNotNull(commandObject, "commandObject cannot be null");
        // The TreeMap lists commands in the usage text sorted by name. getMethods yields only
        // public methods, and only the overriding one of an overridden pair.
        Map<String, Method> commands = new TreeMap<>();
        for (Method method : commandObject.getClass().getMethods()) {
            if (method.isAnnotationPresent(Command.class)) {
                // Any signature other than a single String[] parameter fails here at construction,
                // not when the command runs.
                Preconditions.checkState(Arrays.equals(method.getParameterTypes(), new Class<?>[] { String[].class }),
                        "Command method %s must take String... arguments", method.getName());
                // The enclosing class may not be public, so reflection needs access to call it.
                method.setAccessible(true);
                commands.put(method.getName(), method);
            }
        }
        return new SwitchCommand(name, description, commandObject, commands);
    }

    /**
     * Runs the command named by the first argument with the remaining arguments.
     *
     * @param args the command name followed by its arguments
     * @return the command's result as text; empty for commands that return nothing, the usage text
     *         for {@code help}
     * @throws IllegalArgumentException when no command or an unknown command is named
     * @throws Exception whatever the command throws
     */
    public String execute(String... args) throws Exception {
        if (args.length == 0) {
            // The usage text goes into the message, so one printed message tells the user what to
            // type.
            throw new IllegalArgumentException("No command given.\n" + getUsage());
        }
        // "help" is checked before the lookup, so a command method named help can never be run.
        if (args[0].equals("help")) {
            return getUsage();
        }
        Method method = m_commands.get(args[0]);
        if (method == null) {
            throw new IllegalArgumentException("Unknown command '" + args[0] + "'.\n" + getUsage());
        }
        try {
            // The cast makes the array the single varargs argument; otherwise invoke would spread
            // its elements as separate arguments.
            Object result = method.invoke(m_commandObject, (Object) Arrays.copyOfRange(args, 1, args.length));
            return result == null ? "" : result.toString();
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper, so callers see the exception the command itself
            // threw.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw (Error) cause;
        }
    }

    /**
     * @return the program name and description followed by one line per command
     */
    private String getUsage() {
        StringBuilder usage = new StringBuilder();
        usage.append(m_name).append(": ").append(m_description).append("\nCommands:");
        // Names are padded to 12 characters, and longer names push their description right.
        // Command lines end with %n, the platform separator, while the header uses \n.
        m_commands.forEach((name, method) -> usage.append(String.format("%n  %-12s %s", name,
                method.getAnnotation(Command.class).description())));
        return usage.toString();
    }
}
