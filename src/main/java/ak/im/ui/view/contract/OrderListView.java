package ak.im.ui.view.contract;

import java.util.List;

import app.im.module.AsimOrder;

/**
 * The order list (MyOrderActivity) as driven by OrderListPresenterImpl.
 */
public interface OrderListView {
    void showWaittingView(boolean show);

    void showEmptyView(boolean show);

    void setOrders(List<AsimOrder> orders);

    void setOrder(AsimOrder order);

    void refreshComplete();

    void buyCode();

    void buyVip();
}
