/*
 * Contact-list click handler that reads the user object stored as a tag on the row's name text
 * view. It opens UserInfoActivity with that user's JID under the key "aim_user". For group members
 * who are not contacts, it also passes the group name.
 */
package ak.im.listener;

import app.im.R;
import app.im.module.GroupUser;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.UserInfoActivity;
import app.utils.Logger;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * The listener when clicking the user in the contact list.
 *
 */
public class UserClickListener implements View.OnClickListener {
    private final String tag="UserClickListener";
    private Context context;
    private String groupName;

    public UserClickListener(Context context,String groupName) {
        this.context = context;
        this.groupName = groupName;
    }

    @Override
    public void onClick(View v) {
        Logger.i("UserClickListener", "do click user item");
        // The plain tag is tried first. When it is null, the tag keyed by "aim_user".hashCode() is
        // used instead.
        Object obj=v.findViewById(R.id.contact_name_txt).getTag();
        if (obj == null) {
            obj = v.findViewById(R.id.contact_name_txt).getTag("aim_user".hashCode());
        }
        User user;
        Intent intent ;
        if (obj instanceof User) {
            user = (User) obj;
            intent = new Intent();
            Logger.d(tag, "contact list user jid:" + user.getJID());
            intent.putExtra("aim_user", user.getJID());
            intent.setClass(context, UserInfoActivity.class);
            context.startActivity(intent);
        }else if(obj instanceof GroupUser){
            user=((GroupUser)obj).getUser();
            intent = new Intent();
            intent.putExtra("aim_user", user.getJID());
            // The group name is added only when the member's name is not among the contacts and
            // differs from AppConfigManager's username.
            if(!UserManager.getInstance().contactersContainsKey(user.getName())){
                if(!AppConfigManager.getInstance().getUsername().equals(user.getName())){
                    intent.putExtra("group_name_key", groupName);
                }
            }else{
                Logger.d(tag, "contact list user jid:" + user.getJID());
            }
            intent.setClass(context, UserInfoActivity.class);
            context.startActivity(intent);
        }else{
            Logger.w(tag,"other case:"+obj);
        }
    }

}
