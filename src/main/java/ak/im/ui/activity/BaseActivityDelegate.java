/*
 * Carries out the IBaseActivity helpers for one wrapped Activity, so activities can share toasts,
 * dialogs, popups, window flags, permissions and the secure-mode flow. Keyboard detection starts
 * only once initDecorView adds a layout listener to the decor view, which destroy removes again,
 * and events go to a listener only after registerSoftKeyboardListener sets one. One ConfirmDialog
 * field serves both hint and alert dialogs, while the LoadingDialog and RxPermissions objects are
 * made on first use and then reused. The destroyed and stopped flags change only when the owner
 * calls destroy, start and stop.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.listener.ResultCallback;
import ak.im.listener.SoftKeyboardListener;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.task.ActivateAKeyPasscodeTask;
import ak.im.task.DeactivatePasscodeTask;
import ak.im.ui.activity.settings.PasscodeActivity;
import ak.im.ui.activity.settings.SecuritySettingActivity;
import app.utils.ScreenUtils;
import app.utils.StringUtils2;
import ak.view.ConfirmDialog;
import ak.view.LoadingDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;

public class BaseActivityDelegate implements IBaseActivity {
    protected Activity activity;
    private boolean destroyed=false;
    private boolean stopped=false;
    /**
     * Last keyboard state reported to the listener, so each open or close is reported once rather
     * than on every layout pass.
     */
    private boolean softKeyboardOpen;
    /**
     * Shared by showHintDialog, which reuses it, and showAlertDialog, which dismisses it and
     * stores a new one.
     */
    private ConfirmDialog alertDialog=null;

    private RxPermissions rxPermissions;
    private View decorView;
    private SoftKeyboardListener softKeyboardListener;
    //是否是透明的状态栏
    private boolean statusBarTranslucent;
    /**
     * Read once when the class loads and shared by all instances, while the layout listener reads
     * the height afresh on each pass.
     */
    private static int statusBarHeight = ScreenUtils.getStatusBarHeight();
    /**
     * Runs on each global layout of the decor view: root height minus the visible frame and status
     * bar is the space the keyboard takes, and more than a quarter of the root counts as open.
     * Example: root 2000, visible 1100, status 60 gives 840, above the border of 500, so open is
     * reported.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = () -> {
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int screenHeight = getWindow().getDecorView().getRootView().getHeight();
        int statusHeight = ScreenUtils.getStatusBarHeight();
        int heightDifference = screenHeight - r.height() - statusHeight;
        int border = screenHeight >> 2;
        if (heightDifference > border && !softKeyboardOpen) {

            // The open flag is set only when a listener exists, so a listener registered while the
            // keyboard is up still receives the open event.
            if (softKeyboardListener != null) {
                softKeyboardOpen = true;
                softKeyboardListener.softKeyboardOpen();
            }
        } else if (heightDifference <= border && softKeyboardListener != null && softKeyboardOpen) {
            softKeyboardOpen = false;
            softKeyboardListener.softKeyboardClose();
        }
    };

    /**
     * Set only through initPopup, so dismissPopup does nothing until then.
     */
    protected View popupView = null;
    protected PopupWindow popupWindow = null;
    protected LoadingDialog progressDialog = null;

    public BaseActivityDelegate(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public boolean isStoped() {
        return stopped;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void translucentStatusBar() {
        Window window = activity.getWindow();
        // The translucent status flag exists from KitKat on, so older versions keep the opaque bar
        // and statusBarTranslucent stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams
                    .FLAG_TRANSLUCENT_STATUS);
            statusBarTranslucent = true;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void translucentNavigatorBar() {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override
    public void requestFullScreenFlag() {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                .FLAG_FULLSCREEN);
    }

    @Override
    public int getScreenHeight() {
        return ScreenUtils.screenHeight();
    }

    /**
     * 需要处理透明的toolbar高度
     *
     * @return 状态栏的高度
     */
    @Override
    public int getStatusBarHeight() {
        return statusBarHeight;
    }

    /**
     * 注册输入法打开的监听器
     *
     * @param l
     *            SoftKeyboardListener
     */
    @Override
    public void registerSoftKeyboardListener(SoftKeyboardListener l) {
        this.softKeyboardListener = l;
    }

    @Override
    public void showToast(int msg) {
        showToast(activity.getString(msg));
    }

    @Override
    public void showToast(String msg) {
        // Null or empty text shows nothing instead of a blank toast.
        if(!TextUtils.isEmpty(msg)) {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean isDestroyOldVersion() {
        return false;
    }

    @Override
    public void destroy() {
        destroyed = true;
        // The listener was added only if initDecorView ran; the Jelly Bean method name replaces
        // the deprecated one used on older versions.
        if (decorView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            } else {
                // noinspection deprecation
                decorView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
            }
        }
        closeInput();
    }


    @Override
    public void start() {
        stopped = false;
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public void closeInput() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs a focused view for its window token, so without focus the keyboard is left as it
        // is.
        if (imm != null && activity.getCurrentFocus() != null) {
            // HIDE_NOT_ALWAYS keeps a keyboard the user opened explicitly; forceCloseInput passes
            // 0 to hide it in that case too.
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void forceCloseInput() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    @Override
    public String getString(int resID) {
        return activity.getString(resID);
    }

    @Override
    public void showHintDialog(String hintStr) {
        // Reuses whatever dialog the field holds, even one built by showAlertDialog, replacing
        // only its tip and positive button.
        if (alertDialog == null) {
            alertDialog = new ConfirmDialog(activity);
        }
        alertDialog.setTip(hintStr);
        alertDialog.setPositiveButton(getString(R.string.ensure), v -> {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    public Window getWindow() {
        return activity.getWindow();
    }

    @Override
    public RxPermissions getRxPermissions() {
        if (rxPermissions == null) {
            rxPermissions = new RxPermissions(activity);
        }
        return rxPermissions;
    }

    @Override
    public Observable<Boolean> requestPermission(String... permissions) {
        // RxPermissions emits one Boolean, true only when every requested permission is granted.
        return getRxPermissions().request(permissions);
    }

    @Override
    public void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void dismissPGDialog() {
        // Checking isShowing makes the call a no-op for a dialog never made or already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showPGDialog(int msgRes) {
        showPGDialog(getString(msgRes));
    }

    @Override
    public void showPGDialog(String title, String msg) {
        showPGDialog(title, msg, false);
    }

    @Override
    public void showPGDialog(String title, String msg, boolean cancelable) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(activity);
        }
        // A null or empty title leaves any earlier title in place.
        if (!TextUtils.isEmpty(title)) {
            progressDialog.setTitle(title);
        }
        // Without a message nothing is shown, so a title-only call just updates the title, and
        // cancelable is applied only along with a message.
        if (!TextUtils.isEmpty(msg)) {
            progressDialog.setHintText(msg);
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        }
    }

    @Override
    public void initDecorView() {
        // The null check stops repeated calls from adding the layout listener twice.
        if (decorView == null) {
            decorView = getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public View getPopupView() {
        return popupView;
    }

    @Override
    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    @Override
    public void initPopup(View popupView, PopupWindow popupWindow) {
        this.popupView = popupView;
        this.popupWindow = popupWindow;
    }

    @Override
    public void showPGDialog(String msg) {
        // Passes no title, and the two-argument overload then makes the dialog not cancelable.
        showPGDialog(null,msg);
    }

    @Override
    public void showAlertDialog(String text, View.OnClickListener r) {
        // The default negative action just closes the dialog.
        showAlertDialog(text,r, v -> {dismissAlertDialog();});
    }

    @Override
    public void showAlertDialog(String text, View.OnClickListener r1, View.OnClickListener r2) {
        // The earlier dialog is dismissed and replaced, so old button handlers do not carry over.
        if (alertDialog != null) {
            dismissAlertDialog();
        }
        alertDialog = new ConfirmDialog(getContext());
        alertDialog.setTip(text)
                .setCanceledOnTouchOutside(true)
                .setNegativeButton(getString(R.string.cancel), r2)
                .setPositiveButton(getString(R.string.ensure), r1)
                .show();
    }

    @Override
    public void openSecMode(ResultCallback successCallback) {
        // With the passcode switch on, the user enters the passcode in PasscodeActivity under mode
        // 40; otherwise the activation task runs with the default passcode and successCallback
        // handed to it.
        if(AKeyManager.getInstance().isPasscodeSwitchOn()){
            showPasscodeInputView(40);
        }else {
            new ActivateAKeyPasscodeTask(getContext(), "akey.passcode.secmode_2", successCallback)
                    .exec(StringUtils2.getDefaultPasscode());
        }
    }

    @Override
    public void openOrCloseSecMode(ResultCallback successCallback) {
        // Checks run in order: active secure mode is switched off, no bound key offers the binding
        // dialog, a bound key not yet working shows a wait toast, and only then is secure mode
        // opened.
        if (AKeyManager.isSecurity()) {
            boolean supportPlainMode = AppConfigManager.getInstance().isSupportPlainMode();
            new DeactivatePasscodeTask(getContext(), success -> {
                // The plain-mode flag is read once before the task starts, and result toasts
                // appear only when it is true.
                if(supportPlainMode) {
                    if (success) {
                        showToast(R.string.sec_mode_stop);
                    } else {
                        showToast(R.string.sec_mode_stop_failed);
                    }
                }
            }, supportPlainMode).exec();
        } else if(!AKeyManager.getInstance().isBindAKey()){
            showBindingAlertDialog(getString(R.string.akey_binding_notify_2));
        } else if (AKeyManager.getInstance().getWorkingAKey() == null) {
            showToast(R.string.initializing_pls_wait);
        } else {
            openSecMode(successCallback);
        }
    }

    /**
     * 弹出绑定提示框
     *  @param notifyMsg  提示信息
     */
    @Override
    public void showBindingAlertDialog(String notifyMsg) {
        showAlertDialog(notifyMsg, v -> {
            dismissAlertDialog();
            Intent intent = new Intent();
            intent.setClass(getContext(), SecuritySettingActivity.class);
            getActivity().startActivity(intent);
        }, v -> {
            dismissAlertDialog();
        });
    }

    /**
     * 安全箱密码输入界面
     *  @param modType  安全箱类型
     */
    @Override
    public void showPasscodeInputView(int modType) {
        Intent i = new Intent(getActivity(), PasscodeActivity.class);
        i.putExtra("mod_type", modType);
        // modType is also the request code, so the result returns to onActivityResult under that
        // number, for example 40 from openSecMode.
        getActivity().startActivityForResult(i, modType);
    }

    @Override
    public boolean ownFloatWindowPermission(){
        // Overlay permission is a runtime check only from Marshmallow on; below it true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return Settings.canDrawOverlays(getActivity());
        }else{
            return true;
        }
    }

    @Override
    public void showFloatWindowLimitHint(String msg) {
        // An empty message falls back to the default float-window text, and the positive button
        // opens the overlay permission settings for this app's package.
        showAlertDialog(TextUtils.isEmpty(msg) ? getString(R.string.permission_deny_float_window) : msg, v -> {
            dismissAlertDialog();
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
            getActivity().startActivity(intent);
        }, v -> {
            dismissAlertDialog();
        });
    }
}
