package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import ak.im.AppHarness;
import app.im.R;
import app.im.module.User;
import app.im.sdk.manager.UserManager;
import app.im.ui.view.ContactsAdapter;
import app.utils.StringUtils2;

/**
 * Alice opens her friend bob's profile, sets the remark "Bobby" through the remark edit the
 * screen opens (the server stores it, her contacts show it), then deletes him and confirms: the
 * server ends the friendship and bob is no longer in her contacts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class ManageContactTest {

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
    public void remarkThenDeleteFriend() throws Exception {
        String alice = "u13800000001";
        String bob = "u13800000002";
        app.servers.addUser(alice, "alice-pw");
        app.servers.addUser(bob, "bob-pw").nickname = "bob";
        app.servers.makeFriends(alice, bob);
        // loginToMain's steps, without its addUser (which would drop the friendship made above)
        app.startCoreService();
        AKeyLauncherActivity launcher = app.openLauncherPastGuide();
        AppHarness.login(launcher, "13800000001", "alice-pw");
        Intent mainIntent = AppHarness.waitForStartedActivity(launcher, MainActivity.class, 60_000);
        Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        AppHarness.waitFor(() -> UserManager.getInstance().isMyFriend(bob), 30_000);

        Intent intent = new Intent(app.application, UserInfoActivity.class)
                .putExtra("aim_user", StringUtils2.getJidByName(bob));
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        AppHarness.idle();

        // remark: the screen opens the edit for request 8 and takes back what was typed
        info.findViewById(R.id.nickname_remark_txt).performClick();
        Intent edit = AppHarness.waitForStartedActivity(info, UserInfoModActivity.class, 10_000);
        shadowOf(info).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("nicknameremark", "Bobby"));
        AppHarness.waitFor(() -> "Bobby".equals(app.servers.getState().account(alice).privateSettings.get("alias:" + bob)), 30_000);
        AppHarness.waitFor(() -> "Bobby".equals(UserManager.getInstance().getContacterByUserName(bob).getDisplayName()), 30_000);

        // his row in a pick list (select mode): its name view carries him
        User bobUser = UserManager.getInstance().getContacterByUserName(bob);
        ContactsAdapter pick = new ContactsAdapter(info, Collections.<Object>singletonList(bobUser), 2, null, null);
        assertSame(bobUser, pick.getView(0, null, null).findViewById(R.id.contact_name_txt).getTag());

        // delete, confirmed in the dialog
        View remove = info.findViewById(R.id.rmv_user_btn);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        AppHarness.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.akcd_positive).performClick();
        AppHarness.waitFor(info::isFinishing, 30_000);
        assertFalse(UserManager.getInstance().isMyFriend(bob));
        assertFalse(app.servers.getState().account(alice).friends.contains(bob));
        assertFalse(app.servers.getState().account(bob).friends.contains(alice));
        assertTrue(UserManager.getInstance().getFriendList().stream().noneMatch(u -> bob.equals(u.getName())));
    }
}
