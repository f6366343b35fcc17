/*
 * Fills each row of a list of chat messages with an icon, a title, the sender or recipient, a size
 * or kind label, a download state, a time and an optional selection mark. getView inflates a row
 * once, keeps its child views in a ViewHolder stored as the row's tag, and then rewrites the
 * fields from the message at that position. The message list and the selection map come from the
 * caller and are kept by reference, so the caller and this adapter see the same objects.
 * setNeedShowSelect empties that map, and each row reads it to draw its mark. Clicks go to an
 * external listener, which gets the row position as the clicked view's tag.
 */
package app.im.ui.view;

import app.im.R;
import ak.im.listener.MessageClickListener;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IMMessage;
import app.im.module.User;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.GroupManager;
import ak.im.task.ImageLoadTask;
import app.utils.DateUtils;
import app.utils.FaceConversionUtil;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils;

import util.EmptyStrings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/** 
 * Adapter类 
 */  
public class AttachFileManageAdapter extends BaseAdapter {  
  
    private LayoutInflater  inflater;  
    /**
     * Shared with the caller and returned by getList; getCount treats null as an empty list.
     */
    private List<ChatMessage> chatMessages;    // 数据源
    private Context         context;  
    /**
     * Its hashCode is the key under which getView stores each row's ChatMessage on the row view.
     */
    public static String viewTagKey = "view_tag_key";
    private boolean needShowSelect = false;
    /**
     * Placeholder bitmap held weakly, so the garbage collector may free it and loadDefaultBitmap
     * then decodes it again.
     */
    private WeakReference<Bitmap> cachedBitmap;
    
    /**
     * Selected messages keyed by getUniqueId(); the caller's map, read when drawing selection
     * marks and cleared when selection mode changes.
     */
    private HashMap<String, ChatMessage> selectedChatMsgs;
    private boolean showSendTo;

    /**
     * Set as the click listener on each row's file view; it can read the row position from that
     * view's tag.
     */
    private MessageClickListener clickListener;
    
