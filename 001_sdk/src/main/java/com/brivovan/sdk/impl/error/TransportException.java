/*
 * API exception for transport failures, adding nothing to ApiException.
 */
package com.brivovan.sdk.impl.error;

public final class TransportException extends ApiException {

    public TransportException(String message, Throwable cause, int subCode, int code) {
        super(message, cause, subCode, code);
    }

}
