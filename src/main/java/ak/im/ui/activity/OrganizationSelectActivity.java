/*
 * Lets the user pick one department from the organisation tree, driven by OrgSelectPresenterImpl.
 * onCreate asks for the top level with queryOrgs(null), and each tapped row's Organization tag is
 * queried in turn. The presenter answers through refreshViewAfterQuerySuccess or
 * refreshViewAfterQueryFailed. The first success builds the adapter, later ones swap its rows, and
 * every new level clears the selection. The back button, the root button and the back key all go
 * to the presenter, which can close the screen through finishActivity.
 */
package ak.im.ui.activity;

import ak.event.OrgBeanEvent;
import ak.presenter.impl.OrgSelectPresenterImpl;
import app.im.R;
import app.im.module.Organization;
import app.im.ui.view.OrgSelectAdapter;
import app.utils.EventBusUtils;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Window;

import java.util.ArrayList;

/**
 * Browses the organisation tree to pick the user's department: a tap on a department opens its
 * sub-departments, its check box selects it, "Done" hands the selection to
 * OrganizationEditActivity (an OrgBeanEvent of type TYPE_RECEIVE) and closes.
 */
public class OrganizationSelectActivity extends SwipeBackActivity implements ak.im.ui.view.contract.OrgSelectView {

    private ak.core.OrgSelectView presenter;
    private OrgSelectAdapter adapter;
    private RecyclerView orgList;
    /**
     * The department currently checked, or null. It is reset whenever a new level loads, and
     * confirm reads it.
     */
    private Organization selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ak_org_select);
        orgList = (RecyclerView) findViewById(R.id.ak_org_list);
        orgList.setLayoutManager(new LinearLayoutManager(this));
        presenter = new OrgSelectPresenterImpl(this, this);
        findViewById(R.id.title_back_btn).setOnClickListener(v -> presenter.handleBack());
        findViewById(R.id.ak_org_root_btn).setOnClickListener(v -> presenter.handleOrgBack());
        findViewById(R.id.ak_org_confirm_btn).setOnClickListener(v -> confirm());
        presenter.queryOrgs(null);
    }

    private void confirm() {
        // With nothing checked, Done just closes without sending an event.
        if (selected == null) {
            finish();
            return;
        }
        // The second constructor argument is null here; the event is marked by its TYPE_RECEIVE
        // type.
        OrgBeanEvent event = new OrgBeanEvent(selected, null);
        event.type = OrgBeanEvent.TYPE_RECEIVE;
        EventBusUtils.sendEvent(event);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key goes to the presenter instead of the default finish. The presenter closes
        // the screen through finishActivity when it chooses.
        presenter.handleBack();
    }

    @Override
    protected void onDestroy() {
        // The presenter is torn down before the activity itself.
        presenter.destroy();
        super.onDestroy();
    }

    @Override
    public void refreshViewAfterQuerySuccess(ArrayList<Organization> orgs) {
        dismissQueryDialog();
        // A new level drops the old selection, whose row is no longer shown.
        selected = null;
        if (adapter == null) {
            adapter = new OrgSelectAdapter(orgs, this, 0);
            adapter.setmItemClickListener(v -> {
                Object tag = v.getTag();
                if (tag instanceof Organization) {
                    presenter.queryOrgs((Organization) tag);
                }
            });
            adapter.setCheckBoxListener(v -> {
                // The row position is stored under the checkbox_img tag key. A tap toggles that
                // row, and selected follows the adapter's selected org, or becomes null when the
                // row is unchecked.
                Object position = v.getTag(R.id.checkbox_img);
                if (position instanceof Integer) {
                    int p = (Integer) position;
                    boolean select = !adapter.isSelected(p);
                    adapter.setSelected(p, select);
                    selected = select ? adapter.getSelectedOrg() : null;
                }
            });
            orgList.setAdapter(adapter);
        } else {
            // Later queries keep the adapter and its listeners and only replace the rows.
            adapter.setData(orgs);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshViewAfterQueryFailed() {
        dismissQueryDialog();
        getIBaseActivity().showToast(R.string.net_err_op_failed);
    }

    @Override
    public void showQueryDialog() {
        getIBaseActivity().showPGDialog(getString(R.string.ak_loading));
    }

    @Override
    public void dismissQueryDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void finishActivity() {
        finish();
    }
}
