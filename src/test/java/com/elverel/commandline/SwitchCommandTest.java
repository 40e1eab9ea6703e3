package com.elverel.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SwitchCommandTest {

    /**
     * Commands declared on a superclass count too: run exists only here and is reached through the
     * subclass instance.
     */
    static class BaseCommands {
        @Command(description = "Runs it.")
        public String run(String... args) {
            return "base run";
        }

        @Command(description = "Removes it.")
        public String uninstall(String... args) {
            return "base uninstall";
        }
    }

    static class Commands extends BaseCommands {
        @Command(description = "Configures it.")
        public String configure(String... args) {
            return "configure " + String.join(",", args);
        }

        @Override
        @Command(description = "Removes it here.")
        public String uninstall(String... args) {
            return "uninstall";
        }

        public String notACommand(String... args) {
            return "never";
        }
    }

    private final SwitchCommand m_switch = SwitchCommand.fromCommandObject("svc", "A service", new Commands());

    @Test
    void runsTheNamedCommandOfTheObjectOrItsBaseClass() throws Exception {
        assertEquals("configure a,b", m_switch.execute("configure", "a", "b"));
        assertEquals("base run", m_switch.execute("run"));
        assertEquals("uninstall", m_switch.execute("uninstall"));
    }

    @Test
    void unknownCommandFailsWithTheUsage() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> m_switch.execute("notACommand"));
        assertTrue(e.getMessage().startsWith("Unknown command 'notACommand'"), e.getMessage());
        assertTrue(e.getMessage().contains("configure    Configures it."), e.getMessage());
        assertTrue(e.getMessage().contains("uninstall    Removes it here."), e.getMessage());
        // No arguments means no command name, which also fails.
        assertThrows(IllegalArgumentException.class, () -> m_switch.execute());
    }
}
