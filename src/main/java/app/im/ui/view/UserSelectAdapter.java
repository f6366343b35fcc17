/*
 * Shows a selectable list of user names in a RecyclerView, each row with the user's display name,
 * avatar and a selection mark. Selection lives in the boolean array handed to the constructor,
 * indexed in step with the name list and changed in place, so the caller sees the same flags. Row
 * clicks go to the listener given by setClickListener, with the row position stored as the view's
 * tag; handleItemClick flips a flag and redraws that row.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.UserManager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UserSelectAdapter extends RecyclerView.Adapter{

	private final static int TYPE_SELECTED_USER=1;
	private List<String> nameList;
	private boolean selectedFlags[];
	private LayoutInflater inflater;
	private Context context;
	
	private View.OnClickListener clickListener;
	

	public UserSelectAdapter(Context cxt, ArrayList<String> nameList,
			boolean[] selectedFlags) {
		this.context = cxt;
		this.nameList = nameList;
		this.selectedFlags = selectedFlags;
		this.inflater=LayoutInflater.from(cxt);
	}

	@Override
	public int getItemViewType(int position) {
		// Positions inside the name list report type 1, others 2; both types are built with the
		// same layout in onCreateViewHolder.
		return position<nameList.size()? TYPE_SELECTED_USER:2;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		return new UserViewHolder(inflater.inflate(R.layout.simple_user_item,null));
	}
	

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		UserViewHolder userViewHolder=(UserViewHolder)holder;
		String username=nameList.get(position);
		// A name with no known user shows an empty label, while the avatar is still requested by
		// name.
		User user=UserManager.getInstance().getUserInfoByName(username);
		if (user!=null){
			userViewHolder.nameView.setText(user.getDisplayName());
		}else{
			userViewHolder.nameView.setText("");
		}
		AvatarManager.getInstance().displayUserAvatar(username, userViewHolder.avatarView);
		if (isSelected(position)){
			userViewHolder.selectView.setImageResource(R.drawable.ic_select_selected);
		}else{
			userViewHolder.selectView.setImageResource(R.drawable.ic_select_unselect);
		}
		userViewHolder.selectView.setVisibility(View.VISIBLE);
		// The tag carries the position so one shared listener can tell rows apart.
		userViewHolder.itemView.setTag(position);
		userViewHolder.itemView.setOnClickListener(clickListener);
	}
	
	private boolean isSelected(int position){
		// A missing array or a position past its end counts as unselected.
		return selectedFlags!=null && selectedFlags.length>position ? selectedFlags[position] : false;
	}

	public void setClickListener(View.OnClickListener clickListener){
		this.clickListener=clickListener;
	}
	
	public void handleItemClick(int position) {
		// The current account's own name cannot be toggled; for any other row the flag flips when
		// the array reaches that position, and the row is redrawn even if no flag changed.
		if (nameList==null || nameList.size()<=position || 
				!nameList.get(position).equals(AppConfigManager.getInstance().getUsername())){
			if (selectedFlags!=null && selectedFlags.length>position){
				selectedFlags[position]=!selectedFlags[position];
			}
			this.notifyItemChanged(position);
		}
	}
	
	@Override
	public int getItemCount() {
		return nameList==null ? 0 : nameList.size();
	}
	
	/**
	 * 取得被选中的用户
	 */
	public ArrayList<String> getSelectedNameList() {
		ArrayList<String> selectedList = new ArrayList<String>();
		if (selectedFlags != null) {
			// Flag i picks the name at index i, so results follow list order.
			for (int i = 0, n = selectedFlags.length; i < n; i++) {
				if (selectedFlags[i]) {
					selectedList.add(nameList.get(i));
				}
			}
		}
		return selectedList;
	}
	
	/**
	 * 取得被选中的用户个数
	 */
	public int getSelectedCount() {
		int count = 0;
		if (selectedFlags == null) {
			return count;
		}
		for (int i = 0, n = selectedFlags.length; i < n; i++) {
			if (selectedFlags[i]) {
				count++;
			}
		}
		return count;
	}

	public static class UserViewHolder extends RecyclerView.ViewHolder{
		TextView nameView;
		ImageView avatarView;
		ImageView selectView;
		View itemView;
		
		public UserViewHolder(View itemView){
			super(itemView);
			nameView=(TextView)itemView.findViewById(R.id.tv_nick);
			avatarView=(ImageView)itemView.findViewById(R.id.iv_avatar);
			selectView=(ImageView)itemView.findViewById(R.id.iv_select);
			this.itemView=itemView;
		}
	}
}
