/*
 * Runs the VIP purchase screen in one of three modes chosen by the "purpose" extra: buying
 * activation codes for a friend, activating VIP, or renewing it. initData picks the mode, inflates
 * the matching ViewStub and wires the confirm button to showPayPopup. showPayPopup fills a reused
 * bottom PopupWindow with the price for that mode. The popup's pay buttons hand off to the
 * PaymentView presenter, which reports back through the PayResultListener callbacks; these close
 * the popup and finish the activity. codeCount is shared between the counter buttons and the
 * popup, and a global layout listener keeps the popup height fitted below the header.
 */
package ak.im.ui.activity.viporder;

import ak.core.PaymentView;
import ak.presenter.impl.PayPresenterImpl;
import ak.im.ui.activity.SwipeBackActivity;
import app.im.R;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.VipModelManager;
import ak.im.ui.view.contract.PayResultListener;
import app.utils.ScreenUtils;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 开通会员
 * 三个入口：1、给朋友买激活码 2、激活会员 3、会员续费
 */
public class BuyVipActivity extends SwipeBackActivity implements PayResultListener {
    /**
     * Holds one of buy_activation_code, activate_vip_member or vip_renew. It is read once in
     * initData and checked again in showPayPopup to pick the popup content.
     */
    private String purpose;

    private ViewStub activationCodeStub;
    private ViewStub activeVipStub;

    private PaymentView payHandler;
    private TextView titleView;
    private TextView countView;
    private Button confirmButton;

