/*
 * Shows one VIP feature passed in the Serializable "function" extra: its name as title, a heading
 * and introduction looked up by its id, its image, and a note comparing the ordinary and VIP
 * allowance with the bracketed values in red. Users already at the VIP level see no open-VIP
 * button. Others can tap it to start the buy flow with purpose activate_vip_member, which also
 * closes this screen. Any exception while building the views is logged and ends the activity.
 */
package ak.im.ui.activity.viporder;

import ak.im.ui.activity.SwipeBackActivity;
import app.im.R;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.VipModelManager;
import app.utils.AKeyChatUtils;
import app.utils.Logger;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

public class FunctionShowActivity extends ak.im.ui.activity.SwipeBackActivity {

    private TextView titleView = null;
    private TextView functionNameView = null;
    private ImageView functionImage = null;
    private TextView privilegeNoteView = null;
    private TextView introduceView = null;
    private Button openVipButton = null;

    private VipModelManager.Functions function;
    private User user;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews runs inside the try. A missing intent or extra leaves function null, so the
        // resulting exception is caught here and finishes the screen instead of crashing it.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_function_show);
            initViews();
        } catch (Exception e) {
            Logger.w("FunctionShowActivity", "FunctionShowActivity onCreate");
            e.printStackTrace();
            finish();
        }
    }


    private void initViews() {

        Intent intent = getIntent();
        if (intent != null) {
            // Casts the Serializable extra to the manager's Functions type; the rest of initViews
            // assumes it is set.
            function = (VipModelManager.Functions) intent.getSerializableExtra("function");
            Logger.i("FunctionShowActivity", "function option:" + function.getId());
        }

        titleView = (TextView) findViewById(R.id.title_back_tv
        );
        titleView.setText(function.getName());
        titleView.setOnClickListener(view -> finish());

        functionNameView = (TextView) findViewById(R.id.function_name
        );
        functionNameView.setText(getFunctionName(function.getId()));

        functionImage = (ImageView) findViewById(R.id.function_img);
        functionImage.setImageResource(function.getImageid());

        privilegeNoteView = (TextView) findViewById(R.id.privilege_note
        );
        // The note string is filled with the ordinary and VIP values and is expected to hold two
        // parenthesised parts.
        String privilegenote = String.format(getString(R.string.privilege_note_txt), function.getOrdinary(), function.getVip());

        //创建对象
        SpannableStringBuilder ssb = new SpannableStringBuilder(privilegenote);

        //创建一个颜色对象
        ForegroundColorSpan ordinary = new ForegroundColorSpan(context.getResources().getColor(R.color.red));
        ForegroundColorSpan vip = new ForegroundColorSpan(context.getResources().getColor(R.color.red));

        //给文本中括号内的部分加上前面设置的颜色
        ssb.setSpan(ordinary, privilegenote.indexOf("("), privilegenote.indexOf(")") + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The first span runs from the first "(" through the first ")", and the second from the
        // last "(" through the last ")", both ends included. For "Ordinary (100) VIP (500)" the
        // spans cover "(100)" and "(500)"; with a single pair, both spans cover the same text.
        ssb.setSpan(vip, privilegenote.lastIndexOf("("), privilegenote.lastIndexOf(")") + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        privilegeNoteView.setText(ssb);

        introduceView = (TextView) findViewById(R.id.function_introduce
        );
        introduceView.setText(getFunctionIntroduce(function.getId()));

        openVipButton = (Button) findViewById(R.id.open_to_be_vip_btn
        );
        user = UserManager.getInstance().getUserMe();
        // VIP members already have the features, so the button is hidden for them; for any other
        // level it is shown and wired.
        if (Akeychat.MemberLevel.VIP == user.getmMemberLevel()) {
            openVipButton.setVisibility(View.GONE);
        } else {
            openVipButton.setVisibility(View.VISIBLE);
            openVipButton.setOnClickListener(view -> {
                AKeyChatUtils.startBuyVipActivity(FunctionShowActivity.this, "activate_vip_member");
                // Finishing after the launch keeps this screen out of the back stack.
                finish();
            });
        }
    }

    /**
     * Maps ids 0 to 7 to their name strings; any other id returns null, which TextView shows as
     * empty text.
     */
    private String getFunctionName(int id) {
        String str = null;
        switch (id) {
            case 0:
                str = getString(R.string.func_show_name_0
                );
                break;
            case 1:
                str = getString(R.string.func_show_name_1
                );
                break;
            case 2:
                str = getString(R.string.func_show_name_2
                );
                break;
            case 3:
                str = getString(R.string.func_show_name_3
                );
                break;
            case 4:
                str = getString(R.string.func_show_name_4
                );
                break;
            case 5:
                str = getString(R.string.func_show_name_5
                );
                break;
            case 6:
                str = getString(R.string.func_show_name_6
                );
                break;
            case 7:
                str = getString(R.string.func_show_name_7
                );
                break;
        }

        return str;
    }

    /**
     * Uses the same id mapping as getFunctionName, for the introduction text; unknown ids give
     * null.
     */
    private String getFunctionIntroduce(int id) {
        String str = null;
        switch (id) {
            case 0:
                str = getString(R.string.function_introduce_0
                );
                break;
            case 1:
                str = getString(R.string.function_introduce_1
                );
                break;
            case 2:
                str = getString(R.string.function_introduce_2
                );
                break;
            case 3:
                str = getString(R.string.function_introduce_3
                );
                break;
            case 4:
                str = getString(R.string.function_introduce_4
                );
                break;
            case 5:
                str = getString(R.string.function_introduce_5
                );
                break;
            case 6:
                str = getString(R.string.function_introduce_6
                );
                break;
            case 7:
                str = getString(R.string.function_introduce_7
                );
                break;
        }

        return str;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume so that a change of security mode made elsewhere shows when
        // the user returns.
        updateTitleStyle();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 更新菜单栏样式
     *
     */
    private void updateTitleStyle() {
        View headView = findViewById(R.id.main_head
        );
        // AKeyManager.isSecurity picks the secure or normal colour for the header and the matching
        // selector for the back title.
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
}
