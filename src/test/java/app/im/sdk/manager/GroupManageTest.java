package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ak.im.AppHarness;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.MainActivity;
import app.im.R;
import app.im.module.Group;
import app.im.module.MenuItem;
import app.utils.AKeyChatUtils;
import stub.server.StandInState;

/**
 * Alice owns a group with bob and carol (kept by the server before she logs in, so the app syncs
 * it); she removes carol and then dissolves the group through GroupManager, and both the server
 * and her app follow. Bob's group, where she is a plain member, she may not dissolve, and its
 * message menu offers her neither "only watch" nor kick.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class GroupManageTest {

    private AppHarness app;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stopServers() {
        worker.shutdownNow();
        app.stop();
    }

    /** Runs a blocking GroupManager call off the main thread, idling the main looper meanwhile. */
    private <T> T offMain(Callable<T> call) throws Exception {
        Future<T> f = worker.submit(call);
        AppHarness.waitFor(f::isDone, 30_000);
        return f.get();
    }

    @Test
    public void aliceKicksCarolThenDissolvesTheGroup() throws Exception {
        String domain = app.servers.getDomain();
        StandInState state = app.servers.getState();
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("bob", "bob-pw");
        app.servers.addUser("carol", "carol-pw");
        state.account("u13800000001").nickname = "alice";
        app.servers.makeFriends("u13800000001", "bob");
        StandInState.Group g = state.addGroup("g31", "team", "u13800000001");
        g.security = false;
        g.members.add("u13800000001");
        g.members.add("bob");
        g.members.add("carol");
        String roomJid = "g31@conference." + domain;
        StandInState.Group bobs = state.addGroup("g32", "bob's", "bob");
        bobs.security = false;
        bobs.members.add("bob");
        bobs.members.add("u13800000001");

        MainActivity main = app.loginAs("13800000001", "alice-pw");
        GroupManager gm = GroupManager.getInstance();
        AppHarness.waitFor(() -> gm.getGroupbySimplename("g32") != null && gm.getGroupbySimplename("g31") != null
                && gm.getGroupbySimplename("g31").getMemberMap().containsKey("carol"), 60_000);

        // only the owner may dissolve a group: the server refuses alice for bob's, nothing changes
        assertFalse(offMain(() -> gm.destroyOneGroup("g32@conference." + domain)));
        assertNotNull(state.group("g32"));
        assertTrue(gm.groupExistsInGroupmanagerBySimplename("g32"));
        // there her long-pressed text offers neither "only watch" (6) nor kick (9), only the owner's
        AKeyChatUtils.startChatActivity(main, "g32@conference." + domain, null, "group");
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
                AppHarness.waitForStartedActivity(main, GroupChatActivity.class, 10_000)).setup().get();
        ((EditText) chat.findViewById(R.id.chat_content)).setText("g32: hello");
        chat.findViewById(R.id.chat_normal_sendbtn).performClick();
        AppHarness.waitForRow(chat.findViewById(R.id.chat_list), row -> row.findViewById(R.id.btn_right_text)).performLongClick();
        List<Integer> ops = new ArrayList<>();
        AppHarness.waitFor(() -> {
            Dialog menu = ShadowDialog.getLatestDialog();
            ListView items = menu == null || !menu.isShowing() ? null : (ListView) ((ViewGroup) menu.findViewById(R.id.akcd_content)).getChildAt(0);
            for (int i = 0; items != null && i < items.getCount(); i++) {
                ops.add(((MenuItem) items.getAdapter().getItem(i)).getmOpType());
            }
            return ops.contains(4);
        }, 10_000);
        assertFalse(ops.toString(), ops.contains(6) || ops.contains(9));

        // the owner removes carol: the server drops her and tells the room, the app's list follows
        JSONArray kick = new JSONArray();
        kick.put("carol@" + domain);
        assertEquals("kick_success", offMain(() -> gm.kickMemberFromExistGroup(roomJid, kick)));
        assertFalse(g.members.contains("carol"));
        assertTrue(g.members.contains("bob"));
        AppHarness.waitFor(() -> !gm.getGroupbySimplename("g31").getMemberMap().containsKey("carol")
                && gm.getGroupbySimplename("g31").getmVersionCode() == g.version, 20_000);
        Group local = gm.getGroupbySimplename("g31");
        assertFalse(local.getMemberMap().containsKey("carol"));
        assertTrue(local.getMemberMap().containsKey("bob"));
        assertEquals(g.version, local.getmVersionCode());

        // the owner dissolves the group: gone from the server and from her app
        assertTrue(offMain(() -> gm.destroyOneGroup(roomJid)));
        assertNull(state.group("g31"));
        assertNull(gm.getGroupbySimplename("g31"));
        assertFalse(gm.groupExistsInGroupmanagerBySimplename("g31"));

        // a new group's default name: its members' names apart
        String created = AppHarness.createGroup(main, "bob@" + domain).getStringExtra("aim_group");
        assertEquals("alice,bob", state.group(created.split("@")[0]).subject);
    }
}
