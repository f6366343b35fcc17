package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jxmpp.jid.impl.JidCreate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.asim.protobuf.Akeychat;

import ak.codec.Base64Codec;
import ak.im.service.AKCoreService;
import ak.im.task.CreateGroupTask;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.SelectCountryActivity;
import ak.im.ui.activity.TipsInputActivity;
import ak.im.ui.activity.UserInfoActivity;
import ak.im.ui.activity.settings.SettingsActivity;
import app.im.R;
import app.im.module.ChatHistoryBean;
import app.im.module.ChatMessage;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.ConnectionManager;
import app.utils.FileUtils;
import app.utils.InternetTimeManager;
import stub.server.StandInServers;
import stub.server.StandInState;

/**
 * The app as a device runs it, for the end-to-end tests: the stand-in servers on loopback, the app's
 * trust and discovery settings pointed at them, the core service created from the intent the
 * Application queued, and a user logged in through the launcher's form. Tests that use it take
 * {@code @Config(shadows = AppHarness.MountedStorage.class)}.
 */
public final class AppHarness {

    /** A device whose shared storage is mounted from the start (Robolectric's default: removed). */
    @Implements(Environment.class)
    public static class MountedStorage extends ShadowEnvironment {
        @Implementation
        protected static String getExternalStorageState() {
            return Environment.MEDIA_MOUNTED;
        }
    }

    public final StandInServers servers;
    private final List<XMPPTCPConnection> peers = new ArrayList<>();
    public final Application application;
    /** The core service as created by {@link #startCoreService()} (to destroy it as Android would). */
    public ServiceController<AKCoreService> coreService;
    /** The main screen as loginAs opened it (to pause and resume it as other screens cover it). */
    public ActivityController<MainActivity> mainScreen;

    /** Starts the servers and points the app at them; the time is set so no NTP host is asked. */
    public AppHarness() throws Exception {
        servers = new StandInServers().start();
        System.setProperty("app.im.trustStore", servers.getTrustStoreFile().getPath());
        System.setProperty("app.im.trustStoreType", "PKCS12");
        System.setProperty("app.im.trustStorePassword", "standin");
        InternetTimeManager.getInstance().initInternetTime(System.currentTimeMillis());
        application = RuntimeEnvironment.getApplication();
        waitFor(() -> FileUtils.getAppRootPath() != null, 20_000);
        File root = new File(FileUtils.getAppRootPath());
        root.mkdirs();
        Files.write(new File(root, "discover_server.txt").toPath(),
                servers.discoveryKey().getBytes(StandardCharsets.UTF_8));
    }

    /** Creates the core service from the intent the Application queued, as Android would. */
    public Intent startCoreService() {
        Intent service = shadowOf(application).getNextStartedService();
        coreService = Robolectric.buildService(AKCoreService.class, service).create().startCommand(0, 1);
        return service;
    }

    /** Builds the launcher, pages to the guide's last image and taps its start button. */
    public AKeyLauncherActivity openLauncherPastGuide() {
        return openLauncherPastGuide(new Intent(application, AKeyLauncherActivity.class));
    }

    /** The same, the launcher started with this intent (as a push starts it, with its extras). */
    public AKeyLauncherActivity openLauncherPastGuide(Intent start) {
        AKeyLauncherActivity launcher = Robolectric.buildActivity(AKeyLauncherActivity.class, start).setup().get();
        idle();
        ViewPager guide = launcher.findViewById(R.id.guide_pager);
        assertNotNull("guide shown", guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
        launcher.findViewById(R.id.start_use_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, ((View) guide.getParent()).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.login_btn).getVisibility());
        return launcher;
    }

