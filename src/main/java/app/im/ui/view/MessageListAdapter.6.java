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
import java.util.List;

/**
 * Adapter for the chat message list. Each create method takes an already inflated row, finds its
 * child views by id, attaches whichever shared listeners are non-null and stores the holder as the
 * row's tag. The casts must match the view types in the layout, or the lookup throws
 * ClassCastException. An id missing from the layout gives null, which throws only when a listener
 * or setter touches that view.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.BaseViewHolder> {

    private List<ProgressItem> messages;

    /**
     * One long-click instance is shared by the main bubble of every row kind, and another by every
     * avatar. Because the instance is shared, it has to work out the row from the view it is
     * handed.
     */
    private View.OnLongClickListener longClickListener = null;
    private View.OnLongClickListener avatarLongClickListener = null;

    /**
     * Most of these are installed as both click and touch listener on the same view, so the type
     * must implement both interfaces. The video and call listeners are only ever set as click
     * listeners.
     */
    private MessageClickListener audioClickListener = null;
    private MessageClickListener videoClickListener = null;
    private MessageClickListener imageClickListener2 = null;
    private MessageClickListener burnClickListener = null;
    private MessageClickListener cardClickListener = null;
    private MessageClickListener articleClickListener2 = null;

    private MessageClickListener appArticleClickListener = null;
    private MessageClickListener sendClickListener = null;

    private MessageClickListener callClickListener = null;
    private MessageClickListener reviewClickListener = null;

    /**
     * The constructor stores only viewType. key stays null and position stays 0 until other code
     * assigns them.
     */
    public abstract static class BaseViewHolder extends RecyclerView.ViewHolder {

        public String key;

        int viewType;
        int position;

        public BaseViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
        }

    }

    /**
     * selected starts false for every new state.
     */
    public static class ViewState{
        boolean selected = false;
    }

    /**
     * The holder classes below are non-static inner classes, so each instance keeps a reference to
     * the enclosing adapter. They can only be built from inside an adapter instance, which is also
     * why the adapter can write their private fields directly.
     */
    class ArticleViewHolder extends ItemViewHolder {

        private ImageView avatar;
        private TextView nickname;
        private TextView receiptText;
        private TextView description;
        private ImageView articleImage;
        private ImageView attentionIcon;
        private TextView source;
        private TextView contentText;
        private ImageView bubbleIcon;
        private View articleView;
        private TextView timeText;

        public ArticleViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class CallLogHolder extends ItemViewHolder {
        private ImageView avatar;
        private TextView nickname;
        private ImageView callIcon;
        private TextView callText;
        private ImageView bubbleIcon;
        private TextView durationText;
        private View callView;

        public CallLogHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class FileHolder extends ItemViewHolder {
        private ImageView avatar;
        private TextView nickname;
        private TextView timeText;
        private TextView contentText;
        private TextView option1;
        private TextView extraText;
        private ImageView attentionIcon;
        private ImageView bubbleIcon;
        private View divider;

        public FileHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class FileMessageHolder extends ItemViewHolder {
        private ImageView avatar;
        private TextView nickname;
        private TextView contentText;
        private TextView statusText;
        private TextView timeText;
        private TextView contentText2;
        private ImageView avatar2;

        private View cardLayout;
        private ImageView attentionIcon;

        public FileMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class AppArticleViewHolder extends ItemViewHolder {
        private ImageView avatar;
        private TextView nickname;
        private TextView timeText;
        private ImageView articleImage;
        private ImageView attentionIcon;
        private TextView fileSizeText;
        private ImageView appLogo;
        private TextView appName;
        private TextView bubbleView;
        private ImageView avatar2;
        private View articleView;

        public AppArticleViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class CardMessageHolder extends ItemViewHolder {
        private ImageView avatar;
        private TextView nickname;
        private TextView timeText;
        private ImageView articleImage;
        private ImageView attentionIcon;
        private TextView statusText;
        private TextView digestText;
        private ImageView articleIcon;
        private View articleView;

        public CardMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class CardViewHolder extends ItemViewHolder {
        private ImageView avatar;
        private TextView nickname;
        private TextView timeText;
        private TextView digestText;
        private TextView cardType;
        private ImageView avatarImage;
        private ImageView attentionIcon;
        private TextView akeyId;
        private ImageView bubbleIcon;
        private View cardView;

        public CardViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class AudioMessageViewHolder extends ItemViewHolder {
        private View avatar;
        private TextView nickname;
        private TextView timeText;
        private ImageView audioIcon;
        private ImageView imageThumb;
        private ImageView statusIcon;
        private ImageView attentionIcon;
        private ImageView unreadIcon;

        public AudioMessageViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class AudioViewHolder extends ItemViewHolder {
        private ImageView avatar;
        private TextView durationText;
        private ImageView securityIcon;
        private ImageView attentionIcon;
        private TextView timeText;
        private RelativeLayout bubbleLayout;
        private TextView audioText;
        private ImageView unreadIcon;

        public AudioViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ImageViewHolder extends ItemViewHolder {
        private View avatar;
        private TextView nickname;
        private ImageView statusIcon;
        private ImageView lockIcon;
        private ImageView attentionIcon;
        private TextView timeText;
        private ImageView avatar2;

        public ImageViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * This holder extends BaseViewHolder directly, so it has none of the reply fields the other
     * kinds fill, and createBurnHolder looks none up.
     */
    class BurnMessageHolder extends BaseViewHolder {
        private ImageView avatar;
        private TextView burnText;
        private TextView digestText;
        private ImageView lockIcon;
        private ImageView attentionIcon;
        private ImageView avatar2;
        private TextView timeText;
        private LinearLayout bubbleLayout;
        public BurnMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * No child views are looked up; the holder carries only its view type.
     */
    class EmptyHolder extends BaseViewHolder {

        public EmptyHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * The progress views come from FileProgressHolder. No create method here fills this holder's
     * own fields.
     */
    public class FileStateHolder extends FileProgressHolder {

        private ImageView avatar;
        private TextView nameText;
        private TextView sizeText;
        private LinearLayout container;
        private TextView timeText;
        private ImageView actionIcon;
        private ImageView avatar2;
        private ImageView unreadIcon;
        private ImageView downloadIcon;
        private TextView fileNameText;

        public FileStateHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

    }

    /**
     * The constructor assigns none of these fields. The getters return null until some other code
     * sets them.
     */
    public class FileProgressHolder extends ItemViewHolder {
        protected TextView fileState;
        protected ProgressBar progressBar;
        protected TextView progressText;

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


    /**
     * statusIcon holds the image thumbnail, iv_left_image_thumb, and it is the tap target for
     * image rows.
     */
    private ImageViewHolder createImageHolder(View view, int type) {
        ImageViewHolder holder = new ImageViewHolder(view, type);

        holder.replyView = view.findViewById(R.id.ref_head);
        holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replySender = (TextView) view.findViewById(R.id.reply_name);
        holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);

        // Here avatar is the background layout, kept as a plain View. avatar2 holds iv_icon, and
        // that is the view that receives the avatar long-click.
        holder.avatar = view.findViewById(R.id.layout_left_image_bg);
        holder.nickname = (TextView)view.findViewById(R.id.msg_nickname_image);
        holder.avatar2 = (ImageView)view.findViewById(R.id.iv_icon);
        holder.statusIcon = (ImageView)view.findViewById(R.id.iv_left_image_thumb);
        holder.lockIcon = (ImageView)view.findViewById(R.id.security_img);
        holder.timeText = (TextView)view.findViewById(R.id.btn_left_time);
        holder.attentionIcon = (ImageView) view.findViewById(R.id.atten_msg_img);

        // Listener fields are read only at creation time, in this and every other create method. A
        // listener assigned after a holder exists never reaches that holder's views.
        if(imageClickListener2 != null){
            holder.statusIcon.setOnClickListener(imageClickListener2);
            holder.statusIcon.setOnTouchListener(imageClickListener2);
        }
        if(longClickListener != null){
            holder.statusIcon.setOnLongClickListener(longClickListener);
        }

        if(avatarLongClickListener != null){
            holder.avatar2.setOnLongClickListener(avatarLongClickListener);
        }
        // The holder is tagged on the root row view only, so code that has the row view can get
        // the holder back. The child views that carry the listeners have no tag set here.
        view.setTag(holder);
        return holder;
    }

    private AudioViewHolder createAudioHolder(View view, int type) {
        AudioViewHolder holder = new AudioViewHolder(view, type);

        holder.replyView = view.findViewById(R.id.ref_head);
        holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replySender = (TextView) view.findViewById(R.id.reply_name);
        holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);

        // The rl_left_audio bubble is the tap target. audioText holds the msg_nickname_audio view.
        holder.bubbleLayout = (RelativeLayout)view.findViewById(R.id.rl_left_audio);
        holder.audioText = (TextView)view.findViewById(R.id.msg_nickname_audio);
        holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
        holder.durationText = (TextView)view.findViewById(R.id.btn_left_audio);
        holder.securityIcon = (ImageView)view.findViewById(R.id.security_img);
        holder.timeText = (TextView)view.findViewById(R.id.btn_left_time);
        holder.attentionIcon = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.unreadIcon = (ImageView)view.findViewById(R.id.unread_msg_img);

        if(audioClickListener != null){
            holder.bubbleLayout.setOnClickListener(audioClickListener);
            holder.bubbleLayout.setOnTouchListener(audioClickListener);
        }
        if(longClickListener != null){
            holder.bubbleLayout.setOnLongClickListener(longClickListener);
        }
        if(avatarLongClickListener != null){
            holder.avatar.setOnLongClickListener(avatarLongClickListener);
        }

        view.setTag(holder);
        return holder;
    }

    /**
     * Video rows reuse AudioMessageViewHolder. avatar is layout_left_video_bg, and audioIcon holds
     * iv_icon.
     */
    private AudioMessageViewHolder createVideoHolder(View view, int type) {
        AudioMessageViewHolder holder = new AudioMessageViewHolder(view, type);

        holder.replyView = view.findViewById(R.id.ref_head);
        holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replySender = (TextView) view.findViewById(R.id.reply_name);
        holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);

        holder.avatar = view.findViewById(R.id.layout_left_video_bg);
        holder.nickname = (TextView)view.findViewById(R.id.msg_nickname_video);
        holder.audioIcon = (ImageView)view.findViewById(R.id.iv_icon);
        holder.imageThumb = (ImageView)view.findViewById(R.id.iv_left_video_thumb);
        holder.statusIcon = (ImageView)view.findViewById(R.id.security_img);
        holder.attentionIcon = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.timeText = (TextView)view.findViewById(R.id.btn_left_time);
        // Video rows read their unread marker from unread_videomsg_img, not the unread_msg_img
        // used by audio rows.
        holder.unreadIcon = (ImageView)view.findViewById(R.id.unread_videomsg_img);
        // Unlike image, audio and burn rows, the thumbnail gets only a click listener and no touch
        // listener.
        if(videoClickListener != null){
            holder.imageThumb.setOnClickListener(videoClickListener);
        }
        if(longClickListener != null){
            holder.imageThumb.setOnLongClickListener(longClickListener);
        }
        // The avatar long-click goes on audioIcon because that field holds iv_icon.
        if(avatarLongClickListener != null){
            holder.audioIcon.setOnLongClickListener(avatarLongClickListener);
        }

        view.setTag(holder);
        return holder;
    }

    /**
     * No reply views are looked up for burn rows.
     */
    private BurnMessageHolder createBurnHolder(View view, int type) {
        BurnMessageHolder holder = new BurnMessageHolder(view, type);

        // burnText holds msg_nickname_burn and avatar2 holds btn_left_burn. The tap target is the
        // new_burn_left_view bubble.
        holder.burnText = (TextView)view.findViewById(R.id.msg_nickname_burn);
        holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
        holder.avatar2 = (ImageView)view.findViewById(R.id.btn_left_burn);
        holder.digestText = (TextView)view.findViewById(R.id.left_burn_title);
        holder.bubbleLayout = (LinearLayout)view.findViewById(R.id.new_burn_left_view);
        holder.lockIcon = (ImageView)view.findViewById(R.id.security_img);
        holder.timeText = (TextView)view.findViewById(R.id.btn_left_time);
        holder.attentionIcon = (ImageView) view.findViewById(R.id.atten_msg_img);
        if(burnClickListener != null){
            holder.bubbleLayout.setOnClickListener(burnClickListener);
            holder.bubbleLayout.setOnTouchListener(burnClickListener);
        }
        if(longClickListener != null){
            holder.bubbleLayout.setOnLongClickListener(longClickListener);
        }
        if(avatarLongClickListener != null){
            holder.avatar.setOnLongClickListener(avatarLongClickListener);
        }
        view.setTag(holder);
        return holder;
    }

    private CardViewHolder createCardHolder(View view, int type) {
        CardViewHolder holder = new CardViewHolder(view, type);

        holder.replyView = view.findViewById(R.id.ref_head);
        holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replySender = (TextView) view.findViewById(R.id.reply_name);
        holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);

        holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
        holder.bubbleIcon = (ImageView)view.findViewById(R.id.security_img);
        holder.attentionIcon = (ImageView)view.findViewById(R.id.atten_msg_img);
        holder.avatarImage = (ImageView)view.findViewById(R.id.avatar_imgview);
        holder.nickname = (TextView)view.findViewById(R.id.msg_nickname_txt);
        holder.digestText = (TextView)view.findViewById(R.id.nick_name_txt);
        holder.cardType = (TextView)view.findViewById(R.id.card_type_txt);
        holder.akeyId = (TextView)view.findViewById(R.id.akey_id_txt);
        holder.timeText = (TextView)view.findViewById(R.id.timestamp_txt);
        holder.cardView = view.findViewById(R.id.card_view);
        // This runs whether or not any listener is set, so the card layout must contain
        // akey_id_txt. The view is made visible once, at creation only.
        holder.akeyId.setVisibility(View.VISIBLE);

        if(longClickListener != null){
            holder.cardView.setOnLongClickListener(longClickListener);
        }
        // The card_view container receives taps, touches and the long-press.
        if(cardClickListener != null){
            holder.cardView.setOnClickListener(cardClickListener);
            holder.cardView.setOnTouchListener(cardClickListener);
        }
        if(avatarLongClickListener != null){
            holder.avatar.setOnLongClickListener(avatarLongClickListener);
        }
        view.setTag(holder);
        return holder;
    }

    /**
     * Single-article rows are built as CardMessageHolder. articleIcon holds security_img,
     * statusText holds the title and digestText holds the abstract.
     */
    private CardMessageHolder createSingleArticleHolder(View view, int type) {
        CardMessageHolder holder = new CardMessageHolder(view, type);

        holder.replyView = view.findViewById(R.id.ref_head);
        holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replySender = (TextView) view.findViewById(R.id.reply_name);
        holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);

        holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
        holder.articleIcon = (ImageView)view.findViewById(R.id.security_img);
        holder.attentionIcon = (ImageView)view.findViewById(R.id.atten_msg_img);
        holder.articleImage = (ImageView)view.findViewById(R.id.iv_single_article_img);
        holder.nickname = (TextView)view.findViewById(R.id.msg_nickname_txt);
        holder.statusText = (TextView)view.findViewById(R.id.tv_title);
        holder.digestText = (TextView)view.findViewById(R.id.tv_abstract);
        holder.timeText = (TextView)view.findViewById(R.id.timestamp_txt);
        holder.articleView = view.findViewById(R.id.single_article_layout);
        if(longClickListener != null){
            holder.articleView.setOnLongClickListener(longClickListener);
        }
        // Taps on the article layout go to articleClickListener2.
        if(articleClickListener2 != null){
            holder.articleView.setOnClickListener(articleClickListener2);
            holder.articleView.setOnTouchListener(articleClickListener2);
        }
        if(avatarLongClickListener != null){
            holder.avatar.setOnLongClickListener(avatarLongClickListener);
        }

        view.setTag(holder);
        return holder;
    }

    /**
     * Vote rows are built as FileMessageHolder. contentText holds the subject, contentText2 the
     * first option, statusText the second option and avatar2 the security_img view.
     */
    private FileMessageHolder createVoteHolder(View view, int type) {
        FileMessageHolder holder = new FileMessageHolder(view, type);

        holder.replyView = view.findViewById(R.id.ref_head);
        holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replySender = (TextView) view.findViewById(R.id.reply_name);
        holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);

        holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
        holder.avatar2 = (ImageView)view.findViewById(R.id.security_img);
        holder.attentionIcon = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.nickname = (TextView)view.findViewById(R.id.msg_nickname_txt);
        holder.contentText = (TextView) view.findViewById(R.id.tv_vote_subject);
        holder.contentText2 = (TextView) view.findViewById(R.id.tv_vote_op1);
        holder.statusText = (TextView)view.findViewById(R.id.tv_vote_op2);
        holder.timeText = (TextView)view.findViewById(R.id.timestamp_txt);
        holder.cardLayout = view.findViewById(R.id.card_view);

        if(longClickListener != null){
            holder.cardLayout.setOnLongClickListener(longClickListener);
        }

        // Taps on the vote card go to sendClickListener.
        if(sendClickListener != null){
            holder.cardLayout.setOnClickListener(sendClickListener);
            holder.cardLayout.setOnTouchListener(sendClickListener);
        }

        if(avatarLongClickListener != null){
            holder.avatar.setOnLongClickListener(avatarLongClickListener);
        }
        view.setTag(holder);
        return holder;
    }

    /**
     * Review rows are built as FileHolder. divider holds review_view, and that view is the tap and
     * long-press target; option1 and extraText hold the two options.
     */
    private FileHolder createReviewHolder(View view, int type) {
        FileHolder holder = new FileHolder(view, type);

        holder.replyView = view.findViewById(R.id.ref_head);
        holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replySender = (TextView) view.findViewById(R.id.reply_name);
        holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);

        holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
        holder.bubbleIcon = (ImageView)view.findViewById(R.id.security_img);
        holder.attentionIcon = (ImageView)view.findViewById(R.id.atten_msg_img);
        holder.nickname = (TextView)view.findViewById(R.id.msg_nickname_txt);
        holder.contentText = (TextView) view.findViewById(R.id.tv_review_subject);
        holder.option1 = (TextView) view.findViewById(R.id.tv_review_op1);
        holder.extraText = (TextView)view.findViewById(R.id.tv_review_op2);
        holder.timeText = (TextView)view.findViewById(R.id.timestamp_txt);
        holder.divider = view.findViewById(R.id.review_view);

        if(longClickListener != null){
            holder.divider.setOnLongClickListener(longClickListener);
        }

        if(reviewClickListener != null){
            holder.divider.setOnClickListener(reviewClickListener);
            holder.divider.setOnTouchListener(reviewClickListener);
        }

        if(avatarLongClickListener != null){
            holder.avatar.setOnLongClickListener(avatarLongClickListener);
        }
        view.setTag(holder);
        return holder;
    }

    /**
     * Call rows look up no reply views, no attentionIcon and no timeText. durationText holds
     * left_time.
     */
    private CallLogHolder createCallHolder(View view, int type) {
        CallLogHolder holder = new CallLogHolder(view, type);

        holder.avatar = (ImageView) view.findViewById(R.id.iv_icon);
        holder.nickname = (TextView) view.findViewById(R.id.msg_nickname_txt);

        holder.callIcon = (ImageView) view.findViewById(R.id.btn_left_call);
        holder.callText = (TextView) view.findViewById(R.id.txt_left_call);
        holder.bubbleIcon = (ImageView) view.findViewById(R.id.security_img);
        holder.durationText = (TextView) view.findViewById(R.id.left_time);
        holder.callView = view.findViewById(R.id.left_call_view);

        // The call view gets only a click listener, with no touch listener, and the avatar gets no
        // long-click here.
        if( callClickListener != null){
            holder.callView.setOnClickListener(callClickListener);
        }
        if(longClickListener != null){
            holder.callView.setOnLongClickListener(longClickListener);
        }

        view.setTag(holder);
        return holder;
    }

    /**
     * fileSizeText holds tv_title and bubbleView holds tv_abstract. The single_article_layout view
     * takes the app-article taps and the long-press.
     */
    private AppArticleViewHolder createAppArticleHolder(View view, int type) {
        AppArticleViewHolder holder = new AppArticleViewHolder(view, type);

        holder.replyView = view.findViewById(R.id.ref_head);
        holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replySender = (TextView) view.findViewById(R.id.reply_name);
        holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);

        holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
        holder.avatar2 = (ImageView)view.findViewById(R.id.security_img);
        holder.attentionIcon = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.articleImage = (ImageView)view.findViewById(R.id.iv_single_article_img);
        holder.nickname = (TextView)view.findViewById(R.id.msg_nickname_txt);
        holder.fileSizeText = (TextView)view.findViewById(R.id.tv_title);
        holder.bubbleView = (TextView)view.findViewById(R.id.tv_abstract);
        holder.timeText = (TextView)view.findViewById(R.id.timestamp_txt);
        holder.appName = (TextView)view.findViewById(R.id.tv_app_name);
        holder.appLogo = (ImageView)view.findViewById(R.id.iv_app_logo);
        holder.articleView = view.findViewById(R.id.single_article_layout);
        if(longClickListener != null){
            holder.articleView.setOnLongClickListener(longClickListener);
        }
        if(appArticleClickListener != null){
            holder.articleView.setOnClickListener(appArticleClickListener);
            holder.articleView.setOnTouchListener(appArticleClickListener);
        }
        if(avatarLongClickListener != null){
            holder.avatar.setOnLongClickListener(avatarLongClickListener);
        }

        view.setTag(holder);
        return holder;
    }

    /**
     * receiptText holds article_title and contentText holds article_url. Only the long-click
     * listener is attached to article_view.
     */
    private ArticleViewHolder createArticleHolder(View view, int type) {
        ArticleViewHolder holder = new ArticleViewHolder(view, type);

        holder.replyView = view.findViewById(R.id.ref_head);
        holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replySender = (TextView) view.findViewById(R.id.reply_name);
        holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);

        holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
        holder.nickname = (TextView)view.findViewById(R.id.msg_nickname_txt);
        holder.receiptText = (TextView) view.findViewById(R.id.article_title);
        holder.description = (TextView) view.findViewById(R.id.article_desc);
        holder.articleImage = (ImageView)view.findViewById(R.id.article_img);
        holder.attentionIcon = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.source = (TextView)view.findViewById(R.id.article_from);
        holder.contentText = (TextView)view.findViewById(R.id.article_url);
        holder.bubbleIcon = (ImageView)view.findViewById(R.id.security_img);

        holder.timeText = (TextView)view.findViewById(R.id.timestamp_txt);
        holder.articleView = view.findViewById(R.id.article_view);

        // Setting the tag before the listener makes no difference, since neither step reads what
        // the other sets.
        view.setTag(holder);
        if(longClickListener != null){
            holder.articleView.setOnLongClickListener(longClickListener);
        }
        return holder;
    }

}
