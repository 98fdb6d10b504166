/*
 * Checked exception pairing a status and message with an Intent the caller can start to try to
 * resolve the failure.
 */
package app.cache.db;

import android.content.Intent;

/**
 * Thrown when the status check fails and an intent that may resolve it is available.
 */
public class TimeoutException extends Exception {

    private final int status;
    private final Intent intent;

    public TimeoutException(int status, String message, Intent intent) {
        // The message becomes what getMessage returns.
        super(message);
        this.status = status;
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
