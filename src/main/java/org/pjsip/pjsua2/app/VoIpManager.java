package org.pjsip.pjsua2.app;

import ak.application.AKApplication;
import ak.codec.Base64Codec;
import ak.crypto.Md5Util;
import ak.event.ChatMessageEvent;
import ak.event.ToastEvents;
import app.net.MucMembersApi;
import app.im.AppContext;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IQException;
import app.im.module.User;
import app.im.module.ServerConfig;
import app.im.module.CallSession;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import ak.im.ui.activity.IBaseActivity;
import app.utils.AKeyChatUtils;
import app.utils.ConvertUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.HttpUrlTools;
import app.utils.Logger;
import app.utils.StringUtils2;
import app.utils.ScreenUtils;
import ak.rx.BaseObserver;
import app.smack.MucMembersRequestIq;
import app.smack.McuInviteIq;
import app.smack.VoipInviteIq;
import app.smack.VoipReadyIq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tee3.avd.AVDEngine;
import cn.tee3.avd.MUserManager;
import cn.tee3.avd.MVideo;
import cn.tee3.avd.Room;
import cn.tee3.avd.RoomInfo;
import cn.tee3.avd.VideoRenderer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.EntityBareJid;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountMediaConfig;
import org.pjsip.pjsua2.AccountRegConfig;
import org.pjsip.pjsua2.AccountVideoConfig;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.MediaFormatVideo;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.VidCodecParam;
import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pj_turn_tp_type;
import org.pjsip.pjsua2.pjmedia_srtp_use;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_stun_use;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Process-wide singleton reached through getInstance; the constructor does nothing, so all native
 * and platform setup happens in init, which callers must run before placing or answering calls.
 */
public class VoIpManager {
	private static String TAG = "VoIpManager";
	/**
	 * The endpoint is shared by the whole process. It is built when the class loads, and init
	 * builds it again when deinit has set it to null.
	 */
	public static Endpoint ep = null;
	static {
		// A failure to load openh264 is only printed, so the class still loads without that codec
		// library; a failure loading pjsua2 below is not caught and makes class initialisation
		// fail.
		try {
			System.loadLibrary("openh264");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		System.loadLibrary("pjsua2");
		Logger.i(TAG, "pjsua2 library load success");
		ep = new Endpoint();
		Logger.i(TAG, "phrase 1 over");
	}
	
	/**
	 * Vibration timing in milliseconds: 0 delay, 1000 on, 1000 off. startRingtone passes repeat
	 * index 0, so the pattern loops from its start until stopRingtone cancels it.
	 */
	private static final long[] VIBRATOR_PATTERN = new long[] { 0, 1000, 1000 };
	/**
	 * Holds the AVD conference session. It is created on the first setThreeTeeCall, so
	 * getCurrentThreeTeeCall returns null until a session has been set once.
	 */
	private AtomicReference<CallSession> mThreeCall;
	/**
	 * The single active SIP call. A non-null value means the device is busy: incoming calls are
	 * refused and new outgoing calls are not placed while it is set.
	 */
	private AtomicReference<SipCall> mCurrentCall = new AtomicReference<>();
	/**
	 * Becomes true only in the AVD engine's successful onInitResult; it gates
	 * launch3TeeVideoConference and the handling of pending video MCU pushes on the "three"
	 * provider.
	 */
	private boolean isThreeTeeInitSuccess;
	// subject used for conference calls
	public String mCurrentSub;
	/**
	 * Each account that addAcc creates without an exception is appended here; nothing in this
	 * class removes entries, not even deinit.
	 */
	public ArrayList<SipAccount> accList = new ArrayList<SipAccount>();
	/** isRegisterSuccess tells if account is registered or not.
	 */
	private boolean isRegisterSuccess;
	/**
	 * Static so that it outlives deinit; init installs it only once. Each of its callbacks
	 * forwards SIP events into handleMessage or posts UI events.
	 */
	public static SipCallObserver observer;
	/**
	 * Guards init against running twice. It is set true at the end of init even when the main
	 * account could not be added, and reset to false by deinit.
	 */
	private AtomicReference<Boolean> isInit = new AtomicReference<>(false);
	private AccountConfig mAccountCfg;
	private AccountConfig mMcuAccountCfg;
	private EpConfig epConfig = new EpConfig();
	private SipAccount mAccount;
	private SipAccount mMcuAccount;
	private SipLogWriter logWriter;
	/**
	 * Starts at 6 but init lowers it to 1 before applying it to both the log writer and the
	 * console.
	 */
	private int LOG_LEVEL = 6;

	/**
	 * Transport parameter appended to the non-TLS registrar, identity and callee URIs, e.g.
	 * ";transport=tcp".
	 */
	String protocol = "tcp";
	/**
	 * True while the SIP overlay is attached to the window manager; hideCallFloatWindow removes
	 * the view only when this is set.
	 */
	private boolean isAddFloat = false;
	private boolean isAddThreeTeeFloat = false;
	private AudioManager mAudioManager;
    private Context mContext;
    private MediaPlayer mRingTone;
    private Uri mRingtoneUri;
    private Vibrator mVibrator;
	/**
	 * Static flag that other code sets and reads through the static accessors; this class does
	 * nothing else with it.
	 */
	private static AtomicReference<Boolean> isWantLogout = new AtomicReference<>(false);

    public SipAccount getmAccount() {
		return mAccount;
	}
	public SipAccount getmMcuAccount() {
		return mMcuAccount;
	}


	private VoIpManager() {
	}

	/**
	 * Lock-free lazy singleton. Each pass reads the reference and, if it is empty, tries to
	 * publish a fresh instance with compareAndSet. A thread that loses the race logs and loops,
	 * then returns the winner's instance, so only one instance is ever published.
	 */
	public static VoIpManager getInstance() {
		for (; ;) {
			VoIpManager voIpManager = VoIpManager.sSingleton.get();
			if (voIpManager != null) {
				return voIpManager;
			}
			if (sSingleton.compareAndSet(null, new VoIpManager())) {
				break;
			} else {
				Logger.w(TAG, "get instance failed get it again");
			}
		}
		return VoIpManager.sSingleton.get();
	}

	/**
	 * Backing reference for getInstance; compareAndSet on it decides which constructed instance
	 * wins.
	 */
	private static AtomicReference<VoIpManager> sSingleton = new AtomicReference<>();

	/**
	 * 
	 * @param context
	 */
	public void init(Context context) {

		// The steps run in a fixed order: libCreate, log and STUN configuration, libInit, the UDP,
		// TCP and optional TLS transports, libStart, and then the accounts. A failure in
		// libCreate, libInit or libStart returns early with isInit still false, so a later init
		// retries from the start. A repeat call after success only replays a parked MCU push.
		Logger.i(TAG, "start init pjsip:2.6:" + AKApplication.getAppVersionCode());
		if (this.isInit.get()) {
			Logger.w(TAG, "had init do not init again");
			checkMCUPush();
			return;
		}
		mContext = context;
		// The default ringtone URI and the audio and vibrator services are captured once here;
		// startRingtone and stopRingtone depend on them being set.
		mRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		LOG_LEVEL = 1;
		mContext = context;
		if (observer == null) {
			observer = new SipCallObserver() {

				// Incoming INVITE hook. The call counts as busy if either a SIP call or an AVD
				// session exists; a busy call is answered 486 Busy Here and dropped without a call
				// log. Only a free line reaches handleMessage.
				@Override
				public void notifyIncomingCall(SipCall call) {
					Logger.i(TAG, "notify incoming call");
					CallSession voIpSession = getCurrentThreeTeeCall();
					SipCall currentCall = getmCurrentCall();
					boolean isBusy = false;
					if (currentCall != null) {
						isBusy = true;
					} else {
						if (voIpSession != null) {
							isBusy = true;
						}
					}
					if (isBusy) {
						CallOpParam prm = new CallOpParam();
						prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
						try {
							call.hangup(prm);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						return;
					}
					handleMessage(SipCall.INCOMING_CALL, call, null, null);
				}

				@Override
				public void notifyRegState(pjsip_status_code code, String reason, int expiration) {
					Logger.i(TAG, "notify reg state:" + code + ",reason:" + reason + ",expiration:" + expiration);
					String statusText = "";
					if (expiration == 0) {
						statusText = statusText + "Unregistration";
					} else {
						statusText = statusText + "Registration";
					}
					if (code.swigValue() / 100 == 2) {
						statusText = statusText + " successful";
					} else {
						statusText = statusText + " failed: " + reason;
					}
					handleMessage(SipCall.REG_STATE, statusText, code, reason);
				}

				// Only state changes of the current call get through: a null call, no current
				// call, or a different call id drops the event, as does a failure in getInfo.
				@Override
				public void notifyCallState(SipCall call) {
					SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
					if (call == null || currentCall == null) {
						Logger.w(TAG, "null call,current call:" + currentCall + ",call:" + call);
						return;
					}
					Logger.i(TAG, "notify call state");
					if (call.getId() != currentCall.getId()) {
						Logger.w(TAG, "different call id");
						return;
					}
					CallInfo ci = null;
					try {
						ci = call.getInfo();
						Logger.i(TAG, "notify call state,state:" + ci.getStateText());
					} catch (Exception ex) {
						Logger.w(TAG, "get info failed");
						ex.printStackTrace();
						return;
					}
					handleMessage(SipCall.CALL_STATE, ci, null, null);
				}

				// For a conference, CallActivity is reopened with "update_state" and the call's
				// akeyCallId, which startCallActivity stores under the "callId" extra. For a
				// one-to-one call, event 11 is posted instead.
				@Override
				public void notifyCallMediaState(SipCall call, int tag) {
					Logger.i(TAG, "notify call media state:" + tag);
					if (call != null && call.isConference) {
						startCallActivity(call.getCallUsername(), getmCurrentCall().akeyCallId, "update_state",-1);
					} else if (call != null) {
						EventBusUtils.sendEvent(new AKSipCallEvent(11, null, "notify-media-changed"));
					}
				}

				// Instant messages are logged field by field and go no further.
				@Override
				public void notifyInstantMessage(OnInstantMessageParam prm) {
					Logger.i(TAG, "notify instant message");
					Logger.i(TAG, "From     : " + prm.getFromUri());
					Logger.i(TAG, "To       : " + prm.getToUri());
					Logger.i(TAG, "Contact  : " + prm.getContactUri());
					Logger.i(TAG, "Mimetype : " + prm.getContentType());
					Logger.i(TAG, "Body     : " + prm.getMsgBody());
				}
			};
		}

		// ep is null after deinit, so a re-init needs a new native endpoint before libCreate.
		if (ep == null) {
			ep = new Endpoint();
		}
		try {
			ep.libCreate();
		} catch (Exception e) {
			Logger.w(TAG, "lib create failed");
			e.printStackTrace();
			return;
		}

		// Create SIP transport. Error handling sample is shown
		TransportConfig sipTpConfig = new TransportConfig();

		int tcpTransportId = 0;
		int tlsTransportId = 0;
		// Level 1 keeps both the SipLogWriter output and the console output sparse.
		epConfig.getLogConfig().setLevel(LOG_LEVEL);
		epConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);

		LogConfig log_cfg = epConfig.getLogConfig();

		logWriter = new SipLogWriter();
		log_cfg.setWriter(logWriter);
		// Clears the CR and newline bits from the decoration mask so the library does not add line
		// endings to the lines handed to SipLogWriter.
		log_cfg.setDecor(log_cfg.getDecor() &
				~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
				pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));


		ServerConfig server = AppConfigManager.getInstance().getServer();
		// Set ua config
		UaConfig ua_cfg = epConfig.getUaConfig();
		// The SIP User-Agent header carries the device name from Build.DEVICE.
		ua_cfg.setUserAgent(Build.DEVICE);
		StringVector stunServer = new StringVector();
		// The single STUN server comes from the server config and is used for both SIP and media
		// discovery through the accounts' default STUN settings.
		stunServer.add(server.getStunHost());
		ua_cfg.setStunServer(stunServer);


		// tlsPort is an Integer and is unboxed in each "> 0" test below; a positive value switches
		// the main account and one-to-one calls to TLS.
		Integer tlsPort = server.getTlsPort();
		try {
			ep.libInit(epConfig);
		} catch (Exception e) {
			Logger.w(TAG, "lib init failed");
			e.printStackTrace();
			return;
		}

		// Create UDP transport
		try {
			// The UDP transport id is not kept, and a failure here is only printed; the accounts
			// are bound to the TCP or TLS transport instead.
			ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, sipTpConfig);
		} catch (Exception e) {
			System.out.println(e);
		}

