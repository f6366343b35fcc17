/*
 * Shows the signed-in user's labels in a list and lets the user open the editor for a new label or
 * an existing one, or delete a label through a long-press popup. loadLabels reads the user's label
 * JSONArray from UserManager, turns it into a string list for LabelAdapter, and toggles the empty
 * view, the count hint and the add button. That same array object is handed to LabelEditPresenter,
 * and the index of the long-pressed row is kept in clickedIndex until the popup's delete button
 * passes it on. The list is rebuilt whenever a LabelsRefreshEvent arrives, or a UserChangedEvent
 * for this account carries a different label string.
 */
package ak.im.ui.activity;

import ak.event.LabelsRefreshEvent;
import ak.event.UserChangedEvent;
import app.im.R;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.im.ui.view.DividerDecoration;
import ak.im.ui.view.contract.LabelView;
import app.utils.AKeyChatUtils;
import app.utils.EventBusUtils;
import app.utils.ScreenUtils;
import ak.core.LabelUpdateView;
import ak.presenter.impl.LabelEditPresenter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;

/**
 * Registers with the event bus in initViews and unregisters in onDestroy, so the two
 * onEventMainThread handlers only fire while the activity exists.
 */
public class LabelActivity extends SwipeBackActivity implements LabelView
{
    private TextView backButton = null;
    private TextView emptyView = null;
    private TextView labelCountHint = null;
    private RecyclerView labelRecycler;
    private Button addLabelButton = null;
    private LabelAdapter labelAdapter;

