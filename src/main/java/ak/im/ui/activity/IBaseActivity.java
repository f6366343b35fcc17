/*
 * Declares the helper operations shared by activities: lifecycle flags, hiding the input method,
 * toasts, hint, alert and progress dialogs, popups, runtime permissions, window and status bar
 * flags, keyboard listening, the secure-mode flow and the overlay permission check.
 * BaseActivityDelegate implements it around one Activity, and callers reach an implementation
 * through IBaseActivityProvider.
 */
package ak.im.ui.activity;

import ak.im.listener.ResultCallback;
import ak.im.listener.SoftKeyboardListener;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;

/**
 * 所有activity的基类
 *
 */
public interface IBaseActivity {
    /**
     * 显示toast信息
     */
    void showToast(int msg);

    /**
     * 显示toast信息
     */
    void showToast(String msg);

    boolean isDestroyOldVersion();

    /**
     * In BaseActivityDelegate start and stop only set the flag that isStoped returns.
     */
    void start();

    void stop();

    Window getWindow();

    /**
     * 强制关闭输入法
     */
    void forceCloseInput();

    void destroy();

    /**
     * 关闭输入法
     */
    void closeInput();

    void dismissAlertDialog();

    void showHintDialog(String hintStr);

    String getString(int resID);

    Context getContext();

    /**
     * In BaseActivityDelegate keyboard listening starts only after this call.
     */
    void initDecorView();

    View getPopupView();

    PopupWindow getPopupWindow();

    void initPopup(View popupView, PopupWindow popupWindow);

    RxPermissions getRxPermissions();
    Observable<Boolean> requestPermission(String... permissions);

    Activity getActivity();

    /**
     * In BaseActivityDelegate the progress dialog appears only when a non-empty message is given.
     */
    void showPGDialog(String msg);
    void showPGDialog(String title,String msg);
    void showPGDialog(int msgRes);

    void showPGDialog(String title, String msg, boolean cancelable);

    void dismissPGDialog();

    void dismissPopup();

    boolean isDestroyed();
    boolean isStoped();

    void showAlertDialog(String text, View.OnClickListener r1);

    void showAlertDialog(String text, View.OnClickListener r1, View.OnClickListener r2);

    void openOrCloseSecMode(ResultCallback successCallback);

    void openSecMode(ResultCallback successCallback);

    void showBindingAlertDialog(String notifyMsg);

    void showPasscodeInputView(int modType);

    void translucentStatusBar();
    void translucentNavigatorBar();

    void requestFullScreenFlag();

    int getScreenHeight();

    /**
     * 需要处理透明的toolbar高度
     *
     * @return 状态栏的高度
     */
    int getStatusBarHeight();

    /**
     * 注册输入法打开的监听器
     *
     * @param l
     *            SoftKeyboardListener
     */
    void registerSoftKeyboardListener(SoftKeyboardListener l);

    boolean ownFloatWindowPermission();

    void showFloatWindowLimitHint(String msg);
}