		// Add TCP transport.
		try {
			// If TCP creation fails, tcpTransportId keeps its initial 0, and both accounts bind to
			// that id.
			tcpTransportId = ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, sipTpConfig);
		} catch (Exception ex) {
			Logger.w(TAG, "tcp create error");
		}

		// A TLS transport is created only when the server advertises a TLS port; otherwise
		// tlsTransportId stays 0 and is not used.
		if (tlsPort > 0) {
			try {
				tlsTransportId = ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS,sipTpConfig);
			} catch (Exception ex) {
				Logger.w(TAG, "tls create error");
			}
		}
		try {
			ep.libStart();

		} catch (Exception ex) {
			Logger.w(TAG, "lib start failed");
			ex.printStackTrace();
			return;
		}

		try {
			User user = UserManager.getInstance().getUserMe();
			Logger.i(TAG, "init sip,sip host:" + server.getSipHost() + ",mcu host:" + server.getMcuIP());
			// The main account uses ICE and default STUN for both signalling and media, rewrites
			// the Contact header, and leaves the Via header unchanged.
			mAccountCfg = new AccountConfig();
			AccountRegConfig regConfig = new AccountRegConfig();
			mAccountCfg.getNatConfig().setSipStunUse(pjsua_stun_use.PJSUA_STUN_USE_DEFAULT);
			mAccountCfg.getNatConfig().setIceEnabled(true);
			mAccountCfg.getNatConfig().setMediaStunUse(pjsua_stun_use.PJSUA_STUN_USE_DEFAULT);
			mAccountCfg.getNatConfig().setContactRewriteUse(1);
			mAccountCfg.getNatConfig().setViaRewriteUse(0);
			// the account uses the TLS transport when a TLS port is configured
			mAccountCfg.getSipConfig().setTransportId(tlsPort > 0 ? tlsTransportId : tcpTransportId);
			// Account Registration configuration
			regConfig.setRegisterOnAdd(true);




			// With TLS, SRTP is optional and the registrar becomes
			// "sip:host:tlsPort;transport=tls" plus a trailing space. Otherwise, as in the else
			// branch, host h and SIP port 5060 give "sip:h:5060;transport=tcp", and the identity
			// URI carries the same transport.
			if (tlsPort > 0) {
				AccountMediaConfig mediaConfig = new AccountMediaConfig();
				mediaConfig.setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_OPTIONAL);
				mAccountCfg.setMediaConfig(mediaConfig);
				regConfig.setRegistrarUri("sip:" + server.getSipHost() + ":" + server.getTlsPort() + ";transport="
						+ "tls" + " ");

				// set uri_id for register
				mAccountCfg.setIdUri(" <sip:" + user.getPhone() + "@" + server.getSipHost() + ":" + server.getTlsPort()
						+ ">");
			} else {
				regConfig.setRegistrarUri("sip:" + server.getSipHost() + ":" + server.getSipPort() + ";transport="
						+ protocol);
				// set uri_id for register
				mAccountCfg.setIdUri(" <sip:" + user.getPhone() + "@" + server.getSipHost() + ":" + server.getSipPort()
						+ ";transport=" + protocol + ">");
			}

			// A failed registration is retried after 10 seconds, and calls made on this account
			// use a 90-second session timer.
			regConfig.setRetryIntervalSec(10);
			mAccountCfg.getCallConfig().setTimerSessExpiresSec(90);


			Logger.i(TAG, "default reg time:" + regConfig.getTimeoutSec());



			// The registration expiry becomes 600 seconds (5 × 120), replacing the library default
			// logged just above.
			regConfig.setTimeoutSec(5 * 120);
			mAccountCfg.setRegConfig(regConfig);

			AccountVideoConfig videoConf = mAccountCfg.getVideoConfig();
			videoConf.setAutoTransmitOutgoing(true);
			videoConf.setAutoShowIncoming(true);

			// addAcc returns null when account creation throws; the account is then also absent
			// from accList.
			mAccount = addAcc(mAccountCfg);


			// Without the main account, init marks itself done and stops there: codec tuning, the
			// MCU account, the push replay and initAVD are all skipped until deinit and a new
			// init.
			if (mAccount == null) {
				Logger.w(TAG, "add account failed return");
				isInit.compareAndSet(isInit.get(), true);
				return;
			}
			// Every registered video codec gets the same profile: encode 480x640 at 20 fps, decode
			// 720x1280 at 20 fps, and remote fmtp ignored. A failure to apply the profile is
			// printed and the loop moves to the next codec. The decoder fmtp loop only logs.
			CodecInfoVector codecs = ep.videoCodecEnum();
			long vSize = codecs.size();
			for (int i = 0; i < vSize; i++) {
				VidCodecParam videoCodecParam = ep.getVideoCodecParam(codecs.get(i).getCodecId());
				MediaFormatVideo encFmt = videoCodecParam.getEncFmt();
				MediaFormatVideo decFmt = videoCodecParam.getDecFmt();
				encFmt.setWidth(480);
				encFmt.setHeight(640);
				encFmt.setFpsNum(20);
				decFmt.setWidth(720);
				decFmt.setHeight(1280);
				decFmt.setFpsNum(20);
				videoCodecParam.setIgnoreFmtp(true);
				try {
					ep.setVideoCodecParam(codecs.get(i).getCodecId(), videoCodecParam);
				} catch (Exception e) {
					e.printStackTrace();
				}
				long fmtpSize = videoCodecParam.getDecFmtp().size();
				for (int j = 0; j < fmtpSize; j++) {
					String name, val;
					name = videoCodecParam.getDecFmtp().get(j).getName();
					val = videoCodecParam.getDecFmtp().get(j).getVal();
					Logger.w(TAG, "check video params,name:" + name + ",val:" + val);
				}
				Logger.i(TAG, "check codec:" + codecs.get(i).getCodecId());
			}

			{
				// The MCU account's identity is "nick <sip:phone@mcuIp:mcuPort;transport=tcp>". No
				// registration config is given to it, and conference calls dial the MCU directly
				// through it.
				mMcuAccountCfg = new AccountConfig();
				mMcuAccountCfg.setIdUri(user.getDisplayNickName() + " <sip:" + user.getPhone() + "@" + server.getMcuIP() + ":"
						+ server.getMcuPort() + ";transport=tcp>");
				AccountVideoConfig videoConf2 = mMcuAccountCfg.getVideoConfig();
				videoConf2.setAutoTransmitOutgoing(true);
				videoConf2.setAutoShowIncoming(true);
				AccountMediaConfig mediaConfig = new AccountMediaConfig();

				// no srtp for conf
				mediaConfig.setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED);
				// SRTP is disabled for conference media, so the MCU account always negotiates
				// plain RTP.
				mMcuAccountCfg.setMediaConfig(mediaConfig);
				String turnServerHost = server.getTurnServerHost();
				int turnServerPort = server.getTurnServerPort();
				Logger.i(TAG, "check turn server:" + turnServerHost + ":" + turnServerPort);
				// TURN relay over UDP is enabled only when both a non-empty host and a positive
				// port are configured; otherwise only ICE with STUN is used.
				if (!TextUtils.isEmpty(turnServerHost) && turnServerPort > 0) {
					mMcuAccountCfg.getNatConfig().setTurnServer(turnServerHost + ":" + turnServerPort);
					mMcuAccountCfg.getNatConfig().setTurnEnabled(true);
					mMcuAccountCfg.getNatConfig().setTurnConnType(pj_turn_tp_type.PJ_TURN_TP_UDP);
				} else {
					Logger.w(TAG, "we wo't enable turn server");
				}
				mMcuAccountCfg.getNatConfig().setSipStunUse(pjsua_stun_use.PJSUA_STUN_USE_DEFAULT);
				mMcuAccountCfg.getNatConfig().setIceEnabled(true);
				mMcuAccountCfg.getNatConfig().setMediaStunUse(pjsua_stun_use.PJSUA_STUN_USE_DEFAULT);
				// The MCU account always signals over the TCP transport, even when the main
				// account uses TLS.
				mMcuAccountCfg.getSipConfig().setTransportId(tcpTransportId);

				mMcuAccount = addAcc(mMcuAccountCfg);

			}
			// Replays an MCU push that arrived before the accounts existed; checkMCUPush returns
			// at once if nothing is pending.
			checkMCUPush();
		} catch (Exception e) {
			// Any exception during account or codec setup is printed, and init still goes on to
			// mark itself done and start the AVD engine.
			e.printStackTrace();
		}
		isInit.compareAndSet(isInit.get(), true);

		// The AVD engine starts only on paths that reach this point; the early returns above skip
		// it.
		initAVD();
	}

	public SipCall getmCurrentCall() {
		return mCurrentCall.get();
	}

	/**
	 * Routes observer events by status code and returns false only for codes it does not handle.
	 * The literal cases 4 and 0 sit beside the named SipCall constants.
	 */
	private boolean handleMessage(int status, Object obj, pjsip_status_code code, String reason) {
		Logger.i(TAG, "handle one message ,status is:" + status);
		boolean dispatched = true;
		switch (status) {
			case 4:
				// Case 4 re-reads the current call and passes it through notifyCallState, which
				// comes back here as CALL_STATE once the call info can be read.
				SipCall call = getInstance().getmCurrentCall();
				observer.notifyCallState(call);
				break;
			case 0:
				Logger.i(TAG, "status is 0");
				break;
			case SipCall.REG_STATE:
				String regInfo = (String) obj;
				Logger.i(TAG, "register status:" + regInfo);
				dispatched = true;
				int regState = code.swigValue();

				// A 2xx registration marks the line as registered and fires any parked one-to-one
				// push. A 503 ends the current call and posts event 10 for the UI.
				if (regState / 100 == 2) {
					isRegisterSuccess = true;
					checkVoIPPush();
				} else {
					isRegisterSuccess = false;

					if (regState == 503) {
						hangUpSipCall(null);
						EventBusUtils.sendEvent(new AKSipCallEvent(10, null, "network-unreachable"));
					}
				}

				break;
			case SipCall.CALL_STATE:
				// The call-state event is posted before any cleanup, so subscribers still see the
				// current call when it reaches DISCONNECTED.
				AKSipCallEvent event = new AKSipCallEvent(4, null, "call-state");
				CallInfo ci = (CallInfo) obj;
				event.callInfo = ci;
				EventBusUtils.sendEvent(event);
				// On disconnect, a one-to-one call is written to the chat history as a CallLog;
				// conference calls are not logged here. The overlay is then hidden, the ringing
				// stopped and the current call cleared.
				if (ci.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue()) {
					SipCall currentCall = getmCurrentCall();
					if (currentCall == null) {
						Logger.w(TAG, "current call is null");
					} else {
						if (!currentCall.isConference) {
							CallLog callLog = new CallLog(currentCall);
							saveSipCallMessage(callLog);
						}
					}
					hideCallFloatWindow();
					stopRingtone(null);
					setmCurrentCall(null);
				}

				break;
			case SipCall.INCOMING_CALL:
				Logger.i(TAG, "handle incoming call");
				call = (SipCall) obj;
				CallOpParam prm = new CallOpParam();
				// A second busy check at dispatch time: a second call is rejected with 486, and
				// its native object is deleted and not kept.
				if (getInstance().getmCurrentCall() != null) {
					prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
					try {
						Logger.w(TAG, "has a call hangup current in coming call");
						call.hangup(prm);
						setmCurrentCall(null);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					call.delete();
					break;
				}
				// The call becomes current before ringing starts, so later observer events pass
				// the id check in notifyCallState. 180 Ringing is then sent and CallActivity opens
				// with "voip_p2p_incoming", with the local user as callee.
				setmCurrentCall(call);
				startRingtone();
				prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
				try {
					call.answer(prm);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Logger.i(TAG, "start incoming call activity");
				call.setCalleeUsername(AppConfigManager.getInstance().getUsername());
				startCallActivity(call.getCallUsername(), call.getCalleeUsername(), "voip_p2p_incoming",-1);
				break;
			default:
				dispatched = false;
				break;
		}
		return dispatched;
	}

	/**
	 * Creates and registers a native account from cfg. It returns null if create throws, and only
	 * successful accounts are kept in accList.
	 */
	public SipAccount addAcc(AccountConfig cfg) {
		SipAccount acc = new SipAccount(cfg);
		boolean valid = true;
		try {
			acc.create(cfg);
		}catch (Exception e){
			valid=false;
		}
		if(!valid){
			return null;
		}
		accList.add(acc);
		return acc;
	}

	/**
	 * Destroys the library, then deletes the endpoint and nulls ep so the next init builds a new
	 * one. It then resets isInit, stops ringing and the timer, hides the overlay and clears the
	 * current call. accList and the account fields are left as they are.
	 */
	public void deinit() {
		Runtime.getRuntime().gc();
		try {
			ep.libDestroy();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (ep != null) {
			ep.delete();
			ep = null;
		}

		isInit.compareAndSet(isInit.get(), false);
		stopRingtone(null);
		stopTimer();
		hideCallFloatWindow();
		setmCurrentCall(null);
	}

	/**
	 * Dials the MCU as "<sip:callId@mcuIp:mcuPort;transport=tcp>". It returns -1 for null
	 * arguments and 0 on success. If dialling throws, it deletes the call, clears the current call
	 * and returns SipCall.CALL_EXCP.
	 */
	private int makeVideoConferenceCall(SipCall currentCall, CallOpParam prm,
										String username) {
		if (prm == null || currentCall == null || username == null) {
			Logger.w(TAG, "illegal params for make call:" + username);
			return -1;
		}

		try {
			ServerConfig server = AppConfigManager.getInstance().getServer();
			currentCall.makeCall("<sip:" + username + "@" + server.getMcuIP() + ":" + server.getMcuPort() + ";transport=tcp>", prm);
		} catch (Exception ex) {
			Logger.w(TAG, "video conference call excp");
			currentCall.delete();
			ex.printStackTrace();
			setmCurrentCall(null);
			return SipCall.CALL_EXCP;
		}
		Logger.i(TAG, "successful call");
		return 0;
	}

	/**
	 * Dials the callee on the SIP server. For example, user "123" on host h with TLS port 5061
	 * gives "sip:123@h:5061;transport=tls"; without TLS, the SIP port and the protocol field are
	 * used. A failure deletes the call and clears the current call, as in the conference variant.
	 */
	private int makeP2PCall(SipCall currentCall, CallOpParam prm,
							String username) {
		if (prm == null || currentCall == null || username == null) {
			Logger.w(TAG, "illegal params for make call:" + username);
			return -1;
		}
		Logger.i(TAG, "we will call:" + username);
		try {
			ServerConfig server = AppConfigManager.getInstance().getServer();
			Integer tlsPort = server.getTlsPort();
			if (tlsPort > 0) {
				currentCall.makeCall("sip:" + username + "@" + server.getSipHost() + ":" + tlsPort + ";transport=tls", prm);
			} else {
				currentCall.makeCall("sip:" + username + "@" + server.getSipHost() + ":" + server.getSipPort() + ";transport="
						+ protocol, prm);
			}
		} catch (Exception ex) {
			Logger.w(TAG, "p2p call excp");
			currentCall.delete();
			ex.printStackTrace();
			setmCurrentCall(null);
			return SipCall.CALL_EXCP;
		}
		return 0;
	}

	/**
	 * The given call becomes current only when no call is current (compareAndSet from null), so an
	 * existing different call stays in place while this one is dialled. An audio-only conference
	 * sets the video count to 0. The dial result code is discarded.
	 */
	public void makeVideoConferenceCall(String callId, SipCall currentCall,
										boolean isVideo) {
		if (mCurrentCall.get() != currentCall) {
			mCurrentCall.compareAndSet(null, currentCall);
		}
		CallOpParam prm = new CallOpParam(true);
		if (!isVideo) {
			prm.getOpt().setVideoCount(0);
		}
		makeSureCurrentThreadIsRegisteredInPjSip();
		Logger.i(TAG,"start video call");
		makeVideoConferenceCall(currentCall, prm, callId);

	}

	/**
	 * Names shorter than two characters are refused, and nothing is dialled while any call exists.
	 * The new call uses the main account, with the local user as caller and the full calleeName as
	 * callee; only the dialled SIP user drops the first character, e.g. "u123" dials "123".
	 */
	public void makeP2PCall(String calleeName, boolean audioOnly) {
		if (TextUtils.isEmpty(calleeName) || calleeName.length() < 2) {
			Logger.w(TAG, "illegal user name do not call");
			return;
		}
		if (mCurrentCall.get() != null) {
			Logger.w(TAG, "there is a call");
			if (!mCurrentCall.get().getCallUsername().equals(calleeName)) {
				Logger.w(TAG, "not current ,ignore ,maybe need handle it");
			}
			return;
		}
		SipCall currentCall = new SipCall(mAccount, 1);
		currentCall.setCallUsername(AppConfigManager.getInstance().getUsername());
		currentCall.isVideo = !audioOnly;
		currentCall.isConference = false;
		currentCall.setCalleeUsername(calleeName);
		mCurrentCall.compareAndSet(null, currentCall);
		makeSureCurrentThreadIsRegisteredInPjSip();
		CallOpParam prm = new CallOpParam();
		CallSetting setting = new CallSetting();
		// One audio stream, plus one video stream unless the call is audio-only.
		setting.setAudioCount(1);
		if (audioOnly) {
			setting.setVideoCount(0);
		} else {
			setting.setVideoCount(1);
		}
		prm.setOpt(setting);
		Logger.i(TAG, "start p2p call");
		// the first character of the user name is not part of the sip user
		makeP2PCall(currentCall, prm, calleeName.substring(1));
	}

	public void setmCurrentCall(SipCall currentCall) {
		// Clearing the call also hides the SIP overlay. Any change, including installing a new
		// call, stops the timer, which also forgets the registered timer TextViews.
		if (currentCall == null) {
			hideCallFloatWindow();
		}
		stopTimer();
		// compareAndSet against the value just read acts as a plain set unless another thread
		// changes the reference in between, in which case this update is dropped.
		mCurrentCall.compareAndSet(mCurrentCall.get(), currentCall);
	}

	/**
	 * While a call exists, the purposes "voip_restore_call_ui" and "voip_p2p_call" never start a
	 * new screen. If calleeName matches the current peer, the call UI is restored; otherwise a
	 * toast names the peer already in the call. The peer is the callee when the local user placed
	 * the call and the caller otherwise.
	 */
	public void startCallActivity(String callerName, String calleeName, String purpose,int callType) {
		SipCall call = getmCurrentCall();
		if (call != null && ("voip_restore_call_ui".equals(purpose) || "voip_p2p_call".equals(purpose))) {
			if (call.getCallUsername().equals(AppConfigManager.getInstance().getUsername())) {
				if (call.getCalleeUsername().equals(calleeName)) {
					restartCallActivity(call.getCallUsername(), call.getCalleeUsername(), callType);
				} else {
					// Shows the peer's display name if the user record is known, and falls back to
					// the contacts label when it is not.
					User u = UserManager.getInstance().getUserInfoByName(call.getCalleeUsername());
					if (u != null) {
						EventBusUtils.sendEvent(new ToastEvents(String.format(StringUtils2.getStrByResId(R.string.in_a_call_with_x),
								u.getDisplayName())));
					} else {
						EventBusUtils.sendEvent(new ToastEvents(String.format(StringUtils2.getStrByResId(R.string.in_a_call_with_x),
								StringUtils2.getStrByResId(R.string.navi_contacts))));
					}
				}
			} else {
				if (call.getCallUsername().equals(calleeName)) {
					restartCallActivity(call.getCallUsername(), call.getCalleeUsername(), callType);
				} else {
					User u = UserManager.getInstance().getUserInfoByName(call.getCallUsername());
					if (u != null) {
						EventBusUtils.sendEvent(new ToastEvents(String.format(StringUtils2.getStrByResId(R.string.in_a_call_with_x),
								u.getDisplayName())));
					} else {
						EventBusUtils.sendEvent(new ToastEvents(String.format(StringUtils2.getStrByResId(R.string.in_a_call_with_x),
								StringUtils2.getStrByResId(R.string.navi_contacts))));
					}
				}
			}
			Logger.w(TAG, "some reason return:" + purpose);
			return;
		}
		// From here a new CallActivity is launched. It starts from the topmost tracked activity
		// with no transition animation, or from mContext with FLAG_ACTIVITY_NEW_TASK when no
		// activity is tracked.
		Intent activityIntent = new Intent(mContext, CallActivity.class);
		List<Activity> akeyActivities = AKApplication.getAkeyActivities();
		Activity activity = null;
		if (akeyActivities != null && akeyActivities.size() > 0) {
			activity = akeyActivities.get(akeyActivities.size() - 1);
		}
		if (activity == null) {
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Extras depend on the purpose. "voip_p2p_call" sends caller and callee. A push-incoming
		// call sends the caller and the local user, and is abandoned if no SIP call is current.
		// Every other purpose sends calleeName under "callId".
		if ("voip_p2p_call".equals(purpose)) {
			activityIntent.putExtra("call_er_key", callerName);
			activityIntent.putExtra("call_ee_key", calleeName);
		} else if ("voip_p2p_push_incoming".equals(purpose)) {
			activityIntent.putExtra("call_er_key", callerName);
			activityIntent.putExtra("call_ee_key", AppConfigManager.getInstance().getUsername());
			if (call == null) {
				Logger.w(TAG, "current call is null stop it");
				return;
			}
		} else {
			activityIntent.putExtra("callId", calleeName);
		}
		activityIntent.putExtra("call_type_key", callType);
		activityIntent.putExtra("start_purpose", purpose);
		if (activity == null) {
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(activityIntent);
		} else {
			activity.startActivity(activityIntent);
			activity.overridePendingTransition(0, 0);
		}

	}

	/**
	 * Reopens CallActivity with "voip_restore_call_ui" through the same launch path as
	 * startCallActivity, without the busy checks.
	 */
	private void restartCallActivity(String caller, String callee, int callType) {
		Intent activityIntent = new Intent(mContext, CallActivity.class);
		List<Activity> akeyActivities = AKApplication.getAkeyActivities();
		Activity activity = null;
		if (akeyActivities != null && akeyActivities.size() > 0) {
			activity = akeyActivities.get(akeyActivities.size() - 1);
		}
		if (activity == null) {
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		activityIntent.putExtra("call_er_key", caller);
		activityIntent.putExtra("call_ee_key", callee);
		activityIntent.putExtra("call_type_key", callType);
		activityIntent.putExtra("start_purpose", "voip_restore_call_ui");
		if (activity == null) {
			mContext.startActivity(activityIntent);
		} else {
			activity.startActivity(activityIntent);
			activity.overridePendingTransition(0, 0);
		}
	}

	/**
	 * Returns -1 when there is no server config or an AVD session exists, SipCall.ACCOUNT_NOT_SET
	 * without an MCU account, and SipCall.HAS_CALL when a SIP call exists; in that case the call
	 * UI is restored. Otherwise it returns 0 as soon as the invite chain is subscribed, before any
	 * message is sent.
	 */
	public int launchAVConference(ArrayList<String> list, String simpleName, boolean isVideo) {
		int errNo = -1;
		ServerConfig server = AppConfigManager.getInstance().getServer();
		if (server == null) {
			Logger.w(TAG, "server is null can't launch av conference");
			return errNo;
		}
		Akeychat.McuType mcuType;
		if (isVideo) {
			mcuType = Akeychat.McuType.VideoMcu;
		} else {
			mcuType = Akeychat.McuType.AudioMcu;
		}
		// Video on the "three" provider is handed to the AVD engine, and the method reports 0
		// whatever happens there.
		if (isVideo && "three".equals(server.getVideoProvider())) {

			launch3TeeVideoConference(list, simpleName, isVideo);
			return 0;
		}
		makeSureCurrentThreadIsRegisteredInPjSip();

		if (mMcuAccount == null) {
			Logger.i(TAG, "empty account ");
			errNo = SipCall.ACCOUNT_NOT_SET;
			return errNo;
		}
		if (getCurrentThreeTeeCall() != null) {
			Logger.w(TAG, "there is a three tee call");
			EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils2.
					getStrByResId(R.string.has_another_call)));
			return errNo;
		}
		SipCall currentCall = getmCurrentCall();

		if (currentCall != null) {
			Logger.w(TAG, "current call is null not");
			int callType = SipCall.TYPE_AUDIO_CONFERENCE;
			if (currentCall.isVideo) {
				callType = SipCall.TYPE_VIDEO_CONFERENCE;
			}
			restartCallActivity(currentCall.getCallUsername(), currentCall.getCalleeUsername(), callType);
			errNo = SipCall.HAS_CALL;
			return errNo;
		}
		// The new conference call uses the MCU account. Its id is "<username>_<millis>", e.g.
		// "u1_12345", and the same id goes in the JSON invite and the MCU invite.
		SipCall conferenceCall = new SipCall(mMcuAccount, 1);
		try {
			ep.transportEnum();
			conferenceCall.setCaller(AppConfigManager.getInstance().getUsername());
		} catch (Exception e) {
			e.printStackTrace();
		}
		conferenceCall.akeyCallId = AppConfigManager.getInstance().getUsername() + "_" + System.currentTimeMillis();
		conferenceCall.subject = getmCurrentSub();
		conferenceCall.isConference = true;
		conferenceCall.isVideo = isVideo;
		conferenceCall.simpleGroupName = simpleName;
		// The callee list starts with the local user as an in-room caller party. Each invitee
		// follows, named from the group member record for a group call or from the user record
		// otherwise.
		conferenceCall.callees = new ArrayList<>(list.size());
		// Runs on an io thread when subscribed. It sends one "voip_call" control message per
		// invitee with the same JSON body, made of callId, caller, subject, conference, video and
		// a callees array of name and nick, and then emits the call id.
		Observable<String> willUpdateTheStatus = Observable.create(emitter -> {
			User user = UserManager.getInstance().getUserMe();
			if (user != null) {
				JSONObject object = new JSONObject();
				object.put("callId", conferenceCall.akeyCallId);
				object.put("caller", conferenceCall.getCaller());
				object.put("subject", getmCurrentSub());
				object.put("conference", conferenceCall.isConference);
				object.put("video", conferenceCall.isVideo);

				JSONArray jsonArray = new JSONArray(list.size());

				boolean groupCall = !TextUtils.isEmpty(simpleName);
				Group g = null;
				if (groupCall) {
					g = GroupManager.getInstance().getGroupbySimplename(simpleName);
				}
				CallParty callParty = new CallParty();
				callParty.setName(user.getName());
				callParty.setNick(user.getDisplayNickName());
				callParty.setCaller(true);
				callParty.setInRoom(true);
				JSONObject jsonObject1 = new JSONObject();
				jsonObject1.put("name", user.getName());
				jsonObject1.put("nick", user.getDisplayNickName());
				jsonArray.add(jsonObject1);
				conferenceCall.callees.add(callParty);
				for (String name : list) {
					CallParty callParty1 = new CallParty();
					JSONObject jsonObject = new JSONObject();
					if (groupCall) {
						GroupUser u = g.getMemberByName(name);
						callParty1.setName(u.getName());
						callParty1.setNick(u.getDisplayNameIgnorRemark());
						jsonObject.put("name", u.getName());
						jsonObject.put("nick", u.getDisplayNameIgnorRemark());
					} else {
						User u = UserManager.getInstance().getUserInfoByName(name);
						jsonObject.put("name", u.getName());
						jsonObject.put("nick", u.getDisplayNickName());
						callParty1.setName(u.getName());
						callParty1.setNick(u.getDisplayNickName());
					}
					jsonArray.add(jsonObject);
					conferenceCall.callees.add(callParty1);
				}
				object.put("callees", jsonArray);
				XMPPConnection connection = ConnectionManager.getInstance().getConnection();
				for (String name : list) {
					String jid = null;
					if (groupCall) {
						GroupUser u = g.getMemberByName(name);
						jid = u.getJID();

					} else {
						User u = UserManager.getInstance().getUserInfoByName(name);
						jid = u.getJID();
					}

					EntityBareJid jid1 = UserManager.getEntityJid(jid);
					Message message = new Message(jid1, Message.Type.chat);
					MessageManager.addProperty(message, "message.prop.id", StringUtils2.genMessageUniqueId(new ChatMessage()));
					MessageManager.addProperty(message, "message.prop.timestamp", DateUtils.getRightTime());
					MessageManager.addProperty(message, "message.prop.with", jid);
					MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
					MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "voip_call");
					message.setBody(object.toJSONString());
					// The first send failure ends the stream with an error, so later invitees get
					// no message and no MCU invite is sent. A missing connection only logs for
					// each invitee and still emits the call id.
					if (connection != null) {
						try {
							connection.sendStanza(message);
						} catch (Exception ex) {
							ex.printStackTrace();
							emitter.onError(ex);
							return;
						}
					} else {
						Logger.w(TAG, "call failed for empty call");
					}
				}
				emitter.onNext(conferenceCall.akeyCallId);
				emitter.onComplete();
			} else {
				// Without a local user record nothing is emitted or completed, so the flatMap
				// below never runs and the call is never dialled.
				Logger.w(TAG, "illegal status ,pls check,cancel voip call");
			}
		});
		// The copy for realMembersIds is taken inside flatMap, before sendMCUInvite appends the
		// local username to members (which is list itself), so the copy holds only the invitees.
		willUpdateTheStatus.flatMap(callId -> sendMCUInvite(callId, getmCurrentSub(),
				list,
				new ArrayList<>(list), mcuType)).subscribeOn(Schedulers.io())
				.subscribe(new BaseObserver<Akeychat.McuInviteResponse>() {
					@Override
					public void onComplete() {
						Logger.w(TAG, "invite complete");
					}
					@Override
					public void onError(Throwable t) {
						if (t != null) {
							t.printStackTrace();
						}
						Logger.w(TAG, "invite excp");
					}
					@Override
					public void onNext(Akeychat.McuInviteResponse response) {
						// A non-null MCU response dials the conference; makeVideoConferenceCall
						// also makes this call current if the line is still free.
						if (response != null) {
							makeVideoConferenceCall(conferenceCall.akeyCallId, conferenceCall, conferenceCall.isVideo);
						} else {
							Logger.w(TAG, "empty response");
						}

					}
				});
		return 0;
	}

	public void inviteNewMemberIntoSipCallConference(ArrayList<String> names, String groupName) {
		// The SIP call and the AVD session are captured once here and used for the whole chain,
		// even if the current call changes before it runs.
		SipCall currentCall = getmCurrentCall();
		CallSession call = getCurrentThreeTeeCall();
		Observable.timer(0, TimeUnit.SECONDS, Schedulers.io())
				.flatMap(aLong -> {
					String id = null;
					ArrayList<CallParty> list = null;
					String caller = null;
					String subject = null;
					Akeychat.McuType type = null;
					ArrayList<String> filterNames = new ArrayList<>();
					// For the MCU invite the SIP call is read first and the AVD session only as a
					// fallback; its room id serves as the call id.
					if (currentCall != null) {
						id = currentCall.akeyCallId;
						list = currentCall.callees;
						caller = currentCall.getCallUsername();
						subject = currentCall.subject;
						if (currentCall.isVideo) {
							type = Akeychat.McuType.VideoMcu;
						} else {
							type = Akeychat.McuType.AudioMcu;
						}
					} else {
						if (call != null) {
							list = call.getList();
							caller = call.getCaller();
							subject = call.subject;
							if (call.isVideo()) {
								type = Akeychat.McuType.VideoMcu;
							} else {
								type = Akeychat.McuType.AudioMcu;
							}
							id = call.getRoomId();
						}
					}
					// The invite list is every existing party except the caller, plus each new
					// name not already present, with no duplicates. Only the new names go as
					// realMembersIds.
					for (CallParty p : list) {
						if (!p.name.equals(caller)) {
							filterNames.add(p.name);
						}
					}
					for (String name : names) {
						if (!filterNames.contains(name)) {
							filterNames.add(name);
						}
					}
					return sendMCUInvite(id, subject, filterNames,
							names, type);
				}).subscribe(new BaseObserver<Akeychat.McuInviteResponse>() {
					@Override
					public void onComplete() {
					}

					@Override
					public void onError(Throwable t) {
					}

					@Override
					public void onNext(Akeychat.McuInviteResponse response) {
						// After the MCU accepts, the AVD session is read first and the SIP call as
						// the fallback, the reverse of the order above. Errors from the chain are
						// ignored.
						JSONObject object = new JSONObject();
						String caller = null;
						String callId = null;
						String subject = null;
						boolean isVideo = false;
						if (call != null) {
							callId = call.getRoomId();
							caller = call.getCaller();
							subject = call.subject;
							isVideo = call.isVideo();
						} else {
							if (currentCall != null) {
								isVideo = currentCall.isVideo;
								callId = currentCall.akeyCallId;
								caller = currentCall.getCallUsername();
								subject = currentCall.subject;
							} else {
								Logger.w(TAG, "illegal state,null call pls check");
								return;
							}
						}
						object.put("callId", callId);
						object.put("caller", caller);
						object.put("subject", subject);
						object.put("conference", true);
						object.put("video", isVideo);

						ArrayList<CallParty> list = null;
						if (call != null) {
							list = call.getList();
						} else {
							if (currentCall != null) {
								list = currentCall.callees;
							} else {
								Logger.w(TAG, "illegal state,null call pls check");
								return;
							}
						}
						// The callees array lists every existing party, then each new name that is
						// not yet in the call. Those new parties are also appended to the live
						// session or call list.
						JSONArray jsonArray = new JSONArray(list.size() + names.size());
						for (CallParty u : list) {
							JSONObject object1 = new JSONObject();
							object1.put("name", u.getName());
							object1.put("nick", u.getNick());
							jsonArray.add(object1);
						}

						Group g = null;
						boolean groupCall = !TextUtils.isEmpty(groupName);
						if (groupCall) {
							g = GroupManager.getInstance().getGroupbySimplename(groupName);
						}
						for (String name : names) {
							if (call != null && call.isUserInCallParties(name)) {
								Logger.w(TAG, "user:" + name + " had in call parties");
								continue;
							}
							if (currentCall != null && currentCall.isUserInCallList(name)) {
								Logger.w(TAG, "user:" + name + " had in call-pj parties");
								continue;
							}
							JSONObject object1 = new JSONObject();
							String nick = null;
							if (groupCall) {
								GroupUser u = g.getMemberByName(name);
								nick = u.getDisplayNameIgnorRemark();
								object1.put("name", name);
								object1.put("nick", nick);
							} else {
								User u = UserManager.getInstance().getUserInfoByName(name);
								nick = u.getDisplayNickName();
								object1.put("name", u.getName());
								object1.put("nick", nick);
							}
							jsonArray.add(object1);
							CallParty party = new CallParty();
							party.setCaller(false);
							party.setNick(nick);
							party.setName(name);
							if (call != null) {
								call.getList().add(party);
							} else if (currentCall != null) {
								currentCall.callees.add(party);
							}
						}
						object.put("callees", jsonArray);

						// Every requested name gets the "voip_call" message, including names
						// skipped above because they were already in the call.
						for (String name : names) {
							String jid = null;
							if (groupCall) {
								GroupUser u = g.getMemberByName(name);
								jid = u.getJID();

							} else {
								User u = UserManager.getInstance().getUserInfoByName(name);
								jid = u.getJID();
							}
							Message message = createVoipCtrlMessage(jid);
							MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "voip_call");
							message.setBody(object.toJSONString());
							sendVoIPCtrlMessage(jid, message);
						}
					}
				});
	}

	/**
	 * Builds a chat-type control message with no recipient yet. sendVoIPCtrlMessage sets the
	 * recipient, and callers add "message.prop.ctrl.msgtype" to select the receiver's handler.
	 */
	private Message createVoipCtrlMessage(String to) {
		String jid = to;
		Message message = new Message();
		message.setType(Message.Type.chat);
		MessageManager.addProperty(message, "message.prop.id", StringUtils2.genMessageUniqueId(new ChatMessage()));
		MessageManager.addProperty(message, "message.prop.timestamp", DateUtils.getRightTime());
		MessageManager.addProperty(message, "message.prop.with", jid);
		MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
		return message;
	}

	/**
	 * Sends "voip_video_control" to one member. The body is the call info from the SIP call, or
	 * from the AVD session when there is no SIP call, plus "outputswitch";
	 * handleVoIPVideoCtrlMessage on the receiving side applies it.
	 */
	public void ctrlConferenceMemberVideoOutputSwitch(String name, boolean showVideo) {
		String to = StringUtils2.getJidByName(name);
		Message message = createVoipCtrlMessage(to);
		MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "voip_video_control");

		SipCall currentCall = getmCurrentCall();
		CallSession call = getCurrentThreeTeeCall();
		JSONObject object = null;
		if (currentCall != null) {
			object = currentCall.callInfoToJsonObjWithoutNick();
		} else {
			if (call != null) {
				object = call.callInfoToJsonObjWithoutNick();
			}
		}
		object.put("outputswitch", showVideo);
		message.setBody(object.toJSONString());
		sendVoIPCtrlMessage(to, message);

	}

	/**
	 * Same shape as the video switch, with msgtype "voip_audio_control";
	 * handleVoIPAudioCtrlMessage on the receiving side mutes or unmutes.
	 */
	public void ctrlConferenceMemberAudioOutputSwitch(String name, boolean outputAudio) {
		String to = StringUtils2.getJidByName(name);
		Message message = createVoipCtrlMessage(to);
		MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "voip_audio_control");

		SipCall currentCall = getmCurrentCall();
		CallSession call = getCurrentThreeTeeCall();
		JSONObject object = null;
		if (currentCall != null) {
			object = currentCall.callInfoToJsonObjWithoutNick();
		} else {
			if (call != null) {
				object = call.callInfoToJsonObjWithoutNick();
			}
		}
		object.put("outputswitch", outputAudio);
		message.setBody(object.toJSONString());
		sendVoIPCtrlMessage(to, message);

	}

	/**
	 * The call is captured when the Observable is built, not when it is subscribed, so a hang-up
	 * that clears the current call afterwards still sends. The status is one of enter, leave, mute
	 * or unmute. With no call or no recipients, the stream ends without onNext or onComplete.
	 */
	public Observable<String> updateAudioConferenceStatus(String status) {
		SipCall pjCall = getmCurrentCall();
		return Observable.create(sup -> {
			if (pjCall == null) {
				Logger.w(TAG, "error state , ignore it");
				return;
			}
			ArrayList<CallParty> parties = null;
			//enter,leave,mute,unmute
			if ("mute".equals(status) || "unmute".equals(status)) {
				parties = new ArrayList<>(1);
				parties.add(pjCall.getCallParty(pjCall.getCallUsername()));
			} else {
				parties = pjCall.getCallPartyInConference();
			}
			if (parties == null || parties.size() == 0) {
				Logger.w(TAG, "empty");
				return;
			}
			JSONObject object = new JSONObject();
			object.put("status", status);
			object.put("callId", pjCall.akeyCallId);
			String body = object.toJSONString();
			for (CallParty p : parties) {
				String jid = StringUtils2.getJidByName(p.name);
				Message message = createVoipCtrlMessage(jid);
				MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "voip_audio_status");
				message.setBody(body);
				sendVoIPCtrlMessage(jid, message);
			}
			sup.onNext("success");
			sup.onComplete();
		});

	}

	/**
	 * Sends "voip_kick" to the named member. For an AVD session the member is removed locally
	 * first, so the body sent no longer lists them; a SIP call's body is sent unchanged.
	 */
	public void kickMemberFormSipConference(String name) {
		String to = StringUtils2.getJidByName(name);
		Message message = createVoipCtrlMessage(to);
		MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "voip_kick");
		SipCall currentCall = getmCurrentCall();
		CallSession call = getCurrentThreeTeeCall();
		JSONObject object = null;
		if (currentCall != null) {
			object = currentCall.callInfoToJsonObjWithoutNick();
		} else {
			if (call != null) {
				call.removeUser(name);
				object = call.callInfoToJsonObjWithoutNick();
			} else {
				Logger.w(TAG, "illegal state");
				return;
			}
		}
		message.setBody(object.toJSONString());
		sendVoIPCtrlMessage(to, message);
	}

	/**
	 * Sets the recipient and sends. A send failure is only printed and a missing connection is
	 * only logged, so callers get no sign of failure.
	 */
	private void sendVoIPCtrlMessage(String to, Message message) {
		XMPPConnection connection = ConnectionManager.getInstance().getConnection();
		EntityBareJid jid1 = UserManager.getEntityJid(to);
		if (connection != null) {
			try {
				message.setTo(jid1);
				connection.sendStanza(message);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			Logger.w(TAG, "voip msg send failed for empty chat");
		}
	}

	/**
	 * Returns false without a call. In a conference, the mute state is also broadcast on an io
	 * thread, but the local mute is applied at once without waiting for that broadcast.
	 */
	public boolean setVoIPIsMute(boolean isMute) {
		SipCall currentCall = getmCurrentCall();
		if (currentCall == null) {
			Logger.w(TAG, "current call is null");
			return false;
		}
		String status = isMute ? "mute" : "unmute";
		if (currentCall.isConference) {
			VoIpManager.getInstance().updateAudioConferenceStatus(status).subscribeOn(Schedulers.io())
					.subscribe(new BaseObserver<String>() {

						@Override
						public void onComplete() {
						}

						@Override
						public void onError(Throwable t) {
							t.printStackTrace();
						}

						@Override
						public void onNext(String s) {
							Logger.i(TAG, "check mute result:" + s);

						}
					});
		}

		currentCall.setMuteMode(isMute);
		return true;
	}

	public boolean setVoIPIsOutPutVideo(boolean outPutVideo) {
		SipCall currentCall = getmCurrentCall();
		if (currentCall == null) {
			Logger.w(TAG, "current call is null");
			return false;
		}
		currentCall.setOutputVideoMode(outPutVideo);
		return true;
	}


	/**
	 * Incoming conference invite from the "voip_call" control message. It is ignored while any
	 * call exists. A JSON error or a missing boolean field, such as "video" failing to unbox, is
	 * caught and the invite is dropped.
	 */
	public void handleVoIpInviteCallMessage(Message message) {
		if (message == null) {
			Logger.w(TAG, "empty voip invite message");
			return;
		}
		SipCall call = getmCurrentCall();
		if (call != null) {
			Logger.w(TAG, "is pjsip call");
			return;
		}
		CallSession voipCall = getCurrentThreeTeeCall();
		if (voipCall != null) {
			Logger.w(TAG, "is three tee call");
			return;
		}
		String body = message.getBody();
		JSONObject object = null;
		try {
			object = JSONObject.parseObject(body);
			String callId = object.getString("callId");
			JSONArray calleeArray = object.getJSONArray("callees");
			String subject = object.getString("subject");
			String caller = object.getString("caller");
			boolean isVideo = object.getBoolean("video");
			boolean isConference = false;
			ServerConfig server = AppConfigManager.getInstance().getServer();

			isConference = object.getBoolean("conference");
			// Video on the "three" provider becomes an incoming AVD session: the parties come from
			// callees, the callId becomes the room id, and ringing and the incoming-video screen
			// start.
			if (isVideo && "three".equals(server.getVideoProvider())) {
				CallSession session = new CallSession();
				session.setCaller(caller);
				session.setIsCaller(false);
				session.setWindowMode(CallSession.WINDOW_MODE_DEFAULT);
				session.subject = subject;
				ArrayList<CallParty> list = new ArrayList<>(calleeArray.size());
				for (int i = 0; i < calleeArray.size(); i++) {
					JSONObject calleeObj = calleeArray.getJSONObject(i);
					String n;
					String nick;
					CallParty p = new CallParty();
					n = calleeObj.getString("name");
					nick = calleeObj.getString("nick");
					p.setName(n);
					p.setNick(nick);
					list.add(p);
				}
				session.setList(list);
				session.setRoomId(callId);
				session.setStatus(CallSession.STATUS_INCOMING);
				setThreeTeeCall(session);
				startRingtone();
				startThreeTeeActivity(ThreeTeeCallActivity.PURPOSE_FOR_INCOMING_VIDEO_CALL);
				return;
			}
			// Otherwise a SIP conference call on the MCU account is prepared without dialling. The
			// party whose name equals getCallUsername() is flagged as caller, and acceptSipCall
			// dials the MCU later because the call has no media yet.
			call = new SipCall(mMcuAccount, 1);
			call.setCaller(caller);
			call.isVideo = isVideo;
			call.isConference = isConference;
			call.subject = subject;
			ArrayList<CallParty> list = new ArrayList<>(calleeArray.size());
			for (int i = 0; i < calleeArray.size(); i++) {
				JSONObject calleeObj = calleeArray.getJSONObject(i);
				String n;
				String nick;
				CallParty p = new CallParty();
				n = calleeObj.getString("name");
				nick = calleeObj.getString("nick");
				p.setName(n);
				if (call.getCallUsername().equals(n)) {
					p.setCaller(true);
				}
				p.setNick(nick);
				list.add(p);
			}

			call.callees = list;
			call.akeyCallId = callId;
			// The call becomes current only if the line is still free; CallActivity then opens
			// with "voip_sip_conf_invite" and the callId.
			mCurrentCall.compareAndSet(null, call);
			startRingtone();

			int callType = -1;
			if (isVideo) {
				callType = SipCall.TYPE_VIDEO_CONFERENCE;
			} else {
				callType = SipCall.TYPE_AUDIO_CONFERENCE;
			}
			startCallActivity(call.getCallUsername(), callId, "voip_sip_conf_invite", callType);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * A kick matching the SIP call posts event 3 and then hangs up. One matching the AVD room only
	 * posts event 3. Any other call id is logged and ignored.
	 */
	public void handleVoIPKickMessage(Message message) {
		SipCall call = getmCurrentCall();
		CallSession voipCall = getCurrentThreeTeeCall();
		String body = message.getBody();
		JSONObject object = null;
		try {
			object = JSONObject.parseObject(body);
			String callId = object.getString("callId");
			if (call != null && call.akeyCallId.equals(callId)) {
				EventBusUtils.sendEvent(new AKSipCallEvent(3, callId, "handle-kick-1"));
				hangUpSipCall(null);
			} else if (voipCall != null && voipCall.getRoomId().equals(callId)) {
				EventBusUtils.sendEvent(new AKSipCallEvent(3, callId, "handle-kick-2"));
			} else {
				Logger.w(TAG, "not current call in kick opposite sile:" + callId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The AVD session is matched first and the SIP call second. For the SIP call, outputswitch
	 * false mutes locally, which in a conference also broadcasts the state, and event 1 carries
	 * the new value.
	 */
	public void handleVoIPAudioCtrlMessage(Message message) {
		SipCall call = getmCurrentCall();
		CallSession voipCall = getCurrentThreeTeeCall();
		String body = message.getBody();
		JSONObject object = null;
		boolean outputAudio;
		try {
			object = JSONObject.parseObject(body);
			String callId = object.getString("callId");
			outputAudio = object.getBoolean("outputswitch");
			if (voipCall != null && voipCall.getRoomId().equals(callId)) {
				AKSipCallEvent e = new AKSipCallEvent(1, callId, "audio-changed-2");
				e.value = outputAudio;
				EventBusUtils.sendEvent(e);
			} else if (call != null && call.akeyCallId.equals(callId)) {
				setVoIPIsMute(!outputAudio);
				AKSipCallEvent e = new AKSipCallEvent(1, callId, "audio-changed-1");
				e.value = outputAudio;
				EventBusUtils.sendEvent(e);
			} else {
				Logger.w(TAG, "not current call set video ,local id:" + (voipCall == null ? " null 2" : voipCall.getRoomId()) + ",opposite side:" + callId);
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Applies another member's enter, leave, mute or unmute to the current SIP conference. The
	 * message's callId must match, and the sender is found by the part of their JID before "@", so
	 * "u7@host" looks up party "u7".
	 */
	public void handleAudioConferenceUpdateStatus(Message m) {
		SipCall call = getmCurrentCall();
		if (call == null) {
			Logger.w(TAG, "call is null do not handle update status");
			return;
		}

		if (!call.isConference) {
			Logger.w(TAG, "current call is not pjsip conference ignore it");
			return;
		}
		JSONObject object = null;
		String body = m.getBody();
		try {
			object = JSONObject.parseObject(body);
			String callId = object.getString("callId");
			String status = object.getString("status");

			String from = UserManager.getStrJid(m.getFrom());
			Logger.i(TAG, "recv cmd,status:" + status + ",form:" + from + ",call id:" + callId);

			if (!call.akeyCallId.equals(callId)) {
				Logger.w(TAG, "illegal msg ignore,local call id:" + call.akeyCallId + ",msg call id:" + callId);
				return;
			}

			CallParty p = call.getCallParty(from.split("@")[0]);
			if (p == null) {
				Logger.w(TAG, "we can't find target call party:" + from);
				return;
			}
			// A status echoed from the local user is dropped, so mute broadcasts do not change the
			// local view.
			if (p.name.equals(AppConfigManager.getInstance().getUsername())) {
				Logger.w(TAG, "this msg is from me,ignore it");
				return;
			}

			AKSipCallEvent e = null;
			// enter marks the party in room and posts event 8 plus a toast. leave marks them out,
			// removes them and posts event 9. mute and unmute set outAudio and post event 1 with
			// the new value.
			if ("enter".equals(status)) {
				p.setInRoom(true);
				e = new AKSipCallEvent(8, callId, "enter-in-status");
				EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(StringUtils2.
						getStrByResId(R.string.x_enter_conf),
						p.nick)));
			} else if ("leave".equals(status)) {
				p.setInRoom(false);
				call.removeMember(p.name);
				EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(StringUtils2.
						getStrByResId(R.string.x_exit_conf),
						p.nick)));
				e = new AKSipCallEvent(9, callId, "leave-in-status");
			} else if ("mute".equals(status)) {
				p.setOutAudio(false);
				e = new AKSipCallEvent(1, callId, "mute-in-status");
				e.value = false;
			} else if ("unmute".equals(status)) {
				p.setOutAudio(true);
				e = new AKSipCallEvent(1, callId, "unmute-in-status");
				e.value = true;
			} else {
				Logger.w(TAG, "other status ignore it");
			}
			if (e != null) {
				EventBusUtils.sendEvent(e);
			} else {
				Logger.w(TAG, "empty sip event do not dispatch it.");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The SIP call is matched first: the change is applied and event 2 is posted without a value.
	 * For the AVD room, event 2 carries the requested value instead.
	 */
	public void handleVoIPVideoCtrlMessage(Message message) {
		SipCall call = getmCurrentCall();
		CallSession voipCall = getCurrentThreeTeeCall();
		String body = message.getBody();
		JSONObject object = null;
		boolean outPutVideo;
		try {
			object = JSONObject.parseObject(body);
			String callId = object.getString("callId");
			boolean setResult = false;
			outPutVideo = object.getBoolean("outputswitch");
			if (call != null && call.akeyCallId.equals(callId)) {
				setResult = setVoIPIsOutPutVideo(outPutVideo);
				if (setResult) {
					EventBusUtils.sendEvent(new AKSipCallEvent(2, callId, "handle-changed-v"));
				}
			} else if (voipCall != null && voipCall.getRoomId().equals(callId)) {
				AKSipCallEvent e = new AKSipCallEvent(2, callId, "handle-changed-v2");
				e.value = object.getBoolean("outputswitch");
				EventBusUtils.sendEvent(e);
			} else {
				Logger.w(TAG, "not current call set video ,local id:" + (call == null ? " null 1" : call.akeyCallId) + (voipCall == null ? " null 2" : voipCall.getRoomId()) + ",opposite side:" + callId);
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Remembers the session id of the last outgoing invite IQ and when it was sent;
	 * handleVoIPNotifyMessage accepts a notify only when its session id equals id.
	 */
	private static class WaitingCallerPartInfo {

		private String id;
		private long currentTimestamp;

		public WaitingCallerPartInfo(String id, long currentTimestamp) {
			this.id = id;
			this.currentTimestamp = currentTimestamp;
		}
	}

	public String getmCurrentSub() {
		return mCurrentSub;
	}

	public void setmCurrentSub(String mCurrentSub) {
		this.mCurrentSub = mCurrentSub;
	}

	/**
	 * Synchronized with stopRingtone so starting and stopping do not interleave. Vibration starts
	 * before the player; if the player cannot be created the error is logged and the vibration
	 * keeps running.
	 */
	protected synchronized void startRingtone() {
	    mVibrator.vibrate(VIBRATOR_PATTERN, 0);

	    try {
	        mRingTone = MediaPlayer.create(mContext, mRingtoneUri);
	        mRingTone.setLooping(true);
	        int vol = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
	        mRingTone.setVolume(vol, vol);
	        mRingTone.start();
	    } catch (Exception e) {
	        Logger.w(TAG, "Error while trying to play ringtone!");
	    }
	}

	/**
	 * Cancels vibration and then stops, resets and releases the player in separate try blocks, so
	 * a failed stop still releases. The activity argument is not used.
	 */
	protected synchronized void stopRingtone(IBaseActivity activity) {
		if (mVibrator != null) {
			mVibrator.cancel();
		}
		if (mRingTone != null) {
			try {
				if (mRingTone.isPlaying()) {
					mRingTone.stop();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				mRingTone.reset();
				mRingTone.release();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}


	public static boolean getIsWantLogout() {
		return isWantLogout.get();
	}
	public static void setIsWantLogout(boolean isWantLogout) {
		VoIpManager.isWantLogout.set(isWantLogout);
	}


	/**
	 * Stops ringing and joins the room of the current AVD session; with no session it only stops
	 * ringing.
	 */
	public void acceptThreeTeeCall(Room.JoinResultListener listener, IBaseActivity activity) {
		stopRingtone(activity);
		CallSession call = getCurrentThreeTeeCall();
		Logger.i(TAG, "to string:" + call);
		if (call != null) {
			joinConference(call.getRoomId(), listener);
		}
	}

	/**
	 * A conference call without media, meaning an invite that came over XMPP or push, is joined by
	 * dialling the MCU. Any other call, such as a ringing SIP INVITE, is answered 200 OK.
	 * Conferences then broadcast "enter".
	 */
	public void acceptSipCall(IBaseActivity activity) {
		stopRingtone(activity);
		SipCall call = getmCurrentCall();
		if (call == null) {
			Logger.w(TAG, "sip call is null");
			return;
		}
		if (!call.hasMedia() && call.isConference) {
			Logger.i(TAG, "current callid:" + call.akeyCallId);
			makeVideoConferenceCall(call.akeyCallId, call, call.isVideo);
		} else {
			CallOpParam prm = new CallOpParam();
			SipCall currentCall = getInstance().getmCurrentCall();
			if (currentCall == null) {
				Logger.w(TAG, "sip call is null");
				return;
			}
			prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
			try {
				currentCall.answer(prm);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (call.isConference) {
			//enter,leave,mute,unmute
			updateAudioConferenceStatus("enter").subscribeOn(Schedulers.io())
					.subscribe(new BaseObserver<String>() {

						@Override
						public void onComplete() {
						}

						@Override
						public void onError(Throwable t) {
							t.printStackTrace();
						}

						@Override
						public void onNext(String s) {
							Logger.i(TAG, "check accept result");
						}
					});
		}

	}

	/**
	 * Clears the notification and ringing, sends 487 Request Terminated if the call is still
	 * valid, and deletes the native call. A conference broadcasts "leave"; a one-to-one call is
	 * saved to the chat history.
	 */
	public void hangUpSipCall(IBaseActivity activity) {

		NoticeManager.getInstance().clearVideoCallNotify();
		stopRingtone(activity);
		SipCall currentCall = getmCurrentCall();
		if (currentCall != null) {
			try {
				makeSureCurrentThreadIsRegisteredInPjSip();
				Logger.i(TAG, "check current call");
				if (currentCall.isCallValid()) {
					CallOpParam prm = new CallOpParam();
					prm.setStatusCode(pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED);
					currentCall.hangup(prm);
				}
				currentCall.delete();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (currentCall.isConference) {
				//enter,leave,mute,unmute
				updateAudioConferenceStatus("leave").subscribeOn(Schedulers.io())
						.subscribe(new BaseObserver<String>() {

							@Override
							public void onError(Throwable t) {
								t.printStackTrace();
								setmCurrentCall(null);
								stopRingtone(activity);
								clearVoIPPushWaitingTask();
							}

							@Override
							public void onComplete() {
								setmCurrentCall(null);
								stopRingtone(activity);
								clearVoIPPushWaitingTask();
							}

							@Override
							public void onNext(String s) {
								Logger.i(TAG, "check hang up result is:" + s);
							}
						});
				Logger.w(TAG, "is conference hangup return from here");
			} else {
				CallLog callLog = new CallLog(currentCall);
				saveSipCallMessage(callLog);
			}
		}
		// Runs for both kinds of call, including conferences, so the current call and the parked
		// push state are cleared straight away.
		setmCurrentCall(null);
		clearVoIPPushWaitingTask();
	}


	/**
	 * Writes a one-to-one call log and stops ringing. The call stays current; the caller is
	 * expected to hang up separately.
	 */
	public void handleInviteTimeout(IBaseActivity activity) {
		SipCall call = getmCurrentCall();
		if (call == null || call.isConference) {
			Logger.w(TAG, "current call is null");
		} else {
			CallLog callLog = new CallLog(call);
			saveSipCallMessage(callLog);
		}
		stopRingtone(activity);
	}

	public void handleThreeTeeInviteTimeout(IBaseActivity activity) {
		stopRingtone(activity);
	}



	/**
	 * pjsip needs any thread it did not create to be registered before it calls the library; this
	 * registers the current thread under its name the first time only.
	 */
	public void makeSureCurrentThreadIsRegisteredInPjSip() {
		if (ep != null && !ep.libIsThreadRegistered()) {
			try {
				ep.libRegisterThread(Thread.currentThread().getName());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Sends a VoipInviteIq on an io thread and waits up to INVITE_TIMEOUT seconds (× 1000 ms) for
	 * the reply with the same stanza id. mWaitingCall is recorded before sending so a fast notify
	 * can match it. A send failure maps IllegalStateException to OFFLINE, a reply of the wrong
	 * type to SERVER_INTERNAL_ERR, and no reply to TIMEOUT.
	 */
	public Observable<Akeychat.VoipInviteResponse> sendVoIPInvite(String calleeName,
												Akeychat.VoIPType type) {
		return Observable.<Akeychat.VoipInviteResponse>create(sup -> {
			XMPPConnection connection = ConnectionManager.getInstance()
					.getConnection();
			if (connection == null) {
				Logger.w(TAG, "connection is null send voip invite failed");
				sup.onError(new IQException(IQException.OFFLINE));
				return;
			}
			Logger.i(TAG, "will send voip invite push request");
			VoipInviteIq inviteIq = new VoipInviteIq(calleeName, type);
			mWaitingCall = new WaitingCallerPartInfo(inviteIq.getCurrentCallId(),
					DateUtils.getRightTime());
			StanzaIdFilter fil = new StanzaIdFilter(inviteIq.getStanzaId());

			StanzaCollector es = connection.createStanzaCollector(fil);
			try {
				connection.sendStanza(inviteIq);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.w(TAG, "encounter excp(fail) when send voip invite ");
				if (e instanceof IllegalStateException) {
					sup.onError(new IQException(IQException.OFFLINE));
				} else {
					sup.onError(e);
				}
				es.cancel();
				return;
			}
			VoipInviteIq result = null;
			try {
				long ti = SipCall.INVITE_TIMEOUT;
				// Other exceptions while waiting leave result null and are reported as TIMEOUT
				// below. The finally block cancels the collector on every path.
				result = es.nextResult(ti * 1000);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.w(TAG, "encounter excp(fail) when send voip invite  result");
				if (e instanceof ClassCastException) {
					sup.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
					return;
				}
			} finally {
				es.cancel();
			}
			if (result == null) {
				sup.onError(new IQException(IQException.TIMEOUT));
				Logger.i(TAG, "invite time out");
				return;
			}
			sup.onNext(result.getmResponse());
			sup.onComplete();
		}).subscribeOn(Schedulers.io());
	}

	/**
	 * Same request and wait pattern as sendVoIPInvite, for the MCU. It appends the local username
	 * to the caller's members list itself before building the IQ, so the list passed in is
	 * changed.
	 */
	public Observable<Akeychat.McuInviteResponse> sendMCUInvite(String callId,
											  String subject,
											  ArrayList<String> members,
											  ArrayList<String> realMembersIds,
											  Akeychat.McuType type) {
		return Observable.<Akeychat.McuInviteResponse>create(sup -> {
			XMPPConnection connection = ConnectionManager.getInstance()
					.getConnection();
			if (connection == null) {
				Logger.w(TAG, "connection is null send voip invite failed");
				sup.onError(new IQException(IQException.OFFLINE));
				return;
			}
			Logger.i(TAG, "will send mcu invite push request");
			members.add(AppConfigManager.getInstance().getUsername());
			McuInviteIq inviteIq = new McuInviteIq(callId, subject, members,
					type,
					realMembersIds);
			StanzaIdFilter fil = new StanzaIdFilter(inviteIq.getStanzaId());

			StanzaCollector es = connection.createStanzaCollector(fil);
			try {
				connection.sendStanza(inviteIq);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.w(TAG, "encounter excp(fail) when send voip invite ");
				if (e instanceof IllegalStateException) {
					sup.onError(new IQException(IQException.OFFLINE));
				} else {
					sup.onError(e);
				}
				es.cancel();
				return;
			}
			McuInviteIq result = null;
			try {
				long ti = SipCall.INVITE_TIMEOUT;
				result = es.nextResult(ti * 1000);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.w(TAG, "encounter excp(fail) when send voip invite  result");
				if (e instanceof ClassCastException) {
					sup.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
					return;
				}
			} finally {
				es.cancel();
			}
			if (result == null) {
				sup.onError(new IQException(IQException.TIMEOUT));
				Logger.i(TAG, "invite time out");
				return;
			}
			sup.onNext(result.getmResponse());
			sup.onComplete();
		}).subscribeOn(Schedulers.io());
	}

	/**
	 * Unlike the invite, a send failure is only logged and the wait still runs, using Smack's
	 * default reply timeout in milliseconds. It has no subscribeOn, so checkVoIPPush picks the
	 * thread.
	 */
	public Observable<WaitingCalleePartInfo> sendVoIPInviteReady(String callerName,
														Akeychat.VoIPType type, String voipSessionId) {
		return Observable.create(sup -> {
			XMPPConnection connection = ConnectionManager.getInstance()
					.getConnection();
			if (connection == null) {
				Logger.w(TAG, "connection is null send voip invite ready failed");
				sup.onError(new IQException(IQException.OFFLINE));
				return;
			}
			VoipReadyIq inviteIq = new VoipReadyIq(callerName, type, voipSessionId);
			StanzaIdFilter fil = new StanzaIdFilter(inviteIq.getStanzaId());
			StanzaCollector es = connection.createStanzaCollector(fil);
			try {
				connection.sendStanza(inviteIq);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.w(TAG, "encounter excp(fail) when send voip invite ready ");
			}
			VoipReadyIq result = null;
			try {
				long ti = SmackConfiguration.getDefaultReplyTimeout();
				result = es.nextResult(ti);
			} catch (Exception e) {
				e.printStackTrace();
				if (e instanceof ClassCastException) {
					sup.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
					return;
				}
				Logger.w(TAG,
						"encounter excp(fail) when send voip invite ready result");
			} finally {
				es.cancel();
			}
			if (result == null) {
				sup.onError(new IQException(IQException.TIMEOUT));
			} else {
				WaitingCalleePartInfo info = new WaitingCalleePartInfo();
				info.caller = callerName;
				info.isSuccess = true;
				info.voipSessionId = voipSessionId;
				sup.onNext(info);
				sup.onComplete();
			}
		});

	}


	/**
	 * The member list is written into the mWaitingMCU field as it stands when the reply arrives,
	 * and that same object is emitted, so handleMCUPushMessage must set mWaitingMCU before this is
	 * subscribed. The caller, subject and type arguments are not read.
	 */
	public Observable<MCUWaiting> queryMcuMember(String caller,
										String callSubject, Akeychat.McuType type, String callId) {
		return Observable.create(sup -> {
			XMPPConnection connection = ConnectionManager.getInstance()
					.getConnection();
			if (connection == null) {
				Logger.w(TAG, "connection is null send voip invite ready failed");
				sup.onError(new IQException(IQException.OFFLINE));
				return;
			}
			MucMembersRequestIq requestIq = new MucMembersRequestIq(callId);
			StanzaIdFilter fil = new StanzaIdFilter(requestIq.getStanzaId());
			StanzaCollector es = connection.createStanzaCollector(fil);
			try {
				connection.sendStanza(requestIq);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.w(TAG, "encounter excp(fail) when send voip invite ready ");
			}
			MucMembersRequestIq result = null;
			try {
				long ti = SmackConfiguration.getDefaultReplyTimeout();
				result = es.nextResult(ti);
			} catch (Exception e) {
				e.printStackTrace();
				if (e instanceof ClassCastException) {
					sup.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
					return;
				}
				Logger.w(TAG,
						"encounter excp(fail) when send voip invite ready result");
			} finally {
				es.cancel();
			}
			if (result == null) {
				sup.onError(new IQException(IQException.TIMEOUT));
			} else {
				mWaitingMCU.members = result.getmResponse().getMemberlistList();
				Logger.i(TAG, "check members:" + mWaitingMCU.members.toString());
				sup.onNext(mWaitingMCU);
				sup.onComplete();
			}
		});

	}

	/**
	 * Caller side: the callee's answer to our invite. With nothing pending, event 7 is posted. A
	 * missing or unparsable timestamp stays 0, which falls outside the window and is treated as a
	 * timeout.
	 */
	public void handleVoIPNotifyMessage(Message m) {

		if (mWaitingCall == null) {
			EventBusUtils.sendEvent(new AKSipCallEvent(7, null, "handle-invite-timeout"));
			Logger.w(TAG, "there is nothing waiting call do ignore it");
			return;
		}

		String timeStamp = MessageManager.getStringProperty(m, "message.prop.timestamp");
		long msgTimeStamp = 0;
		if (!TextUtils.isEmpty(timeStamp)) {
			try {
				msgTimeStamp = Long.parseLong(timeStamp);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}
		long currentTimestamp = DateUtils.getRightTime();
		// The window is four times the invite wait, counted in both directions with Math.abs, so a
		// skewed clock ahead or behind is judged the same way.
		if ((Math.abs(currentTimestamp - msgTimeStamp) > SipCall.INVITE_TIMEOUT * 4 * 1000)) {
			//invite timeout
			Logger.w(TAG, "this call is timeout,cur:" + currentTimestamp + ",invite:" + msgTimeStamp);
			EventBusUtils.sendEvent(new AKSipCallEvent(7, null, "handle-invite-timeout2"));
			return;
		}
		String body = m.getBody();
		try {
			// The body is a Base64-encoded protobuf VoipNotify. Only a notify with the pending
			// session id and a ready status goes on. An IOException from parsing is printed and
			// dropped.
			Akeychat.VoipNotify notify = Akeychat.VoipNotify.parseFrom(Base64Codec.decode(body));
			String peerJid = notify.getPeerJid();
			String id = notify.getVoipSessionId();
			Akeychat.VoIPType type = notify.getType();
			Akeychat.VoipReadyStatus status = notify.getStatus();
			if (!mWaitingCall.id.equals(id)) {
				Logger.w(TAG, "not current waiting call,local id:" + mWaitingCall.id + ",o id:" + id);
				return;
			} else {
				Logger.w(TAG, "session id:" + id);
			}
			if (status == Akeychat.VoipReadyStatus.VoipNotReady) {
				Logger.w(TAG, "opposite side do not support voip push");
				return;
			}
			Logger.i(TAG, "voip push success");
			makeSureCurrentThreadIsRegisteredInPjSip();
			// Dials the peer by the part of their JID before "@"; e.g. "u123@host" becomes "u123",
			// which makeP2PCall turns into SIP user "123". An AudioCall type makes the call
			// audio-only.
			makeP2PCall(peerJid.split("@")[0], type == Akeychat.VoIPType.AudioCall);
		} catch (IOException ex) {
			ex.printStackTrace();

		}

	}

	/**
	 * Callee side of a one-to-one push. An invite outside the window shows a timeout toast after 3
	 * seconds. A valid one parks an unsubscribed ready-IQ Observable, so no IQ leaves until
	 * checkVoIPPush subscribes it, either now when already registered or later on a 2xx
	 * registration.
	 */
	public void handleVoIPPushMessage(JSONObject object) {
		if (object == null) {
			Logger.
					w(TAG, "error params," + object);
			return;
		}
		String caller = object.getString("caller");
		String id = object.getString("voipSessionId");
		String t = object.getString("type");
		long callerTimeStamp = object.getLong("timestamp");

		long currentTimestamp = DateUtils.getRightTime();
		if ((Math.abs(currentTimestamp - callerTimeStamp) > SipCall.INVITE_TIMEOUT * 4 * 1000)) {
			//invite timeout
			Logger.w(TAG, "this invite is timeout:" + id);
			Observable.timer(3, TimeUnit.SECONDS, Schedulers.io())
					.subscribe(aLong -> EventBusUtils.
							sendEvent(ToastEvents.newToastEvent(StringUtils2.
									getStrByResId(R.string.invite_call_timeout))));
			return;
		}
		// Only the exact type string "Video" gives a video call; any other value, including null,
		// gives an audio call.
		Akeychat.VoIPType type = "Video".equals(t) ? Akeychat.VoIPType.VideoCall : Akeychat.VoIPType.AudioCall;
		mWaitHandlingVoIPPushCall = sendVoIPInviteReady(caller, type, id);
		Logger.i(TAG, "set waiting handle call:" + mWaitHandlingVoIPPushCall);
		if (isRegisterSuccess) {
			checkVoIPPush();
		}
	}

	/**
	 * Runs init with the application context when it has not completed; used before handling an
	 * MCU push that may wake a cold process.
	 */
	private void checkInit() {
		if (!isInit.get()) {
			init(AppContext.get());
		}
	}

	/**
	 * Records a conference invite from push. Unlike the one-to-one path, the window is a fixed 10
	 * minutes (600000 ms) in both directions. The caller is kept as its JID local part, and the
	 * member query is parked unsubscribed.
	 */
	public void handleMCUPushMessage(JSONObject object) {

		if (object == null) {
			Logger.
					w(TAG, "error params-mcu-push," + object);
			return;
		}
		checkInit();
		String caller = object.getString("caller");
		String id = object.getString("callId");
		String t = object.getString("type");
		String subject = object.getString("subject");
		long callerTimeStamp = object.getLong("timestamp");

		long currentTimestamp = DateUtils.getRightTime();
		if ((Math.abs(currentTimestamp - callerTimeStamp) > 10 * 60 * 1000)) {
			//invite timeout
			Logger.w(TAG, "this invite is timeout:" + id);

			Observable.timer(3, TimeUnit.SECONDS, Schedulers.io())
					.subscribe(aLong -> EventBusUtils.
							sendEvent(ToastEvents.newToastEvent(StringUtils2.
									getStrByResId(R.string.mcu_invite_call_timeout))));
			return;
		}
		Akeychat.McuType type = "Video".equals(t) ? Akeychat.McuType.VideoMcu : Akeychat.McuType.AudioMcu;

		// mWaitingMCU must be set before queryMcuMember is subscribed, because that query writes
		// its members into this object.
		mWaitingMCU = new MCUWaiting();
		mWaitingMCU.callId = id;
		mWaitingMCU.caller = caller.split("@")[0];
		mWaitingMCU.type = type;
		mWaitingMCU.timestamp = callerTimeStamp;
		mWaitingMCU.callSubject = subject;

		// Within this class the parked query is subscribed by checkMCUPush, which runs from init
		// on a repeat call and from the AVD engine's successful init.
		mWaitHandlingMCUPushCall = queryMcuMember(caller, subject, type, id);
		Logger.i(TAG, "check mcu call id:" + id);
		Logger.i(TAG, "set waiting mcu handle call:" + mWaitHandlingMCUPushCall);
	}

	/**
	 * A parked conference invite from push. members stays null until queryMcuMember fills it from
	 * the server's reply.
	 */
	private static class MCUWaiting {
		String caller;
		String callId;
		String callSubject;
		Akeychat.McuType type;

		List<String> members;
		long timestamp;

		@Override
		public String toString() {
			return "MCUWaiting{" +
					"caller='" + caller + '\'' +
					", callId='" + callId + '\'' +
					", callSubject='" + callSubject + '\'' +
					", type=" + type +
					", members=" + members +
					", memtimestampbers=" + timestamp +
					'}';
		}
	}

	/**
	 * Fires the parked conference invite only when all the conditions below hold: something is
	 * pending, the AVD engine is ready for a video invite on "three", the query exists and the
	 * main activity exists. The invite must also be under 10 minutes old. That age check is
	 * one-sided, unlike the window in handleMCUPushMessage.
	 */
	public void checkMCUPush() {

		if (mWaitingMCU == null) {
			Logger.w(TAG, "waiting mcu is null");
			return;
		}
		if (mWaitingMCU.type == Akeychat.McuType.VideoMcu) {
			if ("three".equals(AppConfigManager.getInstance().getServer().getVideoProvider())) {
				if (!isThreeTeeInitSuccess) {
					Logger.w(TAG, "three tee is not init success");
					return;
				}
			}
		}
		if (mWaitHandlingMCUPushCall == null) {
			Logger.w(TAG, "waiting handle is null");
			return;
		}
		if (!AKApplication.isMainActivityExist()) {
			Logger.w(TAG, "main activity is not exist");
			return;
		}
		long currentTimestamp = DateUtils.getRightTime();
		if (currentTimestamp - mWaitingMCU.timestamp > 10 * 60 * 1000) {
			Logger.w(TAG, "mcu timeout,cur:" +
			currentTimestamp + ",server:" + mWaitingMCU.timestamp);
			EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils2.
					getStrByResId(R.
							string.
							call_timeout)));
			return;
		}
		// The query runs on an io thread, and an IQException is passed to the shared IQ error
		// handler.
		mWaitHandlingMCUPushCall.subscribeOn(Schedulers.io())
				.subscribe(new BaseObserver<MCUWaiting>() {
					@Override
					public void onComplete() {
						Logger.i(TAG, "query member iq is finish");
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						if (e instanceof IQException) {
							AKeyChatUtils.handleIQException((IQException) e);
						}
						Logger.w(TAG, "query member iq failed");
					}

					@Override
					public void onNext(MCUWaiting waiting) {
						Logger.i(TAG, "query member is normal next:" + waiting);
						// The pending state is cleared as soon as members arrive, so a later
						// checkMCUPush does not ring a second time.
						clearMCUPushWaitingTask();
						ArrayList<CallParty> list = null;
						// A video invite on "three" becomes an incoming AVD session. Any other
						// becomes a SIP conference call on the MCU account that waits for
						// acceptSipCall to dial. Nicks come from the user records and stay unset
						// for unknown names.
						if ("three".equals(AppConfigManager.getInstance().getServer().getVideoProvider()) && waiting.type == Akeychat.McuType.VideoMcu) {
							CallSession session = new CallSession();
							session.setCaller(waiting.caller);
							session.setIsCaller(false);
							session.setWindowMode(CallSession.WINDOW_MODE_DEFAULT);
							session.subject = waiting.callSubject;
							list = new ArrayList<>(waiting.members.size());
							for (int i = 0; i < waiting.members.size();
							     i++) {
								CallParty p = new CallParty();
								p.name = waiting.members.get(i);
								Logger.i(TAG, "check name:" + p.name);
								User u = UserManager.getInstance().getUserInfoByName(p.name);
								if (u != null) {
									p.nick = u.getDisplayNickName();
								} else {
									Logger.w(TAG, "u is null:" + p.name + ",nick is empty");
								}
								list.add(p);
							}

							session.setList(list);
							session.setRoomId(waiting.callId);
							session.setStatus(CallSession.STATUS_INCOMING);
							setThreeTeeCall(session);
							startRingtone();
							startThreeTeeActivity(ThreeTeeCallActivity.PURPOSE_FOR_INCOMING_VIDEO_CALL);
						} else {
							SipCall call = new SipCall(mMcuAccount, 1);
							call.setCallUsername(waiting.caller);
							call.isVideo = waiting.type == Akeychat.McuType.VideoMcu;
							call.isConference = true;
							call.subject = waiting.callSubject;
							list = new ArrayList<>(waiting.members.size());
							for (int i = 0; i < waiting.members.size(); i++) {
								CallParty p = new CallParty();
								p.name = waiting.members.get(i);
								User u = UserManager.getInstance().getUserInfoByName(p.name);
								if (u != null) {
									p.nick = u.getDisplayNickName();
								} else {
									Logger.w(TAG, "u is null:" + p.name + ",nick is empty");
								}
								if (call.getCallUsername().equals(p.name)) {
									p.setCaller(true);
								}
								list.add(p);
							}


							call.callees = list;
							call.akeyCallId = waiting.callId;
							mCurrentCall.compareAndSet(null, call);
							startRingtone();

							int callType = -1;
							if (call.isVideo) {
								callType = SipCall.TYPE_VIDEO_CONFERENCE;
							} else {
								callType = SipCall.TYPE_AUDIO_CONFERENCE;
							}
							startCallActivity(call.getCallUsername(), call.akeyCallId, "voip_sip_conf_invite", callType);
						}

						// Lock mode values below 3 force the lock screen after the incoming call
						// UI is shown.
						if (AppConfigManager.getInstance().getLockMode() < 3) {
							AKApplication.forceShowLock();
						}
					}

				});
	}

	/**
	 * Requires a usable XMPP connection. It subscribes the parked ready IQ on a new thread, and on
	 * success opens CallActivity with "voip_p2p_push_incoming", the caller's JID local part and
	 * the session id. startCallActivity drops that purpose unless a SIP call is already current.
	 */
	public void checkVoIPPush() {
		if (!ConnectionManager.getInstance().isEffective()) {
			Logger.w(TAG, "xmpp is not effective");
			return;
		}
		if (mWaitHandlingVoIPPushCall == null) {
			Logger.w(TAG, "mWaitHandlingVoIPPushCall is null");
			return;
		}
		mWaitHandlingVoIPPushCall.subscribeOn(Schedulers.newThread())
				.subscribe(new BaseObserver<WaitingCalleePartInfo>() {
					@Override
					public void onComplete() {
						Logger.i(TAG, "tell caller iq is finish");
					}

					@Override
					public void onError(Throwable e) {
						Logger.w(TAG, "tell caller iq failed");
					}

					@Override
					public void onNext(WaitingCalleePartInfo info) {
						Logger.i(TAG, "tell caller iq is normal next:" + info);
						clearVoIPPushWaitingTask();
						if (info.isSuccess) {
							if (AppConfigManager.getInstance().getLockMode() < 3) {
								AKApplication.forceShowLock();
							}
							startCallActivity(info.caller.split("@")[0], info.voipSessionId, "voip_p2p_push_incoming",-1);
						} else {
							Logger.w(TAG, "callee is not  success");
						}
					}

				});
		// The field is nulled right after subscribing, so a second checkVoIPPush cannot send a
		// second ready IQ for the same invite.
		mWaitHandlingVoIPPushCall = null;
	}

	/**
	 * Forgets the pending outgoing invite and the parked ready IQ, so a late notify then posts the
	 * timeout event.
	 */
	public void clearVoIPPushWaitingTask() {

		mWaitingCall = null;
		mWaitHandlingVoIPPushCall = null;
		Logger.w(TAG, "set waiting handle call is null");
	}


	/**
	 * Forgets the parked conference invite and its query; checkMCUPush then returns early.
	 */
	public void clearMCUPushWaitingTask() {
		mWaitingMCU = null;
		mWaitHandlingMCUPushCall = null;
		Logger.w(TAG, "set waiting mcu handle call is null");
	}


	/**
	 * Result of a successful ready IQ; isSuccess is set true only on that path.
	 */
	private static class WaitingCalleePartInfo {
		String caller;
		boolean isSuccess;
		String voipSessionId;

		@Override
		public String toString() {
			return "WaitingCalleePartInfo{" +
					"caller='" + caller + '\'' +
					", voipSessionId='" + voipSessionId + '\'' +
					", isSuccess=" + isSuccess +
					'}';
		}
	}

	/**
	 * Pending push state: the two Observables are built but not subscribed until the check methods
	 * run, and the clear methods reset them in pairs.
	 */
	private WaitingCallerPartInfo mWaitingCall;
	private Observable<WaitingCalleePartInfo> mWaitHandlingVoIPPushCall;
	private Observable<MCUWaiting> mWaitHandlingMCUPushCall;
	private MCUWaiting mWaitingMCU;


	/*
	* for call UI
	* */
	private WindowManager windowManager;
	/**
	 * Reused across displays; a drag changes x and y, and each display resets them to the default
	 * corner.
	 */
	private WindowManager.LayoutParams params;
	private RelativeLayout mFloatLayout;
	/**
	 * TextViews that the one-second timer rewrites with the elapsed time; stopTimer clears the
	 * whole set.
	 */
	private SparseArray<TextView> mTimerTxts;
	/**
	 * Non-null while the timer runs; startTimer refuses to start a second one.
	 */
	private BaseObserver<Long> mTimerSub;

	/**
	 * Shows the draggable SIP call overlay unless CallActivity is on top. The layout is built once
	 * and reused until hideCallFloatWindow nulls it, so the video or audio choice is fixed when it
	 * is first built.
	 */
	public void displayCallFloatWindow() {
		List<Activity> akeyActivities = AKApplication.getAkeyActivities();
		if (akeyActivities != null && !akeyActivities.isEmpty() && akeyActivities.get(akeyActivities.size() - 1) instanceof CallActivity) {
			Logger.w(TAG, "do not show float window");
			return;
		}

		if (params == null) {
			params = new WindowManager.LayoutParams();
		}

		SipCall call = getmCurrentCall();
		if (call == null) {
			Logger.w(TAG, "call is null do not dispatch");
			return;
		}
		Context appContext = AppContext.get();
		if (mFloatLayout == null) {


			mFloatLayout = new RelativeLayout(appContext);
			TextView tv = new TextView(appContext);
			// A video call gets a 90x120 dp SurfaceView. Once its surface has a size, the call's
			// video window is attached to it on an io thread that first registers with pjsip.
			if (call.isOutputVideo()) {

				SurfaceView floatSurface = new SurfaceView(appContext);
				floatSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
					@Override
					public void surfaceCreated(SurfaceHolder holder) {

					}

					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
						SipCall call1 = VoIpManager.getInstance().getmCurrentCall();
						if (call1 == null || call1.vidWin == null) {
							Logger.i(TAG, "for some reason remote video do not display:" + call1);
						} else {
							Observable.timer(0, TimeUnit.SECONDS, Schedulers.io()).subscribe(
									aLong -> {
										VoIpManager.getInstance().makeSureCurrentThreadIsRegisteredInPjSip();
										VideoWindowHandle vWH = new VideoWindowHandle();
										vWH.getHandle().setWindow(floatSurface.getHolder().getSurface());
										try {
											call1.vidWin.setWindow(vWH);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
							);
						}
					}

					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {

					}
				});
				AKeyChatUtils.setTextColor(tv, R.color.transparent_white);
				tv.setBackgroundResource(R.color.transparent);
				//set size
				tv.setTextSize(12);
				tv.setText(AKApplication.getAppName());

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(10, 0, 0, 10);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				tv.setLayoutParams(lp);
				mFloatLayout.addView(floatSurface);
				params.width = ConvertUtils.dip2px(90);
				params.height = ConvertUtils.dip2px(120);
			} else {
				// An audio call gets a 70x70 dp green circle showing the connect time, or the
				// "calling" text before media starts.
				params.width = ConvertUtils.dip2px(70);
				params.height = ConvertUtils.dip2px(70);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(params.width, params.height);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				tv.setGravity(Gravity.CENTER);
				tv.setLayoutParams(lp);
				if (call.hasMedia()) {
					tv.setText(getTimeStrByLong(call.getCallConnectTime()));
				} else {
					tv.setText(mContext.getString(R.string.calling));
				}
				tv.setBackgroundResource(R.drawable.circle_green_btn_shape);
				tv.setClickable(false);
				tv.setTextSize(14);
				AKeyChatUtils.setTextColor(tv, R.color.white);
			}
			// The text view joins the timer set, so a running timer keeps it up to date.
			registerTimerTxt(tv);
			mFloatLayout.addView(tv);
			// A tap brings the task forward and restores CallActivity as a video or audio
			// conference, or as a one-to-one video or audio call.
			mFloatLayout.setOnClickListener(view -> {
				Logger.i(TAG, "check ak-call click float layout");

				AKApplication.moveTaskToForeground();
				SipCall call1 = VoIpManager.getInstance().getmCurrentCall();
				if (call1 != null) {
					if (call1.isConference) {
						int type = SipCall.TYPE_AUDIO_CONFERENCE;
						if (call.isVideo) {
							type = SipCall.TYPE_VIDEO_CONFERENCE;
						}
						restartCallActivity(call1.getCallUsername(), call1.akeyCallId,type);
						return;
					}
					int type = SipCall.TYPE_P2P_AUDIO;
					if (call.isOutputVideo()) {
						type = SipCall.TYPE_P2P_VIDEO;
					}
					restartCallActivity(call1.getCallUsername(), call1.getCalleeUsername(),type);
				}
			});
			// The window follows the raw finger movement from where it was at ACTION_DOWN. A
			// release more than 20 px away on either axis consumes the event, so a drag does not
			// also count as a tap.
			mFloatLayout.setOnTouchListener(new View.OnTouchListener() {
				int paramX, paramY, lastX, lastY;
				int THRESHOLD = 20;

				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							lastX = (int) event.getRawX();
							lastY = (int) event.getRawY();
							paramX = params.x;
							paramY = params.y;
							break;
						case MotionEvent.ACTION_MOVE:
							int dx = (int) event.getRawX() - lastX;
							int dy = (int) event.getRawY() - lastY;
							params.x = paramX + dx;
							params.y = paramY + dy;
							// 更新悬浮窗控件布局
							windowManager.updateViewLayout(mFloatLayout, params);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							int _x = (int) event.getRawX();
							int _y = (int) event.getRawY();
							if (Math.abs(_x - lastX) > THRESHOLD || Math.abs(_y - lastY) > THRESHOLD) {
								// 拖动手势
								return true; // 处理拖动事件
							}
							// 没有达到拖动的阈值
							break;
					}
					return false;
				}
			});
		}

		if (windowManager == null) {
			windowManager = (WindowManager) appContext
					.getSystemService(Context.WINDOW_SERVICE);
		}

		// A system alert window drawn above other apps; it neither takes focus nor blocks touches
		// outside itself.
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		// 设置图片格式,效果为背景透明
		params.format = PixelFormat.RGBA_8888;
		// 设置Window flag
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		Logger.i(TAG, "check for float window,display it-pjsip");

		int i = ScreenUtils.screenHeight();
		// Near the right edge with a 20 px margin, e.g. screen width 1080 and window width 270
		// give x = 790. -params.height >> 1 parses as (-height) >> 1, so a height of 240 gives y =
		// -120.
		params.x = ScreenUtils.screenWidth() - this.params.width - 20;
		params.y = -params.height >> 1;

		// The view is added only when it is not attached yet, and isAddFloat is set true either
		// way.
		if (mFloatLayout.getParent() == null) {
			windowManager.addView(mFloatLayout, params);
		} else {
			Logger.w(TAG, "error happen,");
		}

		isAddFloat = true;
	}

	/**
	 * Posted to the main thread with a zero-delay timer so pjsip and io threads can call it.
	 * Removal also nulls the layout and the window manager, so the next display builds a layout
	 * that matches the call as it is then.
	 */
	public void hideCallFloatWindow() {
		Observable.timer(0, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
				.subscribe(aLong -> {
					if (windowManager != null) {
						if (mFloatLayout != null && isAddFloat) {
							windowManager.removeViewImmediate(mFloatLayout);
							isAddFloat = false;
							mFloatLayout = null;
							windowManager = null;
						}
					}
				});

	}

	/**
	 * Views are keyed by their hashCode, so registering the same view twice keeps one entry; a
	 * null view is ignored after the set has been created.
	 */
	public void registerTimerTxt(TextView tv) {
		if (mTimerTxts == null) {
			mTimerTxts = new SparseArray<>();
		}
		if (tv == null) {
			Logger.w(TAG, "empty text view");
			return;
		}
		mTimerTxts.put(tv.hashCode(), tv);
	}

	public void unregisterTimerTxt() {
		if (mTimerTxts != null) {
			mTimerTxts.clear();
		}
	}

	/**
	 * Needs a SIP call or an AVD session. Ticks 0, 1, 2 and so on each second on the main thread,
	 * writing the count into the call's or session's connect time and into every registered text
	 * view. A restart after stopTimer counts from 0 again.
	 */
	public void startTimer() {

		SipCall call = getmCurrentCall();
		CallSession session = getCurrentThreeTeeCall();
		if (call == null && session == null) {
			Logger.w(TAG, "empty call obj do not start timer");
			return;
		}
		if (mTimerSub != null) {
			Logger.w(TAG, "timer is running do not need run new one,pls check code you should not start it again");
			return;
		}
		mTimerSub = new BaseObserver<Long>() {

			@Override
			public void onComplete() {

			}

			@Override
			public void onError(Throwable e) {

			}

			@Override
			public void onNext(Long aLong) {
				if (call != null) {
					call.setCallConnectTime(aLong);
				}
				if (session != null) {
					session.setConnectedTime(aLong);
				}
				String timeStr = getTimeStrByLong(aLong);
				Logger.i(TAG, "set current time:" + aLong);
				for (int i = 0; i < mTimerTxts.size(); i++) {
					int keyAt = mTimerTxts.keyAt(i);
					TextView tv = mTimerTxts.get(keyAt);
					if (tv != null) {
						tv.setText(timeStr);
					} else {
						Logger.i(TAG, "tv is null:" + tv);
					}
				}
			}
		};
		Observable.interval(0, 1, TimeUnit.SECONDS, Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(mTimerSub);
	}

	/**
	 * Formats seconds as mm:ss under an hour and as hh:mm:ss from an hour on. For example, 45
	 * gives "00:45", 125 gives "02:05" and 3725 gives "01:02:05".
	 */
	private String getTimeStrByLong(long aLong) {
		String timeStr = null;
		long hour = 0;
		long minute = 0;
		long second = 0;
		if (aLong < 60) {
			second = aLong;
			timeStr = "00:" + (second < 10 ? "0" + second : "" + second);
		} else if (aLong >= 60 && aLong < 3600) {
			minute = aLong / 60;
			second = aLong % 60;
			timeStr = (minute < 10 ? "0" + minute : minute) + ":" + (second < 10 ? "0" + second : second);
		} else if (aLong >= 3600) {
			hour = aLong / 3600;
			timeStr = (hour < 10 ? "0" + hour : "" + hour);
			minute = aLong % 3600 / 60;
			timeStr = minute < 10 ? timeStr + ":0" + minute : timeStr + ":" + minute;
			second = aLong % 60;
			timeStr = second < 10 ? timeStr + ":0" + second : timeStr + ":" + second;
		}
		return timeStr;
	}

	/**
	 * Disposes the tick subscription and also empties the timer view set, so overlays must
	 * register their views again after any call change.
	 */
	public void stopTimer() {
		if (mTimerSub != null) {
			mTimerSub.dispose();
			mTimerSub = null;
		}
		unregisterTimerTxt();
	}


	/**
	 * Posts the log message to the UI at once through the default EventBus, then saves it on an io
	 * thread. The save reports no result and errors are ignored.
	 */
	public void saveSipCallMessage(CallLog callLog) {

		ChatMessage message = getCallLogMsg(callLog);
		EventBus.getDefault().post(new ChatMessageEvent(message));
		Observable.create(emitter -> {
			MessageManager.getInstance().saveIMMessage(message);
		}).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
				.subscribe(new BaseObserver<Object>() {

					@Override
					public void onError(Throwable e) {

					}

					@Override
					public void onNext(Object obj) {
					}

					@Override
					public void onComplete() {
					}
				});
	}

	/**
	 * Same post-then-persist pattern as saveSipCallMessage, updating an existing stored message
	 * instead of inserting one.
	 */
	public void updateSipCallMessage(ChatMessage message) {
		EventBus.getDefault().post(new ChatMessageEvent(message));
		Observable.create(emitter -> {
			MessageManager.getInstance().updateIMMessage(message);
		}).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
				.subscribe(new BaseObserver<Object>() {

					@Override
					public void onError(Throwable e) {

					}

					@Override
					public void onNext(Object obj) {
					}

					@Override
					public void onComplete() {
					}
				});
	}


	/**
	 * Builds a read, successful "sip_call" chat message. with is the peer at the XMPP domain and
	 * from is the caller at the same domain, e.g. "u7@domain". The timestamp is the call start and
	 * the direction comes from isIncoming. The unique id is generated last because it is derived
	 * from the filled message.
	 */
	public ChatMessage getCallLogMsg(CallLog callLog) {

		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setReadStatus("read");
		chatMessage.setStatus("success");
		String channel = callLog.getWith() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain();
		chatMessage.setWith(channel);
		chatMessage.setType("sip_call");
		chatMessage.setDestroy("never_burn");
		chatMessage.setTimestamp(callLog.getStartime() + "");
		chatMessage.setSecurity(callLog.getSecurity());
		chatMessage.setAKeyType(AKeyManager.getInstance().getWorkingAKey().getType());
		chatMessage.setChatType(callLog.getChatType());
		chatMessage.setCallLog(callLog);
		chatMessage.setContent(callLog.dumps());
		String from = callLog.getCaller() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain();
		chatMessage.setFrom(from);
		if (callLog.isIncoming()) {
			chatMessage.setDir("recv_message");
		} else
			chatMessage.setDir("send_message");
		chatMessage.setUniqueId(StringUtils2.genMessageUniqueId(chatMessage));
		return chatMessage;
	}

	/*
	* for call UI end
	* */

	private Observable<String> willLaunchVideoConf;

	/**
	 * Starts the AVD engine only when the server config supports a video MCU. A non-zero result
	 * from the immediate init call is only logged. A failed onInitResult retries after 5 seconds,
	 * and a success applies the camera, resolution, codec and data-channel options and then
	 * replays a parked MCU push.
	 */
	public void initAVD() {
		if (!isSupportVideoMcu()) {
			Logger.w(TAG, "not support video mcu");
			return;
		}
		N2MSetting.getInstance().init(mContext);
		Log.i(TAG, "onCreate, begin init AVDEngine ");

		String jobDir = FileUtils.getGlobalCachePath();
		avdListener = new AVDEngine.Listener() {

			@Override
			public void onInitResult(int result) {
				Log.i(TAG, "onInitResult result:" + result);

				if (result != 0) {
					Log.w(TAG, "init failed");
					initAVDAfterFailed();
					return;
				}
				cancelInitTask();
				isThreeTeeInitSuccess = true;
				AVDEngine.instance().setOption(AVDEngine.Option.eo_camera_mode_frontback,
						"true");
				AVDEngine.instance().setOption(AVDEngine.Option.eo_camera_capability_default,
						N2MSetting.getInstance().getVideoResolutionOption());
				AVDEngine.instance().setOption(AVDEngine.Option.eo_video_codec_priority,
						N2MSetting.getInstance().getVideoCodecOption());
				AVDEngine.instance().setOption(AVDEngine.Option.eo_data_channel_tcp_priority,
						N2MSetting.getInstance().getDataChannelNetOption());
				checkMCUPush();
			}

			@Override
			public void onUninitResult(int reason) {
				Log.i(TAG, "onUninitResult reason:" + reason);
			}

			@Override
			public void onFindRoomsResult(int result, List<RoomInfo> roomsInfo) {

			}

			@Override
			public void onGetRoomResult(int result, RoomInfo roomInfo) {
				Log.i(TAG, "onGetRoomResult,result=" + result + ",roomId=" + roomInfo.toString());
			}

			// After scheduleRoom, the new room id is stored in the session and the invite
			// Observable from sendThreeTeeConfInvite is subscribed. Once it emits, the join
			// listener gets the schedule result and room id.
			@Override
			public void onScheduleRoomResult(int result, String roomId) {
				Log.i(TAG, "onScheduleRoomResult,result=" + result + ",roomId=" + roomId);

				CallSession session = getCurrentThreeTeeCall();
				if (session != null) {
					session.setRoomId(roomId);
					if (willLaunchVideoConf != null) {
						willLaunchVideoConf.subscribeOn(Schedulers.io())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(new BaseObserver<String>() {
									@Override
									public void onComplete() {
										Logger.w(TAG, "invite complete");
									}

									@Override
									public void onError(Throwable t) {
										if (t != null) {
											t.printStackTrace();
										}
										Logger.w(TAG, "invite excp");
									}

									@Override
									public void onNext(String response) {
										CallSession session = getCurrentThreeTeeCall();
										if (session != null) {
											Logger.i(TAG, "schedule room id:" + session.getRoomId());

											if (mJoinResultListener != null) {
												mJoinResultListener.result(result, session.getRoomId());
											} else {
												Logger.w(TAG, "join result is null");
											}

										} else {
											Logger.w(TAG, "null empty");
										}
									}
								});
					}
				} else {
					Logger.w(TAG, "call is null return");
				}
			}

			@Override
			public void onCancelRoomResult(int result, String roomId) {
			}
		};
		// [3TEE]After set the listener and option,I'll call this method to init AVDEngine.
		int ret = AVDEngine.instance().init(mContext,
				avdListener,
				getThreeTeeServer(),
				getThreeTeeAccessKey(),
				getThreeTeeSecretKey());
		if (ret != 0) {
			Log.e(TAG, "onCreate, init AVDEngine failed. ret=" + ret);
		}
	}

	/**
	 * Each failed init result schedules one more attempt 5 seconds later on a new thread, so
	 * retries go on until the engine reports success; the return value of init is ignored.
	 */
	private void initAVDAfterFailed() {
		Observable.timer(5, TimeUnit.SECONDS, Schedulers.newThread())
				.subscribe(a -> {
					int ret = AVDEngine.instance().init(mContext,
							avdListener,
							getThreeTeeServer(),
							getThreeTeeAccessKey(),
							getThreeTeeSecretKey());
				});
	}

	/**
	 * Disposes mAVDInitSub if it is set and still live, then clears the field.
	 */
	private void cancelInitTask() {
		if (mAVDInitSub != null) {
			if (!mAVDInitSub.isDisposed()) {
				mAVDInitSub.dispose();
			}
		}
		mAVDInitSub = null;
	}

	private BaseObserver mAVDInitSub;

	AVDEngine.Listener avdListener;

	public void setJoinResultListener(ThreeTeeCallActivity.JoinResultListener mJoinResultListener) {
		this.mJoinResultListener = mJoinResultListener;
	}

	private ThreeTeeCallActivity.JoinResultListener mJoinResultListener;

	/**
	 * Returns false when no server config is loaded, which stops initAVD.
	 */
	public boolean isSupportVideoMcu() {
		ServerConfig config = AppConfigManager.getInstance().getServer();
		if (config == null) {
			Logger.w(TAG, "null server");
			return false;
		}
		return config.isVideoMcu();
	}

	/**
	 * Returns "ip:port" for the AVD server, or null without a server config.
	 */
	private String getThreeTeeServer() {
		ServerConfig config = AppConfigManager.getInstance().getServer();
		if (config == null) {
			Logger.w(TAG, "null server");
			return null;
		}
		return config.getThreeTeeIP() + ":" + config.getThreeTeePort();
	}

	private String getThreeTeeAccessKey() {
		ServerConfig config = AppConfigManager.getInstance().getServer();
		if (config == null) {
			Logger.w(TAG, "null server-access key");
			return null;
		}
		return config.getThreeTeeAccessKey();
	}

	private String getThreeTeeSecretKey() {
		ServerConfig config = AppConfigManager.getInstance().getServer();
		if (config == null) {
			Logger.w(TAG, "null server-secret key");
			return null;
		}
		return config.getThreeTeeSecretKey();
	}

	/**
	 * Creates the holder on first use; passing null clears the AVD session, after which the line
	 * counts as free for that path.
	 */
	public void setThreeTeeCall(CallSession session) {
		if (mThreeCall == null) {
			mThreeCall = new AtomicReference<>();
		}
		mThreeCall.set(session);
	}

	public CallSession getCurrentThreeTeeCall() {
		if (mThreeCall == null) {
			Logger.w(TAG, "three three tee call is null");
			return null;
		}
		return mThreeCall.get();
	}

	/**
	 * The room id is "AK-" followed by an MD5 of the username plus the current millis, and the app
	 * room id is "APP" followed by the same hash. The room allows 32 audio streams, 8 video
	 * streams and 8 attendees, and the result arrives in onScheduleRoomResult.
	 */
	public void scheduleRoom() {
		RoomInfo info = new RoomInfo();
		String roomId = Md5Util.MD5Encode(AppConfigManager.getInstance().getUsername() + System.currentTimeMillis());
		info.setRoomId("AK" + "-" + roomId);
		info.setAppRoomId("APP" + roomId);
		info.setRoomMode(Integer.MIN_VALUE);

		info.setMaxAudio(32);
		info.setMaxVideo(8);
		info.setMaxAttendee(8);
		info.setHostPassword(null);
		info.setOwnerId(AppConfigManager.getInstance().getUsername());
		AVDEngine.instance().scheduleRoom(info);
	}

	/**
	 * Refused with a toast until the AVD engine is ready or while a SIP call exists. It builds an
	 * outgoing session with the local user as caller party and each known user in list, skipping
	 * unknown names. An existing session is restored instead of replaced.
	 */
	public void launch3TeeVideoConference(ArrayList<String> list, String simpleName, boolean isVideo) {
		if (!isThreeTeeInitSuccess) {
			EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils2.
					getStrByResId(R.string.initializing_pls_wait)));
			Logger.w(TAG, "is not successfully init");
			return;
		}
		SipCall call = getmCurrentCall();
		if (call != null) {
			Logger.w(TAG, "there is a pjsip call");
			EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils2.
					getStrByResId(R.string.has_another_call)));
			return;
		}
		CallSession session = getCurrentThreeTeeCall();
		if (session == null) {
			session = new CallSession();
			session.setSubject(getmCurrentSub());
			User user = UserManager.getInstance().getUserMe();
			CallParty party = null;
			User u = null;
			ArrayList<CallParty> parties = new ArrayList<>();
			party = new CallParty();
			party.setName(user.getName());
			party.setNick(user.getDisplayNickName());
			party.setCaller(true);
			session.setCaller(user.getName());
			session.setIsCaller(true);
			session.setStatus(CallSession.STATUS_OUTGOING);
			session.setWindowMode(CallSession.WINDOW_MODE_DEFAULT);
			parties.add(party);

			for (String name : list) {
				u = UserManager.getInstance().getUserInfoByName(name);
				if (u == null) {
					Logger.w(TAG, "illegal state,pls check code");
					continue;
				}
				party = new CallParty();
				party.setCaller(false);
				party.setName(u.getName());
				party.setNick(u.getDisplayNickName());
				parties.add(party);
			}
			session.setList(parties);
			session.setSimpleName(simpleName);
			setThreeTeeCall(session);
			startThreeTeeActivity(ThreeTeeCallActivity.PURPOSE_FOR_VIDEO_CALL);
		} else {
			Logger.w(TAG, "current call is not null");
			startThreeTeeActivity(ThreeTeeCallActivity.PURPOSE_FOR_RESTORE);
		}
	}

	/**
	 * Only builds the invite Observable; the sending happens when onScheduleRoomResult subscribes
	 * it after a room id exists, so the body's callId is the scheduled room id. Every party in the
	 * session list gets a "voip_call" message, and for a session from launch3TeeVideoConference
	 * that list includes the local user.
	 */
	public void sendThreeTeeConfInvite() {
		willLaunchVideoConf = Observable.create(sup -> {
			User user = UserManager.getInstance().getUserMe();
			if (user != null) {
				CallSession currentThreeTeeCall = getCurrentThreeTeeCall();
				JSONObject object = new JSONObject();
				object.put("callId", currentThreeTeeCall.getRoomId());
				object.put("caller", currentThreeTeeCall.getCaller());
				object.put("subject", currentThreeTeeCall.getSubject());
				object.put("conference", true);
				object.put("video", true);
				ArrayList<CallParty> list = currentThreeTeeCall.getList();
				JSONArray jsonArray = new JSONArray(list.size());
				boolean groupCall = !TextUtils.isEmpty(currentThreeTeeCall.getSimpleName());
				Group g = null;
				if (groupCall) {
					g = GroupManager.getInstance().getGroupbySimplename(currentThreeTeeCall.getSimpleName());
				}
				for (CallParty u : list) {
					CallParty callParty1 = new CallParty();
					JSONObject jsonObject = new JSONObject();
					if (groupCall) {
						GroupUser groupUser = g.getMemberByName(u.name);
						callParty1.setName(groupUser.getName());
						callParty1.setNick(groupUser.getDisplayNameIgnorRemark());
						jsonObject.put("name", groupUser.getName());
						jsonObject.put("nick", groupUser.getDisplayNameIgnorRemark());
					} else {
						User realU = UserManager.getInstance().getUserInfoByName(u.name);
						jsonObject.put("name", realU.getName());
						jsonObject.put("nick", realU.getDisplayNickName());
						callParty1.setName(realU.getName());
						callParty1.setNick(realU.getDisplayNickName());
					}
					jsonArray.add(jsonObject);
				}

				object.put("callees", jsonArray);

				XMPPConnection connection = ConnectionManager.getInstance().
						getConnection();
				for (CallParty party : list) {
					Message message = new Message();
					message.setType(Message.Type.chat);
					String jid = null;
					if (groupCall) {
						GroupUser u = g.getMemberByName(party.name);
						jid = u.getJID();

					} else {
						User u = UserManager.getInstance().getUserInfoByName(party.name);
						jid = u.getJID();
					}
					EntityBareJid jid1 = UserManager.getEntityJid(jid);
					MessageManager.addProperty(message, "message.prop.id", StringUtils2.genMessageUniqueId(new ChatMessage()));
					MessageManager.addProperty(message, "message.prop.timestamp", DateUtils.getRightTime());
					MessageManager.addProperty(message, "message.prop.with", jid);
					MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
					MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "voip_call");
					message.setBody(object.toJSONString());
					if (connection != null) {
						try {
							message.setTo(jid1);
							connection.sendStanza(message);
						} catch (Exception ex) {
							ex.printStackTrace();
							sup.onError(ex);
							return;
						}
					} else {
						Logger.w(TAG, "call failed for empty call");
					}
				}
				sup.onNext(currentThreeTeeCall.getRoomId());
				sup.onComplete();
			} else {
				Logger.w(TAG, "illegal status ,pls check,cancel voip call");
			}
		});
	}

	/**
	 * Reuses the session's Room or obtains one for roomId and keeps it on the session. The member
	 * listener keeps each user's joined flag on the session up to date, and the join runs as the
	 * local user, whose id and name are both the username.
	 */
	public void joinConference(String roomId, Room.JoinResultListener listener) {
		CallSession session = getCurrentThreeTeeCall();
		if (session != null) {

			Room room = null;
			User user = UserManager.getInstance().getUserMe();
			if (session.getRoom() != null) {
				room = session.getRoom();
			} else {
				// [3TEE]Here is TEE's way to create a room object.
				room = Room.obtain(roomId);
				session.setRoom(room);
			}
			if (room == null) {
				Log.w(getClass().getName(), "joinConference room is  null. RoomId="
						+ roomId);
				return;
			}
			// [2Call step3]
			// Use setListener to monitor room events
			MUserManager.getUserManager(room)
					.setListener(new MUserManager.Listener() {
						@Override
						public void onUserJoinNotify(cn.tee3.avd.User user) {
							CallSession session = getCurrentThreeTeeCall();
							Logger.i(TAG, "user join:" + user.getUserName());
							if (session != null) {
								session.setUserJoinRoom(user.getUserName(), true);
							} else {
								Logger.w(TAG, "null call in join");
							}
						}

						@Override
						public void onUserLeaveNotify(cn.tee3.avd.User user) {
							Logger.i(TAG, "user leave:" + user.getUserName());
							CallSession session = getCurrentThreeTeeCall();
							if (session != null) {
								session.setUserJoinRoom(user.getUserName(), false);
							} else {
								Logger.w(TAG, "null call in leave");
							}
						}

						@Override
						public void onUserUpdateNotify(cn.tee3.avd.User user) {

						}

						@Override
						public void onUserStatusNotify(int status, String userId) {

						}

						@Override
						public void onUserDataNotify(final String dataKey,
													 final String dataValue) {

						}
					});
			String userId = user.getName();
			// Media encryption (DTLS-SRTP) on
			room.setOption(Room.Option.ro_media_use_dtls, "true");
			cn.tee3.avd.User mUser = new cn.tee3.avd.User(userId, userId, "");
			Logger.i(TAG, "start join room");
			// [2Call step2]
			// join operation
			room.join(mUser, null, listener);
		}

	}

	/**
	 * Opens ThreeTeeCallActivity with the given purpose from the topmost tracked activity without
	 * animation, or from mContext in a new task when none is tracked.
	 */
	private void startThreeTeeActivity(String purpose) {
		List<Activity> akeyActivities = AKApplication.getAkeyActivities();
		Activity activity = null;
		if (akeyActivities != null && akeyActivities.size() > 0) {
			activity = akeyActivities.get(akeyActivities.size() - 1);
		}
		Intent intent = new Intent();
		if (activity == null) {
			intent.setClass(mContext, ThreeTeeCallActivity.class);
			intent.putExtra("purpose", purpose);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
			return;
		}
		intent.setClass(activity, ThreeTeeCallActivity.class);
		intent.putExtra("purpose", purpose);
		activity.startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}


	/**
	 * Leaves the AVD room only when a session with a room exists.
	 */
	public void leaveThreeTeeRoom() {
		CallSession call = getCurrentThreeTeeCall();
		if (call != null && call.getRoom() != null) {
			call.getRoom().leave(0);
		}
	}

	private RelativeLayout mThreeTeeFloatLayout;
	private WindowManager.LayoutParams threeTeeparams;
	private WindowManager threeTeewm;

	/**
	 * Needs a video id, a context and an AVD session. When the room has video, the overlay is a
	 * 90x120 dp renderer of videoId labelled with the owner's display name; otherwise it is a
	 * 70x70 dp circle with the connected time. As with the SIP overlay, the layout is built once
	 * until it is hidden.
	 */
	public void displayThreeTeeCallFloatWindow(String videoId) {
		if (TextUtils.isEmpty(videoId)) {
			Logger.w(TAG, "empty video id do not show");
			return;
		}

		if (mContext == null) {
			Logger.w(TAG, "illegal context");
			return;
		}

		if (threeTeeparams == null) {
			threeTeeparams = new WindowManager.LayoutParams();
		}

		CallSession call = getCurrentThreeTeeCall();
		if (call == null) {
			Logger.w(TAG, "call is null do not dispatch");
			return;
		}
		MVideo video = MVideo.getVideo(call.getRoom());
		Context context = AppContext.get();
		if (mThreeTeeFloatLayout == null) {
			mThreeTeeFloatLayout = new RelativeLayout(context);
			TextView tv = new TextView(context);
			if (video != null) {
				T3VideoView renderer = new T3VideoView(context);
				String userName = video.getOwnerName(videoId);
				User u = UserManager.getInstance().getUserInfoByName(userName);
				String nick = "";
				if (u != null) {
					nick = u.getDisplayName();
				}
				renderer.setVideo(videoId, nick);
				renderer.getRender().setScalingType(VideoRenderer.ScalingType.Scale_Aspect_Full);
				video.attachRender(videoId, renderer.getRender());

				AKeyChatUtils.setTextColor(tv, R.color.transparent_white);
				tv.setBackgroundResource(R.color.transparent_absolute);
				//set size
				tv.setText(AKApplication.getAppName());
				tv.setTextSize(12);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(10, 0, 0, 10);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				tv.setLayoutParams(lp);
				mThreeTeeFloatLayout.addView(renderer);
				renderer.setNickTxt((int) mContext.getResources().getDimension(R.dimen.small_video_window_nick_height), 12);
				threeTeeparams.width = ConvertUtils.dip2px(90);
				threeTeeparams.height = ConvertUtils.dip2px(120);
			} else {
				threeTeeparams.width = ConvertUtils.dip2px(70);
				threeTeeparams.height = ConvertUtils.dip2px(70);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(threeTeeparams.width, threeTeeparams.height);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				tv.setGravity(Gravity.CENTER);
				tv.setLayoutParams(lp);
				tv.setText(getTimeStrByLong(call.getConnectedTime()));
				tv.setBackgroundResource(R.drawable.circle_green_btn_shape);
				tv.setClickable(false);
				tv.setTextSize(14);
				AKeyChatUtils.setTextColor(tv, R.color.white);
			}
			registerTimerTxt(tv);
			mThreeTeeFloatLayout.addView(tv);
			mThreeTeeFloatLayout.setOnClickListener(view -> {

				Logger.w(TAG, "start three tee activity in float window");
				AKApplication.moveTaskToForeground();
				startThreeTeeActivity(ThreeTeeCallActivity.PURPOSE_FOR_RESTORE);
			});
			mThreeTeeFloatLayout.setOnTouchListener(new View.OnTouchListener() {
				int paramX, paramY, lastX, lastY;
				int THRESHOLD = 20;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							lastX = (int) event.getRawX();
							lastY = (int) event.getRawY();
							paramX = threeTeeparams.x;
							paramY = threeTeeparams.y;
							break;
						case MotionEvent.ACTION_MOVE:
							int dx = (int) event.getRawX() - lastX;
							int dy = (int) event.getRawY() - lastY;
							threeTeeparams.x = paramX + dx;
							threeTeeparams.y = paramY + dy;
							// 更新悬浮窗控件布局
							threeTeewm.updateViewLayout(mThreeTeeFloatLayout, threeTeeparams);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							int _x = (int) event.getRawX();
							int _y = (int) event.getRawY();
							if (Math.abs(_x - lastX) > THRESHOLD || Math.abs(_y - lastY) > THRESHOLD) {
								// 拖动手势
								return true; // 处理拖动事件
							}
							// 没有达到拖动的阈值
							break;
					}
					return false;
				}
			});
		}

		if (threeTeewm == null) {
			threeTeewm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
		}

		threeTeeparams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		// 设置图片格式,效果为背景透明
		threeTeeparams.format = PixelFormat.RGBA_8888;
		// 设置Window flag
		threeTeeparams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		int i = ScreenUtils.screenHeight();
		// The window is placed at the right edge with a 20 px margin and vertically centred within
		// the top three quarters of the screen. For a height i of 1920 and a window of 360 px:
		// (1920 - 480 - 360) >> 1 = 540.
		threeTeeparams.x = ScreenUtils.screenWidth() - this.threeTeeparams.width - 20;
		threeTeeparams.y = ((i - (i >> 2)) - this.threeTeeparams.height) >> 1;
		Logger.i(TAG, "check for float window,display it-3tee");

		if (mThreeTeeFloatLayout.getParent() == null) {
			threeTeewm.addView(mThreeTeeFloatLayout, threeTeeparams);
		} else {
			Logger.w(TAG, "float window already added");
		}

		isAddThreeTeeFloat = true;
	}

	/**
	 * Runs on the main thread. When clearVideo is set and the session has video, every T3VideoView
	 * renderer is detached before the view is removed. The window manager is kept for reuse,
	 * unlike in hideCallFloatWindow.
	 */
	public void hideThreeTeeCallFloatWindow(boolean clearVideo) {
		Observable.timer(0, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
				.subscribe(aLong -> {
					if (threeTeewm != null) {
						if (mThreeTeeFloatLayout != null && isAddThreeTeeFloat) {
							int childCount = mThreeTeeFloatLayout.getChildCount();
							CallSession three = getCurrentThreeTeeCall();
							if (three != null && three.getVideo() != null && clearVideo) {
								for (int i = 0; i < childCount; i++) {
									View v = mThreeTeeFloatLayout.getChildAt(i);
									if (v instanceof T3VideoView) {
										T3VideoView ttv = (T3VideoView) v;
										three.getVideo().detachRender(ttv.getRender());
									}
								}
							}

							threeTeewm.removeViewImmediate(mThreeTeeFloatLayout);
							isAddThreeTeeFloat = false;
							mThreeTeeFloatLayout = null;
						}
					}
				});
	}


	public Observable<ArrayList<String>> queryMCUMember() {
		SipCall call = getmCurrentCall();
		if (call == null) {
			Logger.w(TAG, "empty call pls check your code");
			return null;
		}
		ServerConfig server = AppConfigManager.getInstance().getServer();
		if (server == null) {
			Logger.w(TAG, "server is null");
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("https://");
		sb.append(server.getAppSrvHost());
		sb.append(":");
		sb.append(server.getAppSrvPort());

		OkHttpClient client = HttpUrlTools.getOkHttpClientBuilder(
				sb.append("").toString(), AppConfigManager.getInstance().getAccessToken())
				.build();
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(sb.toString())
				.client(client)
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
				.build();
		MucMembersApi api = retrofit.create(MucMembersApi.class);
		return (api.getMUCMembers(call.akeyCallId)
				.map(membersResult -> {
					if (membersResult == null) {
						Logger.w(TAG, "query result is null");
						return new ArrayList<String>();
					}
					if (membersResult.returnCode != 0) {
						Logger.i(TAG, "return code is not 0:" + membersResult.returnCode +
								",des:" +
								membersResult.description);
						return new ArrayList<String>();
					}
					int size = membersResult.uids.size();
					ArrayList<String> uidLists = new ArrayList<>(size);
					for (Object uid : membersResult.uids) {
						uidLists.add("u" + (String) uid);
					}
					return uidLists;
				}));
	}

	/**
	 * True only for a one-to-one SIP call whose caller or callee name equals the deleted user's
	 * name; conferences and AVD sessions never match.
	 */
	public boolean isDeletedUser(User deletedUser) {
		if (deletedUser != null) {
			SipCall call = getmCurrentCall();
			if (call != null) {
				String caller = call.getCallUsername();
				String callee = call.getCalleeUsername();
				String deletedName = deletedUser.getName();
				if (!call.isConference) {
					if (deletedName.equals(caller)
							|| deletedName.equals(callee)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Ends the current call when the deleted user is its peer; see isDeletedUser for which calls
	 * match.
	 */
	public void handleUserDelete(User deletedUser) {
		if (isDeletedUser(deletedUser)) {
			hangUpSipCall(null);
		}
	}
}
