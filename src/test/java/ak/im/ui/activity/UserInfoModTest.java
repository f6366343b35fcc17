package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ak.im.AppHarness;
import app.im.R;
import app.im.module.User;
import app.im.sdk.manager.UserManager;
import app.smack.UserQueryIq;
import stub.server.StandInState;

/**
 * Alice opens her nickname editor from the main screen's menu: an empty nickname is refused with
 * the field's error; a new nickname and gender are saved by the public-info IQ, kept by the
 * server, shown in her own user and menu, and seen by her friend bob's user query. She also
 * changes her avatar from the menu: the picture is uploaded, kept by the server and shown.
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
    public void aliceEditsHerProfileAndBobSeesIt() throws Exception {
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

        // the menu's avatar, "picture": the gallery hands back the picked image, then the cropper
        // writes its square where the app asked and returns it
        changeAvatar(main, alice, true);
        Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.user_avatar_img)).getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    /** A red picture of the size, written as a PNG to the file. */
    private static File picture(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.UserInfoModTest.SecondProcess")
    public void aliceChangesHerAvatarWhenTheCropperReturnsNoIntent() throws Exception {
        MainActivity main = app.loginToMain("13800000001", "alice-pw");
        StandInState.Account alice = app.servers.getState().account("u13800000001");

        // her first avatar edit, "picture": the cropper writes its square where the app asked and
        // returns OK with no data intent
        changeAvatar(main, alice, false);
    }

    /**
     * Picks a picture for her avatar from the side menu and crops it (the cropper hands back its
     * file in a data intent, or no intent), then waits until the server keeps both files.
     */
    private void changeAvatar(MainActivity main, StandInState.Account alice, boolean cropperGivesData) throws Exception {
        main.findViewById(R.id.user_avatar_img).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picked = picture(new File(app.application.getCacheDir(), "picked.png"), 640, 480);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(cropped.getPath()), 480, 480);
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, cropperGivesData ? new Intent().setData(cropped) : null);

        StandInState state = app.servers.getState();
        AppHarness.waitFor(() -> state.publicFields(alice.username).hasPhotoThumbUrl()
                && UserManager.getInstance().getUserMe().getVersionCode() == alice.publicVersion, 30_000);
        Akeychat.UserPublicSetRequest kept = state.publicFields(alice.username);
        int prefix = app.servers.getDownloadUrlPrefix().length();
        assertTrue(state.file(kept.getPhotoOriginalUrl().substring(prefix)).bytes.length > 0);
        assertTrue(state.file(kept.getPhotoThumbUrl().substring(prefix)).bytes.length > 0);
    }
}
