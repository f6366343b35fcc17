/*
 * Runs the app's group-vote screens under Robolectric against servers that AppHarness starts, and
 * checks both what the screens show and what the server state holds. Each test seeds accounts,
 * groups and, in two tests, votes straight into the server state before alice logs in. It then
 * builds each activity from the intent the app starts, or from a hand-made one. Because loading is
 * asynchronous, it waits on GroupManager's cached vote result or on view text before asserting.
 * The first test runs end to end: the launch screen, the announcement in history, a ballot from a
 * second Smack connection, then alice's own ballot.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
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
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.smack.MucVoteIq;
import com.asim.protobuf.Akeychat;
import stub.server.StandInState;

/**
 * Alice launches a vote in her group from the launch-vote screen and the server's announcement
 * lands in the group's history; bob (a plain Smack client) casts a ballot with the app's vote IQ;
 * the vote screen alice is taken to shows the counts the server worked out from the ballots, and
 * after she votes on it, the new counts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class GroupVoteTest {

    /**
     * Created fresh for each test in startServers. It gives the server state (servers), the login
     * helpers and the application context.
     */
    private AppHarness app;
    /**
     * Only the first test opens this connection; otherwise it stays null, which is why stopServers
     * checks it.
     */
    private XMPPTCPConnection bob;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    /**
     * Shuts bob's connection down before the harness stops the servers it was connected to.
     */
    @After
    public void stopServers() {
        if (bob != null) {
            bob.instantShutdown();
        }
        app.stop();
    }

    @Test
    public void aliceLaunchesVoteBobVotesAliceSeesCounts() throws Exception {
        String domain = app.servers.getDomain();
        // Alice's account name is "u" plus the number she logs in with. The setting goes into her
        // private settings before login so the app finds it when it logs in.
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("bob", "bob-pw");
        // Bob must be her friend so that createGroup can add him.
        app.servers.makeFriends("u13800000001", "bob");
        MainActivity main = app.loginAs("13800000001", "alice-pw");

        String roomJid = AppHarness.createGroup(main, "bob@" + domain).getStringExtra("aim_group");
        // For a JID of the form name@host, this keeps the name. The server state keys groups by
        // that name, and MucVoteIq takes it.
        String room = roomJid.split("@")[0];

        // the launch-vote screen: a subject, two options, one choice each
        Intent launchIntent = new Intent(app.application, LaunchVoteActivity.class).putExtra("aim_group", roomJid);
        // setup() drives create, start and resume. idle() then lets posted work finish before the
        // fields are filled.
        LaunchVoteActivity launch = Robolectric.buildActivity(LaunchVoteActivity.class, launchIntent).setup().get();
        AppHarness.idle();
        ((EditText) launch.findViewById(R.id.et_vote_subject)).setText("lunch place");
        // Children 0 and 1 are the two option edits the screen starts with, so the option order is
        // noodles, rice.
        ViewGroup options = launch.findViewById(R.id.vote_options_view);
        ((EditText) options.getChildAt(0)).setText("noodles");
        ((EditText) options.getChildAt(1)).setText("rice");
        launch.findViewById(R.id.tv_launch_vote).performClick();
        Intent info = AppHarness.waitForStartedActivity(launch, VoteInfoActivity.class, 30_000);
        // The app puts the vote id the server assigned into the intent it starts. The -1 default
        // would make the lookup below return null.
        long voteId = info.getLongExtra("vote_id", -1);

        // This is the server's own record, a live object, so its ballots map reflects votes cast
        // later in the test.
        StandInState.Vote kept = app.servers.getState().group(room).votes.get(voteId);
        assertNotNull("vote kept by the server", kept);
        assertEquals("u13800000001", kept.originator);
        assertEquals(Arrays.asList("noodles", "rice"), kept.request.getOptionListList());

        // the server's announcement is kept in the group's history as a vote message
        ChatMessage[] announced = new ChatMessage[1];
        // Polls the stored history until a muc_vote message appears. A null history, before the
        // session exists, is treated as empty.
        AppHarness.waitFor(() -> {
            List<ChatMessage> history = MessageManager.getInstance().getSessionMessages(roomJid);
            for (ChatMessage m : history == null ? List.<ChatMessage>of() : history) {
                if ("muc_vote".equals(m.getType())) {
                    announced[0] = m;
                }
            }
            return announced[0] != null;
        }, 30_000);
        assertEquals(voteId, announced[0].getmVoteInfo().getMucVoteId());
        assertEquals("lunch place", announced[0].getmVoteInfo().getSubject());

        // bob casts his ballot for "rice" with the app's vote IQ
        bob = app.peer("bob", "bob-pw");
        // Option indexes are zero-based in the order given at launch, so index 1 is "rice".
        MucVoteIq ballot = new MucVoteIq(room, "bob", voteId, List.of(1), "rice please");
        // Blocks until the result IQ arrives or throws on an error or timeout. The response
        // carries the server's tally, a total of 1 after bob's ballot.
        MucVoteIq voted = bob.createStanzaCollectorAndSend(ballot).nextResultOrThrow();
        assertEquals(1, voted.getmResponse().getMucVoteInfo().getResult().getTotalCount());

        // the vote screen loads the vote and shows what the server counted
        VoteInfoActivity screen = Robolectric.buildActivity(VoteInfoActivity.class, info).setup().get();
        // Building the screen from the same intent makes it fetch the vote. The result lands in
        // GroupManager's cache asynchronously, hence the wait.
        AppHarness.waitFor(() -> GroupManager.getInstance().getMucVoteResultByVoteId(voteId) != null, 30_000);
        Akeychat.MucVoteInfo shown = GroupManager.getInstance().getMucVoteResultByVoteId(voteId);
        assertEquals("lunch place", ((TextView) screen.findViewById(R.id.tv_vote_subject)).getText().toString());
        // Counts are listed per option in option order: noodles 0, rice 1.
        assertEquals(Arrays.asList(0, 1), shown.getResult().getOptionCountList());
        assertEquals(String.format(screen.getString(R.string.vote_total_x), 1),
                ((TextView) screen.findViewById(R.id.tv_total_ticket)).getText().toString());

        // alice picks "noodles" on the screen and votes; the screen reloads the new counts
        RecyclerView optionList = screen.findViewById(R.id.rv_vote_op_list);
        // the list got its adapter after the first layout pass: lay it out to bind its rows
        optionList.measure(0, 0);
        optionList.layout(0, 0, 480, 800);
        // Child 0 is the noodles row. Tapping it marks the choice, and btn_vote then sends alice's
        // ballot.
        optionList.getChildAt(0).performClick();
        screen.findViewById(R.id.btn_vote).performClick();
        // The total reaching 2 shows alice's ballot was counted. The counts become noodles 1, rice
        // 1.
        AppHarness.waitFor(() -> GroupManager.getInstance().getMucVoteResultByVoteId(voteId).getResult().getTotalCount() == 2, 30_000);
        assertEquals(Arrays.asList(1, 1), GroupManager.getInstance().getMucVoteResultByVoteId(voteId).getResult().getOptionCountList());
        // Ballots are keyed by voter account name. Alice's holds index 0, noodles.
        assertEquals(List.of(0), kept.ballots.get("u13800000001").getOptionIndexList());
        assertEquals(String.format(screen.getString(R.string.vote_total_x), 2),
                ((TextView) screen.findViewById(R.id.tv_total_ticket)).getText().toString());
    }

    /**
     * Bob launched a vote in alice's group and voted "rice" on hers, then left the group. Alice
     * opens both votes: bob's names him as its launcher, and the voters of "rice" show the count
     * of one but list no member, as bob is none any more.
     */
    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.GroupVoteTest.SecondProcess")
    public void votesOfMemberWhoLeftStillOpen() throws Exception {
        // The account name; login below uses the number without the "u".
        String me = "u13800000001";
        app.servers.addUser(me, "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("bob", "bob-pw");
        app.servers.addUser("carol", "carol-pw");
        // Seeds group g41 straight into server state. Bob is never added to its members, and that
        // is how he stands as one who left.
        StandInState.Group g = app.servers.getState().addGroup("g41", "team", me);
        g.security = false;
        g.members.add(me);
        g.members.add("carol");
        // Vote 7 has bob as originator, with one choice per voter.
        StandInState.Vote bobs = new StandInState.Vote(7, "bob", Akeychat.MucVoteCreateRequest.newBuilder()
                .setMucroomname(g.name).setSubject("lunch").addOptionList("noodles").addOptionList("rice")
                .setMaxUserOptionCount(1).build());
        g.votes.put(bobs.id, bobs);
        StandInState.Vote mine = new StandInState.Vote(8, me, Akeychat.MucVoteCreateRequest.newBuilder()
                .setMucroomname(g.name).setSubject("dinner").addOptionList("noodles").addOptionList("rice")
                .setMaxUserOptionCount(1).build());
        // On alice's vote 8, bob chose index 1 (rice) and alice index 0 (noodles). Rice's single
        // voter is therefore a non-member.
        mine.ballots.put("bob", Akeychat.UserMucVoteResult.newBuilder().setVoter("bob").addOptionIndex(1).build());
        mine.ballots.put(me, Akeychat.UserMucVoteResult.newBuilder().setVoter(me).addOptionIndex(0).build());
        g.votes.put(mine.id, mine);
        app.loginAs("13800000001", "alice-pw");
        // Waits until the app has synced its group list and knows g41 by its simple name.
        AppHarness.waitFor(() -> GroupManager.getInstance().getGroupbySimplename("g41") != null, 60_000);
        String roomJid = "g41@conference." + app.servers.getDomain();

        VoteInfoActivity launched = Robolectric.buildActivity(VoteInfoActivity.class, new Intent(app.application,
                VoteInfoActivity.class).putExtra("aim_group", roomJid).putExtra("vote_id", bobs.id)).setup().get();
        TextView launcher = launched.findViewById(R.id.tv_vote_launcher);
        // The launcher text is filled once the vote loads. It must still name bob even though he
        // is not a member.
        AppHarness.waitFor(() -> "bob".equals(launcher.getText().toString()), 30_000);

        VoteInfoActivity ours = Robolectric.buildActivity(VoteInfoActivity.class, new Intent(app.application,
                VoteInfoActivity.class).putExtra("aim_group", roomJid).putExtra("vote_id", mine.id)).setup().get();
        RecyclerView options = ours.findViewById(R.id.rv_vote_op_list);
        AppHarness.waitFor(() -> options.getAdapter() != null, 30_000);
        options.measure(0, 0);
        options.layout(0, 0, 480, 800);
        // Row 1 is rice. On this vote, which alice has already voted on, the test expects a tap to
        // start VoteDetailActivity.
        options.getChildAt(1).performClick();
        Intent detail = AppHarness.waitForStartedActivity(ours, VoteDetailActivity.class, 10_000);
        VoteDetailActivity voters = Robolectric.buildActivity(VoteDetailActivity.class, detail).setup().get();
        TextView count = voters.findViewById(R.id.tv_vote_op_count);
        AppHarness.waitFor(() -> String.format(voters.getString(R.string.vote_this_x_x), 1)
                .equals(count.getText().toString()), 30_000);
        RecyclerView list = voters.findViewById(R.id.rv_vote_op_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // No voter row is bound, although the count above says one.
        assertEquals(0, list.getChildCount());
    }

    /** Bob's vote, on which alice voted "rice", is closed: her vote screen still shows the counts. */
    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.GroupVoteTest.ClosedVote")
    public void closedVoteShowsCountsToWhoVoted() throws Exception {
        String me = "u13800000001";
        app.servers.addUser(me, "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("bob", "bob-pw");
        // Group g42 is seeded with bob passed as creator, and alice is made a member.
        StandInState.Group g = app.servers.getState().addGroup("g42", "team", "bob");
        g.security = false;
        g.members.add(me);
        StandInState.Vote vote = new StandInState.Vote(9, "bob", Akeychat.MucVoteCreateRequest.newBuilder()
                .setMucroomname(g.name).setSubject("lunch").addOptionList("noodles").addOptionList("rice")
                .setMaxUserOptionCount(1).build());
        // Alice's ballot is index 1, rice, and the vote is then marked Closed in the server state.
        vote.ballots.put(me, Akeychat.UserMucVoteResult.newBuilder().setVoter(me).addOptionIndex(1).build());
        vote.status = Akeychat.TaskStatus.Closed;
        g.votes.put(vote.id, vote);
        app.loginAs("13800000001", "alice-pw");
        AppHarness.waitFor(() -> GroupManager.getInstance().getGroupbySimplename("g42") != null, 60_000);

        VoteInfoActivity screen = Robolectric.buildActivity(VoteInfoActivity.class, new Intent(app.application,
                VoteInfoActivity.class).putExtra("aim_group", "g42@conference." + app.servers.getDomain())
                .putExtra("vote_id", vote.id)).setup().get();
        RecyclerView options = screen.findViewById(R.id.rv_vote_op_list);
        AppHarness.waitFor(() -> options.getAdapter() != null, 30_000);
        options.measure(0, 0);
        options.layout(0, 0, 480, 800);
        // The ticket view of row 1, rice, must still be shown with its count after closing.
        TextView rice = options.getChildAt(1).findViewById(R.id.tv_vote_x_ticket);
        assertEquals(View.VISIBLE, rice.getVisibility());
        assertEquals(String.format(screen.getString(R.string.x_ticket), 1), rice.getText().toString());
    }
}
