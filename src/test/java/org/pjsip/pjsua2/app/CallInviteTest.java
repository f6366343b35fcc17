package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.Arrays;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import cn.tee3.avd.MAudio;
import de.greenrobot.event.EventBus;

import ak.im.AppHarness;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.UserInfoActivity;
import app.im.R;
import app.im.module.CallSession;
import app.smack.McuInviteIq;
import app.smack.VoipReadyIq;
import app.utils.StringUtils2;
import stub.server.StandInState;

/**
 * Call invites through the server: Bob's app starts an audio conference with Alice and her app
 * rings with the conference call screen for that call, which closes when the invite times out
 * unanswered; Alice calls Bob, the invite reaches his phone by push, his app answers ready and
 * hers places the call. In Bob's video conference, Alice's call screen mutes and unmutes her as he
 * asks and, brought back again, keeps the call's time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class CallInviteTest {

    private AppHarness app;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stopServers() {
        app.stop();
    }

    @Test
    public void conferenceInviteReachesTheCallee() throws Exception {
        app.servers.addUser("u13800000002", "bob-pw").nickname = "bob";
        MainActivity main = app.loginToMain("13800000001", "alice-pw");
        app.servers.makeFriends("u13800000001", "u13800000002");
        XMPPTCPConnection bob = app.peer("u13800000002", "bob-pw");

        // bob's app sends the conference invite as its call screen does
        McuInviteIq invite = new McuInviteIq("call-1", "stand-up",
                new ArrayList<>(Arrays.asList("u13800000001", "u13800000002")), Akeychat.McuType.AudioMcu,
                new ArrayList<>(Arrays.asList("u13800000001")));
        McuInviteIq answer = bob.createStanzaCollectorAndSend(invite).nextResultOrThrow();
        assertEquals(0, answer.getmResponse().getResult().getReturnCode());

        Intent ringing = AppHarness.waitForStartedActivity(main, CallActivity.class, 20_000);
        assertEquals("voip_sip_conf_invite", ringing.getStringExtra("start_purpose"));
        assertEquals("call-1", ringing.getStringExtra("callId"));
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        assertEquals("call-1", call.akeyCallId);
        assertEquals("u13800000002", call.getCallUsername());
        assertEquals("stand-up", call.subject);
        assertEquals(2, call.callees.size());
    }

    @Test
    @Config(instrumentedPackages = "org.pjsip.pjsua2.app.CallInviteTest.UnansweredInvite")
    public void unansweredConferenceInviteClosesTheCallScreen() throws Exception {
        app.servers.addUser("u13800000002", "bob-pw").nickname = "bob";
        MainActivity main = app.loginToMain("13800000001", "alice-pw");
        app.servers.makeFriends("u13800000001", "u13800000002");
        XMPPTCPConnection bob = app.peer("u13800000002", "bob-pw");
        bob.createStanzaCollectorAndSend(new McuInviteIq("call-2", "stand-up",
                new ArrayList<>(Arrays.asList("u13800000001", "u13800000002")), Akeychat.McuType.AudioMcu,
                new ArrayList<>(Arrays.asList("u13800000001")))).nextResultOrThrow();
        Intent ringing = AppHarness.waitForStartedActivity(main, CallActivity.class, 20_000);

        // alice leaves it ringing: the call screen closes when the invite times out (2 s here)
        int timeout = SipCall.INVITE_TIMEOUT;
        SipCall.INVITE_TIMEOUT = 2;
        try {
            CallActivity screen = Robolectric.buildActivity(CallActivity.class, ringing).setup().get();
            AppHarness.waitFor(screen::isFinishing, 15_000);
        } finally {
            SipCall.INVITE_TIMEOUT = timeout;
        }
    }

    @Test
    @Config(instrumentedPackages = "org.pjsip.pjsua2.app.CallInviteTest.SecondProcess")
    public void voipInviteReachesTheCalleeWhoAnswersReady() throws Exception {
        StandInState state = app.servers.getState();
        app.servers.addUser("u13800000001", "alice-pw");
        app.servers.addUser("u13800000002", "bob-pw").nickname = "bob";
        app.servers.makeFriends("u13800000001", "u13800000002");
        app.loginAs("13800000001", "alice-pw");
        shadowOf(app.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        XMPPTCPConnection bob = app.peer("u13800000002", "bob-pw");

        // alice calls bob from his profile: the call screen sends the invite
        Intent intent = new Intent(app.application, UserInfoActivity.class)
                .putExtra("aim_user", StringUtils2.getJidByName("u13800000002"));
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        AppHarness.idle();
        info.findViewById(R.id.btn_voip).performClick();
        Intent calling = AppHarness.waitForStartedActivity(info, CallActivity.class, 10_000);
        assertEquals("voip_p2p_call", calling.getStringExtra("start_purpose"));
        Robolectric.buildActivity(CallActivity.class, calling).setup();

        // the invite reaches bob's phone by the push service, as the app's push handling reads it
        AppHarness.waitFor(() -> !state.pushesTo("u13800000002").isEmpty(), 20_000);
        JSONObject push = JSON.parseArray(state.pushesTo("u13800000002").get(0)).getJSONObject(0);
        assertEquals("voip_invite", push.getString("asim_message_type"));
        JSONObject body = push.getJSONObject("asim_message_body");
        assertEquals(StringUtils2.getJidByName("u13800000001"), body.getString("caller"));

        // bob's app answers ready; alice's app is told and places the call to bob
        VoipReadyIq ready = new VoipReadyIq(body.getString("caller"), Akeychat.VoIPType.AudioCall,
                body.getString("voipSessionId"));
        ready.setFrom(bob.getUser());
        bob.createStanzaCollectorAndSend(ready).nextResultOrThrow();
        AppHarness.waitFor(() -> VoIpManager.getInstance().getmCurrentCall() != null, 20_000);
        assertEquals("u13800000002", VoIpManager.getInstance().getmCurrentCall().getCalleeUsername());
    }

    /** The room's microphone as the conference SDK keeps it: open after the join, muted on request. */
    static class Microphone extends MAudio {
        boolean muted;

        @Override
        public boolean isOpenMicrophone() {
            return true;
        }

        @Override
        public boolean ismuteMicrophone() {
            return muted;
        }

        @Override
        public int muteMicrophone() {
            muted = true;
            return 0;
        }

        @Override
        public int unmuteMicrophone() {
            muted = false;
            return 0;
        }
    }

    @Test
    @Config(instrumentedPackages = "org.pjsip.pjsua2.app.CallInviteTest.VideoConference")
    public void videoConferenceScreenFollowsTheCallersAudioControlAndKeepsItsTime() throws Exception {
        app.servers.addUser("u13800000002", "bob-pw").nickname = "bob";
        app.loginToMain("13800000001", "alice-pw");
        app.servers.makeFriends("u13800000001", "u13800000002");
        XMPPTCPConnection bob = app.peer("u13800000002", "bob-pw");

        // alice is in bob's video conference for 42 s, its screen brought back from the floating window
        CallSession session = new CallSession();
        session.setRoomId("room-1");
        session.setCaller("u13800000002");
        session.setStatus(CallSession.s_started_conf);
        session.setConnectedTime(42);
        // a screen of the call still rings, its media not set up: bob's controls below pass it by
        VoIpManager.getInstance().setThreeTeeCall(session);
        Robolectric.buildActivity(ThreeTeeCallActivity.class, new Intent(app.application, ThreeTeeCallActivity.class)
                .putExtra("purpose", ThreeTeeCallActivity.PURPOSE_FOR_INCOMING_VIDEO_CALL)).setup();
        Microphone mic = new Microphone();
        session.setAudio(mic);
        VoIpManager.getInstance().setThreeTeeCall(session);
        Intent restore = new Intent(app.application, ThreeTeeCallActivity.class)
                .putExtra("purpose", ThreeTeeCallActivity.PURPOSE_FOR_RESTORE);
        ActivityController<ThreeTeeCallActivity> screen = Robolectric.buildActivity(ThreeTeeCallActivity.class, restore).setup();
        try {
            // brought back again: the call's time goes on, not from 0
            screen.newIntent(restore);
            Thread.sleep(1_500); // a timer started now would have ticked
            AppHarness.idle();
            assertEquals(42, session.getConnectedTime());

            // bob mutes alice, then gives her voice back
            String alice = StringUtils2.getJidByName("u13800000001");
            bob.sendStanza(AppHarness.appMessage(alice, "ctrl-1", "{\"callId\":\"room-1\",\"outputswitch\":false}", "voip_audio_control"));
            AppHarness.waitFor(() -> mic.muted, 20_000);
            bob.sendStanza(AppHarness.appMessage(alice, "ctrl-2", "{\"callId\":\"room-1\",\"outputswitch\":true}", "voip_audio_control"));
            AppHarness.waitFor(() -> !mic.muted, 20_000);

            // the call ends before a control sent in it is handled: the control is dropped
            VoIpManager.getInstance().setThreeTeeCall(null);
            EventBus.getDefault().post(new AKSipCallEvent(1, "room-1", "audio-changed-2"));
            assertTrue(ShadowLog.getLogsForTag(EventBus.TAG).stream().noneMatch(l -> l.throwable != null));
        } finally {
            VoIpManager.getInstance().stopTimer();
            VoIpManager.getInstance().setThreeTeeCall(null);
        }
    }
}
