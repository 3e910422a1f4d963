package app.sync;

/** Told whether an UploadTask reached the server. */
public interface UploadCallback {
    void onComplete(Boolean success);
}
