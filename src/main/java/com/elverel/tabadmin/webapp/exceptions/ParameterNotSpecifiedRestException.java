/*
 * Exception raised when a required request parameter is absent. It carries the bad-params response
 * code, a summary key and a detail key, and the parameter name is the only detail argument.
 */
package com.elverel.tabadmin.webapp.exceptions;

import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;

public class ParameterNotSpecifiedRestException extends RestException {

    /**
     * Summary key shared with the other bad-parameter exceptions.
     */
    public static final String BADPARAM_SUMMARY = "errors.bad_params.summary";
    public static final String UNSPECIFIED_PARAMETER_DETAIL = "errors.unspecified_parameter.detail";
    
    
    /**
     * The name is wrapped in a one-element array as the argument for the detail text.
     */
    public ParameterNotSpecifiedRestException(String paramName) {
        // a missing parameter is reported as a bad parameter
        super(
                RestApiErrorResponseCode.BAD_PARAMS, 
                BADPARAM_SUMMARY, 
                UNSPECIFIED_PARAMETER_DETAIL, 
                new Object [] {paramName}
                );
    }
}
