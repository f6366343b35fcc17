package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.event.FriendsListUpdatedEvent;
import ak.im.AppHarness;
import ak.im.ui.view.contract.AddressBookView;
import ak.presenter.impl.AddressBookPresenterImpl;
import ak.im.ui.activity.AddressBookActivity;
import ak.im.ui.activity.AddressBookOrgArchFragment;
import ak.im.ui.activity.ContactOrgArchFragment;
import ak.im.ui.activity.MainActivity;
import app.im.R;
import app.im.module.Organization;
import app.im.module.TreeNode;
import app.im.module.User;
import app.im.ui.view.AddressOrgAdapter;
import app.im.ui.view.ContactAdapter;
import app.im.ui.view.ContactTreeAdapter;
import app.utils.StringUtils2;
import de.greenrobot.event.EventBus;
import stub.server.StandInState;

/**
 * The server's organisation is Headquarters (alice) with Engineering under it (bob, carol); bob
 * is alice's friend. The contacts tab shows bob in his department (and not carol), and the
 * organisation view lists the departments and, opening each, its members from the server. The
 * tab, shown all along, then takes carol accepting alice, a group bob makes with her and a friend
 * the sync after a new login brings. Her two groups, which the login sync brings after the main
 * screen is up, show once the sync ends (it is held after its friends step meanwhile).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class AddressBookTest {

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
    public void contactsAndOrganisationAreBrowsed() throws Exception {
        StandInState state = app.servers.getState();
        state.addDepartment(2L, 1L, "Engineering");
        app.servers.addUser("u13800000001", "alice-pw");
        for (String name : new String[]{"bob", "carol"}) {
            StandInState.Account a = app.servers.addUser(name, name + "-pw");
            a.nickname = name;
            a.departmentId = 2L;
        }
        app.servers.makeFriends("u13800000001", "bob");
        state.addGroup("trek1", "trekkers", "u13800000001");
        state.addGroup("trek2", "climbers", "u13800000001");
        HoldSync hold = new HoldSync();
        EventBus.getDefault().register(hold, -1); // after the tab's own subscriber

        // alice logs in as loginToMain does (which would re-create her account without bob)
        MainActivity main = app.loginAs("13800000001", "alice-pw");

        // the contacts tab: its organisation tree, opened down to bob
        ContactOrgArchFragment contacts = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactOrgArchFragment) {
                contacts = (ContactOrgArchFragment) f;
            }
        }
        assertNotNull("contacts tab", contacts);
        // its tree and group section opened at once; the main screen is never paused from here on
        ContactAdapter sections = (ContactAdapter) ((ExpandableListView) contacts.getView()
                .findViewById(R.id.ak_contact_expand_list)).getExpandableListAdapter();
        ListView tree = (ListView) sections.generateOrgExpandListView();
        ExpandableListView joined = (ExpandableListView) sections.generateJoinedGroupExpandListView();
        ExpandableListView owned = (ExpandableListView) sections.generateOwnedGroupExpandListView();
        // the sync, held after its friends step, then brings her groups: the tab shows them
        AppHarness.waitFor(() -> hold.held.getCount() == 0, 30_000);
        AppHarness.idle();
        assertEquals(0, owned.getExpandableListAdapter().getGroupCount());
        hold.release.countDown();
        AppHarness.waitFor(() -> owned.getExpandableListAdapter().getGroupCount() == 2, 20_000);
        EventBus.getDefault().unregister(hold);
        AppHarness.waitFor(() -> EnterpriseManager.getInstance().getOrganizationSize() == 2, 30_000);
        // bob in his department; friends without one (the assistant) follow at the root
        AppHarness.waitFor(() -> treeNames(tree).toString().replaceAll("\\s*\\(.*?\\)", "").startsWith("[Headquarters, Engineering, bob,"), 30_000);
        assertFalse(treeNames(tree).contains("carol"));

        // the organisation view, in its host screen
        AddressBookActivity book = Robolectric.buildActivity(AddressBookActivity.class).setup().get();
        AddressBookOrgArchFragment org = new AddressBookOrgArchFragment();
        book.getSupportFragmentManager().beginTransaction().add(android.R.id.content, org).commitNow();
        RecyclerView rows = org.getView().findViewById(R.id.address_book_listview);
        AddressOrgAdapter adapter = (AddressOrgAdapter) rows.getAdapter();
        AppHarness.waitFor(() -> adapter.getItemCount() == 2, 30_000);
        Thread.sleep(1500); // the search box's first (empty) text reloads the root after 737 ms
        AppHarness.waitFor(() -> adapter.getItemCount() == 2, 30_000);
        assertEquals("Headquarters", ((Organization) adapter.getObject(0)).name);
        assertEquals(3, book.getmTotalUsers());

        open(rows, 0);
        AppHarness.waitFor(() -> rowNames(adapter).contains("u13800000001"), 30_000);
        assertEquals("[Headquarters, u13800000001, Engineering]", rowNames(adapter).toString());
        Thread.sleep(1100); // taps within a second of the last are ignored
        open(rows, 2);
        AppHarness.waitFor(() -> rowNames(adapter).contains("carol"), 30_000);
        assertEquals("[Headquarters, u13800000001, Engineering, bob, carol]", rowNames(adapter).toString());
        assertFalse(UserManager.getInstance().isMyFriend("carol"));
        assertTrue(UserManager.getInstance().isMyFriend("bob"));

        // while the tab is shown: carol accepts her request, bob makes a group with her, and dave,
        // made her friend at the server, comes with the sync after the app logs in again
        app.askToAdd(StringUtils2.getJidByName("carol"), "I am Alice");
        XMPPTCPConnection carol = app.peer("carol", "carol-pw");
        Presence yes = new Presence(Presence.Type.subscribed);
        yes.setTo(JidCreate.bareFrom(StringUtils2.getJidByName("u13800000001")));
        carol.sendStanza(yes);
        AppHarness.waitFor(() -> treeNames(tree).contains("carol"), 30_000);
        IQ create = new IQ("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#create") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();
                xml.element("req", "{\"mucroom\":\"hike62\",\"subject\":\"climbers\",\"members\":[\"u13800000001\"],\"security\":false}");
                return xml;
            }
        };
        create.setType(IQ.Type.set);
        create.setTo(JidCreate.domainBareFrom(app.servers.getDomain()));
        app.peer("bob", "bob-pw").createStanzaCollectorAndSend(create).nextResultOrThrow();
        AppHarness.waitFor(() -> joined.getExpandableListAdapter().getGroupCount() == 1, 30_000);
        app.servers.addUser("dave", "dave-pw");
        app.servers.makeFriends("u13800000001", "dave");
        app.servers.kick("u13800000001");
        AppHarness.waitFor(() -> treeNames(tree).contains("dave"), 60_000);

        // a department of 21 (a page is 20) listed by the address book: its next page is the department's
        state.addDepartment(3L, 1L, "Sales");
        for (char c = 'a'; c <= 'u'; c++) {
            app.servers.addUser("sales" + c, "pw").departmentId = 3L;
        }
        List<List<User>> listed = new ArrayList<>();
        AddressBookPresenterImpl sales = new AddressBookPresenterImpl((AddressBookView) Proxy.newProxyInstance(
                AddressBookView.class.getClassLoader(), new Class<?>[]{AddressBookView.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("initAdapter")) {
                        listed.add((List<User>) args[0]);
                    }
                    return null;
                }), null);
        sales.queryDepartment(3L, false);
        AppHarness.waitFor(() -> listed.get(0).size() == 20, 30_000);
        sales.loadNextPage();
        AppHarness.waitFor(() -> listed.get(0).size() > 20, 30_000);
        assertEquals(21, listed.get(0).size());
        assertEquals("salesu", listed.get(0).get(20).getName());
    }

    /** Holds the posting (sync) thread when the friends step ends, until released (public: EventBus calls it). */
    public static class HoldSync {
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        public void onEvent(FriendsListUpdatedEvent event) throws InterruptedException {
            held.countDown();
            release.await();
        }
    }

    private static void open(RecyclerView rows, int position) {
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHarness.idle();
    }

    /** The names in the contacts tab's tree, each department opened: departments, then users by name. */
    private static List<String> treeNames(ListView tree) {
        ContactTreeAdapter<?> treeAdapter = (ContactTreeAdapter<?>) tree.getAdapter();
        for (int i = 0; i < treeAdapter.getCount(); i++) {
            TreeNode node = (TreeNode) treeAdapter.getItem(i);
            if (!node.isLeaf() && !node.isExpand()) {
                tree.performItemClick(null, i, i);
            }
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < treeAdapter.getCount(); i++) {
            TreeNode node = (TreeNode) treeAdapter.getItem(i);
            shown.add(node.extra instanceof User ? ((User) node.extra).getName() : node.getName());
        }
        return shown;
    }

    /** The rows of the organisation view: departments by name, members by user name. */
    private static List<String> rowNames(AddressOrgAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object o = adapter.getObject(i);
            if (o instanceof Organization) {
                names.add(((Organization) o).name);
            } else if (o instanceof User) {
                names.add(((User) o).getName());
            }
        }
        return names;
    }
}
