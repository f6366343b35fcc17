package ak.im.ui.activity;

import ak.event.FriendEvent;
import ak.event.FriendsListUpdatedEvent;
import ak.event.GroupsChangedEvent;
import ak.event.SyncAllFinishedEvent;
import app.im.R;
import app.im.module.Group;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.EnterpriseManager;
import app.im.sdk.manager.GroupManager;
import app.im.ui.view.ContactAdapter;
import app.im.ui.view.ListGroup;
import app.utils.AKeyChatUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import de.greenrobot.event.EventBus;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts tab of the main page: the groups I am in, the groups I own or manage, and the
 * organisation tree. A tap on a group opens its chat; a tap on a person (in the tree) opens the
 * profile.
 */
public class ContactOrgArchFragment extends BaseFragment {

    private ExpandableListView listView;
    private ContactAdapter contactAdapter;
    // The adapter keeps these lists (its nested lists are built once), so they are refilled in
    // place.
    private final List<Object> joinedGroups = new ArrayList<>();
    private final List<Object> ownedGroups = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ak_fragment_contact_org_arch, container, false);
        listView = (ExpandableListView) rootView.findViewById(R.id.ak_contact_expand_list);
        contactAdapter = new ContactAdapter(getActivity());
        contactAdapter.setOnClickListener(v -> {
            View nameView = v.findViewById(R.id.contact_name_txt);
            Object tag = nameView == null ? null : nameView.getTag();
            if (tag instanceof Group) {
                AKeyChatUtils.startChatActivity(getActivity(), ((Group) tag).getName(), null, "group");
            }
        });
        loadGroups();
        contactAdapter.setData(buildListGroups());
        listView.setAdapter(contactAdapter);
        // The organisation (the tree's departments) is loaded off the main thread, then the tree
        // is rebuilt from it.
        Observable.fromCallable(() -> {
            EnterpriseManager.getInstance().initOrganizations();
            return true;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(done -> contactAdapter.notifyDataSetChanged(), Throwable::printStackTrace);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        reload();
    }

    private void reload() {
        if (contactAdapter != null) {
            loadGroups();
            contactAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    // While the tab is resumed, the friends sync, a friend made, a change of my groups and the end
    // of the login sync (its groups step) reload the groups and the tree.
    public void onEventMainThread(FriendsListUpdatedEvent event) {
        reload();
    }

    public void onEventMainThread(FriendEvent event) {
        reload();
    }

    public void onEventMainThread(GroupsChangedEvent event) {
        reload();
    }

    public void onEventMainThread(SyncAllFinishedEvent event) {
        reload();
    }

    private void loadGroups() {
        joinedGroups.clear();
        ownedGroups.clear();
        ArrayList<Group> all = GroupManager.getInstance().getAllGroup();
        if (all == null) {
            return;
        }
        String me = AppConfigManager.getInstance().getUsername();
        for (Group g : all) {
            if (g.isOwnerOrManager(me)) {
                ownedGroups.add(g);
            } else {
                joinedGroups.add(g);
            }
        }
    }

    private List<ListGroup> buildListGroups() {
        List<ListGroup> groups = new ArrayList<>(3);
        ListGroup<Object> joined = new ListGroup<>();
        joined.setTitle(getString(R.string.contacts_groups_in));
        joined.setItems(joinedGroups);
        groups.add(joined);
        ListGroup<Object> owned = new ListGroup<>();
        owned.setTitle(getString(R.string.contacts_groups_own));
        owned.setItems(ownedGroups);
        groups.add(owned);
        ListGroup<Object> org = new ListGroup<>();
        org.setTitle(getString(R.string.enterprise_address_book));
        org.setItems(new ArrayList<>());
        groups.add(org);
        return groups;
    }
}
