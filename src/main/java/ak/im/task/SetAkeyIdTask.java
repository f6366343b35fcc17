/*
 * Changes the current user's id on the server and, on success, stores the updated user locally.
 * The work clones the current user, sets the new id and sends it through updateUserPublicInfo. On
 * a response it copies the returned version code and replaces the stored user. handleResult then
 * calls success or fail on the callback in the UI thread.
 */
package ak.im.task;

import app.im.module.User;
import app.im.sdk.manager.UserManager;
import ak.messaging.ResultCallback;
import ak.im.listener.ErrorCodeCallback;

import android.content.Context;
import android.os.AsyncTask;

import com.asim.protobuf.Akeychat;

public class SetAkeyIdTask extends AsyncTask<Void, Integer, Boolean> {

    private String akeyId;
    private Akeychat.UserPublicSetResponse publicSetResponse;
    private ResultCallback callback;
    /**
     * Written by errorListener during updateUserPublicInfo on the background thread and read in
     * handleResult; it stays 0 if the listener is never called.
     */
    private int errorCode=0;
    private ErrorCodeCallback errorListener;

    public SetAkeyIdTask(String title, String newAkeyId, Context cxt, ResultCallback cb) {
        akeyId = newAkeyId;
        callback=cb;
        errorListener=new ErrorCodeCallback() {
            @Override
            public void setErrorCode(int errorCode) {
                SetAkeyIdTask.this.errorCode=errorCode;
            }
        };
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected Boolean doInBackground(Void... params) {

        return updatePublicInfo(params);
    }
    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }
    protected Boolean updatePublicInfo(Void... params) {

        // Working on a clone keeps the stored user unchanged until the server accepts the new id.
        User newMe = UserManager.getInstance().getUserMe().clone();
        newMe.setAkeyId(akeyId);

        publicSetResponse = UserManager.getInstance().updateUserPublicInfo(newMe, 17, errorListener);
        // A null response counts as failure and leaves the stored user untouched.
        if (publicSetResponse == null)
            return false;

        newMe.setVersionCode(publicSetResponse.getVersioncode());
        UserManager.getInstance().setUserMe(newMe);

        return true;
    }

    protected void handleResult(Boolean result) {
        super.onPostExecute(result);
        if(result) {
           callback.success();
        } else {
            callback.fail(errorCode);
        }
    }
}
