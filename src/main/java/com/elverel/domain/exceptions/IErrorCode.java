package com.elverel.domain.exceptions;

/**
 * An error code carried by a {@link DomainException}; implemented by the enums of each domain.
 */
public interface IErrorCode {
}