    public void setClickListener(MessageClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public AttachFileManageAdapter(Context context, List<ChatMessage> chatMessages, HashMap<String, ChatMessage> selectedChatMsgs) {
        this.context      = context;
        this.chatMessages = chatMessages;  
        this.selectedChatMsgs = selectedChatMsgs;
        inflater = LayoutInflater.from(context);  
    }  
  
    @Override  
    public int getCount() {
        return (chatMessages == null) ? 0 : chatMessages.size();  
    }
  
    @Override  
    public Object getItem(int position) {  
        return chatMessages.get(position);  
    }  
  
    @Override  
    public long getItemId(int position) {  
        return position;  
    }
  
    @Override  
    public View getView(final int position, View convertView, ViewGroup parent) { 
    	ChatMessage chatMessage = chatMessages.get(position);
        ViewHolder holder;  
        // A recycled row already has its ViewHolder as its tag, so the child lookups run only when
        // a row is first inflated.
        if (convertView == null) { 
        	holder  = new ViewHolder();
            convertView = inflater.inflate(R.layout.attach_file_manage_item, null); 
    	
			holder.selectImg = (ImageView) convertView.findViewById(R.id.select_img);
			holder.fileIconImg = (ImageView) convertView.findViewById(R.id.file_icon_img);
			holder.fileName = (ExpandableTextView) convertView.findViewById(R.id.file_name);
			holder.fileFrom = (TextView) convertView.findViewById(R.id.file_from);
			holder.fileDownloadState = (TextView) convertView.findViewById(R.id.file_download_state);
			holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
			holder.fileTime = (TextView) convertView.findViewById(R.id.file_time);
			holder.downloadProgress = (ProgressBar) convertView.findViewById(R.id.download_progress);
			holder.downloadProgressTxt = (TextView) convertView.findViewById(R.id.download_progress_txt);
			holder.downloadProgressLayout = convertView.findViewById(R.id.download_progress_layout);
	        holder.fileView = convertView.findViewById(R.id.file_view);
            convertView.setTag(holder);
        } else { 
            holder = (ViewHolder) convertView.getTag();  
        }  
        
        // Progress views are reset and hidden on every bind, because a reused row may still show
        // progress left by another message.
        holder.downloadProgress.setProgress(0);
        holder.downloadProgressTxt.setText("0");
        holder.downloadProgress.setVisibility(View.GONE);
        holder.downloadProgressTxt.setVisibility(View.GONE);
        
        // The timestamp goes through Long.parseLong, so it must hold a decimal number.
        holder.fileTime.setText(DateUtils.getMDHM(Long.parseLong(chatMessage.getTimestamp())));
        
        User me = UserManager.getInstance().getUserMe();
        String with = chatMessage.getWith();
        // Takes the part before the first "@", e.g. "alice@host" gives "alice", which is then
        // compared with my user name.
        String from = chatMessage.getFrom().split("@")[0];
        
        if ("single".equals(chatMessage.getChatType())) {
        	// When the other party of a single chat is me, the sender line is hidden.
        	if (with.split("@")[0].equals(me.getName())) {
        		holder.fileFrom.setVisibility(View.GONE);
        	} else {
        		holder.fileFrom.setVisibility(View.VISIBLE);
        		if (from.equals(me.getName())) {
        			// For my own message the label is either "sent to <contact>" (when showSendTo
        			// is set) or "from me"; an unknown contact gives an empty label.
        			if(showSendTo){
        				User userObject = UserManager.getInstance().getUserIncontacters(with.split("@")[0]);
        				if(userObject != null){
	        				holder.fileFrom.setText(String.format(context.getString(R.string.file_send_user), userObject.getDisplayName()));
        				}else{
        					holder.fileFrom.setText("");
        				}
        			}else{
        				holder.fileFrom.setText(context.getString(R.string.file_from_me));
        			}
        		} else {
        			User userObject = UserManager.getInstance().getUserIncontacters(from);
        			if (null != userObject){
        				holder.fileFrom.setText(String.format(context.getString(R.string.file_from_user), userObject.getDisplayName()));
        			}else{
        				holder.fileFrom.setText("");
        			}
        		}
        	}
        } else if ("group".equals(chatMessage.getChatType())) {
        	// Blanked first, so the label stays empty when the group or the group member can't be
        	// found.
        	holder.fileFrom.setVisibility(View.VISIBLE);
        	holder.fileFrom.setText("");
        	Group group = GroupManager.getInstance().getGroupbySimplename(with.split("@")[0]);
        	if (group != null) {
        		if (from.equals(me.getName())) {
        			holder.fileFrom.setText(context.getString(R.string.file_from_me));
        		} else {
        			GroupUser grouser = group.getMemberByName(from);
        			if (grouser != null) {
        				holder.fileFrom.setText(String.format(context.getString(R.string.file_from_user), grouser.getDisplayName()));
        			}
        		}
        	}
        } else {
        	Logger.w("AttachFileManageAdapter", "error.msgType is not single or group.");
        }
        boolean isVisual = false;
        boolean isShowCenter = false;
        String msgType = chatMessage.getType();
        
        // Any non-text message that has an attachment takes this branch, so the card, articles and
        // webpage branches below run only for messages without an attachment.
        if (!"text".equals(msgType) && chatMessage.getAttachment() != null) {
        	if (!TextUtils.isEmpty(chatMessage.getAttachment().getThumbKey())) {
        		
        		// Shows the default placeholder bitmap while the thumbnail loads; without a
        		// thumbnail key the icon comes from the file type instead.
        		ImageLoadTask.loadBitmap(chatMessage, holder.fileIconImg, loadDefaultBitmap(), true);
        	} else {
        		holder.fileIconImg.setImageResource(FileUtils.getImageResId(chatMessage.getAttachment().getFileType()));
        	}
        	if ("audio".equals(msgType)) {
        		// Audio always gets the music icon, even when a thumbnail load or a type icon was
        		// set just above.
        		holder.fileIconImg.setImageResource(R.drawable.icon_file_music);
        		holder.fileName.setText(String.format(context.getString(R.string.audio_msg_x), chatMessage.getAttachment().getAudioLength()));
        	} else if ("image".equals(msgType)) {
        		// Width and height joined as text, e.g. 640 and 480 give "640x480".
        		String dimensions = chatMessage.getAttachment().getWidth() + "x" + chatMessage.getAttachment().getHeight();
        		holder.fileName.setText(String.format(context.getString(R.string.img_msg_x), dimensions));
        	} else if ("video".equals(msgType)) {
        		holder.fileName.setText(context.getString(R.string.video_msg_x));
        	} else {
        		if (!TextUtils.isEmpty(chatMessage.getAttachment().getFilename())) {
        			holder.fileName.setText(chatMessage.getAttachment().getFilename());
        		} else {
        			holder.fileName.setText(context.getString(R.string.cant_get_file_name));
        		}
        	}
        	// "undownload" shows a red label and "download" a green one; any other status hides
        	// the label.
        	if ("undownload".equals(chatMessage.getAttachment().getFileStatus())) {
        		holder.fileDownloadState.setText(R.string.file_undownload);
				holder.fileDownloadState.setTextColor(context.getResources().getColor(R.color.red));
				holder.fileDownloadState.setVisibility(View.VISIBLE);
			} else if ("download".equals(chatMessage.getAttachment().getFileStatus())) {
				holder.fileDownloadState.setText(R.string.file_downloaded);
				holder.fileDownloadState.setTextColor(context.getResources().getColor(R.color.main_green));
				holder.fileDownloadState.setVisibility(View.VISIBLE);
			} else {
				holder.fileDownloadState.setVisibility(View.GONE);
			}
        	holder.fileSize.setVisibility(View.VISIBLE);
        	if (chatMessage.getAttachment().getFileSize() != null) {
        			holder.fileSize.setText(chatMessage.getAttachment().getFileSize());
        	} else {
        		holder.fileSize.setText(context.getString(R.string.cant_get_file_size));
        	}
        } else if ("text".equals(msgType)) {
        	holder.fileSize.setVisibility(View.GONE);
        	holder.fileDownloadState.setText(context.getResources().getString(R.string.msg_txt));
        	holder.fileDownloadState.setVisibility(View.VISIBLE);
			holder.fileDownloadState.setTextColor(context.getResources().getColor(R.color.gray));
        	// The message text goes through FaceConversionUtil with a parent-context and the value
        	// 60 before it is shown as the title.
        	holder.fileName.setText(FaceConversionUtil.getExpressionString(parent.getContext(), chatMessage.getContent(), 60));
        	holder.fileIconImg.setImageResource(R.drawable.icon_file_docu);
        } else if ("card".equals(msgType)) {
        	holder.fileSize.setVisibility(View.GONE);
        	holder.fileFrom.setVisibility(View.VISIBLE);
        	holder.fileDownloadState.setText(context.getResources().getString(R.string.card_msg));
        	holder.fileDownloadState.setVisibility(View.VISIBLE);
			holder.fileDownloadState.setTextColor(context.getResources().getColor(R.color.gray));
			IMMessage.CardInfo card = chatMessage.getCardInfo();
			// A card reuses the sender line for its description and hides that line when the
			// description is empty.
			holder.fileName.setText(card.displayName);
			
			if (!StringUtils.isEmptyString(card.description)) {
				holder.fileFrom.setText(card.description);
			} else {
				holder.fileFrom.setVisibility(View.GONE);
			}
        	
			setCardAvatar(card, holder.fileIconImg);
        	
        } else if ("articles".equals(msgType)) {//频道的文章列表
        	holder.fileName.setText(chatMessage.getArticleTitle());
        	holder.fileDownloadState.setVisibility(View.GONE);
        	holder.fileSize.setText(context.getString(R.string.channel_article));
        	holder.fileSize.setVisibility(View.VISIBLE);
        	ImageLoadTask.displayImage(chatMessage.getArticleImg(), holder.fileIconImg);
        	// Both isVisual and isShowCenter lead to CENTER_CROP below, so articles and web shares
        	// fill the icon, while other types keep FIT_CENTER.
        	isVisual = true;
        } else if ("webpage".equals(msgType)) {
        	Akeychat.AKWebShare webShare = chatMessage.getShareInfo();
        	holder.fileDownloadState.setVisibility(View.GONE);
        	holder.fileSize.setVisibility(View.VISIBLE);
        	if (null != webShare){
        		holder.fileName.setText(webShare.getTitle());
        		holder.fileSize.setText(context.getString(R.string.share_web));
        		ImageLoadTask.displayImage(webShare.getWebLogoUrl(), holder.fileIconImg);
        		isShowCenter = true;
        	}else{
        		// A missing share still shows the web-share label, with an empty title.
        		holder.fileName.setText(EmptyStrings.getEmptyString());
        		holder.fileSize.setText(context.getString(R.string.share_web));
        		isShowCenter = true;
        	}
        }
        
        if (isVisual || isShowCenter) {
        	holder.fileIconImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
        	holder.fileIconImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        
        // In selection mode the mark shows whether the message's unique id is a key in the shared
        // selection map.
        if (needShowSelect) {
        	holder.selectImg.setVisibility(View.VISIBLE);
        	if (this.selectedChatMsgs.containsKey(chatMessage.getUniqueId())) {
        		holder.selectImg.setImageResource(R.drawable.ic_select_selected);
        	} else {
        		holder.selectImg.setImageResource(R.drawable.ic_select_unselect);
        	}
        } else {
        	holder.selectImg.setVisibility(View.GONE);
        }
        holder.fileView.setOnClickListener(clickListener);
        // Stores the position so the click listener can tell which row was tapped.
        holder.fileView.setTag(position);
        convertView.setTag(viewTagKey.hashCode(), chatMessage);
        return convertView;  
    }  
    
    public boolean isNeedShowSelect() {
		return needShowSelect;
	}

	/**
	 * Any change of mode, on or off, empties the caller's selection map as well.
	 */
	public void setNeedShowSelect(boolean needShowSelect) {
		this.needShowSelect = needShowSelect;
		selectedChatMsgs.clear();
	}


	public HashMap<String, ChatMessage> getmSelectedChatMsgs() {
		return selectedChatMsgs;
	}

	public List<ChatMessage> getList(){
		return chatMessages;
	}
    
    private Bitmap loadDefaultBitmap() {
        // The bitmap is decoded again when none exists yet or when the weak reference has been
        // cleared.
        if (null == cachedBitmap || null == cachedBitmap.get()) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pictures_no);
            cachedBitmap = new WeakReference<Bitmap>(bitmap);
        }
        return cachedBitmap.get();
    }
    
