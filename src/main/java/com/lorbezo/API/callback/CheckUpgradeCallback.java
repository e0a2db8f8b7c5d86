/*
 * Callback that reports the result of an upgrade check as one boolean.
 */
package com.lorbezo.API.callback;

public interface CheckUpgradeCallback {
    void onResult(boolean isUpgrade);
}
