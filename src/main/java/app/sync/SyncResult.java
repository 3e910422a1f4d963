package app.sync;

/**
 * The outcome, or a progress report, of one SyncTask step.
 */
public class SyncResult {
    public boolean error;
    public String errorMessage;
    /** The last message the server sent. */
    public String message;
    /** Progress title; for a vehicle search, the server's reply parameters. */
    public String text;
    public String detail;
    public boolean complete;
    public int progressKind;
    public int progressPercent;
    public int syncId;
    public boolean redirect;
    public boolean unauthorised;
    public boolean mustChangePassword;

    public static SyncResult error(String message) {
        SyncResult result = new SyncResult();
        result.error = true;
        result.errorMessage = message;
        result.message = message;
        return result;
    }

    public static SyncResult success(String message) {
        SyncResult result = new SyncResult();
        result.message = message;
        return result;
    }
}
