package com.lorbezo.API;

import android.util.Log;

import com.lorbezo.API.callback.UnInstallCallback;
import com.lorbezo.API.util.AsyncTaskWrapper;

/**
 * Runs silenceUnInstall1 on the worker thread and reports a boolean. callback, packageName and
 * lorbezoAPI must be assigned beforehand.
 */
class SilenceUninstallListener extends AsyncTaskWrapper.OnLoadListener<Void, Void, Integer> {

        UnInstallCallback callback;
        String packageName;
        LorbezoAPI lorbezoAPI;

        @Override
        public void onResult(Object task, Integer result) {
            Log.i("lorbezoAPI","sysctrl_silenceUninstall onResult="+result);
            // Zero is success. Every non-zero code becomes false.
            if(result == 0) {
                callback.onResult(true);
            } else {
                callback.onResult(false);
            }
        }

        @Override
        public Integer onWorkerThread(Object task, Void... voids) {
            return lorbezoAPI.systemControl.silenceUnInstall1(packageName);
        }
}
