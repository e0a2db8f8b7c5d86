/*
 * Callback that hands back a single path string as its result.
 */
package com.lorbezo.API.callback;

public interface LogMakeTarCallback {
    void onResult(String mPath);
}
