package app.im.ui.view;

import app.im.R;
import ak.im.listener.MessageClickListener;
import app.im.module.ProgressItem;
import android.support.v7.widget.RecyclerView;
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
 * RecyclerView adapter over a list of ProgressItem messages. Each holder class below maps one
 * message layout, and each create*Holder factory looks up that layout's views, attaches whichever
 * adapter listeners are set, and returns the holder.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.BaseViewHolder> {
	public static abstract class BaseViewHolder extends RecyclerView.ViewHolder{
		public BaseViewHolder(View itemView, int view_type) {
			super(itemView);
			// viewType keeps the type this holder was built for. key and position are not set by
			// the constructor.
			this.viewType=view_type;
		}
		
		public String key;
		int position;
		int viewType;
	}
	public static class ViewState {
		boolean selected ;
	}
	class ArticleHolder3 extends ItemViewHolder{
		private ImageView avatar, cardIcon, avatar2, attentionIcon, articleImage, playIcon;
		private TextView nickName, timeText, fileStateText, abstractText;
		private View articleLayout;
		public ArticleHolder3(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	class LeftAudioHolder extends ItemViewHolder{
		private ImageView avatar, callIcon, callIcon2;
		private TextView durationText, callText;
		private View audioLayout;
		public LeftAudioHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}

	class ArticleVoteHolder extends ItemViewHolder{
		private TextView nickName, timeText, nickNameText, akeyIdText, cardTypeText;
		private ImageView icon, statusIcon, sendingIcon, securityIcon, avatarImage, attenImage;
		private View cardView;
		public ArticleVoteHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}

	class EmojiHolder extends ItemViewHolder{
		private ImageView avatar, avatar2, statusIcon, attentionIcon;
		private TextView timeText, nameText, receiptText;
		private EmojiconTextView contentText;
		private RelativeLayout bubbleLayout;
		public EmojiHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}

	class NoticeHolder extends ItemViewHolder{
		private ImageView icon, attenImage, avatar, securityIcon, securityIcon2;
		private TextView durationText, timeText, audioText;
		private RelativeLayout audioLayout;
		public NoticeHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class AttachmentHolder extends ItemViewHolder{
		private ImageView icon, imageThumb, attenImage, sentFailedIcon, sendingProgressIcon, securityIcon;
		private TextView receiptsText, timeText;
		private View layoutImageBg;
		public AttachmentHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}		
	}
	
	class RightVideoHolder extends ItemViewHolder{
		private TextView receiptsText, timeText, progressText;
		private ImageView icon, videoThumb, sentFailedIcon, sendingProgressIcon, securityIcon, attenImage;
		private View layoutVideoBg;
		public RightVideoHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class RightBurnHolder extends BaseViewHolder{
		private TextView receiptsText, timeText, burnTitleText;
		private ImageView icon, burnIcon, sentFailedIcon, sendingProgressIcon, securityIcon, attenImage;
		private LinearLayout burnLayout;
		public RightBurnHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	/**
	 * Uses the progress fields inherited from FileProgressHolder (fileState, progressBar,
	 * progressText), which createRightFileHolder binds to the right_download views.
	 */
	class FileStateVoteHolder extends FileProgressHolder{
		private ImageView statusIcon, sendingIcon, securityIcon, attenImage, progressIcon, fileIcon;
		private TextView nickName, fileNameText, fileNameText2, fileSizeText;
		private LinearLayout fileLayout;

		public FileStateVoteHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	class FileMessageHolder extends ItemViewHolder{
		private ImageView avatar, avatar2, attentionIcon;
		private TextView nickname, timeText, contentText, contentText2, statusText;
		private View cardLayout;

		public FileMessageHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}

	class ForwardHolder extends ItemViewHolder{
		private ImageView avatar, sentFailedIcon, readIcon, errorIcon,emojiIcon, attenImage;
		private TextView nickname, timeText, sendText;
		private EmojiconTextView contentText;
		private RelativeLayout bubbleLayout;
		public ForwardHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	class AppArticleViewHolder extends ItemViewHolder{
		private ImageView avatar, avatar2,appLogo;
		private TextView nickname, timeText,fileSizeText,appName,bubbleView;
		private ImageView articleImage;
		private ImageView attentionIcon;
		private View articleView;

		public AppArticleViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	class AudioMessageViewHolder extends ItemViewHolder{
		private TextView nickname, timeText;
		private ImageView audioIcon, unreadIcon, statusIcon, attentionIcon,imageThumb;
		private View avatar;

		public AudioMessageViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}


	/**
	 * These listener fields are only read inside the create*Holder factories. Each listener is
	 * wired into a holder once, when the holder is built, and a null field leaves that view with
	 * no listener. Assigning a field later does not reach holders that already exist.
	 */
	private View.OnLongClickListener longClickListener = null;//item长按列表
	/**
	 * Every MessageClickListener is passed to both setOnClickListener and setOnTouchListener. That
	 * means it has to be both a View.OnClickListener and a View.OnTouchListener.
	 */
	private MessageClickListener audioClickListener2= null;
	private MessageClickListener videoClickListener= null;
	private MessageClickListener imageClickListener2= null;
	private MessageClickListener fileClickListener= null;
	private MessageClickListener burnClickListener2= null;
	private MessageClickListener resendClickListener= null;//重发click事件
	private MessageClickListener articleClickListener= null;
	private MessageClickListener cardClickListener= null;
	private MessageClickListener articleClickListener2= null;
	private List<ProgressItem> messages;
	private FileStateVoteHolder createRightFileHolder(View view ,int viewType) {

		FileStateVoteHolder holder = new FileStateVoteHolder(view,viewType);
		// The inflated layout must contain every id looked up here. findViewById returns null for
		// a missing id, and the listener calls below would then throw a NullPointerException.
		holder.replyView = view.findViewById(R.id.ref_head);
		holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
		holder.replyImage = (ImageView)view.findViewById(R.id.reply_pic);
		holder.replySender = (TextView) view.findViewById(R.id.reply_name);
		holder.replyText = (ExpandableTextView)view.findViewById(R.id.et_expandable_text);
		holder.fileIcon = (ImageView)view.findViewById(R.id.rightfile_iv_icon);
		holder.progressIcon = (ImageView)view.findViewById(R.id.right_file_icon);
		holder.fileNameText = (TextView) view.findViewById(R.id.rightfile_receipts_txt);
		holder.fileNameText2 = (TextView) view.findViewById(R.id.right_filename);
		holder.fileSizeText = (TextView) view.findViewById(R.id.right_filesize);
		holder.fileLayout = (LinearLayout) view.findViewById(R.id.btn_right_file);
		// Go by the ids, not the field names. nickName holds btn_right_time, and fileNameText
		// holds rightfile_receipts_txt. That receipts label is the view that gets
		// articleClickListener, as the receipts_txt views do in the other factories.
		holder.nickName = (TextView) view.findViewById(R.id.btn_right_time);
		holder.statusIcon = (ImageView)view.findViewById(R.id.rightfile_sent_failed_img);
		holder.sendingIcon = (ImageView)view.findViewById(R.id.rightfile_sending_progress_img);
		holder.securityIcon = (ImageView)view.findViewById(R.id.rightfile_security_img);
		holder.attenImage = (ImageView)view.findViewById(R.id.atten_msg_img);
		holder.fileState = (TextView) view.findViewById(R.id.right_filestate);
		holder.progressBar=(ProgressBar) view.findViewById(R.id.right_download_progress);
		holder.progressText=(TextView) view.findViewById(R.id.right_download_progress_txt);
		// Unlike the other factories, the resend view here gets only the click listener, not the
		// touch listener. statusIcon holds rightfile_sent_failed_img.
		if(resendClickListener!= null)
			holder.statusIcon.setOnClickListener(resendClickListener);
		if(longClickListener != null)
			holder.fileLayout.setOnLongClickListener(longClickListener);
		if(fileClickListener != null){
			holder.fileLayout.setOnClickListener(fileClickListener);
			holder.fileLayout.setOnTouchListener(fileClickListener);
		}
		if(articleClickListener != null){
			holder.fileNameText.setOnClickListener(articleClickListener);
			holder.fileNameText.setOnTouchListener(articleClickListener);
		}
		// Storing the holder as the view's tag lets code that is handed only the view get the
		// holder back through getTag(). It replaces any tag already set on the inflated root.
		view.setTag(holder);
		return holder;
	}
	private ForwardHolder createRightTextHolder(View view ,int viewType) {
		ForwardHolder holder = new ForwardHolder(view,viewType);
		holder.replyView = view.findViewById(R.id.ref_head);
		holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
		holder.replyImage = (ImageView)view.findViewById(R.id.reply_pic);
		holder.replySender = (TextView) view.findViewById(R.id.reply_name);
		holder.replyText = (ExpandableTextView)view.findViewById(R.id.et_expandable_text);
		holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
		holder.nickname = (TextView) view.findViewById(R.id.receipts_txt);
		holder.contentText = (EmojiconTextView)view.findViewById(R.id.btn_right_text);
		holder.sentFailedIcon = (ImageView)view.findViewById(R.id.sent_failed_img);
		// readIcon holds sending_progress_img, errorIcon holds security_img and emojiIcon holds
		// security_img_bottom. Go by these ids rather than the field names when changing what they
		// show.
		holder.readIcon = (ImageView)view.findViewById(R.id.sending_progress_img);
		holder.emojiIcon = (ImageView)view.findViewById(R.id.security_img_bottom);
		holder.errorIcon = (ImageView)view.findViewById(R.id.security_img);
		holder.attenImage = (ImageView)view.findViewById(R.id.atten_msg_img);
		holder.timeText = (TextView) view.findViewById(R.id.btn_right_time_right);
		holder.sendText = (TextView) view.findViewById(R.id.btn_right_time_bottom);
		holder.bubbleLayout = (RelativeLayout) view.findViewById(R.id.btn_right_text_long_click_id);

		if(resendClickListener!= null){
			holder.sentFailedIcon.setOnClickListener(resendClickListener);
			holder.sentFailedIcon.setOnTouchListener(resendClickListener);
		}
		// Both the bubble and the text inside it get the long-click listener, so a long press is
		// handled whichever of the two views receives it.
		if(longClickListener != null) {
			holder.bubbleLayout.setOnLongClickListener(longClickListener);
			holder.contentText.setOnLongClickListener(longClickListener);
		}
		// articleClickListener always goes on the name or receipts label of the holder. Here that
		// is nickname, which holds receipts_txt.
		if(articleClickListener != null) {
			holder.nickname.setOnClickListener(articleClickListener);
			holder.nickname.setOnTouchListener(articleClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	private AttachmentHolder createRightImageHolder(View view ,int viewType) {
		AttachmentHolder holder = new AttachmentHolder(view,viewType);
		holder.replyView = view.findViewById(R.id.ref_head);
		holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
		holder.replyImage = (ImageView)view.findViewById(R.id.reply_pic);
		holder.replySender = (TextView) view.findViewById(R.id.reply_name);
		holder.replyText = (ExpandableTextView)view.findViewById(R.id.et_expandable_text);
		holder.layoutImageBg = view.findViewById(R.id.layout_right_image_bg);
		holder.icon = (ImageView)view.findViewById(R.id.iv_icon);
		holder.receiptsText = (TextView) view.findViewById(R.id.receipts_txt);
		holder.imageThumb = (ImageView)view.findViewById(R.id.iv_right_image_thumb);
		holder.sentFailedIcon = (ImageView)view.findViewById(R.id.sent_failed_img)	;
		holder.sendingProgressIcon = (ImageView)view.findViewById(R.id.sending_progress_img);
		holder.securityIcon = (ImageView)view.findViewById(R.id.security_img);
		holder.timeText = (TextView) view.findViewById(R.id.btn_right_time);
		holder.attenImage = (ImageView)view.findViewById(R.id.atten_msg_img);

		if(resendClickListener!= null){
			holder.sentFailedIcon.setOnClickListener(resendClickListener);
			holder.sentFailedIcon.setOnTouchListener(resendClickListener);
		}
		// Each factory gives the adapter's content listener for its type (image, audio, video,
		// burn, card, file) to the main content view. The long-click listener goes on that same
		// view.
		if(imageClickListener2 != null){
			holder.imageThumb.setOnClickListener(imageClickListener2);
			holder.imageThumb.setOnTouchListener(imageClickListener2);
		}
		if(longClickListener != null)
			holder.imageThumb.setOnLongClickListener(longClickListener);
		if(articleClickListener != null) {
			holder.receiptsText.setOnClickListener(articleClickListener);
			holder.receiptsText.setOnTouchListener(articleClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	private NoticeHolder createRightAudioHolder(View view ,int viewType) {
		NoticeHolder holder = new NoticeHolder(view,viewType);
		holder.replyView = view.findViewById(R.id.ref_head);
		holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
		holder.replyImage = (ImageView)view.findViewById(R.id.reply_pic);
		holder.replySender = (TextView) view.findViewById(R.id.reply_name);
		holder.replyText = (ExpandableTextView)view.findViewById(R.id.et_expandable_text);
		holder.audioLayout = (RelativeLayout) view.findViewById(R.id.rl_right_audio);
		holder.icon = (ImageView)view.findViewById(R.id.iv_icon);
		holder.durationText = (TextView) view.findViewById(R.id.receipts_txt);
		holder.audioText = (TextView) view.findViewById(R.id.btn_right_audio);
		// securityIcon holds the sent_failed_img view, which is why it gets the resend listener
		// below. avatar holds sending_progress_img and securityIcon2 holds security_img.
		holder.securityIcon = (ImageView)view.findViewById(R.id.sent_failed_img);
		holder.avatar = (ImageView)view.findViewById(R.id.sending_progress_img);
		holder.securityIcon2 = (ImageView)view.findViewById(R.id.security_img);
		holder.attenImage = (ImageView)view.findViewById(R.id.atten_msg_img);
		holder.timeText = (TextView) view.findViewById(R.id.btn_right_time);

		if(resendClickListener!= null){
			holder.securityIcon.setOnClickListener(resendClickListener);
			holder.securityIcon.setOnTouchListener(resendClickListener);
		}
		if(audioClickListener2 != null){
			holder.audioLayout.setOnClickListener(audioClickListener2);
			holder.audioLayout.setOnTouchListener(audioClickListener2);
		}
		if(longClickListener != null)
			holder.audioLayout.setOnLongClickListener(longClickListener);
		if(articleClickListener != null) {
			holder.durationText.setOnClickListener(articleClickListener);
			holder.durationText.setOnTouchListener(articleClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	private RightVideoHolder createRightVideoHolder(View view ,int viewType) {
		RightVideoHolder holder = new RightVideoHolder(view,viewType);
		holder.replyView = view.findViewById(R.id.ref_head);
		holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
		holder.replyImage = (ImageView)view.findViewById(R.id.reply_pic);
		holder.replySender = (TextView) view.findViewById(R.id.reply_name);
		holder.replyText = (ExpandableTextView)view.findViewById(R.id.et_expandable_text);
		holder.layoutVideoBg = view.findViewById(R.id.layout_right_video_bg);
		holder.icon = (ImageView)view.findViewById(R.id.iv_icon);
		holder.receiptsText = (TextView) view.findViewById(R.id.receipts_txt);
		holder.videoThumb = (ImageView)view.findViewById(R.id.iv_right_video_thumb);
		holder.sentFailedIcon = (ImageView)view.findViewById(R.id.sent_failed_img);
		holder.sendingProgressIcon = (ImageView)view.findViewById(R.id.sending_progress_img);
		holder.progressText = (TextView) view.findViewById(R.id.progress_txt);
		holder.securityIcon = (ImageView)view.findViewById(R.id.security_img);
		holder.attenImage = (ImageView)view.findViewById(R.id.atten_msg_img);
		holder.timeText = (TextView) view.findViewById(R.id.btn_right_time);
		if(resendClickListener!= null){
			holder.sentFailedIcon.setOnClickListener(resendClickListener);
			holder.sentFailedIcon.setOnTouchListener(resendClickListener);
		}
		if(videoClickListener != null){
			holder.videoThumb.setOnClickListener(videoClickListener);
			holder.videoThumb.setOnTouchListener(videoClickListener);
		}
		if(longClickListener != null)
			holder.videoThumb.setOnLongClickListener(longClickListener);
		if(articleClickListener != null) {
			holder.receiptsText.setOnClickListener(articleClickListener);
			holder.receiptsText.setOnTouchListener(articleClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	/**
	 * RightBurnHolder extends BaseViewHolder directly, which declares no reply fields, so none of
	 * the ref_head reply views are looked up for it.
	 */
	private RightBurnHolder createRightBurnHolder(View view ,int viewType) {
		final RightBurnHolder holder = new RightBurnHolder(view,viewType);
		holder.icon = (ImageView)view.findViewById(R.id.iv_icon);
		holder.receiptsText = (TextView) view.findViewById(R.id.receipts_txt);
		holder.burnIcon = (ImageView)view.findViewById(R.id.btn_right_burn);
		holder.burnTitleText = (TextView) view.findViewById(R.id.right_burn_title);
		holder.burnLayout = (LinearLayout) view.findViewById(R.id.new_burn_right_view);
		holder.sentFailedIcon = (ImageView)view.findViewById(R.id.sent_failed_img);
		holder.sendingProgressIcon = (ImageView)view.findViewById(R.id.sending_progress_img);
		holder.securityIcon = (ImageView)view.findViewById(R.id.security_img);
		holder.attenImage = (ImageView)view.findViewById(R.id.atten_msg_img);
		holder.timeText = (TextView) view.findViewById(R.id.btn_right_time);

		if(resendClickListener!= null){
			holder.sentFailedIcon.setOnClickListener(resendClickListener);
			holder.sentFailedIcon.setOnTouchListener(resendClickListener);
		}
		if(burnClickListener2!= null){
			holder.burnLayout.setOnClickListener(burnClickListener2);
			holder.burnLayout.setOnTouchListener(burnClickListener2);
		}
		if(longClickListener != null)
			holder.burnLayout.setOnLongClickListener(longClickListener);
		if(articleClickListener != null) {
			holder.receiptsText.setOnClickListener(articleClickListener);
			holder.receiptsText.setOnTouchListener(articleClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	/**
	 * Card holder for the right-hand layout. The whole card_view takes the long-press and card
	 * listeners, and the receipts label takes articleClickListener.
	 */
	private ArticleVoteHolder createCardHolder2(View view , int viewType) {
		ArticleVoteHolder holder =new ArticleVoteHolder(view,viewType);
		holder.replyView = view.findViewById(R.id.ref_head);
		holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
		holder.replyImage = (ImageView)view.findViewById(R.id.reply_pic);
		holder.replySender = (TextView) view.findViewById(R.id.reply_name);
		holder.replyText = (ExpandableTextView)view.findViewById(R.id.et_expandable_text);
		holder.icon = (ImageView)view.findViewById(R.id.iv_icon);
		holder.nickName = (TextView) view.findViewById(R.id.receipts_txt);
		holder.statusIcon = (ImageView)view.findViewById(R.id.sent_failed_img);
		holder.sendingIcon = (ImageView)view.findViewById(R.id.sending_progress_img);
		holder.securityIcon = (ImageView)view.findViewById(R.id.security_img);
		holder.attenImage = (ImageView)view.findViewById(R.id.atten_msg_img);
		holder.avatarImage = (ImageView)view.findViewById(R.id.avatar_imgview);
		holder.nickNameText = (TextView) view.findViewById(R.id.nick_name_txt);
		holder.cardTypeText = (TextView) view.findViewById(R.id.card_type_txt);
		holder.akeyIdText = (TextView) view.findViewById(R.id.akey_id_txt);
		holder.timeText = (TextView) view.findViewById(R.id.timestamp_txt);
		holder.cardView = view.findViewById(R.id.card_view);
		// akey_id_txt is forced visible on every new card holder, whatever visibility the layout
		// gives it.
		holder.akeyIdText.setVisibility(View.VISIBLE);

		if(resendClickListener != null){
			holder.statusIcon.setOnClickListener(resendClickListener);
			holder.statusIcon.setOnTouchListener(resendClickListener);
		}
		if(longClickListener != null)
			holder.cardView.setOnLongClickListener(longClickListener);
		if(cardClickListener != null){
			holder.cardView.setOnClickListener(cardClickListener);
			holder.cardView.setOnTouchListener(cardClickListener);
		}
		if(articleClickListener != null) {
			holder.nickName.setOnClickListener(articleClickListener);
			holder.nickName.setOnTouchListener(articleClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	/**
	 * Single-article holder. The whole single_article_layout takes articleClickListener2 and the
	 * long-press listener, while nickName takes articleClickListener like the other factories'
	 * labels.
	 */
	private ArticleHolder3 createArticleHolder2(View view ,int viewType) {

		ArticleHolder3 holder = new ArticleHolder3(view,viewType);
		holder.replyView = view.findViewById(R.id.ref_head);
		holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
		holder.replyImage = (ImageView)view.findViewById(R.id.reply_pic);
		holder.replySender = (TextView) view.findViewById(R.id.reply_name);
		holder.replyText = (ExpandableTextView)view.findViewById(R.id.et_expandable_text);
		holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
		holder.nickName = (TextView) view.findViewById(R.id.receipts_txt);
		// cardIcon holds sent_failed_img and so gets the resend listener. avatar2 holds
		// sending_progress_img, attentionIcon holds security_img and playIcon holds atten_msg_img.
		holder.cardIcon = (ImageView)view.findViewById(R.id.sent_failed_img);
		holder.avatar2 = (ImageView)view.findViewById(R.id.sending_progress_img);
		holder.attentionIcon = (ImageView)view.findViewById(R.id.security_img);
		holder.playIcon = (ImageView)view.findViewById(R.id.atten_msg_img);
		holder.articleImage = (ImageView)view.findViewById(R.id.iv_single_article_img);
		holder.fileStateText = (TextView) view.findViewById(R.id.tv_title);
		holder.abstractText = (TextView) view.findViewById(R.id.tv_abstract);
		holder.timeText = (TextView) view.findViewById(R.id.timestamp_txt);
		holder.articleLayout = view.findViewById(R.id.single_article_layout);
		if(resendClickListener != null){
			holder.cardIcon.setOnClickListener(resendClickListener);
			holder.cardIcon.setOnTouchListener(resendClickListener);
		}
		if(longClickListener != null)
			holder.articleLayout.setOnLongClickListener(longClickListener);
		// articleClickListener2 handles taps on the article body. It is separate from
		// articleClickListener, which is attached to nickName just below.
		if(articleClickListener2 != null){
			holder.articleLayout.setOnClickListener(articleClickListener2);
			holder.articleLayout.setOnTouchListener(articleClickListener2);
		}
		if(articleClickListener != null) {
			holder.nickName.setOnClickListener(articleClickListener);
			holder.nickName.setOnTouchListener(articleClickListener);
		}
		view.setTag(holder);
		return holder;
	}
}
