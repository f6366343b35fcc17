/*
 * Seeds one running vote and one running review straight into the harness server's group state,
 * then runs the same close flow for each through closeFromList. The helper takes the list screen,
 * the row's action and status view ids, the info screen, and a supplier that reads the server-side
 * status. Passing a supplier lets it wait on the server's copy of either item without knowing its
 * type. Both items are closed in turn within one logged-in session.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ak.im.AppHarness;
import app.im.R;
import com.asim.protobuf.Akeychat;
import stub.server.StandInState;

/**
 * Alice opens the vote list and the review list of her group (the chat's tool grid sends them the
 * group's JID), opens the running vote and review from their rows, ends each from its screen's more
 * menu, and back in the lists both rows show the stopped icon the server's closed state gives them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class CloseVoteReviewTest {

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
    public void closedVoteAndReviewShowClosedInTheirLists() throws Exception {
        String me = "u13800000001";
        app.servers.addUser(me, "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("bob", "bob-pw");
        app.servers.makeFriends(me, "bob");
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        // The group's JID comes back in the chat intent's aim_group extra; its part before the @
        // is the key the server state files the group under.
        String roomJid = AppHarness.createGroup(main, "bob@" + app.servers.getDomain()).getStringExtra("aim_group");
        StandInState.Group g = app.servers.getState().group(roomJid.split("@")[0]);
        // The ids 7 and 8 are chosen by the test and become the keys in the group's vote and
        // review maps; the vote allows one choice of two options.
        StandInState.Vote vote = new StandInState.Vote(7, me, Akeychat.MucVoteCreateRequest.newBuilder()
                .setMucroomname(g.name).setSubject("lunch").addOptionList("noodles").addOptionList("rice")
                .setMaxUserOptionCount(1).build());
        g.votes.put(vote.id, vote);
        StandInState.Review review = new StandInState.Review(8, me, Akeychat.MucReviewCreateRequest.newBuilder()
                .setMucroomname(g.name).setSubject("budget").build());
        g.reviews.put(review.id, review);

        closeFromList(GroupVoteActivity.class, roomJid, R.id.tv_check_vote_status, R.id.iv_vote_running_status,
                VoteInfoActivity.class, () -> vote.status);
        closeFromList(GroupReviewActivity.class, roomJid, R.id.tv_check_review_status, R.id.tv_review_running_status,
                ReviewInfoActivity.class, () -> review.status);
    }

    /**
     * Opens the list, taps the single row's status text, ends the item from the screen that
     * opens (more, then the close button), and checks the list's row again once it is back.
     */
    private void closeFromList(Class<? extends Activity> listType, String roomJid, int rowAction, int rowStatus,
            Class<? extends Activity> infoType, java.util.function.Supplier<Akeychat.TaskStatus> kept) {
        // The list gets the same aim_group extra the chat's tool grid passes, so it loads the
        // seeded group's items.
        ActivityController<? extends Activity> list = Robolectric.buildActivity(listType,
                new Intent(app.application, listType).putExtra("aim_group", roomJid)).setup();
        RecyclerView rows = list.get().findViewById(R.id.recycler_view);
        // Exactly one row is expected because only one item of each kind was seeded into the
        // group.
        AppHarness.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1, 30_000);
        // The RecyclerView is measured and laid out by hand at 480 by 800 so its first child
        // exists and can be read.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals(R.drawable.ic_task_running, shownIcon(rows, rowStatus));
        // Clicking the row's status text starts the info screen; the started intent is captured
        // and then built as a fresh activity.
        rows.getChildAt(0).findViewById(rowAction).performClick();
        Intent opened = AppHarness.waitForStartedActivity(list.get(), infoType, 10_000);

        ActivityController<? extends Activity> info = Robolectric.buildActivity(infoType, opened).setup();
        // The more button is polled until it is visible, so the click lands only after the info
        // screen has loaded the item.
        AppHarness.waitFor(() -> info.get().findViewById(R.id.iv_more_op).getVisibility() == android.view.View.VISIBLE, 30_000);
        info.get().findViewById(R.id.iv_more_op).performClick();
        PopupWindow menu = shadowOf(app.application).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.btn_close_vote).performClick();
        // Success is judged by the server's stored status turning Closed, not by anything on the
        // info screen.
        AppHarness.waitFor(() -> kept.get() == Akeychat.TaskStatus.Closed, 30_000);

        // Pausing and resuming the list prompts it to refresh; each poll lays the rows out again
        // because the adapter may rebind after new data arrives.
        list.pause().resume();
        AppHarness.waitFor(() -> {
            rows.measure(0, 0);
            rows.layout(0, 0, 480, 800);
            return shownIcon(rows, rowStatus) == R.drawable.ic_task_stop;
        }, 30_000);
    }

    /**
     * Reads the resource id Robolectric recorded for the first row's image drawable, so icons are
     * compared by resource rather than by pixels.
     */
    private static int shownIcon(RecyclerView rows, int statusId) {
        ImageView icon = rows.getChildAt(0).findViewById(statusId);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
