package app.utils;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import ak.im.ui.activity.IBaseActivity;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IMMessage;
import app.im.sdk.manager.AppConfigManager;

/**
 * Chat helpers under their older name: the members its callers use, most of them
 * AKeyChatUtils's.
 */
public class ChatUtils {

    private ChatUtils() {
    }

    public static boolean isAKeyAssistant(String name) {
        return AKeyChatUtils.isAKeyAssistant(name);
    }

    public static boolean isOutsideSend(String purpose) {
        return AKeyChatUtils.isOutsideSend(purpose);
    }

    public static boolean checkIsConnected() {
        return AKeyChatUtils.checkIsConnected();
    }

    public static void setSearchBoxHint(EditText editText) {
        AKeyChatUtils.setSearchBoxHint(editText);
    }

    public static void startChatActivity(Activity activity, String with, ChatMessage message, String chatType) {
        AKeyChatUtils.startChatActivity(activity, with, message, chatType);
    }

    public static void doTransmitMsg(ChatMessage message, String with, Activity activity, String chatType) {
        AKeyChatUtils.doTransmitMsg(message, with, activity, chatType);
    }

    public static void doTransmitArticle(IMMessage.ArticleMsgInfo info, String with, Activity activity, String chatType) {
        AKeyChatUtils.doTransmitArticle(info, with, activity, chatType);
    }

    /**
     * A long click on a group member (the view carries its GroupUser under the key
     * "aim_user".hashCode()): the owner may remove anyone else, a manager anyone but the owner
     * and the other managers; the removal is asked for in a dialog. Returns whether the long click
     * was used.
     */
    public static boolean handleGroupMemberLongClick(View view, Group group, IBaseActivity activity) {
        if (view == null || group == null) {
            return false;
        }
        Object tag = view.getTag("aim_user".hashCode());
        if (!(tag instanceof GroupUser)) {
            return false;
        }
        GroupUser member = (GroupUser) tag;
        String me = AppConfigManager.getInstance().getUsername();
        String memberName = member.getName();
        if (me == null || memberName == null || me.equals(memberName)) {
            return false;
        }
        boolean iAmOwner = me.equals(group.getOwner());
        boolean iAmManager = group.getmGroupManagerMap().containsKey(me);
        boolean memberIsOwner = memberName.equals(group.getOwner());
        boolean memberIsManager = group.getmGroupManagerMap().containsKey(memberName);
        if (iAmOwner || (iAmManager && !memberIsOwner && !memberIsManager)) {
            AKeyChatUtils.showKickMemberDialog(member, group, activity);
            return true;
        }
        return false;
    }
}
