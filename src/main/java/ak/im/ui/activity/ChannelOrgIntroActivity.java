/*
 * Shows the organisation that owns a channel: its name and its description, each after a localized
 * label with the value drawn in gray. The channel is looked up through ChannelManager using a name
 * passed in the launching intent. When a description exists, it is also shrunk slightly, given
 * wider line spacing, and its first line is indented by the width of the label's first two
 * characters. The title bar follows the security state, applied once during setup and again on
 * each status-update broadcast until the activity is destroyed.
 */
package ak.im.ui.activity;

import app.im.Constants;
import app.im.R;
import app.im.module.ChannelInfo;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.ChannelManager;
import app.utils.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 频道归属机构界面
 */
public class ChannelOrgIntroActivity extends SwipeBackActivity {

    TextView backView;
    TextView orgNameView;
    TextView introView;
    ImageView otherIcon;
    private String logTag = "ChannelOrgIntroActivity";

    /**
     * Registered in initViews and unregistered in onDestroy, so it stays active for the activity's
     * whole life, including while stopped.
     */
    private BroadcastReceiver channelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleStyle();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_org_intro);
        // 初始化
        initViews();
    }

    private void initViews() {
        backView = (TextView) findViewById(R.id.tv_back);
        orgNameView = (TextView) findViewById(R.id.tv_channel_org_name);
        introView = (TextView) findViewById(R.id.tv_channel_org_intro);
        otherIcon = (ImageView) findViewById(R.id.ic_other);
        // 设置监听器
        backView.setOnClickListener(view -> finish());
        backView.setText(getString(R.string.org_intro));
        // This key must match the one the launching screen used to put the channel name.
        String channelName = getIntent().getStringExtra("12CFF710F2357181");
        ChannelInfo info = ChannelManager.getSingleton().getChannelAnyway(channelName);
        String prefix = getString(R.string.org_name) + ":  ";
        String name = info.org;
        SpannableStringBuilder ssb = new SpannableStringBuilder(prefix + name);
        ForegroundColorSpan color = new ForegroundColorSpan(getResources().getColor(R.color.gray));
        // The span starts after the label, so only the value turns gray. For example, a
        // 6-character prefix is colored from index 6 to the end. EXCLUSIVE_INCLUSIVE extends the
        // span over text appended at the end.
        ssb.setSpan(color, prefix.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        orgNameView.setText(ssb);
        String orgPrefix = getString(R.string.org_simple_intro) + ":\n";
        String orgIntro = info.orgDescription;
        // A null description becomes an empty string, so only the label is shown and the styling
        // block below is skipped.
        SpannableStringBuilder introSpan = new SpannableStringBuilder(orgPrefix + (orgIntro == null ? "" : orgIntro));
        if (!TextUtils.isEmpty(orgIntro)) {
            // The same color span object is reused here; each SpannableStringBuilder records its
            // own span ranges.
            introSpan.setSpan(color, orgPrefix.length(), introSpan.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            RelativeSizeSpan rss = new RelativeSizeSpan(0.95f);
            introSpan.setSpan(rss, orgPrefix.length(), introSpan.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            Paint introPaint = introView.getPaint();
            Rect r = new Rect();
            // Line height becomes 1.37 times the font's normal spacing, with no extra added.
            introView.setLineSpacing(0.0f, 1.37f);
            // Measures only the first two characters of the label, and that width becomes the
            // indent.
            introPaint.getTextBounds(orgPrefix, 0, 2, r);
            Logger.i(logTag, "get bounds info:" + r.toString() + ",w:" + r.width() + ",height:" + r.height());
            // The first argument indents the first line of the paragraph that starts after the
            // label's newline; later wrapped lines get 0, so only the description's opening line
            // is indented.
            LeadingMarginSpan.Standard spanLeading = new LeadingMarginSpan.Standard(r.right - r.left, 0);
            introSpan.setSpan(spanLeading, orgPrefix.length(), introSpan.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        introView.setText(introSpan);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.aukeyStatusUpdateAction);
        // Registered here rather than in onStart, pairing with the unregister in onDestroy.
        registerReceiver(channelReceiver, intentFilter);
        updateTitleStyle();
        otherIcon.setVisibility(View.GONE);
    }

    private void updateTitleStyle() {
        if (AKeyManager.isSecurity()) {
            findViewById(R.id.main_head)
                    .setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            findViewById(R.id.main_head)
                    .setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(channelReceiver);

        super.onDestroy();
    }
}
