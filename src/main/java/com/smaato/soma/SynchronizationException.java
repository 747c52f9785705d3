/*
 * An unchecked failure while talking to the ad server, tagged with a reason code.
 */
package com.smaato.soma;

import java.io.IOException;

public class SynchronizationException extends RuntimeException {
    public static final int
            REASON_ACCESS_NOT_ALLOWED_BY_USER = 1,
            REASON_IO                         = 2,
            REASON_OTHER                      = 3;

    private final int reason;

    public SynchronizationException(String message) {
        super(message);
        this.reason = REASON_OTHER;
    }

    /**
     * Takes the message from the cause's toString. A SecurityException counts as the user refusing
     * access, an IOException counts as I/O, and any other cause counts as other.
     */
    public SynchronizationException(Exception cause) {
        super(cause.toString());
        if (cause instanceof SecurityException) {
            this.reason = REASON_ACCESS_NOT_ALLOWED_BY_USER;
        } else if (cause instanceof IOException) {
            this.reason = REASON_IO;
        } else {
            this.reason = REASON_OTHER;
        }
    }

    public int getReason() {
        return reason;
    }
}
