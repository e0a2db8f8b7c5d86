/*
 * Forwards a log-control command string to the NorcoManager system service. The forwarding is
 * gated by a DeviceIdentifier check made once in the constructor; when that check fails, the call
 * only records and logs the authentication error.
 */
package com.lorbezo.API;

import android.content.Context;
import android.norco.NorcoManager;
import android.util.Log;

import com.lorbezo.API.util.DeviceIdentifier;

public class LoggerControl {
    private Context context;
    // 最後一筆錯誤資料
    private int lastErrorCode = 0;
    private String lastErrorString = "";

    // 判斷是否有認證
    private Boolean authenticated;
    private NorcoManager lorbezoManager;

    public LoggerControl(Context context) {
        this.context = context;

        // 檢查認證
        authenticated = new DeviceIdentifier(this.context).identify();
        // 取得 NorcoManager
        lorbezoManager = (NorcoManager) context.getSystemService("lorbezo");
    }

    public void setLogControlCmd(String logControlCmd) {
        if (!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI", "last_error_code = " + lastErrorCode + " last_error_String = " +
                    lastErrorString);
        } else {
            // Reached only when authenticated. The command is passed through unchanged, and the
            // error fields are neither set nor cleared on this path.
            lorbezoManager.setLogControlCmd(logControlCmd);
        }

    }
}