    /**
     * Logs out from Settings as the user does and waits until she is offline, the core service
     * stopped; returns the launcher intent the logout started.
     */
    public Intent logOut() {
        XMPPTCPConnection connection = ConnectionManager.getInstance().getConnection();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.logout_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.akcd_positive).performClick();
        Intent launcher = waitForStartedActivity(settings, AKeyLauncherActivity.class, 5_000);
        coreService.destroy();
        waitFor(() -> !connection.isConnected(), 10_000);
        return launcher;
    }

    /** The core service started again and the launcher the logout started, its login form shown. */
    public AKeyLauncherActivity launcherAgain(Intent launcher) {
        startCoreService();
        AKeyLauncherActivity form = Robolectric.buildActivity(AKeyLauncherActivity.class, launcher).setup().get();
        while (shadowOf(form).getNextStartedActivity() != null) {
            // screens the former login started
        }
        return form;
    }

    /** Her login again on the launcher the logout started: the main screen it opens. */
    public MainActivity loginAgain(Intent launcher, String phone, String password) {
        AKeyLauncherActivity form = launcherAgain(launcher);
        login(form, phone, password);
        return Robolectric.buildActivity(MainActivity.class, waitForStartedActivity(form, MainActivity.class, 60_000)).setup().get();
    }

    /**
     * Phone login, the form's default: the account is the phone number, the user "u" + number. The
     * app's time is set as the login is tapped (a phone's clock is right when its user logs in).
     */
    public static void login(AKeyLauncherActivity launcher, String account, String password) {
        InternetTimeManager.getInstance().initInternetTime(System.currentTimeMillis());
        ((EditText) launcher.findViewById(R.id.account_txt)).setText(account);
        ((EditText) launcher.findViewById(R.id.pwd_txt)).setText(password);
        launcher.findViewById(R.id.login_btn).performClick();
        idle();
    }

    /**
     * Adds the user "u" + phone to the servers, logs in through the launcher and opens the main
     * screen the launcher starts.
     */
    public MainActivity loginToMain(String phone, String password) throws Exception {
        servers.addUser("u" + phone, password);
        return loginAs(phone, password);
    }

    /**
     * Logs the stand-in's existing user "u" + phone in through the launcher (its friends and
     * settings as set up before) and opens the main screen the launcher starts.
     */
    public MainActivity loginAs(String phone, String password) {
        startCoreService();
        AKeyLauncherActivity launcher = openLauncherPastGuide();
        login(launcher, phone, password);
        Intent main = waitForStartedActivity(launcher, MainActivity.class, 60_000);
        mainScreen = Robolectric.buildActivity(MainActivity.class, main).setup();
        idle();
        return mainScreen.get();
    }

    /** Taps the screen's country row, picks the country on the screen it opens and hands the result back. */
    public static void pickCountry(Activity screen, int rowId, String country) {
        screen.findViewById(rowId).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        SelectCountryActivity select = Robolectric.buildActivity(SelectCountryActivity.class, request.intent).setup().get();
        shadowOf((ListView) select.findViewById(R.id.country_list)).clickFirstItemContainingText(country);
        assertTrue(select.isFinishing());
        shadowOf(screen).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle();
    }

    /**
     * Creates a group with these members as the create-group screen's confirm does
     * (CreateGroupTask) and returns the intent of the group chat the app then opens.
     */
    public static Intent createGroup(MainActivity main, String... memberJids) {
        new CreateGroupTask(main, new ArrayList<>(Arrays.asList(memberJids)), (ChatMessage) null, true).execute("CreateGroup");
        return waitForStartedActivity(main, GroupChatActivity.class, 60_000);
    }

    /** Asks this user to be a friend from their profile's add button, with this note (auto-add off). */
    public void askToAdd(String jid, String note) {
        Intent intent = new Intent(application, UserInfoActivity.class).putExtra("aim_user", jid);
        ActivityController<UserInfoActivity> profile = Robolectric.buildActivity(UserInfoActivity.class, intent).setup();
        UserInfoActivity info = profile.get();
        idle();
        info.findViewById(R.id.adduser_btn).performClick();
        Intent tipsIntent = waitForStartedActivity(info, TipsInputActivity.class, 10_000);
        TipsInputActivity tips = Robolectric.buildActivity(TipsInputActivity.class, tipsIntent).setup().get();
        ((EditText) tips.findViewById(R.id.add_user_tips_txt)).setText(note);
        tips.findViewById(R.id.add_user_cfm_btn).performClick();
        shadowOf(info).receiveResult(tipsIntent, shadowOf(tips).getResultCode(), shadowOf(tips).getResultIntent());
        profile.pause().stop().destroy(); // finished, as on a phone: off the bus before the next profile
    }

    /**
     * A user of the stand-in on a plain Smack client (another person, or a second device),
     * logged in over TLS; closed by stop().
     */
    public XMPPTCPConnection peer(String user, String password) throws Exception {
        XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(servers.getDomain())
                .setHostAddress(InetAddress.getByName(servers.getHost()))
                .setPort(servers.getXmppPort())
                .setCustomSSLContext(servers.clientSslContext())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword(user, password)
                .build());
        peers.add(peer);
        peer.setReplyTimeout(30_000); // a loaded machine (parallel test JVMs) can take over Smack's 5 s to set up TLS
        peer.connect().login();
        return peer;
    }

    public void stop() {
        for (XMPPTCPConnection peer : peers) {
            peer.instantShutdown();
        }
        servers.stop();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent waitForStartedActivity(Activity from, Class<?> type, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    return next;
                }
            }
            sleep();
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /** Taps the item of the menu a long press opened. */
    public static void pickFromMenu(String item) {
        waitFor(() -> {
            Dialog menu = ShadowDialog.getLatestDialog();
            ListView items = menu == null || !menu.isShowing() ? null : (ListView) ((ViewGroup) menu.findViewById(R.id.akcd_content)).getChildAt(0);
            for (int i = 0; items != null && i < items.getCount(); i++) {
                View row = items.getAdapter().getView(i, null, items);
                if (item.equals(((TextView) row.findViewById(R.id.tv_op_item)).getText().toString())) {
                    return items.performItemClick(row, i, i);
                }
            }
            return false;
        }, 10_000);
        idle();
    }

    /** The next message of this control type a peer gets (null after 30 s), the app running. */
    public static Message nextMessage(BlockingQueue<Message> got, String ctrlType) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        for (Message m; (m = poll(got, end - System.currentTimeMillis())) != null; ) {
            if (ctrlType.equals(JivePropertiesManager.getProperty(m, "message.prop.ctrl.msgtype"))) {
                return m;
            }
        }
        return null;
    }

    /** A single-chat message to jid as the app writes one: plain text, or a control type's. */
    public static Message appMessage(String jid, String id, String body, String ctrlType) throws Exception {
        Message m = new Message(JidCreate.entityBareFrom(jid), Message.Type.chat);
        m.setStanzaId(id);
        m.setBody(body);
        JivePropertiesManager.addProperty(m, "message.prop.type", ctrlType == null ? "message.prop.type.chat" : "message.prop.type.ctrl");
        if (ctrlType != null) {
            JivePropertiesManager.addProperty(m, "message.prop.ctrl.msgtype", ctrlType);
            JivePropertiesManager.addProperty(m, "message.prop.im.msgtype", ctrlType);
        }
        JivePropertiesManager.addProperty(m, "message.prop.id", id);
        JivePropertiesManager.addProperty(m, "message.prop.chattype", "single");
        JivePropertiesManager.addProperty(m, "message.prop.security", "plain");
        JivePropertiesManager.addProperty(m, "message.prop.timestamp", String.valueOf(System.currentTimeMillis()));
        JivePropertiesManager.addProperty(m, "message.prop.with", jid);
        return m;
    }

    /** The crypto of a peer's own app: an AKeyManager holding that account's keys. */
    public static AKeyManager keysOf(StandInState.Account account) throws Exception {
        Constructor<AKeyManager> make = AKeyManager.class.getDeclaredConstructor();
        make.setAccessible(true);
        AKeyManager keys = make.newInstance();
        Field bundle = AKeyManager.class.getDeclaredField("keyBundle");
        bundle.setAccessible(true);
        bundle.set(keys, account.keys);
        return keys;
    }

    /** The single-chat message a peer's app makes of an encrypted message from sender. */
    public static ChatMessage receivedFrom(User sender, Message m) throws Exception {
        ChatMessage received = new ChatMessage();
        received.setChatType("single");
        received.setWith(sender.getJID());
        received.setDir("recv_message");
        received.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(m.getBody())));
        return received;
    }

    /** The view that pick finds in a row of this list, laid out at 480 x 6000 px, or null. */
    public static TextView inRow(RecyclerView list, Function<View, TextView> pick) {
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 6000);
        TextView found = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = pick.apply(list.getChildAt(i));
            found = shown != null ? shown : found;
        }
        return found;
    }

    /**
     * The texts the list's rows show in these views (a chat's received ones: btn_left_text, sent
     * ones: btn_right_text), top to bottom, laid out tall enough for 30 rows.
     */
    public static List<String> shownTexts(RecyclerView list, int... ids) {
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(10_000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 10_000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : ids) {
                TextView text = list.getChildAt(i).findViewById(id);
                if (text != null) {
                    texts.add(text.getText().toString());
                }
            }
        }
        return texts;
    }

    /** The texts the chat screen lists, received and sent, top to bottom. */
    public static List<String> chatTexts(Activity chat) {
        return shownTexts(chat.findViewById(R.id.chat_list), R.id.btn_left_text, R.id.btn_right_text);
    }

    /** Taps this chat's row on the main screen, once it shows one: the chat screen it opens. */
    public static <T extends Activity> ActivityController<T> openRow(MainActivity main, String with, Class<T> screen) {
        RecyclerView sessions = main.findViewById(R.id.session_list);
        sessions.findContainingItemView(waitForRow(sessions, row -> with.equals(((ChatHistoryBean) row.findViewById(
                R.id.contact_name_txt).getTag()).getWith()) ? row.findViewById(R.id.contact_name_txt) : null)).performClick();
        return Robolectric.buildActivity(screen, waitForStartedActivity(main, screen, 10_000)).setup();
    }

    /** The view that pick finds in a row of this list, once the list, laid out, has one. */
    public static TextView waitForRow(RecyclerView list, Function<View, TextView> pick) {
        TextView[] found = new TextView[1];
        waitFor(() -> (found[0] = inRow(list, pick)) != null, 30_000);
        return found[0];
    }

    /** The text and unread count (none: "") of this chat's row on the main screen, or null while it shows none. */
    public static String rowShown(MainActivity main, String with) {
        RecyclerView sessions = main.findViewById(R.id.session_list);
        TextView text = inRow(sessions, row -> with.equals(((ChatHistoryBean) row.findViewById(R.id.contact_name_txt).getTag()).getWith())
                ? row.findViewById(R.id.ak_session_msg_txt) : null);
        TextView unread = text == null ? null : sessions.findContainingItemView(text).findViewById(R.id.ak_session_unread_txt);
        return text == null ? null : text.getText() + " " + (unread.getVisibility() == View.VISIBLE ? unread.getText() : "");
    }

    /** The unread count the main screen's session list shows on the row of this chat ("" for none), once it shows the row. */
    public static String unreadShown(MainActivity main, String with) {
        TextView unread = waitForRow(main.findViewById(R.id.session_list), row -> with.equals(((ChatHistoryBean) row.findViewById(R.id.contact_name_txt).getTag()).getWith())
                ? row.findViewById(R.id.ak_session_unread_txt) : null);
        return unread.getVisibility() == View.VISIBLE ? unread.getText().toString() : "";
    }

    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            sleep();
        }
    }

    /** The next item the queue gets within millis, or null; the main thread runs meanwhile, as on a device. */
    public static <T> T poll(BlockingQueue<T> queue, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            idle();
            T next = queue.poll(100, TimeUnit.MILLISECONDS);
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
