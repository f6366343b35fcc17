/*
 * Runs the screen for the single SIP call that VoIpManager holds as its current call. On start it
 * takes the caller and callee from the intent or from that SipCall, shows the pre-answer view, and
 * for a new outgoing P2P call sends the invite itself. pjsip state arrives as AKSipCallEvent type
 * 4 in onEventMainThread and passes through updateCallState. On CONFIRMED, or on CONNECTING for
 * P2P, refreshViewAfterAccept switches to the in-call layout, starts the call timer and cancels
 * the invite timeout armed in onCreate or refreshUI. Remote and local video are drawn into two
 * TextureViews whose large and small roles swap on tap, and proximity changes switch a screen-off
 * wake lock.
 */
package org.pjsip.pjsua2.app;

import ak.application.AKApplication;
import ak.event.ContactRemovedEvent;
import ak.event.ToastEvents;
import app.im.R;
import app.im.module.IQException;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.OldActivity;
import ak.im.ui.activity.UserListActivity;
import app.utils.AKeyChatUtils;
import app.utils.ConvertUtils;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.ScreenUtils;
import app.utils.StringUtils2;
import ak.rx.BaseObserver;
import ak.view.CircleImageView;
import ak.view.ConfirmDialog;
import ak.view.ViewWrapper;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.pjmedia_orient;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Listens to the remote TextureView's surface lifecycle so the pjsip video window can be attached
 * when a SurfaceTexture exists and detached when it goes away. As a ProximityDirector it tells
 * CallSensorManager whether to track the sensor and receives near and far changes. Most UI methods
 * read VoIpManager's current call again on each call instead of keeping a reference, so they see
 * the latest call object and must cope with it being null.
 */
public class CallActivity extends OldActivity implements TextureView.SurfaceTextureListener, CallSensorManager.ProximityDirector {

    private String TAG = "CallActivity";
    /**
     * Filled from the "call_er_key" extra when there is no current call, otherwise from
     * SipCall.getCallUsername(). Comparing it with the local username decides whether this device
     * is the caller, which hides the accept button and selects whose avatar is shown.
     */
    private String mCallerUsername;
    private int mScreenWidth; // the display width in pixels, taken in onCreate
    private CircleImageView mAvatar;
    private TextView mNicknameTxt;
    private View mAccept;//接听按钮
    private View mInviteMemberView;
    private View mHandsfreeView;
    private View mVideoCameraView;
    private View mMuteView;
    private View mColapsoView;
    private TextureView mRemoteSurface;
    private TextureView mPreviewSurface;

    /**
     * Only initVariables sets it from the "call_ee_key" extra, and only when there is no current
     * call. refreshUI fills it from the call when this device is the caller and it is still null,
     * and ContactRemovedEvent checks it to end the call.
     */
    private String mCalleeUsername;
    /**
     * True for the three P2P start purposes; on restore it is the negation of isConference; any
     * other purpose leaves it false. It selects which account's capture orientation is updated and
     * whether a CONNECTING state already switches to the in-call layout.
     */
    private boolean isP2PCall = false;
    /**
     * Replaced by onNewIntent; refreshUI reads it to hide or show the answer buttons for a
     * push-started incoming call.
     */
    private String mPurpose;
    private TextView mTimerTxt;
    private View mTimerView;
    /**
     * Set from pjsip status codes in handleStateChanged and to the "trying" text after a
     * successful invite; any unmatched code clears it.
     */
    TextView mStateTextView;
    private PowerManager localPowerManager = null;
    private PowerManager.WakeLock localWakeLock = null;
    private boolean isTerminateCall = false; //isDestroy 时，是否是因为挂断了电话。
    private CallSensorManager proximityManager;//临近感应
    /**
     * True only between onStart and onStop and returned by shouldActivateProximity, so the sensor
     * is not used while the screen is not visible.
     */
    private boolean isNeedDetectSensor = false;
    private View mTitleView;
    private TextView mTitleTxt;
    private RecyclerView mRecyclerAudioMember;
    private RecyclerAdapter mAudioMemberAdapter;
    /**
     * Created lazily by refreshPreviewVideo for P2P video; when video output stops its
     * videoPreviewActive flag is cleared and the reference dropped, so the next video start builds
     * a new handler.
     */
    private VideoPreviewHandler previewHandler;
    /**
     * The Surface wrapped around the remote TextureView's SurfaceTexture and handed to pjsip as
     * the render target; hideRemoteVideoWindow releases it and sets it back to null after
     * detaching.
     */
    private Surface mRemoteWindowSurface;
    /**
     * Child index at which the view shrunk to the small window is re-added to mRootView after a
     * video swap.
     */
    private int mSmallWindowViewIndex = 1;
    private RelativeLayout mRootView;//activity的root view布局。
    /**
     * Becomes true at the end of the first refreshViewAfterAccept; it guards showing the timer
     * view and registering the timer text, so repeated CONFIRMED or restore events do not do that
     * again.
     */
    private boolean isConfirmed = false;
    /**
     * Starts at -1, which no Surface.ROTATION_* value equals, so the first orientation check
     * always gets through the duplicate filter.
     */
    private int lastRotation = -1;
    private long mClickTime = 0;//上一次点击时间戳
    /**
     * Duration in milliseconds of the enlarge animation in videoViewClick.
     */
    private int videoWindowAnimTime = 1000;
    /**
     * Starts true. hideControlBar sets it to true before it schedules the slide-out, and only the
     * end or cancel of that slide sets it to false. displayControlBar and videoViewClick branch on
     * it to choose between hiding and showing.
     */
    private boolean isControlBarVisible = true;

    private TextView mVideoSubjectTitle;
    private TextView mVideoCallees;
    private ImageView mVideoManageBtn;
    /**
     * startInviteTimeout only builds a timer while this field is null. cancelInviteTimeoutTask
     * disposes the timer and sets the field back to null, so a later start arms a new one.
     */
    private BaseObserver<Long> mInviteTimeoutSub;

    /**
     * Example: purpose "voip_p2p_call" with no current call and no "call_type_key" extra gives -1,
     * which is not TYPE_P2P_AUDIO, so a video invite is sent to mCalleeUsername and startType 0
     * arms the invite timeout. A purpose outside the listed ones leaves startType 0 and isP2PCall
     * false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i(TAG, "check ak-call");
        AKApplication.closeCallActivity();
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        Logger.i(TAG, "check ak-call2");
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView; the flags let the call screen appear over the lock screen
        // and wake the display.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_call);
        // Kept as a threshold: a video view wider than half of this counts as the full-screen view
        // in videoViewClick.
        mScreenWidth = ScreenUtils.screenWidth();

        String startPurpose = getIntent().getStringExtra("start_purpose");
        mPurpose = startPurpose;
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        int startType = 0;//1：恢复已有通话界面，此时不开启呼叫超时计时
        if ("voip_p2p_call".equals(startPurpose) || "voip_p2p_incoming".equals(startPurpose) || "voip_p2p_push_incoming".equals(startPurpose)) {
            startType = 0;
            isP2PCall = true;
        } else if ("voip_restore_call_ui".equals(startPurpose)) {
            // finish() here returns before initView, so view fields stay null; onDestroy only acts
            // on the current call, which is null in this branch.
            if (sipCall == null) {
                Logger.w(TAG, "call is null restore your sister");
                finish();
                return;
            }
            isP2PCall = !sipCall.isConference;
            startType = 1;
        }
        initView();
        initVariables();
        Logger.i(TAG, "will refresh ui in oncreate");
        refreshUI();
        // A P2P screen without a call object either waits for a push-started incoming call,
        // showing only the trying text, or is the outgoing side, which must send the invite before
        // pjsip can create the call.
        if (isP2PCall && sipCall == null) {
            if ("voip_p2p_push_incoming".equals(startPurpose)) {
                mStateTextView.setText(getString(R.string.voip_state_trying));
            } else {
                boolean isAudioCall = getIntent().getIntExtra("call_type_key", -1) == SipCall.TYPE_P2P_AUDIO;
                sendVoIPInvite(!isAudioCall, mCalleeUsername);
            }
        }
        // startInviteTimeout also skips arming when the current call is already connected.
        if (startType == 0) {
            startInviteTimeout();
        }
    }

    /**
     * Binds the views and wires the two TextureViews the same way: each gets its own
     * MoveTouchListener, so drag positions are not shared, and a click listener routed to
     * videoViewClick, which picks the action by the view's width. Only the remote view reports
     * surface events here; local preview rendering goes through VideoPreviewHandler.
     */
    private void initView() {
        mRootView = ((RelativeLayout) findViewById(R.id.root_view));
        mTitleView = findViewById(R.id.voip_title_view);
        mRecyclerAudioMember = (RecyclerView) findViewById(R.id.rv_audio_member);
        mTitleTxt = ((TextView) findViewById(R.id.voip_title_txt));
        mStateTextView = ((TextView) findViewById(R.id.tv_voip_state));
        mRemoteSurface = (TextureView) findViewById(R.id.surfaceIncomingVideo);
        mPreviewSurface = (TextureView) findViewById(R.id.surfacePreviewCapture);
        mRemoteSurface.setSurfaceTextureListener(this);
        mPreviewSurface.setOnTouchListener(new MoveTouchListener());
        mRemoteSurface.setOnTouchListener(new MoveTouchListener());
        mPreviewSurface.setOnClickListener(v -> videoViewClick(v));
        mRemoteSurface.setOnClickListener(v -> videoViewClick(v));
        mAccept = findViewById(R.id.buttonAccept);
        mVideoSubjectTitle = ((TextView) findViewById(R.id.video_sub_title_txt));
        mVideoManageBtn = ((ImageView) findViewById(R.id.video_conf_mg_img_btn));
        mVideoManageBtn.setOnClickListener(v -> {
            Intent intent = new Intent(CallActivity.this, SipReferenceManageActivity.class);
            startActivity(intent);
        });
        mNicknameTxt = ((TextView) findViewById(R.id.nickname_txt));
        mVideoCallees = ((TextView) findViewById(R.id.video_callees_txt));
        mAvatar = ((CircleImageView) findViewById(R.id.caller_avatar));
        mTimerView = findViewById(R.id.timer_view);
        mInviteMemberView = findViewById(R.id.voip_invite_view);
        // Opens the user picker in "voip_invite" mode and passes the call's group name only when
        // it is non-empty; with no current call nothing opens.
        mInviteMemberView.setOnClickListener(v -> {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            if (call != null) {
                Intent intent = new Intent(CallActivity.this, UserListActivity.class);
                intent.putExtra("purpose", "voip_invite");
                if (!TextUtils.isEmpty(call.simpleGroupName)) {
                    intent.putExtra("aim_group", call.simpleGroupName);
                }
                startActivity(intent);
            } else {
                Logger.w(TAG, "current call is null");
            }
        });
        mHandsfreeView = findViewById(R.id.voip_handsfree_view);
        mVideoCameraView = findViewById(R.id.voip_camera_view);
        mMuteView = findViewById(R.id.btn_mute);
        mColapsoView = findViewById(R.id.voip_colapso_view);
        mTimerTxt = ((TextView) findViewById(R.id.timer_txt));
    }

