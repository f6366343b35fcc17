/*
 * Lists phone contacts in one flat ListView in which some entries are header rows and the rest are
 * contact rows. The kind of each row comes from comparing the User's contacFriend value with keys
 * in Constants. A header row shows a fixed string resource, set once when the row is inflated. A
 * contact row shows the phone name and number plus one visible control: the invite button for
 * TYPE_NOREG_CONTENT, the request button for TYPE_NOADD_CONTENT, the added button with a clickable
 * area for TYPE_HASADD_CONTENT, or the request_add text for TYPE_HAS_ADD_REQUEST_CONTENT. The
 * clicked view carries its User in its tag for the listener passed to the constructor. The
 * SectionIndexer methods decide which TYPE_NOREG_CONTENT rows show a letter header.
 */
package app.im.ui.view;

import app.im.R;
import app.im.Constants;
import app.im.module.User;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.List;

public class ContactsAdapter2 extends BaseAdapter implements SectionIndexer {
    private LayoutInflater inflater;
    private List<User> contacts = null;
    private Context context;
    /**
     * Row kinds returned by getItemViewType: 1 to 4 are header rows and 5 to 8 are contact rows.
     */
    private static final int TYPE_NOADD_TIEM = 1;
    private static final int TYPE_NOREG_TITEM = 2;
    private static final int TYPE_HASADD_TITEM = 3;
    private static final int TYPE_HAS_ADD_REQUEST_TITLE = 4;
    private static final int TYPE_NOADD_CONTENT = 5;
    private static final int TYPE_NOREG_CONTENT = 6;
    private static final int TYPE_HASADD_CONTENT = 7;
    private static final int TYPE_HAS_ADD_REQUEST_CONTENT = 8;


    /**
     * 点击邀请按钮监听器
     */
    private View.OnClickListener inviteClickListener = null;
    /**
     * 给已经是用户的手机添加好友监听器
     */
    private View.OnClickListener addFriendClickListener = null;
    /**
     * Receives the phone_content view of a TYPE_HASADD_CONTENT row, tagged with that row's User.
     */
    private View.OnClickListener openChatClickListener = null;

    /**
     * Format string taking two arguments, display name first and phone name second. It builds the
     * name line of every contact kind except TYPE_NOREG_CONTENT.
     */
    private String newUserNameFormat;

