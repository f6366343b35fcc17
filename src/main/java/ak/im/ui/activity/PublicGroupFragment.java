/*
 * Shows a searchable, paged list of public groups, driven by PublicGroupPresenterImpl. A search
 * action or Enter in the keyword box queries the trimmed keyword, and scrolling to rest on the
 * last row asks the presenter for the next page. The presenter calls back to create the adapter
 * through initAdapter, redraw it, show the loading dialog, set the status line and show the total
 * count. A tapped group opens its chat when GroupManager already holds it by simple name.
 * Otherwise it goes into the temporary group store and GroupPreviewActivity opens with its simple
 * name.
 */
package ak.im.ui.activity;

import ak.core.PublicGroupView;
import ak.presenter.impl.PublicGroupPresenterImpl;
import app.im.R;
import app.im.module.Group;
import app.im.sdk.manager.GroupManager;
import app.im.ui.view.GroupListAdapter2;
import app.utils.AKeyChatUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * The address book page that finds public groups by keyword, a page at a time (the next page
 * loads when the list is scrolled to its end). A tap opens the group's chat when I am a member,
 * else its preview, from which I can ask to join.
 */
public class PublicGroupFragment extends BaseFragment implements ak.im.ui.view.contract.PublicGroupView {

    private PublicGroupView presenter;
    private GroupListAdapter2 adapter;
    private ListView listView;
    private TextView statusText;
    private TextView totalText;
    private EditText searchEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ak_fragment_public_group, container, false);
        listView = (ListView) root.findViewById(R.id.ak_public_group_list);
        statusText = (TextView) root.findViewById(R.id.ak_public_group_status);
        totalText = (TextView) root.findViewById(R.id.ak_public_group_total);
        searchEdit = (EditText) root.findViewById(R.id.ak_public_group_search);
        presenter = new PublicGroupPresenterImpl(this);
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                search();
                return true;
            }
            return false;
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The next page is requested only when scrolling stops with the last row visible.
                // With 20 rows, that means getLastVisiblePosition() == 19.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                    presenter.loadNextPage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // adapter comes from initAdapter; a null item is ignored.
            Group group = adapter.getItem(position);
            if (group == null) {
                return;
            }
            // Membership is judged only by whether the local group store has this simple name.
            if (GroupManager.getInstance().getGroupbySimplename(group.getSimpleName()) != null) {
                // The chat opens with the full group name and the chat type "group".
                AKeyChatUtils.startChatActivity(getActivity(), group.getName(), null, "group");
            } else {
                // The group goes into the temporary store before the preview starts, because the
                // intent carries only its simple name.
                GroupManager.getInstance().addOneIntoTempGroup(group);
                Intent intent = new Intent(getActivity(), GroupPreviewActivity.class);
                intent.putExtra("aim_group", group.getSimpleName());
                startActivity(intent);
            }
        });
        return root;
    }

    private void search() {
        String keyword = searchEdit.getText().toString().trim();
        // Blank keywords are ignored, and every search from here passes true as the second
        // argument.
        if (!TextUtils.isEmpty(keyword)) {
            presenter.queryPublicGroup(keyword, true);
        }
    }

    @Override
    public void onDestroy() {
        // presenter is set only in onCreateView, so it may still be null here.
        if (presenter != null) {
            presenter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void showQueringDialog() {
        showPGDialog(null, getString(R.string.ak_loading));
    }

    @Override
    public void dismissQueringDialog() {
        dismissPGDialog();
    }

    @Override
    public void notifyDataSetChanged() {
        // This can be called before initAdapter; without an adapter nothing happens.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void initAdapter(List<Group> groups) {
        // Each call builds a new adapter and replaces the list's current one.
        adapter = new GroupListAdapter2(getActivity(), groups);
        listView.setAdapter(adapter);
    }

    /**
     * 1 loading, 2 every group is shown, 3 nothing matches the keyword.
     */
    @Override
    public void setLoadStatus(int status, String keyword) {
        if (status == 1) {
            statusText.setText(R.string.ak_loading);
            statusText.setVisibility(View.VISIBLE);
        } else if (status == 2) {
            statusText.setText(R.string.ak_public_group_all_loaded);
            statusText.setVisibility(View.VISIBLE);
        } else if (status == 3) {
            statusText.setText(getString(R.string.ak_public_group_none, keyword));
            statusText.setVisibility(View.VISIBLE);
        } else {
            // Any other status, 0 for example, hides the line.
            statusText.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTotalGroupCount(long total) {
        // The total is formatted into the string resource, and the line is made visible on first
        // use.
        totalText.setText(getString(R.string.ak_public_group_total, total));
        totalText.setVisibility(View.VISIBLE);
    }
}
