package com.elverel.domain.notifications;

/**
 * A client of the mail server that sends the server's notifications.
 */
public interface IEmailClient {

    /**
     * Connects, signs in and has the server accept the sender, without sending mail.
     *
     * @param fromAddress the sender address of the notifications
     * @throws SMTPException when any of it fails
     */
    void testConnection(String fromAddress) throws SMTPException;
}
