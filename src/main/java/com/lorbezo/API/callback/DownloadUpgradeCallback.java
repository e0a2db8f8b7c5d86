/*
 * Listener for an upgrade download, with progress, success path, failure and cancel events.
 */
package com.lorbezo.API.callback;

public interface DownloadUpgradeCallback {
    void onProgress(int progress);

    void onSuccess(String path);

    void onFailed();

    void onCancel();
}
