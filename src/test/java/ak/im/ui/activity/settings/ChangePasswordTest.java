package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.ArrayList;
import java.util.List;

import ak.im.AppHarness;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.ContactOrgArchFragment;
import ak.im.ui.activity.GroupInfoActivity;
import ak.im.ui.activity.GroupListActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.SearchActivity;
import ak.im.ui.activity.UserListActivity;
import app.im.R;
import app.im.module.SearchResultModel;
import app.im.module.TreeNode;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.utils.AKeyChatUtils;
import app.im.sdk.manager.SyncManager;
import app.im.ui.view.ContactAdapter;

/**
 * Change of password from the security settings, reached from the side menu through the settings
 * screen, whose rows show their words at a phone's width: a wrong old password is refused on the
 * form, the right one changes the password on the XMPP server (in-band registration), which then
 * takes the new password and refuses the old. Log out from the settings screen closes the
 * connection and returns to the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class ChangePasswordTest {

    private static final String PHONE = "13800000001";
    private static final String USER = "u" + PHONE;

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
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void changesPasswordOnServer() throws Exception {
        MainActivity main = app.loginToMain(PHONE, "alice-pw1");
        main.findViewById(R.id.start_settings_layout).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                AppHarness.waitForStartedActivity(main, SettingsActivity.class, 5_000)).setup().get();
        AppHarness.idle();
        assertShown(settings, R.id.privacy_setting_txt, "Privacy settings");
        assertShown(settings, R.id.feedback_asim_txt, "Feedback");
        assertShown(settings, R.id.security_setting_txt, "Security settings");
        assertShown(settings, R.id.chat_set_txt, "Chat settings");
        assertShown(settings, R.id.system_set_txt, "System settings");
        assertShown(settings, R.id.clean_cache, "Clear cache");
        settings.findViewById(R.id.security_setting_txt).performClick();
        SecuritySettingActivity security = Robolectric.buildActivity(SecuritySettingActivity.class,
                AppHarness.waitForStartedActivity(settings, SecuritySettingActivity.class, 5_000)).setup().get();
        security.findViewById(R.id.binding_txt).performClick();
        Intent intent = AppHarness.waitForStartedActivity(security, ModifyPasswordActivity.class, 5_000);
        ModifyPasswordActivity form = Robolectric.buildActivity(ModifyPasswordActivity.class, intent).setup().get();

        fill(form, "wrong-pw1", "alice-pw2", "alice-pw2");
        form.findViewById(R.id.modify_btn).performClick();
        AppHarness.idle();
        assertEquals(form.getString(R.string.old_pwd_mismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        fill(form, "alice-pw1", "alice-pw2", "alice-pw2");
        form.findViewById(R.id.modify_btn).performClick();
        AppHarness.waitFor(form::isFinishing, 30_000);
        assertEquals(form.getString(R.string.password_alter_success), ShadowToast.getTextOfLatestToast());
        assertEquals("alice-pw2", AppConfigManager.getInstance().getPassword());
        assertEquals("alice-pw2", app.servers.getState().account(USER).password);

        plainLogin("alice-pw2");
        try {
            plainLogin("alice-pw1");
            fail("old password accepted");
        } catch (SASLErrorException expected) {
            // refused by the server
        }
    }

    /**
     * Log out from the settings screen: after the confirm dialog the core service stops itself,
     * and once Android destroys it the XMPP connection is closed (the server answers the closing
     * stream element, so no reply timeout is waited out) and the stored password cleared;
     * the launcher is opened on a fresh task. Logging in again in the same process, as the same
     * user and then as another, lists each one's groups and opens a group's info screen (the
     * assistant stays among the contacts and is not offered as a friend); a message
     * then sent from the chat screen reaches the peer and is stored as sent; each login reads and
     * writes its own user's database: the stored sync versions, the password period (neither sees
     * the other's, alice's stays as set) and the local search; back as alice, her contacts tab
     * lists none of bob's friends.
     * (Own sandbox: one app start per test.)
     */
    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.settings.ChangePasswordTest.SecondProcess")
    public void logsOutToLauncher() throws Exception {
        app.servers.addUser(USER, "alice-pw1").nickname = "Alice Lake";
        app.servers.addUser("u13800000002", "bob-pw").nickname = "Bob Lake";
        app.servers.makeFriends(USER, "u13800000002");
        app.servers.addUser("carol", "carol-pw");
        app.servers.makeFriends("u13800000002", "carol");
        MainActivity main = app.loginAs(PHONE, "alice-pw1");
        String group = AppHarness.createGroup(main, "u13800000002@" + app.servers.getDomain()).getStringExtra("aim_group");
        loginAgain(logOut(), "13800000001", "alice-pw1");
        assertGroupListedAndInfoOpens(group);
        // the assistant is still among the contacts, and not among the friends a group is made of
        assertEquals(List.of("customerservice", "u13800000002"), pickerNames(null));
        assertEquals(List.of("u13800000002"), pickerNames("create_group"));
        // the friends version the next sync sends is the one the first login stored
        assertEquals(app.servers.getState().account(USER).friendsVersion,
                (long) SyncManager.getSingleton().getSyncInfoVersionCode(new ArrayList<>(List.of("friends_list"))).valueAt(0));
        choosePeriod(R.id.rl_7, 7);
        assertEquals(List.of("1 u13800000002", "5 u13800000002"), searchMessage("u13800000002", "bob-pw", USER, "lake"));
        loginAgain(logOut(), "13800000002", "bob-pw");
        assertGroupListedAndInfoOpens(group);
        assertChatMessageSent();
        assertTrue("bob's period is his own (forever)", periodMarked(R.id.iv_4));
        choosePeriod(R.id.rl_30, 30);
        assertEquals(List.of("1 " + USER, "5 " + USER), searchMessage(USER, "alice-pw1", "u13800000002", "lake"));
        Intent aliceMain = loginAgain(logOut(), "13800000001", "alice-pw1");
        assertTrue("alice's period stays 7 days", periodMarked(R.id.iv_2));
        // alice's contacts tab lists her friends, not bob's friend carol
        assertEquals(List.of("customerservice", "u13800000002"), contactsTab(aliceMain));
    }

    /**
     * The password period screen, opened from the security settings at a phone's width, names
     * the period of each row, and a tap on a row keeps the period it names.
     * (Own sandbox: one app start per test.)
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi", instrumentedPackages = "ak.im.ui.activity.settings.ChangePasswordTest.PeriodProcess")
    public void periodRowsNameTheirPeriods() throws Exception {
        app.loginToMain(PHONE, "alice-pw1");
        SecuritySettingActivity security = Robolectric.buildActivity(SecuritySettingActivity.class).setup().get();
        security.findViewById(R.id.tv_pwd_valid_date).performClick();
        PwdValidDateActivity screen = Robolectric.buildActivity(PwdValidDateActivity.class,
                AppHarness.waitForStartedActivity(security, PwdValidDateActivity.class, 5_000)).setup().get();
        AppHarness.idle();
        String[] words = {"Never", "7 days", "30 days", "Forever"};
        int[] days = {0, 7, 30, -1};
        for (int i = 0; i < words.length; i++) {
            ArrayList<View> found = new ArrayList<>();
            screen.getWindow().getDecorView().findViewsWithText(found, words[i], View.FIND_VIEWS_WITH_TEXT);
            assertEquals(words[i], 1, found.size());
            View word = found.get(0);
            assertTrue(words[i] + " shown", word.isShown() && word.getWidth() > 0 && word.getHeight() > 0);
            ((View) word.getParent()).performClick();
            int chosen = days[i];
            AppHarness.waitFor(() -> AppConfigManager.getInstance().getPwdSaveValidDate() == chosen, 5_000);
        }
    }

    /**
     * Alice chooses never to keep her password and logs out; after a refused login of an unknown
     * account she logs in again: her period screen shows her own period and no password is stored.
     * (Own sandbox: one app start per test.)
     */
    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.settings.ChangePasswordTest.RefusedProcess")
    public void refusedLoginLeavesNextUserHerPeriod() throws Exception {
        app.loginToMain(PHONE, "alice-pw1");
        choosePeriod(R.id.rl_never, 0);
        Intent launcherIntent = logOut();
        app.startCoreService();
        AKeyLauncherActivity launcher = Robolectric.buildActivity(AKeyLauncherActivity.class, launcherIntent).setup().get();
        AppHarness.login(launcher, "13800009046", "made-up-pw");
        AppHarness.waitFor(() -> "wrong user name or password".equals(ShadowToast.getTextOfLatestToast()), 60_000);
        AppHarness.login(launcher, PHONE, "alice-pw1");
        AppHarness.waitForStartedActivity(launcher, MainActivity.class, 60_000);
        assertTrue("alice's period is never", periodMarked(R.id.iv_1));
        assertEquals("no password stored", "",
                app.application.getSharedPreferences("asim_im_settings_pref", 0).getString("password", null));
    }

    /** The user names the contact picker lists for this purpose, in name order. */
    private static List<String> pickerNames(String purpose) {
        UserListActivity picker = Robolectric.buildActivity(UserListActivity.class,
                new Intent().putExtra("purpose", purpose)).setup().get();
        ListView list = picker.findViewById(R.id.contacts_list);
        AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10_000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((User) list.getAdapter().getItem(i)).getName());
        }
        names.sort(null);
        return names;
    }

    /** The row shows this word, laid out with a size (a line, not the screen). */
    private static void assertShown(SettingsActivity settings, int id, String word) {
        TextView view = settings.findViewById(id);
        assertEquals(word, view.getText().toString());
        assertTrue(word + " shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && view.getHeight() < view.getRootView().getHeight() / 4);
    }

    /** Chooses a password period on its screen and waits until the app holds it. */
    private static void choosePeriod(int rowId, int days) {
        Robolectric.buildActivity(PwdValidDateActivity.class).setup().get().findViewById(rowId).performClick();
        AppHarness.waitFor(() -> AppConfigManager.getInstance().getPwdSaveValidDate() == days, 5_000);
    }

    /** Whether the password-period screen marks the option of this icon as chosen. */
    private static boolean periodMarked(int iconId) {
        ImageView icon = Robolectric.buildActivity(PwdValidDateActivity.class).setup().get().findViewById(iconId);
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_select_selected;
    }

    /**
     * A friend sends the one logged in a message holding the word; returns the kind and name of
     * the contact and message rows that searching the word lists.
     */
    private List<String> searchMessage(String from, String password, String to, String word) throws Exception {
        Message m = AppHarness.appMessage(to + "@" + app.servers.getDomain(), from + "-1", "swim in the " + word, null);
        JivePropertiesManager.addProperty(m, "message.prop.destroy", "never_burn");
        XMPPTCPConnection peer = app.peer(from, password);
        peer.sendStanza(m);
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId(from + "-1") != null, 30_000);
        peer.instantShutdown();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("search_type", "global_search")).setup().get();
        ListView list = search.findViewById(R.id.search_result_list);
        ((EditText) search.findViewById(R.id.global_search_input)).setText(word);
        AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 30_000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SearchResultModel item = (SearchResultModel) list.getAdapter().getItem(i);
            if (item.getType() == 1 || item.getType() == 5) {
                rows.add(item.getType() + " " + item.getName());
            }
        }
        return rows;
    }

    /** The user names the contacts tab lists (departments opened), in name order, once it holds two. */
    private static List<String> contactsTab(Intent mainIntent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        List<String> names = new ArrayList<>();
        AppHarness.waitFor(() -> {
            names.clear();
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof ContactOrgArchFragment) {
                    ExpandableListView sections = f.getView().findViewById(R.id.ak_contact_expand_list);
                    ListView tree = (ListView) ((ContactAdapter) sections.getExpandableListAdapter()).generateOrgExpandListView();
                    for (int i = 0; i < tree.getAdapter().getCount(); i++) {
                        TreeNode node = (TreeNode) tree.getAdapter().getItem(i);
                        if (!node.isLeaf() && !node.isExpand()) {
                            tree.performItemClick(null, i, i); // opens a department
                        } else if (node.extra instanceof User) {
                            names.add(((User) node.extra).getName());
                        }
                    }
                }
            }
            return names.size() > 1;
        }, 30_000);
        names.sort(null);
        return names;
    }

    private Intent loginAgain(Intent launcherIntent, String phone, String password) {
        app.startCoreService();
        AKeyLauncherActivity launcher = Robolectric.buildActivity(AKeyLauncherActivity.class, launcherIntent).setup().get();
        while (shadowOf(launcher).getNextStartedActivity() != null) {
            // screens the former login started
        }
        AppHarness.login(launcher, phone, password);
        return AppHarness.waitForStartedActivity(launcher, MainActivity.class, 60_000);
    }

    private Intent logOut() {
        XMPPTCPConnection connection = ConnectionManager.getInstance().getConnection();
        assertTrue(connection.isAuthenticated());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.logout_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.akcd_positive).performClick();
        AppHarness.idle();

        Intent launcher = AppHarness.waitForStartedActivity(settings, AKeyLauncherActivity.class, 5_000);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(settings.isFinishing());
        assertTrue(shadowOf(app.coreService.get()).isStoppedBySelf());
        while (shadowOf(settings).getNextStartedActivity() != null) {
            // screens started before
        }
        // the launcher may come up before the service has stopped: it shows the login form
        ActivityController<AKeyLauncherActivity> early = Robolectric.buildActivity(AKeyLauncherActivity.class, launcher).setup();
        AppHarness.idle();
        assertEquals(View.VISIBLE, early.get().findViewById(R.id.login_btn).getVisibility());
        assertNull("no main screen", shadowOf(early.get()).getNextStartedActivity());
        early.destroy(); // loginAgain opens the launcher afresh
        long closing = System.currentTimeMillis();
        app.coreService.destroy();
        AppHarness.waitFor(() -> !connection.isConnected(), 10_000);
        assertTrue("waited for the server's closing element", System.currentTimeMillis() - closing < 5_000);
        assertNull(ConnectionManager.getInstance().getConnection());
        assertNull(AppConfigManager.getInstance().getPassword());
        return launcher;
    }

    private static void assertGroupListedAndInfoOpens(String group) {
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.groups_list).getVisibility());
        Intent open = new Intent().putExtra("aim_group", group);
        assertFalse(Robolectric.buildActivity(GroupInfoActivity.class, open).setup().get().isFinishing());
    }

    /** The logged-in user writes to alice (a plain client) from the chat screen. */
    private void assertChatMessageSent() throws Exception {
        BlockingQueue<Message> aliceGot = new LinkedBlockingQueue<>();
        app.peer(USER, "alice-pw1").addSyncStanzaListener(p -> aliceGot.add((Message) p), MessageTypeFilter.CHAT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AKeyChatUtils.startChatActivity(main, USER + "@" + app.servers.getDomain(), null, "single");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                AppHarness.waitForStartedActivity(main, ChatActivity.class, 10_000)).setup().get();
        ((EditText) chat.findViewById(R.id.chat_content)).setText("back again");
        chat.findViewById(R.id.chat_normal_sendbtn).performClick();
        Message atAlice = AppHarness.poll(aliceGot, 30_000);
        assertNotNull("message reached alice", atAlice);
        String id = (String) JivePropertiesManager.getProperty(atAlice, "message.prop.id");
        AppHarness.waitFor(() -> "success".equals(MessageManager.getInstance().getOneMessageByUniqueId(id).getStatus()), 30_000);
    }

    private static void fill(ModifyPasswordActivity form, String old, String new1, String new2) {
        ((EditText) form.findViewById(R.id.old_password_input_txt)).setText(old);
        ((EditText) form.findViewById(R.id.new_pwd_1)).setText(new1);
        ((EditText) form.findViewById(R.id.new_pwd_2)).setText(new2);
    }

    private void plainLogin(String password) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(app.servers.getDomain())
                .setHostAddress(InetAddress.getByName(app.servers.getHost()))
                .setPort(app.servers.getXmppPort())
                .setCustomSSLContext(app.servers.clientSslContext())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword(USER, password)
                .build());
        try {
            c.connect().login();
            assertTrue(c.isAuthenticated());
        } finally {
            c.instantShutdown();
        }
    }
}
