/*
 * Shows an organization tree as one flat RecyclerView list in which each row is a User, an
 * Organization or a LoadStatusItem, and each org's subtree rows follow it. The row type is chosen
 * by the item's class, and indentation comes from the tree level. Callers expand a node by
 * inserting rows with insertData at a position found with getOrgPosition. closeOrgNode removes a
 * node's descendants recursively. updateLoadStatus places a status row after an org's whole
 * subtree, which it measures with getOrgNodeChildCount. The list passed to the constructor is kept
 * by reference, so the caller and the adapter share it.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.LoadStatusItem;
import app.im.module.Organization;
import app.im.module.User;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.EnterpriseManager;
import app.utils.ConvertUtils;
import app.utils.Logger;

import util.EmptyStrings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AddressOrgAdapter extends RecyclerView.Adapter<AddressOrgAdapter.OrgViewHolder>
{
	/**
	 * Pixel width of one tree level, converted from 23dp once when the class loads.
	 */
	public static final int indentWidth = ConvertUtils.dip2px(23);

	private Context context;

	private LayoutInflater inflater;

	@SuppressWarnings("FieldCanBeLocal") private String tag = "AddressOrgAdapter";

	private View.OnClickListener clickListener;

	//true: display name with org and group; false: display name without them.
	boolean fullNameMode = true;

	/**
	 * Bit flags accumulated by setMode. When bit 1 is set, user rows and status rows get no
	 * level-based left padding; org rows are indented either way.
	 */
	int mode = 0;
	/**
	 * Mixed rows in display order. Their order matters because the subtree scans below walk
	 * forward from an org's position.
	 */
	List<Object> items;

	public AddressOrgAdapter(Context context, List<Object> items, boolean fullNameMode)
	{
		super();
		this.items = items;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fullNameMode = fullNameMode;
	}

	/**
	 * @param mode
	 * flags added to {@link #mode}
	 */
	public void setMode(int mode)
	{
		// Flags are OR-ed in, so bits only accumulate: passing 0 changes nothing, and no method
		// here clears a bit.
		this.mode |= mode;
	}

	public void setOnClickListener(View.OnClickListener clickListener)
	{
		this.clickListener = clickListener;

	}

	@Override public int getItemViewType(int position)
	{
		Object obj = items.get(position);
		// Returns 0 for a user and 1 for an organization. Anything else gets 2, and
		// onBindViewHolder casts every type-2 row to LoadStatusItem.
		return obj instanceof User ? 0 : (obj instanceof Organization ? 1 : 2);
	}

	@Override
	public OrgViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		if (viewType == 1)
		{
			View v = inflater.inflate(R.layout.select_org_item, parent, false);
			return new OrgNodeViewHolder(v, viewType);
		}
		else if (viewType == 0)
		{
			View v = inflater.inflate(R.layout.contact_expand_item, parent, false);
			return new ContactViewHolder(v, viewType);
		}
		else//loading status view
		{
			View v = inflater.inflate(R.layout.address_load_status, parent, false);
			return new StatusViewHolder(v, viewType);
		}

	}

	@SuppressWarnings("deprecation")
	@Override public void onBindViewHolder(OrgViewHolder holder, int position)
	{
		Object obj = items.get(position);
		if (holder.viewType == 0)
		{
			ContactViewHolder holder_c = (ContactViewHolder) holder;
			User user = (User) obj;
			String remarkName = EmptyStrings.getEmptyString();
			// The friend suffix is appended only when the user's name is a key among the contacts.
			if (UserManager.getInstance().contactersContainsKey(user.getName()))
			{
				remarkName = context.getString(R.string.friend_flag);
			}

			if (fullNameMode)
			{
				holder_c.nameText.setText(user.getDisplayName() + remarkName);
			}
			else
				holder_c.nameText.setText(user.getDisplayNameWithoutOrgAndGroup() + remarkName);

			holder_c.nameText.setTag(user);
			AvatarManager.getInstance().displayUserAvatar(user, holder_c.avatarImage, holder_c.nameText);

			holder_c.securityImage.setVisibility(View.GONE);

			//duty or org
			String remark = user.getDutyOrgDisplayName(true);
			if (TextUtils.isEmpty(remark))
			{
				holder_c.remarkText.setVisibility(View.GONE);
			}
			else
			{
				holder_c.remarkText.setText(remark);
				holder_c.remarkText.setVisibility(View.VISIBLE);
			}

			// The department id is turned into a String by concatenation to look up the org. A
			// user sits one level deeper than its org: at org level 2, padding is 3 * indentWidth.
			// The padding is always set, to 0 when the org is unknown or mode bit 1 is on, so a
			// recycled view never keeps an old indent.
			Organization org = EnterpriseManager.getInstance().getOrganizationById(user.getmDepartment() + EmptyStrings.getEmptyString());
			int p = 0;
			if (org != null && (mode & 1) == 0)
			{
				p = (org.getLevel() + 1) * indentWidth;
			}
			holder_c.itemView.setPadding(p, 0, 0, 0);

			holder_c.itemView.setOnClickListener(clickListener);

			holder_c.groupNumberText.setVisibility(View.GONE);
		}
		else if (holder.viewType == 1)
		{
			final OrgNodeViewHolder holder_n = (OrgNodeViewHolder) holder;
			Organization org = (Organization) obj;

			// A null or empty org name falls back to the "not set" label.
			if (!TextUtils.isEmpty(org.name))
			{
				holder_n.nameText.setText(org.name);
			}
			else
				holder_n.nameText.setText(context.getString(R.string.org_un_set));

			holder_n.countText.setText(context.getString(R.string.number, org.count));

			Drawable drawable = null;
			// The arrow shows the expanded state; API 21 and later use the theme-aware getDrawable
			// overload.
			if (org.isExpanded())
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					drawable = context.getResources().getDrawable(R.drawable.arrow_down, null);
				}
				else
					drawable = context.getResources().getDrawable(R.drawable.arrow_down);
			}
			else
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					drawable = context.getResources().getDrawable(R.drawable.arrow_right, null);
				}
				else
					drawable = context.getResources().getDrawable(R.drawable.arrow_right);
			}
			// setCompoundDrawables draws using the drawable's bounds, so the bounds must be set
			// first or the arrow would not show at its size.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			holder_n.countText.setCompoundDrawables(null, null, drawable, null);

			// Org rows are indented by level alone, so a level-1 sub-org lines up with the users
			// of its level-0 parent, which are padded (0 + 1) * indentWidth.
			holder_n.itemView.setPadding(org.getLevel() * indentWidth, 0, 0, 0);

			holder_n.nameText.setTag(org);
			holder_n.itemView.setOnClickListener(clickListener);
		}
		else
		{
			//加载状态条
			LoadStatusItem status = (LoadStatusItem) obj;
			StatusViewHolder holder_s = (StatusViewHolder) holder;

			// 0 asks the user to click to load, 2 means complete, and any other value shows
			// "loading".
			int s = status.getStatus();
			if (s == 0)
			{

				holder_s.statusText.setText(R.string.load_after_click);
			}
			else if (s == 2)
			{
				holder_s.statusText.setText(R.string.load_complete);
			}
			else
			{
				holder_s.statusText.setText(R.string.loading);
			}

			// Status rows at level 0, or any status row while mode bit 1 is set, get zero padding;
			// other rows are indented one level past their level.
			if ((mode & 1) == 0 && status.getLevel() > 0)
			{
				holder_s.itemView.setPadding((status.getLevel() + 1) * indentWidth, 0, 0, 0);
			}

			else
			{
				holder_s.itemView.setPadding(0, 0, 0, 0);
			}
			// The click listener goes on the row while the status object is attached to the text
			// view's tag.
			holder_s.itemView.setOnClickListener(clickListener);
			holder_s.statusText.setTag(status);
		}
	}

	@Override public int getItemCount()
	{
		if (null == items)
		{
			return 0;
		}
		return items.size();
	}

	public void remove(int position)
	{
		// An out-of-range position is ignored silently, with no notification.
		if (position < 0 || position >= getItemCount())
		{
			return;
		}

		items.remove(position);
		notifyItemRemoved(position);
	}

	//关闭节点(1.关闭组织并清空组织下所有账号;2.关闭子组织并递归调用此方法)
	public void closeOrgNode(String org)
	{

		// Removes every sub-org whose parent id equals org, every user whose department equals
		// org, and every status row with that id, wherever these rows sit in the list; the org's
		// own row stays. Iterator.remove is used so the list can shrink during the walk.
		if (items == null || org == null)
		{
			return;
		}
		Iterator<Object> itemsIterator = items.iterator();
		ArrayList<String> child = null;
		while (itemsIterator.hasNext())
		{
			Object obj = itemsIterator.next();
			if (obj instanceof Organization)
			{
				Organization temp = (Organization) obj;
				if (temp.getmParentId().equals(org))
				{
					itemsIterator.remove();
					if (null == child)
					{
						child = new ArrayList<String>();
					}
					child.add(temp.getmId());
				}
			}
			else if (obj instanceof User)
			{
				User user = (User) obj;
				String orgId = user.getmDepartment() + EmptyStrings.getEmptyString();
				if (orgId.equals(org))
				{
					itemsIterator.remove();
				}

			}
			else if (obj instanceof LoadStatusItem)
			{
				LoadStatusItem item = (LoadStatusItem) obj;
				if (item.getId().equals(org))
				{
					itemsIterator.remove();
				}
			}
		}
		// The removed sub-orgs are closed only after the walk ends, so each recursive call scans
		// the list again. notifyDataSetChanged then fires at every recursion level.
		if (child != null)
		{
			for (String s : child)
			{
				closeOrgNode(s);
			}
		}

		notifyDataSetChanged();

	}

	//往指定位置插入数据
	public void insertData(List<Object> data, int p)
	{
		// A position of -1, as returned by getOrgPosition for a missing org, is rejected. A null
		// data list is ignored.
		if (data == null || p == -1)
		{
			return;
		}
		if (items == null)
		{
			// With no list yet, the incoming list is adopted by reference and p is not checked.
			items = data;
			notifyItemRangeInserted(p, data.size());
			return;
		}

		// p equal to the size is allowed and appends; a larger p is only logged, and the data is
		// dropped.
		if (items.size() < p)
		{
			Logger.w(tag, "insert p is illegal:" + p + "," + items.size());
		}
		else
		{
			items.addAll(p, data);
			notifyItemRangeInserted(p, data.size());
		}
	}

	//加载状态条
	public void updateLoadStatus(LoadStatusItem l, Organization o)
	{
		if (l == null)
		{
			return;
		}
		// A status row's id is the id of the org it belongs to.
		String parent = l.getId();

		// The status row is found by equals; if it is already present, only that row is redrawn.
		int pos = items.indexOf(l);
		if (pos == -1)
		{
			// Status rows with id "0" belong to the root and go at the end. Others go just after
			// the row of o, advanced by getOrgNodeChildCount.
			if ("0".equals(parent))
			{
				items.add(l);
				notifyItemInserted(items.size() - 1);
			}
			else
			{

				// If o is not found, getOrgPosition gives -1, so p starts at 0. Example: o at
				// position 3 with 4 subtree rows gives p = 4, then 4 + 4 = 8, so the status row
				// goes right after the subtree.
				int p = getOrgPosition(o) + 1;
				p += getOrgNodeChildCount(p, o);
				items.add(p, l);
				notifyItemInserted(p);
			}

		}
		else
		{
			notifyItemChanged(pos);
		}

	}

	//查看组织下的成员链(包括子组织的成员与部门,递归获取即可)
	public int getOrgNodeChildCount(int p, Organization o)
	{
		// Counts the rows of o's subtree starting at p: users of o, status rows of o, and each
		// child org plus its own subtree. The scan stops at a user of o's parent, at an org that
		// shares o's parent, or at a status row of another org, and passes over other rows. The
		// pair (0, null) returns the whole list size; any other call needs a non-null o.
		int count = 0;
		if (p == 0 && o == null)
		{
			return items.size();
		}
		boolean needStop = false;
		while (p < items.size())
		{
			Object obj = items.get(p);
			if (obj instanceof User)
			{
				User user = (User) obj;
				String userOrg = user.getmDepartment() + EmptyStrings.getEmptyString();
				if (userOrg.equals(o.id))
				{
					count++;
				}
				else if (userOrg.equals(o.parentId))
				{
					needStop = true;
				}

			}
			else if (obj instanceof Organization)
			{
				Organization org = (Organization) obj;
				String orgParent = org.getmParentId();
				if (orgParent.equals(o.id))
				{
					// The nested count starts just after the child org, and the extra 1 counts the
					// child org's own row.
					int c = getOrgNodeChildCount(p + 1, org);
					if (c > 0)
					{
						count += c;
					}
					count++;
				}
				else if (orgParent.equals(o.getmParentId()))
				{
					needStop = true;
				}
			}
			else if (obj instanceof LoadStatusItem)
			{
				LoadStatusItem statusItem = (LoadStatusItem) obj;
				if (statusItem.getId().equals(o.getmId()))
				{
					count++;
				}
				else
				{
					needStop = true;
				}
			}
			if (needStop)
			{
				break;
			}


			p++;
		}
		return count;
	}

	//直接下级成员数量
	public int getOrgNodeDirectChildCount(int p, Organization o)
	{
		// Walks the same way but counts only o's users, orgs whose parent is o, and o's status
		// rows. It returns on a user of o's parent or a sibling org; status rows of other orgs are
		// skipped rather than ending the scan.
		int count = 0;
		if (p == 0 && o == null)
		{
			return items.size();
		}
		while (p < items.size())
		{
			Object obj = items.get(p);
			if (obj instanceof User)
			{
				User user = (User) obj;
				String userOrg = user.getmDepartment() + EmptyStrings.getEmptyString();
				if (userOrg.equals(o.id))
				{
					count++;
				}
				else if (userOrg.equals(o.parentId))
				{
					return count;
				}

			}
			else if (obj instanceof Organization)
			{
				Organization org = (Organization) obj;
				String orgParent = org.getmParentId();
				if (orgParent.equals(o.id))
				{
					count++;
				} else if (orgParent.equals(o.getmParentId()))
				{
					return count;
				}
			}
			else if (obj instanceof LoadStatusItem)
			{
				LoadStatusItem statusItem = (LoadStatusItem) obj;
				if (statusItem.getId().equals(o.getmId()))
				{
					count++;
				}
			}
			p++;
		}
		return count;
	}

	public Object getObject(int position)
	{
		if (position < 0 || position >= getItemCount())
		{
			return null;
		}

		return items.get(position);
	}

	//position of the org, found by equality or else by its id; -1 if absent
	public int getOrgPosition(Organization o)
	{
		// Tries equals first and falls back to comparing ids, so a different Organization instance
		// with the same id is still found. The fallback needs a non-null o.
		int index = items.indexOf(o);
		if (index == -1)
		{
			Iterator<Object> it = items.iterator();
			while (it.hasNext())
			{
				Object obj = it.next();
				if (obj instanceof Organization)
				{
					Organization temp = (Organization) obj;
					if (temp.getmId().equals(o.getmId()))
					{
						// Returns the position of the first element equal to the matching org.
						index = items.indexOf(obj);
						break;
					}
				}
			}
		}
		return index;
	}

	public abstract static class OrgViewHolder extends RecyclerView.ViewHolder
	{
		/**
		 * Set from getItemViewType at creation, so onBindViewHolder knows which subclass to cast
		 * to.
		 */
		int viewType;

		public OrgViewHolder(View itemView, int type)
		{
			super(itemView);

			this.viewType = type;
		}

	}

	public static class OrgNodeViewHolder extends OrgViewHolder
	{

		View itemView;

		TextView nameText;
		TextView countText;

		public OrgNodeViewHolder(View itemView, int type)
		{
			super(itemView, type);

			this.itemView = itemView;
			nameText = (TextView) itemView.findViewById(R.id.name);
			countText = (TextView) itemView.findViewById(R.id.count);

		}
	}

	public static class ContactViewHolder extends OrgViewHolder
	{

		View itemView;
		TextView nameText;
		ImageView dividerImage;
		TextView remarkText;
		ImageView avatarImage;
		ImageView securityImage;
		TextView groupNumberText;

		public ContactViewHolder(View itemView, int type)
		{
			super(itemView, type);
			this.itemView = itemView;

			nameText = (TextView) itemView.findViewById(R.id.contact_name_txt);
			dividerImage = (ImageView) itemView.findViewById(R.id.alphabetic_divide_img);
			remarkText = (TextView) itemView.findViewById(R.id.contact_remark_txt);
			avatarImage = (ImageView) itemView.findViewById(R.id.contact_head_img);
			securityImage = (ImageView) itemView.findViewById(R.id.security_img);
			groupNumberText = (TextView) itemView.findViewById(R.id.group_user_number);

		}
	}

	public static class StatusViewHolder extends OrgViewHolder
	{

		View itemView;
		TextView statusText;

		public StatusViewHolder(View itemView, int type)
		{
			super(itemView, type);
			this.itemView = itemView;

			statusText = (TextView) itemView.findViewById(R.id.tv_status);
		}
	}
}