    /**
     * The wake lock is created with the proximity screen-off level but not acquired here;
     * onProximityTrackingChanged takes and drops it as the sensor reports near and far.
     */
    private void initVariables() {
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall == null) {
            mCallerUsername = getIntent().getStringExtra("call_er_key");
            mCalleeUsername = getIntent().getStringExtra("call_ee_key");
        } else {
            mCallerUsername = sipCall.getCallUsername();
        }

        proximityManager = new CallSensorManager(this, this);
        localPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        localWakeLock = localPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, AKApplication.getAsimPackageName());
    }

    /**
     * Only the purpose is refreshed; caller and callee names keep the values chosen in onCreate,
     * and no invite timeout is armed here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String startPurpose = intent.getStringExtra("start_purpose");
        mPurpose = startPurpose;
        Logger.i(TAG, "on new intent,purpose:" + startPurpose);
        refreshUI();
    }


    /**
     * Visible again, so the ongoing-call notification is cleared and proximity tracking restarts
     * with shouldActivateProximity returning true.
     */
    @Override
    protected void onStart() {
        super.onStart();
        NoticeManager.getInstance().clearVideoCallNotify();
        isNeedDetectSensor = true;
        proximityManager.startTracking();
    }

    /**
     * Turning reference counting off before release lets one release drop the lock however many
     * times it was acquired, and avoids the under-locked exception Android throws when a
     * reference-counted lock is released while not held.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isNeedDetectSensor = false;
        mPreviewSurface.setVisibility(View.GONE);
        mRemoteSurface.setVisibility(View.GONE);
        proximityManager.stopTracking();
        proximityManager.release(0);
        localWakeLock.setReferenceCounted(false);
        localWakeLock.release();
    }

    /**
     * isTerminateCall picks between ending the session and keeping it running in the background.
     * Example: colapsoClick finishes with isTerminateCall false, so a live call gets a
     * notification built from its akeyCallId and subject, plus a float window when the permission
     * is granted.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        if (isTerminateCall) {
            terminateSipSession();
        } else {
            SipCall current = VoIpManager.getInstance().getmCurrentCall();
            if (current != null) {
                NoticeManager.getInstance().dispatchVideoCallNotify(current.akeyCallId, current.subject);
                if (getIBaseActivity().ownFloatWindowPermission()) {
                    VoIpManager.getInstance().displayCallFloatWindow();
                } else {
                    Logger.w(TAG, "permission denied for float window");
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int rotation = display.getRotation();
        handleOrientationChanged(rotation);
    }

    /**
     * Maps display rotation to the pjsip capture orientation and applies it to the default capture
     * device of the P2P account or of the MCU account, chosen by isP2PCall. Example: ROTATION_0
     * (portrait) gives ROTATE_270DEG and ROTATION_90 gives NATURAL. Only a value outside the four
     * constants would leave UNKNOWN. Failures from pjsip are logged and ignored.
     */
    private void handleOrientationChanged(int rotation) {
        if (lastRotation != rotation) {
            //当前的方向和上一次的方向不一致，则应该响应
            lastRotation = rotation;
        } else {
            return;
        }
        Logger.i(TAG, "Device orientation changed: " + rotation);
        pjmedia_orient pj_rotation = pjmedia_orient.PJMEDIA_ORIENT_UNKNOWN;
        switch (rotation) {
            case Surface.ROTATION_0: // PORTRAIT
                pj_rotation = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_270DEG;
                break;
            case Surface.ROTATION_90: // LANDSCAPE
                pj_rotation = pjmedia_orient.PJMEDIA_ORIENT_NATURAL;
                break;
            case Surface.ROTATION_180: // PORTRAIT
                pj_rotation = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_90DEG;
                break;
            case Surface.ROTATION_270: // LANDSCAPE_INV
                pj_rotation = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_180DEG;
                break;
        }

        if (VoIpManager.ep != null && VoIpManager.getInstance().getmAccount() != null && isP2PCall) {
            try {
                int cap_dev = VoIpManager.getInstance().getmAccount().cfg.getVideoConfig().getDefaultCaptureDevice();
                VoIpManager.ep.vidDevManager().setCaptureOrient(cap_dev, pj_rotation, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (VoIpManager.ep != null && VoIpManager.getInstance().getmMcuAccount() != null && !isP2PCall) {
            try {
                int cap_dev = VoIpManager.getInstance().getmMcuAccount().cfg.getVideoConfig().getDefaultCaptureDevice();
                VoIpManager.ep.vidDevManager().setCaptureOrient(cap_dev, pj_rotation, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The remote SurfaceTexture only exists once this fires; refreshVideoWindow skips attaching
     * while getSurfaceTexture() is null, so this callback is what completes the attach.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger.i(TAG, "surface changed");
        refreshVideoWindow();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * The pjsip window is detached first; returning true tells TextureView to release the
     * SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.i(TAG, "surface destroyed");
        hideRemoteVideoWindow();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Rebuilds the whole pre-answer screen from the current call. A conference shown on a non-P2P
     * screen takes the first branch and everything else takes the P2P branch. It ends by syncing
     * the control bar and, when the call already has media, replaying its CallInfo through
     * updateCallState, which is how a restored screen reaches the in-call layout. The thread
     * registration comes first because pjsip calls are made from the UI thread here.
     */
    private void refreshUI() {
        VoIpManager.getInstance().makeSureCurrentThreadIsRegisteredInPjSip();
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (!isP2PCall && sipCall != null && sipCall.isConference) {
            if (AppConfigManager.getInstance().getUsername().equals(mCallerUsername)) {
                User userMe = UserManager.getInstance().getUserMe();
                AvatarManager.getInstance().displayUserAvatar(userMe, mAvatar);
                mNicknameTxt.setText(userMe.getDisplayNickName());
            } else {
                User user = UserManager.getInstance().getUserInfoByName(mCallerUsername);
                if (user != null) {
                    mNicknameTxt.setText(user.getDisplayNickName());
                } else {
                    mNicknameTxt.setText("");
                }
                AvatarManager.getInstance().displayUserAvatar(mCallerUsername, mAvatar);
            }
            Logger.i(TAG, "is not p2p sip call");
            if (sipCall == null) {
                Logger.w(TAG, "empty sip call finish");
                Exception exception = new Exception();
                for (int i = 0; i < exception.getStackTrace().length; i++) {
                    Logger.i(TAG, "invoke-stack:" + exception.getStackTrace()[i]);
                }
                NoticeManager.getInstance().clearVideoCallNotify();
                finish();
                return;
            }
            // The call's initiating username; when it is not the local user, this device is an
            // invitee and sees the subject, the member list and the answer controls.
            String siplUsername = sipCall.getCallUsername();
            if (!AppConfigManager.getInstance().getUsername().equals(siplUsername)) {
                mVideoSubjectTitle.setText(String.format(getString(R.string.conf_sub_xx), sipCall.subject));
                mTitleTxt.setText(String.format(getString(R.string.conf_sub_xx), sipCall.subject));
                mVideoSubjectTitle.setVisibility(View.VISIBLE);
                mTitleView.setVisibility(View.GONE);
                //先列出主叫人，再逐行列出其余被叫人
                StringBuilder builder = new StringBuilder();
                // Example: callees [A "Ann", B "Bob"] with A as initiator produce the header line,
                // then the x_caller text formatted with "Ann", then "\nBob". An empty list
                // produces empty text with no header.
                ArrayList<CallParty> parties = sipCall.callees;
                if (parties.size() > 0) {
                    builder.append(getString(R.string.callees_x));
                    builder.append("\n");
                }
                for (CallParty party : parties) {
                    if (siplUsername.equals(party.name)) {
                        builder.append(String.format(getString(R.string.x_caller), party.nick));
                    }
                }
                for (CallParty party : parties) {
                    Logger.i(TAG, "we get video conf member nick" + party.nick);
                    if (!siplUsername.equals(party.name)) {
                        builder.append("\n");
                        builder.append(party.nick);
                    }
                }
                mVideoCallees.setText(builder.toString());
                // startInviteTimeout cancels first, so each refreshUI on an unconnected conference
                // invitee, such as from onNewIntent or event type 11, restarts the full countdown.
                startInviteTimeout();
                mVideoManageBtn.setVisibility(View.GONE);
            } else {
                mVideoCallees.setVisibility(View.GONE);
                mVideoSubjectTitle.setVisibility(View.GONE);
                findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
                mTitleView.setVisibility(View.VISIBLE);
                if (VoIpManager.getInstance().isSupportVideoMcu()) {
                }
                mVideoCameraView.setVisibility(View.GONE);
            }

        } else {
            Logger.i(TAG, "is p2p sip call");
            // Outgoing P2P side: the callee name comes from the call when the intent gave none,
            // otherwise the known caller name is written into the call; the screen then shows the
            // callee's identity.
            if (AppConfigManager.getInstance().getUsername().equals(mCallerUsername)) {
                if (mCalleeUsername == null) {
                    mCalleeUsername = sipCall.getCalleeUsername();
                } else if (sipCall != null) {
                    sipCall.setCallUsername(mCallerUsername);
                }
                User user = UserManager.getInstance().getUserInfoByName(mCalleeUsername);
                if (user != null) {
                    AvatarManager.getInstance().displayUserAvatar(user, mAvatar);
                    mNicknameTxt.setText(user.getDisplayNickName());
                } else {
                    mNicknameTxt.setText("");
                    AvatarManager.getInstance().displayUserAvatar(mCalleeUsername, mAvatar);
                }
            } else {
                // Incoming P2P side: an unknown caller closes the screen, though the avatar call
                // below still runs because finish() does not return from this method.
                User user = UserManager.getInstance().getUserInfoByName(mCallerUsername);
                if (user != null) {
                    mNicknameTxt.setText(user.getDisplayNickName());
                } else {
                    mNicknameTxt.setText("");
                    finish();
                }
                AvatarManager.getInstance().displayUserAvatar(mCallerUsername, mAvatar);
            }
            mVideoManageBtn.setVisibility(View.GONE);
            mVideoSubjectTitle.setVisibility(View.GONE);
            mTitleView.setVisibility(View.GONE);
            mVideoCallees.setVisibility(View.GONE);
            findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
            // The caller never gets an accept button.
            if (AppConfigManager.getInstance().getUsername().equals(mCallerUsername)) {
                handleAcceptBtnInvisible();
            }
            // A push-started incoming screen with no call object yet hides both answer buttons,
            // since there is nothing to accept or reject; once a call with media is present a
            // later refreshUI shows them again.
            if ("voip_p2p_push_incoming".equals(mPurpose) && sipCall == null) {
                findViewById(R.id.buttonHangup).setVisibility(View.GONE);
                findViewById(R.id.buttonAccept).setVisibility(View.GONE);
            } else if ("voip_p2p_push_incoming".equals(mPurpose) && sipCall != null && sipCall.hasMedia()) {
                findViewById(R.id.buttonHangup).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonAccept).setVisibility(View.VISIBLE);
            }
        }
        refreshControlBar();
        // The orientation is re-applied only when the call already has a video window.
        if (sipCall != null && sipCall.hasMedia()) {
            Logger.i(TAG, "call is not null and has media");
            if (sipCall.vidWin != null) {
                onConfigurationChanged(getResources().getConfiguration());
            }
            try {
                CallInfo info = sipCall.getInfo();
                if (info != null) {
                    updateCallState(info);
                } else {
                    Logger.w(TAG, "call info is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mTimerView.setVisibility(View.GONE);
            mColapsoView.setVisibility(View.GONE);
            Logger.i(TAG, "call is null or has not media:" + sipCall);
        }
    }

    /**
     * Switches to the in-call layout. Called by updateCallState on CONFIRMED and, for P2P, on
     * CONNECTING, and may therefore run several times per call. An audio conference gets a
     * four-column member grid with a long-press menu; video calls get surfaces attached instead.
     * Then the invite timeout is cancelled, the avatar strip animated, the audio route and buttons
     * synced, the call timer started once, the control bar auto-hide scheduled and the proximity
     * mode refreshed.
     */
    private void refreshViewAfterAccept() {
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall != null && sipCall.isConference) {
            mTitleView.setVisibility(View.VISIBLE);
            mTitleTxt.setText(sipCall.subject);
            findViewById(R.id.invite_layout).setVisibility(View.GONE);
            if (!sipCall.isOutputVideo()) {
                // The adapter is built once from the call's party list; later updates go through
                // refreshData, while the long-press listener is reassigned on every pass.
                if (mAudioMemberAdapter == null) {
                    ArrayList<CallParty> list = sipCall.getCallPartyInConference();
                    mAudioMemberAdapter = new RecyclerAdapter(CallActivity.this, list);
                }
                mAudioMemberAdapter.mLongClick = v -> {
                    Object tag = v.getTag();
                    if (tag instanceof CallParty) {
                        CallParty party = (CallParty) tag;
                        User user = UserManager.getInstance().getUserInfoByName(party.name);
                        if (user != null) {
                            ConfirmDialog confirmDialog = new ConfirmDialog(CallActivity.this);
                            LinearLayout view = new LinearLayout(CallActivity.this);
                            int height = ConvertUtils.dip2px(48);
                            view.setOrientation(LinearLayout.VERTICAL);
                            TextView textView = new TextView(CallActivity.this);

                            // The first menu entry reflects the party's current flag. Example:
                            // isOutAudio true shows the mute text; tapping flips the flag to false
                            // and sends false to VoIpManager for that user.
                            boolean outputsAudio = party.isOutAudio();
                            if (outputsAudio) {
                                textView.setText(getString(R.string.voip_mute));
                            } else {
                                textView.setText(getString(R.string.voip_cancel_mute));
                            }
                            textView.setBackgroundResource(R.drawable.btn_rect_white_selector);
                            textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            textView.setHeight(height);
                            textView.setPadding(ConvertUtils.dip2px(15), 0, 0, 0);
                            AKeyChatUtils.setTextColor(textView, R.color.gray);
                            textView.setOnClickListener(v1 -> {
                                confirmDialog.dismiss();
                                party.setOutAudio(!outputsAudio);
                                VoIpManager.getInstance().ctrlConferenceMemberAudioOutputSwitch(user.getName(), party.isOutAudio());
                            });
                            TextView textView1 = new TextView(CallActivity.this);
                            textView1.setPadding(ConvertUtils.dip2px(15), 0, 0, 0);
                            textView1.setBackgroundResource(R.drawable.btn_rect_white_selector);
                            textView1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            textView1.setText(getString(R.string.voip_hungup));
                            textView1.setHeight(height);
                            // Kicking asks VoIpManager to remove the member and only redraws the
                            // grid; the list contents are updated when a membership event later
                            // calls refreshData.
                            textView1.setOnClickListener(v1 -> {
                                confirmDialog.dismiss();
                                VoIpManager.getInstance().kickMemberFormSipConference(user.getName());
                                mAudioMemberAdapter.notifyDataSetChanged();
                            });
                            AKeyChatUtils.setTextColor(textView1, R.color.gray);
                            view.addView(textView);
                            view.addView(textView1);
                            confirmDialog.setCanceledOnTouchOutside(true);
                            confirmDialog.setPositiveButton(getString(R.string.ensure), v1 -> {
                                confirmDialog.dismiss();
                            });
                            confirmDialog.setContentView(view);
                            confirmDialog.show();
                        }
                    }
                    return true;
                };
                mRecyclerAudioMember.setAdapter(mAudioMemberAdapter);
                GridLayoutManager gridLayoutManager = new GridLayoutManager(CallActivity.this, 4);
                mRecyclerAudioMember.setLayoutManager(gridLayoutManager);
                mRecyclerAudioMember.setVisibility(View.VISIBLE);
            } else {
                Logger.i(TAG, "hide member-2");
                mRecyclerAudioMember.setVisibility(View.GONE);
            }
        } else {
            Logger.i(TAG, "hide member-1");
            mRecyclerAudioMember.setVisibility(View.GONE);
        }
        // The call is answered, so the pending invite timeout must not close the screen.
        cancelInviteTimeoutTask();
        findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
        mVideoSubjectTitle.setVisibility(View.GONE);
        mVideoCallees.setVisibility(View.GONE);
        mColapsoView.setVisibility(View.VISIBLE);
        refreshControlBar();
        // The remote surface is made visible and attached only when it is currently GONE, so a
        // repeated accept does not rebuild the window; for an audio call the preview handler is
        // stopped and the remote window detached.
        if (sipCall != null && sipCall.isOutputVideo() && mRemoteSurface.getVisibility() == View.GONE) {
            mRemoteSurface.setVisibility(View.VISIBLE);
            refreshVideoWindow();
        } else if (sipCall != null && !sipCall.isOutputVideo()) {
            if (previewHandler != null) {
                previewHandler.videoPreviewActive = false;
                mPreviewSurface.setVisibility(View.GONE);
                previewHandler = null;
            }
            hideRemoteVideoWindow();
        }
        refreshAvatarAndNickAfterAccept();
        refreshVideoCameraView();
        if (sipCall != null) {
            // Re-applies the call's stored loudspeaker setting through setLoudspeaker before the
            // button is redrawn from the same flag.
            sipCall.setLoudspeaker(sipCall.isLoudspeaker());
            refreshHandsfreeView();
        }
        if (!isConfirmed) {
            mTimerView.setVisibility(View.VISIBLE);
            VoIpManager.getInstance().registerTimerTxt(mTimerTxt);
            // The started flag lives on the SipCall, so a restored screen re-registers its timer
            // text without restarting the count.
            if (!sipCall.isStartTimer()) {
                sipCall.setStartTimer(true);
                VoIpManager.getInstance().startTimer();
            }
        }
        isConfirmed = true;
        // isControlBarVisible is still true on the first pass, so this schedules the 3-second
        // auto-hide, which hideControlBar skips for calls without video output.
        displayControlBar();
        proximityManager.updateProximitySensorMode();
    }


    /**
     * Returning to the screen removes the float window. If the member grid exists but the call has
     * disappeared meanwhile, a toast is posted and the session stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        VoIpManager.getInstance().hideCallFloatWindow();
        if (mAudioMemberAdapter != null) {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            if (call != null) {
                mAudioMemberAdapter.refreshData(call.getCallPartyInConference());
            } else {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(getString(R.string.voip_conf_gone)));
                forceStopSipSession();
            }

        }
    }

    /**
     * Button rules: invite only for a conference with media that the local user started; handsfree
     * and mute whenever the call has media; camera only for a video conference with media, so a
     * P2P call never shows it. Without a call all four are hidden.
     */
    private void refreshControlBar() {
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall != null) {
            //是否 显示 邀请按钮
            if (sipCall.isConference && sipCall.hasMedia() && AppConfigManager.getInstance().getUsername().equals(sipCall.getCallUsername())) {
                mInviteMemberView.setVisibility(View.VISIBLE);
            } else {
                mInviteMemberView.setVisibility(View.GONE);
            }
            if (sipCall.hasMedia()) {
                mHandsfreeView.setVisibility(View.VISIBLE);
                mMuteView.setVisibility(View.VISIBLE);
                if (sipCall.isConference) {
                    if (!sipCall.isVideo) {
                        mVideoCameraView.setVisibility(View.GONE);
                    } else {
                        mVideoCameraView.setVisibility(View.VISIBLE);
                    }
                } else {
                    mVideoCameraView.setVisibility(View.GONE);
                }
            } else {
                mVideoCameraView.setVisibility(View.GONE);
                mHandsfreeView.setVisibility(View.GONE);
                mMuteView.setVisibility(View.GONE);
            }
        } else {
            mInviteMemberView.setVisibility(View.GONE);
            mVideoCameraView.setVisibility(View.GONE);
            mHandsfreeView.setVisibility(View.GONE);
            mMuteView.setVisibility(View.GONE);
        }
    }


    private void handleAcceptBtnInvisible() {
        mAccept.setVisibility(View.GONE);
    }

    /**
     * Clears the notification, runs forceStopSipSession only when VoIpManager reports no current
     * call, and always cancels the invite timeout.
     */
    private void terminateSipSession() {
        NoticeManager.getInstance().clearVideoCallNotify();
        if (VoIpManager.getInstance().getmCurrentCall() == null) {
            forceStopSipSession();
        }
        cancelInviteTimeoutTask();
    }

    /**
     * Attaches only when the call has a video window, outputs video and the remote SurfaceTexture
     * exists; each attach wraps the texture in a new Surface. A call without video output hides
     * both surfaces, and refreshPreviewVideo runs in every case to sync the local preview.
     */
    private void refreshVideoWindow() {
        final SipCall current = VoIpManager.getInstance().getmCurrentCall();
        if (current != null && current.vidWin != null && current.isOutputVideo()) {
            Logger.i(TAG, "let remote view visible");
            if (mRemoteSurface.getSurfaceTexture() != null) {
                VoIpManager.getInstance().makeSureCurrentThreadIsRegisteredInPjSip();
                VideoWindowHandle handle = new VideoWindowHandle();
                mRemoteWindowSurface = new Surface(mRemoteSurface.getSurfaceTexture());
                handle.getHandle().setWindow(mRemoteWindowSurface);
                try {
                    current.vidWin.setWindow(handle);
                } catch (Exception e) {
                    Logger.w(TAG, "set vid window exception");
                    e.printStackTrace();

                }
            }
        } else if (current != null && !current.isOutputVideo()) {
            Logger.i(TAG, "let remote view gone");
            if (mRemoteSurface.getVisibility() == View.VISIBLE) {
                mRemoteSurface.setVisibility(View.GONE);
            }
            if (mPreviewSurface.getVisibility() == View.VISIBLE) {
                mPreviewSurface.setVisibility(View.GONE);
            }
        } else {
            Logger.i(TAG, "for some reason remote video do not display:" + current);
        }
        refreshPreviewVideo();
    }

    /**
     * Three layouts: with video output the name strip becomes a translucent left-aligned bar and
     * the avatar shrinks to 30dp; an audio conference hides the strip because the member grid
     * replaces it; otherwise the strip is centred 120dp from the top with a 60dp avatar. Sizes
     * animate over 300 ms from the avatar's current measured size.
     */
    private void refreshAvatarAndNickAfterAccept() {
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall != null && sipCall.isOutputVideo()) {
            LinearLayout nick_avatar_layout = (LinearLayout) findViewById(R.id.avatar_nick_layout);
            // Example: with the title bar visible the strip sits 40dp down, below it; without the
            // title bar it sits at the top.
            int top = (mTitleView.getVisibility() == View.VISIBLE) ? ConvertUtils.dip2px(40) : 0;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) (nick_avatar_layout.getLayoutParams());
            lp.setMargins(lp.leftMargin, top, lp.rightMargin, lp.bottomMargin);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            nick_avatar_layout.setGravity(Gravity.START);
            nick_avatar_layout.setLayoutParams(lp);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                nick_avatar_layout.setBackgroundColor(getColor(R.color.transparent_gray));
            } else {
                nick_avatar_layout.setBackgroundColor(getResources().getColor(R.color.transparent_gray));
            }
            LinearLayout.LayoutParams mAvatarParams = (LinearLayout.LayoutParams) mAvatar.getLayoutParams();
            mAvatarParams.setMargins(ConvertUtils.dip2px(20), mAvatarParams.topMargin, mAvatarParams.rightMargin, mAvatarParams.bottomMargin);
            mAvatar.setLayoutParams(mAvatarParams);
            ViewWrapper wrapper = new ViewWrapper(mAvatar);
            ObjectAnimator widthAnim = ObjectAnimator.ofInt(wrapper, "width", mAvatar.getWidth(), ConvertUtils.dip2px(30));
            ObjectAnimator heightAnim = ObjectAnimator.ofInt(wrapper, "height", mAvatar.getHeight(), ConvertUtils.dip2px(30));
            ArrayList<Animator> animatorList = new ArrayList<>(2);
            animatorList.add(widthAnim);
            animatorList.add(heightAnim);
            final AnimatorSet set = new AnimatorSet();
            set.setDuration(300).playTogether(animatorList);

            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    set.clone().setTarget(wrapper);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.start();
        } else if (sipCall != null && sipCall.isConference && !sipCall.isOutputVideo()) {
            findViewById(R.id.avatar_nick_layout).setVisibility(View.GONE);
        } else {
            LinearLayout nick_avatar_layout = (LinearLayout) findViewById(R.id.avatar_nick_layout);
            int top = ConvertUtils.dip2px(120);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) (nick_avatar_layout.getLayoutParams());
            lp.setMargins(0, top, 0, 0);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            nick_avatar_layout.setGravity(Gravity.CENTER_HORIZONTAL);
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            nick_avatar_layout.setLayoutParams(lp);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                nick_avatar_layout.setBackground(null);
            } else {
                nick_avatar_layout.setBackgroundDrawable(null);
            }
            LinearLayout.LayoutParams mAvatarParams = (LinearLayout.LayoutParams) mAvatar.getLayoutParams();
            mAvatarParams.setMargins(0, mAvatarParams.topMargin, mAvatarParams.rightMargin, mAvatarParams.bottomMargin);
            mAvatar.setLayoutParams(mAvatarParams);
            ViewWrapper wrapper = new ViewWrapper(mAvatar);
            ObjectAnimator widthAnim = ObjectAnimator.ofInt(wrapper, "width", mAvatar.getWidth(), ConvertUtils.dip2px(60));
            ObjectAnimator heightAnim = ObjectAnimator.ofInt(wrapper, "height", mAvatar.getHeight(), ConvertUtils.dip2px(60));
            ArrayList<Animator> listAnimator = new ArrayList<Animator>(2);
            listAnimator.add(widthAnim);
            listAnimator.add(heightAnim);
            final AnimatorSet set1 = new AnimatorSet();
            set1.setDuration(300).playTogether(listAnimator);
            set1.setInterpolator(new AccelerateDecelerateInterpolator());
            set1.start();
        }
    }

    /**
     * Same path as a remote kick or a removed contact: cancel the timeout, hang up, close.
     */
    public void hangupCall(View view) {
        forceStopSipSession();
    }

    /**
     * Example: a click at t=5000 ms is accepted and stored; one at t=5600 is rejected without
     * updating the stamp; one at t=6001 is accepted.
     */
    private boolean checkClick() {
        if (System.currentTimeMillis() - mClickTime < 1000) {
            return false;
        } else {
            mClickTime = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * Zero transition resources remove the exit animation whenever the call screen closes.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The timeout is cancelled before hanging up so it cannot fire handleInviteTimeout on a call
     * that is already being ended.
     */
    private void forceStopSipSession() {
        cancelInviteTimeoutTask();
        VoIpManager.getInstance().hangUpSipCall(null);
        finish();
    }

    /**
     * 刷新 预览视频
     */
    public void refreshPreviewVideo() {
        final SipCall current = VoIpManager.getInstance().getmCurrentCall();
        if (current == null) {
            Logger.w(TAG, "current video is null do not display preview video view");
        } else if (current.isConference != true && current.isOutputVideo()) {
            if (previewHandler == null) {
                previewHandler = new VideoPreviewHandler(current, mPreviewSurface);
            }
            previewHandler.videoPreviewActive = true;
            if (mPreviewSurface.getVisibility() == View.GONE) {
                mPreviewSurface.setVisibility(View.VISIBLE);
            }
            Logger.i(TAG, "display preview video view");
        } else {
            if (previewHandler != null) {
                previewHandler.videoPreviewActive = false;
                if (mPreviewSurface.getVisibility() == View.VISIBLE) {
                    mPreviewSurface.setVisibility(View.GONE);
                }
                previewHandler = null;
            }
            Logger.w(TAG, "illegal status ,do not display preview video view ");
        }
    }


    /**
     * Applies one pjsip CallInfo snapshot. If the last status code cannot be read, nothing else is
     * applied, not even a DISCONNECTED state. CONNECTING switches layout for P2P only; EARLY shows
     * the answer buttons to the callee; CONFIRMED always switches. DISCONNECTED marks the call
     * invalid, closes the screen and clears VoIpManager's current call.
     */
    private void updateCallState(CallInfo ci) {
        if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
            handleAcceptBtnInvisible();
        }
        pjsip_status_code last_status_code;//PJSIP_ROLE_UAC is caller;PJSIP_ROLE_UAS is callee
        try {
            last_status_code = ci.getLastStatusCode();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(TAG, "we get last status code failed");
            return;
        }
        Logger.i(TAG, "check ci state:" + ci.getState().swigValue() + ",ci state text:" + ci.getStateText() + ",last status code:" + last_status_code + ",last reason:" + ci.getLastReason());
        handleStateChanged(last_status_code);
        if (ci.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) {
            if (isP2PCall) {
                refreshViewAfterAccept();
            }
        } else if (ci.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_EARLY.swigValue()) {
            SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
            // While ringing, the callee side re-shows both buttons, which undoes the hiding done
            // for a push-started incoming call.
            if (sipCall != null && sipCall.getCalleeUsername().equals(AppConfigManager.getInstance().getUsername())) {
                findViewById(R.id.buttonHangup).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonAccept).setVisibility(View.VISIBLE);
            }
        } else if (ci.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
            //session 接通后回调
            handleAcceptBtnInvisible();
            refreshViewAfterAccept();
        } else if (ci.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue()) {
            SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
            if (sipCall != null) {
                sipCall.setCallValid(false);
            }
            // For 404, handleStateChanged has already scheduled a finish after 2 seconds, so
            // skipping the immediate finish keeps the not-found text readable.
            if (pjsip_status_code.PJSIP_SC_NOT_FOUND.swigValue() != last_status_code.swigValue()) {
                finish();
            }
            VoIpManager.getInstance().setmCurrentCall(null);
        }
    }

    /**
     * 发送邀请。
     *
     * @param isVideoType 是否是视频呼叫
     * @param targetName  要邀请的 name
     */
    private void sendVoIPInvite(boolean isVideoType, String targetName) {
        String calleeJid = StringUtils2.getJidByName(targetName);
        Akeychat.VoIPType voIPType = isVideoType ? Akeychat.VoIPType.VideoCall : Akeychat.VoIPType.AudioCall;
        VoIpManager.getInstance().sendVoIPInvite(calleeJid, voIPType).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<Akeychat.VoipInviteResponse>() {
            @Override
            public void onComplete() {
                Logger.i(TAG, "invite complete");
            }

            @Override
            public void onError(Throwable e) {
                Logger.w(TAG, "invite excp");
                if (e != null) {
                    e.printStackTrace();
                }
                if (e instanceof IQException) {
                    if (((IQException) e).status_code == IQException.OFFLINE) {
                        EventBusUtils.sendEvent(new AKSipCallEvent(5, null, "send-offline"));
                    } else if (((IQException) e).status_code == IQException.SERVER_INTERNAL_ERR) {
                        EventBusUtils.sendEvent(new AKSipCallEvent(6, null, "send-inerr"));
                    } else if (((IQException) e).status_code == IQException.TIMEOUT) {
                        EventBusUtils.sendEvent(new AKSipCallEvent(7, null, "send-timeout"));
                    }

                }
            }

            @Override
            public void onNext(Akeychat.VoipInviteResponse value) {
                Logger.i(TAG, "voip invite success:" + value.getResult());
                mStateTextView.setText(getString(R.string.voip_state_trying));
            }
        });
    }

    /**
     * 处理 sipCall状态改变。
     *
     * @param last_status_code state code
     */
    private void handleStateChanged(pjsip_status_code last_status_code) {
        if (pjsip_status_code.PJSIP_SC_TRYING.swigValue() == last_status_code.swigValue()) {
            mStateTextView.setText(getString(R.string.voip_state_trying));
        } else if (pjsip_status_code.PJSIP_SC_RINGING.swigValue() == last_status_code.swigValue()) {
            mStateTextView.setText(getString(R.string.voip_state_ringing));
        } else if (pjsip_status_code.PJSIP_SC_FORBIDDEN.swigValue() == last_status_code.swigValue()) {
            mStateTextView.setText(getString(R.string.voip_state_forbidden));
        } else if (pjsip_status_code.PJSIP_SC_BUSY_HERE.swigValue() == last_status_code.swigValue()) {
            mStateTextView.setText(getString(R.string.voip_state_busyhere));
            getIBaseActivity().showToast(R.string.voip_state_busyhere);
        } else if (pjsip_status_code.PJSIP_SC_DECLINE.swigValue() == last_status_code.swigValue()) {
            mStateTextView.setText(getString(R.string.voip_state_decline));
        } else if (pjsip_status_code.PJSIP_SC_NOT_FOUND.swigValue() == last_status_code.swigValue()) {
            mStateTextView.setText(getString(R.string.voip_state_not_found));
            //2秒后关闭界面
            Observable.timer(2, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((aLong) -> {
                finish();
            });
        } else if (pjsip_status_code.PJSIP_SC_INTERNAL_SERVER_ERROR.swigValue() == last_status_code.swigValue()) {
            mStateTextView.setText(getString(R.string.voip_state_internal_server_error));
        } else {
            mStateTextView.setText("");
        }
    }

    /**
     * 隐藏远端视频view，setWindow为null
     */
    private void hideRemoteVideoWindow() {
        mRemoteSurface.setVisibility(View.GONE);
        VoIpManager.getInstance().makeSureCurrentThreadIsRegisteredInPjSip();
        final SipCall current = VoIpManager.getInstance().getmCurrentCall();
        if (current != null && current.vidWin != null) {
            VoIpManager.getInstance().makeSureCurrentThreadIsRegisteredInPjSip();
            VideoWindowHandle handle = new VideoWindowHandle();
            handle.getHandle().setWindow(null);
            try {
                current.vidWin.setWindow(handle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mRemoteWindowSurface != null) {
            mRemoteWindowSurface.release();
            mRemoteWindowSurface = null;
        }
    }

    /**
     * Always cancels first. It then arms a new timer if the call is missing or not yet
     * connected. After SipCall.INVITE_TIMEOUT seconds, counted on the io
     * scheduler, the timer reports the timeout to VoIpManager and closes the screen on the main
     * thread.
     */
    private void startInviteTimeout() {
        cancelInviteTimeoutTask();
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (mInviteTimeoutSub == null && (sipCall == null || !sipCall.isConnected())) {
            mInviteTimeoutSub = new BaseObserver<Long>() {
                @Override
                public void onNext(Long aLong) {
                    VoIpManager.getInstance().handleInviteTimeout(null);
                    CallActivity.this.finish();
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            };
            Observable.timer(SipCall.INVITE_TIMEOUT, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(mInviteTimeoutSub);
        }
    }

    /**
     * A P2P call is accepted at once. For a conference the MCU member list is fetched first: each
     * result marks the local party as in the room and refreshes the call's conference status, and
     * only on completion is the call accepted; on error it is not accepted and the accept button
     * stays.
     */
    public void acceptCall(View view) {
        if (!checkClick()) {
            return;
        }
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall == null) {
            Logger.w(TAG, "call is null");
        } else if (!sipCall.isConference) {
            VoIpManager.getInstance().acceptSipCall(baseActivity);
            handleAcceptBtnInvisible();
        } else {
            Logger.i(TAG, "there is a conference call we need get member");
            VoIpManager.getInstance().queryMCUMember().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<ArrayList<String>>() {
                @Override
                public void onComplete() {
                    VoIpManager.getInstance().acceptSipCall(baseActivity);
                    handleAcceptBtnInvisible();
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onNext(ArrayList<String> members) {
                    SipCall current = VoIpManager.getInstance().getmCurrentCall();
                    if (current != null) {
                        current.getCallParty(AppConfigManager.getInstance().getUsername()).setInRoom(true);
                        current.refreshConferenceStatus(members);
                    }
                }
            });
        }
    }

    /**
     * Calls without video output never hide the bar. Otherwise, after 3 seconds, or at once when
     * isDelay is false, the bar slides down over 500 ms to the hidden position. If video output
     * stopped during the slide, its end handler brings the bar back.
     */
    private void hideControlBar(boolean isDelay) {
        final SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (call == null || !call.isOutputVideo()) {
            Logger.i(TAG, "null or is audio so do not hide it");
            return;
        }
        // Setting the flag before scheduling makes the delayed check below pass; it turns false
        // only when the slide ends or is cancelled.
        isControlBarVisible = true;
        Observable.timer(isDelay ? 3 : 0, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
            final View view = findViewById(R.id.voip_control_bar);
            if (view == null) {
                Logger.w(TAG, "illegal view ");
                return;
            } else if (isControlBarVisible && (call == null || call.isOutputVideo())) {
                // Hidden position is y = screen height minus status bar height. Example: 1920 and
                // 60 give y = 1860, just below the visible area.
                ObjectAnimator moveY = ObjectAnimator.ofFloat(view, "Y", view.getY(), getIBaseActivity().getScreenHeight() - getIBaseActivity().getStatusBarHeight());
                moveY.setDuration(500);
                moveY.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        isControlBarVisible = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isControlBarVisible = false;
                        if (!call.isOutputVideo()) {
                            displayControlBar();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        isControlBarVisible = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                moveY.start();
            }
        });
    }

    /**
     * A bar marked visible just gets a fresh delayed hide. A hidden bar is found by exact equality
     * of its y with screen height minus status bar height and slides up by its own height;
     * example: 1920, 60 and a 200px bar move from 1860 to 1660. A delayed hide is scheduled in
     * both cases.
     */
    private void displayControlBar() {
        if (isControlBarVisible) {
            hideControlBar(true);
        } else {
            final View view = findViewById(R.id.voip_control_bar);
            if (view == null) {
                Logger.w(TAG, "empty view");
                return;
            }
            float y = view.getY();
            int screenHeight = getIBaseActivity().getScreenHeight();
            int statusBarHeight = getIBaseActivity().getStatusBarHeight();
            boolean isEqual = false;
            if ((getIBaseActivity().getScreenHeight() - statusBarHeight) == y) {
                isEqual = true;
            }
            Logger.i(TAG, "before display control bar check y:" + y + ",screen-h:" + screenHeight + ",status bar height:" + statusBarHeight + ",is equal:" + isEqual);
            if (isEqual) {//处于隐藏的状态
                ObjectAnimator moveY = ObjectAnimator.ofFloat(view, "Y", screenHeight - statusBarHeight, screenHeight - statusBarHeight - view.getHeight());
                moveY.setDuration(500);
                moveY.start();
            }
            hideControlBar(true);
        }
    }

    /**
     * Lets the small video window be dragged while leaving it clickable. Views wider than half the
     * screen are not dragged, so taps on them go straight to videoViewClick. Returning false on
     * DOWN and MOVE lets the view's own touch handling keep the gesture and prepare the click;
     * returning true on UP after more than 20px of movement swallows that click.
     */
    private static class MoveTouchListener implements View.OnTouchListener {
        float firstX, firstY, diffX, diffY;
        int lastX, lastY;
        int THRESHOLD = 20;
        int windowWidth = ScreenUtils.screenWidth();
        /**
         * The drag area excludes the status bar, so the window cannot be dragged under it.
         */
        int windowHeight = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Example: with windowWidth 1080 the limit is 540, so a 360px small window can be
            // dragged and a full-width view cannot.
            if (view.getWidth() > windowWidth >> 1) {
                //大视频界面是不能滑动的。
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    firstX = event.getRawX();
                    firstY = event.getRawY();
                    lastX = (int) firstX;
                    lastY = (int) firstY;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    int lastX1 = (int) event.getRawX();
                    int lastY1 = (int) event.getRawY();
                    //移动超过阈值时消费事件，不当作点击
                    if ((Math.abs(lastX1 - lastX) > THRESHOLD) || (Math.abs(lastY1 - lastY) > THRESHOLD))
                        return true;
                    else
                        return false;

                case MotionEvent.ACTION_MOVE:

                    // Each MOVE applies only the raw movement since the previous event, since
                    // firstX and firstY are reset below, so the window follows the finger without
                    // drift.
                    diffX = event.getRawX() - firstX;
                    diffY = event.getRawY() - firstY;
                    float x = view.getX() + diffX;
                    float y = view.getY() + diffY;

                    // Clamps to the window. Example: width 1080, view 360 and x = 800 give 800 +
                    // 360 > 1080 with x > 0, so x becomes 720; x = -30 becomes 0.
                    x = (x + view.getWidth() > windowWidth && x > 0) ? windowWidth - view.getWidth() : ((x < 0) ? 0 : x);
                    y = (y + view.getHeight() > windowHeight && y > 0) ? windowHeight - view.getHeight() : ((y < 0) ? 0 : y);
                    view.setX(x);
                    view.setY(y);
                    view.requestLayout();
                    firstX = event.getRawX();
                    firstY = event.getRawY();
                    break;
            }
            return false;
        }

    }

    /**
     * Toggles from the call's own mute flag through VoIpManager, then redraws from the same flag;
     * remote mute changes redraw through event type 1.
     */
    public void muteClick(View view) {
        if (!checkClick()) {
            return;
        }
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall == null) {
            Logger.w(TAG, "empty call");
            return;
        } else {
            VoIpManager.getInstance().setVoIPIsMute(!sipCall.isLocalMute());
            refreshMuteView();
        }
    }

    /**
     * Muted shows the selected icon with green text, unmuted the normal selector with white text;
     * getColor(int) on the context only exists from API 23, so older devices use the Resources
     * variant.
     */
    private void refreshMuteView() {
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall == null) {
            Logger.w(TAG, "nothing call");
            return;
        }
        boolean mute = sipCall.isLocalMute();
        TextView muteTxt = ((TextView) findViewById(R.id.mute_txt));
        ImageView muteBtn = ((ImageView) findViewById(R.id.mute_btn));
        int color = R.color.white;
        if (mute) {
            color = R.color.main_green;
            muteBtn.setImageResource(R.drawable.ic_voip_mute_selected);
        } else {
            muteBtn.setImageResource(R.drawable.voip_mute_selector);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            muteTxt.setTextColor(getColor(color));
        } else {
            muteTxt.setTextColor(getResources().getColor(color));
        }
    }

    /**
     * Toggles video output from the call's current flag and redraws the camera button and
     * background.
     */
    public void videoCameraOnOffSwitch(View view) {
        if (!checkClick()) {
            return;
        }
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall == null) {
            Logger.w(TAG, "nothing call");
            return;
        } else {
            VoIpManager.getInstance().setVoIPIsOutPutVideo(!sipCall.isOutputVideo());
            refreshVideoCameraView();
        }
    }

    /**
     * Besides the button, video output turns the root background black; turning it off restores
     * the call background only for non-conference calls, so a conference keeps whatever it had.
     */
    private void refreshVideoCameraView() {
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall == null) {
            Logger.w(TAG, "nothing call");
            return;
        }
        boolean isOutputVideo = sipCall.isOutputVideo();
        TextView textView = ((TextView) findViewById(R.id.voip_camera_txt));
        ImageView btn = ((ImageView) findViewById(R.id.voip_camera_btn));
        int color = R.color.white;
        if (isOutputVideo) {
            color = R.color.main_green;
            btn.setImageResource(R.drawable.ic_voip_video_selected);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mRootView.setBackgroundColor(getColor(R.color.black));
            } else {
                mRootView.setBackgroundColor(getResources().getColor(R.color.black));
            }
        } else {
            btn.setImageResource(R.drawable.voip_camera_selector);
            if (!sipCall.isConference) {
                mRootView.setBackgroundResource(R.drawable.sip_call_bg);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextColor(getColor(color));
        } else {
            textView.setTextColor(getResources().getColor(color));
        }
    }


    /**
     * Toggles from the call's current loudspeaker flag through setLoudspeakerMode and redraws the
     * button.
     */
    public void handsfreeViewClick(View view) {
        if (!checkClick()) {
            return;
        }
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall == null) {
            Logger.w(TAG, "nothing call");
            return;
        } else {
            sipCall.setLoudspeakerMode(!sipCall.isLoudspeaker());
            refreshHandsfreeView();
        }
    }

    /**
     * Loudspeaker on shows the selected icon with green text; off shows the normal selector with
     * white text.
     */
    private void refreshHandsfreeView() {
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall == null) {
            Logger.w(TAG, "nothing call");
            return;
        }
        boolean isLoudspeaker = sipCall.isLoudspeaker();
        TextView textView = ((TextView) findViewById(R.id.handsfree_txt));
        ImageView btn = ((ImageView) findViewById(R.id.handsfree_btn));
        int color = R.color.white;
        if (isLoudspeaker) {
            color = R.color.main_green;
            btn.setImageResource(R.drawable.voip_handsfree_icon_selected);
        } else {
            btn.setImageResource(R.drawable.voip_handsfree_selector);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextColor(getColor(color));
        } else {
            textView.setTextColor(getResources().getColor(color));
        }
    }

    /**
     * With float-window permission the screen closes with isTerminateCall false, so onDestroy
     * keeps the call alive in a float window; without it only a hint is shown and the screen
     * stays. The double-click guard applies only in the permitted case.
     */
    public void colapsoClick(View view) {
        if (getIBaseActivity().ownFloatWindowPermission()) {
            if (!checkClick()) return;
            isTerminateCall = false;
            finish();
        } else {
            getIBaseActivity().showFloatWindowLimitHint(null);
        }
    }

    /**
     * Back presses go through the colapso view, so Back never ends the call and, without float
     * permission, only shows the hint.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mColapsoView.performClick();
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    /**
     * Disposing a finished or already disposed observer is skipped, and the field is always reset
     * to null so startInviteTimeout can arm a new timer.
     */
    private void cancelInviteTimeoutTask() {
        if (mInviteTimeoutSub != null && !mInviteTimeoutSub.isDisposed()) {
            mInviteTimeoutSub.dispose();
        }
        mInviteTimeoutSub = null;
    }


    /**
     * Handles AKSipCallEvent by type: 1 and 2 are audio and video control changes and 3 is a kick,
     * all applied only to the current call's id; 4 carries CallInfo; 5 to 7 are invite failures
     * from sendVoIPInvite; 8 and 9 are membership changes; 10 is a network loss; 11 asks for
     * refreshUI. Hints use the nickname of the call's initiator, and the initiator's own device
     * skips them.
     */
    public void onEventMainThread(AKSipCallEvent event) {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        String nickname = null;
        if (call != null) {
            User user = UserManager.getInstance().getUserInfoByName(call.getCallUsername());
            if (user != null) nickname = user.getDisplayNickName();
        }
        Logger.i(TAG, "receive aksipevent:" + event.getType());
        switch (event.getType()) {
            case 1:
                // Example: a current akeyCallId "a" with event callId "b" logs and ignores the
                // event, as does any event arriving with no current call.
                if (call == null || !call.akeyCallId.equals(event.callId)) {
                    Logger.w(TAG, "not current call,cur id:" + (call == null ? null : call.akeyCallId) + ",other id:" + event.callId);
                    break;
                }
                refreshMuteView();
                if (call.getCallUsername().equals(AppConfigManager.getInstance().getUsername())) {
                    Logger.w(TAG, "i'm caller ignore a  toast");
                    break;
                }
                if (!TextUtils.isEmpty(nickname)) {
                    // value true shows the resumed-audio hint and false the audio-control hint.
                    if (event.value) {
                        getIBaseActivity().showToast(String.format(getString(R.string.x_voip_audio_resume_ctrl_hint), nickname));
                    } else {
                        getIBaseActivity().showToast(String.format(getString(R.string.x_voip_audio_ctrl_hint), nickname));
                    }
                }
                break;
            case 2:
                if (call == null || !call.akeyCallId.equals(event.callId)) {
                    Logger.w(TAG, "not current call,cur id:" + (call == null ? null : call.akeyCallId) + ",other id:" + event.callId);
                    break;
                }
                refreshVideoCameraView();
                if (call.getCallUsername().equals(AppConfigManager.getInstance().getUsername())) {
                    Logger.w(TAG, "i'm caller ignore v  toast");
                    break;
                }
                if (!TextUtils.isEmpty(nickname)) {
                    getIBaseActivity().showToast(String.format(getString(R.string.x_voip_video_ctrl_hint), nickname));
                }
                break;
            case 3:
                if (call == null || !call.akeyCallId.equals(event.callId)) {
                    Logger.w(TAG, "not current call,cur id:" + (call == null ? null : call.akeyCallId) + ",other id:" + event.callId);
                    break;
                }
                // The session is stopped before the hint; the hint goes through EventBus as a
                // toast event because this screen is already finishing.
                forceStopSipSession();
                if (call.getCallUsername().equals(AppConfigManager.getInstance().getUsername())) {
                    Logger.w(TAG, "i'm caller ignore v  toast");
                    break;
                }
                if (!TextUtils.isEmpty(nickname)) {
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(getString(R.string.x_voip_kick_hint), nickname)));
                }
                break;
            // A state update with no current call closes the screen instead of applying the state.
            case 4:
                try {
                    Logger.i(TAG, "call state update");
                    if (call != null) {
                        updateCallState(event.callInfo);
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(getString(R.string.offline_pls_try_later)));
                finish();
                break;
            case 6:
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(getString(R.string.server_error_try_later)));
                finish();
                break;
            case 7:
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(getString(R.string.call_timeout)));
                finish();
                break;
            case 8:
            case 9:
                // Membership changes close the screen when the conference is gone; otherwise they
                // refresh the member grid, and only when it exists, so video conferences ignore
                // them.
                if (call == null) {
                    Logger.w(TAG, "conference is null");
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(getString(R.string.voip_conf_gone)));
                    finish();
                } else if (mAudioMemberAdapter != null) {
                    mAudioMemberAdapter.refreshData(call.getCallPartyInConference());
                }
                break;
            case 10:
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.network_unreachable_call_disconnect_auto));
                finish();
                break;
            case 11:
                refreshUI();
                break;
        }
    }

    @Override
    public boolean shouldActivateProximity() {
        return isNeedDetectSensor;
    }

    /**
     * Near takes the proximity wake lock so the display turns off against the face; far releases
     * it. The isHeld checks stop a second acquire or an under-locked release, and without a
     * current call nothing changes.
     */
    @Override
    public void onProximityTrackingChanged(boolean is_near) {
        if (VoIpManager.getInstance().getmCurrentCall() == null) {
            Logger.w(TAG, "current call is null");
            return;
        }
        if (is_near) {
            if (!localWakeLock.isHeld()) {
                localWakeLock.acquire();
            }
        } else {
            if (localWakeLock.isHeld()) {
                localWakeLock.setReferenceCounted(false);
                localWakeLock.release();
            }
        }
    }

    /**
     * Grid of conference parties for the audio conference view. refreshData clears and refills the
     * list object passed to the constructor instead of replacing it, so any other holder of that
     * list sees the change. Each item carries its CallParty as a tag for the shared long-press
     * listener.
     */
    public static class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.VHolder> {

        private String TAG = "RecyclerAdapter";
        private Context mContext;
        private ArrayList<CallParty> mList;
        public View.OnLongClickListener mLongClick;

        public RecyclerAdapter(Context context, ArrayList<CallParty> list) {
            mContext = context;
            mList = list;
        }

        /**
         * A null list is ignored and the old items stay; an empty list clears the grid.
         */
        public void refreshData(ArrayList<CallParty> newData) {
            if (newData == null) {
                Logger.w(TAG, "illegal data pls check your list");
                return;
            }
            mList.clear();
            mList.addAll(newData);
            notifyDataSetChanged();
        }

        @Override
        public VHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VHolder(LayoutInflater.from(mContext).inflate(R.layout.circle_avatar_layout, parent, false));
        }

        /**
         * The local user's avatar comes from getUserMe; an unknown user gets an empty name and no
         * avatar call. The initiator's name is green and others gray, and the party tag is what
         * the long-press menu reads.
         */
        @Override
        public void onBindViewHolder(VHolder holder, int position) {
            CallParty party = mList.get(position);
            User user = UserManager.getInstance().getUserInfoByName(party.name);
            if (user != null) {
                holder.nameTxt.setText(user.getDisplayName());
                if (AppConfigManager.getInstance().getUsername().equals(user.getName())) {
                    AvatarManager.getInstance().displayUserAvatar(UserManager.getInstance().getUserMe(), holder.avatar);
                } else {
                    AvatarManager.getInstance().displayUserAvatar(user, holder.avatar);
                }
            } else {
                holder.nameTxt.setText("");
            }
            if (party.isCaller()) {
                AKeyChatUtils.setTextColor(holder.nameTxt, R.color.main_green);
            } else {
                AKeyChatUtils.setTextColor(holder.nameTxt, R.color.gray);
            }
            holder.itemView.setTag(party);
            holder.itemView.setOnLongClickListener(mLongClick);
        }

        @Override
        public int getItemCount() {
            return mList == null ? 0 : mList.size();
        }

        public static class VHolder extends RecyclerView.ViewHolder {

            public TextView nameTxt;
            public View itemView;
            public CircleImageView avatar;

            public VHolder(View view) {
                super(view);
                itemView = view;
                avatar = (CircleImageView) view.findViewById(R.id.group_element_avatar_img);
                nameTxt = ((TextView) view.findViewById(R.id.group_element_nickname));
            }
        }
    }

    /**
     * A tap on the large view toggles the control bar. A tap on the small view swaps roles: the
     * small view grows to full screen (screen width by screen height minus status bar) over
     * videoWindowAnimTime. When the animation ends, the other view is removed, re-added at
     * mSmallWindowViewIndex as a 120x160dp window at the bottom right, 200dp above the bottom, and
     * the grown view gets fixed full-screen params.
     */
    public void videoViewClick(View view) {
        if (view.getWidth() > mScreenWidth >> 1) {
            if (isControlBarVisible) {
                hideControlBar(false);
            } else {
                displayControlBar();
            }
        } else {
            if (!checkClick()) return;
            Logger.i(TAG, "do video click window");
            int width = mPreviewSurface.getWidth();
            // The narrower view is the small one: if the remote view is wider, the preview is
            // enlarged, otherwise the remote view is.
            if (mRemoteSurface.getWidth() > width) {
                //预览是小view
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) (mPreviewSurface.getLayoutParams());
                Logger.i(TAG, "1-l:" + lp.width + ",h:" + lp.height + ",left:" + mPreviewSurface.getLeft() + ",top:" + mPreviewSurface.getTop() + ",right:" + mPreviewSurface.getRight() + ",bottom:" + mPreviewSurface.getBottom() + "\uff0cv-w:" + mPreviewSurface.getWidth() + ",v-h:" + mPreviewSurface.getHeight());
                ViewWrapper wrapper = new ViewWrapper(mPreviewSurface);
                PropertyValuesHolder scaleWidth = PropertyValuesHolder.ofInt("width", mPreviewSurface.getWidth(), mScreenWidth);
                PropertyValuesHolder scaleHeight = PropertyValuesHolder.ofInt("height", mPreviewSurface.getHeight(), getIBaseActivity().getScreenHeight() - getIBaseActivity().getStatusBarHeight());
                PropertyValuesHolder marginBottom = PropertyValuesHolder.ofInt("marginBottom", lp.bottomMargin, 0);
                PropertyValuesHolder marginLeft = PropertyValuesHolder.ofFloat("XMustBePositive", mPreviewSurface.getX(), 0);
                PropertyValuesHolder marginTop = PropertyValuesHolder.ofFloat("YMustBePositive", mPreviewSurface.getY(), 0);
                ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(wrapper, marginTop, marginLeft, marginBottom, scaleWidth, scaleHeight);
                anim.setDuration(videoWindowAnimTime);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        Logger.i(TAG, "before anim start check x:" + mPreviewSurface.getX() + ",y:" + mPreviewSurface.getY());
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Logger.i(TAG, "after anim end check x:" + mPreviewSurface.getX() + ",y:" + mPreviewSurface.getY());
                        // Re-adding is skipped if removal did not detach the view; re-adding at a
                        // fixed child index sets its position among mRootView's children.
                        mRootView.removeView(mRemoteSurface);
                        if (mRemoteSurface.getParent() == null) {
                            mRootView.addView(mRemoteSurface, mSmallWindowViewIndex);
                            //小预览窗口
                            mRemoteSurface.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ConvertUtils.dip2px(120), ConvertUtils.dip2px(160));//这里是宽高
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            params.setMargins(0, 0, 0, ConvertUtils.dip2px(200));
                            mRemoteSurface.setLayoutParams(params);

                            RelativeLayout.LayoutParams bigParams = new RelativeLayout.LayoutParams(mScreenWidth, getIBaseActivity().getScreenHeight() - getIBaseActivity().getStatusBarHeight());
                            bigParams.setMargins(0, 0, 0, 0);
                            mPreviewSurface.setLayoutParams(bigParams);
                            Logger.i(TAG, "check-1 big view left:" + mPreviewSurface.getLeft() + ",top:" + mPreviewSurface.getTop() + ",x:" + mPreviewSurface.getX() + ",y:" + mPreviewSurface.getY() + ",w:" + mPreviewSurface.getWidth() + ",h:" + mPreviewSurface.getHeight());
                        }
                    }

                    // A cancelled swap restarts from a clone on the same wrapper so the end
                    // handler still reorders the views.
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        Logger.i(TAG, "anim cancel-1");
                        ObjectAnimator newAnim = anim.clone();
                        newAnim.setTarget(wrapper);
                        newAnim.start();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        Logger.i(TAG, "anim-1 re");
                    }
                });
                anim.start();
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) (mRemoteSurface.getLayoutParams());
                Logger.i(TAG, "2-l:" + lp.width + ",h:" + lp.height + ",left:" + mRemoteSurface.getLeft() + ",top:" + mRemoteSurface.getTop() + ",right:" + mRemoteSurface.getRight() + ",bottom:" + mRemoteSurface.getBottom() + "\uff0cv-w:" + mRemoteSurface.getWidth() + ",v-h:" + mRemoteSurface.getHeight());
                ViewWrapper wrapper = new ViewWrapper(mRemoteSurface);
                PropertyValuesHolder scaleWidth = PropertyValuesHolder.ofInt("width", mRemoteSurface.getWidth(), mScreenWidth);
                PropertyValuesHolder scaleHeight = PropertyValuesHolder.ofInt("height", mRemoteSurface.getHeight(), getIBaseActivity().getScreenHeight() - getIBaseActivity().getStatusBarHeight());
                PropertyValuesHolder marginBottom = PropertyValuesHolder.ofInt("marginBottom", lp.bottomMargin, 0);
                PropertyValuesHolder marginLeft = PropertyValuesHolder.ofFloat("XMustBePositive", mRemoteSurface.getX(), 0);
                PropertyValuesHolder marginTop = PropertyValuesHolder.ofFloat("YMustBePositive", mRemoteSurface.getY(), 0);
                ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(wrapper, marginTop, marginLeft, marginBottom, scaleWidth, scaleHeight);
                anim.setDuration(videoWindowAnimTime);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        Logger.i(TAG, "anim-2 start");
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mRootView.removeView(mPreviewSurface);
                        if (mPreviewSurface.getParent() == null) {
                            mRootView.addView(mPreviewSurface, mSmallWindowViewIndex);
                            //小预览窗口
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ConvertUtils.dip2px(120), ConvertUtils.dip2px(160));//这里是宽高
                            params.setMargins(0, 0, 0, ConvertUtils.dip2px(200));
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            mPreviewSurface.setLayoutParams(params);
                            mPreviewSurface.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams bigParams = new RelativeLayout.LayoutParams(mScreenWidth, getIBaseActivity().getScreenHeight() - getIBaseActivity().getStatusBarHeight());
                            bigParams.setMargins(0, 0, 0, 0);
                            mRemoteSurface.setLayoutParams(bigParams);
                            Logger.i(TAG, "check-2 big view left:" + mRemoteSurface.getLeft() + ",top:" + mRemoteSurface.getTop() + ",x:" + mRemoteSurface.getX() + ",y:" + mRemoteSurface.getY() + ",w:" + mRemoteSurface.getWidth() + ",h:" + mRemoteSurface.getHeight());
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        Logger.i(TAG, "anim cancel-2");
                        ObjectAnimator newAnim = anim.clone();
                        newAnim.setTarget(wrapper);
                        newAnim.start();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        Logger.i(TAG, "anim-2 re");
                    }
                });
                anim.start();
            }
        }


    }

    /**
     * Removing either party from contacts ends the call and closes the screen.
     */
    public void onEventMainThread(ContactRemovedEvent event) {
        String name = event.user.getName();
        if (name.equals(mCalleeUsername) || name.equals(mCallerUsername)) {
            forceStopSipSession();
        }
    }
}
