package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.IntStream;

import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.AppHarness;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.UserInfoActivity;
import ak.im.ui.activity.UserNoticeActivity;
import app.im.R;
import app.im.module.SearchResultModel;
import app.im.module.User;
import app.utils.StringUtils2;

/**
 * Alice searches the server for bob as the search screen does, opens his profile and taps add:
 * the server (auto-add on) makes them friends and tells her by a newsubscribe presence, and bob
 * is in her contacts; her own account is never offered as a stranger to add. Gina (a plain
 * client) asks alice, who taps reject on her friend notices: gina is told of the refusal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class AddFriendTest {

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
    public void aliceFindsAndAddsBob() throws Exception {
        app.servers.getState().autoAddFriend = true;
        app.servers.addUser("u13800000002", "bob-pw").nickname = "bob";
        app.loginToMain("13800000001", "alice-pw");
        String bob = "u13800000002";

        // the search screen's server query: bob is a stranger, alice herself is not offered
        List<SearchResultModel> found = SearchManager.getInstance()
                .searchPublicUserFromServerWithRx("13800000002", 1L).blockingFirst();
        assertEquals(1, found.size());
        assertEquals(bob, found.get(0).getName());
        assertTrue(SearchManager.getInstance().searchPublicUserFromServerWithRx("13800000001", 2L)
                .blockingFirst().isEmpty());

        // bob's profile, opened as a search result opens it; tap add
        Intent intent = new Intent(app.application, UserInfoActivity.class)
                .putExtra("aim_user", StringUtils2.getJidByName(bob));
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        AppHarness.idle();
        Button add = info.findViewById(R.id.adduser_btn);
        assertEquals(View.VISIBLE, add.getVisibility());
        assertFalse(UserManager.getInstance().isMyFriend(bob));
        add.performClick();

        AppHarness.waitFor(() -> UserManager.getInstance().isMyFriend(bob), 30_000);
        assertTrue(app.servers.getState().account("u13800000001").friends.contains(bob));
        assertTrue(app.servers.getState().account(bob).friends.contains("u13800000001"));
        User friend = UserManager.getInstance().getContacterByUserName(bob);
        assertNotNull(friend);
        assertEquals("bob", friend.getNickName());
        assertTrue(UserManager.getInstance().getFriendList().contains(friend));
        // the screen then opens the chat with its new friend
        Intent chat = AppHarness.waitForStartedActivity(info, ChatActivity.class, 15_000);
        assertEquals(StringUtils2.getJidByName(bob), chat.getStringExtra("aim_user"));
        // no longer a stranger to the search
        assertTrue(SearchManager.getInstance().searchPublicUserFromServerWithRx("13800000002", 3L)
                .blockingFirst().isEmpty());

        // gina (a plain client) asks alice, who taps reject on her friend notices
        app.servers.addUser("u13800000007", "gina-pw").nickname = "gina";
        XMPPTCPConnection gina = app.peer("u13800000007", "gina-pw");
        BlockingQueue<Presence> answers = new LinkedBlockingQueue<>();
        gina.addSyncStanzaListener(p -> answers.add((Presence) p), PresenceTypeFilter.UNSUBSCRIBED);

        UserNoticeActivity notices = Robolectric.buildActivity(UserNoticeActivity.class).setup().get();
        Presence ask = new Presence(Presence.Type.subscribe);
        ask.setTo(JidCreate.bareFrom(StringUtils2.getJidByName("u13800000001")));
        ask.setStatus("I am Gina");
        gina.sendStanza(ask);
        ListView list = notices.findViewById(R.id.my_notice_list);
        int[] row = {-1};
        AppHarness.waitFor(() -> (row[0] = IntStream.range(0, list.getAdapter().getCount()).filter(i -> "I am Gina".equals(
                ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.notify_info_txt)).getText()
                        .toString())).findFirst().orElse(-1)) >= 0, 30_000);
        list.getAdapter().getView(row[0], null, list).findViewById(R.id.reject_btn).performClick();

        Presence refusal = AppHarness.poll(answers, 30_000);
        assertNotNull("gina told of the refusal", refusal);
        assertEquals(StringUtils2.getJidByName("u13800000001"), refusal.getFrom().asBareJid().toString());
    }
}
