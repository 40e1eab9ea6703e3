// Stand-in for the vallalor certificates library's EcdsaEllipticCurveSizeInvalidException (not served by any registry).
package com.vallalor.certificates.validation.exceptions;

/**
 * An elliptic curve key's curve is smaller than allowed.
 */
public class EcdsaEllipticCurveSizeInvalidException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int m_ellipticCurveSize;
    private final int m_minAllowedEllipticCurveSize;

    /**
     * @param ellipticCurveSize the curve's field size in bits
     * @param minAllowedEllipticCurveSize the smallest size allowed
     */
    public EcdsaEllipticCurveSizeInvalidException(int ellipticCurveSize, int minAllowedEllipticCurveSize) {
        super("The elliptic curve size " + ellipticCurveSize + " is less than the minimum " + minAllowedEllipticCurveSize);
        m_ellipticCurveSize = ellipticCurveSize;
        m_minAllowedEllipticCurveSize = minAllowedEllipticCurveSize;
    }

    /**
     * @return the curve's field size in bits
     */
    public int getEllipticCurveSize() {
        return m_ellipticCurveSize;
    }

    /**
     * @return the smallest size allowed
     */
    public int getMinAllowedEllipticCurveSize() {
        return m_minAllowedEllipticCurveSize;
    }
}
