package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.AppHarness;
import ak.im.ui.activity.AddressBookActivity;
import ak.im.ui.activity.GroupPreviewActivity;
import ak.im.ui.activity.PublicGroupFragment;
import ak.im.ui.activity.TipsInputActivity;
import app.im.R;
import app.smack.MucRoomReplyIQ;
import stub.server.StandInState;

/**
 * Bob owns a public group; alice finds it in the public group search, asks to join from its
 * preview with a note, the server tells bob (a plain Smack client), bob allows with the app's
 * reply IQ, and alice's app then holds the group.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class JoinGroupTest {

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
    public void aliceFindsBobsPublicGroupAndBobAllowsHerIn() throws Exception {
        StandInState state = app.servers.getState();
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("bob", "bob-pw");
        StandInState.Group g = state.addGroup("hike41", "hikers", "bob");
        g.security = false;
        g.isPublic = true;
        state.addGroup("hike42", "hikers' secret", "bob").security = false;

        XMPPTCPConnection bob = app.peer("bob", "bob-pw");
        BlockingQueue<Message> bobGot = new ArrayBlockingQueue<>(4);
        bob.addSyncStanzaListener(s -> bobGot.add((Message) s),
                s -> s instanceof Message && JivePropertiesManager.getProperty((Message) s, "message.prop.ctrl.msgtype") != null);

        app.loginAs("13800000001", "alice-pw");

        // the public group screen: alice searches, only the public group is found
        AddressBookActivity book = Robolectric.buildActivity(AddressBookActivity.class).setup().get();
        PublicGroupFragment publicGroups = new PublicGroupFragment();
        book.getSupportFragmentManager().beginTransaction().add(android.R.id.content, publicGroups).commitNow();
        EditText search = publicGroups.getView().findViewById(R.id.ak_public_group_search);
        search.setText("hikers");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = publicGroups.getView().findViewById(R.id.ak_public_group_list);
        AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 30_000);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent previewIntent = AppHarness.waitForStartedActivity(book, GroupPreviewActivity.class, 10_000);
        assertEquals("hike41", previewIntent.getStringExtra("aim_group"));

        // the preview's join button asks for a note, which goes to the server as the request
        GroupPreviewActivity preview = Robolectric.buildActivity(GroupPreviewActivity.class, previewIntent).setup().get();
        preview.findViewById(R.id.request_join_group_btn).performClick();
        Intent tipsIntent = shadowOf(preview).getNextStartedActivityForResult().intent;
        TipsInputActivity tips = Robolectric.buildActivity(TipsInputActivity.class, tipsIntent).setup().get();
        ((EditText) tips.findViewById(R.id.add_user_tips_txt)).setText("let me in");
        tips.findViewById(R.id.add_user_cfm_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(tips).getResultCode());
        shadowOf(preview).receiveResult(tipsIntent, Activity.RESULT_OK, shadowOf(tips).getResultIntent());
        AppHarness.waitFor(preview::isFinishing, 30_000);
        assertEquals(1, state.joinRequests().size());
        assertEquals("let me in", state.joinRequests().get(0).reason);

        // the owner is told, and allows with the app's reply IQ
        Message told = bobGot.poll(20, TimeUnit.SECONDS);
        assertNotNull("owner told", told);
        assertEquals("mucroom_request", JivePropertiesManager.getProperty(told, "message.prop.ctrl.msgtype"));
        JSONObject request = JSONObject.parseObject(told.getBody());
        assertEquals("hike41", request.getString("mucroomname"));
        assertEquals("u13800000001", request.getString("requester"));
        MucRoomReplyIQ reply = bob.createStanzaCollectorAndSend(new MucRoomReplyIQ(new String[]{"hike41"},
                new String[]{request.getString("requester")}, new String[]{"allow"})).nextResultOrThrow();
        assertEquals("success", reply.getmResult());
        assertEquals(g.version, reply.getmGroupVersionCode("hike41"));
        assertTrue(g.members.contains("u13800000001"));
        assertTrue(state.joinRequests().isEmpty());

        // alice's app is told and now holds the group
        GroupManager gm = GroupManager.getInstance();
        AppHarness.waitFor(() -> gm.getGroupbySimplename("hike41") != null, 30_000);
        assertTrue(gm.getGroupbySimplename("hike41").getMemberMap().containsKey("u13800000001"));
        assertNull(gm.getGroupbySimplename("hike42"));
    }
}
