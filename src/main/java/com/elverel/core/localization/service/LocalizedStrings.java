package com.elverel.core.localization.service;

import com.google.common.base.Preconditions;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.core.localization.LanguageCode;

import org.springframework.context.MessageSource;

/**
 * Localized strings read from a Spring message source (the process's resource bundles).
 */
public class LocalizedStrings implements ILocalizedStrings {

    private final MessageSource m_messageSource;

    /**
     * @param messageSource the bundles to read messages from
     */
    public LocalizedStrings(MessageSource messageSource) {
        m_messageSource = Preconditions.checkNotNull(messageSource, "messageSource is null");
    }

    @Override
    public String get(String key, LanguageCode languageCode, Object... params) {
        // Passing the key as the default message returns the key for an unknown message instead of
        // throwing NoSuchMessageException. languageCode must not be null.
        return m_messageSource.getMessage(key, params, key, languageCode.getLocale());
    }
}
