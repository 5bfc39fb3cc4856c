/*
 * API exception for errors reported by the server, adding no extra fields.
 */
package com.brivovan.sdk.impl.error;

public final class ServerException extends ApiException {

    public ServerException(String message, Throwable cause, int subCode, int code) {
        super(message, cause, subCode, code);
    }

}
