package com.lorbezo.API.util;

import android.content.Context;
import android.os.Build;

import java.util.Arrays;

/**
 * Decides whether this board may use the API: only the models in Util.boardName are allowed.
 */
public class DeviceIdentifier {
    public DeviceIdentifier(Context context) {
    }

    public Boolean identify() {
        return Arrays.asList(Util.boardName).contains(Build.MODEL);
    }
}
