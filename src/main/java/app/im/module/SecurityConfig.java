/*
 * Holds local security-mode settings (passcode, auto-close, lock mode, pattern code, key scanning,
 * switch hiding) and uploads a passcode to the server on a background task. uploadConfig starts
 * UploadConfigTask, whose doInBackground calls UserManager and yields true only when the server's
 * answer equals "success". onPostExecute then passes that Boolean on to the optional callback.
 */
package app.im.module;

import app.im.sdk.manager.UserManager;
import ak.im.task.BaseTask;
import ak.messaging.ResultCallback2;

public class SecurityConfig {

    /**
     * private fields
     *
     */
    private String secModePasscode;
    private boolean autoClose;
    private int lockMode;
    private String patternUnlockCode;
    private boolean scanABKey;

    private boolean secModeSwitchHide;


    public boolean isSecModeSwitchHide() {
        return secModeSwitchHide;
    }

    public void setSecModeSwitchHide(boolean secModeSwitchHide) {
        this.secModeSwitchHide = secModeSwitchHide;
    }

    public String getPatternUnlockCode() {
        return patternUnlockCode;
    }

    public void setPatternUnlockCode(String patternUnlockCode) {
        this.patternUnlockCode = patternUnlockCode;
    }

    public int getLockMode() {
        return lockMode;
    }

    public void setLockMode(int lockMode) {
        this.lockMode = lockMode;
    }

    public boolean isScanABKey() {
        return scanABKey;
    }

    public void setScanABKey(boolean scanABKey) {
        this.scanABKey = scanABKey;
    }

    public String getSecModePasscode() {
        return secModePasscode;
    }

    public void setSecModePasscode(String secModePasscode) {
        this.secModePasscode = secModePasscode;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }


    /**
     * Only the passcode and the auto-close flag appear; the other settings are left out of the
     * string.
     */
    public String toString() {
        return "SecurityConfig: destroyReceipts = "
                + this.secModePasscode
                + " autoClose is"
                + (this.autoClose ? "on" : "off");
    }

    /**
     * 上传配置
     */
    public void uploadConfig(ResultCallback2 callback,String passcode) {
        // The empty argument array is ignored; the passcode travels in the task's field, not
        // through the exec arguments.
        new UploadConfigTask(callback,passcode).exec(new String[0]);

    }


    /**
     * 后台上传配置并回调结果
     */
    private class UploadConfigTask extends BaseTask {
        private ResultCallback2 callback;
        private String passcode;

        /**
         * Non-static, so each task keeps a reference to the enclosing SecurityConfig.
         */
        public UploadConfigTask(ResultCallback2 callback,String passcode) {
            this.passcode = passcode;
            this.callback = callback;
        }


        @Override
        protected Object doInBackground(Object[] objects) {
            return uploadProperties((String[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((Boolean) o);

        }

        protected Boolean uploadProperties(String... params) {
            // Sends the passcode given to uploadConfig, not the secModePasscode field; any reply
            // other than exactly "success", null included, yields false.
            return "success".equals(UserManager.getInstance().setMyPropertiesToServer(passcode));
        }

        protected void deliverResult(Boolean result) {
            super.onPostExecute(result);
            // A null callback is allowed; the result is then dropped after the base handling.
            if (callback != null) {
                callback.onResult(result);
            }
        }
    }
}
