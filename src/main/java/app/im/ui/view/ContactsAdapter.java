/*
 * Backs an alphabetically indexed contact list whose items are User or GroupUser objects. viewType
 * picks one of two modes: 1 for a plain list with click and long-click handlers, 2 for a picker
 * row with a selection mark. getView turns each item into a name, avatar, key-binding badge and
 * remark. It then calls getSectionForPosition and getPositionForSection so the letter header shows
 * only on the first row of each section. Selection state is read from and written to UserManager,
 * and forbiddenNames marks users that cannot be picked. With splitGroupOwnerAndManager on, owners
 * and managers get their own headers ahead of the lettered sections.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.GroupUser;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.AvatarManager;
import app.utils.AKeyChatUtils;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ContactsAdapter extends BaseAdapter {

    /**
     * Holds User or GroupUser entries; refreshList swaps in a new list rather than editing this
     * one.
     */
    private List<Object> items;
    private final View.OnLongClickListener itemLongClickListener;
    /**
     * Names compared against User.getName() in isForbidden; null means nothing is forbidden.
     */
    private List<String> forbiddenNames;
    private LayoutInflater inflater;
    /**
     * 1 selects the plain branch of getView and 2 the selectable one.
     */
    private int viewType;
    private View.OnClickListener onClickListener = null;
    /**
     * Set through setmGroupMemberLongClickListener. When both long-click listeners are present
     * this one wins, because getView applies it second.
     */
    private View.OnLongClickListener groupMemberLongClickListener;
    /**
     * Turns on the -2 and -1 owner and manager sections; getView then expects the owner at
     * position 0 and managers from position 1.
     */
    private boolean splitGroupOwnerAndManager = false;
    private Context context;
    /**
     * Working copies of the row being bound, written by getView and read again further down the
     * same call. They are instance fields, so their values carry over from one call to the next.
     */
    private GroupUser groupUser;
    private User user;

    /**
     * itemLongClickListener and forbiddenNames may be null. viewType is fixed for the adapter's
     * lifetime, since nothing else assigns it.
     */
    public ContactsAdapter(Context context, List<Object> items, int viewType, View.OnLongClickListener itemLongClickListener, List<String> forbiddenNames) {

        this.items = items;
        this.itemLongClickListener = itemLongClickListener;
        this.inflater = LayoutInflater.from(context);
        this.viewType = viewType;
        this.forbiddenNames = forbiddenNames;
        this.context = context;
    }

    /**
     * Looks up the item first, so position must lie within 0..getCount()-1.
     */
    public void updateSelection(int position, boolean isChecked) {
        updateSelection(getItem(position), isChecked);
    }

    /**
     * Selection state lives in UserManager, not in this adapter, so it is shared with anything
     * else that reads it. The list redraws after every change.
     */
    public void updateSelection(Object o, boolean isChecked) {
        if (isChecked) {
            UserManager.getInstance().addSelectedUserIntoList(o);
        } else {
            UserManager.getInstance().removeSelectedUser(o);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Replaces the backing list reference and redraws; the passed list is used directly, not
     * copied.
     */
    public void refreshList(List<Object> list) {
        items = list;
        if (viewType == 2) {
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id follows the row slot, not the contact, when the list
        // changes.
        return position;
    }

    /**
     * Maps the binding ID to a badge by substring. It tests bt, tf, sw, then usb or '@' in that
     * order, and the first match wins: an ID containing both 'akey.tf' and '@' gets the tf badge.
     * It returns 0 when nothing matches or user is null, and getView hides the badge for 0.
     */
    private int getSecurityIconRes(User user) {
        //如果有绑定id ，就要看当前key的状态， 如果为绿键 ，则显隐状态绿识，反之灰识。
        int resId = 0;
        if (user == null) {
            Logger.w("ContactsAdapter", "user is null");
        } else {
            // Read once per call, so each badge shows the key state at bind time; a later change
            // appears only after a redraw.
            boolean keyInsert = AKeyManager.isSecurity();
            if (user.getBindingID() != null && user.getBindingID().contains("akey.bt")) {
                resId = keyInsert ? R.drawable.bkey_normal : R.drawable.bkey_gray;
            } else if (user.getBindingID() != null && user.getBindingID().contains("akey.tf")) {
                resId = keyInsert ? R.drawable.tkey_normal : R.drawable.tkey_gray;
            } else if (user.getBindingID() != null && user.getBindingID().contains("akey.sw")) {
                resId = keyInsert ? R.drawable.ic_solid_s_shield : R.drawable.skey_gray;
            } else if (user.getBindingID() != null && (user.getBindingID().contains("akey.usb") || user.getBindingID().contains("@"))) {
                resId = keyInsert ? R.drawable.ukey_normal : R.drawable.ukey_gray;
            }
        }
        return resId;
    }

    /**
     * Shared across mode-1 binds and reassigned in both branches below, so the row returned is the
     * one set during this call.
     */
    View convertView = null;

    ContactViewHolder holder = null;

    /**
     * The item being bound, kept so the header code later in getView can tell User from GroupUser.
     */
    private Object currentItem = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        currentItem = getItem(position);

        // Mode 1, plain contact row. A null convertView means inflate and cache the child views in
        // a ContactViewHolder; otherwise the holder comes from the tag.
        if (viewType == 1) {
            if (convertView == null) {
                this.convertView = inflater.inflate(R.layout.contact_item, null);
                holder = new ContactViewHolder();
                holder.nameText = (TextView) this.convertView.findViewById(R.id.contact_name_txt);
                holder.letterText = (TextView) this.convertView.findViewById(R.id.alphabetic_txt);
                holder.topBlankText = (TextView) this.convertView.findViewById(R.id.top_blank_txt);
                holder.divideImage = (ImageView) this.convertView.findViewById(R.id.alphabetic_divide_img);
                holder.remarkText = (TextView) this.convertView.findViewById(R.id.contact_remark_txt);
                holder.headImage = (ImageView) this.convertView.findViewById(R.id.contact_head_img);
                holder.securityImage = (ImageView) this.convertView.findViewById(R.id.security_img);
                this.convertView.setTag(holder);
            } else {
                this.convertView = convertView;
                holder = (ContactViewHolder) this.convertView.getTag();
            }

            // Both listeners can land on the same view; the second setOnLongClickListener replaces
            // the first, so the group-member listener takes priority.
            if (this.itemLongClickListener != null) {
                this.convertView.setOnLongClickListener(this.itemLongClickListener);
            }
            if (this.groupMemberLongClickListener != null) {
                this.convertView.setOnLongClickListener(this.groupMemberLongClickListener);
            }

            if (currentItem instanceof User) {
                user = (User) currentItem;
                // For the assistant account the display name is used without the getName fallback
                // that other users get.
                if (AKeyChatUtils.isAKeyAssistant(user.getJID())) {
                    holder.nameText.setText(user.getDisplayName());
                } else if (user.getDisplayName() != null) {
                    holder.nameText.setText(user.getDisplayName());
                } else {
                    holder.nameText.setText(user.getName());
                }
                holder.nameText.setTag(user);
            } else if (currentItem instanceof GroupUser) {
                groupUser = (GroupUser) currentItem;
                user = groupUser.getUser();
                holder.nameText.setText(groupUser.getDisplayName());
                // A GroupUser is stored under a keyed tag rather than the plain tag, so readers
                // must use the same key to get it back.
                holder.nameText.setTag("aim_user".hashCode(), groupUser);
            }

            // Both item types reach here with user set; for a GroupUser it is the wrapped User.
            AvatarManager.getInstance().displayUserAvatar(user, holder.headImage, holder.nameText);

            // The badge shows only when there is a binding ID and getSecurityIconRes recognises
            // it; otherwise it is GONE.
            if (user.getBindingID() != null && user.getBindingID().length() > 0) {
                int resId = getSecurityIconRes(user);
                if (resId != 0) {
                    holder.securityImage.setImageResource(resId);
                    holder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    holder.securityImage.setVisibility(View.GONE);
                }
            } else {
                holder.securityImage.setVisibility(View.GONE);
            }

            // A remark that is null or only whitespace hides the remark line and shows
            // topBlankText instead, so exactly one of the two is visible.
            if (user.getRemark() == null || user.getRemark().trim().length() == 0) {
                holder.remarkText.setVisibility(View.GONE);
                holder.topBlankText.setVisibility(View.VISIBLE);
            } else {
                holder.remarkText.setText(user.getRemark());
                holder.remarkText.setVisibility(View.VISIBLE);
                holder.topBlankText.setVisibility(View.GONE);
            }

            // A header shows when this row is the first of its section. Example: sort letters a,
            // b, b give position 2 the section 66 ('B'), whose first position is 1, so row 2 gets
            // no header.
            if (!splitGroupOwnerAndManager) {
                int section = getSectionForPosition(position);
                if (position == getPositionForSection(section)) {
                    holder.letterText.setVisibility(View.VISIBLE);
                    if (currentItem instanceof User) {
                        holder.letterText.setText(user.getSortLetters());
                    } else if (currentItem instanceof GroupUser) {
                        holder.letterText.setText(groupUser.getSortLetters());
                    }
                    holder.divideImage.setVisibility(View.VISIBLE);
                } else {
                    holder.letterText.setVisibility(View.GONE);
                    holder.divideImage.setVisibility(View.GONE);
                }
            } else {
                // In split mode owners return -2 and managers -1. The owner header appears only at
                // position 0 and the manager header only at position 1, so the list is expected to
                // hold the owner first, followed by the managers.
                int section = this.getSectionForPosition(position);
                if (section == -1) {
                    //在群成员详情中，群主和群管理员应该分开，都排在前面展示
                    if (position == 1) {
                        holder.letterText.setVisibility(View.VISIBLE);
                        holder.letterText.setText(StringUtils2.getStrByResId(R.string.group_manager));
                        holder.divideImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.letterText.setVisibility(View.GONE);
                        holder.divideImage.setVisibility(View.GONE);
                    }
                } else if (section == -2) {
                    if (position == 0) {
                        holder.letterText.setVisibility(View.VISIBLE);
                        holder.letterText.setText(StringUtils2.getStrByResId(R.string.group_owner));
                        holder.divideImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.letterText.setVisibility(View.GONE);
                        holder.divideImage.setVisibility(View.GONE);
                    }

                } else {
                    // Ordinary members use letter sections. getPositionForSection skips owners and
                    // managers here, so the first lettered member gets the header even if an owner
                    // shares its letter.
                    if (position == this.getPositionForSection(section)) {
                        holder.letterText.setVisibility(View.VISIBLE);
                        if (currentItem instanceof User) {
                            holder.letterText.setText(user.getSortLetters());
                        } else if (currentItem instanceof GroupUser) {
                            holder.letterText.setText(groupUser.getSortLetters());
                        }
                        holder.divideImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.letterText.setVisibility(View.GONE);
                        holder.divideImage.setVisibility(View.GONE);
                    }
                }
            }

            if (onClickListener != null) {
                this.convertView.setOnClickListener(onClickListener);
            }

            return this.convertView;
        } else if (viewType == 2) {
            SelectableViewHolder selectableHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contact_item, null);
                selectableHolder = new SelectableViewHolder();
                selectableHolder.nameText = (TextView) convertView.findViewById(R.id.contact_name_txt);
                selectableHolder.letterText = (TextView) convertView.findViewById(R.id.alphabetic_txt);
                selectableHolder.divideImage = (ImageView) convertView.findViewById(R.id.alphabetic_divide_img);
                selectableHolder.topBlankText = (TextView) convertView.findViewById(R.id.top_blank_txt);
                selectableHolder.remarkText = (TextView) convertView.findViewById(R.id.contact_remark_txt);
                selectableHolder.headImage = (ImageView) convertView.findViewById(R.id.contact_head_img);
                selectableHolder.securityImage = (ImageView) convertView.findViewById(R.id.security_img);
                selectableHolder.selectImage = (ImageView) convertView.findViewById(R.id.is_select_img);
                convertView.setTag(selectableHolder);

            } else {
                selectableHolder = (SelectableViewHolder) convertView.getTag();
            }
            if (this.groupMemberLongClickListener != null) {
                convertView.setOnLongClickListener(this.groupMemberLongClickListener);
            }

            if (currentItem instanceof User) {
                user = (User) currentItem;
                // Here the assistant account shows its nick name, while mode 1 uses the display
                // name.
                if (AKeyChatUtils.isAKeyAssistant(user.getJID())) {
                    selectableHolder.nameText.setText(user.getNickName());
                } else if (user.getDisplayName() != null) {
                    selectableHolder.nameText.setText(user.getDisplayName());
                } else {
                    selectableHolder.nameText.setText(user.getName());
                }
            } else if (currentItem instanceof GroupUser) {
                groupUser = (GroupUser) currentItem;
                user = groupUser.getUser();
                selectableHolder.nameText.setText(groupUser.getDisplayName());
            }
            // Unlike mode 1, both item types put the User in the plain tag.
            selectableHolder.nameText.setTag(user);
            AvatarManager.getInstance().displayUserAvatar(user, selectableHolder.headImage);
            if (user.getBindingID() != null && user.getBindingID().length() > 0) {
                int resId = getSecurityIconRes(user);
                if (resId != 0) {
                    selectableHolder.securityImage.setImageResource(resId);
                    selectableHolder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    selectableHolder.securityImage.setVisibility(View.GONE);
                }
            } else {
                selectableHolder.securityImage.setVisibility(View.GONE);
            }

            if (user.getRemark() == null || user.getRemark().trim().length() == 0) {
                selectableHolder.remarkText.setVisibility(View.GONE);
                selectableHolder.topBlankText.setVisibility(View.VISIBLE);
            } else {
                selectableHolder.remarkText.setText(user.getRemark());
                selectableHolder.remarkText.setVisibility(View.VISIBLE);
                selectableHolder.topBlankText.setVisibility(View.GONE);
            }

            // The forbidden state takes precedence over selection: a forbidden user shows the
            // forbidden mark even if UserManager lists it as selected. For a GroupUser the wrapped
            // user's name is checked. The string tags record which state the image shows, so the
            // state can be read back from the view.
            selectableHolder.selectImage.setVisibility(View.VISIBLE);
            if (isForbidden(user)) {
                selectableHolder.selectImage.setImageResource(R.drawable.ic_select_forbidden);
                selectableHolder.selectImage.setTag("forbidden");
            } else if (isSelected(currentItem)) {
                selectableHolder.selectImage.setTag("ic_select_selected");
                selectableHolder.selectImage.setImageResource(R.drawable.is_u_g_selected);
            } else {
                selectableHolder.selectImage.setTag("ic_select_unselect");
                selectableHolder.selectImage.setImageResource(R.drawable.ic_select_unselect);
            }

            // No owner or manager headers are drawn here. With splitting on, those rows get
            // section -2 or -1, which getPositionForSection never matches, so they show no header.
            int section = getSectionForPosition(position);
            if (position == getPositionForSection(section)) {
                selectableHolder.letterText.setVisibility(View.VISIBLE);
                if (currentItem instanceof User) {
                    selectableHolder.letterText.setText(user.getSortLetters());
                } else if (currentItem instanceof GroupUser) {
                    selectableHolder.letterText.setText(groupUser.getSortLetters());
                }
                selectableHolder.divideImage.setVisibility(View.VISIBLE);
            } else {
                selectableHolder.letterText.setVisibility(View.GONE);
                selectableHolder.divideImage.setVisibility(View.GONE);

            }

            return convertView;
        } else {
            return null;
        }
    }

    /**
     * Selection is looked up in UserManager on every bind rather than stored per row.
     */
    private boolean isSelected(Object o) {
        return UserManager.getInstance().isUserSelected(o);
    }

    /**
     * Affects both section methods and the mode-1 header logic. The setter does not redraw, so
     * call notifyDataSetChanged afterwards for visible rows to change.
     */
    public void setSplitGroupOwnerAndManager(boolean isSplit) {
        this.splitGroupOwnerAndManager = isSplit;
    }

    public void setmGroupMemberLongClickListener(View.OnLongClickListener groupMemberLongClickListener) {
        this.groupMemberLongClickListener = groupMemberLongClickListener;
    }

    /**
     * The section is the char code of the upper-cased first sort letter, so "M" gives 77. With
     * splitting on, owners give -2 and managers give -1. Items of other types give 27. Sort
     * letters must be non-empty, or charAt(0) throws.
     */
    public int getSectionForPosition(int position) {
        Object obj = items.get(position);
        int sectionIndex;

        if (obj instanceof User) {
            sectionIndex = ((User) obj).getSortLetters().toUpperCase().charAt(0);
        } else if (obj instanceof GroupUser) {
            if (splitGroupOwnerAndManager) {
                GroupUser groupUser = (GroupUser) obj;
                if ("group_owner".equals((groupUser.getGroupRole()))) {
                    return -2;
                } else if ("group_manager".equals((groupUser.getGroupRole()))) {
                    return -1;
                } else {
                    sectionIndex = ((GroupUser) obj).getSortLetters().toUpperCase().charAt(0);
                }
            } else {
                sectionIndex = ((GroupUser) obj).getSortLetters().toUpperCase().charAt(0);
            }
        } else {
            sectionIndex = 27;
        }
        return sectionIndex;
    }

    /**
     * A linear scan that returns the first index whose upper-cased first sort letter equals
     * section, or -1 when none does. getView calls it once per row, so binding n rows costs up to
     * O(n²) comparisons. In split mode owners and managers are skipped, so -2 and -1 are never
     * found.
     */
    public int getPositionForSection(int section) {
        String sectionLetter;
        Object obj = null;
        for (int i = 0; i < getCount(); i++) {
            obj = items.get(i);

            if (obj instanceof User) {
                sectionLetter = ((User) obj).getSortLetters();
            } else if (obj instanceof GroupUser) {
                GroupUser groupUserTemp = (GroupUser) obj;
                if (splitGroupOwnerAndManager) {
                    if ("group_owner".equals(groupUserTemp.getGroupRole()) || "group_manager".equals((groupUserTemp).getGroupRole())) {
                        continue;
                    } else {
                        sectionLetter = groupUserTemp.getSortLetters();
                    }
                } else {
                    sectionLetter = ((GroupUser) obj).getSortLetters();
                }
            } else {
                sectionLetter = null;
            }

            // The char is compared with the int section by code, matching getSectionForPosition;
            // sort letters must be non-empty here too.
            char firstChar = sectionLetter.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }

        }
        return -1;
    }


    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Exact, case-sensitive match of getName() against each forbidden name; a null list or null
     * user counts as not forbidden.
     */
    private boolean isForbidden(User user) {
        if (forbiddenNames != null && user != null) {
            for (int i = 0; i < forbiddenNames.size(); i++) {
                if (user.getName().equals(forbiddenNames.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Holder for mode-1 rows, stored in the row tag.
     */
    class ContactViewHolder {
        TextView nameText;
        TextView letterText;
        TextView topBlankText;
        ImageView divideImage;
        TextView remarkText;
        ImageView headImage;
        ImageView securityImage;
    }

    /**
     * Holder for mode-2 rows, which adds selectImage. Mode 2 casts the tag to this type, and that
     * holds because viewType never changes.
     */
    class SelectableViewHolder {
        TextView nameText;
        TextView letterText;
        TextView topBlankText;
        ImageView divideImage;
        TextView remarkText;
        ImageView headImage;
        ImageView securityImage;
        ImageView selectImage;
    }

}
