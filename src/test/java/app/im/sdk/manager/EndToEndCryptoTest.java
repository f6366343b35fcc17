/*
 * Exercises AKeyManager's single-chat encryption with two key bundles from StandInState, switching
 * the shared singleton between identities by writing its private key-bundle field. The first test
 * encrypts as one user and decrypts as the other. It then flips one bit of the cipher text and
 * expects null, and expects decryptFile to return false for an encrypted file that was never
 * written. The second test checks that no log line from key generation contains the RSA private
 * exponent.
 */
package app.im.sdk.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.ByteString;

import ak.codec.Base64Codec;
import app.im.module.ASKey;
import app.im.module.ChatMessage;
import app.im.module.RsaKeyPair;
import app.im.module.User;
import stub.server.StandInServers;
import stub.server.StandInState;

/** A single-chat text encrypted by AKeyManager for one user is decrypted by the other; a tampered one is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EndToEndCryptoTest {

    /**
     * Both bundles are made once when the class loads and reused; user() hands out only their
     * public halves.
     */
    private static final Akeychat.E2EKeysPrivateBundle ALICE = StandInState.newKeyBundle();
    private static final Akeychat.E2EKeysPrivateBundle BOB = StandInState.newKeyBundle();

    private static User user(String name, Akeychat.E2EKeysPrivateBundle keys) {
        User u = new User();
        u.setName(name);
        u.setJID(name + "@" + StandInServers.DEFAULT_DOMAIN);
        u.setmPubKeyBundle(StandInState.publicHalf(keys));
        return u;
    }

    /**
     * The signed-in user's private bundle, as queryMyKeyBundle keeps it after login (set here
     * directly: that query reads UserManager's own user, which needs the app's full start).
     */
    private static void signInAs(AKeyManager akm, Akeychat.E2EKeysPrivateBundle keys) throws Exception {
        // Reflection because keyBundle is private; the value stays on the singleton until the next
        // call changes it.
        Field f = AKeyManager.class.getDeclaredField("keyBundle");
        f.setAccessible(true);
        f.set(akm, keys);
    }

    private static ChatMessage received(Akeychat.E2EMessage e2e) {
        ChatMessage m = new ChatMessage();
        m.setChatType("single");
        m.setWith("alice@" + StandInServers.DEFAULT_DOMAIN);
        m.setDir("recv_message");
        m.setE2EMessage(e2e);
        return m;
    }

    @Test
    public void textEncryptedByAliceIsDecryptedByBobAndTamperingIsRefused() throws Exception {
        AKeyManager akm = AKeyManager.getInstance();

        signInAs(akm, ALICE);
        String[] sent = akm.encryptSingleText(user("bob", BOB), "hello bob", null, null);
        assertNotNull(sent);
        // The first returned string is Base64 of the serialized E2EMessage, decoded so it can be
        // fed back as a received message.
        Akeychat.E2EMessage e2e = Akeychat.E2EMessage.parseFrom(Base64Codec.decode(sent[0]));

        // The same singleton now acts as the recipient: its own private bundle plus the sender's
        // public bundle decrypt the text.
        signInAs(akm, BOB);
        User alice = user("alice", ALICE);
        String[] got = akm.decryptSingle(alice, received(e2e), null, null);
        assertArrayEquals(new String[]{"hello bob"}, got);

        byte[] content = e2e.getMessageContent().toByteArray();
        // Flips the lowest bit of the middle byte (index 20 for 40 bytes of content); any such
        // change must make decryptSingle return null.
        content[content.length / 2] ^= 0x01;
        Akeychat.E2EMessage tampered = e2e.toBuilder().setMessageContent(ByteString.copyFrom(content)).build();
        assertNull(akm.decryptSingle(alice, received(tampered), null, null));

        // a file the security key cannot decrypt (its cipher text gone) is not reported decrypted
        Field key = AKeyManager.class.getDeclaredField("workingAKey");
        key.setAccessible(true);
        // decryptFile is called with a working key installed on the singleton.
        key.set(akm, ASKey.addDefaultASKey(akm));
        File plain = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // The .encr path is never written, so there is no cipher text, and the call must return
        // false.
        assertFalse(akm.decryptFile(user("u13800000001", ALICE), 4, plain.getPath() + ".encr", plain.getPath(), "akey.sw"));
    }

    @Test
    public void newKeyPairKeepsItsPrivateExponentOutOfTheLog() {
        // Each message ShadowLog captured, including those from initKey, is checked against the
        // private exponent string that getD returns.
        RsaKeyPair rsa = AKeyManager.getInstance().initKey();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(rsa.getD()));
        }
    }
}
