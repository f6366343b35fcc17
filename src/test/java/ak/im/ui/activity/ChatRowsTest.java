package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.pjsip.pjsua2.app.CallActivity;
import org.pjsip.pjsua2.app.VoIpManager;

import ak.crypto.Md5Util;
import ak.event.MessageEvent;
import ak.im.AppHarness;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.module.ChatHistoryBean;
import app.smack.VoipReadyIq;
import app.utils.FileUtils;
import app.utils.StringUtils2;
import de.greenrobot.event.EventBus;
import stub.server.StandInState;

/**
 * Chats opened from alice's session list show each kind of row laid out: in her group a sent
 * file (the "+" panel's Send file), a sent link with the preview of its page and a vote she launched; with
 * bob the log of a call she placed from his profile and hung up, and a voice clip she held the
 * press-to-talk button for; in a channel she follows its shared article.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.MountedStorage.class, ChatRowsTest.Microphone.class})
public class ChatRowsTest {

    /** The host's recorder, which records nothing: a stopped recording leaves a clip in its file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Runs the shadow's own stop, then writes a few bytes to the path the app gave the
         * recorder. The app therefore finds a non-empty clip file where a real recording would be.
         * An IOException is turned into an AssertionError so that the test fails instead of going
         * on without a clip.
         */
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                Files.write(Paths.get(getOutputPath()), "voice clip".getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    // The channel's jid is built from this id at the end of the test, as the id plus "@channel."
    // plus the server domain.
    private static final String CHANNEL = "7a1f0c2a9b7d4c3e8a6f1b2c3d4e5f61";
    private AppHarness app;

    @Before
    public void startServers() throws Exception {
        // Each test gets a fresh harness and servers, so no state is carried over between tests.
        app = new AppHarness();
    }

    @After
    public void stopServers() {
        app.stop();
    }

    @Test
    public void sentFileLinkVoteCallLogAndArticleShowAsRows() throws Exception {
        String domain = app.servers.getDomain();
        StandInState.Account alice = app.servers.addUser("u13800000001", "alice-pw");
        alice.privateSettings.put("securityModeAutoClose", "false");
        app.servers.bindSoftKey("u13800000001", "SW0001", Md5Util.MD5Encode(StringUtils2.getDefaultPasscode()), "off");
        app.servers.addUser("bob", "bob-pw");
        app.servers.makeFriends("u13800000001", "bob");
        app.servers.getState().addChannel(CHANNEL, "City News").followers.add("u13800000001");
        // Alice is made a follower on the server, and her channels version is bumped to the next
        // one, before she logs in.
        alice.channelsVersion = app.servers.getState().nextVersion();
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        // The Intent that createGroup returns carries the new room's jid in its "aim_group" extra.
        String roomJid = AppHarness.createGroup(main, "bob@" + domain).getStringExtra("aim_group");

        // the group: a file from the "+" panel, a typed link, a vote
        GroupChatActivity group = openFromSessions(main, roomJid, GroupChatActivity.class);
        shadowOf(app.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        group.findViewById(R.id.chat_add_more_btn).performClick();
        clickOp(group.findViewById(R.id.ll_add_operation), group.getString(R.string.send_file));
        AppHarness.idle();
        // The group may start other activities for result before the file picker. The loop skips
        // each started intent until it reaches one with the ACTION_GET_CONTENT action.
        Intent pick = shadowOf(group).getNextStartedActivityForResult().intent;
        while (!Intent.ACTION_GET_CONTENT.equals(pick.getAction())) {
            pick = shadowOf(group).getNextStartedActivityForResult().intent;
        }
        File file = new File(FileUtils.getAppRootPath(), "minutes.txt");
        Files.write(file.toPath(), "minutes of the meeting\n".getBytes(StandardCharsets.UTF_8));
        // Hands the file's Uri back as the picker's result, as if the user had chosen minutes.txt.
        shadowOf(group).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Binding to port 0 on loopback gets a free port. The page's title and meta description
        // are what the preview row is later checked to show.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] page = ("<html><head><title>Minutes posted</title><meta name=\"description\" "
                + "content=\"What the meeting decided\"></head></html>").getBytes(StandardCharsets.UTF_8);
        site.createContext("/news", ex -> {
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        site.start();
        ((EditText) group.findViewById(R.id.chat_content)).setText("http://127.0.0.1:" + site.getAddress().getPort() + "/news");
        group.findViewById(R.id.chat_normal_sendbtn).performClick();
        // The vote screen is built directly for this room. Options are filled by child index 0 and
        // 1, so its layout must start with at least two option fields.
        LaunchVoteActivity launch = Robolectric.buildActivity(LaunchVoteActivity.class,
                new Intent(group, LaunchVoteActivity.class).putExtra("aim_group", roomJid)).setup().get();
        ((EditText) launch.findViewById(R.id.et_vote_subject)).setText("lunch place");
        ViewGroup options = launch.findViewById(R.id.vote_options_view);
        ((EditText) options.getChildAt(0)).setText("noodles");
        ((EditText) options.getChildAt(1)).setText("rice");
        launch.findViewById(R.id.tv_launch_vote).performClick();

        // Each call to row polls for up to 30 seconds until a row of that view type holds the
        // view.
        assertEquals("minutes.txt", text(row(group, 36, R.id.right_filename)));
        assertEquals("Minutes posted", text(row(group, 41, R.id.article_title)));
        assertEquals("What the meeting decided", text(row(group, 41, R.id.article_desc)));
        // The site is stopped only after the preview row shows its title and description, so it
        // stays up while the page is fetched.
        site.stop(0);
        assertEquals("lunch place", text(row(group, 42, R.id.tv_vote_subject)));

        // a call to bob from his profile, answered ready by his app and hung up on the call screen:
        // its log in bob's chat
        shadowOf(app.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        XMPPTCPConnection bob = app.peer("bob", "bob-pw");
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(main, UserInfoActivity.class).putExtra("aim_user", "bob@" + domain)).setup().get();
        AppHarness.idle();
        profile.findViewById(R.id.btn_voip).performClick();
        CallActivity call = Robolectric.buildActivity(CallActivity.class,
                AppHarness.waitForStartedActivity(profile, CallActivity.class, 10_000)).setup().get();
        app.mainScreen.pause();
        AppHarness.waitFor(() -> !app.servers.getState().pushesTo("bob").isEmpty(), 20_000);
        // The invite is read from bob's first push: a JSON array whose first element's
        // asim_message_body holds the caller and the VoIP session id.
        JSONObject invite = JSON.parseArray(app.servers.getState().pushesTo("bob").get(0)).getJSONObject(0)
                .getJSONObject("asim_message_body");
        VoipReadyIq ready = new VoipReadyIq(invite.getString("caller"), Akeychat.VoIPType.AudioCall,
                invite.getString("voipSessionId"));
        // The ready IQ is sent from bob's own connection and user. nextResultOrThrow waits for the
        // reply and throws on an error reply or a timeout.
        ready.setFrom(bob.getUser());
        bob.createStanzaCollectorAndSend(ready).nextResultOrThrow();
        // Hangup is clicked only once the app holds a current call.
        AppHarness.waitFor(() -> VoIpManager.getInstance().getmCurrentCall() != null, 20_000);
        call.findViewById(R.id.buttonHangup).performClick();
        // Waits until both the call log message is stored in bob's session and the current call is
        // cleared.
        AppHarness.waitFor(() -> !MessageManager.getInstance().getSessionMessages("bob@" + domain).isEmpty()
                && VoIpManager.getInstance().getmCurrentCall() == null, 10_000); // no recording during a call
        app.mainScreen.resume(); // the call screen gone, the main screen shows again
        ChatActivity bobChat = openFromSessions(main, "bob@" + domain, ChatActivity.class);
        row(bobChat, 40, R.id.right_call_view);
        // a message of a kind with no row of its own (as a newer app's) shown in the open chat: it lays out
        ChatMessage other = MessageManager.getInstance().generateOneTipsMessage("u13800000001@" + domain,
                "bob@" + domain, "single", "send_message", System.currentTimeMillis(), "a place", true);
        // A tips message with its type overwritten to "location". Posting it on the EventBus
        // delivers it to the chat that is open, and it must still lay out as a row of view type
        // 47.
        other.setType("location");
        EventBus.getDefault().post(new MessageEvent(other, true, false));
        row(bobChat, 47, R.id.tv_recipient_count);

        // a voice clip: the voice button shows the press-to-talk button, held over a second
        bobChat.findViewById(R.id.chat_voice_btn).performClick();
        ImageView talk = bobChat.findViewById(R.id.voice_record_img);
        // Advances the main looper clock so a layout pass gives the button a real size and
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays it out
        int[] at = new int[2];
        talk.getLocationInWindow(at);
        // The touch point is the button's centre, in window coordinates.
        float x = at[0] + talk.getWidth() / 2f;
        float y = at[1] + talk.getHeight() / 2f;
        bobChat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Runs the main looper past the press so the pressed drawable gets a chance to be set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AppHarness.waitFor(() -> shadowOf(talk.getDrawable()).getCreatedFromResId() == R.drawable.new_start_audio_record_pressed, 10_000);
        // The real sleep and the up event's time of 1700 ms after the down make the hold last over
        // a second by the wall clock and by the event times.
        Thread.sleep(1_100);
        bobChat.dispatchTouchEvent(MotionEvent.obtain(0, 1_700, MotionEvent.ACTION_UP, x, y, 0));
        row(bobChat, 34, R.id.rl_right_audio);

        // the channel's shared article
        app.servers.publishArticle(CHANNEL, "Bridge reopens", "The old bridge is open again.", "");
        // The article is published last and opened from the session list, so its session exists by
        // then.
        ChatActivity channel = openFromSessions(main, CHANNEL + "@channel." + domain, ChatActivity.class);
        assertEquals("Bridge reopens", text(row(channel, 6, R.id.tv_single_title)));
    }

    /** Taps the session of this chat in the main screen's list and opens the chat it starts. */
    private static <T extends Activity> T openFromSessions(MainActivity main, String with, Class<T> type) {
        RecyclerView list = null;
        // Keeps the list from the last SessionFragment found; other fragments leave the value
        // unchanged. If there is no SessionFragment, list stays null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            list = f instanceof SessionFragment ? f.getView().findViewById(R.id.session_list) : list;
        }
        RecyclerView sessions = list;
        View[] row = new View[1];
        // Each pass lays the list out again, then checks each visible row's name view for a
        // ChatHistoryBean tag with this jid. If several rows match, the last one wins. A
        // one-element array holds the match because the lambda cannot assign to a local variable.
        AppHarness.waitFor(() -> {
            layOut(sessions);
            for (int i = 0; i < sessions.getChildCount(); i++) {
                Object bean = sessions.getChildAt(i).findViewById(R.id.contact_name_txt).getTag();
                row[0] = bean instanceof ChatHistoryBean && with.equals(((ChatHistoryBean) bean).getWith())
                        ? sessions.getChildAt(i) : row[0];
            }
            return row[0] != null;
        }, 30_000);
        row[0].performClick();
        // The click starts the chat through an Intent. That Intent is awaited and then used to
        // build and set up the activity.
        Intent chat = AppHarness.waitForStartedActivity(main, type, 10_000);
        return Robolectric.buildActivity(type, chat).setup().get();
    }

    /**
     * Lays out the chat's list, binding its rows as a drawn screen does, until a row of this type
     * shows this view.
     */
    private static View row(Activity chat, int viewType, int viewId) {
        RecyclerView list = chat.findViewById(R.id.chat_list);
        View[] found = new View[1];
        AppHarness.waitFor(() -> {
            layOut(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                // A child counts only if its holder reports this view type and it holds the view,
                // so a view with the same id in a row of another type is skipped.
                found[0] = list.getChildViewHolder(child).getItemViewType() == viewType
                        && child.findViewById(viewId) != null ? child.findViewById(viewId) : found[0];
            }
            return found[0] != null;
        }, 30_000);
        return found[0];
    }

    // Exact specs of 480 by 6000 pixels give the list a tall window, so many rows are bound and
    // laid out in one pass.
    private static void layOut(RecyclerView list) {
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 6000);
    }

    // Lays out the panel's operations, then clicks every item whose tv_chat_op label equals the
    // title. If nothing matches, nothing is clicked.
    private static void clickOp(RecyclerView ops, String title) {
        layOut(ops);
        for (int i = 0; i < ops.getChildCount(); i++) {
            if (title.equals(text(ops.getChildAt(i).findViewById(R.id.tv_chat_op)))) {
                ops.getChildAt(i).performClick();
            }
        }
    }

    private static String text(View v) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) v).getText().toString();
    }
}

