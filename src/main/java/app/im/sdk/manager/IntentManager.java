/*
 * Turns push notifications into app navigation. handleIntent, called directly or through
 * handleHuaWeiPushEvent, stores a pending chat target in the singleton field currentChatIntent, or
 * passes voip, mcu and unstable-chat payloads to their own managers. If the user is not logged in,
 * it starts the launcher activity. If the user is logged in, it calls handleChatIntent, which
 * opens the stored chat from a live activity. The pending intent is cleared only after a chat
 * activity has been started, so it survives a failed or deferred attempt.
 */
package app.im.sdk.manager;

import ak.application.AKApplication;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import app.utils.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;

import org.pjsip.pjsua2.app.VoIpManager;

/**
 *   manage intent holder push event , and handle event to
 *   specify activity
 */
public enum  IntentManager
{
    /**
     * The single enum constant gives one process-wide instance, so currentChatIntent is shared by
     * every caller of getSingleton.
     */
    Singleton;

    /**
     * Pending chat target. handleIntent sets it for chat pushes, and handleChatIntent reads it and
     * clears it only after startActivity succeeds.
     */
    private AKeyIntent currentChatIntent;

    private String tag = "IntentManager";

    /**
     * Plain holder. purpose is one of the purpose* strings, and data carries the string extras
     * that handleChatIntent copies into the activity intent, keyed "aim_user", "aim_group" and
     * "message.prop.chattype".
     */
    public static class AKeyIntent
    {
        /**
         * These constants are public and static but not final. handleIntent only writes them into
         * purpose; the shown code never reads purpose back.
         */
        public static String purposeChat = "chat";
        public static String purposeVoip = "voip";
        public static String purposeMcu = "mcu";
        public static String purposeUnstable = "unstable";
        public static String purposeShare = "share";

        public String purpose;
        public HashMap<String, String> data = new HashMap<>();

        @Override
        public String toString()
        {
            return "AKeyIntent{" +
                    "purpose='" + purpose + '\'' +
                    ", data=" + data +
                    '}';
        }
    }

    public static IntentManager getSingleton() {
        return Singleton;
    }

    public AKeyIntent getCurrentChatIntent()
    {
        return currentChatIntent;
    }

    public void setCurrentChatIntent(AKeyIntent currentChatIntent)
    {
        this.currentChatIntent = currentChatIntent;
    }

    public void handleChatIntent()
    {
        AKeyIntent intent = getCurrentChatIntent();
        if(intent == null)
        {
            Logger.w(tag,"current a-key intent is null");
            return;
        }

        // Without a live activity to start from, nothing is launched and the pending intent stays
        // stored for a later call.
        List<Activity> activities = AKApplication.getAkeyActivities();
        if(activities == null || activities.size() == 0)
        {
            Logger.w(tag,"handle chat intent failed for empty activity");
            return;
        }

        // Element 0 of the application's activity list serves as the Context for the new intent.
        Activity top = activities.get(0);
        Intent activityIntent = null;

        // chatType picks the target. "group" opens GroupChatActivity with aim_group, while
        // "single" and "channel" open ChatActivity with aim_user. Any other value, including null,
        // logs and returns with the pending intent kept.
        String chatType = intent.data.get("message.prop.chattype");
        if("group".equals(chatType))
        {
            activityIntent = new Intent(top, GroupChatActivity.class);
            activityIntent.putExtra("aim_group", intent.data.get("aim_group"));
        }
        else if("single".equals(chatType))
        {
            activityIntent = new Intent(top,ChatActivity.class);
            activityIntent.putExtra("aim_user", intent.data.get("aim_user"));
        }
        else if("channel".equals(chatType))
        {
            activityIntent = new Intent(top,ChatActivity.class);
            // handleIntent stores channel senders without a domain, and only the part before the
            // first "@" is passed. For example, "news@d" becomes "news", and a value without "@"
            // passes whole.
            activityIntent.putExtra("aim_user", intent.data.get("aim_user").split("@")[0]);
        }
        else
        {
            Logger.w(tag,"illegal chat type ignore it");
            return;
        }

        // The flag from AKeyManager.isSecurity() and the chat type travel with every chat intent.
        activityIntent.putExtra("start_mode_key", AKeyManager.isSecurity());
        activityIntent.putExtra("message.prop.chattype", chatType);
        top.startActivity(activityIntent);
        Logger.i(tag,"we start a chat activity");
        // Clearing after the start keeps later calls from reopening the same chat.
        setCurrentChatIntent(null);
    }

