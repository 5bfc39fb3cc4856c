/*
 * API exception for HTTP failures that may swap the given code for a value from a lookup table.
 */
package com.brivovan.sdk.impl.error;

import com.brivovan.sdk.impl.LayoutResourceIds;

import java.net.HttpURLConnection;

public final class HttpStatusException extends ApiException {

    private static int[][] subCodeTable = new int[][] { { 0, LayoutResourceIds.defaultSubCode }, };

    public HttpStatusException(String message, Throwable cause, int subCode, int code) {
        super(message, cause, subCode, code);

        // 400 and 401 keep the given code, other non-negative ones are mapped
        if (subCode >= 0 && subCode != HttpURLConnection.HTTP_BAD_REQUEST && subCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
            int finalCode = code;
            for (int[] row : subCodeTable) {
                if (row[0] == 0) {
                    finalCode = row[1];
                    break;
                }
            }

            super.code = finalCode;
        }
    }

}
