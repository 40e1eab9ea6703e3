package com.elverel.tabadmin.webapp.endpoint;

import org.apache.thrift.TEnum;
import org.apache.thrift.annotation.Nullable;

/**
 * Represents the result of a password-less login attempt.
 *
 * <p>
 * The numeric values are coded as seen, 0 for success, 1 for not authorized and 2 for error.
 * </p>
 */
public enum PasswordLessLoginReturnCode implements TEnum {
    /**
     * Login success.
     */
    SUCCESS(0),
    /**
     * Not authorized.
     */
    NOT_AUTHORIZED(1),
    /**
     * An error has occurred.
     */
    ERROR(2);

    /**
     * The wire value is fixed per constant and must not change, because decoding with findByValue
     * depends on it rather than on declaration order.
     */
    private final int value;

    PasswordLessLoginReturnCode(final int value) {
        this.value = value;
    }

    /**
     * Get the numeric value for a particular return code.
     * 
     * @return
     *          The numeric value for a particular return code.
     */
    @Override
    public int getValue() {
        return value;
    }

    /**
     * Find a return code corresponding to the given numeric value.
     * 
     * @param value
     *              The numeric value of the code.
     * @return
     *              The return code corresponding to the given numeric value, or null if none.
     */
    @Nullable
    public static PasswordLessLoginReturnCode findByValue(int value) {
        // Values must stay in step with getValue, since this is the reverse mapping; unknown
        // values yield null rather than throwing, so callers must handle null.
        switch (value) {
            case 0:
                return SUCCESS;
            case 1:
                return NOT_AUTHORIZED;
            case 2:
                return ERROR;
            default:
                return null;
        }
    }
}
