/*
 * Exercises the group info screen in one session after Alice creates a group with bob. It opens
 * the info screen from the group chat, renames the group through the nickname editor, toggles push
 * twice, and hands ownership to bob through the member picker. Each step is checked against the
 * harness server's state, the app's GroupManager copy and, where shown, the screen. Child
 * activities are built by hand from the intents their parent starts, and the editor's result is
 * fed back to the info screen by hand.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ak.crypto.Md5Util;
import ak.im.AppHarness;
import ak.view.AKSwitchBtn;
import app.im.R;
import app.im.sdk.manager.GroupManager;
import app.utils.StringUtils2;
import stub.server.StandInState;

/**
 * Alice opens her new group's info screen from the group chat's info button and renames the
 * group there: the server keeps the new name, and the screen and her group show it. Then she
 * hands the group to bob from the same screen: the server and her group have bob as its owner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class GroupInfoTest {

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
    public void aliceRenamesHerGroupAndHandsItToBobFromItsInfoScreen() throws Exception {
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        // Binds a soft key to Alice using the MD5 of the app's default passcode before she logs
        // in.
        app.servers.bindSoftKey("u13800000001", "SW0001", Md5Util.MD5Encode(StringUtils2.getDefaultPasscode()), "off");
        app.servers.addUser("bob", "bob-pw");
        app.servers.makeFriends("u13800000001", "bob");
        MainActivity main = app.loginAs("13800000001", "alice-pw");

        Intent chatIntent = AppHarness.createGroup(main, "bob@" + app.servers.getDomain());
        // The room name is the local part of the group JID; both the server state and GroupManager
        // look the group up by it.
        String room = chatIntent.getStringExtra("aim_group").split("@")[0];
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, chatIntent).setup().get();
        assertEquals("the security key button shows", View.VISIBLE, chat.findViewById(R.id.aukey_online_img).getVisibility());
        chat.findViewById(R.id.user_info).performClick();
        Intent infoIntent = AppHarness.waitForStartedActivity(chat, GroupInfoActivity.class, 10_000);
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, infoIntent).setup().get();
        AppHarness.idle();
        // The info screen must still be open after idling, so it accepted the intent it was
        // started with.
        assertTrue(!info.isFinishing());

        info.findViewById(R.id.group_nick_text).performClick();
        Intent edit = AppHarness.waitForStartedActivity(info, UserInfoModActivity.class, 10_000);
        UserInfoModActivity mod = Robolectric.buildActivity(UserInfoModActivity.class, edit).setup().get();
        ((EditText) mod.findViewById(R.id.group_nickname_input)).setText("Lunch club");
        mod.findViewById(R.id.group_nickname_cfm_btn).performClick();
        // The editor finishes on confirm; its result code and intent are handed to the info screen
        // through receiveResult, because the two activities were built separately.
        assertTrue(mod.isFinishing());
        shadowOf(info).receiveResult(edit, shadowOf(mod).getResultCode(), shadowOf(mod).getResultIntent());

        StandInState.Group kept = app.servers.getState().group(room);
        TextView name = info.findViewById(R.id.group_nick_text);
        // The shown name changes only after the rename round trip, hence the wait; the server
        // subject and the GroupManager nickname are then checked directly.
        AppHarness.waitFor(() -> "Lunch club".equals(name.getText().toString()), 30_000);
        assertEquals("Lunch club", kept.subject);
        assertEquals("Lunch club", GroupManager.getInstance().getGroupbySimplename(room).getNickName());

        // she mutes the group and unmutes it: the server keeps each, her group and switch follow
        AKSwitchBtn push = info.findViewById(R.id.groupchat_msg_push_toggle_btn);
        // Push state is kept in Alice's server-side private settings under pushstatus: followed by
        // the full group JID.
        Map<String, Object> settings = app.servers.getState().account("u13800000001").privateSettings;
        // The first click must send close and the second open; each pass waits for the server
        // value, then for GroupManager's push status to be true when muted, then checks the switch
        // after idling.
        for (String sent : new String[]{"close", "open"}) {
            push.performClick();
            AppHarness.waitFor(() -> sent.equals(settings.get("pushstatus:" + chatIntent.getStringExtra("aim_group"))), 30_000);
            boolean muted = "close".equals(sent);
            AppHarness.waitFor(() -> GroupManager.getInstance().getGroupbySimplename(room).getPushStatus() == muted, 30_000);
            AppHarness.idle();
            assertEquals(muted, push.isChecked());
        }

        // the transfer row opens the member picker; she taps bob and says yes
        info.findViewById(R.id.transfer_group_owner_layout).performClick();
        // The picker is expected to hold a single row, bob, the only member besides Alice.
        Intent pick = AppHarness.waitForStartedActivity(info, UserListActivity.class, 10_000);
        UserListActivity picker = Robolectric.buildActivity(UserListActivity.class, pick).setup().get();
        ListView members = picker.findViewById(R.id.contacts_list);
        AppHarness.waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 1, 10_000);
        // The list has not been laid out, so the view for position 0 is built from the adapter to
        // pass to performItemClick.
        members.performItemClick(members.getAdapter().getView(0, null, members), 0, 0);
        // The confirm dialog's positive button sends the transfer; once the picker finishes, the
        // server already has bob as owner, while GroupManager may update later and so is polled.
        ShadowDialog.getLatestDialog().findViewById(R.id.akcd_positive).performClick();
        AppHarness.waitFor(picker::isFinishing, 30_000);
        assertEquals("bob", kept.owner);
        AppHarness.waitFor(() -> "bob".equals(GroupManager.getInstance().getGroupbySimplename(room).getOwner()), 30_000);
    }
}
