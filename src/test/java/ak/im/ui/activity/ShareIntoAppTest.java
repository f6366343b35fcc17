package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.AppHarness;
import app.im.R;
import app.im.module.ChatHistoryBean;

/**
 * Another app shares a page into the app with the app's share action: Android finds the app's
 * entry for it, which hands it to the main screen, and the main screen opens the chat picker
 * with the shared data; the group picked there shows the page under the app's registered name.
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
    @SuppressWarnings("unchecked")
    public void shareFromAnotherAppReachesTheChatPicker() throws Exception {
        String domain = app.servers.getDomain();
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("bob", "bob-pw");
        app.servers.makeFriends("u13800000001", "bob");
        app.servers.getState().addThirdApp("news-reader", "News Reader");
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        String roomJid = AppHarness.createGroup(main, "bob@" + domain).getStringExtra("aim_group");
        JSONObject data = new JSONObject(true);
        data.put("ak_share_app_id", "news-reader");
        data.put("ak_share_title", "Bridge reopens");
        data.put("ak_share_url", "https://news.example/bridge");
        Intent share = new Intent("com.view.asim.ak_share_action").putExtra("ak-data", data.toJSONString());

        ResolveInfo entry = app.application.getPackageManager().resolveActivity(share, 0);
        assertNotNull("the app takes the share action", entry);
        share.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        Activity entryActivity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(entry.activityInfo.name), share).setup().get();
        Intent toMain = AppHarness.waitForStartedActivity(entryActivity, MainActivity.class, 10_000);
        Robolectric.buildActivity(MainActivity.class, toMain).setup();

        Intent picker = AppHarness.waitForStartedActivity(main, RecentChatListActivity.class, 30_000);
        assertEquals("com.view.asim.ak_share_action", picker.getStringExtra("purpose"));
        assertEquals(data.toJSONString(), picker.getStringExtra("ak-data"));

        // the group picked there shows the shared page under the sharing app's own name
        RecentChatListActivity pick = Robolectric.buildActivity(RecentChatListActivity.class, picker).setup().get();
        ListView chats = pick.findViewById(R.id.recent_chat_list);
        int[] at = {-1};
        AppHarness.waitFor(() -> {
            for (int i = 0; i < chats.getCount(); i++) {
                at[0] = roomJid.equals(((ChatHistoryBean) chats.getItemAtPosition(i)).getWith()) ? i : at[0];
            }
            return at[0] >= 0;
        }, 20_000);
        chats.performItemClick(null, at[0], 0);
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
                AppHarness.waitForStartedActivity(pick, GroupChatActivity.class, 10_000)).setup().get();
        RecyclerView rows = chat.findViewById(R.id.chat_list);
        AppHarness.waitFor(() -> {
            rows.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 6000);
            return rows.getChildCount() > 0 && rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.tv_app_name) != null;
        }, 30_000);
        assertEquals("News Reader", ((TextView) rows.getChildAt(rows.getChildCount() - 1)
                .findViewById(R.id.tv_app_name)).getText().toString());
    }
}
