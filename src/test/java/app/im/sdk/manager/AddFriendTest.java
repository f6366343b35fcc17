package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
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
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;

import ak.im.AppHarness;
import ak.im.ui.activity.AddUsersActivity;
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
 * With auto-add off, alice asks hank and jack, who refuse, jack while she is offline: her rows on
 * the notice screen show the refusals.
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

    @Test
    @Config(instrumentedPackages = "app.im.sdk.manager.AddFriendTest.SecondProcess")
    public void refusedRequestsShowOnAlicesRows() throws Exception {
        app.loginToMain("13800000001", "alice-pw");
        String[] names = {"hank", "jack"};
        XMPPTCPConnection[] peers = new XMPPTCPConnection[names.length];
        BlockingQueue<Presence> asked = new LinkedBlockingQueue<>();
        for (int i = 0; i < names.length; i++) {
            // the request with its note, from each one's profile
            app.servers.addUser(names[i], names[i] + "-pw").nickname = names[i];
            peers[i] = app.peer(names[i], names[i] + "-pw");
            peers[i].addSyncStanzaListener(p -> asked.add((Presence) p), s -> s instanceof Presence && ((Presence) s).getStatus() != null);
            app.askToAdd(StringUtils2.getJidByName(names[i]), "I am Alice");
            assertNotNull("request reached " + names[i], AppHarness.poll(asked, 30_000));
        }
        Jid alice = JidCreate.bareFrom(StringUtils2.getJidByName("u13800000001"));
        Presence no = new Presence(Presence.Type.unsubscribed);
        no.setTo(alice);
        peers[0].sendStanza(no);
        AppHarness.waitFor(() -> NoticeManager.getInstance().getNoticeByWith(StringUtils2.getJidByName("hank"))
                .get(0).getStatus().startsWith("UkVKRUNU"), 30_000);

        // jack refuses while she is offline (no network, session dropped); then the network is back
        ShadowConnectivityManager network = shadowOf(app.application.getSystemService(ConnectivityManager.class));
        NetworkInfo connected = app.application.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        app.servers.kick("u13800000001");
        AppHarness.waitFor(() -> !ConnectionManager.getInstance().isEffective(), 30_000);
        no = new Presence(Presence.Type.unsubscribed);
        no.setTo(alice);
        peers[1].sendStanza(no);
        network.setActiveNetworkInfo(connected);
        app.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.waitFor(() -> NoticeManager.getInstance().getNoticeByWith(StringUtils2.getJidByName("jack"))
                .get(0).getStatus().startsWith("UkVKRUNU"), 60_000);

        // her notice screen shows both rows refused
        ListView list = Robolectric.buildActivity(UserNoticeActivity.class).setup().get().findViewById(R.id.my_notice_list);
        for (String name : names) {
            View row = IntStream.range(0, list.getAdapter().getCount()).mapToObj(i -> list.getAdapter().getView(i, null, list))
                    .filter(v -> name.equals(((TextView) v.findViewById(R.id.new_user_name_txt)).getText().toString()))
                    .findFirst().orElseThrow(AssertionError::new);
            assertEquals(app.application.getString(R.string.had_reject), ((TextView) row.findViewById(R.id.added_txt)).getText().toString());
        }
    }

    @Test
    @Config(instrumentedPackages = "app.im.sdk.manager.AddFriendTest.ThirdProcess")
    public void phoneContactWithAnAccountIsListedToAdd() throws Exception {
        app.servers.addUser("u13800000009", "kate-pw").nickname = "kate";
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        app.loginToMain("13800000001", "alice-pw");

        // the add-friend screen, as the main screen's menu opens it, looks her phone book up
        AddUsersActivity add = Robolectric.buildActivity(AddUsersActivity.class).setup().get();
        ListView list = add.findViewById(R.id.contacts_list);
        View none = add.findViewById(R.id.no_contacts_layout);
        AppHarness.waitFor(() -> list.getVisibility() != none.getVisibility(), 30_000);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(IntStream.range(0, list.getAdapter().getCount())
                .anyMatch(i -> "kate".equals(((User) list.getAdapter().getItem(i)).getNickName())));
    }

    /** A phone book with one contact, kate, whose number has an account. */
    public static class PhoneBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{"Kate", "138-0000-0009"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
