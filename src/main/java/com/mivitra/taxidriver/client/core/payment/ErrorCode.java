/*
 * Maps a failed payment's return code to the string resource of its message.
 */
package com.mivitra.taxidriver.client.core.payment;

import com.mivitra.taxidriver.R;

/**
 * Text for a failed payment's return code. The success codes (200, 425) and the prepaid codes
 * (450, 451) are handled by the callers and never come here.
 */
public class ErrorCode {

    /**
     * Returns an R.string id, not text, so callers must resolve it; any code besides 401 and 403,
     * including 0 or a negative number, gets the default message.
     */
    public static int getErrorCode(int returnCode) {
        switch (returnCode) {
            case 401:
                return R.string.error_code_401; // card declined
            case 403:
                return R.string.error_code_403; // payment method not open for this trip
            default:
                return R.string.error_code_default;
        }
    }
}
