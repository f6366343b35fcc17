/*
 * Drives the in-call screen for a multi-party audio and video conference built on the cn.tee3.avd
 * room, audio, video and screen modules. The "purpose" intent extra chooses how the screen starts:
 * an outgoing call sends invites and joins the room once VoIpManager reports a result, an incoming
 * call waits for acceptCall, and a restore reattaches cameras that are already published. After a
 * join, handleJoinSuccess opens the microphone and camera and fills up to four T3VideoView slots;
 * publish, subscribe and unpublish callbacks then attach or detach renders, and each change reruns
 * the layout for the current window mode. The room, audio and video objects are kept in the
 * current CallSession so they outlive finish, which hands the call to a floating window; EventBus
 * events let the caller mute this user, stop their video or remove them.
 */
package org.pjsip.pjsua2.app;

import ak.event.ToastEvents;
import app.im.R;
import app.im.module.IQException;
import app.im.module.User;
import app.im.module.CallSession;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.AvatarManager;
import ak.im.ui.activity.OldActivity;
import ak.im.ui.activity.VideoSubscribeActivity;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.ScreenUtils;
import app.utils.AKeyChatUtils;
import ak.view.CircleImageView;
import ak.view.ConfirmDialog;
import ak.rx.BaseObserver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tee3.avd.Device;
import cn.tee3.avd.MAudio;
import cn.tee3.avd.MScreen;
import cn.tee3.avd.MVideo;
import cn.tee3.avd.Room;
import cn.tee3.avd.RoomInfo;
import cn.tee3.avd.VideoRenderer;

