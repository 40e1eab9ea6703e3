package com.elverel.commandline.commons;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of a command line tool, read from a resource bundle in the default locale.
 */
public final class LocalizedString {
    private final String m_bundleName;

    private LocalizedString(String bundleName) {
        m_bundleName = bundleName;
    }

    /**
     * @param bundleName the base name of the resource bundle on the classpath
     * @return the messages of that bundle; the bundle is loaded on the first message
     */
    public static LocalizedString getInstance(String bundleName) {
        return new LocalizedString(bundleName);
    }

    /**
     * @param key the message key
     * @param args the values for the message's {0}, {1}, ... placeholders
     * @return the formatted message
     */
    public String getString(String key, Object... args) {
        // The bundle is looked up on every call. A missing bundle or key throws
        // MissingResourceException.
        String pattern = ResourceBundle.getBundle(m_bundleName).getString(key);
        // Without arguments the pattern is returned unformatted, so braces and quotes stay
        // literal. With arguments, MessageFormat rules apply, and a literal quote must be doubled.
        return args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }
}
