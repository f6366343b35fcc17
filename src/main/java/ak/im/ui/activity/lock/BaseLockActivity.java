/*
 * Base for the lock screens. It reads the requested new unlock mode and back permission from the
 * launching intent, registers itself on the event bus, announces itself with an
 * ActivityAttachEvent and creates one fragment navigator. canBack gates the back key, and hosted
 * fragments toggle it through LockActivityHost. normalClose marks that the screen closed on
 * purpose, or that it was opened with a new mode or with back allowed. Subclasses supply
 * isLockModeValid and build their layout with wrapContentView, so overlay fragments have a
 * container.
 */
package ak.im.ui.activity.lock;

import ak.event.ActivityAttachEvent;
import app.im.R;
import ak.im.ui.activity.OldActivity;
import app.utils.EventBusUtils;
import app.utils.Logger;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import de.greenrobot.event.EventBus;

public abstract class BaseLockActivity extends OldActivity implements LockActivityHost {
    protected FragmentNavigator fragmentNavigator;

    protected boolean normalClose = false;

    protected boolean canBack = false;

    @Override
    public void setCanBack(boolean canBack) {
        this.canBack = canBack;
    }

    @Override
    public boolean isCanBack() {
        return canBack;
    }

    public void setNormalClose(boolean normalClose) {
        this.normalClose = normalClose;
    }

    private int newMode = -1;

    public int getNewMode() {
        return newMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before the parent onCreate, so newMode, canBack and normalClose hold their intent
        // values before any later setup reads them.
        readLockIntent();

        super.onCreate(savedInstanceState);
        setupLockComponents();

    }

    private void readLockIntent(){
        // -1 means no new mode was requested; both extras default to locking with back disabled.
        newMode = getIntent().getIntExtra("app_lock_activity_modify_new_mode", -1);
        canBack = getIntent().getBooleanExtra("app_lock_activity_is_can_back", false);
        if(newMode!=-1 || canBack){
            Logger.i("BaseLockActivity", "not unlock activity!");
            normalClose = true;// 标记为执行修改了解锁方式
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the registration, attach event and navigator setup repeat on a new intent;
        // readLockIntent is not rerun, so new extras are not read.
        setupLockComponents();
    }

    private void setupLockComponents() {
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {/* can not register an object for event bus twice*/ }
        EventBusUtils.sendEvent(new ActivityAttachEvent(this));
        if (fragmentNavigator == null) {
            fragmentNavigator = new FragmentNavigator(getSupportFragmentManager());
        }
    }


    @Override
    protected void onPause() {
        if(!normalClose)
            Logger.i("BaseLockActivity", "setRunBackground onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // While canBack is false the back key does nothing, and any fragment on the back stack is
        // not popped either.
        if(canBack)
            super.onBackPressed();
    }

    protected abstract boolean isLockModeValid();


    /**
     * Stacks the inflated layout under an empty FrameLayout with id lock_front_content; later
     * children draw on top, so fragments started into that id cover the lock UI.
     */
    protected View wrapContentView(int layoutId) {
        FrameLayout rootLayout = new FrameLayout(this.context);
        View contentView = LayoutInflater.from(this.context).inflate(layoutId, null);

        FrameLayout frontContent = new FrameLayout(this.context);
        frontContent.setId(R.id.lock_front_content);

        rootLayout.addView(contentView);
        rootLayout.addView(frontContent);
        return rootLayout;
    }

    /**
     * Marks the close as intended before finishing, which also stops the onPause log line.
     */
    public void normalClose(){
        normalClose = true;
        finish();
    }
}
