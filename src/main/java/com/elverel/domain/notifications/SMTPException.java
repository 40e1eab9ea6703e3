package com.elverel.domain.notifications;

/**
 * A failure talking to the mail server, with a message key (under {@code errors.smtp.}) and its
 * parameters for the user.
 */
public class SMTPException extends Exception {

    private final String m_detailMessageKey;
    private final Object[] m_detailMessageParams;

    /**
     * @param detailMessageKey the message key, without the {@code errors.smtp.} prefix
     * @param cause the failure underneath, or null
     * @param detailMessageParams the message's parameters
     */
    public SMTPException(String detailMessageKey, Throwable cause, Object... detailMessageParams) {
        // The bare key, without the prefix, becomes the exception message, so getMessage shows the
        // key rather than user text.
        super(detailMessageKey, cause);
        m_detailMessageKey = detailMessageKey;
        // Stored as passed: when a caller hands in an array, this exception shares it rather than
        // copying it.
        m_detailMessageParams = detailMessageParams;
    }

    /**
     * @return the message key, without the {@code errors.smtp.} prefix
     */
    public String getDetailMessageKey() {
        return m_detailMessageKey;
    }

    /**
     * @return the message's parameters
     */
    public Object[] getDetailMessageParams() {
        return m_detailMessageParams;
    }
}
