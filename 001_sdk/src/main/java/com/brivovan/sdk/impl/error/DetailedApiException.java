package com.brivovan.sdk.impl.error;

/**
 * Exception that carries an additional detail string.
 */
public final class DetailedApiException extends ApiException {

    private String detail;

    public DetailedApiException(String message, Throwable cause, int subCode, int code, String detail) {
        super(message, cause, subCode, code);
        // Stored next to the codes; null is accepted and kept.
        this.detail = detail;
    }

}
