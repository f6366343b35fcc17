/*
 * Extends the pjsua2 Call with the app's per-call state: the caller and callee list, conference
 * and video flags, and local mute, loudspeaker, video-output and connect-timer flags. pjsua2
 * invokes onCallState and onCallMediaState. Both pass the call to VoIpManager.observer. On
 * disconnect the native call is deleted. When media becomes active, audio is wired between the
 * sound device and the call. The mute and video toggles compare the requested state with the
 * stored flag and do nothing when they already match. The remaining helpers search, filter or
 * remove entries of the callees list by name.
 */
package org.pjsip.pjsua2.app;

import app.im.AppContext;
import app.im.sdk.manager.AppConfigManager;

import android.content.Context;
import android.media.AudioManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallVidSetStreamParam;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua2;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.pjsip.pjsua2.pjsua_call_vid_strm_op;

public class SipCall extends Call {

    public static final String IS_VIDEO = "is_video";
    private boolean localMute;
    private boolean isOutputVideo;
    private boolean isLoudspeaker;
    public VideoWindow vidWin = null;
    public VideoPreview vidPrev;
    /**
     * Set on the first active audio or video media, so the earpiece default from
     * setLoudspeakerMode(false) is applied only once per call, not on every later media update.
     */
    private boolean isHadInitAudioDevice;
    /**
     * Integer event codes. Within this class only CALL_MEDIA_STATE is used, as the type passed to
     * notifyCallMediaState.
     */
    public static final int INCOMING_CALL = 1;
    public static final int CALL_STATE = 2;
    public static final int REG_STATE = 3;
    public static final int BUDDY_STATE = 4;
    /**
     * The type onCallMediaState reports once it has set up audio or video.
     */
    public static final int CALL_MEDIA_STATE = 5;
    public static final int ACCOUNT_NOT_SET = 6;
    public static final int CALL_EXCP = 7;
    public static final int HAS_CALL = 8;
    public static final String START_PURPOSE_KEY = "start_purpose";
    public static final String STATUS_KEY = "status";
    public static final String VOIP_P2P_CALL = "voip_p2p_call";
    public static final String VOIP_SIP_CONF_INVITE = "voip_sip_conf_invite";
    public static final String VOIP_P2P_INCOMING = "voip_p2p_incoming";
    public static final String VOIP_P2P_PUSH_INCOMING = "voip_p2p_push_incoming";



    public static final String VOIP_RESTORE_CALL_UI = "voip_restore_call_ui";
    public static final String VOIP_VIDEO_KEY = "video";
    public static final String VOIP_CALLER_KEY = "caller";
    public static final String VOIP_CALL_ID_KEY = "callId";
    public static final String VOIP_CALL_EES_KEY = "callees";
    public static final String VOIP_CALL_NICK_KEY = "nick";
    public static final String VOIP_CONFERENCE_KEY = "conference";
    public static final String VOIP_SUBJECT_KEY = "subject";
    public static final String VOIP_CALL_NAME_KEY = "name";
    public static final String CALL_ENTER = "enter";
    public static final String CALL_LEAVE = "leave";
    public static final String CALL_MUTE = "mute";
    public static final String CALL_UNMUTE = "unmute";



    public static final String VOIP_STATE_UPDATE = "update_state";
    public static final String CALL_EE_KEY = "call_ee_key";
    public static final String CALL_ER_KEY = "call_er_key";
    public static final String CALL_TYPE_KEY = "call_type_key";

    public String subject;
    /**
     * Conference or call participants, matched by name. May be null; the name-based helpers below
     * check for that before searching.
     */
    public ArrayList<CallParty> callees;
    public boolean isVideo;
    public boolean isConference;
    public int status;
    public String simpleGroupName;
    public String akeyCallId;
    private String caller;
    private String callUsername;
    private String calleeUsername;
    private String TAG = "SipCall";
    private boolean isCallValid = true;
    private boolean isStartTimer;
    /**
     * Starts at 1 and holds whatever setCallConnectTime last stored.
     */
    private long callConnectTime = 1;
    private boolean isConnected;

    public static int INVITE_TIMEOUT = 45;

    /**
     * Call-type codes for one-to-one and conference calls, each either audio or video.
     */
    public static final int TYPE_P2P_AUDIO = 1;
    public static final int TYPE_P2P_VIDEO = 2;
    public static final int TYPE_VIDEO_CONFERENCE = 3;
    public static final int TYPE_AUDIO_CONFERENCE = 4;

    SipCall(SipAccount acc, int call_id) {
        super(acc, call_id);
    }
    public String getCalleeUsername() {
        return calleeUsername;
    }

    public void setCalleeUsername(String calleeUsername) {
        this.calleeUsername = calleeUsername;
    }

    public boolean isCallValid() {
        return isCallValid;
    }

    public void setCallValid(boolean callValid) {
        isCallValid = callValid;
    }

    public String getCaller() {
        return caller;
    }

