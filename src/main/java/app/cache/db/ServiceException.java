/*
 * Checked exception carrying only an integer status, fixed at construction and returned unchanged
 * by getStatus.
 */
package app.cache.db;

/**
 * Thrown when the status check fails and no intent can resolve it.
 */
public class ServiceException extends Exception {

    private final int status;

    public ServiceException(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
