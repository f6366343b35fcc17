package app.im.ui.view;

import app.im.R;
import app.utils.AKeyChatUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

/**
 * Tells the user that a file can not go to the cloud store (limit codes with bit 0x10): the
 * server's answer to the upload token request is shown; when it says the member level is too low
 * (10101) the button offers to activate VIP, else it only closes the dialog.
 */
public class AkcloudHintDialog extends Dialog {

    private final Context context;
    private final int layoutId;
    private int limitCode = -1;
    private Akeychat.OpBaseResult tokenResult;

    public AkcloudHintDialog(Context context, int layoutId) {
        super(context, R.style.CommonDialog);
        this.context = context;
        this.layoutId = layoutId;
    }

    public void setmLimitCode(int limitCode) {
        this.limitCode = limitCode;
    }

    public void setmGetTokenResult(Akeychat.OpBaseResult tokenResult) {
        this.tokenResult = tokenResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        TextView hintText = (TextView) findViewById(R.id.akcloud_hint_txt);
        Button button = (Button) findViewById(R.id.akcloud_hint_btn);
        String message = tokenResult == null ? null : tokenResult.getDescription();
        if (TextUtils.isEmpty(message)) {
            message = context.getString(R.string.attachment_can_not_upload);
        }
        hintText.setText(message);
        if (tokenResult != null && tokenResult.getReturnCode() == 10101 && context instanceof Activity) {
            button.setText(R.string.active_vip_member);
            button.setOnClickListener(v -> {
                dismiss();
                AKeyChatUtils.startBuyVipActivity((Activity) context, "activate_vip_member");
            });
        } else {
            button.setText(R.string.ensure);
            button.setOnClickListener(v -> dismiss());
        }
    }
}
