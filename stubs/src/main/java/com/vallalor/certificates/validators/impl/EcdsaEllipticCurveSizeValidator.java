// Stand-in for the vallalor certificates library's EcdsaEllipticCurveSizeValidator (not served by any registry).
package com.vallalor.certificates.validators.impl;

import com.vallalor.certificates.validation.exceptions.EcdsaEllipticCurveSizeInvalidException;
import com.vallalor.certificates.validators.KeyValidator;

import java.security.Key;
import java.security.interfaces.ECKey;

/**
 * Rejects elliptic curve keys on curves smaller than a minimum; other keys pass.
 */
public class EcdsaEllipticCurveSizeValidator implements KeyValidator {
    private final int m_minCurveSize;

    /**
     * @param minCurveSize the smallest curve field size allowed, in bits
     */
    public EcdsaEllipticCurveSizeValidator(int minCurveSize) {
        m_minCurveSize = minCurveSize;
    }

    @Override
    public void validate(Key key) {
        if (key instanceof ECKey) {
            int curveSize = ((ECKey) key).getParams().getCurve().getField().getFieldSize();
            if (curveSize < m_minCurveSize) {
                throw new EcdsaEllipticCurveSizeInvalidException(curveSize, m_minCurveSize);
            }
        }
    }
}