    public void checkAVPushIntent()
    {
        VoIpManager.getInstance().checkMCUPush();
    }

    /**
     * Chat purposes build and store a pending AKeyIntent. "single" and "group" append "@" plus the
     * server's XMPP domain, so sender "u1" becomes "u1@d", while "channel" keeps the sender as
     * given. voip, mcu and unstable purposes forward the raw data and leave currentChatIntent
     * alone. Unknown purposes store nothing.
     */
    public void handleIntent(Context context, String purpose, JSONObject data)
    {
        AKeyIntent intent = new AKeyIntent();

        if("single_chat_message".equals(purpose))
        {
            String sender = data.getString("sender") + "@" + AppConfigManager.getInstance().getServer().getXmppDomain();
            intent.purpose = AKeyIntent.purposeChat;
            intent.data.put("aim_user", sender);
            intent.data.put("message.prop.chattype", "single");
            setCurrentChatIntent(intent);
        }
        else if("channel_chat_message".equals(purpose))
        {
            String channel = data.getString("sender");
            intent.purpose = AKeyIntent.purposeChat;
            intent.data.put("aim_user", channel);
            intent.data.put("message.prop.chattype", "channel");
            setCurrentChatIntent(intent);
        }
        else if("group_chat_message".equals(purpose))
        {
            String group = data.getString("group") + "@" + AppConfigManager.getInstance().getServer().getXmppDomain();
            intent.purpose = AKeyIntent.purposeChat;
            intent.data.put("aim_group", group);
            intent.data.put("message.prop.chattype", "group");
            setCurrentChatIntent(intent);
        }
        else if("voip_invite".equals(purpose))
        {
            intent.purpose = AKeyIntent.purposeVoip;
            VoIpManager.getInstance().handleVoIPPushMessage(data);
        }
        else if("mcu_invite".equals(purpose))
        {
            intent.purpose = AKeyIntent.purposeMcu;
            VoIpManager.getInstance().handleMCUPushMessage(data);
        }
        else if("unstable_chat_message_invite".equals(purpose))
        {
            intent.purpose = AKeyIntent.purposeUnstable;
            UnStableChatManager.getIntance().handleUnstablePushMessage(data);
        }

        // Before login, the launcher is started only when no app activity exists, because a
        // running UI carries on by itself. After login, handleChatIntent runs at once; for
        // non-chat purposes it acts on whatever chat intent was stored earlier.
        int activityCount = AKApplication.getAkeyActivityCount();
        Logger.i(tag,"receive push with:" + purpose + ",obj:" + data + ",c:" + activityCount);
        if(!AKApplication.isAppHadLogin())
        {
            if(activityCount > 0)
            {
                Logger.w(tag,"do not need start launcher again");
                return;
            }

            Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if(i == null)
            {
                Logger.w(tag,"i is null so return");
                return;
            }
            // CLEAR_TOP with SINGLE_TOP brings an existing launcher instance forward instead of
            // stacking a new one. NEW_TASK lets a non-activity Context start it.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
        }
        else
        {
            handleChatIntent();
        }

    }

    /**
     * msg must be a JSON array, and a null or empty array is ignored. purpose ends up as the last
     * "asim_message_type" seen, and data as the first non-null "asim_message_body". For example,
     * [{type A}, {type B, body X}] yields purpose B and data X. With no type key at all, "" is
     * passed, which handleIntent matches to no purpose.
     */
    public void handleHuaWeiPushEvent(Context context, String msg)
    {
        JSONArray batch = JSON.parseArray(msg);

        if(batch == null || batch.size() <= 0)
            return;

        JSONObject data = null;
        String purpose = "";
        for(int i = 0;i < batch.size(); ++i)
        {
            // Each element is cast to JSONObject, so a non-object entry throws ClassCastException.
            JSONObject item = (JSONObject) batch.get(i);
            if(item.containsKey("asim_message_type"))
                purpose = item.getString("asim_message_type");

            data = data != null ? data : item.getJSONObject("asim_message_body");
        }

        handleIntent(context,purpose,data);
    }
}
