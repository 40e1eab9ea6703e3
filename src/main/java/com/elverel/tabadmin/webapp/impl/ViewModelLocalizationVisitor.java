package com.elverel.tabadmin.webapp.impl;

import com.google.common.base.Preconditions;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.core.localization.LanguageCode;
import com.elverel.tabadmin.webapp.IViewModelVisitor;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.DetailedProgressType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteType;
import com.elverel.tabadmin.webapp.viewmodels.ServerInfoType;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;
import com.elverel.tabadmin.webapp.viewmodels.ViolatedTopologyConstraintType;
import com.elverel.tabadmin.webapp.viewmodels.ViolatedTopologyConstraintsType;

import java.util.List;
import java.util.Locale;

/**
 * Fills in the message of every view model that carries a message key, in the client's language,
 * from the key and its data.
 */
public class ViewModelLocalizationVisitor implements IViewModelVisitor {

    private final ILocalizedStrings m_localizedStrings;
    private final LanguageCode m_languageCode;

    /**
     * @param localizedStrings the messages
     * @param locale the client's locale
     */
    public ViewModelLocalizationVisitor(ILocalizedStrings localizedStrings, Locale locale) {
        m_localizedStrings = Preconditions.checkNotNull(localizedStrings, "localizedStrings is null");
        // The locale is turned into a language code once and used for every message this visitor
        // fills in.
        m_languageCode = new LanguageCode(locale);
    }

    @Override
    public void visit(TsmResponse tsmResponse) {
        // Its localizable parts are visited on their own.
    }

    @Override
    public void visit(AsyncJobType job) {
        // A job without a key keeps whatever status message it already has.
        if (job.getStatusMessageKey() != null) {
            job.setStatusMessage(localize(job.getStatusMessageKey(), job.getStatusMessageData()));
        }
    }

    @Override
    public void visit(DetailedProgressType detailedProgress) {
        // Its notes are visited on their own.
    }

    @Override
    public void visit(ProgressNoteType progressNote) {
        // A note without a key keeps its message.
        if (progressNote.getMessageKey() != null) {
            progressNote.setMessage(localize(progressNote.getMessageKey(), progressNote.getMessageData()));
        }
    }

    @Override
    public void visit(ServerInfoType serverInfo) {
        // Server info holds no message keys.
    }

    @Override
    public void visit(ViolatedTopologyConstraintsType constraints) {
        // Its items are visited on their own.
    }

    @Override
    public void visit(ViolatedTopologyConstraintType constraint) {
        // A constraint without a key keeps its description.
        if (constraint.getDescriptionKey() != null) {
            constraint.setDescription(localize(constraint.getDescriptionKey(), constraint.getDescriptionData()));
        }
    }

    private String localize(String key, List<String> data) {
        // The data fill the message's arguments in order. The data list must not be null when a
        // key is set, or toArray throws NullPointerException.
        return m_localizedStrings.get(key, m_languageCode, data.toArray());
    }
}
