package app.im.ui.view;
import app.im.R;
import ak.im.listener.MessageClickListener;
import app.im.module.Group;
import app.im.module.ProgressItem;
import app.im.module.Topic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Adapter whose holders are built by the create*ViewHolder methods below. Each holder takes only
 * the listeners that are non-null when it is built. A listener field assigned later reaches only
 * holders built after that.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.BaseViewHolder>{
	
	public static class ViewState
	{
		boolean selected;
	}
	
	private Context context;
	
	private Topic config;
	
	private List<ProgressItem> messages;
	
	private String chatType;
	
	private Group group;
	
	/**
	 * Weak, so the decoded bitmap can be reclaimed once nothing else holds it strongly.
	 * loadCachedBitmap then decodes it again.
	 */
	private WeakReference<Bitmap> cachedBitmap;
	
	private LayoutInflater inflater;
	
	private View.OnLongClickListener longClickListener = null;
	private MessageClickListener resendClickListener = null;//点击重发
	private MessageClickListener articleClickListener = null;//点击回执
	private MessageClickListener articleClickListener2 = null;//点击文章
	private MessageClickListener appArticleClickListener = null;//点击应用卡片
	private MessageClickListener sendClickListener = null;//点击计票
	private View.OnLongClickListener fileLongClickListener = null;
	private MessageClickListener callClickListener = null;//点击通话
	private MessageClickListener reviewClickListener = null;//点击审阅


	/**
	 * Binds a vote item. Every id looked up here must exist in the inflated layout. A missing id
	 * leaves its field null, and the listener calls below then throw if the matching listener is
	 * set.
	 */
	private GroupFileMessageHolder createGroupFileViewHolder(View view, int type)
	{
		GroupFileMessageHolder holder = new GroupFileMessageHolder(view, type);
		holder.replyView = view.findViewById(R.id.ref_head);
		holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
		holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
		holder.replySender = (TextView) view.findViewById(R.id.reply_name);
		holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);
		holder.icon = (ImageView) view.findViewById(R.id.iv_icon);
		holder.receiptsText = (TextView) view.findViewById(R.id.receipts_txt);
		holder.sentFailedIcon = (ImageView) view.findViewById(R.id.sent_failed_img);
		holder.sendingProgressIcon = (ImageView) view.findViewById(R.id.sending_progress_img);
		holder.securityIcon = (ImageView) view.findViewById(R.id.security_img);
		holder.attenImage = (ImageView) view.findViewById(R.id.atten_msg_img);
		holder.voteSubjectText = (TextView) view.findViewById(R.id.tv_vote_subject);
		holder.voteOp1Text = (TextView) view.findViewById(R.id.tv_vote_op1);
		holder.voteOp2Text = (TextView) view.findViewById(R.id.tv_vote_op2);
		holder.timestampText = (TextView) view.findViewById(R.id.timestamp_txt);
		holder.voteView = view.findViewById(R.id.vote_view);
		// MessageClickListener is passed to both setOnClickListener and setOnTouchListener, so it
		// implements both View.OnClickListener and View.OnTouchListener.
		if (resendClickListener != null)
		{
			holder.sentFailedIcon.setOnClickListener(resendClickListener);
			holder.sentFailedIcon.setOnTouchListener(resendClickListener);
		}
		// Long press is attached to the vote block only, not to the whole item view.
		if (longClickListener != null)
		{
			holder.voteView.setOnLongClickListener(longClickListener);
		}
		// Taps on the vote block go to sendClickListener.
		if (sendClickListener != null)
		{
			holder.voteView.setOnClickListener(sendClickListener);
			holder.voteView.setOnTouchListener(sendClickListener);
		}
		if (articleClickListener != null)
		{
			holder.receiptsText.setOnClickListener(articleClickListener);
			holder.receiptsText.setOnTouchListener(articleClickListener);
		}
		// Lets code that has only the item view reach this holder through getTag().
		view.setTag(holder);
		return holder;
	}
	
	/**
	 * Same shape as the vote binder, but the block under R.id.review_view takes
	 * reviewClickListener instead of sendClickListener.
	 */
	private GroupImageMessageHolder createGroupImageViewHolder(View view, int type)
	{
		GroupImageMessageHolder holder = new GroupImageMessageHolder(view, type);
		holder.replyView = view.findViewById(R.id.ref_head);
		holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
		holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
		holder.replySender = (TextView) view.findViewById(R.id.reply_name);
		holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);
		holder.iconView = (ImageView) view.findViewById(R.id.iv_icon);
		holder.receiptsText = (TextView) view.findViewById(R.id.receipts_txt);
		holder.sentFailedIcon = (ImageView) view.findViewById(R.id.sent_failed_img);
		holder.sendingProgressIcon = (ImageView) view.findViewById(R.id.sending_progress_img);
		holder.securityIcon = (ImageView) view.findViewById(R.id.security_img);
		holder.attenImage = (ImageView) view.findViewById(R.id.atten_msg_img);
		holder.reviewSubjectText = (TextView) view.findViewById(R.id.tv_review_subject);
		holder.reviewOp1Text = (TextView) view.findViewById(R.id.tv_review_op1);
		holder.reviewOp2Text = (TextView) view.findViewById(R.id.tv_review_op2);
		holder.timestampText = (TextView) view.findViewById(R.id.timestamp_txt);
		holder.reviewView = view.findViewById(R.id.review_view);
		if (resendClickListener != null)
		{
			holder.sentFailedIcon.setOnClickListener(resendClickListener);
			holder.sentFailedIcon.setOnTouchListener(resendClickListener);
		}
		if (longClickListener != null)
		{
			holder.reviewView.setOnLongClickListener(longClickListener);
		}
		if (reviewClickListener != null) {
			holder.reviewView.setOnClickListener(reviewClickListener);
			holder.reviewView.setOnTouchListener(reviewClickListener);
		}
		if (articleClickListener != null)
		{
			holder.receiptsText.setOnClickListener(articleClickListener);
			holder.receiptsText.setOnTouchListener(articleClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	
	/**
	 * Call item with no quoted-reply header to bind. callIcon reads R.id.security_img and
	 * callIcon2 reads R.id.btn_right_call.
	 */
	private LeftAudioHolder createLeftAudioViewHolder(View view, int type)
	{
		LeftAudioHolder holder = new LeftAudioHolder(view, type);
		holder.avatar = (ImageView) view.findViewById(R.id.iv_icon);
		holder.callIcon2 = (ImageView) view.findViewById(R.id.btn_right_call);
		holder.callText = (TextView) view.findViewById(R.id.right_call_title);
		holder.callIcon = (ImageView) view.findViewById(R.id.security_img);
		holder.durationText = (TextView) view.findViewById(R.id.btn_right_time);
		holder.audioLayout = view.findViewById(R.id.right_call_view);
		// Unlike the other binders, the call listener is set only as a click listener here, with
		// no touch listener.
		if (callClickListener != null)
		{
			holder.audioLayout.setOnClickListener(callClickListener);
		}
		if (longClickListener != null)
		{
			holder.audioLayout.setOnLongClickListener(longClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	
	/**
	 * Field names do not match the ids: cardImage is R.id.sent_failed_img, bodyImage is
	 * R.id.sending_progress_img and contentView is R.id.receipts_txt.
	 */
	private SingleArticleHolder createSingleArticleViewHolder(View view, int type)
	{
		SingleArticleHolder holder = new SingleArticleHolder(view, type);
		holder.replyView = view.findViewById(R.id.ref_head);
		holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
		holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
		holder.replySender = (TextView) view.findViewById(R.id.reply_name);
		holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);
		holder.avatarView = (ImageView) view.findViewById(R.id.iv_icon);
		holder.contentView = (TextView) view.findViewById(R.id.receipts_txt);
		holder.cardImage = (ImageView) view.findViewById(R.id.sent_failed_img);
		holder.bodyImage = (ImageView) view.findViewById(R.id.sending_progress_img);
		holder.encryptIcon = (ImageView) view.findViewById(R.id.security_img);
		holder.logoImage = (ImageView) view.findViewById(R.id.atten_msg_img);
		holder.attentionIcon = (ImageView) view.findViewById(R.id.iv_single_article_img);
		holder.titleText = (TextView) view.findViewById(R.id.tv_title);
		holder.descText = (TextView) view.findViewById(R.id.tv_abstract);
		holder.timeText = (TextView) view.findViewById(R.id.timestamp_txt);
		holder.sourceText = (TextView) view.findViewById(R.id.tv_app_name);
		holder.thumbImage = (ImageView) view.findViewById(R.id.iv_app_logo);
		holder.container = view.findViewById(R.id.single_article_layout);

		// The listeners follow the ids, not the field names, so cardImage gets the resend
		// listener.
		if (resendClickListener != null)
		{
			holder.cardImage.setOnClickListener(resendClickListener);
			holder.cardImage.setOnTouchListener(resendClickListener);
		}
		if (longClickListener != null)
		{
			holder.container.setOnLongClickListener(longClickListener);
		}
		// Tap on the whole card layout goes to the app-card listener, and long press on it goes to
		// the shared long-click listener.
		if (appArticleClickListener != null)
		{
			holder.container.setOnClickListener(appArticleClickListener);
			holder.container.setOnTouchListener(appArticleClickListener);
		}
		// contentView gets the receipt listener for the same reason.
		if (articleClickListener != null)
		{
			holder.contentView.setOnClickListener(articleClickListener);
			holder.contentView.setOnTouchListener(articleClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	
	/**
	 * Fields are matched to ids by position, not by name: nameText is R.id.receipts_txt, linkText
	 * is R.id.article_title and titleText is R.id.article_url.
	 */
	private ArticleHolder createArticleViewHolder(View view, int type)
	{
		ArticleHolder holder = new ArticleHolder(view, type);
		holder.replyView = view.findViewById(R.id.ref_head);
		holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
		holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
		holder.replySender = (TextView) view.findViewById(R.id.reply_name);
		holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);
		holder.avatarView = (ImageView) view.findViewById(R.id.iv_icon);
		holder.nameText = (TextView) view.findViewById(R.id.receipts_txt);
		holder.bubbleIcon = (ImageView) view.findViewById(R.id.sent_failed_img);
		holder.lockIcon = (ImageView) view.findViewById(R.id.sending_progress_img);
		holder.statusIcon = (ImageView) view.findViewById(R.id.security_img);
		holder.unreadIcon = (ImageView) view.findViewById(R.id.atten_msg_img);
		holder.thumbIcon = (ImageView) view.findViewById(R.id.article_img);
		holder.linkText = (TextView) view.findViewById(R.id.article_title);
		holder.titleText = (TextView) view.findViewById(R.id.article_url);
		holder.descText = (TextView) view.findViewById(R.id.article_from);
		holder.sourceText = (TextView) view.findViewById(R.id.article_desc);
		holder.timeText = (TextView) view.findViewById(R.id.timestamp_txt);
		holder.rootView = view.findViewById(R.id.article_view);
		// Only the receipt text gets a tap listener here. The article block itself gets only its
		// long press, and no resend listener is bound.
		if (articleClickListener != null)
		{
			holder.nameText.setOnClickListener(articleClickListener);
			holder.nameText.setOnTouchListener(articleClickListener);
		}
		if (longClickListener != null)
		{
			holder.rootView.setOnLongClickListener(longClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	
	/**
	 * The card's clickable area is the item view itself, so tap and long press cover the whole
	 * row.
	 */
	private CardHolder createCardViewHolder(View view, int type)
	{
		CardHolder holder = new CardHolder(view, type);
		holder.cardAvatar = (ImageView) view.findViewById(R.id.iv_single_article_img);
		holder.cardTypeText = (TextView) view.findViewById(R.id.tv_single_title);
		holder.actionText = (TextView) view.findViewById(R.id.tv_view_all);
		holder.cardNameText = (TextView) view.findViewById(R.id.tv_single_abstract);
		holder.cardContainer = view;
		
		if (longClickListener != null)
		{
			holder.cardContainer.setOnLongClickListener(longClickListener);
		}
		// The article listener is set only as a click listener here, with no touch listener.
		if (articleClickListener2 != null)
		{
			holder.cardContainer.setOnClickListener(articleClickListener2);
		}
		view.setTag(holder);
		return holder;
	}
	
	/**
	 * The layout root must be a ViewGroup whose first child is an ArticleMultiView. Any other root
	 * gives a ClassCastException, and an empty one leaves articleView null, so the calls below
	 * throw a NullPointerException.
	 */
	private ArticleHolder2 createArticlesHolder(View view, int type)
	{
		ArticleHolder2 holder = new ArticleHolder2(view, type);
		holder.articleView = (ArticleMultiView) ((ViewGroup)view).getChildAt(0);
		if (longClickListener != null)
		{
			holder.articleView.setOnLongClickListener(longClickListener);
		}
		// Unlike the other binders, these two setters are called even when the listener is null,
		// so a null is passed on to the article view as is.
		holder.articleView.setArticleClickListener(articleClickListener2);
		// The long-click listener reaches the article view twice: once on the view itself when
		// non-null, and once through its own article setter.
		holder.articleView.setArticleLongClickListener(longClickListener);
		view.setTag(holder);
		return holder;
	}
	
	/**
	 * Holds one bitmap in total, not one per id. While the earlier bitmap is still reachable, it
	 * is returned whatever id is passed.
	 */
	private Bitmap loadCachedBitmap(int id)
	{
		// A cleared reference and a never-created one are handled alike, by decoding again.
		if (cachedBitmap == null || cachedBitmap.get() == null)
		{
			// If decoding yields null, the reference holds null, the method returns null, and the
			// next call decodes again.
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
			cachedBitmap = new WeakReference<Bitmap>(bitmap);
		}
		return cachedBitmap.get();
	}
	
	
	public void setTopic(Topic config)
	{
		this.config = config;
	}
	
	/**
	 * Base for all holders. viewType is fixed at construction, while key and position are plain
	 * fields for the caller to fill in.
	 */
	public static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
		
		public BaseViewHolder(View itemView, int viewType) {
			super(itemView);
			this.viewType = viewType;
		}
		
		public String key;
		
		int position;
		
		int viewType;
	}
	
	/**
	 * Adds the quoted-reply header views used by most message types. BurnMessageHolder,
	 * ArticleHolder2, CardHolder, TimeHolder, DateHolder, EmptyHolder and RightBurnHolder extend
	 * BaseViewHolder directly and have no such header.
	 */
	class ItemViewHolder extends BaseViewHolder
	{
		protected View replyView;
		
		protected View replyImageContainer;
		
		protected ImageView replyImage;
		
		protected TextView replySender;
		
		protected ExpandableTextView replyText;
		
		public ItemViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class ImageViewHolder extends ItemViewHolder
	{
		private ImageView avatar2;
		
		private ImageView statusIcon;
		
		private ImageView lockIcon;
		
		private TextView timeText;
		
		private ImageView attentionIcon;
		
		private View avatar;
		
		private TextView nickname;
		
		public ImageViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class AudioViewHolder extends ItemViewHolder
	{
		private ImageView avatar;
		
		private TextView audioText;
		
		private TextView timeText;
		
		private TextView durationText;
		
		private ImageView securityIcon;
		
		private RelativeLayout bubbleLayout;
		
		private ImageView attentionIcon;
		
		private ImageView unreadIcon;
		
		public AudioViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
			
		}
	}
	
	class AudioMessageViewHolder extends ItemViewHolder
	{
		private TextView timeText;
		
		private ImageView statusIcon;
		
		private TextView nickname;
		
		private View avatar;
		
		private ImageView imageThumb;
		
		private ImageView audioIcon;
		
		private ImageView attentionIcon;
		
		private ImageView unreadIcon;
		
		public AudioMessageViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class BurnMessageHolder extends BaseViewHolder
	{
		private ImageView avatar2;
		
		private ImageView lockIcon;
		
		private TextView timeText;
		
		private LinearLayout bubbleLayout;
		
		private TextView burnText;
		
		private TextView digestText;
		
		private ImageView attentionIcon;
		
		private ImageView avatar;
		
		public BurnMessageHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class EmojiHolder extends ItemViewHolder
	{
		private TextView timeText;
		
		private EmojiconTextView contentText;
		
		private ImageView statusIcon;
		
		private ImageView avatar;
		
		private TextView nameText;
		
		private TextView receiptText;
		
		private ImageView avatar2;
		
		private ImageView attentionIcon;
		
		private RelativeLayout bubbleLayout;
		
		public EmojiHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class ArticleHolder extends ItemViewHolder
	{
		private ImageView avatarView;
		
		private TextView nameText;
		
		private ImageView bubbleIcon;
		
		private ImageView lockIcon;
		
		private ImageView statusIcon;
		
		private ImageView thumbIcon;
		
		private TextView timeText;
		
		private TextView titleText;
		
		private TextView linkText;
		
		private TextView descText;
		
		private TextView sourceText;
		
		private ImageView unreadIcon;
		
		private View rootView;

		public ArticleHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class CardMessageHolder extends ItemViewHolder
	{
		private ImageView avatar;
		
		private TextView nickname;
		
		private ImageView avatar2;
		
		private ImageView attentionIcon;
		
		private ImageView articleImage;
		
		private TextView timeText;
		
		private TextView statusText;
		
		private TextView digestText;
		
		private View articleView;

		public CardMessageHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class FileHolder extends ItemViewHolder
	{
		private TextView timeText;
		
		private TextView contentText;
		
		private ImageView avatar;
		
		private ImageView bubbleIcon;
		
		private TextView nickname;
		
		private TextView option1;
		
		private TextView extraText;
		
		private ImageView attentionIcon;
		
		private View divider;

		public FileHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class CallLogHolder extends ItemViewHolder
	{
		private TextView durationText;
		
		private ImageView avatar;
		
		private TextView callText;
		
		private ImageView callIcon;
		
		private TextView nickname;
		
		private ImageView bubbleIcon;
		
		private View callView;
		
		public CallLogHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class CardViewHolder extends ItemViewHolder
	{
		private TextView nickname;
		
		private ImageView bubbleIcon;
		
		private ImageView avatarImage;
		
		private TextView timeText;
		
		private TextView digestText;
		
		private TextView akeyId;
		
		private TextView cardType;
		
		private ImageView attentionIcon;
		
		private ImageView avatar;
		
		private View cardView;
		
		public CardViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class ArticleHolder3 extends ItemViewHolder
	{
		private ImageView articleImage;
		
		private TextView fileStateText;
		
		private TextView nickName;
		
		private TextView timeText;
		
		private ImageView avatar2;
		
		private TextView abstractText;
		
		private ImageView attentionIcon;
		
		private ImageView avatar;
		
		private ImageView cardIcon;
		
		private ImageView playIcon;
		
		private View articleLayout;
		
		public ArticleHolder3(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class SingleArticleHolder extends ItemViewHolder
	{
		private ImageView avatarView;
		
		private TextView contentView;
		
		private ImageView cardImage;
		
		private ImageView bodyImage;
		
		private ImageView encryptIcon;
		
		private ImageView attentionIcon;
		
		private ImageView logoImage;
		
		private TextView timeText;
		
		private TextView titleText;
		
		private TextView descText;
		
		private TextView sourceText;
		
		private ImageView thumbImage;
		
		private View container;

		public SingleArticleHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class GroupFileMessageHolder extends ItemViewHolder
	{
		private ImageView icon;
		
		private TextView receiptsText;
		
		private ImageView sentFailedIcon;
		
		private ImageView sendingProgressIcon;
		
		private ImageView securityIcon;
		
		private TextView timestampText;
		
		private TextView voteSubjectText;
		
		private TextView voteOp1Text;
		
		private TextView voteOp2Text;
		
		private ImageView attenImage;
		//计票消息
		private View voteView;

		public GroupFileMessageHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class GroupImageMessageHolder extends ItemViewHolder
	{
		private ImageView iconView;
		
		private TextView receiptsText;
		
		private ImageView sentFailedIcon;
		
		private ImageView sendingProgressIcon;
		
		private ImageView securityIcon;
		
		private TextView timestampText;
		
		private TextView reviewSubjectText;
		
		private TextView reviewOp1Text;
		
		private TextView reviewOp2Text;
		
		private ImageView attenImage;
		
		/**
		 * Tap and long-press target of the review item, bound in createGroupImageViewHolder.
		 */
		private View reviewView;

		public GroupImageMessageHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	
	class LeftAudioHolder extends ItemViewHolder
	{
		private TextView durationText;
		
		private ImageView callIcon;
		
		private TextView callText;
		
		private ImageView avatar;
		
		private ImageView callIcon2;
		
		private View audioLayout;

		public LeftAudioHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}

	
	class ArticleHolder2 extends BaseViewHolder
	{
		/**
		 * The first child of the item view, read by position rather than by id.
		 */
		ArticleMultiView articleView;
		
		public ArticleHolder2 (View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class CardHolder extends BaseViewHolder
	{
		TextView cardTypeText;
		
		TextView cardNameText;
		
		TextView actionText;
		
		ImageView cardAvatar;
		
		/**
		 * Same object as itemView, so listeners set on it cover the whole row.
		 */
		View cardContainer;
		
		public CardHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class TimeHolder extends BaseViewHolder
	{
		private TextView tipsText;
		
		public TimeHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class FileMessageHolder extends ItemViewHolder
	{
		private TextView timeText;
		
		private TextView contentText;
		
		private TextView contentText2;
		
		private TextView statusText;
		
		private TextView nickname;
		
		private ImageView avatar;
		
		private ImageView avatar2;
		
		private ImageView attentionIcon;
		
		private View cardLayout;
		
		public FileMessageHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
		
	}
	
	class AppArticleViewHolder extends ItemViewHolder
	{
		private TextView appName;
		
		private ImageView avatar;
		
		private TextView nickname;
		
		private ImageView articleImage;
		
		private TextView timeText;
		
		private TextView bubbleView;
		
		private TextView fileSizeText;
		
		private ImageView appLogo;
		
		private ImageView attentionIcon;
		
		private ImageView avatar2;
		
		private View articleView;
		
		public AppArticleViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class ArticleVoteHolder extends ItemViewHolder
	{
		private TextView timeText;
		
		private ImageView icon;
		
		private ImageView statusIcon;
		
		private ImageView sendingIcon;
		
		private TextView nickNameText;
		
		private TextView nickName;
		
		private TextView akeyIdText;
		
		private TextView cardTypeText;
		
		private ImageView avatarImage;
		
		private ImageView securityIcon;
		
		private ImageView attenImage;
		
		private View cardView;
		
		public ArticleVoteHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Public, unlike most holders. It is the base of FileStateHolder and FileStateVoteHolder,
	 * which share its progress bar, progress text and file-state text.
	 */
	public class FileProgressHolder extends ItemViewHolder
	{
		protected ProgressBar progressBar;
		
		protected TextView progressText;
		
		protected TextView fileState;
		
		public FileProgressHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
		
		public TextView getmFilestate() {
			return fileState;
		}
		
		public TextView getmProgressTextView() {
			return progressText;
		}
		
	}
	
	public class FileStateHolder extends FileProgressHolder
	{
		private ImageView avatar;
		
		private ImageView avatar2;
		
		private ImageView actionIcon;
		
		private TextView timeText;
		
		private TextView nameText;
		
		private TextView fileNameText;
		
		private TextView sizeText;
		
		private LinearLayout container;
		
		private ImageView unreadIcon;
		
		private ImageView downloadIcon;
		
		public FileStateHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class ArticleVoteHolder2 extends ItemViewHolder
	{
		private ImageView articleImage;
		
		private TextView fileStateText;
		
		private TextView nickName;
		
		private TextView timeText;
		
		private ImageView avatar2;
		
		private TextView abstractText;
		
		private TextView statusText;
		
		private TextView nameText;
		
		private ImageView avatar;
		
		private ImageView attentionIcon;
		
		private View articleLayout;
		
		public ArticleVoteHolder2(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class FileStateVoteHolder extends FileProgressHolder
	{
		private ImageView progressIcon;
		
		private TextView fileNameText2;
		
		private TextView nicknameText;
		
		private LinearLayout fileLayout;
		
		private TextView fileNameText;
		
		private TextView fileSizeText;
		
		private ImageView fileIcon;
		
		private ImageView securityIcon;
		
		private ImageView avatar;
		
		private ImageView securityIcon2;
		
		private ImageView attenImage;
		
		public FileStateVoteHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class DateHolder extends BaseViewHolder
	{
		private TextView timeTipText;
		
		public DateHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
		
	}
	
	class EmptyHolder extends BaseViewHolder
	{
		public EmptyHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class ForwardHolder extends ItemViewHolder
	{
		private EmojiconTextView contentText;
		
		private ImageView avatar;
		
		private ImageView emojiIcon;
		
		private TextView nickname;
		
		private TextView timeText;
		
		private ImageView sentFailedIcon;
		
		private TextView sendText;
		
		private ImageView attenImage;
		
		private ImageView readIcon;
		
		private RelativeLayout bubbleLayout;
		
		private ImageView errorIcon;
		
		public ForwardHolder(View itemView, int viewType) {
			super(itemView, viewType);
			
		}
	}
	
	class NoticeHolder extends ItemViewHolder
	{
		private RelativeLayout audioLayout;
		
		private ImageView avatar;
		
		private TextView audioText;
		
		private TextView durationText;
		
		private ImageView icon;
		
		private ImageView securityIcon;
		
		private ImageView securityIcon2;
		
		private TextView timeText;
		
		private ImageView attenImage;
		
		public NoticeHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class RightBurnHolder extends BaseViewHolder
	{
		private TextView timeText;
		
		private LinearLayout burnLayout;
		
		private TextView burnTitleText;
		
		private TextView receiptsText;
		
		private ImageView icon;
		
		private ImageView attenImage;
		
		private ImageView sendingProgressIcon;
		
		private ImageView securityIcon;
		
		private ImageView sentFailedIcon;
		
		private ImageView burnIcon;
		
		public RightBurnHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class RightVideoHolder extends ItemViewHolder
	{
		private ImageView videoThumb;
		
		private TextView receiptsText;
		
		private ImageView sendingProgressIcon;
		
		private TextView timeText;
		
		private TextView progressText;
		
		private ImageView securityIcon;
		
		private ImageView sentFailedIcon;
		
		private ImageView icon;
		
		private View layoutVideoBg;
		
		private ImageView attenImage;
		
		public RightVideoHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	class AttachmentHolder extends ItemViewHolder
	{
		private ImageView imageThumb;
		
		private TextView receiptsText;
		
		private ImageView sendingProgressIcon;
		
		private TextView timeText;
		
		private ImageView securityIcon;
		
		private ImageView sentFailedIcon;
		
		private ImageView icon;
		
		private View layoutImageBg;
		
		private ImageView attenImage;
		
		public AttachmentHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	

}
