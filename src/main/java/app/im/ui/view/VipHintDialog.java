/*
 * Shows a limit hint dialog whose text and confirm button are chosen by an integer limit code. For
 * code 7 they come instead from the return code and description of a server result. setmLimitCode,
 * and for code 7 also setmGetTokenResult, must be called before the dialog is first shown, because
 * onCreate inflates the layout and bindViews reads both values at that point. The confirm button
 * either dismisses the dialog or opens the VIP purchase screen, and the close icon dismisses it.
 */
package app.im.ui.view;

import app.im.R;
import ak.im.ui.activity.viporder.BuyVipActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.utils.AppUtils;

import com.asim.protobuf.Akeychat;

public class VipHintDialog extends Dialog {

    private View closeIcon;
    private TextView hintText;
    private Button confirmButton;
    private Button secondButton;
    private View button2Layout;
    private Context context;
    /**
     * -1 means unset, and bindViews throws if the code is still -1 when the dialog is created.
     */
    private int limitCode = -1;
    /**
     * Only read for limit code 7, where it supplies the return code and the message shown.
     */
    private Akeychat.OpBaseResult tokenResult;


    public void setmGetTokenResult(Akeychat.OpBaseResult mGetTokenResult) {
        this.tokenResult = mGetTokenResult;
    }

    public void setmLimitCode(int mLimitCode) {
        this.limitCode = mLimitCode;
    }

    private int layoutId;

    public VipHintDialog(Context context, int resId) {
        super(context, resId);
        // resId is passed to Dialog and is also kept as the layout that onCreate sets as content.
        layoutId = resId;
        this.context = context;
    }


    public VipHintDialog(Context context) {
        this(context, 0);
        this.layoutId = 0;
        this.context = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content view is set, which is why this
        // comes before super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        // bindViews must run after setContentView, because findViewById looks only inside the
        // inflated layout.
        bindViews();
    }


    private void bindViews() {
        // Enforces the call order: the limit code has to be set before show().
        if (-1 == limitCode) {
            throw new RuntimeException("you should set limit code");
        }
        hintText = (TextView) findViewById(R.id.vip_hint_txt_view);
        closeIcon = findViewById(R.id.vip_hint_dialog_close_icon);
        closeIcon.setOnClickListener(view -> dismiss());
        confirmButton = (Button) findViewById(R.id.btn_1);
        secondButton = (Button) findViewById(R.id.btn_2);
        button2Layout = findViewById(R.id.btn2_layout);
        // Codes 1, 3, 4, 5 and 6 differ only in their hint text and all offer the purchase screen,
        // while code 2 only acknowledges. Each handled code hides the second button's layout, and
        // any other code leaves the texts and buttons as inflated.
        if (1 == limitCode) {
            confirmButton.setText(context.getString(R.string.active_vip_member));
            button2Layout.setVisibility(View.GONE);
            hintText.setText(context.getString(R.string.normal_capacity_limit_hint));
            confirmButton.setOnClickListener(view -> openBuyVipActivity());
        } else if (2 == limitCode) {
            confirmButton.setText(context.getString(R.string.ensure));
            button2Layout.setVisibility(View.GONE);
            hintText.setText(context.getString(R.string.vip_capacity_limit_hint));
            confirmButton.setOnClickListener(view -> dismiss());
        } else if (3 == limitCode) {
            confirmButton.setText(context.getString(R.string.active_vip_member));
            button2Layout.setVisibility(View.GONE);
            hintText.setText(context.getString(R.string.no_shot_limit_hint));
            confirmButton.setOnClickListener(view -> openBuyVipActivity());
        } else if (6 == limitCode) {
            confirmButton.setText(context.getString(R.string.active_vip_member));
            button2Layout.setVisibility(View.GONE);
            hintText.setText(context.getString(R.string.unstable_limit_hint));
            confirmButton.setOnClickListener(view -> openBuyVipActivity());
        } else if (4 == limitCode) {
            confirmButton.setText(context.getString(R.string.active_vip_member));
            button2Layout.setVisibility(View.GONE);
            hintText.setText(context.getString(R.string.voip_limit_hint));
            confirmButton.setOnClickListener(view -> openBuyVipActivity());
        } else if (5 == limitCode) {
            confirmButton.setText(context.getString(R.string.active_vip_member));
            button2Layout.setVisibility(View.GONE);
            hintText.setText(context.getString(R.string.remote_destroy_limit_hint));
            confirmButton.setOnClickListener(view -> openBuyVipActivity());
        } else if (7 == limitCode) {
            // Code 7 branches on the server return code. 10101 offers the purchase screen and
            // 10102 only acknowledges, both showing the server description. Any other code shows
            // that description, or a fallback text when it is empty.
            int code = tokenResult.getReturnCode();
            if (code == 10101) {
                confirmButton.setText(context.getString(R.string.active_vip_member));
                button2Layout.setVisibility(View.GONE);
                hintText.setText(tokenResult.getDescription());
                confirmButton.setOnClickListener(view -> openBuyVipActivity());
            } else if (code == 10102) {
                confirmButton.setText(context.getString(R.string.ensure));
                button2Layout.setVisibility(View.GONE);
                hintText.setText(tokenResult.getDescription());
                confirmButton.setOnClickListener(view -> dismiss());
            } else {
                confirmButton.setText(context.getString(R.string.ensure));
                button2Layout.setVisibility(View.GONE);
                String showMessage = tokenResult.getDescription();
                // TextUtils.isEmpty treats null and "" alike, so either one gets the
                // attachment_can_not_upload string.
                if (TextUtils.isEmpty(showMessage)) {
                    showMessage = context.getString(R.string.attachment_can_not_upload);
                }
                hintText.setText(showMessage);
                confirmButton.setOnClickListener(view -> dismiss());
            }
        }

    }

    /**
     * Starts BuyVipActivity with purpose activate_vip_member. The AppUtils call casts context to
     * Activity, so the dialog needs an Activity context whenever a purchase branch can be reached.
     */
    private void openBuyVipActivity() {
        Intent intent = new Intent(context, BuyVipActivity.class);
        intent.putExtra("purpose", "activate_vip_member");
        context.startActivity(intent);
        AppUtils.startBuyVipActivity((Activity) context, "activate_vip_member");
    }


}