    /**
     * Derives callUsername from a URI-like caller. For example, "sip:1234@host" splits on ":" into
     * "sip" and "1234@host". The second part splits on "@" to give "1234", so callUsername becomes
     * "u1234". A trailing ":5060" does not change this, because only element 1 is used. Any caller
     * lacking either ":" or "@" is used as-is. The caller must not be null, since contains is
     * called on it.
     */
    public void setCaller(String caller) {
        this.caller = caller;
        if(caller.contains(":")&&caller.contains("@")) {
            String[] contents = caller.split(":");
            contents = contents[1].split("@");
            callUsername = "u"+contents[0];
        }else {
            callUsername = caller;
        }
    }

    public void setCallUsername(String callUsername) {
        this.callUsername = callUsername;
    }

    public String getCallUsername() {
        return callUsername;
    }

    /**
     * Produces {callId, callees:[{name}...], caller}, with nicknames left out. The caller is the
     * raw string given to setCaller, not callUsername. The callees list must be non-null here.
     */
    public JSONObject callInfoToJsonObjWithoutNick() {
        JSONObject callInfoJsonObj = new JSONObject();
        callInfoJsonObj.put(SipCall.VOIP_CALL_ID_KEY, akeyCallId);
        {
            JSONArray callees = new JSONArray(this.callees.size());
            //callee
            for (CallParty callPartyEntity : this.callees) {
                JSONObject callPartyJsonObj = new JSONObject();
                callPartyJsonObj.put(SipCall.VOIP_CALL_NAME_KEY, callPartyEntity.name);
                callees.add(callPartyJsonObj);
            }
            callInfoJsonObj.put(SipCall.VOIP_CALL_EES_KEY, callees);
        }
        {
            //caller
            callInfoJsonObj.put(SipCall.VOIP_CALLER_KEY, caller);
        }
        return callInfoJsonObj;
    }


