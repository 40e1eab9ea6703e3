package com.elverel.domain.licensing.client;

/**
 * Changes the licence. Refusals are the licence library's unchecked exceptions
 * (com.elverel.license.dll).
 */
public interface ILicensingAdminModifier
{
    /** Activates a product key. */
    void activate(String serial);

    /** Activates the trial. */
    void activateTrial();

    /** Returns (deactivates) a product key. */
    void returnLicense(String serial);

    /** Refreshes the licences from the licence server. */
    void resyncLicenses();

    /** Builds the offline activation request for a product key. */
    String generateOfflineActivationRequest(String serial);

    /** Builds the offline return request for a product key. */
    String generateOfflineReturnRequest(String serial);

    /**
     * Processes an offline activation response.
     * @return true if the response only set up configuration and another step follows
     */
    boolean processOfflineActivationResponse(String response);

    /** Processes an offline return response. */
    void processOfflineReturnResponse(String response);

    /**
     * Processes the activation response of the server authorization to run (ASR).
     * @return true if trusted storage was set up
     */
    boolean processASRActivationResponse();
}
