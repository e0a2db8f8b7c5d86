/*
 * Callback that reports through one boolean whether an install succeeded.
 */
package com.lorbezo.API.callback;

public interface InstallCallback {
    void onResult(boolean isInstalled);
}
