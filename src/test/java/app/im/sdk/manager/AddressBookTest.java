package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.AppHarness;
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
import stub.server.StandInState;

/**
 * The server's organisation is Headquarters (alice) with Engineering under it (bob, carol); bob
 * is alice's friend. The contacts tab shows bob in his department (and not carol), and the
 * organisation view lists the departments and, opening each, its members from the server.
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
        AppHarness.waitFor(() -> EnterpriseManager.getInstance().getOrganizationSize() == 2, 30_000);
        AppHarness.idle();
        ExpandableListView sections = contacts.getView().findViewById(R.id.ak_contact_expand_list);
        ListView tree = (ListView) ((ContactAdapter) sections.getExpandableListAdapter()).generateOrgExpandListView();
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
        // bob in his department; friends without one (the assistant) follow at the root
        assertEquals("[Headquarters, Engineering, bob]", shown.subList(0, 3).toString().replaceAll("\\s*\\(.*?\\)", ""));
        assertFalse(shown.contains("carol"));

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
    }

    private static void open(RecyclerView rows, int position) {
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHarness.idle();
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
