package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.net.InetAddress;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ak.im.AppHarness;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.MainActivity;
import ak.view.AKSwitchBtn;
import app.im.R;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.PrivateInfoManager;
import app.smack.PublicUserQueryIQ;
import app.smack.SetPrivacyIQ;
import com.asim.protobuf.Akeychat;
import stub.server.StandInState;

/**
 * Alice turns "found by phone number" off on the privacy screen: the server keeps it, her stored
 * privacy config shows it off, and bob's search by her phone no longer finds her. With the network
 * gone, turning it back on fails: the switch goes back and the network error shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class PrivacySettingTest {

    private AppHarness app;
    private XMPPTCPConnection bob;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stopServers() {
        if (bob != null) {
            bob.instantShutdown();
        }
        app.stop();
    }

    @Test
    public void phoneSearchSwitchedOffHidesAliceFromBob() throws Exception {
        app.servers.addUser("u13800000002", "bob-pw");
        MainActivity main = app.loginToMain("13800000001", "alice-pw");
        StandInState.Account alice = app.servers.getState().account("u13800000001");
        alice.nickname = "alice";
        alice.akeyid = "alice";
        alice.phone = "13800000001";
        bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(app.servers.getDomain())
                .setHostAddress(InetAddress.getByName(app.servers.getHost()))
                .setPort(app.servers.getXmppPort())
                .setCustomSSLContext(app.servers.clientSslContext())
                .setUsernameAndPassword("u13800000002", "bob-pw").build());
        bob.connect().login();
        assertEquals(1, bobSearches("13800000001").size());

        // the screen as the settings hub starts it; tap "find me by phone number" off
        PrivacySettingActivity privacy = Robolectric.buildActivity(PrivacySettingActivity.class,
                new Intent(main, PrivacySettingActivity.class)).setup().get();
        AKSwitchBtn byPhone = privacy.findViewById(R.id.search_phone_btn_me);
        assertTrue(byPhone.isChecked());
        byPhone.performClick();
        AppHarness.waitFor(() -> !AppConfigManager.getInstance().getSearchPhoneNum(), 30_000);

        assertEquals("off", alice.privateSettings.get("phonesearch"));
        assertFalse(PrivateInfoManager.getInstance().getPrivacyConfig().isSearchPhoneNums());
        assertTrue(PrivateInfoManager.getInstance().getPrivacyConfig().isSearchAsimIds());
        assertFalse(byPhone.isChecked());
        List<User> found = bobSearches("13800000001");
        assertTrue("hidden from a phone search", found == null || found.isEmpty());

        // the network is gone: turning it back on fails, the switch goes back, the error shows
        app.servers.stop();
        ConnectionManager.getInstance().getConnection().instantShutdown();
        byPhone.performClick();
        String netError = app.application.getString(R.string.net_err_op_failed);
        AppHarness.waitFor(() -> ShadowToast.showedToast(netError), 30_000);
        assertFalse(byPhone.isChecked());
        assertFalse(AppConfigManager.getInstance().getSearchPhoneNum());
    }

    /**
     * Alice turns read and burn receipts off on the privacy screen. Her other device turns message
     * sounds off: the server tells the app, whose chat settings then show the sound off, and the
     * receipts stay off. Alice turns the sound on there: the server keeps it where its sync reads
     * it back, and the other device is told. After she logs out and in again the receipts are
     * still off.
     */
    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.settings.PrivacySettingTest.SecondProcess")
    public void soundSwitchFollowsTheOtherDeviceAndIsReadBack() throws Exception {
        MainActivity main = app.loginToMain("13800000001", "alice-pw");
        PrivacySettingActivity privacy = Robolectric.buildActivity(PrivacySettingActivity.class,
                new Intent(main, PrivacySettingActivity.class)).setup().get();
        privacy.findViewById(R.id.common_msg_recepits_toggle_btn).performClick();
        privacy.findViewById(R.id.read_burn_msg_recepits_toggle_btn).performClick();
        java.util.Map<String, Object> kept = app.servers.getState().account("u13800000001").privateSettings;
        AppHarness.waitFor(() -> "off".equals(kept.get("sendRecvReadReceipts"))
                && "off".equals(kept.get("sendDestroyReceipts")), 30_000);
        XMPPTCPConnection desktop = app.peer("u13800000001", "alice-pw");
        BlockingQueue<Stanza> told = new LinkedBlockingQueue<>();
        desktop.addSyncStanzaListener(told::add,
                p -> p instanceof Presence && JivePropertiesManager.getProperty(p, "presence.privateprop.update.info") != null);
        desktop.createStanzaCollectorAndSend(new SetPrivacyIQ("pushsoundswitch", "close")).nextResultOrThrow();
        AppHarness.waitFor(() -> !AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch(), 30_000);
        assertReceiptsOff(main);

        ChatSettingActivity chatSettings = Robolectric.buildActivity(ChatSettingActivity.class,
                new Intent(main, ChatSettingActivity.class)).setup().get();
        AKSwitchBtn sound = chatSettings.findViewById(R.id.message_notice_voice_btn);
        assertFalse(sound.isChecked());
        sound.performClick();
        Stanza readBack = told.poll(30, TimeUnit.SECONDS);
        assertTrue("the other device told", readBack != null && Akeychat.UserPrivateSyncResponse.parseFrom(Base64
                .getMimeDecoder().decode((String) JivePropertiesManager.getProperty(readBack,
                        "presence.privateprop.update.info"))).getPushsoundswitch());
        assertEquals("open", app.servers.getState().account("u13800000001").privateSettings.get("pushsoundswitch"));
        AppHarness.waitFor(() -> AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch(), 10_000);

        // a new login: she logs out from the settings screen and in again on the launcher
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.logout_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.akcd_positive).performClick();
        Intent out = AppHarness.waitForStartedActivity(settings, AKeyLauncherActivity.class, 5_000);
        app.coreService.destroy();
        AKeyLauncherActivity launcher = Robolectric.buildActivity(AKeyLauncherActivity.class, out).setup().get();
        app.startCoreService();
        AppHarness.login(launcher, "13800000001", "alice-pw");
        Intent mainAgain = AppHarness.waitForStartedActivity(launcher, MainActivity.class, 60_000);
        assertReceiptsOff(Robolectric.buildActivity(MainActivity.class, mainAgain).setup().get());
    }

    /** The privacy screen opened anew shows read and burn receipts off. */
    private static void assertReceiptsOff(MainActivity main) {
        PrivacySettingActivity privacy = Robolectric.buildActivity(PrivacySettingActivity.class,
                new Intent(main, PrivacySettingActivity.class)).setup().get();
        assertFalse(((AKSwitchBtn) privacy.findViewById(R.id.common_msg_recepits_toggle_btn)).isChecked());
        assertFalse(((AKSwitchBtn) privacy.findViewById(R.id.read_burn_msg_recepits_toggle_btn)).isChecked());
    }

    /** Bob's search of the public users, the request the app's search screen sends. */
    private List<User> bobSearches(String text) throws Exception {
        PublicUserQueryIQ request = new PublicUserQueryIQ(text, 1, Integer.MAX_VALUE, false);
        request.setFrom(bob.getUser());
        PublicUserQueryIQ reply = bob.createStanzaCollectorAndSend(request).nextResultOrThrow();
        return reply.getPublicUsers();
    }
}
