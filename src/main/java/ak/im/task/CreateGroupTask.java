/*
 * Creates a group chat in the background from either a member-name list or User objects, then
 * opens the new group's chat screen carrying whatever content the caller wanted to forward or
 * share. Each constructor fills a different subset of fields: a single message, a shared Uri with
 * text, a share action with its intent, or a message list. Those fields decide both the creation
 * tag passed to GroupManager and the extras put into the launch intent. A returned name containing
 * "@conference." counts as success, and anything else becomes a toast event. The progress dialog
 * created in onPreExecute is dismissed at the end of onGroupCreated, after a check that its window
 * is still registered.
 */
package ak.im.task;

import ak.event.ToastEvents;
import app.im.AppContext;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import ak.im.ui.activity.GroupChatActivity;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CreateGroupTask extends AsyncTask<String, Integer, String> {

    private ChatMessage chatMessage = null;
    private Uri shareUri = null;
    private Intent shareIntent;
    private String action = null;
    private String shareText;
    private ArrayList<ChatMessage> chatMessages = null;
    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * Package-private. Null when the User-list constructor is used, in which case users is set
     * instead.
     */
    ArrayList<String> groupMembers;
    private List<User> users;
    /**
     * When true, the calling activity is finished after the result is handled, whether or not
     * creation succeeded.
     */
    private boolean needFinish = false;

    public CreateGroupTask(Activity activity, ArrayList<String> groupMembers, ChatMessage message, boolean needFinish) {
        this.activity = activity;
        this.groupMembers = groupMembers;
        this.chatMessage = message;
        this.needFinish = needFinish;
    }


    public CreateGroupTask(Activity activity, ArrayList<String> groupMembers, Uri shareUri, String shareText, boolean needFinish, Intent shareIntent) {
        this.activity = activity;
        this.groupMembers = groupMembers;
        this.shareUri = shareUri;
        this.shareText = shareText;
        this.needFinish = needFinish;
        this.shareIntent = shareIntent;
    }

    public CreateGroupTask(Activity activity, ArrayList<String> groupMembers, String action, boolean needFinish, Intent shareIntent) {
        this.activity = activity;
        this.groupMembers = groupMembers;
        this.action = action;
        this.needFinish = needFinish;
        this.shareIntent = shareIntent;
    }

    public CreateGroupTask(Activity activity, ArrayList<String> groupMembers, boolean needFinish, ArrayList<ChatMessage> chatMessageArr) {
        this.activity = activity;
        this.groupMembers = groupMembers;
        this.chatMessages = chatMessageArr;
        this.needFinish = needFinish;
    }

    /**
     * Creates a group from user objects.
     */
    public CreateGroupTask(Activity activity, List<User> users, ArrayList<ChatMessage> chatMessageArr, boolean needFinish) {
        this.activity = activity;
        this.users = users;
        this.chatMessages = chatMessageArr;
        this.needFinish = needFinish;
    }

    @Override
    protected void onPreExecute() {

        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(activity.getString(R.string.please_wait));
        progressDialog.setMessage(activity.getString(R.string.creating_group));
        progressDialog.show();

        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        return createGroup(params);
    }

    @Override
    protected void onPostExecute(String result) {
        onGroupCreated(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

    protected String createGroup(String... params) {
        String groupName = null;
        // Branch order matters: users takes precedence over groupMembers, and the "forwardmsg" tag
        // is chosen whenever there is content to forward. Example: the User-object constructor
        // with chatMessages set calls createOneGroupByUserObj(users, "forwardmsg"), while the
        // action-only constructor calls createOneGroup(groupMembers, "").
        if (users != null) {
            if (chatMessages != null || shareUri != null)//forward messages into the new group
                groupName = GroupManager.getInstance().createOneGroupByUserObj(users, "forwardmsg");
            else//create new group
                groupName = GroupManager.getInstance().createOneGroupByUserObj(users, "");
        } else if (chatMessage != null || chatMessages != null || shareUri != null) {
            /*
             * 1. 一对一转发消息
             * 2. 多人转发消息
             * 3. 分享
             */
            groupName = GroupManager.getInstance().createOneGroup(groupMembers, "forwardmsg");
        } else {
            // Reached when there is no content to forward; the action-only constructor also lands
            // here, because action is not checked.
            groupName = GroupManager.getInstance().createOneGroup(groupMembers, "");
        }
        // Success is recognised by the returned name containing "@conference."; any other string
        // skips the notice and the tip message.
        if (groupName.contains("@conference.")) {
            // Looks up the new group by the simple name derived from the full name, records a
            // creation notice, then inserts a local "you created the group" tip as a received
            // group message.
            Group newg = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(groupName));
            NoticeManager.getInstance().newGroupCreateNotice(newg);

            String tips = StringUtils2.generateGroupTipsContent(R.string.you_create_group, newg.getName(), null, null);
            MessageManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(newg.getOwner()), newg.getName(), "group", "recv_message", DateUtils.getRightTime(), tips, false);
        }
        return groupName;
    }

    protected void reportProgress(Integer... values) {

    }

    protected void onGroupCreated(String result) {
        super.onPostExecute(result);

        Logger.i("CreateGroupTask", "needFinish onPostExecute: " + needFinish);

        // Uses the same success test as createGroup.
        if (result.contains("@conference.")) {
            Intent intentGroupChat = new Intent();
            intentGroupChat.setClass(activity, GroupChatActivity.class);
            intentGroupChat.putExtra("message.prop.chattype", "group");
            intentGroupChat.putExtra("aim_group", result);
            // CLEAR_TOP brings back an existing GroupChatActivity in the task instead of stacking
            // another one.
            intentGroupChat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            //如果当前是安全模式，需要传输安全模式进入群聊
            intentGroupChat.putExtra("start_mode_key", AKeyManager.isSecurity());
            // These extras are tried in a fixed order: share action, then single message, then
            // shared Uri. Only the first match is added. The message list is added separately
            // below, so it can accompany any of them.
            if ("com.view.asim.ak_share_action".equals(action)) {
                intentGroupChat.putExtra("message.im.key", AKeyChatUtils.generateAKShareMsgByIntent(result, "group", shareIntent));
            } else if (chatMessage != null) {
                intentGroupChat.putExtra("message.im.key", chatMessage);
                // The message is also placed in MessageManager's temporary store, in addition to
                // being passed as an extra.
                MessageManager.addOneMsgIntoTmp(chatMessage);
            } else if (shareUri != null) {
                // Resolves the Uri to a filesystem path before building the share message
                // addressed to the new group.
                String path = FileUtils.getPath(AppContext.get(), shareUri);
                ChatMessage message = AKeyChatUtils.generateChatMessageByShareContent(shareText, path, result, "group", shareIntent);
                intentGroupChat.putExtra("message.im.key", message);
            }
            if (chatMessages != null) {
                intentGroupChat.putExtra("message.im.key.array", chatMessages);
            }
            activity.startActivity(intentGroupChat);
        } else if ("group_create_fail".equals(result)) {
            //弹出创建失败的提示信息
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils2.getStrByResId(R.string.create_group_fail)));
        } else if( TextUtils.isEmpty(result)){
            // An empty or null result gets the same generic failure toast as the explicit failure
            // marker.
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils2.getStrByResId(R.string.create_group_fail)));
        }else {
            // Any other non-success string is shown verbatim as the toast text.
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(result));
        }
        // This runs after startActivity, so the group chat is launched before this activity
        // finishes.
        if (needFinish) {
            activity.finish();
        }

        // Reads WindowManagerGlobal's private mViews list by reflection and dismisses the dialog
        // only if its decor view is still in that list. Example: if the dialog's window has
        // already been removed, indexOf returns -1 and dismiss is skipped.
        try {
            Class c = Class.forName("android.view.WindowManagerGlobal");
            Method m = c.getDeclaredMethod("getInstance");
            m.setAccessible(true);
            Object windowManagerGlobal = m.invoke(null);

            Field f = c.getDeclaredField("mViews");
            f.setAccessible(true);
            ArrayList<View> views = (ArrayList) f.get(windowManagerGlobal);

            int index = views.indexOf(progressDialog.getWindow().getDecorView());
            Logger.i("CreateGroupTask", "check index:" + index);
            if (index >= 0) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            // If the reflective lookup fails for any reason, this falls back to a plain dismiss.
            // It ignores the IllegalArgumentException that dismiss throws when the window is no
            // longer attached.
            e.printStackTrace();
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException ignored) {
            }
        }

    }
}
