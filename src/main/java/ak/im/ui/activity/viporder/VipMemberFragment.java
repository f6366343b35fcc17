package ak.im.ui.activity.viporder;

import ak.im.ui.activity.BaseFragment;
import app.im.R;
import app.im.sdk.manager.VipModelManager;
import app.im.ui.view.FunctionAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * The member centre's page of the functions a VIP member has.
 */
public class VipMemberFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ak_fragment_member_functions, container, false);
        ListView list = (ListView) root.findViewById(R.id.ak_member_function_list);
        list.setAdapter(new FunctionAdapter(getActivity(), isVipPage(), VipModelManager.getInstance().initData()));
        return root;
    }

    protected boolean isVipPage() {
        return true;
    }
}
