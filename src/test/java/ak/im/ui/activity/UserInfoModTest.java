package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.net.InetAddress;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.AppHarness;
import app.im.R;
import app.im.module.User;
import app.im.sdk.manager.UserManager;
import app.smack.UserQueryIq;
import stub.server.StandInState;

/**
 * Alice opens her nickname editor from the main screen's menu: an empty nickname is refused with
 * the field's error; a new nickname and gender are saved by the public-info IQ, kept by the
 * server, shown in her own user and menu, and seen by her friend bob's user query.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class UserInfoModTest {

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
    public void aliceRenamesHerselfAndBobSeesIt() throws Exception {
        app.servers.addUser("u13800000002", "bob-pw");
        MainActivity main = app.loginToMain("13800000001", "alice-pw");
        app.servers.makeFriends("u13800000001", "u13800000002");
        StandInState.Account alice = app.servers.getState().account("u13800000001");

        main.findViewById(R.id.user_nickname_layout).performClick();
        Intent edit = AppHarness.waitForStartedActivity(main, UserInfoModActivity.class, 10_000);
        UserInfoModActivity mod = Robolectric.buildActivity(UserInfoModActivity.class, edit).setup().get();
        EditText nick = mod.findViewById(R.id.nickname_input);
        assertEquals(alice.nickname, nick.getText().toString());

        nick.setText("");
        mod.findViewById(R.id.nickname_cfm_btn).performClick();
        assertFalse(mod.isFinishing());
        assertEquals(app.application.getString(R.string.x_can_not_be_empty,
                app.application.getString(R.string.nickname)), String.valueOf(nick.getError()));

        nick.setText("Alice L");
        mod.findViewById(R.id.gender_radio_female).performClick();
        mod.findViewById(R.id.nickname_cfm_btn).performClick();
        assertTrue(mod.isFinishing());
        long before = alice.publicVersion;
        shadowOf(main).receiveResult(edit, shadowOf(mod).getResultCode(), shadowOf(mod).getResultIntent());

        AppHarness.waitFor(() -> alice.publicVersion > before
                && UserManager.getInstance().getUserMe().getVersionCode() == alice.publicVersion, 30_000);
        assertEquals("Alice L", alice.nickname);
        assertEquals(Akeychat.Sex.Female, alice.sex);
        assertEquals("Alice L", UserManager.getInstance().getUserMe().getNickName());
        assertEquals("Alice L", ((TextView) main.findViewById(R.id.user_nickname_txt)).getText().toString());

        bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(app.servers.getDomain())
                .setHostAddress(InetAddress.getByName(app.servers.getHost()))
                .setPort(app.servers.getXmppPort())
                .setCustomSSLContext(app.servers.clientSslContext())
                .setUsernameAndPassword("u13800000002", "bob-pw").build());
        bob.connect().login();
        UserQueryIq query = new UserQueryIq("u13800000001");
        UserQueryIq reply = bob.createStanzaCollectorAndSend(query).nextResultOrThrow();
        User seen = reply.getmQueryedUsers().get("u13800000001");
        assertEquals("Alice L", seen.getNickName());
        assertEquals("Female", seen.getGender());
    }
}