    public ContactsAdapter2(Context context, List<User> contacts,
                            View.OnClickListener inviteClickListener, View.OnClickListener addFriendClickListener,
                            View.OnClickListener openChatClickListener) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.contacts = contacts;
        this.inviteClickListener = inviteClickListener;
        this.addFriendClickListener = addFriendClickListener;
        this.openChatClickListener = openChatClickListener;
        newUserNameFormat = context.getResources().getString(R.string.new_user_name_string);
    }

    /**
     * Replaces the list reference and redraws. Passing null gives an empty list through getCount.
     */
    public void setUserList(List<User> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this needs contacts to be non-null and position to be in range.
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return getContactType(contacts.get(position));
    }

    /**
     * Checks the keys in a fixed order and returns the first match. A value that matches none of
     * the seven keys becomes TYPE_HASADD_CONTENT. For example, a user whose contacFriend equals
     * Constants.phoneUsersKey maps to TYPE_NOREG_CONTENT (6).
     */
    private int getContactType(User user) {
        final String contacFriend = user.getContacFriend();
        return Constants.contactUsersTitleKey.equals(contacFriend) ? TYPE_NOADD_TIEM
                : Constants.phoneUsersTitleKey.equals(contacFriend) ? TYPE_NOREG_TITEM
                : Constants.friendUsersTitleKey.equals(contacFriend) ? TYPE_HASADD_TITEM
                : Constants.phoneUsersKey.equals(contacFriend) ? TYPE_NOREG_CONTENT
                : Constants.contactUsersKey.equals(contacFriend) ? TYPE_NOADD_CONTENT
                : Constants.requestedAddUserTitleKey.equals(contacFriend) ? TYPE_HAS_ADD_REQUEST_TITLE
                : Constants.requestedAddUsersKey.equals(contacFriend) ? TYPE_HAS_ADD_REQUEST_CONTENT : TYPE_HASADD_CONTENT;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // These holders start null on every call, so the test below is always true. A new row is
        // inflated each time and convertView is never reused, and the second switch can only use
        // the holder built by the first one.
        ContactViewHolder holder1 = null;
        ContactViewHolder holder2 = null;
        ContactViewHolder holder3 = null;
        ContactViewHolder holder4 = null;
        TitleViewHolder titleViewHolder = null;
        final User u = contacts.get(position);
        int type = getItemViewType(position);
        if (convertView == null || (titleViewHolder == null) || (holder1 == null) || (holder2 == null)
                || (holder3 == null) || (holder4 == null)) {
            // Header kinds inflate the shared title layout and set its text here, so the second
            // switch has nothing to bind for them.
            switch (type) {
                case TYPE_NOADD_TIEM:
                    titleViewHolder = new TitleViewHolder();
                    convertView = inflater.inflate(R.layout.phone_content_title_item, null);
                    titleViewHolder.title = (TextView) convertView.findViewById(R.id.content_title);
                    titleViewHolder.title.setText(context.getString(R.string.without_adding));
                    convertView.setTag(titleViewHolder);
                    break;
                case TYPE_HASADD_TITEM:
                    titleViewHolder = new TitleViewHolder();
                    convertView = inflater.inflate(R.layout.phone_content_title_item, null);
                    titleViewHolder.title = (TextView) convertView.findViewById(R.id.content_title);
                    titleViewHolder.title.setText(context.getString(R.string.has_been_added));
                    convertView.setTag(titleViewHolder);
                    break;
                case TYPE_NOREG_TITEM:
                    titleViewHolder = new TitleViewHolder();
                    convertView = inflater.inflate(R.layout.phone_content_title_item, null);
                    titleViewHolder.title = (TextView) convertView.findViewById(R.id.content_title);
                    titleViewHolder.title.setText(context.getString(R.string.no_registered_users));
                    convertView.setTag(titleViewHolder);
                    break;
                case TYPE_HAS_ADD_REQUEST_TITLE:
                    titleViewHolder = new TitleViewHolder();
                    convertView = inflater.inflate(R.layout.phone_content_title_item, null);
                    titleViewHolder.title = (TextView) convertView.findViewById(R.id.content_title);
                    titleViewHolder.title.setText(context.getString(R.string.has_request_added));
                    convertView.setTag(titleViewHolder);
                    break;
                case TYPE_NOADD_CONTENT:
                    holder1 = new ContactViewHolder();
                    convertView = inflater.inflate(R.layout.add_contact_item, null);
                    holder1.catalog = (TextView) convertView.findViewById(R.id.catalog);
                    holder1.newUserNameText = (TextView) convertView.findViewById(R.id.new_user_name_txt);
                    holder1.newUserPhoneText = (TextView) convertView.findViewById(R.id.new_user_phone_txt);
                    holder1.invitationButton = (Button) convertView.findViewById(R.id.invitation_btn);
                    holder1.haveAddedButton = (Button) convertView.findViewById(R.id.have_added_btn);
                    holder1.requestButton = (Button) convertView.findViewById(R.id.request_btn);
                    holder1.requestAddText = (TextView) convertView.findViewById(R.id.request_add);
                    convertView.setTag(holder1);
                    break;
                // All four contact kinds inflate add_contact_item and look up the same child
                // views. Only TYPE_HASADD_CONTENT also fetches phone_content, the view its click
                // listener is set on.
                case TYPE_NOREG_CONTENT:
                    holder2 = new ContactViewHolder();
                    convertView = inflater.inflate(R.layout.add_contact_item, null);
                    holder2.catalog = (TextView) convertView.findViewById(R.id.catalog);
                    holder2.newUserNameText = (TextView) convertView.findViewById(R.id.new_user_name_txt);
                    holder2.newUserPhoneText = (TextView) convertView.findViewById(R.id.new_user_phone_txt);
                    holder2.invitationButton = (Button) convertView.findViewById(R.id.invitation_btn);
                    holder2.haveAddedButton = (Button) convertView.findViewById(R.id.have_added_btn);
                    holder2.requestButton = (Button) convertView.findViewById(R.id.request_btn);
                    holder2.requestAddText = (TextView) convertView.findViewById(R.id.request_add);
                    convertView.setTag(holder2);
                    break;
                case TYPE_HASADD_CONTENT:
                    holder3 = new ContactViewHolder();
                    convertView = inflater.inflate(R.layout.add_contact_item, null);
                    holder3.catalog = (TextView) convertView.findViewById(R.id.catalog);
                    holder3.newUserNameText = (TextView) convertView.findViewById(R.id.new_user_name_txt);
                    holder3.newUserPhoneText = (TextView) convertView.findViewById(R.id.new_user_phone_txt);
                    holder3.invitationButton = (Button) convertView.findViewById(R.id.invitation_btn);
                    holder3.haveAddedButton = (Button) convertView.findViewById(R.id.have_added_btn);
                    holder3.requestButton = (Button) convertView.findViewById(R.id.request_btn);
                    holder3.requestAddText = (TextView) convertView.findViewById(R.id.request_add);
                    holder3.phoneContent = (LinearLayout) convertView.findViewById(R.id.phone_content);
                    convertView.setTag(holder3);
                    break;
                case TYPE_HAS_ADD_REQUEST_CONTENT:
                    holder4 = new ContactViewHolder();
                    convertView = inflater.inflate(R.layout.add_contact_item, null);
                    holder4.catalog = (TextView) convertView.findViewById(R.id.catalog);
                    holder4.newUserNameText = (TextView) convertView.findViewById(R.id.new_user_name_txt);
                    holder4.newUserPhoneText = (TextView) convertView.findViewById(R.id.new_user_phone_txt);
                    holder4.invitationButton = (Button) convertView.findViewById(R.id.invitation_btn);
                    holder4.haveAddedButton = (Button) convertView.findViewById(R.id.have_added_btn);
                    holder4.requestButton = (Button) convertView.findViewById(R.id.request_btn);
                    holder4.requestAddText = (TextView) convertView.findViewById(R.id.request_add);
                    // This kind leaves the row tag empty; its holder is used only within this
                    // call.
                    convertView.setTag(null);
                    break;
                default:
                    break;
            }
        }
        // Fills the holder created above. TYPE_HAS_ADD_REQUEST_TITLE reaches the default branch,
        // since its text was already set at inflation.
        switch (type) {
            case TYPE_NOADD_TIEM:
                break;
            case TYPE_HASADD_TITEM:
                break;
            case TYPE_NOREG_TITEM:
                break;
            case TYPE_NOREG_CONTENT:
                // The letter header shows only on the first row with that letter. Example: rows 4
                // and 5 both have sort letters starting with "b", so section is 66 for both and
                // getPositionForSection(66) returns 4. Row 4 then shows its sort letters as the
                // catalog and row 5 hides it.
                int section = getSectionForPosition(position);
                if (position == getPositionForSection(section)) {
                    holder2.catalog.setVisibility(View.VISIBLE);
                    holder2.catalog.setText(u.getSortLetters());
                } else {
                    holder2.catalog.setVisibility(View.GONE);
                }
                holder2.newUserNameText.setText(u.getPhoneName());
                holder2.newUserPhoneText.setText(u.getPhoneNumber());
                holder2.invitationButton.setVisibility(View.VISIBLE);
                holder2.haveAddedButton.setVisibility(View.GONE);
                holder2.requestButton.setVisibility(View.GONE);
                holder2.requestAddText.setVisibility(View.GONE);
                // The listener receives the invite button, whose tag is the User to invite.
                holder2.invitationButton.setTag(u);
                holder2.invitationButton.setOnClickListener(inviteClickListener);
                break;
            case TYPE_HASADD_CONTENT:
                holder3.newUserPhoneText.setText(u.getPhoneNumber());
                holder3.newUserNameText.setText(String.format(newUserNameFormat, u.getDisplayName(), u.getPhoneName()));
                holder3.invitationButton.setVisibility(View.GONE);
                holder3.haveAddedButton.setVisibility(View.VISIBLE);
                holder3.requestButton.setVisibility(View.GONE);
                // The whole phone_content area, not a button, carries the User for
                // openChatClickListener.
                holder3.phoneContent.setTag(u);
                holder3.requestAddText.setVisibility(View.GONE);
                holder3.phoneContent.setOnClickListener(openChatClickListener);
                break;
            case TYPE_NOADD_CONTENT:
                holder1.newUserPhoneText.setText(u.getPhoneNumber());
                holder1.newUserNameText.setText(String.format(newUserNameFormat, u.getDisplayName(), u.getPhoneName()));
                holder1.haveAddedButton.setVisibility(View.GONE);
                holder1.invitationButton.setVisibility(View.GONE);
                holder1.requestButton.setVisibility(View.VISIBLE);
                // addFriendClickListener is attached to the request button of registered users
                // who have not been added yet.
                holder1.requestButton.setTag(u);
                holder1.requestAddText.setVisibility(View.GONE);
                holder1.requestButton.setOnClickListener(addFriendClickListener);
                break;
            case TYPE_HAS_ADD_REQUEST_CONTENT:
                // Only the request_add text is visible, and no listener is set for this kind.
                holder4.newUserPhoneText.setText(u.getPhoneNumber());
                holder4.newUserNameText.setText(String.format(newUserNameFormat, u.getDisplayName(), u.getPhoneName()));
                holder4.haveAddedButton.setVisibility(View.GONE);
                holder4.invitationButton.setVisibility(View.GONE);
                holder4.requestButton.setVisibility(View.GONE);
                holder4.requestAddText.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        return convertView;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        // Scans every row in order, comparing the upper-cased first sort letter with section as a
        // char code. Returns the first match, or -1 when nothing matches. Users with null sort
        // letters are skipped, but an empty string throws at charAt(0).
        for (int i = 0; i < getCount(); i++) {
            String sortStr = contacts.get(i).getSortLetters();
            if (sortStr != null) {
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section is the char code of the upper-cased first sort letter, for example "B" gives 66. It
        // needs non-null, non-empty sort letters.
        return contacts.get(position).getSortLetters().toUpperCase().charAt(0);
    }

    /**
     * Holds the single title view of a header row.
     */
    class TitleViewHolder {
        public TextView title;
    }

    /**
     * Child views of one add_contact_item row. phoneContent is filled only for
     * TYPE_HASADD_CONTENT.
     */
    class ContactViewHolder {
        /**
         * @Fields catalog : 主要用于显示字母的类
         */
        public TextView catalog;
        public TextView newUserNameText;
        public TextView newUserPhoneText;
        public Button invitationButton;
        public Button haveAddedButton;
        public Button requestButton;
        public LinearLayout phoneContent;
        public TextView requestAddText;
    }
}
