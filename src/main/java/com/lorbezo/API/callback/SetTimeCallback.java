/*
 * Callback that reports through one boolean whether setting the time succeeded.
 */
package com.lorbezo.API.callback;

public interface SetTimeCallback {
    void onResult(boolean isSet);
}
