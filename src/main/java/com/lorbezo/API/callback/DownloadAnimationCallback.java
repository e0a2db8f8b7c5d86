/*
 * Listener for a download, with progress, path on success, failure and cancel events.
 */
package com.lorbezo.API.callback;

public interface DownloadAnimationCallback {
    void onProgress(int progress);

    void onSuccess(String path);

    void onFailed();

    void onCancel();
}
