/*
 * IOException for API failures carrying a code and a subCode, both set by the constructor, which
 * takes subCode before code.
 */
package com.brivovan.sdk.impl.error;

import java.io.IOException;

/**
 * Base class for common API exceptions
 */
public class ApiException extends IOException {

    protected int code = -1;
    protected int subCode = -1;

    public ApiException(String message, Throwable cause, int subCode, int code) {
        super(message);
        this.initCause(cause);
        this.code = code;
        this.subCode = subCode;
    }

}