    private View popupView = null;
    private PopupWindow popupWindow = null;
    /**
     * Number of activation codes to buy. The plus and minus buttons keep it between 1 and the
     * license maximum, and it is multiplied into the popup total.
     */
    private int codeCount = 1;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before super.onCreate and setContentView,
        // because window features cannot change once content is added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_vip);
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes a popup left open when the user comes back from another screen, and reapplies the
        // header colours, which can change while the user is away.
        dismissPopup();
        updateTitleStyle();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        intent = getIntent();
        if (intent != null) {
            purpose = intent.getStringExtra("purpose");
        }
        // A missing or empty purpose ends the screen at once. A non-empty purpose other than the
        // three known values still gets the title click, layout listener and presenter, but no
        // stub is inflated, so there is no confirm button.
        if (TextUtils.isEmpty(purpose)) {
            this.showToast("Illegal params:mPurpose");
            finish();
        } else {
            titleView = (TextView) findViewById(R.id.title_back_tv
            );
            if ("buy_activation_code".equals(purpose)) {
                titleView.setText(getString(R.string.buy_for_friend));
                initActivationCodeView();
            } else if ("activate_vip_member".equals(purpose) || "vip_renew".equals(purpose)) {
                titleView.setText(getString(R.string.akey_vip_member));
                initVipRenewView();
            }
            // Registered here and removed in onDestroy; it resizes the popup on every layout pass.
            findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            titleView.setOnClickListener(view -> finish());
            // Created after the views exist; only the popup buttons call into it.
            payHandler = new PayPresenterImpl(BuyVipActivity.this);
        }
    }

    /**
     * 购买激活码
     */
    private void initActivationCodeView() {
        activationCodeStub = (ViewStub) findViewById(R.id.buy_activation_code_stub);
        activationCodeStub.inflate();
        confirmButton = (Button) findViewById(R.id.buy_right_now);
        confirmButton.setOnClickListener(view -> this.showPayPopup());

        countView = (TextView) findViewById(R.id.count_view);

        // The count text starts at 1 to match the initial codeCount.
        countView.setText("" + codeCount);

        TextView plus = (TextView) findViewById(R.id.plus);
        plus.setOnClickListener(view -> {
            // The upper limit is read from the license info on each tap. The count climbs in steps
            // of one from 1, so the equality check stops it exactly at the limit. With a limit of
            // 5, the tap at 5 shows the limit toast and the count stays 5.
            long maxCodeCount = VipModelManager.getInstance().getmLicenseInfo().maxCodeBuyCount;
            if (maxCodeCount == codeCount) {
                showToast(String.format(getString(R.string.buy_code_limit), maxCodeCount));
            } else {
                codeCount++;
                countView.setText("" + codeCount);
            }
        });

        TextView minus = (TextView) findViewById(R.id.minus);
        minus.setOnClickListener(view -> {
            // The count never goes below 1; a tap at 1 does nothing.
            if (codeCount > 1) {
                codeCount--;
                countView.setText("" + codeCount);
            }
        });
    }

    /**
     * 只针对激活Vip和Vip续费
     */
    private void initVipRenewView() {
        activeVipStub = (ViewStub) findViewById(R.id.active_vip_stub
        );
        activeVipStub.inflate();
        confirmButton = (Button) findViewById(R.id.ensure_active_btn
        );
        if ("vip_renew".equals(purpose)) {
            confirmButton.setText(getString(R.string.member_renew));
        }
        TextView money = (TextView) findViewById(R.id.member_money_tv
        );
        // The price is held in hundredths of the currency unit and shown with two decimals, so
        // 9900 becomes "99.00" followed by the unit string.
        String totalPay = String.format("%.2f", (VipModelManager.getInstance().getmLicenseInfo().oneYearVipPrice * 1.0f) / 100) + getString(R.string.order_item_pay_amount_monetary_unit);
        money.setText(totalPay);

        confirmButton.setOnClickListener(view -> this.showPayPopup());
    }

    /**
     * 显示popup
     */
    private void showPayPopup() {
        // The PopupWindow is built once and reused; later calls only refresh its sections and
        // listeners below.
        if (popupWindow == null) {
            int screenHeight = ScreenUtils.screenHeight();
            int headHeight = findViewById(R.id.main_head
            ).getHeight();
            int statusBarHeight = ScreenUtils.getStatusBarHeight();
            if (popupView == null) {
                popupView = getLayoutInflater().inflate(R.layout.popup_pay, null);
            }
            // The popup fills the width and the height left under the status bar and header, for
            // example 1920 - 144 - 72 = 1704 pixels; the final true makes it focusable.
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, (screenHeight - headHeight) - statusBarHeight, true);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            // An empty BitmapDrawable gives the popup a non-null background, which lets outside
            // touches and the back key dismiss it on platform versions where PopupWindow requires
            // one.
            Drawable bg = new BitmapDrawable(getResources());
            popupWindow.setBackgroundDrawable(bg);

            View view = popupView.findViewById(R.id.empty_area);
            view.setOnClickListener(view1 -> dismissPopup());
        }
        // Because the popup view is shared, both branches set every section's visibility and
        // rebind the pay button each time the popup opens.
        if ("activate_vip_member".equals(purpose) || "vip_renew".equals(purpose)) {
            popupView.findViewById(R.id.activation_code_active_layout
            ).setVisibility(View.VISIBLE);
            popupView.findViewById(R.id.activation_code_layout
            ).setVisibility(View.GONE);
            popupView.findViewById(R.id.pay_count_layout
            ).setVisibility(View.GONE);
            popupView.findViewById(R.id.buy_member_layout
            ).setVisibility(View.VISIBLE);
            TextView memberPayMoney = (TextView) popupView.findViewById(R.id.buy_member_pay_count
            );
            String totalPay = String.format("%.2f", (VipModelManager.getInstance().getmLicenseInfo().oneYearVipPrice * 1.0f) / 100) + getString(R.string.order_item_pay_amount_monetary_unit);
            memberPayMoney.setText(totalPay);

            popupView.findViewById(R.id.alipay_pay_btn
            ).setOnClickListener(view -> {
                payHandler.buyVipMember();
            });
            popupView.findViewById(R.id.activation_code_active_btn
            ).setOnClickListener(view -> {
                payHandler.intentToActivateUI();
            });
        } else if ("buy_activation_code".equals(purpose)) {
            popupView.findViewById(R.id.activation_code_active_layout
            ).setVisibility(View.GONE);
            popupView.findViewById(R.id.activation_code_layout
            ).setVisibility(View.VISIBLE);
            popupView.findViewById(R.id.pay_count_layout
            ).setVisibility(View.VISIBLE);
            popupView.findViewById(R.id.buy_member_layout
            ).setVisibility(View.GONE);
            TextView payCount = (TextView) popupView.findViewById(R.id.pay_count
            );
            TextView activationCodeCount = (TextView) popupView.findViewById(R.id.activation_code_count
            );
            activationCodeCount.setText(codeCount + getString(R.string.order_item_pay_count_unit));
            // The total is the unit code price times codeCount in hundredths: a price of 3000 with
            // 3 codes gives 9000, shown as "90.00".
            String totalPay = String.format("%.2f", VipModelManager.getInstance().getmLicenseInfo().oneYearVipCodePrice * codeCount * 1.0f / 100) + getString(R.string.order_item_pay_amount_monetary_unit);
            payCount.setText(totalPay);
            // codeCount is read when the button is tapped, so the count sent to the presenter is
            // the one shown in the popup.
            popupView.findViewById(R.id.alipay_pay_btn
            ).setOnClickListener(view -> payHandler.buyActivationCode(codeCount));
        }
        popupView.findViewById(R.id.activation_code_active_btn).setOnClickListener(view -> {
            payHandler.intentToActivateUI();
        });
        popupWindow.setAnimationStyle(R.anim.pay_popwindow_anim_style
        );
        // Shown at the bottom of the content view with no offset, so it sits under the header.
        popupWindow.showAtLocation((View) findViewById(android.R.id.content
        ), Gravity.BOTTOM, 0, 0);

    }

    /**
     * On each global layout, recomputes the stored popup height from the root view height rather
     * than from ScreenUtils. Before the first popup is built it does nothing.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            findViewById(android.R.id.content
            ).getWindowVisibleDisplayFrame(r);

            int screenHeight = findViewById(android.R.id.content
            ).getRootView().getHeight();

            if (popupWindow != null) {
                int statusBarHeight = ScreenUtils.getStatusBarHeight();
                int headHeight = findViewById(R.id.main_head
                ).getHeight();
                popupWindow.setHeight((screenHeight - headHeight) - statusBarHeight);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing before the window goes away keeps the popup from leaking the activity's
        // window.
        dismissPopup();
        findViewById(android.R.id.content
        ).getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    }

    /**
     * 关闭popup
     */
    private void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * 更新菜单栏样式
     *
     */
    private void updateTitleStyle() {
        View headView = findViewById(R.id.main_head
        );
        if (AKeyManager.isSecurity()) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress
            ));
            titleView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress
            ));
            titleView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }


    /**
     * 给朋友买激活码 和 给自己买Vip
     * 支付成功后刷新UI
     *
     */
    @Override
    public void refreshUIAfterPaySucccess() {
        // Success and failure from the pay flow both close the popup and end the screen.
        dismissPopup();
        finish();
    }

    /**
     * 支付失败刷新UI
     *
     */
    @Override
    public void refreshUIAfterPayFailed() {
        dismissPopup();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any screen started for a result that returns RESULT_OK also ends this one.
        if (resultCode == RESULT_OK
        ) {
            finish();
        }
    }
}