    @Override
    public void onCallState(OnCallStateParam prm) {
        VoIpManager.observer.notifyCallState(this);
        try {
            CallInfo ci = getInfo();
            switch (ci.getState()) {
                case PJSIP_INV_STATE_DISCONNECTED:
                    try {
                        // Releases the native call once the invite reaches DISCONNECTED. Errors
                        // are swallowed so the callback never throws back into pjsua2.
                        delete();
                    } catch (Exception e) {
                    }
            }
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        CallInfo ci;
        try {
            ci = getInfo();
        } catch (Exception e) {
            return;
        }
        int type = -1;

        CallMediaInfoVector cmiv = ci.getMedia();

        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            // Audio is wired both when active and when the remote side holds it.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                            cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
                // unfortunately, on Java too, the returned Media cannot be downcasted to AudioMedia
                Media m = getMedia(i);
                AudioMedia am = AudioMedia.typecastFromMedia(m);
                // connect ports
                try {
                    // The first call sends microphone capture into the call. The second plays the
                    // call's audio on the playback device. If either throws, this media entry is
                    // skipped, so neither flags nor type change for it.
                    VoIpManager.ep.audDevManager().getCaptureDevMedia().startTransmit(am);
                    am.startTransmit(VoIpManager.ep.audDevManager().getPlaybackDevMedia());
                } catch (Exception e) {
                    continue;
                }
                // Only the first successful audio setup marks the call connected, switches to
                // earpiece and reports the media state. Later audio-only updates leave type at -1.
                if (!isHadInitAudioDevice) {
                    setConnected(true);
                    isHadInitAudioDevice = true;
                    setLoudspeakerMode(false);
                    type = CALL_MEDIA_STATE;
                }
                // Media entries are visited in order. An audio entry listed after a video entry
                // therefore resets this flag to false, while a later video entry sets it back to
                // true.
                isOutputVideo = false;
            } else if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO
                    && cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE
                    && cmi.getVideoIncomingWindowId() != pjsua2.INVALID_ID) {

                // Video marks the call connected whether or not audio was set up first.
                setConnected(true);

                if (!isHadInitAudioDevice) {
                    isHadInitAudioDevice = true;
                    setLoudspeakerMode(false);
                }
                // Fresh wrappers for the incoming window and capture device replace any previous
                // ones on each active video update.
                vidWin = new VideoWindow(cmi.getVideoIncomingWindowId());
                vidPrev = new VideoPreview(cmi.getVideoCapDev());
                isOutputVideo = true;
                type = CALL_MEDIA_STATE;
            }

        }
        VoIpManager.observer.notifyCallMediaState(this, type);
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public void setLocalMute(boolean mute) {
        localMute = mute;
    }

    public void setLoudspeaker(boolean isLoudspeaker) {
        this.isLoudspeaker = isLoudspeaker;
    }

    public boolean isLocalMute() {
        return localMute;
    }


    public void setOutputVideo(boolean isOutputVideo) {
        this.isOutputVideo = isOutputVideo;
    }

    public long getCallConnectTime() {
        return callConnectTime;
    }

    public CallParty getCallParty(String name) {
        if (callees == null || name == null) {
            return null;
        }
        for (CallParty party : callees) {
            String callName = party.name;
            if (!name.equals(callName)) {
                continue;
            }
            return party;
        }
        return null;
    }

    /**
     * Returns null when there is no callee list. Otherwise it returns a new list holding only the
     * in-room parties, which may be empty.
     */
    public ArrayList<CallParty> getCallPartyInConference() {
        ArrayList<CallParty> callees = null;
        if (this.callees == null) {
            return callees;
        }
        callees = new ArrayList<CallParty>(this.callees.size());
        for (CallParty party : this.callees) {
            if (party.isInRoom()) {
                callees.add(party);
            }
        }
        return callees;
    }


    public void setCallConnectTime(long callConnectTime) {
        this.callConnectTime = callConnectTime;
    }

    public boolean isStartTimer() {
        return isStartTimer;
    }

    public void setStartTimer(boolean startTimer) {
        isStartTimer = startTimer;
    }

    public boolean isLoudspeaker() {
        return isLoudspeaker;
    }

    public void setLoudspeakerMode(boolean loudspeaker) {
        // Changes Android's speakerphone routing and then records the flag. By contrast,
        // setLoudspeaker only records the flag.
        AudioManager audioManager = (AudioManager) AppContext.get().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(loudspeaker);
        setLoudspeaker(loudspeaker);
    }

    public boolean isOutputVideo() {
        return isOutputVideo;
    }

    public void setOutputVideoMode(boolean outputVideo) {
        // No-op when the request equals the current flag. Otherwise the video stream is added or
        // removed with default parameters. The flag is updated even if vidSetStream throws.
        if (isOutputVideo && outputVideo || !isOutputVideo && !outputVideo) {
            return;
        }
        CallVidSetStreamParam vp = new CallVidSetStreamParam();
        try {
            vidSetStream(outputVideo ? pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_ADD : pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_REMOVE, vp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        isOutputVideo = outputVideo;
    }

    public void setMuteMode(boolean mute) {
        // In a conference, the user's own CallParty audio flag is updated before the native state
        // is checked. It is found by matching the configured username, and only the first match
        // changes. This happens even when the native mute turns out to be a no-op.
        if (isConference) {
            for (CallParty party : callees) {
                String partyName = party.name;
                String myName = AppConfigManager.getInstance().getUsername();
                if (!partyName.equals(myName)) {
                    continue;
                }
                party.setOutAudio(!mute);
                break;
            }
        }
        // Returns early when the stored flag already equals the request.
        if (localMute && mute || !localMute && !mute) {
            return;
        }
        CallInfo ci;
        try {
            ci = getInfo();
        } catch (Exception e) {
            return;
        }
        // Starts or stops capture transmission into each active audio media. localMute changes
        // only inside this loop. If there is no active audio, the flag is kept and the next call
        // tries again.
        for (int mi = 0; mi < ci.getMedia().size(); mi++) {
            Media m = getMedia(mi);
            CallMediaInfo cmi = ci.getMedia().get(mi);
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && m != null &&
                    cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                // unfortunately, on Java too, the returned Media cannot be
                // downcasted to AudioMedia
                AudioMedia aud_med = AudioMedia.typecastFromMedia(m);

                // connect ports
                try {
                    AudDevManager adm = VoIpManager.ep.audDevManager();
                    if (mute) {
                        adm.getCaptureDevMedia().stopTransmit(aud_med);
                        localMute = true;
                    } else {
                        adm.getCaptureDevMedia().startTransmit(aud_med);
                        localMute = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Removes the first party whose getName() equals name, and returns true only when something
     * was removed.
     */
    public boolean kickAMember(String name) {
        if (name == null) {
            return false;
        } else if (callees != null) {
            int size = callees.size();

            for (int i = 0; i < size; ++i) {
                CallParty party = this.callees.get(i);
                String destUserName = party.getName();
                if (name.equals(destUserName)) {
                    callees.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isUserInCallList(String name) {
        if (name == null) {
            return false;
        }
        if (callees != null) {
            for (CallParty callPartyEntity : callees) {
                if (name.equals(callPartyEntity.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same removal as kickAMember, but it matches on the name field.
     */
    public boolean removeMember(String member) {
        if (member == null) {
            return false;
        }
        if (callees != null) {
            int size = callees.size();
            for (int i = 0; i < size; i++) {
                CallParty CallPartyEntity = this.callees.get(i);
                String item = CallPartyEntity.name;
                if (member.equals(item)) {
                    callees.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks each listed name that is found as in-room. Unknown names are ignored, and parties not
     * listed keep their current flag.
     */
    public void refreshConferenceStatus(ArrayList<String> names) {
        if (names == null || callees == null) {
            return;
        }
        for (String item : names) {
            CallParty called = getCallParty(item);
            if (called != null) {
                called.setInRoom(true);
            }
        }
    }
}
