/*
 * Binds a list of notices to list rows, each showing a sender name, avatar, time, type label, info
 * text and, for pending requests, accept and reject buttons. getView reuses each row's cached
 * child views, fills the name, avatar and time, and then branches on the notice type and status to
 * choose which buttons or status label to show. getNoticeContent then supplies the info text for
 * every row. Click listeners come from the constructors and setters; each view they are attached
 * to carries the Notice as its tag, so a handler can recover the item that was clicked.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.Notice;
import app.im.sdk.manager.AvatarManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class NoticeAdapter extends BaseAdapter {


	private String tag="NoticeAdapter";
	private Context context;
	/**
	 * getCount treats a null list as empty, but getItem and getView index it directly, so they
	 * rely on the list holding the requested position.
	 */
	private List<Notice> notices;
	private LayoutInflater inflater;

	/**
	 * Caches the row's child views so that a recycled row skips findViewById; it is stored on the
	 * row with setTag and read back with getTag.
	 */
	private class NoticeViewHolder {
		public TextView dividerText;
		public TextView typeText;
		public TextView timeText;
		public ImageView avatarImage;
		public TextView nameText;
		public TextView infoText;
		public Button acceptButton;
		public Button rejectButton;
		public TextView addedText;
	}

	/**
	 * 接受好友请求监听器
	 */
	private OnClickListener acceptFriendListener=null;

	/**
	 * 拒绝好友请求监听器
	 */
	private OnClickListener rejectFriendListener =null;

	/**
	 * Attached to the accept button only for "group_request_notify_2" notices whose status is
	 * "wait_handle".
	 */
	private OnClickListener allowJoinGroupListener =null;

	/**
	 * Attached to the reject button under the same condition as allowJoinGroupListener.
	 */
	private OnClickListener rejectJoinGroupListener =null;


	/**
	 * 整个item点击监听器
	 */
	private OnClickListener itemListener = null;

	/**
	 * 整个item长点击监听器
	 */
	private OnLongClickListener itemLongListener =null;

	/**
	 * Sets only the friend-accept listener; the friend-reject listener must be supplied through
	 * setRejectFriendRequest.
	 */
	public NoticeAdapter(Context context, List<Notice> notices, OnClickListener acceptFriendListener){
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.notices = notices;
		this.acceptFriendListener = acceptFriendListener;
	}

	/**
	 * Sets the group join pair; the friend-accept listener stays null, so pending friend rows show
	 * an accept button with no listener attached by this adapter.
	 */
	public NoticeAdapter(Context context, List<Notice> notices, OnClickListener allowJoinGroupListener,OnClickListener rejectJoinGroupListener){
		this.context = context;
		this.notices = notices;
		inflater = LayoutInflater.from(context);
		this.allowJoinGroupListener = allowJoinGroupListener;
		this.rejectJoinGroupListener = rejectJoinGroupListener;
	}

	/**
	 * The whole-row listeners are attached only to "group_request_notify_2" rows in the
	 * "wait_handle" state.
	 */
	public void setmItemListener(OnClickListener itemListener){
		this.itemListener= itemListener;
	}

	public void setmItemLongListener(OnLongClickListener longClickListener){
		this.itemLongListener= longClickListener;
	}

	public void setRejectFriendRequest(OnClickListener rejectFriendListener) {
		this.rejectFriendListener = rejectFriendListener;
	}

	public void setmAllowJoinGroup(OnClickListener allowJoinGroupListener){
		this.allowJoinGroupListener = allowJoinGroupListener;
	}

	public void setmRejectJoinGroup(OnClickListener rejectJoinGroupListener){
		this.rejectJoinGroupListener = rejectJoinGroupListener;
	}



	/**
	 * Replaces the list reference without calling notifyDataSetChanged, so the caller has to
	 * trigger the refresh.
	 */
	public void setNoticeList(List<Notice> notices){
		this.notices = notices;
	}
	@Override
	public int getCount() {
		return notices == null ? 0 : notices.size();
	}

	@Override
	public Object getItem(int position) {
		return notices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so it does not follow a notice when the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		final Notice notice = notices.get(position);
		NoticeViewHolder holder;

		if (view == null) {
			// Inflated without a parent, so the root layout parameters from the XML are not
			// applied.
			view = inflater.inflate(R.layout.my_notice_item, null);
			holder = new NoticeViewHolder();
			holder.dividerText = (TextView) view.findViewById(R.id.notice_item_divide_text_view);
			holder.typeText = (TextView) view.findViewById(R.id.notify_type_txt);
			holder.timeText = (TextView) view.findViewById(R.id.notify_time_txt);
			holder.avatarImage = (ImageView) view.findViewById(R.id.new_user_head_img);
			holder.nameText = (TextView) view.findViewById(R.id.new_user_name_txt);
			holder.infoText = (TextView) view.findViewById(R.id.notify_info_txt);
			holder.acceptButton = (Button) view.findViewById(R.id.accept_btn);
			holder.rejectButton = (Button) view.findViewById(R.id.reject_btn);
			holder.addedText = (TextView) view.findViewById(R.id.added_txt);
			view.setTag(holder);
		}else {
			holder = (NoticeViewHolder) view.getTag();
		}

		// 最顶部的发送名称，使用title显示
		if(notice.getTitle() != null &&
				!notice.getTitle().equals("")){

			// An empty or null title falls back to the known_name string.
			holder.nameText.setText(notice.getTitle());

		}else{

			holder.nameText.setText(context.getString(R.string.known_name));
		}

		// Tagging the name view with the notice lets click handlers on it recover which notice was
		// tapped.
		holder.nameText.setTag(notice);

		holder.dividerText.setBackgroundColor(context.getResources().getColor(R.color.main_bg_dark));


			// Any type containing "group" anywhere selects the group avatar style; a null type
			// selects the single style.
			if(notice.getType() != null && notice.getType().contains("group")){  //群的

				// The avatar key is the part of getWith() before the first "@", e.g. "u1@host"
				// gives "u1"; getWith() must not be null.
				AvatarManager.getInstance().displayAvatar("group",notice.getAvatarUrl(),holder.avatarImage,notice.getWith().split("@")[0]);
			}else { //单聊

				AvatarManager.getInstance().displayAvatar("single",notice.getAvatarUrl(),holder.avatarImage,notice.getWith().split("@")[0]);
			}

			holder.avatarImage.setTag(notice);

			final String type = notice.getType();
			// Keeps everything before the last space, e.g. "a b c" becomes "a b"; a time with no
			// space gives lastIndexOf -1, and substring(0, -1) throws
			// StringIndexOutOfBoundsException.
			holder.timeText.setText(notice.getTime().substring(0,notice.getTime().lastIndexOf(" ")));

		    //好友请求
			if(type == null ||
					type.length()==0
					|| type.equals("add_friend_notify")
					|| type.equals("acc_friend_notify")
					|| type.equals("be_delete_friend_notify")
					|| type.equals("delete_friend_notify")){

				// Reached for a null or empty type and for the four friend types; the status is
				// checked before the type, so a delete notice whose status matches an earlier case
				// is shown by that case.
				holder.typeText.setText(context.getResources().getString(R.string.friend_notify));
				final String status = notice.getStatus();

				// Only a pending request shows both buttons; each button is tagged with the notice
				// so its listener knows which request to handle.
				if("add_request".equals(status)) {//收到好友请求及未处理情况

					holder.acceptButton.setVisibility(View.VISIBLE);
					holder.addedText.setVisibility(View.GONE);
					holder.rejectButton.setVisibility(View.VISIBLE);

					if(acceptFriendListener != null){
						// A focusable child inside a ListView row stops the row from receiving
						// item clicks, so the button is made non-focusable.
						holder.acceptButton.setFocusable(false);
						holder.acceptButton.setTag(notice);
						holder.acceptButton.setOnClickListener(acceptFriendListener);
					}

					if(rejectFriendListener != null) {

						holder.rejectButton.setFocusable(false);
						holder.rejectButton.setTag(notice);
						holder.rejectButton.setOnClickListener(rejectFriendListener);
					}

				}else if("UkVKRUNU".equals(status) || "UkVKRUNUED".equals(status)) {

					// Both literal status values checked here show the rejected label in place of
					// the buttons.
					holder.acceptButton.setVisibility(View.GONE);
					holder.rejectButton.setVisibility(View.GONE);
					holder.addedText.setText(context.getResources().getString(R.string.had_reject));
					holder.addedText.setVisibility(View.VISIBLE);

				}else if("wait_accept".equals(status)){

					// A request sent by this user and not yet answered shows the
					// waiting-for-verification label.
					holder.acceptButton.setVisibility(View.GONE);
					holder.rejectButton.setVisibility(View.GONE);
					holder.addedText.setText(context.getResources().getString(R.string.wait_verification));
					holder.addedText.setVisibility(View.VISIBLE);
				}
				else if("be_delete_friend_notify".equals(notice.getType()) || "delete_friend_notify".equals(notice.getType())){

					// Delete notices with any other status show neither buttons nor a status
					// label.
					holder.addedText.setVisibility(View.GONE);
					holder.acceptButton.setVisibility(View.GONE);
					holder.rejectButton.setVisibility(View.GONE);


				} else { //其余已被同意的

					// Every remaining status, null included, is shown as an added friend.
					holder.acceptButton.setVisibility(View.GONE);
					holder.rejectButton.setVisibility(View.GONE);
					holder.addedText.setText(context.getResources().getString(R.string.add_success));
					holder.addedText.setVisibility(View.VISIBLE);
				}

			} else if("group_request_notify_1".equals(type)){
				//加入请求被动消息

				holder.typeText.setText(context.getResources().getString(R.string.group_notify));
				// Statuses other than the three checked below change no visibility, so the buttons
				// and label keep the state from this view's previous binding.
				String status =  notice.getStatus();


				if ("wait_reply".equals(status)){

					holder.addedText.setText(context.getResources().getString(R.string.wait_verification));
					holder.addedText.setVisibility(View.VISIBLE);
					holder.acceptButton.setVisibility(View.GONE);
					holder.rejectButton.setVisibility(View.GONE);

				}else if("allow_join_group_1".equals(status)){

					holder.addedText.setText(context.getResources().getString(R.string.had_accept));
					holder.addedText.setVisibility(View.VISIBLE);
					holder.acceptButton.setVisibility(View.GONE);
					holder.rejectButton.setVisibility(View.GONE);

				}else if("reject_join_group_1".equals(status)){

					holder.addedText.setText(context.getString(R.string.had_reject));
					holder.addedText.setVisibility(View.VISIBLE);
					holder.acceptButton.setVisibility(View.GONE);
					holder.rejectButton.setVisibility(View.GONE);
				}

			}else if("group_request_notify_2".equals(type)){
				//其他人发起加群后被动消息

					holder.typeText.setText(context.getResources().getString(R.string.group_notify));
					String status =  notice.getStatus();
					String content = notice.getContent();

					// Only this state shows the group accept and reject buttons and attaches the
					// whole-row click and long-click listeners.
					if ("wait_handle".equals(status)){

						holder.addedText.setVisibility(View.GONE);
						holder.acceptButton.setVisibility(View.VISIBLE);
						holder.rejectButton.setVisibility(View.VISIBLE);

						if(allowJoinGroupListener != null){
							holder.acceptButton.setOnClickListener(allowJoinGroupListener);
							holder.acceptButton.setTag(notice);
						}

						if(rejectJoinGroupListener != null){
							holder.rejectButton.setTag(notice);
							holder.rejectButton.setOnClickListener(rejectJoinGroupListener);
						}

						if(itemListener != null){
							view.setOnClickListener(itemListener);
						}

						if(itemLongListener != null){
							view.setOnLongClickListener(itemLongListener);
						}

					}else if("allow_join_group_2".equals(status)){

						holder.addedText.setText(context.getString(R.string.had_accept));
						holder.addedText.setVisibility(View.VISIBLE);
						holder.acceptButton.setVisibility(View.GONE);
						holder.rejectButton.setVisibility(View.GONE);

					}else if("reject_join_group_2".equals(status)){

						holder.addedText.setText(context.getString(R.string.had_reject));
						holder.addedText.setVisibility(View.VISIBLE);
						holder.acceptButton.setVisibility(View.GONE);
						holder.rejectButton.setVisibility(View.GONE);
					}

					// This text is replaced by the final info-text step; getNoticeContent has no
					// branch for this type, so it returns the same content.
					if(content != null && !"".equals(content)){

						holder.infoText.setText(notice.getContent());
					}

			}else{ // 其余都是群通知

				// The remaining types are plain group notices with no actions, so both buttons and
				// the status label are hidden.
				holder.typeText.setText(context.getString(R.string.group_notify));
				holder.acceptButton.setVisibility(View.GONE);
				holder.addedText.setVisibility(View.GONE);
				holder.rejectButton.setVisibility(View.GONE);
			}

		// Runs for every row after all branches, so getNoticeContent decides the final info text.
		String noticeContent = getNoticeContent(notice);
		holder.infoText.setText(noticeContent);

		return view;
	}

	/**
	 * 获取通知的文字
     */
	private String getNoticeContent(Notice notice) {

		// Starts from the raw content and replaces it with a fixed string for each known type;
		// unknown types keep the raw content, which may be null.
		String content = notice.getContent();

		// A null type is checked first so that the equals calls below never run on null.
		if(notice.getType() == null){

			content = context.getString(R.string.known_notice);
		}else
		if(notice.getType().equals("add_friend_notify")){

			content = context.getString(R.string.notice_content_add_request);
		}else if(notice.getType().equals("acc_friend_notify")){


			// An accept notice keeps its own content when it has any, e.g. "hi" stays "hi"; null
			// or "" becomes the default accepted text.
			if(notice.getContent() == null || notice.getContent().length() == 0) {

				content = context.getString(R.string.notice_content_accept_request);
			}else{
				content = notice.getContent();
			}
		}else if(notice.getType().equals("group_created_notify")){

			content = context.getString(R.string.notice_content_create_group);
		}else if(notice.getType().equals("destroy_group_notify")){

			content = context.getString(R.string.notice_content_destroy_group);
		}else if(notice.getType().equals("group_destroyed_notify")){

			content = context.getString(R.string.notice_content_group_destroyed);
		}else if(notice.getType().equals("group_destroyed_rv_fr_notify")){

			// This type and "group_kicked_rv_fr_notify" below map to the same string resource.
			content = context.getString(R.string.notice_content_group_kicked_rv_fr);
		}else if(notice.getType().equals("group_destroyed_rv_fr_notify_2")){

			content = context.getString(R.string.notice_content_group_kicked_rv_fr_2);
		}else if(notice.getType().equals("group_destroyed_quit_notify")){

			content = context.getString(R.string.notice_content_group_quit_destroyed);
		}else if(notice.getType().equals("group_invited_notify")){

			content = context.getString(R.string.notice_content_group_invited);
		}else if(notice.getType().equals("group_kicked_notify")){

			content = context.getString(R.string.notice_content_group_kicked);
		}else if(notice.getType().equals("group_kicked_rv_fr_notify")){

			content = context.getString(R.string.notice_content_group_kicked_rv_fr);
		}else if(notice.getType().equals("group_quit_notify")){

			content = context.getString(R.string.notice_content_quit_group);
		}else if(notice.getType().equals("group_request_notify_1")){

			content = context.getString(R.string.notice_content_group_requested);
		}

		return content;
	}

}