import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ThreeTeeCallActivity extends OldActivity {
    /**
     * Values of the "purpose" intent extra; onCreate and onNewIntent store it in mPurpose, and
     * startCreateAnimation, initVariables and refreshViewAfterConnected branch on it.
     */
    public static String PURPOSE_FOR_VIDEO_CALL = "purpose_for_video_call";
    public static String PURPOSE_FOR_INCOMING_VIDEO_CALL = "purpose_for_incoming_video_call";
    public static String PURPOSE_FOR_RESTORE = "purpose_for_restore";
    private int mScreenWidth; // the display width in pixels, taken in onCreate
    /**
     * Callback that initVariables registers with VoIpManager for an outgoing call; its result
     * triggers initMVideo and the room join, and the code and room id it receives are not read
     * there.
     */
    public interface JoinResultListener {
        void result(int result, String roomId);
    }

    /**
     * Set in initMVideo to an implementation that only logs; the camera subscribe callback calls
     * it with true after attaching the render.
     */
    public interface OnRemoteVideoStatus {
        void onVideoSubscribeStatus(boolean subed, String id);
    }
    private String TAG = "ThreeTeeCallActivity";


    private TextView mTitleTxt;
    /**
     * Bar heights in pixels, read in initVariables; the layout math subtracts them from the screen
     * height, and hideControlBar shifts views down by mControlBarHeight.
     */
    private int mTitleBarHeight, mControlBarHeight;

    private RelativeLayout mRootView;

    private TextView mInviteHintTxt;

    private View mAccept, mControlBar, mTitleView,mMuteView,mHandsfreeView,mTimerView,mVideoCameraView,mColapsoView,mWindowSwitch;
    private ImageView mVideoManageBtn;

    private TextView mNicknameTxt;

    private TextView mVideoCallees;

    private CircleImageView mAvatar;

    /**
     * mCanBigVideoView is the large view; the other three are small windows laid over it.
     */
    private T3VideoView  mCanBigVideoView,mVideoView1,mVideoView2,mVideoView3;

    /**
     * Order matters: the big view is at index 0 and the three small views follow, so getFreeRender
     * fills the big view first, getValidVideoView counts in this order, and
     * controlVideoViewByVideoCount reinserts each view into the root at its list index.
     */
    private ArrayList<T3VideoView> mVideoViewList = new ArrayList<>(4);
    /**
     * Time of the last accepted click, used by checkClick's one-second debounce.
     */
    private long mClickTime = 0;

    TextView mStateTextView;

    private TextView mTimerTxt;

    private String mPurpose;

    private RecyclerView mRecyclerAudioMember;
    private View mInviteMemberView;
    /**
     * Invite timeout observer; created in startInviteTimeout and disposed by
     * cancelInviteTimeoutTask once a join succeeds or the user accepts.
     */
    private BaseObserver<Long> mConferenceInviteTimeOutSub;

    /**
     * s_mode_1 is one big view with a row of small windows, s_mode_2 is a grid; initMVideo loads
     * the mode from the session and windowModeSwitch writes it back.
     */
    private int mCurrentWindowMode = CallSession.s_mode_1;
    /**
     * These fields stay null until initMVideo runs; they are taken from the session when it
     * already holds them, so a restored screen reuses the same objects.
     */
    MAudio maudio;
	MVideo mvideo;
	MScreen mscreen;
	
	OnRemoteVideoStatus onvideosubed;
	private MAudio.Listener mAudioListener = new MAudio.Listener() {

		@Override
		public void onOpenMicrophoneResult(int code) {

		}

		@Override
		public void onCloseMicrophoneResult(int code) {
		}

		@Override
		public void onAudioLevelMonitorNotify(
                cn.tee3.avd.MAudio.AudioInfo audioinfo) {
		}

		@Override
		public void onMicrophoneStatusNotify(Device.DeviceStatus status, String id) {
            CallSession session = VoIpManager.getInstance().getCurrentThreeTeeCall();
            Logger.i(TAG,"microphone state changed,name:"+id+",id:"+id+",status:"+status);
            // Maps a member's microphone status to whether they output audio: muted, ready and
            // none count as silent, published counts as speaking, and any other status leaves the
            // session flag unchanged.
            if(status == Device.DeviceStatus.muted || status == Device.DeviceStatus.ready || status == Device.DeviceStatus.none){
                session.setUserOutputAudio(id,false);
            }else if(status == Device.DeviceStatus.published){
                session.setUserOutputAudio(id,true);
            }
		}
	};
	/**
	 * Camera callbacks from the room's video module, installed in initMVideo.
	 */
	private MVideo.Listener mVideoListener = new MVideo.Listener() {

		@Override
		public void onPublishCameraNotify(cn.tee3.avd.MVideo.Camera camera) {
			Logger.i(TAG,"onPublishCameraNotify");
            // A newly published local or remote camera takes a free slot if there is one; for a
            // remote camera the render is attached only later, in onSubscribeResult.
            subscribeVideo(camera);
		}

		@Override
		public void onCameraStatusNotify(Device.DeviceStatus status, String id) {
			Logger.i(TAG,"onCameraStatusNotify:"+status+",form id:"+id);
		}

		@Override
		public void onCameraDataNotify(int cameraLevel, String data,
				String fromID) {
			Logger.i(TAG,"onCameraDataNotify:"+cameraLevel+","+data+",form id:"+fromID);
		}

		@Override
		public void onSubscribeResult(int code, String id) {
			Logger.i(TAG,"onSubscribeResult:"+code+",from id:"+id);

            // The result code is only logged; attachRender runs for any code and skips ids that
            // are already shown, or the call when no slot is free.
            attachRender(id);

			if (onvideosubed != null) {
				onvideosubed.onVideoSubscribeStatus(true, id);
			}
		}

		@Override
		public void onUnpublishCameraNotify(cn.tee3.avd.MVideo.Camera camera) {
			Logger.i(TAG,"onUnpublishCameraNotify:"+camera);
            // Unsubscribes and frees the slot; if the slot was the big view, another shown stream
            // is moved into it.
            unsubscribeVideo(camera);
		}

		@Override
		public void onUnsubscribeResult(int code, final String id) {
			Logger.i(TAG,"onUnsubscribeResult:"+code+",from id:"+id);

		}

		@Override
		public void onPublishLocalResult(int arg0, String arg1) {

            Log.i(TAG,"onPublishLocalResult:"+arg0+",fromId="+arg1);

		}

		@Override
		public void onUnpublishLocalResult(int arg0, String arg1) {
			Logger.i(TAG,"un-publish local result");
		}

	};

    /**
     * Mirrors the camera listener for shared screens: a published screen is subscribed through
     * MScreen and attached on the subscribe result, and an unpublished one is unsubscribed and
     * detached.
     */
    private MScreen.Listener mScreenListener = new MScreen.Listener() {

        @Override
        public void onPublishScreenNotify(MScreen.ScreenWindow screenwindow) {
            Logger.i(TAG,"onPublishScreenNotify:"+screenwindow);
            subscribeVideo(screenwindow);
        }

        @Override
        public void onScreenStatusNotify(Device.DeviceStatus status, String id) {
            Logger.i(TAG,"onScreenStatusNotify");
        }

        @Override
        public void onScreenDataNotify(int screenId, String data, String fromID) {
            Logger.i(TAG,"onScreenDataNotify,level="+screenId+",description="+data+",fromId="+fromID);
        }

        @Override
        public void onSubscribeResult(int code, String id) {
            Logger.i(TAG,"onSubscribeResult,from id:"+id+",result:"+code);
            attachRender(id);
        }

        @Override
        public void onUnpublishScreenNotify(MScreen.ScreenWindow screenwindow) {
            Logger.i(TAG,"onUnpublishScreenNotify:"+screenwindow);
            unsubscribeVideo(screenwindow);
        }

        @Override
        public void onUnsubscribeResult(int code, String id) {
            Logger.i(TAG,"onUnsubscribeResult,from id:"+id+",result:"+code);
        }

    };

    /**
     * Room callbacks; only leave indications are handled, and the other notifications are ignored.
     */
    private Room.Listener mRoomListener = new Room.Listener() {


        @Override
        public void onPublicData(byte[] bytes, int i, String s) {

        }

        @Override
        public void onPrivateData(byte[] bytes, int i, String s) {

        }

        @Override
        public void onAppDataNotify(String s, String s1) {

        }

        @Override
        public void onConnectionStatus(Room.ConnectionStatus connectState) {

        }

        @Override
        public void onLeaveIndication(int reason, String id) {
            Logger.i(TAG,"leave reason:"+reason+",user id:"+id);
            // A leave event that carries the local user's own name opens a dialog that outside
            // taps cannot dismiss. Rejoining the same room clears all slots and reruns
            // handleJoinSuccess, a failed rejoin only shows a toast and keeps the dialog open, and
            // exit tears the session down.
            if(AppConfigManager.getInstance().getUsername().equals(id)){
                ConfirmDialog confirmDialog = new ConfirmDialog(ThreeTeeCallActivity.this);
                confirmDialog.setTip(getString(R.string.conf_handled_in_other_device_hint)).setCanceledOnTouchOutside(false).setNegativeButton(getString(R.string.join_conf_agian),
                        v -> VoIpManager.getInstance().joinConference(room.getRoomId(),new Room.JoinResultListener() {
                            @Override
                            public void onJoinResult(int code) {
                                if(code != 0){
                                    getIBaseActivity().showToast(getString(R.string.join_failed));
                                }else{
                                    // Old renders are detached first so handleJoinSuccess can fill
                                    // the slots again from the published screens and cameras.
                                    detachAll();
                                    handleJoinSuccess();
                                    confirmDialog.dismiss();

                                }
                            }
                        })
                )
                        .setPositiveButton(getString(R.string.exit), v -> {
                            forceStopSipSession();
                    confirmDialog.dismiss();
                });
                confirmDialog.show();
            }
            // Runs whether or not the dialog was shown, so the session also records the leave of
            // the local user.
            CallSession threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();

            threeTeeCall.handleUserLeaveEvent(id);
            Logger.i(TAG,"check video owner:"+mvideo.getOwnerName(id));
        }

        @Override
        public void onJoinResult(int code) {

        }

        @Override
        public void onRoomStatusNotify(RoomInfo.RoomStatus roomStatus) {

        }
    };

	Room room;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy, so onEventMainThread
        // receives call events for the whole lifetime of the activity.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        // These flags let the call screen appear over the lock screen, wake the display and keep
        // it on during the call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Android requires window features to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_cal_three_tee);
        mScreenWidth = ScreenUtils.screenWidth();
        // mPurpose must be read before startCreateAnimation, which checks it; initView must run
        // before initVariables and refreshUI because they use the views it looks up.
        mPurpose = getIntent().getStringExtra("purpose");
        startCreateAnimation();
        initView();
        initVariables();
        refreshUI();
    }

    @Override
    public void startCreateAnimation() {
        // Only incoming and restored calls play the base class's opening animation; an outgoing
        // call starts without it.
        if(!PURPOSE_FOR_INCOMING_VIDEO_CALL.equals(mPurpose) && !PURPOSE_FOR_RESTORE.equals(mPurpose)){
            return;
        }
        super.startCreateAnimation();
    }

    private void initView(){
        mRootView = (RelativeLayout) findViewById(R.id.root_view);
        mTitleView = findViewById(R.id.voip_title_view);
        mWindowSwitch = findViewById(R.id.tv_window_switch);
        mWindowSwitch.setOnClickListener(v -> {
            windowModeSwitch();
        });
        mControlBar = findViewById(R.id.voip_control_bar);
        mRecyclerAudioMember = (RecyclerView) findViewById(R.id.rv_audio_member);

        mTitleTxt = (TextView) findViewById(R.id.voip_title_txt);

        mStateTextView = (TextView) findViewById(R.id.tv_voip_state);

        mCanBigVideoView = (T3VideoView) findViewById(R.id.surfaceIncomingVideo);
        mVideoView1 = (T3VideoView) findViewById(R.id.surfacePreviewCapture);
        mVideoView2 = (T3VideoView)findViewById(R.id.t3videoview2);
        mVideoView3 = (T3VideoView)findViewById(R.id.t3videoview3);
        mVideoViewList.add(mCanBigVideoView);
        mVideoViewList.add(mVideoView1);
        mVideoViewList.add(mVideoView2);
        mVideoViewList.add(mVideoView3);
        int mNickHeight = (int) getResources().getDimension(R.dimen.small_video_window_nick_height);
        for(T3VideoView videoView:mVideoViewList){
            // The big view keeps its normal z order and gets no nick label setup; each small view
            // is put on top and given a nick label, so it draws above the big view.
            if(videoView.getId() == R.id.surfaceIncomingVideo){
                mCanBigVideoView.setOnClickListener(v -> videoViewClick(v));
                continue;
            }
            videoView.setZOrderOnTop(true);
            videoView.setNickTxt(mNickHeight,12);
            videoView.setOnClickListener(v -> videoViewClick(v));
        }
        mAccept = findViewById(R.id.buttonAccept);
        mInviteHintTxt = (TextView) findViewById(R.id.tv_hint);
        mVideoManageBtn = (ImageView) findViewById(R.id.iv_other_op);
        mVideoManageBtn.setOnClickListener(v -> {
            popupWindow();
        });

        mNicknameTxt = (TextView) findViewById(R.id.nickname_txt);
        mVideoCallees =  (TextView) findViewById(R.id.video_callees_txt);
        mAvatar = (CircleImageView) findViewById(R.id.caller_avatar);
        mTimerView = findViewById(R.id.timer_view);

        mInviteMemberView = findViewById(R.id.voip_invite_view);
        mInviteMemberView.setVisibility(View.GONE);
        mHandsfreeView = findViewById(R.id.voip_handsfree_view);
        mVideoCameraView = findViewById(R.id.voip_camera_view);
        mMuteView = findViewById(R.id.btn_mute);

        mColapsoView = findViewById(R.id.voip_colapso_view);

        mTimerTxt = (TextView) findViewById(R.id.timer_txt);


        CallSession call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if(call!=null){
            User user = UserManager.getInstance().getUserInfoByName(call.getCaller());
            AvatarManager.getInstance().displayUserAvatar(call.getCaller(),mAvatar);

            if(user!=null)
                mNicknameTxt.setText(user.getDisplayName());
            else
                mNicknameTxt.setText("");
            mInviteHintTxt.setText(call.getSubject());
            StringBuilder ms = new StringBuilder();
            // Builds the callee text: a header line, then the caller formatted with x_caller, then
            // every other member's nick on its own line. For members A (the caller), B and C it
            // gives the header, A's caller line, B and C; an empty list gives empty text.
            ArrayList<CallParty> list = call.getList();
            if(list.size()>0){
                ms.append(getString(R.string.callees_x));
                ms.append("\n");
            }
            for(CallParty p:list){
                if(call.getCaller().equals(p.name)){
                    ms.append(String.format(getString(R.string.x_caller),p.nick));
                }
            }
            // the caller goes first, then the other members in list order
            for(CallParty p:list){
                Logger.i(TAG,"we get video conf member nick"+p.nick);
                if(call.getCaller().equals(p.name)) continue;

                ms.append("\n");
                ms.append(p.nick);
            }
            mVideoCallees.setText(ms.toString());
            mTitleTxt.setText(call.getSubject());
        }
    }

    private void    initVariables(){
        mTitleBarHeight = (int) getResources().getDimension(R.dimen.voip_title_bar_height);
        mControlBarHeight = (int) getResources().getDimension(R.dimen.voip_control_bar_height);
        // An incoming call only arms the invite timeout and waits for acceptCall; an outgoing call
        // also sends the conference invite and joins the room when VoIpManager reports the result.
        if(PURPOSE_FOR_INCOMING_VIDEO_CALL.equals(mPurpose)){
            startInviteTimeout();
        }else if(PURPOSE_FOR_VIDEO_CALL.equals(mPurpose)){
            startInviteTimeout();
            mInviteHintTxt.setText(getString(R.string.connecting));
            VoIpManager.getInstance().sendThreeTeeConfInvite();
            VoIpManager.getInstance().setJoinResultListener(new JoinResultListener(){
                @Override
                public void result(int code, String roomId) {
                    // The reported code and room id are not checked here; the join decides
                    // success, and the room id is read from the current session.
                    cancelInviteTimeoutTask();
                    initMVideo();
                    CallSession call = VoIpManager.getInstance().getCurrentThreeTeeCall();
                    if(call == null){
                        Logger.w(TAG,"call is null");
                        return;
                    }
                    VoIpManager.getInstance().joinConference(call.getRoomId(),new Room.JoinResultListener() {
                        @Override
                        public void onJoinResult(int code) {
                            Logger.i(TAG,"check result:"+code);
                            if(code == 0){
                                // invite all members except the caller

                                ArrayList<String> invitees = new ArrayList<String>();
                                for(CallParty party:call.getList()){
                                    if(party.name.equals(call.getCaller())) continue;
                                    invitees.add(party.name);
                                }

                                Akeychat.McuType type = call.isVideo()? Akeychat.McuType.VideoMcu:Akeychat.McuType.AudioMcu;
                                VoIpManager.getInstance().sendMCUInvite(call.getRoomId(),call.subject,invitees,new ArrayList<String>(invitees),type).subscribe(new BaseObserver<Akeychat.McuInviteResponse>() {
                                    @Override
                                    public void onComplete() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        e.printStackTrace();
                                        if(e instanceof  IQException){
                                            AKeyChatUtils.handleIQException(((IQException)e));
                                        }else{
                                            Logger.w(TAG,"some error do not hint");
                                        }
                                    }

                                    @Override
                                    public void onNext(Akeychat.McuInviteResponse mucInviteResponse) {
                                        Logger.i(TAG,"normal");
                                    }
                                });
                                handleJoinSuccess();
                            }
                        }
                    } );
                }
            });

            VoIpManager.getInstance().scheduleRoom();
        }else if(PURPOSE_FOR_RESTORE.equals(mPurpose)){
            // A restored screen reattaches renders for the cameras already published in the room;
            // shared screens are not reattached here.
            initMVideo();
            List<MVideo.Camera> cameras = mvideo.getPublishedCameras();
            for(MVideo.Camera camera :cameras){
                attachRender(camera.getId());
            }
        }
    }

    /**
     * Precondition: initMVideo has set maudio and mvideo. It turns on the microphone and camera
     * when they are off, starts on the earpiece, fills up to three slots and marks the call
     * started before refreshUI, so refreshUI takes its connected branch.
     */
    private void handleJoinSuccess(){
        CallSession call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if(!maudio.isOpenMicrophone()){
            openCloseLocalMicrophone();
        }
        call.setUserJoinRoom(AppConfigManager.getInstance().getUsername(),true);
        // setHandFree(false) routes audio to the phone receiver; the mute view is then drawn from
        // the real mute state, not from the result of opening the microphone.
        maudio.setHandFree(false);
        refreshMuteView(maudio.ismuteMicrophone());
        if(!mvideo.ispublishedLocalCamera()){
            openCloseLocalCamera();
        }
        cancelInviteTimeoutTask();
        defaultSelectVideo4Show();
        call.setStatus(CallSession.s_started_conf);

        refreshUI();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the purpose and the visible controls change; the media objects and the slots set up
        // earlier are kept.
        mPurpose = intent.getStringExtra("purpose");
        Logger.i(TAG,"on new intent,purpose:"+mPurpose);
        refreshUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The floating window hidden here is shown again by finish, so the call moves back and
        // forth between the full screen and the floating window.
        NoticeManager.getInstance().clearVideoCallNotify();
        VoIpManager.getInstance().hideThreeTeeCallFloatWindow(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private T3VideoView getFreeRender(){
        // Returns the first slot in list order that shows no video, or null when all four are
        // busy.
        for(T3VideoView item:mVideoViewList){
            if(!item.hasVideo()){
                return  item;
            }
        }
        return null;
    }

    private boolean hasFreeRender(){
       return getFreeRender() != null;
    }

    private void initMVideo(){
        // Returns at once when the video and screen modules already exist, so repeated calls from
        // acceptCall, the join result or a restore do not reattach listeners. With no current
        // session, or when no room can be obtained, the activity finishes and the media fields
        // stay null.
        if(mvideo !=null && mscreen !=null) {
            Logger.w(TAG,"video and screen is not null");
            return;
        }
        CallSession session  = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if(session == null){
            finish();
            return;
        }
        // Room, video and audio are reused from the session when present, and otherwise created
        // and stored there, so a later screen instance gets the same objects; the screen module is
        // obtained from the room on each setup.
        if(session.getRoom()!=null){
            room = session.getRoom();
        }else{
            room = Room.obtain(session.getRoomId());
            if(room==null){
                Logger.w(TAG,"can't get room finish");
                finish();
                return;
            }
            session.setRoom(room);
        }
        if(session.getVideo() != null){
            mvideo = session.getVideo();
        } else{
            mvideo = MVideo.getVideo(room);
            session.setVideo(mvideo);
        }

        if(session.getAudio()!=null){
            maudio = session.getAudio();
        }else{
            maudio = MAudio.getAudio(room);
            session.setAudio(maudio);
        }
        mCurrentWindowMode = session.getWindowMode();

        VideoRenderer.ScalingType sType = VideoRenderer.ScalingType.Scale_Aspect_Full;

        onvideosubed = new OnRemoteVideoStatus() {

            @Override
            public void onVideoSubscribeStatus(boolean subed, String id) {
                Logger.i(TAG,"is subed:"+subed+",from id:"+id);
            }
        };
        for(T3VideoView item:mVideoViewList){
            item.getRender().setScalingType(sType);
        }

        // Listeners are set after the fields are assigned, because their callbacks call
        // subscribeVideo and attachRender, which use mvideo and mscreen.
        maudio.setListener(mAudioListener);
        mvideo.setListener(mVideoListener);
        mscreen = MScreen.getScreen(room);
        mscreen.setListener(mScreenListener);

        // The mode switch button is shown only in mode 1; in mode 2, tapping a video returns to
        // mode 1 instead.
        if(mCurrentWindowMode == CallSession.s_mode_1){
            mWindowSwitch.setVisibility(View.VISIBLE);
        } else{
            mWindowSwitch.setVisibility(View.GONE);
        }
        room.setListener(mRoomListener);
    }

    /** open or close local microphone
     *
     * @return true if the microphone was closed
     */
    private boolean openCloseLocalMicrophone() {
        boolean closed = false;
        // update the state
        if (maudio.isOpenMicrophone()) {
            maudio.closeMicrophone();
            closed = true;
        } else {
            maudio.openMicrophone();
            closed = false;
        }
        // The mute view is drawn from the toggle result: closing the microphone selects it, and
        // opening it clears the selection.
        refreshMuteView(closed);
        return closed;
    }

    private boolean openCloseLocalCamera() {
        boolean camEnabled;
        // The NV21 mixer callback format is set on the room before every toggle, whether the
        // camera is being published or unpublished.
        room.setOption(Room.Option.ro_video_mixerdata_callback_format, "NV21");
        if (mvideo.ispublishedLocalCamera()) {
            mvideo.unpublishLocalCamera();
            camEnabled = false;
        } else {
            // Publishes with the camera type held by N2MSetting; the button and the background are
            // then refreshed from the new state.
            mvideo.publishLocalCamera(N2MSetting.getInstance().getCurrCameraType());
            camEnabled = true;
        }
        refreshVideoCameraView(camEnabled);
        return camEnabled;
    }

    private void subscribeVideo(Device camera) {
        // With all four slots busy, the device is ignored. The local device needs no subscription
        // and is attached directly; remote screens and cameras are subscribed through their own
        // modules and attached in the subscribe callbacks.
        if(!hasFreeRender()) return;
        if(mvideo.isSelfDevice(camera.getId())){
            attachRender(camera.getId());
            Logger.i(TAG,"is self device:"+camera.getId());
        }else{
            Logger.i(TAG,"is not self device:"+camera.getId());
            if(camera instanceof MScreen.ScreenWindow){
                Logger.i(TAG,"is MScreen.ScreenWindow:"+camera.getId());
                mscreen.subscribe(camera.getId());
            }else{
                Logger.i(TAG,"is not MScreen.ScreenWindow:"+camera.getId());
                mvideo.subscribe(camera.getId());
            }
        }
    }

    private List<String> getShowVideos(){
        // Returns the ids shown in the big view and the first small view, in that order, leaving
        // out either one when it shows nothing.
        List<String> ids = new LinkedList<>();
        if(mCanBigVideoView.hasVideo()){
            ids.add(mCanBigVideoView.videoId);
        }
        if(mVideoView1.hasVideo()){
            ids.add(mVideoView1.videoId);
        }
        return ids;
    }





    /**
     * 默认显示前三路视频
     */
    private void defaultSelectVideo4Show(){
        //default to subscribe at most 3 items

        List<MScreen.ScreenWindow> screens = mscreen.getPublishedScreens();
        List<MVideo.Camera> cameras = mvideo.getPublishedCameras();
        List<Device> mediaDevices = new LinkedList<>();
        mediaDevices.addAll(screens);
        mediaDevices.addAll(cameras);
        if(!mediaDevices.isEmpty()){
            // Screens come before cameras, and the post-increment check stops after the third
            // item: i is 0, then 1, then 2 when the break fires. subscribeVideo still skips items
            // once no slot is free.
            int i=0;
            for(Device item:mediaDevices){
                Logger.i(TAG,"show item:"+i+",id:"+item.getId());
                subscribeVideo(item);
                if(i++ >=2) break;
            }
        }
    }

    /**
     * returns the index-th view (counting from 0) that currently shows a video
     * @param index
     * @return
     */
    private T3VideoView getValidVideoView(int index){
        // Counts only views that show a video. With the big view and the second and third small
        // views busy, index 0 gives the big view, 1 the second small view, 2 the third small view
        // and 3 null.
        int currIndex = 0;
        for(int i=0;i< mVideoViewList.size();i++){
            T3VideoView item = mVideoViewList.get(i);
            if(item.hasVideo()){
              if(index == currIndex)
                  return item;
              currIndex++;
            }
        }
        return null;
    }

    private void controlVideoViewByVideoCount(int videoCount){
        // 通过前台视频流数来进行视频窗口的布局

        if(mCurrentWindowMode == CallSession.s_mode_1){
            // Mode 1 worked numbers: on a 1080-pixel-wide screen w is 360 and h is 480; with a
            // 1920 screen height, a 200 control bar and a 60 status bar, top2 is 1920-200-480-60 =
            // 1180, so the small windows sit in a row just above the control bar.
            int w = mScreenWidth/3;
            int h = w*4/3;
            int top2 = getIBaseActivity().getScreenHeight()-mControlBarHeight-h-getIBaseActivity().getStatusBarHeight();
            //control layouts (width, height, margins)
            if (videoCount >= 1) {
                RelativeLayout.LayoutParams paramsCall = (RelativeLayout.LayoutParams) mCanBigVideoView.getLayoutParams();

                paramsCall.width = ViewGroup.LayoutParams.MATCH_PARENT;
                paramsCall.height = ViewGroup.LayoutParams.MATCH_PARENT;
                paramsCall.setMargins(0, mTitleBarHeight, 0, 0);

                mCanBigVideoView.setLayoutParams(paramsCall);

            }

            int c = mVideoViewList.size();
            // Starts at 1 because the first shown view is taken as the big one; the shown small
            // windows go left to right at x = 0, 360 and 720 for the width above, stopping at the
            // first missing index.
            for(int i = 1;i<c;i++){
                T3VideoView item =getValidVideoView(i);
                if(item == null) break;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) item.getLayoutParams();
                params.width = w;
                params.height = h;
                Logger.i(TAG,"check top:"+top2+",top2:"+mControlBar.getTop());
                params.setMargins((i-1)*w, top2, 0, 0);
                item.setLayoutParams(params);

            }

        }else if(mCurrentWindowMode == CallSession.s_mode_2){
            int c = mVideoViewList.size();
            int itemWidth = 0;
            int itemHeight = 0;
            int top = 0;
            int statusBarHeight = getIBaseActivity().getStatusBarHeight();

            // Mode 2: a single stream fills the area between the title and control bars, and two
            // or more get half the width and half the height. On a 1080×1920 screen with 60
            // status, 200 control and 120 title bars, items are 540×770; two streams sit side by
            // side at top 385+120 = 505, centred, and a third or fourth goes to the second row at
            // top 770+120 = 890.
            if(videoCount<2){
                itemWidth = mScreenWidth;
                itemHeight = getIBaseActivity().getScreenHeight() - mControlBarHeight-statusBarHeight - mTitleBarHeight;
                top = mTitleBarHeight;
            }else{
                itemWidth = mScreenWidth>>1;
                itemHeight = (getIBaseActivity().getScreenHeight()-statusBarHeight-mControlBarHeight-mTitleBarHeight)>>1;

                if(videoCount == 2 ){
                    top = (itemHeight>>1)+mTitleBarHeight;
                }else{
                    top = mTitleBarHeight;
                }
            }
            for(int i = 0;i<c;i++){
                T3VideoView item =getValidVideoView(i);
                if(item == null) break;
                // Clears any offset hideControlBar put on the small views, so the grid starts at
                // its computed margins.
                if(i>0){
                    item.setTranslationY(0);
                }
                int left = 0;
                if(i>=2){
                    top = itemHeight+mTitleBarHeight;
                }
                 // Odd indices go to the right column and even indices to the left.
                 left = i%2==1?itemWidth:0;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) item.getLayoutParams();
                params.width = itemWidth;
                params.height = itemHeight;
                Logger.i(TAG,"check data,left:"+left+",top:"+top+",i:"+i);
                params.setMargins(left,top,0,0);
                item.setLayoutParams(params);
            }
        }
        //show the views with video and remove the others after the sizes are set
        int size = mVideoViewList.size();

        // After sizing, views without video are hidden and taken out of the root, and views with
        // video are shown and reinserted at their list index when detached; small views are raised
        // again so they stay above the big one.
        for(int i=0;i<size;i++){
            T3VideoView item = mVideoViewList.get(i);
            if(!item.hasVideo()){
                item.setVisibility(View.GONE);
                removeView(item);

            }else{
                item.setVisibility(View.VISIBLE);
                if(item.getId() !=R.id.surfaceIncomingVideo)
                    item.setZOrderOnTop(true);
                addViewIntoRootView(item,i);
            }

        }
    }
    private void addViewIntoRootView(View item,int index){
        // Adds only a detached view, so calling it for a view that is already in the root does
        // nothing.
        if(index>=0){
            if(item.getParent()==null){
                mRootView.addView(item,index);
            }
        }else{
            Logger.w(TAG,"some error");
        }
    }

    public void removeView(View item) {
        if(item!=null && item.getParent()!=null){
            mRootView.removeView(item);
        }
    }

    private void unsubscribeVideo(Device device) {
        // Screens and cameras are unsubscribed through their own modules; in both cases the slot
        // showing the id is freed.
        if(device instanceof  MScreen.ScreenWindow)
            mscreen.unsubscribe(device.getId());
        else
            mvideo.unsubscribe(device.getId());
        detachRender(device.getId());
	}

    private void detachRender(String id){
        // Does nothing when no slot shows the id. When the big view loses its stream, the last
        // busy slot in list order is moved into it, so the big view stays filled while any stream
        // is shown.
        T3VideoView videoView = getRenderByVideoId(id);
        if(videoView!=null){
            detachVideoView(videoView);
            if(videoView == mCanBigVideoView){
                // get a view that still shows a video and move it to the big view
                T3VideoView newVideoView = getBusyVideoViewExceptForBigView();
                if(newVideoView!=null)
                    switchVideoRender(newVideoView);
            }
        }
    }

    private T3VideoView getBusyVideoViewExceptForBigView(){
        // Scans from the last slot backwards; it is called after the big view was cleared, so it
        // returns a small view or null.
        for(int i =mVideoViewList.size()-1;i>=0;i--){
            if(i == -1) return null;
            T3VideoView videoView = mVideoViewList.get(i);
            if(videoView.hasVideo()) return videoView;
        }
        return null;
    }

    /**
     * Returns the first slot whose video id equals the given one; empty slots are skipped, so a
     * null id finds nothing.
     */
    private T3VideoView getRenderByVideoId(String videoId){
        T3VideoView ret = null;
        for(int i=0;i<mVideoViewList.size();i++){
            T3VideoView item = mVideoViewList.get(i);
            if(item.hasVideo()&& item.getVideoId().equals(videoId)){
                ret = item;
                break;
            }
        }
       return ret;
    }

    private void detachVideoView(T3VideoView itemView){
        if(!itemView.hasVideo()) return;
        // The render is detached before the slot's id is cleared, because the session bookkeeping
        // below reads that id and its owner name; each detach reruns the layout for the new count.
        mvideo.detachRender(itemView.getRender());
        CallSession session = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if(session != null){
            String id = itemView.getVideoId();
            session.removeSubscribedVideoId(id);
            session.setUserOutputVideo(mvideo.getOwnerName(id),false);
        }else{
            Logger.w(TAG,"empty call need check code");
        }
        itemView.getRender().setCallbacks(null);
        itemView.setVideo(null,null);
        int count = getUsedRenderCount();
        controlVideoViewByVideoCount(count);
    }

    private void switchVideoRender(T3VideoView tapped) {
        if(tapped == null){
            Logger.w(TAG,"item is null");
            return;
        }
        // Both ids are read before detaching, because detachVideoView clears a view's id. If the
        // big view was empty, bigVideoId is null and the second attachRender returns early. The tapped
        // stream then moves into the big view and its old view stays empty.
        String tappedVideoId = tapped.videoId;
        String bigVideoId = mCanBigVideoView.videoId;
        detachVideoView(tapped);
        detachVideoView(mCanBigVideoView);
        attachRender(mCanBigVideoView,tappedVideoId);
        attachRender(tapped,bigVideoId);
	}


    private void attachRender(String videoId){
        // A stream already shown in a slot is ignored, so duplicate subscribe results do not fill
        // two slots. The bitrate is set before the free slot is checked; the overload below
        // returns when no slot is free.
        HashMap<String,T3VideoView> infos = getUsedRender();
        if(infos.containsKey(videoId)){
            Logger.w(TAG,"had in render list so ignore it");
            return;
        }
        T3VideoView itemView = getFreeRender();
        mvideo.setVideoBitrate(videoId,800000,1200000);

        attachRender(itemView,videoId);
    }

    private void attachRender(T3VideoView itemView,String videoId){
        // Precondition: mvideo is set. The slot is labelled with the owner's display name, or an
        // empty label when the user is unknown; the stream is then attached, the layout is redone,
        // and the session records the id under the owner as outputting video.
        if(itemView ==null || TextUtils.isEmpty(videoId)){
            Logger.w(TAG,"has no free render or empty video id:"+videoId);
            return;
        }

        Logger.i(TAG,"has free render:"+itemView+",video id:"+videoId);
        VideoRenderer render = itemView.getRender();
        String name = mvideo.getOwnerName(videoId);
        User user = UserManager.getInstance().getUserInfoByName(name);
        itemView.setVideo(videoId,user!=null?user.getDisplayName():"");
        mvideo.attachRender(videoId,render);

        int count = getUsedRenderCount();
        controlVideoViewByVideoCount(count);
        CallSession session = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if(session == null){
            Logger.w(TAG,"empty call need check code");
        }else{
            session.addSubscribedVideoId(videoId,name);
            session.setUserOutputVideo(name,true);
        }
    }

    private HashMap<String,T3VideoView> getUsedRender(){
        // Maps each video id to the slot showing it; only slots with video are included.
        HashMap<String,T3VideoView> resultRenderList = new HashMap<>();

        for(int i = 0;i<mVideoViewList.size();i++){
            T3VideoView item = mVideoViewList.get(i);
            if(item.hasVideo()){
                resultRenderList.put(item.getVideoId(),item);
            }
        }
        return resultRenderList;
    }

    private short getUsedRenderCount(){
        // Counts the slots with video: from 0 to 4 with the four slots set up in initView.
        short count = 0;
        for(int i = 0;i<mVideoViewList.size();i++){
            T3VideoView item = mVideoViewList.get(i);
            count += item.hasVideo()?1:0;
        }
        return count;
    }

    private void refreshUI(){
        CallSession call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        // The connected layout needs both a started conference and media that are set up; an
        // invited call shows the callees and the hint with the controls hidden, and any other
        // state only hides the controls.
        if (mvideo!=null&&call != null && call.getStatus() == CallSession.s_started_conf) { //connected to the current call
            mVideoCallees.setVisibility(View.GONE);
            mInviteHintTxt.setVisibility(View.GONE);
            findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
            mTitleView.setVisibility(View.VISIBLE);
            mHandsfreeView.setVisibility(View.VISIBLE);
            mMuteView.setVisibility(View.VISIBLE);
            mVideoCameraView.setVisibility(View.VISIBLE);
            mTimerView.setVisibility(View.VISIBLE);
            mAccept.setVisibility(View.GONE);
            refreshViewAfterConnected();
        }else if (call != null && call.getStatus() == CallSession.s_invited) {
            mVideoCallees.setVisibility(View.VISIBLE);
            mInviteHintTxt.setVisibility(View.VISIBLE);
            findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
            mTitleView.setVisibility(View.VISIBLE);
            mHandsfreeView.setVisibility(View.GONE);
            mMuteView.setVisibility(View.GONE);
            mVideoCameraView.setVisibility(View.GONE);
            mTimerView.setVisibility(View.GONE);
            mColapsoView.setVisibility(View.GONE);
            mAccept.setVisibility(View.GONE);
        }else{
            mVideoCameraView.setVisibility(View.GONE);
            mHandsfreeView.setVisibility(View.GONE);
            mMuteView.setVisibility(View.GONE);
            mColapsoView.setVisibility(View.GONE);
            mTimerView.setVisibility(View.GONE);
        }
    }
	private void refreshViewAfterConnected() {
        // Hides the pre-call views, cancels the invite timeout, binds the timer text and shows the
        // control bar, which then schedules its own hide.
        mTitleView.setVisibility(View.VISIBLE);
        mRecyclerAudioMember.setVisibility(View.GONE);
        cancelInviteTimeoutTask();
        findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
        mInviteHintTxt.setVisibility(View.GONE);
        mVideoCallees.setVisibility(View.GONE);
        mColapsoView.setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.avatar_nick_layout)).setVisibility(View.GONE);

        refreshHandsfreeView();

        mTimerTxt.setVisibility(View.VISIBLE);
        VoIpManager.getInstance().registerTimerTxt(mTimerTxt);
        // A restored screen does not call startTimer, so only the first connected display starts
        // it.
        if(!PURPOSE_FOR_RESTORE.equals(mPurpose)){
            VoIpManager.getInstance().startTimer();
        }
        displayControlBar();
	}


    private void handleAcceptBtnInvisible(){
        mAccept.setVisibility(View.GONE);
    }


    public void hangupCall(View view) {
		// hangup call

        forceStopSipSession();
    }

    private boolean checkClick(){
        // Accepts at most one click per second, and a rejected click does not move the window. For
        // clicks at 0 ms, 500 ms and 1200 ms, the first and third pass and the second is dropped.
        boolean ret = true;
        if(System.currentTimeMillis()-mClickTime<1000){
            ret = false;
        }else{
            mClickTime = System.currentTimeMillis();
        }
        return ret;
    }

    @Override
    public void finish(){
        // The big view's id is read before detachAll clears the slots, then handed to the floating
        // window so it can keep showing that stream.
        String bigVideoId = mCanBigVideoView!=null?mCanBigVideoView.getVideoId():null;
        super.finish();
        // overridePendingTransition(0,0) right after super.finish turns off the closing animation.
        overridePendingTransition(0,0);
        detachAll();
        // Without overlay permission on Android 6 and later, a toast is posted; the floating
        // window is still requested afterwards.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && !Settings.canDrawOverlays(getIBaseActivity().getActivity())){
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.permission_deny_float_window));
        }
        VoIpManager.getInstance().displayThreeTeeCallFloatWindow(bigVideoId);
    }

    private void detachAll(){
        CallSession session = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if(session!=null && mvideo!=null){
            // Each id recorded in the session is detached from its slot; detachRender skips ids
            // that no slot shows.
            List<String> list = session.getSubscribedIdList();
            for(String item:list){
                Logger.i(TAG,"is self:"+mvideo.isSelfDevice(item)+","+item);
                detachRender(item);
            }
        }
    }

    private void forceStopSipSession() {
        // Leaving the room, clearing the current call and stopping the ringtone and timer run on
        // an IO thread; the activity finishes on the main thread on completion or on error.
        Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(ObservableEmitter<Void> e)  {
                VoIpManager.getInstance().leaveThreeTeeRoom();
                VoIpManager.getInstance().setThreeTeeCall(null);
                VoIpManager.getInstance().stopRingtone(ThreeTeeCallActivity.this.getIBaseActivity());
                VoIpManager.getInstance().stopTimer();
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<Void>() {
            @Override
            public void onNext(Void aVoid) {
                finish();
            }

            @Override
            public void onError(Throwable e) {
                finish();
            }

            @Override
            public void onComplete() {
                finish();
            }
        });
    }

    private void startInviteTimeout(){
        // Cancels any running timeout first, and the observer is created only while the field is
        // null. When INVITE_TIMEOUT seconds pass, the timeout is reported to VoIpManager and the
        // screen finishes on the main thread.
        cancelInviteTimeoutTask();
        if(mConferenceInviteTimeOutSub==null) {
            mConferenceInviteTimeOutSub = new BaseObserver<Long>() {
                @Override
                public void onNext(Long aLong) {
                        VoIpManager.getInstance().handleThreeTeeInviteTimeout(null);
                    finish();
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            };
            Observable.timer(SipCall.INVITE_TIMEOUT,TimeUnit.SECONDS, Schedulers.io()).observeOn
                    (AndroidSchedulers.mainThread()).subscribe(mConferenceInviteTimeOutSub);
        }

    }
	public void acceptCall(View view) {
        // Debounced. The invite timeout is cancelled and the media are set up before accepting,
        // because handleJoinSuccess needs maudio and mvideo. A non-zero join code is only logged,
        // and the accept button is hidden at once in every case.
        if(!checkClick()) return;
		// accept the call after user checked
        cancelInviteTimeoutTask();
        initMVideo();
        VoIpManager.getInstance().acceptThreeTeeCall(code -> {
            if(code!=0){
                Log.w(TAG,"join result="+code);
                return;
            }
            handleJoinSuccess();
        },null);
        handleAcceptBtnInvisible();
	}

    public void muteClick(View view){
        // Toggles mute and redraws from the state read back after the toggle; precondition:
        // initMVideo has run.
        if(maudio.ismuteMicrophone()){
            maudio.unmuteMicrophone();
        }else{
            maudio.muteMicrophone();
        }
        refreshMuteView(maudio.ismuteMicrophone());
    }

    private void refreshMuteView(boolean selected){
        TextView textView = (TextView) findViewById(R.id.mute_txt);
        ImageView btn = (ImageView) findViewById(R.id.mute_btn);
        int color = R.color.white;
        // Selected means muted, drawn in the main green colour with the selected icon; otherwise
        // the text is white and the icon plain.
        if(selected){
            color = R.color.main_green;
            btn.setImageResource(R.drawable.ic_voip_mute_selected);
        }else{
            btn.setImageResource(R.drawable.ic_voip_mute_unselect);
        }
        AKeyChatUtils.setTextColor(textView,color);
    }

    public void videoCameraOnOffSwitch(View view){
        if(!checkClick()) return;
        openCloseLocalCamera();
    }

    private void refreshVideoCameraView(boolean selected){
        TextView textView = (TextView) findViewById(R.id.voip_camera_txt);
        ImageView btn = (ImageView) findViewById(R.id.voip_camera_btn);
        int color = R.color.white;
        // While the camera is on, the root background becomes black; turning the camera off
        // changes only the button.
        if(selected){
            color = R.color.main_green;
            btn.setImageResource(R.drawable.ic_voip_video_selected);

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                mRootView.setBackgroundColor(getColor(R.color.black));
            }else{
                mRootView.setBackgroundColor(getResources().getColor(R.color.black));
            }

        }else{
            btn.setImageResource(R.drawable.ic_voip_video_unselect);
        }
        AKeyChatUtils.setTextColor(textView,color);
    }

    public void handsfreeViewClick(View view) {
        if (!checkClick()) return;

        // Toggles between speaker and receiver, then redraws from the state read back from the
        // audio module.
        if (maudio.isHandFree()) {
            maudio.setHandFree(false);//will let the phone receiver
        } else {
            maudio.setHandFree(true);
        }
        refreshHandsfreeView();


    }

    private void refreshHandsfreeView(){
        TextView textView = (TextView) findViewById(R.id.handsfree_txt);
        ImageView btn = (ImageView) findViewById(R.id.handsfree_btn);
        boolean handFree = maudio.isHandFree();
        int color = R.color.white;
        if(handFree){
            color = R.color.main_green;
            btn.setImageResource(R.drawable.voip_handsfree_icon_selected);
        }else{
            btn.setImageResource(R.drawable.voip_handsfree_icon_unselect);
        }
        AKeyChatUtils.setTextColor(textView,color);
    }

    public void colapsoClick(View view){
        // The floating window permission is checked before the debounce, so a missing permission
        // shows the hint on every tap; otherwise finish hands the call to the floating window.
        if(!getIBaseActivity().ownFloatWindowPermission()){
            getIBaseActivity().showFloatWindowLimitHint(null);
            return;
        }
        if(!checkClick()) return;
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back is consumed and replaced by a simulated tap on the collapse view instead of the
        // default back handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            mColapsoView.performClick();
            ret =  true;
        }else{
            ret =  super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void cancelInviteTimeoutTask(){
        // Repeated calls do nothing once the observer is disposed or when it was never created.
        if(mConferenceInviteTimeOutSub!= null && !mConferenceInviteTimeOutSub.isDisposed()){
            mConferenceInviteTimeOutSub.dispose();
        }
    }

    public void onEventMainThread(final AKSipCallEvent event){
        // For types 1 to 3, events about another room are ignored; types 5 to 7 only show a toast
        // and finish, and other types do nothing. The caller's display name fills the toasts,
        // which are skipped when the name is empty or when the local user is the caller.
        CallSession call = VoIpManager.getInstance().getCurrentThreeTeeCall();

        User caller = null;
        String callerName = null;
        if(call!=null)
            caller  = UserManager.getInstance().getUserInfoByName(call.getCaller());
        if(caller!=null){
           callerName = caller.getDisplayNickName();
        }

        switch (event.getType()) {
            case 1:
                if (call == null || !call.getRoomId().equals(event.callId)) {
                    Logger.w(TAG,"a not current call,cur id:"+(call == null ? null : call.getRoomId())+",other id:"+event.callId);
                    return;
                }
                // For type 1, value is the requested microphone state, with true meaning audio
                // allowed. The mute view is tapped only when the current mute flag equals value:
                // value true while muted unmutes, and value false while unmuted mutes.
                boolean diff = maudio != null && event.value == maudio.ismuteMicrophone();
                Logger.i(TAG,"check-audio:"+event.value+","+(maudio == null ? null : maudio.ismuteMicrophone())+",==:"+diff);
                if(maudio!=null && diff){
                    mMuteView.performClick();
                    if(call.isCaller()){
                        Logger.w(TAG,"i'm caller ignore a toast");
                    }else{
                        String tmp = !event.value?String.format(getString(R.string.x_voip_audio_ctrl_hint), callerName)
                                :String.format(getString(R.string.x_voip_audio_resume_ctrl_hint),callerName);
                        if(!TextUtils.isEmpty(callerName)){
                            getIBaseActivity().showToast(tmp);
                        }
                    }

                }
                break;
            case 2:
                Logger.i(TAG,"check-video:"+event.value+","+(mvideo == null ? null : mvideo.ispublishedLocalCamera())+",==:"+(mvideo != null && event.value == mvideo.ispublishedLocalCamera()));
                if (call == null || !call.getRoomId().equals(event.callId)) {
                    Logger.w(TAG,"v not current call,cur id:"+(call == null ? null : call.getRoomId())+",other id:"+event.callId);
                    return;
                }
                // For type 2, value is the requested camera state; the camera view is tapped only
                // when value differs from whether the local camera is published.
                if(mvideo !=null && event.value != mvideo.ispublishedLocalCamera()){
                    mVideoCameraView.performClick();
                    if(call.isCaller()){
                        Logger.w(TAG,"i'm caller ignore v toast");
                    }else{
                        String tmp = event.value?String.format(getString(R.string.x_voip_video_resume_ctrl_hint), callerName)
                                :String.format(getString(R.string.x_voip_video_ctrl_hint),callerName);
                        if(!TextUtils.isEmpty(callerName)){
                            getIBaseActivity().showToast(tmp);
                        }
                    }
                }
                break;
            case 3:
                if (call == null || !call.getRoomId().equals(event.callId)) {
                    Logger.w(TAG,"not current call,cur id:"+(call == null ? null : call.getRoomId())+",other id:"+event.callId);
                    return;
                }
                // Type 3 removes the local user from the conference; the toast goes through
                // EventBus because the screen is finishing.
                forceStopSipSession();
                if(call.isCaller()){
                    Logger.w(TAG,"i'm caller ignore a  toast");
                }else{
                    if(!TextUtils.isEmpty(callerName)){
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(getString(R.string.x_voip_kick_hint),callerName)));
                    }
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
        }
    }


    public void videoViewClick(View view){
        // In mode 2, a tap on a small view swaps it into the big view, and any tap returns to mode
        // 1. The hideControlBar call here runs while still in mode 2 and only logs; the switch
        // back to mode 1 hides the bar at once.
        if(mCurrentWindowMode == CallSession.s_mode_2){
            Logger.w(TAG,"mode 2 do not response for click event");
            // switch data
            if(view!=mCanBigVideoView){
                switchVideoRender((T3VideoView) view);
            }
            hideControlBar(true);
            windowModeSwitch();
           return;
        }
        //check the width
        if(view.getWidth()>(mScreenWidth>>1)){
            if(isControlBarVisible()){
                hideControlBar(false);
            }else {
                displayControlBar();
            }
        }else{
            //it's a small window to switch
            if(!checkClick()) return;
            Logger.i(TAG,"do video click window");

            switchVideoRender((T3VideoView) view);
            hideControlBar(true);
        }
    }
    private void hideControlBar(boolean delay){
        // Each call starts its own timer of 3 or 0 seconds. When it fires, the mode and visibility
        // are checked again, and the bar stays when no stream is shown; hiding shifts the bar and
        // the small views down by the bar height.
        if(isControlBarVisible()&& mCurrentWindowMode!=CallSession.s_mode_2)
        Observable.timer(delay?3:0,TimeUnit.SECONDS,Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
            View view = mControlBar;
            if (view == null) {
                Logger.w(TAG,"illegal view ");
                return;
            }
            if(mCurrentWindowMode == CallSession.s_mode_2 ){
                Logger.w(TAG,"mode 2 do not hide control bar");
                return;
            }
            if(isControlBarVisible()){
                if(getUsedRenderCount() == 0){
                    Logger.w(TAG,"render count is 0 do not hide it");
                }else{
                    view.setVisibility(View.GONE);
                    view.setTranslationY(mControlBarHeight);
                    mVideoView1.setTranslationY(mControlBarHeight);
                    mVideoView2.setTranslationY(mControlBarHeight);
                    mVideoView3.setTranslationY(mControlBarHeight);
                }
            }
        });
        else
            Logger.w(TAG,"is give up hide operation");
    }

    private boolean isControlBarVisible(){
        // Visibility is judged by translation, not by the view's visibility flag: hiding sets the
        // offset to the bar height and showing sets it to 0, so any offset under 10 pixels counts
        // as shown.
        return mControlBar.getTranslationY() < 10;
    }

    private void displayControlBar(){
        // A visible bar is only scheduled to hide in 3 seconds; a hidden bar is moved back,
        // together with the small views in mode 1, and then also scheduled to hide.
        if(isControlBarVisible()){
            hideControlBar(true);
            return;
        }
        View view = mControlBar;
        if(view == null){
            Logger.w(TAG,"empty view");
            return;
        }
        float y = view.getY();
        int h = getIBaseActivity().getScreenHeight();
        boolean visible = isControlBarVisible();
        Logger.i(TAG,"before display control bar check y:"+y+",screen-h:"+h+",is visible:"+visible);
        if(!visible){
            if(mCurrentWindowMode == CallSession.s_mode_1){
                view.setTranslationY(0);
                view.setVisibility(View.VISIBLE);
                mVideoView1.setTranslationY(0);
                mVideoView2.setTranslationY(0);
                mVideoView3.setTranslationY(0);
            }else{
                view.setTranslationY(0);
                mControlBar.setVisibility(View.VISIBLE);
            }
        }
        hideControlBar(true);
    }

    private void windowModeSwitch(){
        // Does nothing while no stream is shown. The new mode is stored in the session so
        // initMVideo can restore it, and the layout is rerun for the current count.
        int count = getUsedRenderCount();
        if(count == 0){
            Logger.w(TAG,"that's funny");
            return;
        }

        if(mCurrentWindowMode == CallSession.s_mode_1){
            mCurrentWindowMode = CallSession.s_mode_2;
            mWindowSwitch.setVisibility(View.GONE);
            displayControlBar();
            mCanBigVideoView.displayNick();
        }else if(mCurrentWindowMode == CallSession.s_mode_2){
            mCurrentWindowMode = CallSession.s_mode_1;
            mCanBigVideoView.hideNick();
            mWindowSwitch.setVisibility(View.VISIBLE);
            hideControlBar(false);
        }
        CallSession call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if(call!=null){
            call.setWindowMode(mCurrentWindowMode);
        }
        controlVideoViewByVideoCount(count);
    }

    private void popupWindow(){
        CallSession session  = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if(session == null){
            Logger.w(TAG,"current call is null");
            return;
        }
        // The popup is kept by the base activity and built once, so its click handlers keep the
        // session read on the first build. Invite and video management are offered only to the
        // caller; every member can open the subscribe picker, whose result arrives in
        // onActivityResult under 0x1c.
        PopupWindow  popup = getIBaseActivity().getPopupWindow();
        if (popup == null) {
            int height = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();
            View inflate = getLayoutInflater().inflate(R.layout.video_conf_popup_layout, null);
            //新建一个popupwindow
            popup = new PopupWindow(inflate, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
            getIBaseActivity().initPopup(inflate, popup);
            popup.setTouchable(true);
            popup.setOutsideTouchable(true);
            popup.setBackgroundDrawable(new BitmapDrawable(getResources()));
            View inviteView = inflate.findViewById(R.id.tv_invite);
            inflate.findViewById(R.id.pop_parent).setOnClickListener(v -> getIBaseActivity().dismissPopup());
            View videoManage = inflate.findViewById(R.id.tv_video_manage);
            if(session.isCaller()) {
                inviteView.setOnClickListener(v -> {
                    AKeyChatUtils.startVoIPInviteActivity(this, session.getSimpleName());
                    getIBaseActivity().dismissPopup();
                });

                videoManage.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    Intent intent = new Intent(ThreeTeeCallActivity.this,SipReferenceManageActivity.class);
                    startActivity(intent);
                });
            } else{
                inviteView.setVisibility(View.GONE);
                videoManage.setVisibility(View.GONE);
            }
            View subscribe = inflate.findViewById(R.id.tv_subscribe);
            inflate.setOnClickListener(v -> getIBaseActivity().dismissPopup());

                subscribe.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    startActivityForResult(new Intent(ThreeTeeCallActivity.this, VideoSubscribeActivity.class), 0x1c);

                });
        }

        popup.setAnimationStyle(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int height = mVideoManageBtn.getHeight();
            getIBaseActivity().getPopupView().setPadding(0, height, 0, 0);//这样铺满全屏，点击外部会消失
        }
        popup.showAsDropDown(mVideoManageBtn, 0, 0);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with request code 0x1c is handled; it carries the selected user names
        // under names_key.
        if(resultCode != Activity.RESULT_OK) return;
        switch (requestCode){
            case 0x1c:
                ArrayList<String> names_key = data.getStringArrayListExtra("names_key");
                handleSelectedVideoList(names_key);
                break;
        }
    }

    private void handleSelectedVideoList(ArrayList<String> selectedNames) {
        if(mvideo == null){
            Logger.w(TAG,"mvideo is null");
            return ;
        }
        CallSession call  = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if(call == null){
            Logger.w(TAG,"call is null do not handle it");
            return;
        }
        ArrayList<String> alreadySubscribedOnes = new ArrayList<>();
        ArrayList<String> needSubscribe = new ArrayList<>();
        HashMap<String,String> map = new HashMap<>();
        // Maps owner name to camera id; shared screens are not included, and when one owner has
        // several cameras the last one listed is kept.
        List<cn.tee3.avd.MVideo.Camera> cameras = mvideo.getPublishedCameras();
        for(MVideo.Camera camera:  cameras){
            map.put(mvideo.getOwnerName(camera.getId()),camera.getId());
        }

        for(int i=0;i<selectedNames.size();i++){
            String item  = selectedNames.get(i);
            if(call.isSubscribedByName(item)){
                alreadySubscribedOnes.add(map.get(item));
            }else{
                needSubscribe.add(map.get(item));
            }
        }

        // free the views that show videos not selected any more, then fill them with the newly selected ones
        ArrayList<T3VideoView> itemViewList = getDeprecatedVideoView(alreadySubscribedOnes);

        // Example: the big view shows X and the first small view shows Y. Selecting the owners of
        // X and of a new stream Z keeps X and frees Y's slot, and Z is then attached into that
        // slot, because the freed slots are filled in order.
        for(T3VideoView item:itemViewList){
            if(!TextUtils.isEmpty(item.getVideoId())){
                detachRender(item.getVideoId());
            }
        }
        if(needSubscribe.size() == 0){
            Logger.w(TAG,"all repeat ignore");
            return;
        }
        int len = itemViewList.size();

        // New streams fill the slots in the order getDeprecatedVideoView returned them; when there
        // are more new streams than slots, the rest are dropped.
        for(int i=0;i<needSubscribe.size();i++){
            if(i >= len) {
                Logger.w(TAG,"illegal sub count");
                return;
            }
            T3VideoView itemView = itemViewList.get(i);
            attachRender(itemView,needSubscribe.get(i));
        }
    }

    public ArrayList<T3VideoView> getDeprecatedVideoView(ArrayList<String> excluded){
        // Returns, in the order big, first, second, third, the slots whose current video id is not
        // in the given list.
        ArrayList<T3VideoView> itemViewList = new ArrayList<>();
        if(!excluded.contains(mCanBigVideoView.getVideoId())){
            itemViewList.add(mCanBigVideoView);
        }

        if(!excluded.contains(mVideoView1.getVideoId())){
            itemViewList.add(mVideoView1);
        }
        if(!excluded.contains(mVideoView2.getVideoId())){
            itemViewList.add(mVideoView2);
        }

        if(!excluded.contains(mVideoView3.getVideoId())){
            itemViewList.add(mVideoView3);
        }
        return itemViewList;
    }
}
