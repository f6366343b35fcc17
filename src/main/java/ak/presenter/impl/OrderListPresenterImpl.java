/*
 * Loads the user's license orders, or the activation codes of one order, off the main thread and
 * hands the results to an OrderListView. loadOrders and loadOrderDetails each build an observer,
 * then run a query helper on the io scheduler. The helper converts protobuf records from
 * VipModelManager into AsimOrder objects. The observer receives them on the main thread and
 * toggles the waiting and empty views. Both observers are kept in fields so destroy can dispose
 * them.
 */
package ak.presenter.impl;

import app.im.AppContext;
import app.im.R;
import app.im.module.AsimOrder;
import app.im.sdk.manager.VipModelManager;
import ak.im.ui.view.contract.OrderListView;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.core.OrderView;
import ak.rx.BaseObserver;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class OrderListPresenterImpl implements OrderView {

    private final String TAG = "IOrderListViewImpl";
    private OrderListView view;
    /**
     * Reassigned on every loadOrders call, so destroy can dispose only the most recent list
     * subscription.
     */
    protected BaseObserver orderListObserver;
    protected BaseObserver orderDetailObserver;

    public OrderListPresenterImpl(OrderListView view) {
        this.view = view;
    }

    @Override
    public void loadOrders() {
        // The waiting view is shown before subscribing and is hidden only in onComplete.
        view.showWaittingView(true);
        orderListObserver = new BaseObserver<List<AsimOrder>>() {
            @Override
            public void onNext(List<AsimOrder> orders) {
                // A null list (from queryOrders when the manager returns null) and an empty list
                // both show the empty view.
                if (orders == null || orders.size() <= 0) {
                    Logger.i(TAG, "no orders");
                    view.showEmptyView(true);
                } else {
                    view.showEmptyView(false);
                    view.setOrders(orders);
                }
                // Runs in both branches, so the view is told the refresh ended whether or not
                // orders were found.
                view.refreshComplete();
            }

            @Override
            public void onComplete() {
                view.showWaittingView(false);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };

        Observable
                .create((ObservableOnSubscribe<List<AsimOrder>>) emitter -> {
                    emitter.onNext(queryOrders());
                    emitter.onComplete();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(orderListObserver);
    }

    @Override
    public void buyAgain(String currentOrderType) {
        // Any other type, including null, leads to the VIP purchase.
        if ("order_type_buy_code".equals(currentOrderType)) {
            view.buyCode();
        } else {
            view.buyVip();
        }
    }

    /**
     * Returns null rather than an empty list when the manager returns null.
     */
    private List<AsimOrder> queryOrders() {
        Logger.i(TAG, "start query order list");
        List<AsimOrder> result = new ArrayList<>();
        List<Akeychat.LicenseOrderInfo> queryOrderResult = VipModelManager.getInstance().queryOrder();
        if (queryOrderResult == null) {
            Logger.e(TAG, "queryOrderResult is null");
            result = null;
        } else {
            for (Akeychat.LicenseOrderInfo orderInfo : queryOrderResult) {
                AsimOrder order = new AsimOrder();
                order.setOrderID(orderInfo.getOrderId());
                // The pay type set here is replaced in every branch of the order-type check below,
                // so the stored pay type ends up decided by the order type alone. For example, an
                // ACTIVATION_USER order paid by ALIPAY first gets "pay_type_cash" and then
                // "pay_type_code".
                if(Akeychat.PayType.ALIPAY.equals(orderInfo.getPayType()) ||
                        Akeychat.PayType.WEIXINPAY.equals(orderInfo.getPayType())){
                    order.setPayType("pay_type_cash");
                }
                else  {
                    order.setPayType("pay_type_code");
                }
                if (Akeychat.OrderType.ACTIVATION_CODE.equals(orderInfo.getOrderType())) {
                    order.setOrderType("order_type_buy_code");
                    order.setPayType("pay_type_cash");
                } else if (Akeychat.OrderType.ACTIVATION_USER.equals(orderInfo.getOrderType())) {
                    order.setOrderType("order_type_charge_vip");
                    order.setPayType("pay_type_code");
                }
                else {
                    order.setPayType("pay_type_cash");
                    order.setOrderType("order_type_charge_vip");
                }
                order.setCount(orderInfo.getCount());
                order.setPayAmount(orderInfo.getTotalAmount());
                order.setFinishTime(orderInfo.getFinishTime());
                result.add(order);
            }
        }
        return result;
    }

    @Override
    public void loadOrderDetails(String orderID) {
        view.showWaittingView(true);
        orderDetailObserver = new BaseObserver<Object>() {
            @Override
            public void onNext(Object o) {
                if(o == null){
                    Logger.w(TAG, "empty order");
                }else{
                    view.setOrder((AsimOrder)o);
                }
            }
            @Override
            public void onComplete() {
                view.showWaittingView(false);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };

        Observable
                .create((ObservableOnSubscribe<Object>) emitter -> {
                    emitter.onNext(queryOrderDetail(orderID));
                    emitter.onComplete();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(orderDetailObserver);
    }

    /**
     * Returns null for an empty id or a null code list; an empty code list gives an order with no
     * codes and an expiry time of 0.
     */
    private AsimOrder queryOrderDetail(String orderID) {
        if (StringUtils2.isEmptyString(orderID)) return null;
        Logger.i(TAG, "start query order detail");

        List<Akeychat.ActivationCodeInfo> activationCodeInfos = VipModelManager.getInstance().queryActivationCode(orderID);
        if (activationCodeInfos == null) return null;
        List<String> codes = new ArrayList<>();
        long endTime = 0L;

        for(Akeychat.ActivationCodeInfo ac : activationCodeInfos){
            // Each stored code is prefixed with the localized active_code2 label.
            codes.add(AppContext.get().getResources().getString(R.string.active_code2)+ac.getActivationCode());
            // endTime keeps the last entry's end time. With codes ending at 100 then 200 the order
            // expires at 200, and with 200 then 100 it expires at 100.
            endTime = ac.getCodeEndTime();
        }

        AsimOrder order = new AsimOrder();
        order.setOrderID(orderID);
        order.setActiveCodeDetails(codes);
        order.setExpTime(endTime);
        return order;
    }

    @Override
    public void destroy() {
        // The null checks cover destroy being called before any load has started.
        if (orderListObserver != null) orderListObserver.dispose();
        if (orderDetailObserver != null) orderDetailObserver.dispose();
    }
}
