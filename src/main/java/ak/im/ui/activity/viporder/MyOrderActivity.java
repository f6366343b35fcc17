package ak.im.ui.activity.viporder;

import ak.core.OrderView;
import ak.im.ui.activity.SwipeBackActivity;
import ak.im.ui.view.contract.OrderListView;
import ak.presenter.impl.OrderListPresenterImpl;
import ak.view.ConfirmDialog;
import app.im.R;
import app.im.module.AsimOrder;
import app.im.ui.view.OrderListAdapter;
import app.utils.AKeyChatUtils;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * The account's orders (VIP charges and bought activation codes). A tap on an order shows its
 * activation codes; "buy again" opens the purchase screen of the same kind.
 */
public class MyOrderActivity extends SwipeBackActivity implements OrderListView {

    private OrderView presenter;
    private OrderListAdapter adapter;
    private ListView orderList;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ak_my_order);
        findViewById(R.id.title_back_btn).setOnClickListener(v -> finish());
        orderList = (ListView) findViewById(R.id.ak_order_list);
        emptyText = (TextView) findViewById(R.id.ak_order_empty);
        adapter = new OrderListAdapter(this);
        adapter.setBuyAgainButtonListener(v -> presenter.buyAgain((String) v.getTag()));
        adapter.setOrderClickListener(v -> {
            Object tag = v.getTag(R.id.order_item_content_img);
            if (tag instanceof AsimOrder) {
                presenter.loadOrderDetails(((AsimOrder) tag).getOrderID());
            }
        });
        orderList.setAdapter(adapter);
        presenter = new OrderListPresenterImpl(this);
        presenter.loadOrders();
    }

    @Override
    protected void onDestroy() {
        presenter.destroy();
        super.onDestroy();
    }

    @Override
    public void showWaittingView(boolean show) {
        if (show) {
            getIBaseActivity().showPGDialog(getString(R.string.ak_loading));
        } else {
            getIBaseActivity().dismissPGDialog();
        }
    }

    @Override
    public void showEmptyView(boolean show) {
        emptyText.setVisibility(show ? View.VISIBLE : View.GONE);
        orderList.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setOrders(List<AsimOrder> orders) {
        adapter.setData(orders);
    }

    @Override
    public void setOrder(AsimOrder order) {
        List<String> codes = order.getActiveCodeDetails();
        String text = codes == null || codes.isEmpty() ? order.getOrderID() : TextUtils.join("\n", codes);
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(getString(R.string.ak_my_order_title)).setMessage(text)
                .setCanceledOnTouchOutside(true)
                .setPositiveButton(getString(R.string.ensure), null)
                .show();
    }

    @Override
    public void refreshComplete() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void buyCode() {
        AKeyChatUtils.startBuyVipActivity(this, "buy_activation_code");
    }

    @Override
    public void buyVip() {
        AKeyChatUtils.startBuyVipActivity(this, "vip_renew");
    }
}
