package app.im.ui.view;

import app.im.R;
import ak.im.listener.MessageClickListener;
import app.im.module.ChatMessage;
import app.im.module.DownloadInfo;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.ProgressItem;
import app.im.module.User;
import app.im.sdk.manager.MessageManager;
import app.utils.Logger;
import app.utils.StringUtils2;
import util.EmptyStrings;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import io.github.rockerhieu.emojicon.EmojiconTextView;
import java.util.List;

/**
 * Adapter for the chat message list. It maps each ProgressItem to a view type and updates visible
 * rows in place through partial-bind payloads: ViewState, DownloadInfo or ChatMessage.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.BaseViewHolder> {
	
	private Context context;
	private List<ProgressItem> messages;
	private LayoutInflater inflater;
	private String chatType;
	private Group group;
	private String clickAudioMessageId = "";
	private RecyclerView pullDownList;
	private View.OnLongClickListener longClickListener = null;
	private View.OnLongClickListener avatarLongClickListener = null;
	private MessageClickListener fileClickListener = null;
	private MessageClickListener callClickListener = null;

	/**
	 * Shared base for every row holder. key is what findVisibleViewHolderByCompareVhId matches
	 * against, and position is the index passed to notifyItemRangeChanged, so both must be current
	 * for in-place updates to reach the right row.
	 */
	public abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
		int viewType;
		int position;
		public String key;
		public BaseViewHolder(View itemView, int viewType) {
			super(itemView);
			this.viewType = viewType;
		}
	}

	public void setmCallClickListener(MessageClickListener listener) {
		this.callClickListener = listener;
	}

	/**
	 * Received messages use codes 16–31 and sent messages use 32–47. Codes 1, 4, 5 and 38 are
	 * non-message rows. Every branch assigns a type, so the initial 0 is never returned.
	 */
	private int resolveViewType(ProgressItem entity) {
		int type = 0;
		String msgType = entity.getType();
		if ("time".equals(msgType)) {
			type = 1;
		} else if ("screenshot".equals(msgType)) {
			type = 4;
		} else if ("tips".equals(msgType)) {
			type = 5;
		} else if ("history_msg_hint".equals(msgType)){
			type = 38;
		} else {

            // Every item that is not time, screenshot, tips or history_msg_hint is cast to
            // ChatMessage, so its value must be one.
            boolean articlesFlag = "articles".equals(msgType);

            ChatMessage message = (ChatMessage) entity.getValue();

            // Channel articles map to 6 or 7 whatever their direction, depending on whether they
            // hold multiple articles.
            if (articlesFlag && "channel".equals(message.getChatType())) {

                type = message.isMultipleArticleMsg() ? 7 : 6;

            } else {

                if ("send_message".equals(message.getDir())) {
                    // Burn-after-read is checked before the content type, so such a message gets
                    // 37 even if it is text, image, file and so on.
                    if ("burn_after_read".equals(message.getDestroy())) {
                        type = 37;
                    } else if ("text".equals(msgType)) {
                        ChatMessage msg = (ChatMessage) entity.getValue();
                        // A text that is a web address with an article attachment gets its own
                        // type (41). Otherwise it stays a plain text row.
                        if (StringUtils2.ifWebAddress(msg.getContent())) {
                            if (msg.getAttachment() != null && ChatMessage.isArticle(msg.getAttachment())) {
                                type = 41;
                            } else {
                                // This parses an article attachment while the view type is being
                                // resolved. The current pass still returns the plain text type,
                                // and a later call can return 41 once the attachment exists.
                                if (msg.getAttachment() == null) {
                                    MessageManager.getInstance().parseArticleMsg(msg);
                                }
                                type = 32;
                            }
                        } else {
                            type = 32;
                        }
                    } else if ("image".equals(msgType)) {
                        type = 33;
                    } else if ("audio".equals(msgType)) {
                        type = 34;
                    } else if ("video".equals(msgType)) {
                        type = 35;
                    } else if ("file".equals(msgType)) {
                        type = 36;
                    } else if ("card".equals(msgType)) {
                        type = 39;
                    } else if ("muc_vote".equals(msgType)) {
                        type = 42;
                    } else if ("call".equals(msgType) || "sip_call".equals(msgType)) {
                        type = 40;
                    } else if ("muc_review".equals(msgType)) {
                        type = 43;
                    } else if ("muc_review".equals(msgType)) {
                        type = 43;
                    } else if ("articles".equals(msgType)) {
                        type = 44;
                    } else if ("webpage".equals(msgType)) {
                        type = 45;
                    } else {
                        type = 47;
                    }
                } else {
                    // Received-side mirror of the sent branch above, with the same order and the
                    // same precedence of burn-after-read.
                    if ("burn_after_read".equals(message.getDestroy())) {
                        type = 21;
                    } else if ("text".equals(msgType)) {
                        ChatMessage msg = (ChatMessage) entity.getValue();
                        if (StringUtils2.ifWebAddress(msg.getContent())) {
                            if (msg.getAttachment() != null && ChatMessage.isArticle(msg.getAttachment())) {
                                type = 25;
                            } else {
                                if (msg.getAttachment() == null) {
                                    MessageManager.getInstance().parseArticleMsg(msg);
                                }
                                type = 16;
                            }
                        } else {
                            type = 16;
                        }
                    } else if ("image".equals(msgType)) {
                        type = 17;
                    } else if ("audio".equals(msgType)) {
                        type = 18;
                    } else if ("video".equals(msgType)) {
                        type = 19;
                    } else if ("file".equals(msgType)) {
                        type = 20;
                    } else if ("card".equals(msgType)) {
                        type = 23;
                    } else if ("muc_vote".equals(msgType)) {
                        type = 26;
                    } else if ("call".equals(msgType) || "sip_call".equals(msgType)) {
                        type = 24;
                    } else if ("muc_review".equals(msgType)) {
                        type = 27;
                    } else if ("articles".equals(msgType)) {
                        type = 28;
                    } else if ("webpage".equals(msgType)) {
                        type = 29;
                    } else {
                        type = 31;
                    }
                }
            }
        }
		return type;
	}

	/**
	 * Applies every payload in place. A full rebind through super happens only when no payload was
	 * given or at least one payload is not recognised.
	 */
	@Override
	public void onBindViewHolder(BaseViewHolder holder, int position, List<Object> payloads) {
		if (payloads != null && !payloads.isEmpty()) {
			Logger.i("MessageListAdapter", "check payload size:" + payloads.size());
			boolean isAllHandled = true;
			for (Object object : payloads) {
				if (object instanceof ViewState) {
					final AnimationDrawable anim;
					// getCompoundDrawables returns left, top, right, bottom. The audio row
					// animates its left drawable and the notice row its right one. The cast
					// expects an AnimationDrawable in that slot.
					if (holder instanceof AudioViewHolder) {
						anim = (AnimationDrawable) ((AudioViewHolder) holder).audioText
								.getCompoundDrawables()[0];
						((AudioViewHolder) holder).unreadIcon.setVisibility(View.GONE);
					} else if (holder instanceof NoticeHolder) {
						anim = (AnimationDrawable) ((NoticeHolder) holder).audioText
								.getCompoundDrawables()[2];
					} else {
						// A ViewState on any other holder ends the whole method, so payloads after
						// it in the list are not applied.
						return;
					}
					if (anim != null) {
						ViewState vs = (ViewState) object;
						if(vs.selected){
							anim.start();
						}else{
							// Selecting frame 0 before stopping shows the first frame again, not
							// whatever frame playback stopped on.
							anim.selectDrawable(0);
							anim.stop();
						}
					} else {
						return;
					}
				} else if (object instanceof DownloadInfo) {
					final DownloadInfo info = (DownloadInfo) object;
					final ProgressBar bar;
					final TextView progress;
					final TextView state;
					ImageView imageDownload;

                    // Only FileStateHolder supplies the download icon. For the vote holder it
                    // stays null, and updateDownloadProgress checks for that.
                    imageDownload = null;

					if (holder instanceof FileStateHolder) {
						FileStateHolder fHolder = ((FileStateHolder) holder);
						bar = fHolder.progressBar;
						progress = fHolder.getmProgressTextView();
						state = fHolder.getmFilestate();
						imageDownload = fHolder.unreadIcon;
					} else if (holder instanceof FileStateVoteHolder) {
						FileStateVoteHolder fHolder = ((FileStateVoteHolder) holder);
						bar = fHolder.progressBar;
						progress = fHolder.getmProgressTextView();
						state = fHolder.getmFilestate();

					} else {
						Logger.w("MessageListAdapter", "not found:" + info);
						return;
					}
					// Download states 2, 3 and 4 map to in-progress, finished and decrypting. Any
					// other state leaves this null, which clears the state text and hides the
					// progress views.
					String actionType = null;
					// update current view
					if (2 == info.state) {
						actionType = "inprogress";
					} else if (3 == info.state) {
						actionType = "download";
						// The finished download's location is written into the message's
						// attachment, so later full binds of this row can see it. This assumes the
						// message at this position has an attachment.
						ChatMessage message = (ChatMessage) messages.get(position).getValue();
						message.getAttachment().setSrcUri(info.srcUri);
					} else if (4 == info.state) {
						actionType = "file_decryping";
					}
					updateDownloadProgress(bar, progress, state, actionType,
							info, imageDownload);
				} else if (object instanceof ChatMessage) {
					// 音频、视频、文件未读---已读
					final ChatMessage msg = (ChatMessage) object;
					ImageView iv = null;
					if (holder instanceof AudioMessageViewHolder) {
						iv = ((AudioMessageViewHolder) holder).statusIcon;
					} else if (holder instanceof AudioViewHolder) {
						iv = ((AudioViewHolder) holder).unreadIcon;
					} else if (holder instanceof FileStateHolder) {
						iv = ((FileStateHolder) holder).unreadIcon;
					}
					// Anything other than "unread", including null, hides the unread marker.
					if (!"unread".equals(msg.getReadStatus())) {
						if (iv != null) {
							iv.setVisibility(View.GONE);
						}
					} else {
						if (iv != null) {
							iv.setVisibility(View.VISIBLE);
						}
					}
				} else {
					Logger.i("MessageListAdapter", "is other payload:" + object);
					isAllHandled = false;
				}
			}
			// A single unrecognised payload is enough to trigger a full rebind after the known
			// ones have been applied.
			if (!isAllHandled) {
				super.onBindViewHolder(holder, position, payloads);
			}
		} else {
			super.onBindViewHolder(holder, position, payloads);
		}
	}


	@Override
	public int getItemViewType(int position) {
		return resolveViewType(messages.get(position));
	}
	
	
	/**
	 * Never returns null. It returns "" when the user or message is null, when a group chat user
	 * is not a member of the group, or when the display name is null.
	 */
	private String resolveDisplayName(User recordUser, ChatMessage message){
		String displayName = "";
		if(recordUser != null && message != null){
			// Group chats use the name stored on the group member, not the user's own display
			// name.
			if ("group".equals(this.chatType)
					&& this.group != null) {
				// 群聊
				GroupUser member = this.group.getMemberByName(recordUser.getName());
				displayName = member == null ? "" : member.getDisplayName();
			}else{
				// 单聊或讨论组
				displayName = recordUser.getDisplayName();
			}
			if(displayName == null){
				displayName = "";
			}
		}
		return displayName;
	}
	
	
	/**
	 * Payload for the audio row: selected starts the playback animation and unselected resets it.
	 */
	public static class ViewState{
		boolean selected;
	}
	
	public String getmClickAudioMessageId() {
		return clickAudioMessageId;
	}

	/**
	 * The previous row is deselected before the new one is selected. If the same id is passed
	 * again, that row gets a stop payload and then a start payload. An empty or null id only
	 * deselects.
	 */
	public void setmClickAudioMessageId(String mClickAudioMessageId) {
		// before update
		String before = this.clickAudioMessageId;
		if (!TextUtils.isEmpty(before)) {
			// The field is cleared before the old row is notified, and the new id is stored only
			// afterwards.
			this.clickAudioMessageId = EmptyStrings.getEmptyString();
			BaseViewHolder holder = findVisibleViewHolderByCompareVhId(before);
			if (holder != null) {
				ViewState viewState = new ViewState();
				viewState.selected = false;
				// Only attached rows get a payload. A row that is off screen keeps whatever its
				// next full bind shows.
				notifyItemRangeChanged(holder.position, 1, viewState);
				Logger.i("MessageListAdapter", "check p-handle-old:"
						+ holder.position + ",total:" + getItemCount());
			}
		}
		this.clickAudioMessageId = mClickAudioMessageId;
		if (!TextUtils.isEmpty(this.clickAudioMessageId)) {
			BaseViewHolder holder = findVisibleViewHolderByCompareVhId(this.clickAudioMessageId);
			if (holder != null) {
				ViewState viewState = new ViewState();
				viewState.selected = true;
				notifyItemRangeChanged(holder.position, 1, viewState);
				Logger.i("MessageListAdapter", "check p-handle-new:"
						+ holder.position + ",total:" + getItemCount());
			}
		}
	}
	
	/**
	 * Scans only the views currently attached to the list and returns the first holder whose key
	 * equals visitKey. visitKey must not be null.
	 */
	public BaseViewHolder findVisibleViewHolderByCompareVhId(String visitKey){
		int topCount = pullDownList.getChildCount();
		for (int i = 0; i < topCount; i++) {
			View itemView = pullDownList.getChildAt(i);
			if (itemView != null) {
				RecyclerView.ViewHolder baseViewHolder = pullDownList.getChildViewHolder(itemView);
				if (baseViewHolder instanceof BaseViewHolder
						&& visitKey.equals(((BaseViewHolder) baseViewHolder).key)) {
					return (BaseViewHolder) baseViewHolder;
				}
			}
		}
		return null;
	}


	/**
	 * Refreshes the visible file item that matches the given download.
	 * @param info download state of the file
	 */
	public void updateItemWhenDownloadingFile(final DownloadInfo info) {
		// A download for an item that is not visible, or not shown in a file row, is only logged.
		BaseViewHolder holder = findVisibleViewHolderByCompareVhId(info.getUniID());
		if (holder instanceof FileStateHolder) {
			notifyItemRangeChanged(((FileStateHolder)holder).position, 1, info);
		} else if (holder instanceof FileStateVoteHolder) {
			notifyItemRangeChanged(((FileStateVoteHolder)holder).position, 1, info);
		} else {
			Logger.w("MessageListAdapter", "not found item:" + info);
		}
	}
	
	/**
	 * Refreshes the read status of the message at the given position.
	 * 
	 * @param pos
	 * @param msg
	 */
	public void updateMessageReadStatus(int pos, ChatMessage msg) {
		// The ChatMessage payload only toggles the unread icon. pos must be the row's adapter
		// index.
		notifyItemRangeChanged(pos, 1, msg);
	}

	/**
	 * Progress views are shown only while a download is in progress. Every other state resets the
	 * bar to 0 and hides the bar and the percentage text.
	 */
	private void updateDownloadProgress(ProgressBar bar, TextView pro,
			TextView state, String actionType, DownloadInfo info,
			ImageView imageDownload) {
		if ("download".equals(actionType)) {
			Logger.i("MessageListAdapter", "set download");
			bar.setProgress(0);
			bar.setVisibility(View.GONE);
			pro.setVisibility(View.GONE);
			state.setText(R.string.file_downloaded);
			if (imageDownload != null) {
				imageDownload.setVisibility(View.GONE);
			}
		} else if ("undownload".equals(actionType)) {
			Logger.i("MessageListAdapter", "set un-download");
			bar.setProgress(0);
			bar.setVisibility(View.GONE);
			pro.setVisibility(View.GONE);
			state.setText(R.string.file_undownload);
		} else if ("file_decryping".equals(actionType)) {
			Logger.i("MessageListAdapter", "set dec-file");
			bar.setProgress(0);
			bar.setVisibility(View.GONE);
			pro.setVisibility(View.GONE);
			state.setText(R.string.decrypting);
		} else if ("inprogress".equals(actionType)) {
			Logger.i("MessageListAdapter", "set downloading-file");
			// In-progress without info falls back to the not-downloaded text.
			if (info != null) {
				Logger.i("MessageListAdapter", "set downloading-file-1");
				bar.setVisibility(View.VISIBLE);
				pro.setVisibility(View.VISIBLE);
				state.setText(context.getString(R.string.downloading));
				bar.setProgress(info.progress);
				// The progress value is shown as a percentage, for example 42 becomes "42%". The
				// bar takes the same value.
				pro.setText(info.progress + "%");
			} else {
				Logger.i("MessageListAdapter", "set downloading-file-2");
				state.setText(R.string.file_undownload);
				bar.setProgress(0);
				bar.setVisibility(View.GONE);
				pro.setVisibility(View.GONE);
			}
		} else {
			// A null or unknown action type clears the state text.
			Logger.i("MessageListAdapter", "set empty");
			state.setText(EmptyStrings.getEmptyString());
			bar.setProgress(0);
			bar.setVisibility(View.GONE);
			pro.setVisibility(View.GONE);
		}
	}
	
	class EmptyHolder extends BaseViewHolder {
		public EmptyHolder(View itemView, final int viewType) {
			super(itemView,viewType);
		}

	}

	class TimeHolder extends BaseViewHolder {
		private TextView tipsText;

		public TimeHolder(View itemView, final int viewType) {
			super(itemView,viewType);
		}

	}

	class DateHolder extends BaseViewHolder {
		private TextView timeTipText;

		public DateHolder(View itemView, final int viewType) {
			super(itemView,viewType);
		}

	}

	public class FileStateHolder extends FileProgressHolder {

		private ImageView avatar;
		private TextView nameText;
		private TextView fileNameText;
		private TextView sizeText;
		private LinearLayout container;
		private ImageView avatar2;
		private ImageView unreadIcon;
		private ImageView securityIcon;
		private TextView timeText;
		private ImageView attenImage;

		public FileStateHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}

	}

	class FileStateVoteHolder extends FileProgressHolder {
		private ImageView avatar;
		private ImageView securityIcon;
		private ImageView securityIcon2;
		private TextView nicknameText;
		private TextView fileNameText;
		private TextView fileSizeText;
		private TextView fileNameText2;
		private ImageView fileIcon;
		private ImageView attenImage;
		private LinearLayout fileLayout;
		private ImageView progressIcon;

		public FileStateVoteHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}

	}

	class NoticeHolder extends ItemViewHolder {
		private ImageView avatar;
		private ImageView securityIcon;
		private ImageView securityIcon2;
		private TextView timeText;
		private ImageView icon;
		private TextView durationText;
		private TextView audioText;
		private RelativeLayout audioLayout;
		private ImageView attenImage;

		public NoticeHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}

	}

	class AudioViewHolder extends ItemViewHolder {
		private ImageView attentionIcon;
		private TextView audioText;
		private ImageView avatar;
		private TextView durationText;
		private ImageView securityIcon;
		private TextView timeText;
		private RelativeLayout bubbleLayout;
		private ImageView unreadIcon;

		public AudioViewHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}
	}

	class AudioMessageViewHolder extends ItemViewHolder {
		private ImageView avatar;
		private ImageView securityIcon;
		private TextView timeText;
		private View messageLayout;
		private ImageView audioIcon;
		private TextView nickname;
		private ImageView attentionIcon;
		private ImageView statusIcon;

		public AudioMessageViewHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}

	}

	class EmojiHolder extends ItemViewHolder {
		private TextView timeText;
		private TextView nameText;
		private ImageView avatar;
		private TextView receiptText;
		private EmojiconTextView contentText;
		private ImageView statusIcon;
		private ImageView attentionIcon;
		private ImageView avatar2;
		private RelativeLayout bubbleLayout;

		public EmojiHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}
	}

	class ArticleHolder3 extends ItemViewHolder {
        private View articleLayout;
        private TextView nickName;
        private ImageView avatar2;
        private ImageView attentionIcon;
        private ImageView avatar;
        private ImageView articleImage;
        private TextView abstractText;
        private TextView timeText;
        private ImageView cardIcon;
        private ImageView playIcon;
        private TextView fileStateText;
        public ArticleHolder3(View itemView, int viewType) {
            super(itemView,viewType);
        }

    }

	class CardHolder extends BaseViewHolder {
		ImageView cardAvatar;
		TextView cardNameText, cardTypeText, actionText;
		View cardContainer;

		public CardHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}

	}

	class ArticleHolder2 extends BaseViewHolder {
		ArticleMultiView articleView;
		public ArticleHolder2(View itemView, int viewType) {
			super(itemView,viewType);
		}

	}
	
	/**
	 * In these factories the int argument is stored as the holder's view type, not as a row
	 * position. Each holder is also saved as its view's tag.
	 */
	private DateHolder createTimeTipViewHolder(View convertView,
			int pos) {
		DateHolder add = new DateHolder(convertView,pos);
		add.timeTipText = (TextView) convertView
				.findViewById(R.id.tv_time_tip);
		convertView.setTag(add);
		return add;
	}

	private TimeHolder createTipsViewHolder(View convertView, int pos) {
		TimeHolder bh = new TimeHolder(convertView,pos);
		bh.tipsText = (TextView) convertView.findViewById(R.id.tv_tips);
		convertView.setTag(bh);
		return bh;
	}

	private EmptyHolder createEmptyViewHolder(View convertView, int pos) {
		EmptyHolder bh = new EmptyHolder(convertView,pos);
		convertView.setTag(bh);
		return bh;
	}

	/**
	 * Listeners are attached only if they are set when the holder is created. Setting one later
	 * does not reach holders that already exist.
	 */
	private FileStateHolder createLeftFileViewHolder(
			View convertView, int pos) {
		final FileStateHolder add = new FileStateHolder(
				convertView,pos);
		add.replyView = convertView.findViewById(R.id.ref_head);
		add.replyImageContainer = convertView.findViewById(R.id.reply_pic_show);
		add.replyImage = (ImageView) convertView.findViewById(R.id.reply_pic);
		add.replySender = (TextView) convertView.findViewById(R.id.reply_name);
		add.replyText = (ExpandableTextView) convertView.findViewById(R.id.et_expandable_text);
		add.container = (LinearLayout) convertView
				.findViewById(R.id.btn_left_file);
		add.avatar2 = (ImageView) convertView
				.findViewById(R.id.left_iv_icon);
		add.securityIcon = (ImageView) convertView
				.findViewById(R.id.left_security_img);
		add.attenImage = (ImageView) convertView
				.findViewById(R.id.atten_msg_img);
		add.timeText = (TextView) convertView
				.findViewById(R.id.btn_left_time);
		add.avatar = (ImageView) convertView.findViewById(R.id.left_file_icon);
		add.nameText = (TextView) convertView.findViewById(R.id.left_filename);
		add.sizeText = (TextView) convertView.findViewById(R.id.left_filesize);
		add.fileNameText = (TextView) convertView
				.findViewById(R.id.left_msg_nickname_file);
		add.fileState = (TextView) convertView
				.findViewById(R.id.left_filestate);
		add.unreadIcon = (ImageView) convertView.findViewById(R.id.unread_file_img);
		if (longClickListener != null) {
			add.container.setOnLongClickListener(longClickListener);
		}
		if (fileClickListener != null) {
			add.container.setOnClickListener(fileClickListener);
			// The same file listener receives both clicks and touch events on the file container.
			add.container.setOnTouchListener(fileClickListener);
		}
		if (avatarLongClickListener != null) {
			add.avatar2.setOnLongClickListener(avatarLongClickListener);// 长按头像
		}
		add.progressBar = (ProgressBar) convertView
				.findViewById(R.id.download_progress);
		add.progressText = (TextView) convertView
				.findViewById(R.id.download_progress_txt);
		convertView.setTag(add);
		return add;
	}

	/**
	 * Long press on either the bubble or the text itself opens the shared long-click handler.
	 */
	private EmojiHolder createLeftTextViewHolder(View convertView,
			int pos) {
		final EmojiHolder bean = new EmojiHolder(convertView,pos);
		bean.replyView = convertView.findViewById(R.id.ref_head);
		bean.replyImageContainer = convertView.findViewById(R.id.reply_pic_show);
		bean.replyImage = (ImageView) convertView.findViewById(R.id.reply_pic);
		bean.replySender = (TextView) convertView.findViewById(R.id.reply_name);
		bean.replyText = (ExpandableTextView) convertView.findViewById(R.id.et_expandable_text);
		bean.avatar = (ImageView) convertView.findViewById(R.id.iv_icon);
		bean.nameText = (TextView) convertView
				.findViewById(R.id.msg_nickname_txt);
		bean.contentText = (EmojiconTextView) convertView
				.findViewById(R.id.btn_left_text);
		bean.timeText = (TextView) convertView
				.findViewById(R.id.btn_left_time_bottom);
		bean.receiptText = (TextView) convertView
				.findViewById(R.id.btn_left_time_right);
		bean.avatar2 = (ImageView) convertView
				.findViewById(R.id.security_img);
		bean.statusIcon = (ImageView) convertView
				.findViewById(R.id.security_img_bottom);
		bean.attentionIcon = (ImageView) convertView
				.findViewById(R.id.atten_msg_img);
		bean.bubbleLayout = (RelativeLayout) convertView
				.findViewById(R.id.btn_left_text_long_click_id);
		if (longClickListener != null) {
			bean.bubbleLayout.setOnLongClickListener(longClickListener);
			bean.contentText.setOnLongClickListener(longClickListener);
		}
		if (avatarLongClickListener != null) {
			bean.avatar.setOnLongClickListener(avatarLongClickListener);
		}
		convertView.setTag(bean);
		return bean;
	}
}
