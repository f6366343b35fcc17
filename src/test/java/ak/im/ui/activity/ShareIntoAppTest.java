package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.AppHarness;

/**
 * Another app shares a page into the app with the app's share action: Android finds the app's
 * entry for it, which hands it to the main screen, and the main screen opens the chat picker
 * with the shared data.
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
        MainActivity main = app.loginToMain("13800000001", "alice-pw");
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
    }
}
