package com.lorbezo.API;

import android.util.Log;

import com.lorbezo.API.callback.InstallCallback;
import com.lorbezo.API.util.AsyncTaskWrapper;

/**
 * Runs silenceInstall1 on the worker thread and maps its integer result to a boolean. callback,
 * apkPath and lorbezoAPI must be set before running.
 */
class SilenceInstallListener extends AsyncTaskWrapper.OnLoadListener<Void, Void, Integer> {

        InstallCallback callback;
        String apkPath;
        LorbezoAPI lorbezoAPI;

        @Override
        public void onResult(Object task, Integer result) {
            Log.i("lorbezoAPI","sysctrl_silenceInstall onResult="+result);
            // Only 0 counts as success. Any other code reports false.
            if(result == 0) {
                callback.onResult(true);
            } else {
                callback.onResult(false);
            }
        }

        @Override
        public Integer onWorkerThread(Object task, Void... voids) {
            return lorbezoAPI.systemControl.silenceInstall1(apkPath);
        }
}
