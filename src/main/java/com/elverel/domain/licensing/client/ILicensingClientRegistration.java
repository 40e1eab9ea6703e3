package com.elverel.domain.licensing.client;

import java.util.List;
import java.util.Map;

/**
 * Registers the licensed product with the vendor.
 */
public interface ILicensingClientRegistration
{
    /** Whether registration is requested. */
    boolean requestsRegistration();

    /** The name of the registration form to show. */
    String getRegistrationForm();

    /** The names of the fields of the registration form. */
    List<String> getFieldsForForm();

    /** The field values of the last registration, by field name. */
    Map<String, String> getLastRegistrationInfo();

    /** Registers with the given field values, by field name. */
    void register(Map<String, String> fields);
}
