package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ak.crypto.Md5Util;
import ak.im.AppHarness;
import app.im.R;
import app.im.sdk.manager.MessageManager;
import app.utils.StringUtils2;

/**
 * Another app shares a page into the app with the app's share action: Android finds the app's
 * entry for it, which hands it to the main screen, and the main screen opens the chat picker
 * with the shared data. Alice taps her friend bob's chat there: it opens, sends bob the page (the
 * server acknowledges it) and shows it under the sharing app's registered name. Plain text shared
 * with Android's own share goes the same way once alice switches security mode on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class ShareIntoAppTest {

    private AppHarness app;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void shareFromAnotherAppReachesTheChatPicker() throws Exception {
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("bob", "bob-pw");
        app.servers.makeFriends("u13800000001", "bob");
        app.servers.getState().addThirdApp("news-reader", "News Reader");
        app.loginAs("13800000001", "alice-pw");
        // bob writes first, so his chat is in alice's chat picker
        XMPPTCPConnection bob = app.peer("bob", "bob-pw");
        BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);
        bob.sendStanza(AppHarness.appMessage("u13800000001@" + app.servers.getDomain(), "bob-1", "hi alice", null));
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId("bob-1") != null, 30_000);
        JSONObject data = new JSONObject(true);
        data.put("ak_share_app_id", "news-reader");
        data.put("ak_share_title", "Bridge reopens");
        data.put("ak_share_url", "https://news.example/bridge");
        Intent share = new Intent("com.view.asim.ak_share_action").putExtra("ak-data", data.toJSONString());

        Intent picker = AppHarness.waitForStartedActivity(openFromAnotherApp(share), RecentChatListActivity.class, 30_000);
        assertEquals("com.view.asim.ak_share_action", picker.getStringExtra("purpose"));
        assertEquals(data.toJSONString(), picker.getStringExtra("ak-data"));

        // alice taps bob's chat: it opens with the shared page and sends it to bob
        RecentChatListActivity recent = Robolectric.buildActivity(RecentChatListActivity.class, picker).setup().get();
        ListView chats = recent.findViewById(R.id.recent_chat_list);
        AppHarness.waitFor(() -> chats.getAdapter().getCount() == 1, 10_000);
        chats.performItemClick(chats.getAdapter().getView(0, null, chats), 0, 0);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                AppHarness.waitForStartedActivity(recent, ChatActivity.class, 10_000)).setup().get();
        Message page = AppHarness.nextMessage(bobGot, "webpage");
        assertNotNull("shared page reached bob", page);
        assertTrue(new String(Base64.getDecoder().decode(page.getBody()), StandardCharsets.UTF_8)
                .contains("https://news.example/bridge"));
        AppHarness.waitFor(() -> "success".equals(MessageManager.getInstance().getOneMessageByUniqueId(page.getStanzaId()).getStatus()), 10_000);

        // the chat shows the shared page under the sharing app's own name
        RecyclerView rows = chat.findViewById(R.id.chat_list);
        AppHarness.waitFor(() -> {
            rows.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 6000);
            return rows.getChildCount() > 0 && rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.tv_app_name) != null;
        }, 30_000);
        assertEquals("News Reader", ((TextView) rows.getChildAt(rows.getChildCount() - 1)
                .findViewById(R.id.tv_app_name)).getText().toString());
    }

    /**
     * A new user's app is out of security mode after login: a text shared with Android's own
     * share gets the main screen's request to switch it on, and its security button (alice's soft
     * key bound, no passcode) opens the chat picker. Alice has no chat with bob, so she picks him
     * among her friends through the picker's select link: his chat opens and sends him the text.
     */
    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.ShareIntoAppTest.SecondProcess")
    public void textSharedOutOfSecurityModeReachesAFriendWithNoChatYet() throws Exception {
        app.servers.addUser("u13800000001", "alice-pw");
        app.servers.bindSoftKey("u13800000001", "SW0001", Md5Util.MD5Encode(StringUtils2.getDefaultPasscode()), "off");
        app.servers.addUser("bob", "bob-pw");
        app.servers.makeFriends("u13800000001", "bob");
        app.loginAs("13800000001", "alice-pw");
        XMPPTCPConnection bob = app.peer("bob", "bob-pw");
        BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);
        MainActivity main = openFromAnotherApp(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Bridge reopens at noon"));
        assertTrue(ShadowToast.showedToast(app.application.getString(R.string.before_share_you_should_open_sec_mode)));

        main.findViewById(R.id.aukey_online_img).performClick();
        Intent picker = AppHarness.waitForStartedActivity(main, RecentChatListActivity.class, 30_000);
        RecentChatListActivity recent = Robolectric.buildActivity(RecentChatListActivity.class, picker).setup().get();
        recent.findViewById(R.id.select_a_user_or_group).performClick();
        Intent pick = AppHarness.waitForStartedActivity(recent, UserListActivity.class, 10_000);
        UserListActivity users = Robolectric.buildActivity(UserListActivity.class, pick).setup().get();
        ListView friends = users.findViewById(R.id.contacts_list);
        AppHarness.waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() > 0, 10_000);
        friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
        users.findViewById(R.id.confirm_btn).performClick();
        AppHarness.waitFor(users::isFinishing, 10_000);
        shadowOf(recent).receiveResult(pick, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
        Robolectric.buildActivity(ChatActivity.class,
                AppHarness.waitForStartedActivity(recent, ChatActivity.class, 10_000)).setup();
        Message text = bobGot.poll(30, TimeUnit.SECONDS);
        assertNotNull("shared text reached bob", text);
        assertEquals("Bridge reopens at noon", text.getBody());
    }

    /**
     * Android finds the app's entry for this share and starts it; the entry hands the share to a
     * new main screen: that screen.
     */
    @SuppressWarnings("unchecked")
    private MainActivity openFromAnotherApp(Intent share) throws Exception {
        ResolveInfo entry = app.application.getPackageManager().resolveActivity(share, 0);
        assertNotNull("the app takes the share", entry);
        share.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        Activity entryActivity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(entry.activityInfo.name), share).setup().get();
        Intent toMain = AppHarness.waitForStartedActivity(entryActivity, MainActivity.class, 10_000);
        return Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
    }
}