    /**
     * A card without an avatar URL gets a default image: male unless the user is found with gender
     * "Female", or the group image for group cards. Any other chat type leaves the image
     * unchanged. With a URL, AvatarManager loads the avatar; if either argument is null, only a
     * warning is logged.
     */
    private void setCardAvatar(IMMessage.CardInfo cardinfo, ImageView photo) {
		
		if (photo != null && cardinfo != null) {
			
			if (StringUtils.isEmptyString(cardinfo.avatarUrl)) {
				
				if("single".equals(cardinfo.chatType)) {
					User user = UserManager.getInstance().getUserInfoByName(cardinfo.name, true, false);
					
					if (user == null || !"Female".equals(user.getGender())) {
						photo.setImageResource(R.drawable.ic_default_male);
					} else {
						photo.setImageResource(R.drawable.ic_default_female);
					}
				} else if ("group".equals(cardinfo.chatType)) {
					photo.setImageResource(R.drawable.ic_default_group);
				}
			} else {
				String from = cardinfo.name;
				AvatarManager.getInstance().displayAvatar(cardinfo.chatType, cardinfo.avatarUrl, photo, from);
			}
		} else {
			Logger.w("AttachFileManageAdapter", "some var is null set card avatar failed,card:" + cardinfo);
		}
	}

    /**
     * Holds one row's child views. The getters let code outside the adapter update a row's
     * download state and progress views.
     */
    public class ViewHolder {  
        ImageView selectImg;
        ImageView fileIconImg;
        ExpandableTextView fileName;
        TextView fileFrom;
        TextView fileDownloadState;
        TextView fileSize;
        TextView fileTime;
        ProgressBar downloadProgress;
        TextView downloadProgressTxt;
        View downloadProgressLayout;
        
        View fileView;

		public TextView getFileDownloadState() {
			return fileDownloadState;
		}

		public ProgressBar getProgressBar() {
			return downloadProgress;
		}

		public TextView getProgressShow() {
			return downloadProgressTxt;
		}
    }

	public void setShowSendTo(boolean sendTo) {
		this.showSendTo = sendTo;
	}
}
