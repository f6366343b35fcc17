/*
 * Base FragmentActivity that hands decor setup and its start, stop and destroy steps to a
 * BaseActivityDelegate reached through getIBaseActivity. It also blocks screenshots in secure
 * start mode and reports page end and pause to the analytics SDK only after login. Each lifecycle
 * step is logged with a timestamp.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.R;
import app.utils.DateUtils;
import app.utils.Logger;
import ak.view.ConfirmDialog;
import ak.view.LoadingDialog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;

public class OldActivity extends FragmentActivity implements IBaseActivityProvider
{
    protected Context context = null;
    protected LoadingDialog dialogHolder = null;
    protected ViewGroup contentView;
    protected boolean startMode = false;
    protected ConfirmDialog loadingDialog = null;
    protected IBaseActivity baseActivity;

    /**
     * Runs once when the class loads, before any instance exists.
     */
    static
    {
        // enable vector drawables from resources before Lollipop
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
    }

    /**
     * The entry animation: the screen fades in as it opens. Called from onCreate.
     */
    public void startCreateAnimation()
    {
        overridePendingTransition(R.anim.activity_alpha_action_in, 0);
    }

    @Override
    public IBaseActivity getIBaseActivity()
    {
        return baseActivity;
    }

    /**
     * The delegate is built from the activity itself in the constructor, so it already exists
     * before onCreate and every lifecycle callback.
     */
    public OldActivity()
    {
        baseActivity = new BaseActivityDelegate(this);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        Window window = getWindow();

        super.onCreate(savedInstanceState);

        // block screenshots when started in secure mode
        Intent startIntent = getIntent();
        // The secure flag is set only when the start intent carries "start_mode_key" as true and
        // the app is not a debug build; startMode records that it was applied.
        if (startIntent != null
                && startIntent.getBooleanExtra("start_mode_key", false)
                && !AKApplication.isAppDebug())
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            startMode = true;
        }
        context = this;
        Logger.d(toString(), "onCreate on " + DateUtils.getCurDateStr());
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        Logger.d(toString(), "onStart on " + DateUtils.getCurDateStr());

        // Decor setup runs before the delegate's start on every onStart.
        baseActivity.initDecorView();

        baseActivity.start();
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Caches the root content container after each layout is set, for subclasses to use.
        contentView = (ViewGroup) findViewById(android.R.id.content);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (AKApplication.isAppHadLogin())
        {
            MobclickAgent.onPageEnd(toString());
            MobclickAgent.onPause(this);
        }
        Logger.d(toString(), "onPause on " + DateUtils.getCurDateStr());
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Logger.d(toString(), "onStop on " + DateUtils.getCurDateStr());

        baseActivity.stop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Logger.d(toString(), "onDestroy on " + DateUtils.getCurDateStr());

        // dialogHolder is only dropped, while loadingDialog is dismissed first so its window is
        // not left attached to the destroyed activity.
        if (dialogHolder != null)
        {
            dialogHolder = null;
        }

        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        baseActivity.destroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
    {
        super.onApplyThemeResource(theme, resid, first);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.i("ActivitySupport", "on activity result--" + this.getLocalClassName());
        // Clears the application's app-lock flag before the result is passed on to the subclass.
        AKApplication.setIsNeedShowAppLock(false);
        super.onActivityResult(requestCode, resultCode, data);
    }

}
