/*
 * Routes incoming intents without showing a screen of its own. When started under the notification
 * alias, it forwards the nested intent, directly if the app is logged in and otherwise wrapped for
 * MainActivity. Other intents are treated as shares: text without a stream, and intents with no
 * stream at all, go straight to MainActivity. A stream Uri is first resolved to a file path off
 * the main thread. openMainActivity wraps currentIntent, with the resolved path if there is one,
 * as the purpose extra of MainActivity and finishes this activity.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.R;
import app.utils.AKeyChatUtils;
import app.utils.Logger;
import ak.rx.BaseObserver;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class JumpActivity extends OldActivity
{
    /**
     * The name (an alias that is not exported) under which the app's own notifications start this
     * activity. Only then is a nested intent followed, as other apps cannot start it by this name.
     */
    public static final String NOTICE_ENTRY = "ak.im.ui.activity.NoticeJumpActivity";
    /**
     * The intent handed to MainActivity. It is swapped for the nested intent when a notification
     * arrives before login.
     */
    Intent currentIntent;
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        currentIntent = getIntent();

        ComponentName entry = currentIntent.getComponent();
        // The nested intent is read only for the alias entry; for any other component it is
        // ignored.
        Intent internalIntent = entry != null && NOTICE_ENTRY.equals(entry.getClassName())
                ? currentIntent.getParcelableExtra("anVtcF9pbnRlbnQ=") : null;
        if (internalIntent != null){
            // Logged in means the nested intent is started directly. Otherwise it travels inside
            // MainActivity's purpose extra.
            if (AKApplication.isAppHadLogin()){
                startActivity(internalIntent);
            }else{
                currentIntent = internalIntent;
                openMainActivity(null);
            }
            Logger.w("JumpActivity","handle internal intent");
            return;
        }

        String mimeType = this.currentIntent.getType();
        Uri uri = this.currentIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A text share with no usable stream Uri needs no file lookup.
        if (mimeType != null
                && mimeType.contains("text")
                && (uri == null || TextUtils.isEmpty(uri.toString())))
        {
            openMainActivity(null);
            Logger.w("JumpActivity", "we think it is txt share action");
            return;
        }
        if (uri == null) {
            Logger.w("JumpActivity", "is other intent");
            openMainActivity(null);
            return;
        }
        Logger.i("JumpActivity", "check got path-before:" + uri.getPath());
        // The lookup runs on an io thread and reports back on the main thread. A progress dialog
        // covers the wait, and a failure still opens MainActivity, only without a path.
        AKeyChatUtils.getFilePathByUri(this, uri)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<String>(){


                    @Override public void onSubscribe(Disposable d)
                    {
                        super.onSubscribe(d);
                        getIBaseActivity().showPGDialog(null, getString(R.string.please_wait));
                    }

                    @Override public void onNext(String path)
                    {
                        openMainActivity(path);
                    }

                    @Override public void onError(Throwable e)
                    {
                        getIBaseActivity().dismissPGDialog();
                        openMainActivity(null);
                    }

                    @Override public void onComplete()
                    {
                        getIBaseActivity().dismissPGDialog();
                    }
                });

    }

    private void openMainActivity(String pathName){
        Intent intent = new Intent(JumpActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A resolved path replaces EXTRA_STREAM on currentIntent, parsed as a Uri, before the
        // whole intent is put into the purpose extra.
        if (!TextUtils.isEmpty(pathName)){
            currentIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(pathName));
            Logger.i("JumpActivity", "check got path-final:" + pathName);
        }

        intent.putExtra("enter_main_activity_purpose_key", currentIntent);
        startActivity(intent);
        finish();
        // Called after finish so that neither leaving nor the MainActivity start plays a
        // transition animation.
        overridePendingTransition(0, 0);
    }


}
