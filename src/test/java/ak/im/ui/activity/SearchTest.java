package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.AppHarness;
import app.im.R;
import app.im.module.MessageSearchResult;
import app.im.module.SearchResultModel;
import app.im.sdk.manager.MessageManager;

/**
 * Alice, with friends bob and carol and two messages received from bob, opens search from the
 * main screen and types a word: the screen lists carol, whose nickname holds the word, and bob's
 * one message that holds it, but not bob as a contact nor his other message. A word matching
 * nothing leaves only the "search the server" row, which then finds dave, a stranger whose nickname
 * holds the word: his row's add button reads so and asks him to be a friend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class SearchTest {

    private AppHarness app;
    private XMPPTCPConnection bob;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stop() {
        if (bob != null) {
            bob.instantShutdown();
        }
        app.stop();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void typedWordListsMatchingContactAndMessageOnly() throws Exception {
        String domain = app.servers.getDomain();
        app.servers.addUser("u13800000001", "alice-pw");
        app.servers.addUser("bob", "bob-pw").nickname = "Bob Miller";
        app.servers.addUser("carol", "carol-pw").nickname = "Carol Lake";
        app.servers.addUser("dave", "dave-pw").nickname = "Dave xylophone";
        app.servers.makeFriends("u13800000001", "bob");
        app.servers.makeFriends("u13800000001", "carol");
        // loginToMain's steps, without its addUser (which would drop the friendships made above)
        MainActivity main = app.loginAs("13800000001", "alice-pw");

        bob = app.peer("bob", "bob-pw");
        sendFromBob(domain, "bob-1", "shall we swim in the lake");
        sendFromBob(domain, "bob-2", "see you tomorrow");
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId("bob-1") != null
                && MessageManager.getInstance().getOneMessageByUniqueId("bob-2") != null, 30_000);

        main.findViewById(R.id.title_search).performClick();
        Intent searchIntent = AppHarness.waitForStartedActivity(main, SearchActivity.class, 10_000);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        EditText input = search.findViewById(R.id.global_search_input);
        ListView list = search.findViewById(R.id.search_result_list);

        input.setText("lake");
        AppHarness.waitFor(() -> list.getAdapter().getCount() > 1, 30_000);
        assertEquals(View.VISIBLE, list.getVisibility());
        List<String> rows = rows(list);
        assertEquals(rows.toString(), List.of(
                "header " + search.getString(R.string.search_result_title_user),
                "contact carol Carol Lake",
                "header " + search.getString(R.string.search_result_title_single_msg),
                // the sender, then the message cut to start a little before the word
                "message bob 1 Bob Miller:... the lake",
                "server search"), rows);

        input.setText("xylophone");
        // a second word typed on the same screen searches again
        AppHarness.waitFor(() -> list.getAdapter().getCount() == 1, 30_000);
        assertEquals(List.of("server search"), rows(list));

        shownRow(list, 0).findViewById(R.id.view).performClick();
        AppHarness.waitFor(() -> list.getAdapter().getCount() == 2 && shownRow(list, 1) != null, 30_000);
        assertEquals("dave", ((SearchResultModel) list.getAdapter().getItem(1)).getName());
        Button add = shownRow(list, 1).findViewById(R.id.op_btn);
        assertEquals("Add friend", add.getText().toString());
        assertTrue(add.isShown() && add.getWidth() > 0 && add.getHeight() > 0);
        add.performClick();
        Intent ask = AppHarness.waitForStartedActivity(search, TipsInputActivity.class, 10_000);
        assertEquals("add_friend_ver", ask.getStringExtra("ver_type"));
        assertEquals("dave@" + domain, ask.getStringExtra("aim_user"));
    }

    /** The row the list shows on the screen at this position, or null while it is not laid out. */
    private static View shownRow(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void sendFromBob(String domain, String id, String body) throws Exception {
        Message m = AppHarness.appMessage("u13800000001@" + domain, id, body, null);
        JivePropertiesManager.addProperty(m, "message.prop.destroy", "never_burn");
        bob.sendStanza(m);
    }

    /** Each row as the adapter shows it: kind, then the texts its view holds. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SearchResultModel item = (SearchResultModel) list.getAdapter().getItem(i);
            View v = list.getAdapter().getView(i, null, list);
            if (item.getType() == 12) {
                rows.add("header " + item.getDisplayName());
            } else if (item.getType() == 1) {
                rows.add("contact " + item.getName() + " " + text(v, R.id.display_name_txt));
            } else if (item.getType() == 5) {
                rows.add("message " + item.getName() + " " + ((MessageSearchResult) item).getmMsgCount()
                        + " " + text(v, R.id.content));
            } else if (item.getType() == 17) {
                rows.add("server search");
            } else {
                rows.add("type " + item.getType());
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        TextView t = row.findViewById(id);
        assertTrue(t != null);
        return t.getText().toString();
    }
}
