/*
 * Covers two scenarios around group review items. In the first, Alice launches a review from the
 * app, and the test checks the server's copy and the announcement in her local history. Bob then
 * confirms it over Smack with the app's review IQ, and the review screen must list that feedback.
 * In the second, carol, a member only on the server side, creates a review and Alice opens it
 * directly; the screen must still show its subject and carol as launcher. The bob field holds
 * whichever peer connection was opened, so teardown can close it before the harness stops.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.AppHarness;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.smack.MucReviewCreateIq;
import app.smack.MucReviewIq;
import stub.server.StandInState;

/**
 * Alice launches a review item in her group from the launch-review screen and the server's
 * announcement lands in the group's history; bob (a plain Smack client) confirms it with the app's
 * review IQ; the review screen alice is taken to lists bob's feedback as the server keeps it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class GroupReviewTest {

    private AppHarness app;
    /**
     * Null until a test opens a peer; the second test stores carol's connection here as well.
     */
    private XMPPTCPConnection bob;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stopServers() {
        // Checked for null because a test may fail before opening any peer.
        if (bob != null) {
            // Closed before the harness stops so the peer connection does not outlive the servers.
            bob.instantShutdown();
        }
        app.stop();
    }

    @Test
    public void aliceLaunchesReviewBobConfirmsAliceSeesIt() throws Exception {
        String domain = app.servers.getDomain();
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("bob", "bob-pw");
        app.servers.makeFriends("u13800000001", "bob");
        MainActivity main = app.loginAs("13800000001", "alice-pw");

        String roomJid = AppHarness.createGroup(main, "bob@" + domain).getStringExtra("aim_group");
        String room = roomJid.split("@")[0];

        Intent launchIntent = new Intent(app.application, LaunchReviewActivity.class).putExtra("aim_group", roomJid);
        LaunchReviewActivity launch = Robolectric.buildActivity(LaunchReviewActivity.class, launchIntent).setup().get();
        AppHarness.idle();
        ((EditText) launch.findViewById(R.id.et_review_subject)).setText("budget draft");
        launch.findViewById(R.id.tv_launch_review).performClick();
        Intent info = AppHarness.waitForStartedActivity(launch, ReviewInfoActivity.class, 30_000);
        // The review id comes from the intent the launch screen started; if the extra were
        // missing, -1 would be returned and the server lookup would find nothing.
        long reviewId = info.getLongExtra("review_id", -1);

        // The server files reviews by id in the group's map, so this lookup also checks that the
        // launch reached the server.
        StandInState.Review kept = app.servers.getState().group(room).reviews.get(reviewId);
        assertNotNull("review kept by the server", kept);
        assertEquals("u13800000001", kept.originator);
        assertEquals("budget draft", kept.request.getSubject());

        // the server's announcement is kept in the group's history as a review message
        ChatMessage[] announced = new ChatMessage[1];
        // A one-element array carries the match out of the lambda; each poll scans the whole
        // session history, keeps the last muc_review message, and treats a null history as empty.
        AppHarness.waitFor(() -> {
            List<ChatMessage> history = MessageManager.getInstance().getSessionMessages(roomJid);
            for (ChatMessage m : history == null ? List.<ChatMessage>of() : history) {
                if ("muc_review".equals(m.getType())) {
                    announced[0] = m;
                }
            }
            return announced[0] != null;
        }, 30_000);
        assertEquals(reviewId, announced[0].getmReviewInfo().getMucReviewId());

        // bob confirms with the app's review IQ
        bob = app.peer("bob", "bob-pw");
        // Built with the room name, bob's name, the review id and his feedback text;
        // nextResultOrThrow fails the test on an error reply or a timeout.
        MucReviewIq confirm = new MucReviewIq(room, "bob", reviewId, "looks good");
        MucReviewIq confirmed = bob.createStanzaCollectorAndSend(confirm).nextResultOrThrow();
        // A total count of one shows the server recorded bob's confirmation.
        assertEquals(1, confirmed.getmResponse().getMucReviewInfo().getResult().getTotalCount());

        // the review screen loads the review and lists the feedback the server keeps
        ReviewInfoActivity screen = Robolectric.buildActivity(ReviewInfoActivity.class, info).setup().get();
        ListView reviews = screen.findViewById(R.id.reviews);
        // The screen is built from the same intent the launch screen started, so it loads the
        // review by that id; the single expected row is bob's feedback.
        AppHarness.waitFor(() -> reviews.getAdapter() != null && reviews.getAdapter().getCount() == 1, 30_000);
        assertEquals("budget draft", ((TextView) screen.findViewById(R.id.tv_review_subject)).getText().toString());
        ListAdapter shown = reviews.getAdapter();
        // The row's text must end with the feedback the server stored for bob, so the check
        // compares against server state.
        assertTrue(shown.getItem(0).toString(), shown.getItem(0).toString().endsWith(kept.feedback.get("bob").getFeedback()));
    }

    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.GroupReviewTest.NotMember")
    public void aliceOpensReviewLaunchedBySomeoneNotAmongHerGroupMembers() throws Exception {
        String domain = app.servers.getDomain();
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("bob", "bob-pw");
        app.servers.addUser("carol", "carol-pw");
        app.servers.makeFriends("u13800000001", "bob");
        MainActivity main = app.loginAs("13800000001", "alice-pw");

        String roomJid = AppHarness.createGroup(main, "bob@" + domain).getStringExtra("aim_group");
        String room = roomJid.split("@")[0];

        // carol, whom alice's group list does not hold, launches a review item in the group
        StandInState.Group kept = app.servers.getState().group(room);
        // Carol is added only to the server's member set, so Alice's app never receives her as a
        // group member.
        kept.members.add("carol");
        bob = app.peer("carol", "carol-pw"); // the peer connection the test shuts down
        // Carol creates the review herself through the create IQ with an empty list, and the
        // server assigns its id.
        bob.createStanzaCollectorAndSend(new MucReviewCreateIq(room, "carol's plan", new ArrayList<>())).nextResultOrThrow();
        // The loop keeps the id of the review whose originator is carol; if none matches, -1
        // remains and the screen gets no valid review.
        long reviewId = -1;
        for (StandInState.Review r : kept.reviews.values()) {
            reviewId = "carol".equals(r.originator) ? r.id : reviewId;
        }

        Intent info = new Intent(app.application, ReviewInfoActivity.class)
                .putExtra("aim_group", roomJid).putExtra("review_id", reviewId);
        ReviewInfoActivity screen = Robolectric.buildActivity(ReviewInfoActivity.class, info).setup().get();
        TextView subject = screen.findViewById(R.id.tv_review_subject);
        // The subject appearing shows the screen loaded the review from the server; the launcher
        // field must then read carol even though she is not in Alice's group list.
        AppHarness.waitFor(() -> "carol's plan".equals(subject.getText().toString()), 30_000);
        assertEquals("carol", ((TextView) screen.findViewById(R.id.tv_review_launcher)).getText().toString());
    }
}
