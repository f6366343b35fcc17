/*
 * Base fragment that logs each lifecycle step with the subclass's simple name and implements
 * DialogHost with toasts and a single reused LoadingDialog. In onCreate it checks the host
 * activity's intent. When "start_mode_key" is true and the app is not a debug build, it adds
 * FLAG_SECURE to the host window and sets isStartMode for subclasses. hostContext is the host
 * activity captured in onCreate; every toast, dialog and broadcast helper uses it, so these
 * helpers work only after onCreate.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.ui.view.contract.DialogHost;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.view.LoadingDialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Fragment 基类，统一管理一些逻辑
 */
public class BaseFragment extends Fragment implements DialogHost {

    protected Context hostContext;
    protected LoadingDialog progressDialog = null;
    protected boolean isStartMode = false;

    /**
     * Called when a message arrives; a fragment that lists messages reloads here.
     */
    protected void onMsReceive() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        Logger.i("BaseFragment", "check-lifecycle-create-view:" + getClass().getSimpleName());
        hostContext = getActivity();
        // getActivity is already set here because onAttach runs before onCreate, so the intent can
        // be read before super.onCreate.
        Intent intent = getActivity().getIntent();
        super.onCreate(savedInstanceState);
        if (null != intent && intent.getBooleanExtra("start_mode_key", false) && !AKApplication.isAppDebug()) {
            // The flag applies to the whole activity window, not only this fragment, and it keeps
            // the window's content out of screenshots.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            isStartMode = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i("BaseFragment", "check-lifecycle-on-resume:" + getClass().getSimpleName());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.i("BaseFragment", "check-lifecycle-on-attach:" + getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i("BaseFragment", "check-lifecycle-on-pause:" + getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.i("BaseFragment", "check-lifecycle-on-stop:" + getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i("BaseFragment", "check-lifecycle-on-destroy:" + getClass().getSimpleName());
    }

    @Override
    public void showToast(String msg) {
        // A null or empty message shows nothing.
        if (!StringUtils2.isEmptyString(msg)) {
            Toast.makeText(hostContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showToast(int strResId) {
        // The resource is resolved through hostContext, so onCreate must have run.
        showToast(hostContext.getString(strResId));
    }

    @Override
    public void showPGDialog(String title, String hintText) {
        showPGDialog(title, hintText, false);
    }

    @Override
    public void showPGDialog(String title, String hintText, boolean cancelable) {
        // Created on first use and reused after that, so a title set earlier stays on later
        // dialogs.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(hostContext);
        }
        if (!TextUtils.isEmpty(title)) {
            progressDialog.setTitle(title);
        }
        // The dialog appears, and the cancelable flag is applied, only when hintText is non-empty;
        // with only a title the dialog is updated but not shown.
        if (!TextUtils.isEmpty(hintText)) {
            progressDialog.setHintText(hintText);
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        }
    }

    @Override
    public void dismissPGDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void sendBroadcastIntent(Intent intent) {
        hostContext.sendBroadcast(intent);
    }
}
