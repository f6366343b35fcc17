/*
 * Runs an ABKey firmware update as a background task while a non-cancelable progress dialog is
 * shown, then reports the boolean outcome to a callback. onPreExecute shows the dialog,
 * doInBackground passes the arguments to runUpdate, and onPostExecute goes to handleResult, which
 * dismisses the dialog before calling back.
 */
package ak.im.firmware;

import app.im.R;
import app.im.module.ABKey;
import app.im.module.BaseABKey;
import app.im.module.FirmwareInfo;
import ak.im.task.BaseTask;
import ak.messaging.ResultCallback2;

import android.app.ProgressDialog;
import android.content.Context;

public class FirmwareUpdateTask extends BaseTask<FirmwareInfo,Void,Boolean> {


    private ABKey abKey;
    private ProgressDialog progressDialog;
    private Context context;
    private ResultCallback2 callback;

    @Override
    protected Boolean doInBackground(FirmwareInfo... params) {

        return runUpdate(params);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
            handleResult(aBoolean);
    }

    public FirmwareUpdateTask(Context context, ABKey abKey, ResultCallback2 callBack){
        this.context = context;
        this.abKey = abKey;
        this.callback = callBack;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        showProgressDialog();
    }

    protected Boolean runUpdate(FirmwareInfo... params) {

        Boolean flag = false;

        // Only params[0] is used, and a call with no arguments throws at this check. A null key or
        // info, or a NotAccessException, gives false.
        if(abKey != null && params[0] != null){
            try {
                flag = abKey.firmwareUpdate(params[0]);
            } catch (BaseABKey.NotAccessException e) {
                e.printStackTrace();
            }
        }

        return flag;
    }

    protected void handleResult(Boolean flag){

        super.onPostExecute(flag);
        // Errors from dismiss are swallowed, so the callback below is still reached.
        try{
            progressDialog.dismiss();
        }catch (Exception e){

        }
        if(callback != null)
            callback.onResult(flag);

    }

    private void showProgressDialog(){

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.abkey_updateing));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        try{
            progressDialog.show();
        }catch (Exception e){

        }
    }

}