    /**
     * Created after loadLabels so that it receives the array that loadLabels has just read or
     * created.
     */
    private LabelUpdateView labelPresenter;
    /**
     * Written by the long-click listener and read by the popup's delete button when it is clicked,
     * so a reused popup always acts on the most recently long-pressed row.
     */
    private int clickedIndex;
    /**
     * Label string of the user as of the last load, compared with incoming UserChangedEvent labels
     * to skip needless reloads.
     */
    String label;
    /**
     * The user's own JSONArray reference rather than a copy, so edits made through the presenter
     * and reads made here see the same object.
     */
    JSONArray labelArray;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_layout);
        initViews();
    }

    protected void initViews(){
        EventBusUtils.register(this);
        backButton = (TextView) findViewById(R.id.title_back_btn);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        labelCountHint = (TextView) findViewById(R.id.tv_label_count_hint);
        labelRecycler = (RecyclerView) findViewById(R.id.rv_labels);
        backButton.setOnClickListener(view -> finish());
        addLabelButton = findViewById(R.id.btn_add_label);
        // Must run before the presenter is built; if the user is missing it calls finish but
        // labelArray stays null and the presenter still gets null.
        loadLabels();
        labelPresenter = new LabelEditPresenter(this,labelArray);
        addLabelButton.setOnClickListener(view -> {
            // Opens the editor with index -1, which the editor treats as having no existing label
            // to prefill.
            if(labelArray == null || labelArray.size() <= 5){
                AKeyChatUtils.startLabelEditActivity(getIBaseActivity(), -1);
            }
        });
    }

    private void loadLabels(){
        User user = UserManager.getInstance().getUserMe();
        // Without a current user nothing is loaded and the screen closes; the view fields are left
        // as they were.
        if(user == null) {
            finish();
        } else {
            label = user.getLabel();
            labelArray = user.getLabelArray();
            // A missing array is replaced by an empty one and stored back on the user, so later
            // readers and the presenter share this instance.
            if(labelArray == null){
                labelArray = new JSONArray();
                user.setLabelArray(labelArray);
            }
            // With no labels only the empty view shows; the add button's enabled state is not
            // touched on this path.
            if(labelArray.size() == 0){
                emptyView.setVisibility(View.VISIBLE);
                labelRecycler.setVisibility(View.GONE);
                labelCountHint.setVisibility(View.GONE);
            } else {
                int length = labelArray.size();
                emptyView.setVisibility(View.GONE);
                labelRecycler.setVisibility(View.VISIBLE);
                labelCountHint.setVisibility(View.VISIBLE);
                ArrayList<String> labelList = new ArrayList<>(labelArray.size());
                for (int i = 0; i < length; i++)
                {
                    labelList.add(labelArray.getString(i));
                }
                // At five or more labels the add button is disabled; for example 4 labels keep it
                // enabled and 5 disable it.
                if(length >= 5){
                    addLabelButton.setEnabled(false);
                } else {
                    addLabelButton.setEnabled(true);
                }
                // The adapter, divider and layout manager are set up only on the first non-empty
                // load; later loads just swap the data, so dividers are not added twice.
                if(labelAdapter == null){
                    labelAdapter = new LabelAdapter(this, labelList);
                    labelRecycler.setAdapter(labelAdapter);
                    labelAdapter.setClickListener(view -> {
                        Object tag = view.getTag();
                        if(tag instanceof Integer){
                            Integer position = (Integer) tag;
                            // The tag holds the adapter position set in onBindViewHolder, which is
                            // passed to the editor as the label index.
                            AKeyChatUtils.startLabelEditActivity(getIBaseActivity(),position);
                        }
                    });
                    labelAdapter.setLongClickListener(v -> {
                        Object tag = v.getTag();
                        if(tag instanceof Integer){
                            clickedIndex = (int) tag;
                            showLabelPopup();
                        }
                        // Returning true consumes the long press so the row's click listener does
                        // not also fire.
                        return true;
                    });
                    DividerDecoration.Builder dBuilder = DividerDecoration.Builder.newBuilder();
                    dBuilder.setColor(R.color.recycler_view_divider_color)
                            .setHeight(1).setMarginLeft(getResources().getDimensionPixelSize(R.dimen.label_item_ml))
                            .setMarginRight(getResources().getDimensionPixelSize(R.dimen.label_item_mr));
                    DividerDecoration decor = new DividerDecoration(this,dBuilder.build());
                    labelRecycler.addItemDecoration(decor);
                    labelRecycler.setLayoutManager(new LinearLayoutManager(this));
                } else {
                    labelAdapter.updateLabels(labelList);
                }
            }
        }
    }

    @Override
    protected void onDestroy(){
        EventBusUtils.unregister(this);
        // Closes any progress dialog still showing so it does not outlive the activity.
        getIBaseActivity().dismissPGDialog();
        super.onDestroy();
    }

    /**
     * Left empty; this screen refreshes its list only through the event handlers below.
     */
    @Override
    public void handleUpdateSuccess() {

    }

    @Override
    public void handleUpdateFailed(Throwable e) {

    }

    @Override
    public IBaseActivity getIBase() {
        return getIBaseActivity();
    }

    /**
     * Ignores events for other accounts and null users; for this account it reloads only when the
     * label string changed.
     */
    public void onEventMainThread(UserChangedEvent event){
        User user = event.user;
        boolean needRefresh = true;
        if(user != null && AppConfigManager.getInstance().getUsername().equals(user.getName())){
            String newLabel = user.getLabel();
            // Both null means no change; both set compares text, so "work" to "home" reloads; one
            // null and the other set always reloads.
            if(label == null && newLabel == null)
                needRefresh = false;
            else if(label != null && newLabel != null)
                needRefresh = !label.equals(newLabel);
            else
                needRefresh = true;

            if(needRefresh){
                loadLabels();
            }
        }
    }

    /**
     * Reloads unconditionally, no matter what the label string holds.
     */
    public void onEventMainThread(LabelsRefreshEvent event){
        loadLabels();
    }

    private void showLabelPopup(){
        // The base activity keeps one popup; it is built and wired only when none exists yet,
        // otherwise the existing one is shown again.
        PopupWindow popupWindow = getIBaseActivity().getPopupWindow();
        if(popupWindow == null){
            int height = ScreenUtils.screenHeight();
            int statusBarHeight = ScreenUtils.getStatusBarHeight();
            // The popup is screen height minus status bar, e.g. 1920 - 60 gives 1860 pixels.
            height-=statusBarHeight;
            View view = getLayoutInflater().inflate(R.layout.popup_label,null);
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,height,true);
            getIBaseActivity().initPopup(view,popupWindow);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
            Button deleteButton = (Button) view.findViewById(R.id.btn_delete_label);
            Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
            });
            // Tapping anywhere on the popup's root view dismisses it, the same as Cancel.
            view.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
            });
            deleteButton.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                // Dismisses first, then passes null text for the stored index to the presenter.
                labelPresenter.updateLabel(clickedIndex,null);
            });
        }
        popupWindow.setAnimationStyle(0);
        // A negative y offset equal to the back button's height places the popup's top at the back
        // button's top instead of below it.
        popupWindow.showAsDropDown(backButton, 0, -backButton.getHeight());
    }

    /**
     * Reuses the generic text_item layout but forces full width, a fixed row height, the label
     * colour and 16sp text.
     */
    private static class LabelViewHolder extends RecyclerView.ViewHolder{
        TextView textView;
        private LabelViewHolder(View itemView)
        {
            super(itemView);
            textView = itemView.findViewById(R.id.tv_op_item);
            ViewGroup.LayoutParams params = textView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = textView.getResources().getDimensionPixelSize(R.dimen.label_item_h);
            textView.setLayoutParams(params);
            AKeyChatUtils.setTextColor(textView, R.color.label_item_color);
            textView.setTextSize(16);
        }
    }

    /**
     * Holds the label strings and the two listeners, which are shared by every row rather than
     * created per row.
     */
    public static final class LabelAdapter extends RecyclerView.Adapter<LabelViewHolder>
    {
        private LayoutInflater inflater;
        private ArrayList<String> labels;
        private View.OnClickListener clickListener;
        private View.OnLongClickListener longClickListener;
        private LabelAdapter(Context context,ArrayList<String> _labels){
            labels=_labels;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View layout = inflater.inflate(R.layout.text_item,parent,false);
            return new LabelViewHolder(layout);
        }

        /**
         * Keeps the current list object and replaces its contents, then redraws every row.
         */
        private void updateLabels(ArrayList<String> _labels){
            if(labels == null)
                labels = _labels;
            else{
                labels.clear();
                labels.addAll(_labels);
            }
            notifyDataSetChanged();
        }
        public void setClickListener(View.OnClickListener clickListener){
            this.clickListener = clickListener;
        }

        private void setLongClickListener(View.OnLongClickListener longClickListener){
            this.longClickListener = longClickListener;
        }
        @Override
        public void onBindViewHolder(LabelViewHolder holder, int position)
        {
            String label = labels.get(position);
            holder.textView.setText(label);
            holder.textView.setOnClickListener(clickListener);
            holder.textView.setOnLongClickListener(longClickListener);
            holder.textView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
            // Position stored as an Integer tag is what both listeners read to identify the row.
            holder.textView.setTag(position);
        }

        @Override
        public int getItemCount()
        {
            // A null list counts as zero rows.
            return labels == null ? 0 :labels.size();
        }

        @Override
        public long getItemId(int position)
        {
            // Uses the position as the id, so an id follows the slot, not the label text.
            return position;
        }
    }
}
