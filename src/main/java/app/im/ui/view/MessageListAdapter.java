/*
 * Feeds a RecyclerView with chat rows built from a shared list of ProgressItem entries.
 * resolveViewType turns each entry into an integer view type. onCreateViewHolder inflates the
 * matching layout and attaches the listeners held in fields, and onBindViewHolder fills the holder
 * from the entry's ChatMessage. Received messages use types 16 to 31 and sent ones 32 to 47, while
 * time labels, tips, screenshot notices, channel articles and the history hint use the smaller
 * numbers. Most listeners are attached only when a holder is created; avatar and reply listeners
 * are read at bind time. Partial refreshes go through the payload overload of onBindViewHolder and
 * find visible rows by the message key stored in each holder.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.ProgressItem;
import app.im.module.Topic;
import ak.im.listener.MessageClickListener;
import ak.im.ui.activity.IBaseActivity;
import app.utils.Logger;
import app.utils.ScreenUtils;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import io.github.rockerhieu.emojicon.EmojiconTextView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import ak.event.ChatMessageEvent;
import app.im.module.GroupUser;
import app.im.module.LabelTime;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.DownloadAudioTask;
import ak.im.task.ImageLoadTask;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import app.utils.ConvertUtils;
import app.utils.DateUtils;
import app.utils.FaceConversionUtil;
import app.utils.FileUtils;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import de.greenrobot.event.EventBus;
import org.pjsip.pjsua2.app.CallLog;
import app.im.module.Attachment;
import app.im.sdk.manager.MessageManager;
import app.utils.AKeyChatUtils;
import android.os.Build;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import app.im.AppContext;
import app.im.module.IMMessage;
import app.im.sdk.manager.AvatarManager;
import app.utils.StringUtils2;
import android.graphics.Paint;
import android.graphics.Rect;
import com.asim.protobuf.Akeychat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import app.im.module.DownloadInfo;
import util.EmptyStrings;
import android.widget.ProgressBar;
import android.graphics.BitmapFactory;

/**
 * 消息列表的适配器
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.BaseViewHolder>
{
    /**
     * Taken from the activity in the constructor. It serves resource lookups, and its class is
     * tested with isInstance to tell which activity hosts the list, which changes how avatars are
     * bound.
     */
    private Context context;
    /**
     * The caller's own list, kept by reference. getItemCount, getItemViewType and both bind
     * methods read it directly, so the caller must post the matching notify call after changing
     * it.
     */
    private List<ProgressItem> messages;
    private IBaseActivity chatActivity;
    private LayoutInflater inflater;
    /**
     * Weak reference to the placeholder bitmap decoded by loadCachedBitmap. Once it holds a
     * bitmap, that bitmap is returned whatever resource id is asked for. It is decoded again only
     * after the garbage collector clears it.
     */
    private WeakReference<Bitmap> cachedBitmap;
    /**
     * Pixel width read once in the constructor. Text binds compare it with 720 and 1080 to choose
     * bubble widths and emoji sizes.
     */
    private int screenWidth;
    /**
     * Set only when chatType is "group"; for every other chat type it stays null.
     */
    private Group group;
    /**
     * Chat type of the whole conversation as passed to the constructor. The receipt logic reads
     * this field, while most view choices read the chat type stored on each message instead.
     */
    private String chatType;
    /**
     * Unique id of the audio message whose playback animation should run; empty means none. Audio
     * binds compare each message id with it, and setmClickAudioMessageId keeps visible rows in
     * step when it changes.
     */
    private String clickAudioMessageId = "";
    /**
     * The list this adapter serves. findVisibleViewHolderByCompareVhId walks its attached children
     * to find the row showing a given message.
     */
    private RecyclerView recyclerView;

    /**
     * Attached at holder creation to the bubble or body view of most row types, so it only reaches
     * holders created after it is set.
     */
    private View.OnLongClickListener longClickListener = null;
    /**
     * Collects received messages that were still unread when bound. This class only appends to it.
     * A row rebound while its message is still unread adds that message again, and callers get the
     * live list from getUnreadMsgs.
     */
    private List<ChatMessage> unreadMessages =  new ArrayList<>();
    /**
     * Attached at creation to the avatar image of received rows.
     */
    private View.OnLongClickListener avatarLongClickListener = null;
    /**
     * Read at bind time by bindAvatar and attached to avatars of users other than the configured
     * account, so setting it affects the next bind of existing rows.
     */
    private MessageClickListener leftAvatarClickListener = null;
    private MessageClickListener imageClickListener = null;
    private MessageClickListener leftAudioClickListener = null;
    private MessageClickListener rightAudioClickListener = null;
    private MessageClickListener videoClickListener = null;
    /**
     * Set by setImageClickListener and attached to the image thumbnail of both received and sent
     * image rows, as click and touch listener.
     */
    private MessageClickListener imageClickListener2 = null;
    /**
     * Attached to the file container of both file row types. The same object is passed as click
     * and touch listener, so MessageClickListener must implement both interfaces.
     */
    private MessageClickListener fileClickListener = null;
    private MessageClickListener leftBurnClickListener = null;
    private MessageClickListener rightBurnClickListener = null;
    /**
     * Set by setSentFailedClickListener and attached to the failed-send icon of sent rows. Binds
     * tag that icon with its message so the listener can tell which message to resend.
     */
    private MessageClickListener resendClickListener = null;
    /**
     * Attached to the receipts label of sent rows. Group receipt branches tag the label with the
     * message, which is what a listener can read back.
     */
    private MessageClickListener receiptClickListener = null;
    private MessageClickListener cardClickListener = null;
    private MessageClickListener articleClickListener = null;
    private MessageClickListener appArticleClickListener = null;
    private MessageClickListener voteClickListener = null;
    /**
     * Read in bindReplyView and bindReplyViewWithContacts on every bind. When set, the
     * quoted-message header is tagged with its message and gets this long-click listener.
     */
    private View.OnLongClickListener replyLongClickListener = null;
    /**
     * Attached only as click listener to the call view of call rows, received and sent.
     */
    private MessageClickListener callClickListener = null;
    private MessageClickListener reviewClickListener = null;
    /**
     * Set by setTopic. applyTopicSpans adds a clickable topic span only while this is null; once
     * set, topics are still colored but no longer clickable.
     */
    private Topic config;

    /**
     * Keeps references to the list and activity rather than copies. chatTarget is cast to Group
     * only for group chats, so for other chat types it may be any object. The PullDownList is
     * stored as the RecyclerView searched for visible rows.
     */
    public MessageListAdapter(IBaseActivity chatActivity, List<ProgressItem> messages, String chatType, Object chatTarget, PullDownList list) {
        this.messages = messages;
        this.chatActivity = chatActivity;
        context = chatActivity.getContext();
        this.chatType = chatType;
        // 群聊时聊天对象为群组
        if ("group".equals(this.chatType)) {
            // A non-Group chatTarget in a group chat fails this cast at construction time.
            group = (Group) chatTarget;
        }
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE, so this returns the
        // system LayoutInflater.
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        // Measured once, so a later change in width, such as a rotation, does not reach binds made
        // by this instance.
        screenWidth = ScreenUtils.screenWidth();
        recyclerView = list;
    }

    /**
     * Returns the live list, so a caller that clears it resets what the adapter has recorded.
     */
    public List<ChatMessage> getUnreadMsgs(){
        return unreadMessages;
    }

    /**
     * Returns the ProgressItem typed as Object; an out-of-range position throws from List.get.
     */
    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * Maps each view type to a layout and a factory that finds the child views and attaches
     * listeners. Types 4 and 5 share the tips layout, and 31, 38 and 47 share the history-hint
     * layout with an empty holder. An unknown type logs a warning and yields null, so each type
     * resolveViewType can return needs a case here.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder itemViewHolder;
        View view;
        switch (viewType){
            case 1:// 时间戳
                view = inflater.inflate(R.layout.chat_msg_timestamp, parent, false);
                // Every factory receives the view type, even where its parameter is named pos.
                // BaseViewHolder stores it, and onBindViewHolder switches on it.
                itemViewHolder = createTimestampHolder(view, viewType);
                break;
            case 16:// 普通文本消息
                view = inflater.inflate(R.layout.chat_msg_recv_text, parent, false);
                itemViewHolder = createLeftTextViewHolder(view, viewType);
                break;
            case 17:// 图片消息
                view = inflater.inflate(R.layout.chat_msg_recv_image, parent, false);
                itemViewHolder = createImageHolder(view, viewType);
                break;
            case 18:// 音频消息
                view = inflater.inflate(R.layout.chat_msg_recv_audio, parent, false);
                itemViewHolder = createAudioHolder(view, viewType);
                break;
            case 19:// 视频消息
                view = inflater.inflate(R.layout.chat_msg_recv_video, parent, false);
                itemViewHolder = createVideoHolder(view, viewType);
                break;
            case 20:// 文件消息
                view = inflater.inflate(R.layout.chat_msg_recv_file, parent, false);
                itemViewHolder = createLeftFileViewHolder(view, viewType);
                break;
            case 21:// 阅后即焚消息
                view = inflater.inflate(R.layout.chat_msg_recv_burn, parent, false);
                itemViewHolder = createBurnHolder(view, viewType);
                break;
            case 23:// 名片
                view = inflater.inflate(R.layout.chat_msg_recv_card, parent, false);
                itemViewHolder = createCardHolder(view, viewType);
                break;
            // 4 is a screenshot notice and 5 a tips row, as resolveViewType assigns them; both
            // bind through the same tips case.
            case 4:
            case 5:
                view = inflater.inflate(R.layout.chat_msg_tips, parent, false);
                itemViewHolder = createTipsViewHolder(view, viewType);
                break;
            case 24:// 音视频
                view = inflater.inflate(R.layout.chat_msg_recv_call, parent, false);
                itemViewHolder = createCallHolder(view, viewType);
                break;
            case 25:// 纯链接
                view = inflater.inflate(R.layout.chat_msg_recv_pure_link, parent, false);
                itemViewHolder = createPureLinkHolder(view, viewType);
                break;
            case 26:// 投票/调查
                view = inflater.inflate(R.layout.chat_msg_recv_vote, parent, false);
                itemViewHolder = createVoteHolder(view, viewType);
                break;
            case 27:// 审核
                view = inflater.inflate(R.layout.chat_msg_recv_review, parent, false);
                itemViewHolder = createReviewHolder(view, viewType);
                break;
            case 6:// 分享文章信息
                view = inflater.inflate(R.layout.channel_article_single_layout, parent, false);
                itemViewHolder = createChannelSingleArticleHolder(view, viewType);
                break;
            case 28:// 文章 单图文
                view = inflater.inflate(R.layout.chat_msg_recv_single_article, parent, false);
                itemViewHolder = createSingleArticleHolder(view, viewType);
                break;
            case 29:// 分享网页
                view = inflater.inflate(R.layout.chat_msg_recv_share_web, parent, false);
                itemViewHolder = createShareWebHolder(view, viewType);
                break;

            case 7:// 分享多文章信息
                view = inflater.inflate(R.layout.channel_article_multi_layout, parent, false);
                itemViewHolder = createChannelMultiArticleHolder(view, viewType);
                break;
            case 32:
                view = inflater.inflate(R.layout.chat_msg_send_text, parent, false);
                itemViewHolder = createRightTextHolder(view, viewType);
                break;

            case 33:
                view = inflater.inflate(R.layout.chat_msg_send_image, parent, false);
                itemViewHolder = createRightImageHolder(view, viewType);
                break;

            case 34:
                view = inflater.inflate(R.layout.chat_msg_send_audio, parent, false);
                itemViewHolder = createRightAudioHolder(view, viewType);
                break;

            case 35:
                view = inflater.inflate(R.layout.chat_msg_send_video, parent, false);
                itemViewHolder = createRightVideoHolder(view, viewType);
                break;

            case 36:
                view = inflater.inflate(R.layout.chat_msg_send_file, parent, false);
                itemViewHolder = createRightFileHolder(view, viewType);
                break;

            case 37:
                view = inflater.inflate(R.layout.chat_msg_send_burn, parent, false);
                itemViewHolder = createRightBurnHolder(view, viewType);
                break;

            // 31 is the fallback for received types not handled, 47 the same for sent ones, and 38
            // the history-message hint. All three show the same static layout and nothing is
            // bound.
            case 31:
            case 38:
            case 47:
                view = inflater.inflate(R.layout.chat_msg_history_msg_hint, parent, false);
                itemViewHolder = createEmptyViewHolder(view, viewType);
                break;
            case 39:
                view = inflater.inflate(R.layout.chat_msg_send_card, parent, false);
                itemViewHolder = createSendCardHolder(view, viewType);
                break;
            case 40:
                view = inflater.inflate(R.layout.chat_msg_send_call, parent, false);
                itemViewHolder = createSendCallHolder(view, viewType);
                break;
            case 41:
                view = inflater.inflate(R.layout.chat_msg_send_pure_link, parent, false);
                itemViewHolder = createSendPureLinkHolder(view, viewType);
                break;
            case 42:
                view = inflater.inflate(R.layout.chat_msg_send_vote, parent, false);
                itemViewHolder = createSendVoteHolder(view, viewType);
                break;
            case 43:
                view = inflater.inflate(R.layout.chat_msg_send_review, parent, false);
                itemViewHolder = createSendReviewHolder(view, viewType);
                break;
            case 44:
                view = inflater.inflate(R.layout.chat_msg_send_single_article, parent, false);
                itemViewHolder = createSendSingleArticleHolder(view, viewType);
                break;
            case 45:
                view = inflater.inflate(R.layout.chat_msg_send_share_web, parent, false);
                itemViewHolder = createSendShareWebHolder(view, viewType);
                break;
            // Reached only if resolveViewType gains a type that has no case here.
            default:
                itemViewHolder = null;
                Logger.w("MessageListAdapter", "should not be here:" + viewType);
                break;
        }
        return itemViewHolder;
    }

    /**
     * Base of every row holder. viewType is fixed at creation and chooses the bind branch. key and
     * position are written during a full bind and let setmClickAudioMessageId and
     * updateItemWhenDownloadingFile find and refresh a visible row.
     */
    public abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
        int index;
        /**
         * Adapter index recorded at the last full bind. It is set only for the message types
         * listed at the start of onBindViewHolder, and the payload notifications use it as the row
         * to refresh.
         */
        int position;
        /**
         * Unique id of the bound ChatMessage, compared by findVisibleViewHolderByCompareVhId. Rows
         * whose type is not in the bind list, such as calls and time labels, keep the key of
         * whatever they showed before, or null.
         */
        public String key;
        /**
         * Copied from the value given to onCreateViewHolder; onBindViewHolder casts the holder
         * according to it.
         */
        int viewType;

        /**
         * Every subclass passes the view type straight through; no views are looked up here.
         */
        public BaseViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
        }
    }

    public static class ItemState {
        boolean selected;
    }

    class LeftPureLinkViewHolder extends ItemViewHolder {
        private ImageView avatarView;
        private TextView nameView;
        private ImageView thumbView;
        private ImageView burnView;
        private TextView titleView;
        private TextView contentView;
        private TextView linkView;
        private TextView timeView;
        private TextView readView;
        private ImageView checkView;
        private View bubbleView;

        public LeftPureLinkViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class LeftCallViewHolder extends ItemViewHolder {
        private ImageView avatarView;
        private TextView nameView;
        private ImageView callTypeView;
        private TextView callInfoView;
        private ImageView statusView;
        private TextView timeView;
        private View bubbleView;

        public LeftCallViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class LeftReviewViewHolder extends ItemViewHolder {
        private ImageView avatarView;
        private TextView nameView;
        private ImageView iconView;
        private TextView titleView;
        private TextView contentView;
        private TextView resultView;
        private TextView timeView;
        private ImageView checkView;
        private View bubbleView;

        public LeftReviewViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class LeftVoteViewHolder extends ItemViewHolder {
        private ImageView avatarView;
        private TextView nameView;
        private ImageView iconView;
        private TextView titleView;
        private TextView contentView;
        private TextView typeView;
        private TextView timeView;
        private ImageView checkView;
        private View bubbleView;

        public LeftVoteViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class LeftShareWebViewHolder extends ItemViewHolder {
        private ImageView avatarView;
        private TextView nameView;
        private ImageView thumbView;
        private ImageView burnView;
        private TextView titleView;
        private TextView contentView;
        private TextView sourceView;
        private ImageView sourceIconView;
        private TextView timeView;
        private ImageView checkView;
        private View bubbleView;

        public LeftShareWebViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class LeftSingleArticleViewHolder extends ItemViewHolder {
        private ImageView avatarView;
        private TextView nameView;
        private ImageView coverView;
        private ImageView burnView;
        private TextView titleView;
        private TextView summaryView;
        private TextView timeView;
        private ImageView checkView;
        private View bubbleView;

        public LeftSingleArticleViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class LeftCardViewHolder extends ItemViewHolder {
        private ImageView avatarView;
        private TextView nameView;
        private ImageView cardAvatarView;
        private ImageView burnView;
        private TextView cardNameView;
        private TextView cardInfoView;
        private TextView cardLabelView;
        private TextView timeView;
        private ImageView checkView;
        private View bubbleView;

        public LeftCardViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * Derives from FileProgressHolder rather than ItemViewHolder like the other left holders.
     */
    public class LeftFileViewHolder extends FileProgressHolder {
        private TextView fileNameView;
        private TextView fileSizeView;
        private ImageView fileIconView;
        private ImageView burnView;
        private LinearLayout progressLayout;
        private ImageView downloadView;
        private TextView progressView;
        private ImageView statusView;
        private ImageView checkView;
        private TextView timeView;

        public LeftFileViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class LeftVideoViewHolder extends ItemViewHolder {
        private View bubbleView;
        private TextView nameView;
        private ImageView avatarView;
        private ImageView thumbView;
        private ImageView playView;
        private TextView durationView;
        private ImageView burnView;
        private ImageView checkView;

        public LeftVideoViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class LeftAudioViewHolder extends ItemViewHolder {
        private TextView nameView;
        private ImageView avatarView;
        private TextView durationView;
        private ImageView playView;
        private TextView timeView;
        private RelativeLayout audioLayout;
        private ImageView unreadView;
        private ImageView checkView;

        public LeftAudioViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class LeftImageViewHolder extends ItemViewHolder {
        private View bubbleView;
        private TextView nameView;
        private ImageView avatarView;
        private ImageView imageView;
        private ImageView burnView;
        private TextView timeView;
        private ImageView checkView;

        public LeftImageViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class LeftBurnViewHolder extends BaseViewHolder {
        private TextView nameView;
        private ImageView avatarView;
        private ImageView burnIconView;
        private ImageView typeView;
        private TextView hintView;
        private TextView timeView;
        private LinearLayout burnLayout;
        private ImageView checkView;

        public LeftBurnViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class LeftTextViewHolder extends ItemViewHolder {
        private ImageView avatarView;
        private TextView nameView;
        private EmojiconTextView contentView;
        private ImageView burnView;
        private TextView timeView;
        private ImageView statusView;
        private TextView readView;
        private ImageView checkView;
        private RelativeLayout bubbleLayout;

        public LeftTextViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class RightCallViewHolder extends ItemViewHolder {
        private ImageView avatarView;
        private ImageView callTypeView;
        private TextView callInfoView;
        private ImageView statusView;
        private TextView timeView;
        private View bubbleView;

        public RightCallViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class RightSingleArticleViewHolder extends ItemViewHolder {
        private ImageView avatarView;
        private TextView nameView;
        private ImageView coverView;
        private ImageView burnView;
        private ImageView sendStatusView;
        private ImageView failView;
        private TextView titleView;
        private TextView summaryView;
        private TextView timeView;
        private ImageView checkView;
        private View bubbleView;

        public RightSingleArticleViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class RightTextViewHolder extends ItemViewHolder {
        private ImageView avatarView;
        private TextView nameView;
        private EmojiconTextView contentView;
        private ImageView burnView;
        private ImageView sendStatusView;
        private ImageView failView;
        private ImageView readStatusView;
        private TextView timeView;
        private TextView readView;
        private ImageView checkView;
        private RelativeLayout bubbleLayout;

        public RightTextViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class HistoryHintViewHolder extends BaseViewHolder {
        public HistoryHintViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * Payload passed by setmClickAudioMessageId. selected true starts the audio animation of the
     * row; false resets it to its first frame and stops it.
     */
    public static class ViewState {
        boolean selected;
    }



    /**
     * Full bind for one row. It first records unread received messages and the holder key, then
     * marks displayed messages read, then dispatches on the holder's view type. The cast in each
     * case must match the class that onCreateViewHolder created for the same type, or a
     * ClassCastException follows.
     */
    @Override
    public void onBindViewHolder(final BaseViewHolder _holder, final int i) {
        // True when the hosting context is a NewUnStableChatActivity. bindAvatar hides the avatar
        // whenever it receives true.
        boolean isUnstableChat = false;
        if (NewUnStableChatActivity.class.isInstance(context)) {
            isUnstableChat = true;
        }
        // The holder's own type is used instead of recomputing it; the two agree because
        // RecyclerView only passes holders created for the type of this position.
        final int itemType = _holder.viewType;
        // The value inside the item is a ChatMessage for message rows and a LabelTime for time
        // rows, which is why each case casts according to its type.
        final ProgressItem item = messages.get(i);
        String type = item.getType();
        // Remember unread received messages and the holder's message key
        if ("text".equals(type) || "image".equals(type) ||
                "card".equals(type) || "muc_vote".equals(type) ||
                "articles".equals(type) || "webpage".equals(type) ||
                "muc_review".equals(type) || "audio".equals(type) || "video".equals(type)
                || "file".equals(type) || "tips".equals(type)) {
            // For these types the value must be a ChatMessage; any other value would throw here.
            final ChatMessage m = (ChatMessage) item.getValue();
            // Only received messages still marked unread are collected, so sent messages and
            // already read ones never enter the list.
            if ("recv_message".equals(m.getDir()) && "unread".equals(m.getReadStatus())) {
                unreadMessages.add(m);
            }
            // Stored so that later partial updates can locate this row by message id.
            _holder.key = m.getUniqueId();
            _holder.position = i;

        }
        // While the chat is shown, displayed messages (except burn-after-read ones) become read
        if (!chatActivity.isStoped() && ("text".equals(type) || "image".equals(type) || "card".equals(type) || "muc_vote".equals(type) || "articles".equals(type)
                || "webpage".equals(type) || "muc_review".equals(type) || "screenshot".equals(type) || "tips".equals(type))) {
            // Binding marks a message read only while the activity is not stopped. Audio, video
            // and file are missing from this list, so binding alone never marks them read.
            // Screenshot rows are included here although they were not in the list above.
            ChatMessage message = (ChatMessage) item.getValue();
            // Burn-after-read messages stay unread here, so showing their row does not count as
            // reading them.
            if ("recv_message".equals(message.getDir()) && message.getReadStatus().equals("unread") && !"burn_after_read".equals(message.getDestroy())) {
                message.setReadStatus("read");
                // The status is changed on the message object first, then EventBus subscribers get
                // a ChatMessageEvent carrying the same object.
                EventBus.getDefault().post(new ChatMessageEvent(message));
            }
        }
        // Each case casts to the holder class its factory produced and fills only the views that
        // class holds.
        switch (itemType) {

            // Time label rows show a label stored ready-made in the LabelTime value; no formatting
            // is done here.
            case 1:
                DateHolder dateHolder = (DateHolder) _holder;
                dateHolder.timeTipText.setText(((LabelTime) item.getValue()).label);
                break;

            // Screenshot and tips rows. Sent ones with content become the you-at-time-screenshot
            // sentence. Received ones compare their content with four fixed resource strings to
            // choose the name source and suffix, and show any other content unchanged. A row whose
            // content is null sets no text, so a reused view keeps its earlier text.
            case 4:
            case 5:
                TimeHolder timeHolder = (TimeHolder) _holder;
                final ChatMessage tipsMsg = (ChatMessage) item.getValue();
                // The timestamp is stored as a decimal string; a non-numeric value throws
                // NumberFormatException here, as it does in every other case that parses it.
                String time = DateUtils.getMDHM(Long.parseLong(tipsMsg.getTimestamp()));
                // Direction decides the sentence: sent notices always speak of the local user,
                // received ones need the sender's name.
                if (tipsMsg.getContent() != null && "send_message".equals(tipsMsg.getDir())) {
                    String tips = context.getResources().getString(R.string.you) + context.getResources().getString(R.string.yu) + time + context.getResources().getString(R.string.screenshot);
                    timeHolder.tipsText.setText(tips);
                } else if (tipsMsg.getContent() != null && "recv_message".equals(tipsMsg.getDir())) {
                    User user = null;
                    GroupUser groupUser = null;
                    // Single and unstable chats look the sender up among contacts, and group chats
                    // among members of the adapter's group. Any other chat type leaves both null,
                    // so the name-based branches below set nothing.
                    if ("single".equals(tipsMsg.getChatType()) || "unstable".equals(tipsMsg.getChatType())) {
                        user = UserManager.getInstance().getUserIncontacters(tipsMsg.getFrom());
                    } else if ("group".equals(tipsMsg.getChatType())) {
                        groupUser = group.getMemberByJID(tipsMsg.getFrom());
                    }

                    // Both the single and the unstable screenshot strings use the contact name. If
                    // no contact was found, nothing is set.
                    if (context.getResources().getString(R.string.you_recv_a_screenshot_single).equals(tipsMsg.getContent())
                            || context.getResources().getString(R.string.you_recv_a_screenshot_unstable).equals(tipsMsg.getContent())) {
                        if (user != null) {
                            try {
                                String tips = user.getDisplayName() + context.getResources().getString(R.string.yu) + time + context.getResources().getString(R.string.screenshot);
                                timeHolder.tipsText.setText(tips);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (context.getResources().getString(R.string.you_recv_a_screenshot_burn).equals(tipsMsg.getContent())) {
                        if (user != null) {
                            String tips = user.getDisplayName() + context.getResources().getString(R.string.yu) + time + context.getResources().getString(R.string.screenshot_burn);
                            timeHolder.tipsText.setText(tips);
                        } else if (groupUser != null) {
                            String tips = groupUser.getDisplayName() + context.getResources().getString(R.string.yu) + time + context.getResources().getString(R.string.screenshot_burn);
                            timeHolder.tipsText.setText(tips);
                        }
                    } else if (context.getResources().getString(R.string.you_recv_a_screenshot_group).equals(tipsMsg.getContent())) {
                        if (groupUser != null) {
                            String tips = groupUser.getDisplayName() + context.getResources().getString(R.string.yu) + time + context.getResources().getString(R.string.screenshot);
                            timeHolder.tipsText.setText(tips);
                        }
                    } else {
                        // Content that matches none of the fixed strings is shown as it is.
                        timeHolder.tipsText.setText(tipsMsg.getContent());
                    }
                }
                break;

            // Channel rows with a single article; resolveViewType picks this type only for article
            // messages in channel chats.
            case 6:
                CardHolder channelArticleHolder = (CardHolder) _holder;
                // The layout of this row is left entirely to bindSingleArticleHolder.
                bindSingleArticleHolder((ChatMessage) item.getValue(), channelArticleHolder);
                break;

            // Channel rows with several articles. The tag is set after inflateArticles fills the
            // view, so listeners on the article view can read the message.
            case 7:
                final ArticleHolder2 articleHolder2 = (ArticleHolder2) _holder;
                final ChatMessage articlesMsg = (ChatMessage) item.getValue();
                bindArticlesHolder(articlesMsg, articleHolder2);
                articleHolder2.articleView.setTag(articlesMsg);
                break;

            // Received plain text rows; text that is a web address with an article attachment goes
            // to type 25 instead.
            case 16:
                final EmojiHolder emojiHolder = (EmojiHolder) _holder;
                final ChatMessage textMsg = (ChatMessage) item.getValue();
                User textSender = getSenderUser(textMsg);
                // Outside groups the avatar is hidden. On screens at least 720 px wide the text is
                // capped at 250 dp and the reply header set to 230 dp. Group rows do not set these
                // widths.
                if (!"group".equals(textMsg.getChatType())) {
                    emojiHolder.avatar.setVisibility(View.GONE);
                    if (screenWidth >= 720) {
                        emojiHolder.contentText.setMaxWidth(ConvertUtils.dip2px(250));
                        ((RelativeLayout.LayoutParams) emojiHolder.replyView.getLayoutParams()).width = ConvertUtils.dip2px(230);
                    }
                } else {
                    emojiHolder.avatar.setVisibility(View.VISIBLE);
                }
                // When the sender equals the conversation partner the message is one-to-one and
                // the name is hidden; unstable chats hide it too. In groups the sender is a member
                // and the conversation is the group, so the name resolved by resolveDisplayName is
                // shown.
                if (textMsg.getFrom().equals(textMsg.getWith()) || "unstable".equals(textMsg.getChatType())) {
                    emojiHolder.nameText.setVisibility(View.GONE);
                } else {
                    if (textSender != null) {
                        String nicknameStr = resolveDisplayName(textSender, textMsg);
                        emojiHolder.nameText.setText(nicknameStr);
                        emojiHolder.nameText.setVisibility(View.VISIBLE);
                    } else {
                        emojiHolder.nameText.setVisibility(View.GONE);
                    }
                }
                // Kept after setText because its length later picks the time layout.
                SpannableString ss;
                // Reply binding runs before the content is set; it only touches the reply header
                // views.
                bindReplyView(emojiHolder, textMsg);
                if (textMsg.getContent() != null) {
                    // Emoji size 80 is used only when the width is exactly 1080 px, otherwise 60.
                    // The sent branch uses at least 1080, so a 1440 px screen gets 60 here but 80
                    // for sent text.
                    if (screenWidth == 1080) {
                        ss = FaceConversionUtil.getExpressionString(context, textMsg.getContent(), 80);
                    } else {
                        ss = FaceConversionUtil.getExpressionString(context, textMsg.getContent(), 60);
                    }
                    // Topic spans are added to the SpannableString before setText so they are part
                    // of what the view shows.
                    applyTopicSpans(ss, emojiHolder.contentText, textMsg);
                    // setText replaces any text and spans left by an earlier bind of this holder.
                    emojiHolder.contentText.setText(ss);
                } else {
                    ss = null;
                    // Null content shows an empty bubble, and the short time layout is used below
                    // because ss is null.
                    emojiHolder.contentText.setText("");
                }
                // Runs after the group visibility check, so in an unstable chat bindAvatar hides
                // the avatar even though it was just made visible.
                bindAvatar(emojiHolder.avatar, textSender, isUnstableChat);
                if (textMsg.getSecurity().equals("encryption")) {
                    emojiHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    emojiHolder.securityIcon.setVisibility(View.GONE);
                }
                // Attention marker shown only for the exact value "attention"; any other value,
                // null included, hides it.
                if ("attention".equals(textMsg.getmAttention())) {
                    emojiHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    emojiHolder.attentionIcon.setVisibility(View.GONE);
                }

                // Text longer than 10 characters shows its time in timeText, together with the
                // bottom security icon; shorter text shows it in rightTimeText, together with
                // securityIcon. For example, "hello" (5 characters) takes the rightTimeText
                // layout. Length counts the characters of the converted string.
                if (ss != null && ss.length() > 10) {
                    emojiHolder.rightTimeText.setVisibility(View.GONE);
                    emojiHolder.timeText.setVisibility(View.VISIBLE);
                    if (textMsg.getSecurity().equals("encryption")) {
                        emojiHolder.bottomSecurityIcon.setVisibility(View.VISIBLE);
                    } else {
                        emojiHolder.bottomSecurityIcon.setVisibility(View.GONE);
                    }
                    // This resets the encryption marker set a few lines above. In the long-text
                    // layout securityIcon is always hidden, so the marker shows only through
                    // bottomSecurityIcon.
                    emojiHolder.securityIcon.setVisibility(View.GONE);
                    emojiHolder.timeText.setText(DateUtils.getHM(Long.parseLong(textMsg.getTimestamp())));
                } else {
                    emojiHolder.timeText.setVisibility(View.GONE);
                    emojiHolder.rightTimeText.setVisibility(View.VISIBLE);
                    emojiHolder.bottomSecurityIcon.setVisibility(View.GONE);
                    if (textMsg.getSecurity().equals("encryption")) {
                        emojiHolder.securityIcon.setVisibility(View.VISIBLE);
                    } else {
                        emojiHolder.securityIcon.setVisibility(View.GONE);
                    }
                    emojiHolder.rightTimeText.setText(DateUtils.getHM(Long.parseLong(textMsg.getTimestamp())));
                }
                // Linkify runs after setText, adding web, email and map links and then phone
                // numbers matched by the ScreenUtils pattern with a tel: scheme.
                Linkify.addLinks(emojiHolder.contentText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
                Linkify.addLinks(emojiHolder.contentText, ScreenUtils.getPattern(), "tel:");
                // Both the bubble and the text carry the message because the shared long-click
                // listener is attached to both and reads the tag of whichever view was pressed.
                emojiHolder.bubbleLayout.setTag(textMsg);
                emojiHolder.contentText.setTag(textMsg);
                break;

            // Received images; burn-after-read images never reach here because resolveViewType
            // sends them to type 21.
            case 17:
                ImageViewHolder imageViewHolder = (ImageViewHolder) _holder;
                final ChatMessage leftMsg = (ChatMessage) item.getValue();
                User sender = getSenderUser(leftMsg);
                // The nickname follows only the sender test, not the chat type, so a group message
                // shows its sender's name whenever the lookup succeeds.
                if (!leftMsg.getFrom().equals(leftMsg.getWith())) {
                    if (sender != null) {
                        String nicknameStr = resolveDisplayName(sender, leftMsg);
                        imageViewHolder.nickname.setText(nicknameStr);
                        imageViewHolder.nickname.setVisibility(View.VISIBLE);
                    } else {
                        imageViewHolder.nickname.setVisibility(View.GONE);
                    }
                } else {
                    imageViewHolder.nickname.setVisibility(View.GONE);
                }
                if (!"group".equals(leftMsg.getChatType())) {
                    imageViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    imageViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                bindAvatar(imageViewHolder.avatar, sender, isUnstableChat);
                bindReplyView(imageViewHolder, leftMsg);
                // This must follow bindReplyView because it reads the visibility that call just
                // set. A visible reply header gets the white bubble background; a plain image gets
                // a transparent one.
                if (imageViewHolder.replyView.getVisibility() == View.VISIBLE) {
                    imageViewHolder.imageBg.setBackgroundResource(R.drawable.message_left_white_bg);
                } else {
                    imageViewHolder.imageBg.setBackgroundColor(Color.TRANSPARENT);
                }
                ImageView imageView = imageViewHolder.imageThumb;
                imageViewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(leftMsg.getTimestamp())));
                // The shared placeholder from loadCachedBitmap is shown while ImageLoadTask loads
                // the thumbnail for this message into the view.
                ImageLoadTask.loadBitmap(leftMsg, imageView, loadCachedBitmap(R.drawable.pictures_no), false);
                if (leftMsg.getSecurity().equals("encryption")) {
                    imageViewHolder.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    imageViewHolder.lockIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(leftMsg.getmAttention())) {
                    imageViewHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    imageViewHolder.attentionIcon.setVisibility(View.GONE);
                }
                // The thumbnail is the tap and long-press target, so the message goes on its tag.
                imageViewHolder.imageThumb.setTag(leftMsg);
                break;

            // Received voice messages.
            case 18:
                final AudioViewHolder audioViewHolder = (AudioViewHolder) _holder;
                final ChatMessage audioMsg = (ChatMessage) item.getValue();
                User audioSender = getSenderUser(audioMsg);
                // Unlike the text case, a failed sender lookup and a one-to-one message both hide
                // the nickname.
                if (audioSender != null && !audioMsg.getFrom().equals(audioMsg.getWith())) {
                    String nicknameStr = resolveDisplayName(audioSender, audioMsg);
                    audioViewHolder.nicknameText.setText(nicknameStr);
                    audioViewHolder.nicknameText.setVisibility(View.VISIBLE);
                } else {
                    audioViewHolder.nicknameText.setVisibility(View.GONE);
                }
                if (!"group".equals(audioMsg.getChatType())) {
                    audioViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    audioViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                // The download is invoked on every bind of this row.
                DownloadAudioTask.downloadAudio(context, audioMsg);
                bindReplyView(audioViewHolder, audioMsg);
                bindAvatar(audioViewHolder.avatar, audioSender, isUnstableChat);
                audioViewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(audioMsg.getTimestamp())));
                // The duration comes from the attachment, so audio rows need a non-null attachment
                // here.
                audioViewHolder.durationText.setText(DateUtils.getAudioDur(audioMsg.getAttachment().getAudioLength()));
                // Index 0 is the left compound drawable. Sent rows use index 2, the right one. The
                // layout must give it an animation-list drawable or the casts below throw.
                final Drawable durationDrawable = audioViewHolder.durationText.getCompoundDrawables()[0];

                // Example: if the user tapped this message, clickAudioMessageId equals its id and
                // the animation runs. Any other row is reset to frame 0 and stopped, so a recycled
                // holder does not keep animating for a different message.
                if (audioMsg.getUniqueId().equals(clickAudioMessageId)) {
                    Logger.i("MessageListAdapter", "check play audio:-start:" + i);
                    ((AnimationDrawable) durationDrawable).start();
                } else {
                    Logger.i("MessageListAdapter", "check play audio:-stop:" + i);
                    ((AnimationDrawable) durationDrawable).selectDrawable(0);
                    ((AnimationDrawable) durationDrawable).stop();
                }

                if (audioMsg.getSecurity().equals("encryption")) {
                    audioViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    audioViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(audioMsg.getmAttention())) {
                    audioViewHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    audioViewHolder.attentionIcon.setVisibility(View.GONE);
                }
                // The unread dot is shown only for audio type messages whose read status is
                // "unread"; a failure here is logged and binding continues.
                try {
                    if ("audio".equals(audioMsg.getType())) {
                        if ("unread".equals(audioMsg.getReadStatus())) {
                            audioViewHolder.unreadIcon.setVisibility(View.VISIBLE);
                        } else {
                            audioViewHolder.unreadIcon.setVisibility(View.GONE);
                        }
                    } else {
                        audioViewHolder.unreadIcon.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.w("MessageListAdapter", "err happen :" + e);
                }
                // The bubble is the tap, touch and long-press target, so it carries the message.
                audioViewHolder.bubbleLayout.setTag(audioMsg);
                break;

            // Received videos use AudioMessageViewHolder, built by createVideoHolder.
            case 19:
                AudioMessageViewHolder videoHolder = (AudioMessageViewHolder) _holder;
                final ChatMessage leftVideoMsg = (ChatMessage) item.getValue();
                User videoSender = getSenderUser(leftVideoMsg);
                // Same nickname rule as the audio case: a known sender in a non one-to-one
                // message.
                if (videoSender != null && !leftVideoMsg.getFrom().equals(leftVideoMsg.getWith())) {
                    String nicknameStr = resolveDisplayName(videoSender, leftVideoMsg);
                    videoHolder.nickname.setText(nicknameStr);
                    videoHolder.nickname.setVisibility(View.VISIBLE);
                } else {
                    videoHolder.nickname.setVisibility(View.GONE);
                }
                // The avatar is shown only in group chats.
                if (!"group".equals(leftVideoMsg.getChatType())) {
                    videoHolder.avatar.setVisibility(View.GONE);
                } else {
                    videoHolder.avatar.setVisibility(View.VISIBLE);
                }
                bindReplyView(videoHolder, leftVideoMsg);
                // Same background rule as received images, with the video background view.
                if (videoHolder.replyView.getVisibility() == View.VISIBLE) {
                    videoHolder.videoBg.setBackgroundResource(R.drawable.message_left_white_bg);
                } else {
                    videoHolder.videoBg.setBackgroundColor(Color.TRANSPARENT);
                }
                bindAvatar(videoHolder.avatar, videoSender, isUnstableChat);
                videoHolder.timeText.setText(DateUtils.getHM(Long.parseLong(leftVideoMsg.getTimestamp())));
                // The video thumbnail loads through the same ImageLoadTask path as images, with
                // the shared placeholder.
                ImageLoadTask.loadBitmap(leftVideoMsg, videoHolder.videoThumb, loadCachedBitmap(R.drawable.pictures_no), false);
                if ("encryption".equals(leftVideoMsg.getSecurity())) {
                    videoHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    videoHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(leftVideoMsg.getmAttention())) {
                    videoHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    videoHolder.attentionIcon.setVisibility(View.GONE);
                }
                // The unread dot is shown only for video type messages that are still unread.
                try {
                    if ("video".equals(leftVideoMsg.getType())) {
                        if ("unread".equals(leftVideoMsg.getReadStatus())) {
                            videoHolder.unreadIcon.setVisibility(View.VISIBLE);
                        } else {
                            videoHolder.unreadIcon.setVisibility(View.GONE);
                        }
                    } else {
                        videoHolder.unreadIcon.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.w("MessageListAdapter", "err happen video :" + e);
                }
                videoHolder.videoThumb.setTag(leftVideoMsg);
                break;

            // Received files; the holder extends FileProgressHolder so download progress can be
            // refreshed through payloads.
            case 20:
                FileStateHolder recvFileHolder = (FileStateHolder) _holder;
                final ChatMessage recvFileMsg = ((ChatMessage) item.getValue());
                User recvFileSender = getSenderUser(recvFileMsg);
                bindReplyView(recvFileHolder, recvFileMsg);
                // The name row is hidden for one-to-one and unstable chats. When the sender is
                // unknown it is still made visible, keeping whatever text the view had.
                if (!recvFileMsg.getFrom().equals(recvFileMsg.getWith()) && !"unstable".equals(recvFileMsg.getChatType())) {
                    if (recvFileSender != null) {
                        String nicknameStr = resolveDisplayName(recvFileSender, recvFileMsg);
                        recvFileHolder.nickname.setText(nicknameStr);
                    }
                    recvFileHolder.nickname.setVisibility(View.VISIBLE);
                } else {
                    recvFileHolder.nickname.setVisibility(View.GONE);
                }

                if (!"group".equals(recvFileMsg.getChatType())) {
                    recvFileHolder.avatar.setVisibility(View.GONE);
                } else {
                    recvFileHolder.avatar.setVisibility(View.VISIBLE);
                }
                bindAvatar(recvFileHolder.avatar, recvFileSender, isUnstableChat);
                recvFileHolder.timeText.setText(DateUtils.getHM(Long.parseLong(recvFileMsg.getTimestamp())));

                if (recvFileMsg.getSecurity().equals("encryption")) {
                    recvFileHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    recvFileHolder.securityIcon.setVisibility(View.GONE);
                }

                if ("attention".equals(recvFileMsg.getmAttention())) {
                    recvFileHolder.attenImage.setVisibility(View.VISIBLE);
                } else {
                    recvFileHolder.attenImage.setVisibility(View.GONE);
                }
                // With no attachment, name, size, icon and progress are all left as they were.
                if (recvFileMsg.getAttachment() != null) {
                    if (recvFileMsg.getAttachment().getFilename() != null) {
                        recvFileHolder.fileNameText.setText(recvFileMsg.getAttachment().getFilename());
                    } else {
                        recvFileHolder.fileNameText.setText(context.getString(R.string.cant_get_file_name));
                    }
                    if (recvFileMsg.getAttachment().getFileSize() != null) {
                        recvFileHolder.sizeText.setText(recvFileMsg.getAttachment().getFileSize());
                    } else {
                        // A missing size shows the same fallback string as a missing name.
                        recvFileHolder.sizeText.setText(context.getString(R.string.cant_get_file_name));
                    }

                    // A thumbnail is loaded only when both thumb key and thumb size are non-empty;
                    // otherwise FileUtils picks an icon from the file type.
                    if (!TextUtils.isEmpty(recvFileMsg.getAttachment().getThumbKey()) && !TextUtils.isEmpty(recvFileMsg.getAttachment().getThumbSize())) {
                        ImageLoadTask.loadBitmap(recvFileMsg, recvFileHolder.fileIcon, loadCachedBitmap(R.drawable.pictures_no), false);
                    } else {
                        recvFileHolder.fileIcon.setImageResource(FileUtils.getImageResId(recvFileMsg.getAttachment().getFileType()));
                    }
                    // The stored file status doubles as the action type. Since no DownloadInfo is
                    // passed, an "inprogress" status shows the not-downloaded state, and only
                    // "download", "undownload" and "file_decryping" map to their own labels.
                    String fileSta = recvFileMsg.getAttachment().getFileStatus();
                    updateDownloadProgress(recvFileHolder.progressBar, recvFileHolder.progressText, recvFileHolder.fileState, fileSta, null, null);
                }
                // The unread icon of file rows follows the message read status on full binds;
                // payload updates toggle it too.
                if ("unread".equals(recvFileMsg.getReadStatus())) {
                    recvFileHolder.unreadIcon.setVisibility(View.VISIBLE);
                } else {
                    recvFileHolder.unreadIcon.setVisibility(View.GONE);
                }
                recvFileHolder.container.setTag(recvFileMsg);
                break;

            // Received burn-after-read rows for any content type; the content itself is never
            // shown in the list.
            case 21:
                final BurnMessageHolder burnMessageHolder = (BurnMessageHolder) _holder;
                final ChatMessage burnMsg = (ChatMessage) item.getValue();
                User user = getSenderUser(burnMsg);


                // Same nickname rule as the audio case.
                if (user != null && !burnMsg.getFrom().equals(burnMsg.getWith())) {
                    String nicknameStr = resolveDisplayName(user, burnMsg);
                    burnMessageHolder.nickname.setText(nicknameStr);
                    burnMessageHolder.nickname.setVisibility(View.VISIBLE);
                } else {
                    burnMessageHolder.nickname.setVisibility(View.GONE);
                }
                if (!"group".equals(burnMsg.getChatType())) {
                    burnMessageHolder.avatar.setVisibility(View.GONE);
                } else {
                    burnMessageHolder.avatar.setVisibility(View.VISIBLE);
                }
                bindAvatar(burnMessageHolder.avatar, user, isUnstableChat);
                burnMessageHolder.timeText.setText(DateUtils.getHM(Long.parseLong(burnMsg.getTimestamp())));

                // An attachment with antiShot equal to 1 switches to the no-screenshot icon and
                // title. A missing attachment or any other value shows the burn-after-read pair.
                if (burnMsg.getAttachment() != null && burnMsg.getAttachment().getAntiShot() == 1) {
                    burnMessageHolder.burnIcon.setImageResource(R.drawable.ic_noshot_message);
                    burnMessageHolder.burnTitleText.setText(R.string.no_shot_msg_title);
                } else {
                    burnMessageHolder.burnIcon.setImageResource(R.drawable.ic_burn_message);
                    burnMessageHolder.burnTitleText.setText(R.string.burn_after_read_msg_title);
                }

                if (burnMsg.getSecurity().equals("encryption")) {
                    burnMessageHolder.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    burnMessageHolder.lockIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(burnMsg.getmAttention())) {
                    burnMessageHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    burnMessageHolder.attentionIcon.setVisibility(View.GONE);
                }
                // The bubble is the click and long-press target for opening the burn message.
                burnMessageHolder.bubbleLayout.setTag(burnMsg);
                break;

            case 23:
                final CardViewHolder cardViewHolder = (CardViewHolder) _holder;
                final ChatMessage cardMsg = (ChatMessage) item.getValue();
                // The card layout is bound entirely by bindRecvCardMessage; the reply view is
                // bound afterwards.
                bindRecvCardMessage(cardMsg, cardViewHolder);
                bindReplyView(cardViewHolder, cardMsg);
                break;

            // Received call records, both call and sip_call types.
            case 24:
                CallLogHolder callLogHolder = (CallLogHolder) _holder;
                final ChatMessage leftCallMsg = (ChatMessage) item.getValue();
                // The sender lookup matches other rows; the nickname needs a known sender in a non
                // one-to-one message.
                User callSender = getSenderUser(leftCallMsg);
                if (callSender != null && !leftCallMsg.getFrom().equals(leftCallMsg.getWith())) {
                    String nicknameStr = resolveDisplayName(callSender, leftCallMsg);
                    callLogHolder.nickname.setText(nicknameStr);
                    callLogHolder.nickname.setVisibility(View.VISIBLE);
                } else {
                    callLogHolder.nickname.setVisibility(View.GONE);
                }

                // Outside groups the call icon is hidden, and the avatar visibility is left to
                // bindAvatar.
                if (!"group".equals(leftCallMsg.getChatType())) {
                    callLogHolder.callIcon.setVisibility(View.GONE);
                } else {
                    callLogHolder.callIcon.setVisibility(View.VISIBLE);
                }
                // The flag is true inside both the unstable and the regular ChatActivity, and
                // bindAvatar hides the avatar whenever it is true.
                bindAvatar(callLogHolder.avatar, callSender, isUnstableChat || ChatActivity.class.isInstance(context));
                callLogHolder.timeText.setText(DateUtils.getHM(Long.parseLong(leftCallMsg.getTimestamp())));
                if (leftCallMsg.getCallLog() != null) {
                    CallLog callLog = leftCallMsg.getCallLog();
                    // Example: a call log with duration 65 that went through shows the incoming
                    // icon and the duration label followed by getCallDur(65). A zero duration or a
                    // call that did not connect shows the missed icon.
                    if (callLog.getDuration() > 0 && callLog.isGoThrough()) {
                        callLogHolder.callIcon.setImageResource(R.drawable.incoming_call);
                        callLogHolder.callText.setText(context.getString(R.string.call_duration) + DateUtils.getCallDur(callLog.getDuration()));
                    } else {
                        callLogHolder.callIcon.setImageResource(R.drawable.missed_call);
                        callLogHolder.callText.setText(context.getString(R.string.in_call_not_get));
                    }
                } else {
                    // Without a call log, a "call" message shows a fixed caller label, and any
                    // other type, sip_call included, shows the unkown_excp string.
                    if ("call".equals(leftCallMsg.getType())) {
                        callLogHolder.callIcon.setImageResource(R.drawable.incoming_call);
                        callLogHolder.callText.setText("对方来电");
                    } else {

                        callLogHolder.callIcon.setImageResource(R.drawable.incoming_call);
                        callLogHolder.callText.setText(R.string.unkown_excp);
                    }
                }
                if ("encryption".equals(leftCallMsg.getSecurity())) {
                    callLogHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    callLogHolder.securityIcon.setVisibility(View.GONE);
                }
                // The call view carries the message for callClickListener and the long-click
                // listener.
                callLogHolder.callView.setTag(leftCallMsg);
                break;

            case 25:
                // Received pure-link rows: text that is a web address whose attachment
                // ChatMessage.isArticle accepts.
                ArticleViewHolder articleViewHolder = (ArticleViewHolder) _holder;
                final ChatMessage recvPureLinkMsg = (ChatMessage) item.getValue();
                // The body is bound by bindRecvPureLinkMessage. Avatar visibility is then set here, after
                // the reply view has been bound.
                bindRecvPureLinkMessage(recvPureLinkMsg, articleViewHolder);
                bindReplyView(articleViewHolder, recvPureLinkMsg);
                if (!"group".equals(recvPureLinkMsg.getChatType())) {
                    articleViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    articleViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                articleViewHolder.articleView.setTag(recvPureLinkMsg);
                break;

            case 27:
                // Received review rows are bound into a FileHolder, the class createReviewHolder
                // builds.
                FileHolder reviewHolder = (FileHolder) _holder;
                final ChatMessage reviewMsg = (ChatMessage) item.getValue();
                // The body is bound by bindRecvReviewMessage; this case sets no avatar visibility of
                // its own.
                bindRecvReviewMessage(reviewMsg, reviewHolder);
                bindReplyView(reviewHolder, reviewMsg);
                break;

            case 26: {

                // Received vote rows use FileMessageHolder, as built by createVoteHolder.
                FileMessageHolder voteHolder = (FileMessageHolder) _holder;
                final ChatMessage voteMsg = (ChatMessage) item.getValue();
                // All views of this row come from bindRecvVoteMessage and bindReplyView.
                bindRecvVoteMessage(voteMsg, voteHolder);
                bindReplyView(voteHolder, voteMsg);

            }
            break;

            case 28:
                // Received single-article rows outside channel chats use CardMessageHolder.
                CardMessageHolder singleArticleHolder = (CardMessageHolder) _holder;
                final ChatMessage singleArticleMsg = (ChatMessage) item.getValue();
                // All views of this row come from bindRecvSingleArticleMessage and bindReplyView.
                bindRecvSingleArticleMessage(singleArticleMsg, singleArticleHolder);
                bindReplyView(singleArticleHolder, singleArticleMsg);

                break;

            case 29:
                // Received web-share rows use AppArticleViewHolder.
                AppArticleViewHolder appViewHolder = (AppArticleViewHolder) _holder;
                final ChatMessage appUserMsg = (ChatMessage) item.getValue();
                // The body is bound by bindRecvShareWebMessage; avatar visibility depends only on the
                // chat type.
                bindRecvShareWebMessage(appUserMsg, appViewHolder);
                bindReplyView(appViewHolder, appUserMsg);
                if (!"group".equals(appUserMsg.getChatType())) {
                    appViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    appViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                appViewHolder.articleView.setTag(appUserMsg);
                break;

            // Sent text rows.
            case 32:
                ForwardHolder sentTextHolder = (ForwardHolder) _holder;
                final ChatMessage sentTextMsg = ((ChatMessage) item.getValue());
                // Logs the message when the last row is bound; nothing else depends on it.
                if (i == getItemCount() - 1) {
                    Logger.i("MessageListAdapter", "last message:" + sentTextMsg);
                }

                // Same width rule as received text: outside groups on screens at least 720 px
                // wide, text at most 250 dp and reply header 230 dp.
                if (!"group".equals(sentTextMsg.getChatType())) {
                    sentTextHolder.avatar.setVisibility(View.GONE);
                    if (screenWidth >= 720) {
                        sentTextHolder.contentText.setMaxWidth(ConvertUtils.dip2px(250));
                        ((RelativeLayout.LayoutParams) sentTextHolder.replyView.getLayoutParams()).width = ConvertUtils.dip2px(230);
                    }
                } else {
                    sentTextHolder.avatar.setVisibility(View.VISIBLE);
                }
                // Sent rows use the contacts variant, which names the quoted sender by looking up
                // the quoted JID in contacts for single chats.
                bindReplyViewWithContacts(sentTextHolder, sentTextMsg);
                // The send status picks the layout. "error" stops the sending animation and shows
                // the failed icon; "inprogress" shows and runs the animation; every other status
                // shows receipt text. The sendingProgressIcon drawable must be an AnimationDrawable in all
                // three branches.
                if ("error".equals(sentTextMsg.getStatus())) {
                    ((AnimationDrawable) sentTextHolder.sendingProgressIcon.getDrawable()).stop();
                    sentTextHolder.sendingProgressIcon.setVisibility(View.GONE);
                    sentTextHolder.sentFailedIcon.setVisibility(View.VISIBLE);
                    sentTextHolder.receiptsText.setVisibility(View.GONE);
                } else if ("inprogress".equals(sentTextMsg.getStatus())) {
                    sentTextHolder.sentFailedIcon.setVisibility(View.GONE);
                    sentTextHolder.sendingProgressIcon.setVisibility(View.VISIBLE);
                    sentTextHolder.receiptsText.setVisibility(View.GONE);
                    AnimationDrawable drawable = (AnimationDrawable) sentTextHolder.sendingProgressIcon.getDrawable();
                    if (!drawable.isRunning()) {
                        drawable.start();
                    }
                } else {
                    ((AnimationDrawable) sentTextHolder.sendingProgressIcon.getDrawable()).stop();
                    sentTextHolder.sentFailedIcon.setVisibility(View.GONE);
                    sentTextHolder.sendingProgressIcon.setVisibility(View.GONE);
                    // Receipts appear only when the privacy display switch is on. For channel,
                    // single and unstable chats the read status picks one peer receipt string. An
                    // "on_destroy" status shows the remote-destroy text unless the read status is
                    // already remote_destory_status.
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isSpecialChatType(chatType)) {
                        sentTextHolder.receiptsText.setVisibility(View.VISIBLE);
                        if ("on_destroy".equals(sentTextMsg.getStatus()) && !"remote_destory_status".equals(sentTextMsg.getReadStatus())) {
                            sentTextHolder.receiptsText.setText(context.getString(R.string.on_remote_destroy));
                        } else {
                            if (sentTextMsg.getReadStatus().equals("peer_received")) {
                                // In an unstable chat, a private message that reached the peer
                                // sets no receipt text, so the label keeps its previous text.
                                if (!"unstable".equals(sentTextMsg.getChatType()) || !sentTextMsg.ispPrivacy()) {
                                    sentTextHolder.receiptsText.setText(context.getString(R.string.recv_receipts));
                                }
                            } else if (sentTextMsg.getReadStatus().equals("peer_read")) {
                                sentTextHolder.receiptsText.setText(context.getString(R.string.read_receipts));
                            } else if (sentTextMsg.getReadStatus().equals("peer_destroyed")) {
                                sentTextHolder.receiptsText.setText(context.getString(R.string.destroy_receipts));
                            } else if (sentTextMsg.getReadStatus().equals("remote_destory_status")) {
                                sentTextHolder.receiptsText.setText(context.getString(R.string.remote_destroy_status));
                            } else {
                                sentTextHolder.receiptsText.setText(context.getString(R.string.sent_receipts));

                            }
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        sentTextHolder.receiptsText.setVisibility(View.VISIBLE);
                        if (sentTextMsg.getStatus().equals("on_destroy")) {
                            if (sentTextMsg.getReadStatus().equals("someone_remote_destroyed")) {
                                sentTextHolder.receiptsText.setText(context.getString(R.string.someone_destroy));
                            } else if (sentTextMsg.getReadStatus().equals("all_remote_destroyed")) {
                                sentTextHolder.receiptsText.setText(context.getString(R.string.all_destroy));
                            } else {
                                sentTextHolder.receiptsText.setText(context.getString(R.string.all_undestroy));
                            }
                        } else {
                            if ("read".equals(sentTextMsg.getReadStatus())) {
                                sentTextHolder.receiptsText.setText(context.getString(R.string.all_unread));
                            } else if ("someone_read".equals(sentTextMsg.getReadStatus())) {
                                sentTextHolder.receiptsText.setText(context.getString(R.string.someone_read));
                            } else if ("all_read".equals(sentTextMsg.getReadStatus())) {
                                sentTextHolder.receiptsText.setText(context.getString(R.string.all_read));
                            } else {
                                sentTextHolder.receiptsText.setText(context.getString(R.string.someone_read));
                            }
                        }
                        // Only the group branch tags the receipts label, so only group receipts
                        // carry the message a receipt listener can read.
                        sentTextHolder.receiptsText.setTag(sentTextMsg);
                    } else {
                        // With the switch off, or for other chat types, receipts are hidden.
                        sentTextHolder.receiptsText.setVisibility(View.GONE);
                    }
                }

                // Set here and adjusted again by the length check below, which decides whether the
                // top or bottom icon carries the marker.
                if ("encryption".equals(sentTextMsg.getSecurity())) {
                    sentTextHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    sentTextHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(sentTextMsg.getmAttention())) {
                    sentTextHolder.attenImage.setVisibility(View.VISIBLE);
                } else {
                    sentTextHolder.attenImage.setVisibility(View.GONE);
                }

                SpannableString sentText;
                // The emoji size uses at least 1080 px here, against exactly 1080 px for received
                // text.
                if (sentTextMsg.getContent() != null) {
                    if (screenWidth >= 1080) {
                        sentText = FaceConversionUtil.getExpressionString(context, sentTextMsg.getContent(), 80);
                    } else {
                        sentText = FaceConversionUtil.getExpressionString(context, sentTextMsg.getContent(), 60);
                    }
                    applyTopicSpans(sentText, sentTextHolder.contentText, sentTextMsg);
                    sentTextHolder.contentText.setText(sentText);
                } else {
                    sentTextHolder.contentText.setText("");
                    sentText = null;
                }

                // Sent rows always show the current user's avatar, unless bindAvatar hides it for
                // unstable chats.
                bindAvatar(sentTextHolder.avatar, UserManager.getInstance().getUserMe(), isUnstableChat);

                // The threshold here is 8 characters, against 10 in case 16. For example, a
                // 9-character message takes the bottomTimeText layout here, but would take the short
                // layout on the received side.
                if (sentText != null && sentText.length() > 8) {
                    sentTextHolder.timeText.setVisibility(View.GONE);
                    // The encryption marker set above is reset here. In the long-text layout the
                    // marker shows through bottomSecurityIcon instead.
                    sentTextHolder.securityIcon.setVisibility(View.GONE);
                    if ("encryption".equals(sentTextMsg.getSecurity())) {
                        sentTextHolder.bottomSecurityIcon.setVisibility(View.VISIBLE);
                    } else {
                        sentTextHolder.bottomSecurityIcon.setVisibility(View.GONE);
                    }
                    sentTextHolder.bottomTimeText.setVisibility(View.VISIBLE);
                    sentTextHolder.bottomTimeText.setText(DateUtils.getHM(Long.parseLong(sentTextMsg.getTimestamp())));
                } else {
                    sentTextHolder.bottomTimeText.setVisibility(View.GONE);
                    sentTextHolder.timeText.setVisibility(View.VISIBLE);
                    if ("encryption".equals(sentTextMsg.getSecurity())) {
                        sentTextHolder.securityIcon.setVisibility(View.VISIBLE);
                    } else {
                        sentTextHolder.securityIcon.setVisibility(View.GONE);
                    }
                    sentTextHolder.bottomSecurityIcon.setVisibility(View.GONE);
                    sentTextHolder.timeText.setText(DateUtils.getHM(Long.parseLong(sentTextMsg.getTimestamp())));
                }

                Linkify.addLinks(sentTextHolder.contentText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
                Linkify.addLinks(sentTextHolder.contentText, ScreenUtils.getPattern(), "tel:");
                // Only sent text forces blue links; received text keeps the view's own link color.
                sentTextHolder.contentText.setLinkTextColor(Color.BLUE);
                sentTextHolder.bubbleLayout.setTag(sentTextMsg);
                sentTextHolder.contentText.setTag(sentTextMsg);
                // The failed icon carries the message so resendClickListener knows what to resend.
                sentTextHolder.sentFailedIcon.setTag(sentTextMsg);
                break;

            // Sent images; the status and receipt handling repeats the sent-text case.
            case 33:
                AttachmentHolder attachmentHolder = (AttachmentHolder) _holder;
                final ChatMessage attachMsg = (ChatMessage) item.getValue();
                if ("error".equals(attachMsg.getStatus())) {
                    ((AnimationDrawable) attachmentHolder.sendingProgressIcon.getDrawable()).stop();
                    attachmentHolder.sendingProgressIcon.setVisibility(View.GONE);
                    attachmentHolder.sentFailedIcon.setVisibility(View.VISIBLE);
                    attachmentHolder.receiptsText.setVisibility(View.GONE);
                } else if (attachMsg.getStatus().equals("inprogress")) {
                    attachmentHolder.sentFailedIcon.setVisibility(View.GONE);
                    attachmentHolder.sendingProgressIcon.setVisibility(View.VISIBLE);
                    attachmentHolder.receiptsText.setVisibility(View.GONE);
                    AnimationDrawable drawable = (AnimationDrawable) attachmentHolder.sendingProgressIcon.getDrawable();
                    if (!drawable.isRunning()) {
                        drawable.start();
                    }
                } else {
                    ((AnimationDrawable) attachmentHolder.sendingProgressIcon.getDrawable()).stop();
                    attachmentHolder.sentFailedIcon.setVisibility(View.GONE);
                    attachmentHolder.sendingProgressIcon.setVisibility(View.GONE);
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isSpecialChatType(chatType)) {
                        attachmentHolder.receiptsText.setVisibility(View.VISIBLE);
                        if (attachMsg.getStatus().equals("on_destroy") && !attachMsg.getReadStatus().equals("remote_destory_status")) {
                            attachmentHolder.receiptsText.setText(context.getString(R.string.on_remote_destroy));
                        } else {
                            if (attachMsg.getReadStatus().equals("peer_received")) {
                                if (!"unstable".equals(attachMsg.getChatType()) || !attachMsg.ispPrivacy()) {
                                    attachmentHolder.receiptsText.setText(context.getString(R.string.recv_receipts));
                                }
                            } else if (attachMsg.getReadStatus().equals("peer_read")) {
                                attachmentHolder.receiptsText.setText(context.getString(R.string.read_receipts));
                            } else if (attachMsg.getReadStatus().equals("peer_destroyed")) {
                                attachmentHolder.receiptsText.setText(context.getString(R.string.destroy_receipts));
                            } else if (attachMsg.getReadStatus().equals("remote_destory_status")) {
                                attachmentHolder.receiptsText.setText(context.getString(R.string.remote_destroy_status));
                            } else {
                                attachmentHolder.receiptsText.setText(context.getString(R.string.sent_receipts));
                            }
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        attachmentHolder.receiptsText.setVisibility(View.VISIBLE);
                        if (attachMsg.getStatus().equals("on_destroy")) {
                            if (attachMsg.getReadStatus().equals("someone_remote_destroyed")) {
                                attachmentHolder.receiptsText.setText(context.getString(R.string.someone_destroy));
                            } else if (attachMsg.getReadStatus().equals("all_remote_destroyed")) {
                                attachmentHolder.receiptsText.setText(context.getString(R.string.all_destroy));
                            } else {
                                attachmentHolder.receiptsText.setText(context.getString(R.string.all_undestroy));
                            }
                        } else {
                            if (attachMsg.getReadStatus().equals("read")) {
                                attachmentHolder.receiptsText.setText(context.getString(R.string.all_unread));
                            } else if (attachMsg.getReadStatus().equals("someone_read")) {
                                attachmentHolder.receiptsText.setText(context.getString(R.string.someone_read));
                            } else if (attachMsg.getReadStatus().equals("all_read")) {
                                attachmentHolder.receiptsText.setText(context.getString(R.string.all_read));
                            } else {
                                attachmentHolder.receiptsText.setText(context.getString(R.string.someone_read));
                            }
                        }
                        attachmentHolder.receiptsText.setTag(attachMsg);
                    } else {
                        attachmentHolder.receiptsText.setVisibility(View.GONE);
                    }
                }
                if ("encryption".equals(attachMsg.getSecurity())) {
                    attachmentHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    attachmentHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(attachMsg.getmAttention())) {
                    attachmentHolder.attenImage.setVisibility(View.VISIBLE);
                } else {
                    attachmentHolder.attenImage.setVisibility(View.GONE);
                }
                bindReplyViewWithContacts(attachmentHolder, attachMsg);
                // A visible reply header puts the image in the green sent bubble. Background
                // resource 0 removes the background when there is no quote.
                if (attachmentHolder.replyView.getVisibility() == View.VISIBLE) {
                    attachmentHolder.layoutImageBg.setBackgroundResource(R.drawable.message_right_green_bg);
                } else {
                    attachmentHolder.layoutImageBg.setBackgroundResource(0);
                }
                // The avatar is bound first and its visibility set after. In a group inside an
                // unstable chat, bindAvatar hides it and the next lines show it again.
                bindAvatar(attachmentHolder.icon, UserManager.getInstance().getUserMe(), isUnstableChat);
                attachmentHolder.timeText.setText(DateUtils.getHM(Long.parseLong(attachMsg.getTimestamp())));
                // The sent image thumbnail loads through ImageLoadTask with the shared
                // placeholder.
                ImageLoadTask.loadBitmap(attachMsg, attachmentHolder.imageThumb, loadCachedBitmap(R.drawable.pictures_no), false);
                if (!"group".equals(attachMsg.getChatType())) {
                    attachmentHolder.icon.setVisibility(View.GONE);
                } else {
                    attachmentHolder.icon.setVisibility(View.VISIBLE);
                }
                attachmentHolder.imageThumb.setTag(attachMsg);
                // Both the thumbnail and the failed icon carry the message, for opening and
                // resending.
                attachmentHolder.sentFailedIcon.setTag(attachMsg);

                break;

            // Sent voice messages use NoticeHolder, built by createRightAudioHolder.
            case 34:
                NoticeHolder rightAudioHolder = (NoticeHolder) _holder;
                final ChatMessage rightAudioMsg = (ChatMessage) item.getValue();
                if ("error".equals(rightAudioMsg.getStatus())) {
                    ((AnimationDrawable) rightAudioHolder.sendingProgressIcon.getDrawable()).stop();
                    rightAudioHolder.sendingProgressIcon.setVisibility(View.GONE);
                    rightAudioHolder.sentFailedIcon.setVisibility(View.VISIBLE);
                    rightAudioHolder.receiptsText.setVisibility(View.GONE);
                } else if (rightAudioMsg.getStatus().equals("inprogress")) {
                    rightAudioHolder.sentFailedIcon.setVisibility(View.GONE);
                    rightAudioHolder.sendingProgressIcon.setVisibility(View.VISIBLE);
                    rightAudioHolder.receiptsText.setVisibility(View.GONE);
                    AnimationDrawable drawable = (AnimationDrawable) rightAudioHolder.sendingProgressIcon.getDrawable();
                    if (!drawable.isRunning()) {
                        drawable.start();
                    }
                } else {
                    ((AnimationDrawable) rightAudioHolder.sendingProgressIcon.getDrawable()).stop();
                    rightAudioHolder.sentFailedIcon.setVisibility(View.GONE);
                    rightAudioHolder.sendingProgressIcon.setVisibility(View.GONE);
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isSpecialChatType(chatType)) {
                        rightAudioHolder.receiptsText.setVisibility(View.VISIBLE);
                        if (rightAudioMsg.getStatus().equals("on_destroy") && !rightAudioMsg.getReadStatus().equals("remote_destory_status")) {
                            rightAudioHolder.receiptsText.setText(context.getString(R.string.on_remote_destroy));
                        } else if (rightAudioMsg.getReadStatus().equals("peer_received")) {
                            if (!"unstable".equals(rightAudioMsg.getChatType()) || !rightAudioMsg.ispPrivacy()) {
                                rightAudioHolder.receiptsText.setText(context.getString(R.string.recv_receipts));
                            }
                        } else if (rightAudioMsg.getReadStatus().equals("peer_read")) {
                            rightAudioHolder.receiptsText.setText(context.getString(R.string.read_receipts));
                        } else if (rightAudioMsg.getReadStatus().equals("peer_destroyed")) {
                            rightAudioHolder.receiptsText.setText(context.getString(R.string.destroy_receipts));
                        } else if (rightAudioMsg.getReadStatus().equals("remote_destory_status")) {
                            rightAudioHolder.receiptsText.setText(context.getString(R.string.remote_destroy_status));
                        } else {
                            rightAudioHolder.receiptsText.setText(context.getString(R.string.sent_receipts));
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        rightAudioHolder.receiptsText.setVisibility(View.VISIBLE);
                        if (rightAudioMsg.getStatus().equals("on_destroy")) {
                            if (rightAudioMsg.getReadStatus().equals("someone_remote_destroyed")) {
                                rightAudioHolder.receiptsText.setText(context.getString(R.string.someone_destroy));
                            } else if (rightAudioMsg.getReadStatus().equals("all_remote_destroyed")) {
                                rightAudioHolder.receiptsText.setText(context.getString(R.string.all_destroy));
                            } else {
                                rightAudioHolder.receiptsText.setText(context.getString(R.string.all_undestroy));
                            }
                        } else if (rightAudioMsg.getReadStatus().equals("read")) {
                            rightAudioHolder.receiptsText.setText(context.getString(R.string.all_unread));
                        } else if (rightAudioMsg.getReadStatus().equals("someone_read")) {
                            rightAudioHolder.receiptsText.setText(context.getString(R.string.someone_read));
                        } else if (rightAudioMsg.getReadStatus().equals("all_read")) {
                            rightAudioHolder.receiptsText.setText(context.getString(R.string.all_read));
                        } else {
                            rightAudioHolder.receiptsText.setText(context.getString(R.string.someone_read));
                        }
                        rightAudioHolder.receiptsText.setTag(rightAudioMsg);
                    } else {
                        rightAudioHolder.receiptsText.setVisibility(View.GONE);
                    }
                }
                // Sent audio also goes through DownloadAudioTask on every bind.
                DownloadAudioTask.downloadAudio(context, rightAudioMsg);
                if ("encryption".equals(rightAudioMsg.getSecurity())) {
                    rightAudioHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    rightAudioHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(rightAudioMsg.getmAttention())) {
                    rightAudioHolder.attenImage.setVisibility(View.VISIBLE);
                } else {
                    rightAudioHolder.attenImage.setVisibility(View.GONE);
                }
                bindReplyViewWithContacts(rightAudioHolder, rightAudioMsg);
                bindAvatar(rightAudioHolder.icon, UserManager.getInstance().getUserMe(), isUnstableChat);
                rightAudioHolder.timeText.setText(DateUtils.getHM(Long.parseLong(rightAudioMsg.getTimestamp())));
                rightAudioHolder.durationText.setText(DateUtils.getAudioDur(rightAudioMsg.getAttachment().getAudioLength()));
                // Index 2 is the right compound drawable, mirroring the left one used by received
                // audio.
                Drawable audioDrawable = rightAudioHolder.durationText.getCompoundDrawables()[2];
                // Same play-state rule as received audio: only the message matching
                // clickAudioMessageId animates.
                if (rightAudioMsg.getUniqueId().equals(clickAudioMessageId)) {
                    ((AnimationDrawable) audioDrawable).start();
                } else {
                    ((AnimationDrawable) audioDrawable).selectDrawable(0);
                    ((AnimationDrawable) audioDrawable).stop();
                }
                if (!"group".equals(rightAudioMsg.getChatType())) {
                    rightAudioHolder.icon.setVisibility(View.GONE);
                } else {
                    rightAudioHolder.icon.setVisibility(View.VISIBLE);
                }
                // The audio layout is the tap target, so it carries the message for
                // rightAudioClickListener.
                rightAudioHolder.audioLayout.setTag(rightAudioMsg);
                rightAudioHolder.sentFailedIcon.setTag(rightAudioMsg);
                break;

            // Sent videos; unlike other sent rows, a progress label shows upload percentage.
            case 35:
                RightVideoHolder rightVideoHolder = (RightVideoHolder) _holder;
                final ChatMessage rightVideoMsg = (ChatMessage) item.getValue();
                if ("error".equals(rightVideoMsg.getStatus())) {
                    ((AnimationDrawable) rightVideoHolder.sendingProgressIcon.getDrawable()).stop();
                    rightVideoHolder.sendingProgressIcon.setVisibility(View.GONE);
                    rightVideoHolder.progressText.setVisibility(View.GONE);
                    rightVideoHolder.sentFailedIcon.setVisibility(View.VISIBLE);
                    rightVideoHolder.receiptsText.setVisibility(View.GONE);
                } else if ("inprogress".equals(rightVideoMsg.getStatus())) {
                    rightVideoHolder.sentFailedIcon.setVisibility(View.GONE);
                    rightVideoHolder.sendingProgressIcon.setVisibility(View.VISIBLE);
                    // The percentage comes from the ProgressItem, so a progress of 42 shows as
                    // 42%. This branch sets only the text, not the label's visibility.
                    rightVideoHolder.progressText.setText(item.getProgress() + "%");
                    rightVideoHolder.receiptsText.setVisibility(View.GONE);
                    AnimationDrawable drawable = (AnimationDrawable) rightVideoHolder.sendingProgressIcon.getDrawable();
                    if (!drawable.isRunning()) {
                        drawable.start();
                    }
                } else {
                    ((AnimationDrawable) rightVideoHolder.sendingProgressIcon.getDrawable()).stop();
                    rightVideoHolder.sentFailedIcon.setVisibility(View.GONE);
                    rightVideoHolder.sendingProgressIcon.setVisibility(View.GONE);
                    // Done and failed videos hide the percentage label.
                    rightVideoHolder.progressText.setVisibility(View.GONE);
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isSpecialChatType(chatType)) {
                        rightVideoHolder.receiptsText.setVisibility(View.VISIBLE);
                        if (rightVideoMsg.getStatus().equals("on_destroy") && !rightVideoMsg.getReadStatus().equals("remote_destory_status")) {
                            rightVideoHolder.receiptsText.setText(context.getString(R.string.on_remote_destroy));
                        } else if (rightVideoMsg.getReadStatus().equals("peer_received")) {
                            if (!"unstable".equals(rightVideoMsg.getChatType()) || !rightVideoMsg.ispPrivacy()) {
                                rightVideoHolder.receiptsText.setText(context.getString(R.string.recv_receipts));
                            }
                        } else if (rightVideoMsg.getReadStatus().equals("peer_read")) {
                            rightVideoHolder.receiptsText.setText(context.getString(R.string.read_receipts));
                        } else if (rightVideoMsg.getReadStatus().equals("peer_destroyed")) {
                            rightVideoHolder.receiptsText.setText(context.getString(R.string.destroy_receipts));
                        } else if (rightVideoMsg.getReadStatus().equals("remote_destory_status")) {
                            rightVideoHolder.receiptsText.setText(context.getString(R.string.remote_destroy_status));
                        } else {
                            rightVideoHolder.receiptsText.setText(context.getString(R.string.sent_receipts));
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        rightVideoHolder.receiptsText.setVisibility(View.VISIBLE);
                        if (rightVideoMsg.getStatus().equals("on_destroy")) {
                            if (rightVideoMsg.getReadStatus().equals("someone_remote_destroyed")) {
                                rightVideoHolder.receiptsText.setText(context.getString(R.string.someone_destroy));
                            } else if (rightVideoMsg.getReadStatus().equals("all_remote_destroyed")) {
                                rightVideoHolder.receiptsText.setText(context.getString(R.string.all_destroy));
                            } else {
                                rightVideoHolder.receiptsText.setText(context.getString(R.string.all_undestroy));
                            }
                        } else if (rightVideoMsg.getReadStatus().equals("read")) {
                            rightVideoHolder.receiptsText.setText(context.getString(R.string.all_unread));
                        } else if (rightVideoMsg.getReadStatus().equals("someone_read")) {
                            rightVideoHolder.receiptsText.setText(context.getString(R.string.someone_read));
                        } else if (rightVideoMsg.getReadStatus().equals("all_read")) {
                            rightVideoHolder.receiptsText.setText(context.getString(R.string.all_read));
                        } else {
                            rightVideoHolder.receiptsText.setText(context.getString(R.string.someone_read));
                        }
                        rightVideoHolder.receiptsText.setTag(rightVideoMsg);
                    } else {
                        rightVideoHolder.receiptsText.setVisibility(View.GONE);
                    }
                }
                if ("encryption".equals(rightVideoMsg.getSecurity())) {
                    rightVideoHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    rightVideoHolder.securityIcon.setVisibility(View.GONE);
                }

                if ("attention".equals(rightVideoMsg.getmAttention())) {
                    rightVideoHolder.attenImage.setVisibility(View.VISIBLE);
                } else {
                    rightVideoHolder.attenImage.setVisibility(View.GONE);
                }
                bindReplyViewWithContacts(rightVideoHolder, rightVideoMsg);
                if (rightVideoHolder.replyView.getVisibility() == View.VISIBLE) {
                    // Same background rule as sent images, applied to the video background.
                    rightVideoHolder.layoutVideoBg.setBackgroundResource(R.drawable.message_right_green_bg);
                } else {
                    rightVideoHolder.layoutVideoBg.setBackgroundResource(0);
                }
                bindAvatar(rightVideoHolder.icon, UserManager.getInstance().getUserMe(), isUnstableChat);
                rightVideoHolder.timeText.setText(DateUtils.getHM(Long.parseLong(rightVideoMsg.getTimestamp())));
                ImageLoadTask.loadBitmap(rightVideoMsg, rightVideoHolder.videoThumb, loadCachedBitmap(R.drawable.pictures_no), false);
                if (!"group".equals(rightVideoMsg.getChatType())) {
                    rightVideoHolder.icon.setVisibility(View.GONE);
                } else {
                    rightVideoHolder.icon.setVisibility(View.VISIBLE);
                }
                // The thumbnail is the tap target for opening the video.
                rightVideoHolder.videoThumb.setTag(rightVideoMsg);
                rightVideoHolder.sentFailedIcon.setTag(rightVideoMsg);
                break;

            // Sent files; the holder also carries download progress views, refreshed by payloads.
            case 36:
                FileStateVoteHolder sentFileHolder = (FileStateVoteHolder) _holder;
                final ChatMessage sentFileMsg = (ChatMessage) item.getValue();
                // The status split is the same as in case 32.
                if ("error".equals(sentFileMsg.getStatus())) {
                    ((AnimationDrawable) sentFileHolder.sendingProgressIcon.getDrawable()).stop();
                    sentFileHolder.sendingProgressIcon.setVisibility(View.GONE);
                    sentFileHolder.sentFailedIcon.setVisibility(View.VISIBLE);
                    sentFileHolder.receiptsText.setVisibility(View.GONE);
                } else if ("inprogress".equals(sentFileMsg.getStatus())) {
                    sentFileHolder.sentFailedIcon.setVisibility(View.GONE);
                    sentFileHolder.sendingProgressIcon.setVisibility(View.VISIBLE);
                    sentFileHolder.receiptsText.setVisibility(View.GONE);
                    AnimationDrawable drawable = (AnimationDrawable) sentFileHolder.sendingProgressIcon.getDrawable();
                    if (!drawable.isRunning()) {
                        drawable.start();
                    }
                } else {
                    ((AnimationDrawable) sentFileHolder.sendingProgressIcon.getDrawable()).stop();
                    sentFileHolder.sentFailedIcon.setVisibility(View.GONE);
                    sentFileHolder.sendingProgressIcon.setVisibility(View.GONE);
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isSpecialChatType(chatType)) {
                        sentFileHolder.receiptsText.setVisibility(View.VISIBLE);
                        // The nested form gives the same result as the combined test in the text
                        // case: on_destroy shows remote-destroy text until the read status is
                        // remote_destory_status.
                        if ("on_destroy".equals(sentFileMsg.getStatus())) {
                            if (!"remote_destory_status".equals(sentFileMsg.getReadStatus())) {
                                sentFileHolder.receiptsText.setText(context.getString(R.string.on_remote_destroy));
                            } else {
                                sentFileHolder.receiptsText.setText(context.getResources().getString(R.string.remote_destroy_status));
                            }
                        } else {
                            if ("peer_received".equals(sentFileMsg.getReadStatus())) {
                                if (!"unstable".equals(sentFileMsg.getChatType()) || !sentFileMsg.ispPrivacy()) {
                                    sentFileHolder.receiptsText.setText(context.getString(R.string.recv_receipts));
                                }
                            } else if (sentFileMsg.getReadStatus().equals("peer_read")) {
                                sentFileHolder.receiptsText.setText(context.getResources().getString(R.string.read_receipts));
                            } else if (sentFileMsg.getReadStatus().equals("peer_destroyed")) {
                                sentFileHolder.receiptsText.setText(context.getResources().getString(R.string.destroy_receipts));
                            } else if (sentFileMsg.getReadStatus().equals("remote_destory_status")) {
                                sentFileHolder.receiptsText.setText(context.getResources().getString(R.string.remote_destroy_status));
                            } else {
                                sentFileHolder.receiptsText.setText(context.getResources().getString(R.string.sent_receipts));
                            }
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        sentFileHolder.receiptsText.setVisibility(View.VISIBLE);
                        if (sentFileMsg.getStatus().equals("on_destroy")) {
                            if (sentFileMsg.getReadStatus().equals("someone_remote_destroyed")) {
                                sentFileHolder.receiptsText.setText(context.getString(R.string.someone_destroy));
                            } else if (sentFileMsg.getReadStatus().equals("all_remote_destroyed")) {
                                sentFileHolder.receiptsText.setText(context.getString(R.string.all_destroy));
                            } else {
                                sentFileHolder.receiptsText.setText(context.getString(R.string.all_undestroy));
                            }
                        } else {
                            if (sentFileMsg.getReadStatus().equals("read")) {
                                sentFileHolder.receiptsText.setText(context.getString(R.string.all_unread));
                            } else if (sentFileMsg.getReadStatus().equals("someone_read")) {
                                sentFileHolder.receiptsText.setText(context.getString(R.string.someone_read));
                            } else if (sentFileMsg.getReadStatus().equals("all_read")) {
                                sentFileHolder.receiptsText.setText(context.getString(R.string.all_read));
                            } else {
                                sentFileHolder.receiptsText.setText(context.getString(R.string.someone_read));
                            }
                        }
                        sentFileHolder.receiptsText.setTag(sentFileMsg);
                    } else {
                        sentFileHolder.receiptsText.setVisibility(View.GONE);
                    }
                }
                if (sentFileMsg.getSecurity().equals("encryption")) {
                    sentFileHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    sentFileHolder.securityIcon.setVisibility(View.GONE);
                }

                if ("attention".equals(sentFileMsg.getmAttention())) {
                    sentFileHolder.attenImage.setVisibility(View.VISIBLE);
                } else {
                    sentFileHolder.attenImage.setVisibility(View.GONE);
                }

                if (sentFileMsg.getAttachment() != null) {
                    if (sentFileMsg.getAttachment().getFilename() != null) {
                        String filname = sentFileMsg.getAttachment().getFilename();
                        sentFileHolder.fileNameText.setText(filname);
                    } else {
                        sentFileHolder.fileNameText.setText(context.getString(R.string.cant_get_file_name));
                    }
                    if (sentFileMsg.getAttachment().getFileSize() != null) {
                        sentFileHolder.fileSizeText.setText(sentFileMsg.getAttachment().getFileSize());

                    } else {
                        // A missing size shows an empty label here, where the received row shows
                        // the fallback string.
                        sentFileHolder.fileSizeText.setText("");
                    }

                    // Sent files load a thumbnail when a thumb URI exists or the file is an image;
                    // received files need a thumb key and size instead.
                    if (!TextUtils.isEmpty(sentFileMsg.getAttachment().getThumbUri()) || sentFileMsg.isImageFile()) {
                        ImageLoadTask.loadBitmap(sentFileMsg, sentFileHolder.fileIcon, loadCachedBitmap(R.drawable.pictures_no), false);
                    } else {
                        sentFileHolder.fileIcon.setImageResource(FileUtils.getImageResId(sentFileMsg.getAttachment().getFileType()));
                    }

                }
                bindReplyViewWithContacts(sentFileHolder, sentFileMsg);
                bindAvatar(sentFileHolder.icon, UserManager.getInstance().getUserMe(), isUnstableChat);
                // This read is outside the null check above, so sent file rows need an attachment.
                String sentFileStatus = sentFileMsg.getAttachment().getFileStatus();
                // The status maps to the state label through updateDownloadProgress, with no
                // DownloadInfo and no unread icon.
                updateDownloadProgress(sentFileHolder.progressBar, sentFileHolder.progressText, sentFileHolder.fileState, sentFileStatus, null, null);
                if (!"group".equals(sentFileMsg.getChatType())) {
                    sentFileHolder.icon.setVisibility(View.GONE);
                } else {
                    sentFileHolder.icon.setVisibility(View.VISIBLE);
                }
                sentFileHolder.timeText.setText(DateUtils.getHM(Long.parseLong(sentFileMsg.getTimestamp())));
                // The file layout is the tap target, so it carries the message for
                // fileClickListener.
                sentFileHolder.fileLayout.setTag(sentFileMsg);
                sentFileHolder.sentFailedIcon.setTag(sentFileMsg);
                break;

            // Sent burn-after-read rows. The icon and title are set in the error and inprogress
            // branches and in parts of the receipt branches; a path that skips them keeps the icon
            // from the layout or an earlier bind.
            case 37:
                RightBurnHolder rightBurnHolder = (RightBurnHolder) _holder;
                final ChatMessage burnMsgRight = ((ChatMessage) item.getValue());
                if ("error".equals(burnMsgRight.getStatus())) {
                    ((AnimationDrawable) rightBurnHolder.sendingProgressIcon.getDrawable()).stop();
                    rightBurnHolder.sendingProgressIcon.setVisibility(View.GONE);
                    rightBurnHolder.receiptsText.setVisibility(View.GONE);
                    rightBurnHolder.sentFailedIcon.setVisibility(View.VISIBLE);
                    if (burnMsgRight.getAttachment() != null && burnMsgRight.getAttachment().getAntiShot() == 1) {
                        rightBurnHolder.burnIcon.setImageResource(R.drawable.ic_noshot_message);
                        rightBurnHolder.burnTitleText.setText(R.string.no_shot_msg_title);
                    } else {
                        rightBurnHolder.burnIcon.setImageResource(R.drawable.ic_burn_message);
                        rightBurnHolder.burnTitleText.setText(R.string.burn_after_read_msg_title);
                    }

                } else if ("inprogress".equals(burnMsgRight.getStatus())) {
                    rightBurnHolder.sentFailedIcon.setVisibility(View.GONE);
                    rightBurnHolder.sendingProgressIcon.setVisibility(View.VISIBLE);
                    rightBurnHolder.receiptsText.setVisibility(View.GONE);
                    if (burnMsgRight.getAttachment() != null && burnMsgRight.getAttachment().getAntiShot() == 1) {
                        rightBurnHolder.burnIcon.setImageResource(R.drawable.ic_noshot_message);
                        rightBurnHolder.burnTitleText.setText(R.string.no_shot_msg_title);
                    } else {
                        rightBurnHolder.burnIcon.setImageResource(R.drawable.ic_burn_message);
                        rightBurnHolder.burnTitleText.setText(R.string.burn_after_read_msg_title);
                    }

                    AnimationDrawable drawable = (AnimationDrawable) rightBurnHolder.sendingProgressIcon.getDrawable();
                    if (!drawable.isRunning()) {
                        drawable.start();
                    }
                } else {
                    ((AnimationDrawable) rightBurnHolder.sendingProgressIcon.getDrawable()).stop();
                    rightBurnHolder.sentFailedIcon.setVisibility(View.GONE);
                    rightBurnHolder.sendingProgressIcon.setVisibility(View.GONE);
                    // Finished burn messages also go through DownloadAudioTask, with the same
                    // message object read from the item.
                    DownloadAudioTask.downloadAudio(context, (ChatMessage) item.getValue());
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isSpecialChatType(chatType)) {
                        rightBurnHolder.receiptsText.setVisibility(View.VISIBLE);
                        // Single-chat burn receipts have no on_destroy test, unlike the other sent
                        // rows.
                        if ("peer_received".equals(burnMsgRight.getReadStatus())) {
                            rightBurnHolder.receiptsText.setText(context.getString(R.string.recv_receipts));
                        } else if ("peer_read".equals(burnMsgRight.getReadStatus())) {
                            rightBurnHolder.receiptsText.setText(context.getString(R.string.read_receipts));
                        } else if ("peer_destroyed".equals(burnMsgRight.getReadStatus())) {
                            rightBurnHolder.receiptsText.setText(context.getString(R.string.destroy_receipts));
                        } else if ("remote_destory_status".equals(burnMsgRight.getReadStatus())) {
                            rightBurnHolder.receiptsText.setText(context.getResources().getString(R.string.remote_destroy_status));
                        } else {
                            rightBurnHolder.receiptsText.setText(context.getResources().getString(R.string.sent_receipts));
                        }
                        if (burnMsgRight.getAttachment() != null && burnMsgRight.getAttachment().getAntiShot() == 1) {
                            rightBurnHolder.burnIcon.setImageResource(R.drawable.ic_noshot_message);
                            rightBurnHolder.burnTitleText.setText(R.string.no_shot_msg_title);
                        } else {
                            rightBurnHolder.burnIcon.setImageResource(R.drawable.ic_burn_message);
                            rightBurnHolder.burnTitleText.setText(R.string.burn_after_read_msg_title);
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        rightBurnHolder.receiptsText.setVisibility(View.VISIBLE);
                        if ("on_destroy".equals(burnMsgRight.getStatus())) {
                            if ("someone_remote_destroyed".equals(burnMsgRight.getReadStatus())) {
                                rightBurnHolder.receiptsText.setText(context.getString(R.string.someone_destroy));
                            } else if ("all_remote_destroyed".equals(burnMsgRight.getReadStatus())) {
                                rightBurnHolder.receiptsText.setText(context.getString(R.string.all_destroy));
                            } else {
                                rightBurnHolder.receiptsText.setText(context.getString(R.string.all_undestroy));
                            }
                        } else {
                            // Group burn receipts: "read" maps to all_unburn, someone_destroyed
                            // and all_destroyed to their own strings, and anything else to
                            // someone_burn.
                            if ("read".equals(burnMsgRight.getReadStatus())) {
                                rightBurnHolder.receiptsText.setText(context.getString(R.string.all_unburn));
                            } else if ("someone_destroyed".equals(burnMsgRight.getReadStatus())) {
                                rightBurnHolder.receiptsText.setText(context.getString(R.string.someone_burn));
                            } else if ("all_destroyed".equals(burnMsgRight.getReadStatus())) {
                                rightBurnHolder.receiptsText.setText(context.getString(R.string.all_burn));
                            } else {
                                rightBurnHolder.receiptsText.setText(context.getString(R.string.someone_burn));
                            }
                            if (burnMsgRight.getAttachment() != null && burnMsgRight.getAttachment().getAntiShot() == 1) {
                                rightBurnHolder.burnIcon.setImageResource(R.drawable.ic_noshot_message);
                                rightBurnHolder.burnTitleText.setText(R.string.no_shot_msg_title);
                            } else {
                                rightBurnHolder.burnIcon.setImageResource(R.drawable.ic_burn_message);
                                rightBurnHolder.burnTitleText.setText(R.string.burn_after_read_msg_title);
                            }
                        }
                        rightBurnHolder.receiptsText.setTag(burnMsgRight);
                    } else {
                        rightBurnHolder.receiptsText.setVisibility(View.GONE);
                    }
                }
                // The shared helper sets both icons, treating a null message as no icons.
                bindEncryptionIcons(burnMsgRight, rightBurnHolder.securityIcon, rightBurnHolder.attenImage);
                bindAvatar(rightBurnHolder.icon, UserManager.getInstance().getUserMe(), isUnstableChat);
                if (!"group".equals(burnMsgRight.getChatType())) {
                    rightBurnHolder.icon.setVisibility(View.GONE);
                } else {
                    rightBurnHolder.icon.setVisibility(View.VISIBLE);
                }
                rightBurnHolder.timeText.setText(DateUtils.getHM(Long.parseLong(burnMsgRight.getTimestamp())));
                // The burn layout is the tap target for rightBurnClickListener.
                rightBurnHolder.burnLayout.setTag(burnMsgRight);
                rightBurnHolder.sentFailedIcon.setTag(burnMsgRight);
                break;

            case 42:
                // Sent vote rows are bound into GroupFileMessageHolder.
                final GroupFileMessageHolder sentVoteHolder = (GroupFileMessageHolder) _holder;
                final ChatMessage sentVoteMsg = (ChatMessage) item.getValue();
                // The body of the sent vote message is bound by bindSentVoteMessage with the
                // current user.
                bindSentVoteMessage(sentVoteMsg, sentVoteHolder, UserManager.getInstance().getUserMe());
                bindReplyViewWithContacts(sentVoteHolder, sentVoteMsg);
                if (!"group".equals(sentVoteMsg.getChatType())) {
                    sentVoteHolder.icon.setVisibility(View.GONE);
                } else {
                    sentVoteHolder.icon.setVisibility(View.VISIBLE);
                }
                break;

            // Sent call records reuse LeftAudioHolder, built by createSendCallHolder, and always
            // show the outgoing icon.
            case 40:
                LeftAudioHolder sentCallHolder = (LeftAudioHolder) _holder;
                final ChatMessage sentCallMsg = (ChatMessage) item.getValue();
                bindAvatar(sentCallHolder.avatar, UserManager.getInstance().getUserMe(), isUnstableChat);
                if (sentCallMsg != null && sentCallMsg.getCallLog() != null) {
                    CallLog callLog = sentCallMsg.getCallLog();
                    sentCallHolder.callIcon.setImageResource(R.drawable.outgoing_call);
                    // Example: duration 30 that went through shows the duration label with
                    // getCallDur(30). Otherwise the cancelled text is shown.
                    if (callLog.getDuration() > 0 && callLog.isGoThrough()) {
                        sentCallHolder.callText.setText(context.getString(R.string.call_duration) + DateUtils.getCallDur(callLog.getDuration()));
                    } else {
                        sentCallHolder.callText.setText(context.getString(R.string.void_cancle));
                    }
                } else {
                    sentCallHolder.callIcon.setImageResource(R.drawable.outgoing_call);
                    // Without a call log the row shows a fixed string for an outgoing call.
                    sentCallHolder.callText.setText(R.string.call_opposite);
                }
                if ("encryption".equals(sentCallMsg.getSecurity())) {
                    sentCallHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    sentCallHolder.securityIcon.setVisibility(View.GONE);
                }
                sentCallHolder.timeText.setText(DateUtils.getHM(Long.parseLong(sentCallMsg.getTimestamp())));
                if (!"group".equals(sentCallMsg.getChatType())) {
                    sentCallHolder.avatar.setVisibility(View.GONE);
                } else {
                    sentCallHolder.avatar.setVisibility(View.VISIBLE);
                }
                // The call view carries the message for callClickListener.
                sentCallHolder.callView.setTag(sentCallMsg);
                break;

            case 41:
                // Sent pure-link rows use ArticleHolder, built by createSendPureLinkHolder.
                final ArticleHolder sentPureLinkHolder = (ArticleHolder) _holder;
                ChatMessage pureLinkMsg = (ChatMessage) item.getValue();

                // The body is bound by bindSentPureLinkMessage with the current user before the reply
                // view is bound.
                bindSentPureLinkMessage(pureLinkMsg, sentPureLinkHolder, UserManager.getInstance().getUserMe());
                bindReplyViewWithContacts(sentPureLinkHolder, pureLinkMsg);
                if (!"group".equals(pureLinkMsg.getChatType())) {
                    sentPureLinkHolder.avatarView.setVisibility(View.GONE);
                } else {
                    sentPureLinkHolder.avatarView.setVisibility(View.VISIBLE);
                }
                sentPureLinkHolder.articleView.setTag(pureLinkMsg);
                break;

            case 39:
                // Sent card rows use ArticleVoteHolder.
                ArticleVoteHolder sentCardHolder = (ArticleVoteHolder) _holder;
                final ChatMessage sentCardMsg = (ChatMessage) item.getValue();
                bindSentCardMessage(sentCardMsg, sentCardHolder, UserManager.getInstance().getUserMe());
                bindReplyViewWithContacts(sentCardHolder, sentCardMsg);
                if (!"group".equals(sentCardMsg.getChatType())) {
                    sentCardHolder.icon.setVisibility(View.GONE);
                } else {
                    sentCardHolder.icon.setVisibility(View.VISIBLE);
                }
                break;

            case 43:
                // Sent review rows use GroupImageMessageHolder.
                GroupImageMessageHolder sentReviewHolder = (GroupImageMessageHolder) _holder;
                final ChatMessage sentReviewMsg = (ChatMessage) item.getValue();
                bindSentReviewMessage(sentReviewMsg, sentReviewHolder, UserManager.getInstance().getUserMe());
                bindReplyViewWithContacts(sentReviewHolder, sentReviewMsg);
                if (!"group".equals(sentReviewMsg.getChatType())) {
                    sentReviewHolder.iconView.setVisibility(View.GONE);
                } else {
                    sentReviewHolder.iconView.setVisibility(View.VISIBLE);
                }
                break;

            case 44:
                // Sent single-article rows use ArticleHolder3.
                ArticleHolder3 sentArticleHolder = (ArticleHolder3) _holder;
                final ChatMessage sentArticleMsg = (ChatMessage) item.getValue();
                bindSentSingleArticleMessage(sentArticleMsg, sentArticleHolder, UserManager.getInstance().getUserMe());
                bindReplyViewWithContacts(sentArticleHolder, sentArticleMsg);
                if (!"group".equals(sentArticleMsg.getChatType())) {
                    sentArticleHolder.avatar.setVisibility(View.GONE);
                } else {
                    sentArticleHolder.avatar.setVisibility(View.VISIBLE);
                }
                break;

            case 45:
                // Sent web-share rows use SingleArticleHolder.
                SingleArticleHolder webShareHolder = (SingleArticleHolder) _holder;
                final ChatMessage userMessage = (ChatMessage) item.getValue();
                bindSentShareWebMessage(userMessage, webShareHolder, UserManager.getInstance().getUserMe());
                bindReplyViewWithContacts(webShareHolder, userMessage);
                if (!"group".equals(userMessage.getChatType())) {
                    webShareHolder.avatarView.setVisibility(View.GONE);
                } else {
                    webShareHolder.avatarView.setVisibility(View.VISIBLE);
                }
                // The container is tagged again after bindSentShareWebMessage already did so, with
                // the same message.
                webShareHolder.container.setTag(userMessage);
                break;

            // Types 1 to 7 and 16 to 45 with no case here, such as 31, 38 and 47, bind nothing.
            default:
                break;
        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so ids shift whenever rows are inserted or removed above.
        return position;
    }

    /**
     * Group chats return false, which is why receipt code checks "group" in a separate branch.
     */
    private boolean isSpecialChatType(String chatType) {
        return ("channel".equals(chatType) || "single".equals(chatType) || "unstable".equals(chatType));
    }

    /**
     * Colors a topic at the start of a message and, while no Topic is set, makes it clickable.
     * Channel and unstable chats are skipped, as are single chats whose partner passes
     * AKeyChatUtils.isAKeyAssistant. Topic.findTopic extracts the text, and MessageManager must
     * know the topic for this conversation. The spans cover the first topicText.length()
     * characters, so the topic must open the content.
     */
    private void applyTopicSpans(SpannableString span, TextView column, ChatMessage cm) {
        String type = cm.getChatType();
        if (!"channel".equals(type) && !"unstable".equals(type)) {
            if (!"single".equals(type) || !AKeyChatUtils.isAKeyAssistant(cm.getWith())) {

                String topicText = Topic.findTopic(cm.getContent());
                if (topicText != null) {
                    Topic topic = MessageManager.getInstance().getTopic(topicText, cm.getWith());
                    if (topic != null) {
                        // The clickable span is added only while setTopic has not set a Topic;
                        // afterwards the topic is only colored.
                        if(config == null) {
                            span.setSpan(new TopicClickableSpan(topic, chatActivity, cm.getChatType()), 0, topicText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        int textColor;
                        // From API 23 the color is read with the theme argument; older devices use
                        // the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                            textColor = chatActivity.getContext ().getResources ().getColor (R.color.topic_color, null);
                        } else {
                            textColor = chatActivity.getContext ().getResources ().getColor (R.color.topic_color);
                        }
                        span.setSpan(new ForegroundColorSpan(textColor),
                                0, topicText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // LinkMovementMethod is what delivers taps to ClickableSpan instances in
                        // the text.
                        column.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            }
        }
    }

    /**
     * Shows the quoted-message header when the attachment has a reference uid, source and body,
     * and hides it otherwise. The body is parsed with Attachment.loads. Null means a card, vote or
     * text quote, labelled or shown as text; a parsed body is media labelled by refMsgType. For
     * single chats the quoted sender shown is the current user, the one point where the contacts
     * variant differs.
     */
    private void bindReplyView(ItemViewHolder holder, ChatMessage message) {
        Attachment attachment = message.getAttachment();
        String replyId;
        String replyJid;
        String refBody;
        String refMsgType;
        if(attachment != null) {
            replyId = attachment.getRefUid();
            replyJid = attachment.getRefSrc();
            refBody = attachment.getRefBody();
            refMsgType = attachment.getRefMsgType();
        }else {
            replyId = null;
            replyJid = null;
            refBody = null;
            refMsgType = null;
        }
        // All three fields must be non-empty. Example: a reference uid and source with an empty
        // body hides the header.
        if (!TextUtils.isEmpty(replyId) && !TextUtils.isEmpty(replyJid)&& !TextUtils.isEmpty(refBody)) {
            Logger.i("MessageListAdapter","this is replymsg, start show reply view. refUid is:"+replyId+"refMsgType is:"+refMsgType);
            holder.replyView.setVisibility(View.VISIBLE);
            Attachment attachmentTemp = Attachment.loads(refBody);
            if(attachmentTemp ==null){
                Logger.i("MessageListAdapter","refMsgType is card or nickname, not show pic.");
                holder.replyImageContainer.setVisibility(View.GONE);
                // Other reference types whose body does not parse leave the reply text unchanged.
                if("card".equals(refMsgType)){
                    holder.replyText.setText(context.getString(R.string.ref_get_a_card));
                }else if("muc_vote".equals(refMsgType)){
                    holder.replyText.setText(context.getString(R.string.ref_get_a_vote));
                }else if("text".equals(refMsgType)){
                    // Quoted text uses the small emoji size 40.
                    SpannableString p = FaceConversionUtil.getExpressionString(context,
                            refBody, 40);
                    holder.replyText.setText(p);
                }

            }else if("video".equals(refMsgType)||"image".equals(refMsgType)){
                Logger.i("MessageListAdapter","refMsgType is video or image, show pic.");
                holder.replyImageContainer.setVisibility(View.VISIBLE);
                // The old bitmap is cleared first, so a reused header does not show an earlier
                // picture while the new one loads.
                holder.replyImage.setImageBitmap(null);
                ImageLoadTask.loadBitmap(message, holder.replyImage, loadCachedBitmap(R.drawable.pictures_no), true, false);

                if("video".equals(refMsgType)){
                    holder.replyText.setText(context.getString(R.string.ref_get_a_video));
                }else if("image".equals(refMsgType)){
                    holder.replyText.setText(context.getString(R.string.ref_get_a_picture));
                }
            }else if("audio".equals(refMsgType)||"file".equals(refMsgType)){
                Logger.i("MessageListAdapter","refMsgType is audio or file, not show pic.");
                holder.replyImageContainer.setVisibility(View.GONE);
                if("audio".equals(refMsgType)){
                    holder.replyText.setText(context.getString(R.string.ref_get_a_voice));
                }else if("file".equals(refMsgType)){
                    holder.replyText.setText(context.getString(R.string.ref_get_a_file));
                }
            }
            if ("single".equals(message.getChatType())) {
                User member = UserManager.getInstance().getUserMe();
                if (member != null) {
                    holder.replySender.setText(member.getDisplayName());
                }
            } else if ("group".equals(message.getChatType())) {
                // The group branch uses the adapter's group, which is set only when the
                // conversation chat type is group.
                if (group.getMemberByJID(replyJid) != null) {
                    GroupUser member = group.getMemberByJID(replyJid);
                    if (member != null) {
                        holder.replySender.setText(member.getDisplayName());
                    }
                }
            } else {
                // Chat types other than single and group leave the sender label as it was.
                Logger.e("MessageListAdapter","ChatTape is error!");
            }
        }
        else {
            holder.replyView.setVisibility(View.GONE);
        }
        // Without a listener the header keeps any tag and listener set earlier; with one, both are
        // set again on every bind.
        if(replyLongClickListener!=null){
            holder.replyView.setTag(message);
            holder.replyView.setOnLongClickListener(replyLongClickListener);
        }
    }

    /**
     * Same as bindReplyView except for single chats: the quoted sender comes from the contact
     * matching the quoted JID, not the current user. The sent cases call this one.
     */
    private void bindReplyViewWithContacts(ItemViewHolder holder, ChatMessage message) {
        Attachment attachment = message.getAttachment();
        String replyId;
        String replyJid;
        String refBody;
        String refMsgType;
        if(attachment != null) {
            replyId = attachment.getRefUid();
            replyJid = attachment.getRefSrc();
            refBody = attachment.getRefBody();
            refMsgType = attachment.getRefMsgType();
        }else {
            replyId = null;
            replyJid = null;
            refBody = null;
            refMsgType = null;
        }
        if (!TextUtils.isEmpty(replyId) && !TextUtils.isEmpty(replyJid)&& !TextUtils.isEmpty(refBody)) {
            Logger.i("MessageListAdapter","this is replymsg, start show reply view. refUid is:"+replyId+"refMsgType is:"+refMsgType);
            holder.replyView.setVisibility(View.VISIBLE);
            Attachment attachmentTemp = Attachment.loads(refBody);
            if(attachmentTemp ==null){
                Logger.i("MessageListAdapter","refMsgType is card or nickname, not show pic.");
                holder.replyImageContainer.setVisibility(View.GONE);
                if("card".equals(refMsgType)){
                    holder.replyText.setText(context.getString(R.string.ref_get_a_card));
                }else if("muc_vote".equals(refMsgType)){
                    holder.replyText.setText(context.getString(R.string.ref_get_a_vote));
                }else if("text".equals(refMsgType)){
                    SpannableString p = FaceConversionUtil.getExpressionString(context,
                            refBody, 40);
                    holder.replyText.setText(p);
                }

            }else if("video".equals(refMsgType)||"image".equals(refMsgType)){
                Logger.i("MessageListAdapter","refMsgType is video or image, show pic.");
                holder.replyImageContainer.setVisibility(View.VISIBLE);
                holder.replyImage.setImageBitmap(null);
                ImageLoadTask.loadBitmap(message, holder.replyImage, loadCachedBitmap(R.drawable.pictures_no), true, false);

                if("video".equals(refMsgType)){
                    holder.replyText.setText(context.getString(R.string.ref_get_a_video));
                }else if("image".equals(refMsgType)){
                    holder.replyText.setText(context.getString(R.string.ref_get_a_picture));
                }
            }else if("audio".equals(refMsgType)||"file".equals(refMsgType)){
                Logger.i("MessageListAdapter","refMsgType is audio or file, not show pic.");
                holder.replyImageContainer.setVisibility(View.GONE);
                if("audio".equals(refMsgType)){
                    holder.replyText.setText(context.getString(R.string.ref_get_a_voice));
                }else if("file".equals(refMsgType)){
                    holder.replyText.setText(context.getString(R.string.ref_get_a_file));
                }
            }
            if ("single".equals(message.getChatType())) {
                // A contact lookup that fails leaves the sender label unchanged.
                User member = UserManager.getInstance().getUserIncontacters(replyJid);
                if (member != null) {
                    holder.replySender.setText(member.getDisplayName());
                }
            } else if ("group".equals(message.getChatType())) {
                if (group.getMemberByJID(replyJid) != null) {
                    GroupUser member = group.getMemberByJID(replyJid);
                    if (member != null) {
                        holder.replySender.setText(member.getDisplayName());
                    }
                }
            } else {
                Logger.e("MessageListAdapter","ChatTape is error!");
            }
        }
        else {
            holder.replyView.setVisibility(View.GONE);
        }
        if(replyLongClickListener!=null){
            holder.replyView.setTag(message);
            holder.replyView.setOnLongClickListener(replyLongClickListener);
        }
    }

    /**
     * All received-message bind methods below follow this order: nickname, encryption icons, body,
     * avatar, time, tag.
     */
    private void bindRecvCardMessage(ChatMessage message, CardViewHolder viewHolder) {
        User sender = getSenderUser(message);
        if(sender != null && !message.getFrom().equals(message.getWith())) {
            String name = resolveDisplayName(sender, message);
            viewHolder.nickname.setText(name);
            viewHolder.nickname.setVisibility(View.VISIBLE);
        }else {
            viewHolder.nickname.setVisibility(View.GONE);
        }
        bindEncryptionIcons(message, viewHolder.securityIcon, viewHolder.attentionIcon);
        bindCardInfo(message, viewHolder.cardType, viewHolder.cardAvatar, viewHolder.cardNameText, viewHolder.akeyId);
        // The avatar border is drawn only when hosted by one of these two activities; sent-message
        // binds check only NewUnStableChatActivity.
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.avatar, sender, showBorder);
        // All bind helpers format the time with DateUtils.getHM after parsing the stored decimal
        // timestamp.
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
        // The card view carries the message for the card click and long-click listeners.
        viewHolder.cardView.setTag(message);

    }

    /**
     * Same layout steps as bindRecvCardMessage, with bindArticleInfo filling the body.
     */
    private void bindRecvSingleArticleMessage(ChatMessage message, CardMessageHolder viewHolder) {
        User sender = getSenderUser(message);
        if(sender != null && !message.getFrom().equals(message.getWith())) {
            String name = resolveDisplayName(sender, message);
            viewHolder.nickname.setText(name);
            viewHolder.nickname.setVisibility(View.VISIBLE);
        }else {
            viewHolder.nickname.setVisibility(View.GONE);
        }
        bindEncryptionIcons(message, viewHolder.securityIcon, viewHolder.attentionIcon);
        // Only the first article of the message is shown; see bindArticleInfo.
        bindArticleInfo(message, viewHolder.titleText, viewHolder.articleImage, viewHolder.abstractText);
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.avatar, sender, showBorder);
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
        viewHolder.articleView.setTag(message);
    }

    /**
     * Same layout steps as bindRecvCardMessage, with bindVoteInfo filling the body.
     */
    private void bindRecvVoteMessage(ChatMessage message, FileMessageHolder viewHolder) {
        User sender = getSenderUser(message);
        if(sender != null && !message.getFrom().equals(message.getWith())) {
            String name = resolveDisplayName(sender, message);
            viewHolder.nickname.setText(name);
            viewHolder.nickname.setVisibility(View.VISIBLE);
        }else {
            viewHolder.nickname.setVisibility(View.GONE);
        }
        bindEncryptionIcons(message, viewHolder.securityIcon, viewHolder.attentionIcon);
        // The vote subject and at most two options are shown, trimmed by the estimated line count.
        bindVoteInfo(message, viewHolder.subjectText, viewHolder.option1Text, viewHolder.option2Text);
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.avatar, sender, showBorder);
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
        viewHolder.cardLayout.setTag(message);
    }

    /**
     * Same layout steps as bindRecvCardMessage, with bindReviewInfo filling the body; the tag goes
     * on the review view.
     */
    private void bindRecvReviewMessage(ChatMessage message, FileHolder viewHolder) {
        User sender = getSenderUser(message);
        if(sender != null && !message.getFrom().equals(message.getWith())) {
            String name = resolveDisplayName(sender, message);
            viewHolder.nickname.setText(name);
            viewHolder.nickname.setVisibility(View.VISIBLE);
        }else {
            viewHolder.nickname.setVisibility(View.GONE);
        }
        bindEncryptionIcons(message, viewHolder.securityIcon, viewHolder.attentionIcon);
        // Review subject and at most two attachment names, trimmed the same way as votes.
        bindReviewInfo(message, viewHolder.subjectText, viewHolder.option1, viewHolder.option2);
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.avatar, sender, showBorder);
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
        viewHolder.reviewView.setTag(message);
    }

    /**
     * Same layout steps as bindRecvCardMessage, with bindAttachmentInfo filling the body.
     */
    private void bindRecvPureLinkMessage(ChatMessage message, ArticleViewHolder viewHolder) {
        User sender = getSenderUser(message);
        if(sender != null && !message.getFrom().equals(message.getWith())) {
            String name = resolveDisplayName(sender, message);
            viewHolder.nickname.setText(name);
            viewHolder.nickname.setVisibility(View.VISIBLE);
        }else {
            viewHolder.nickname.setVisibility(View.GONE);
        }
        bindEncryptionIcons(message, viewHolder.securityIcon, viewHolder.attentionIcon);
        // The pure-link body shows URL, title, description, source label and optional image.
        bindAttachmentInfo(message, viewHolder.titleText, viewHolder.articleImage, viewHolder.description, viewHolder.urlText, viewHolder.source);
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.avatar, sender, showBorder);
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
        viewHolder.articleView.setTag(message);
    }

    /**
     * Same steps as bindRecvCardMessage, but the tag is set before the body is bound.
     */
    private void bindRecvShareWebMessage(ChatMessage message, AppArticleViewHolder viewHolder) {
        User sender = getSenderUser(message);
        if(sender != null && !message.getFrom().equals(message.getWith())) {
            String name = resolveDisplayName(sender, message);
            viewHolder.nickname.setText(name);
            viewHolder.nickname.setVisibility(View.VISIBLE);
        }else {
            viewHolder.nickname.setVisibility(View.GONE);
        }
        // The tag is set before the body is filled, unlike the other received helpers.
        viewHolder.articleView.setTag(message);
        bindEncryptionIcons(message, viewHolder.securityIcon, viewHolder.attentionIcon);
        bindShareWebInfo(message, viewHolder.titleText, viewHolder.articleImage, viewHolder.abstractText, viewHolder.appName, viewHolder.appLogo);
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.avatar, sender, showBorder);
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
    }

    /**
     * Sent variant: the caller supplies the sender, and bindSendStatus replaces the nickname
     * check used in received binds. The last argument passed to bindSendStatus is always null.
     */
    private void bindSentCardMessage(ChatMessage message, ArticleVoteHolder viewHolder, User sender) {

        // Sent send status, failed icon and receipts all go through bindSendStatus, whose group
        // receipt table also maps "unread".
        bindSendStatus(message, viewHolder.sendingProgressIcon, viewHolder.sentFailedIcon, viewHolder.receiptsText, null);
        bindEncryptionIcons(message, viewHolder.securityIcon, viewHolder.attenImage);
        // Sent rows draw the avatar border only inside NewUnStableChatActivity, unlike received
        // rows.
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.icon, sender, showBorder);
        // The card body is filled after the avatar, the reverse of the received card order.
        bindCardInfo(message, viewHolder.cardTypeText, viewHolder.avatarImage, viewHolder.nickNameText, viewHolder.akeyIdText);
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));

        // The receipts text, failed icon and card all carry the message, so any of them can be the view
        // that reads it back.
        viewHolder.receiptsText.setTag(message);
        viewHolder.sentFailedIcon.setTag(message);
        viewHolder.cardView.setTag(message);
    }




    /**
     * Sent variant with bindArticleInfo filling the body; the message is tagged on the receipts
     * text, sentFailedIcon and article layout.
     */
    private void bindSentSingleArticleMessage(ChatMessage message, ArticleHolder3 viewHolder, User sender) {
        // Same status and icon steps as the sent card, then the first article fills the body.
        bindSendStatus(message, viewHolder.sendingProgressIcon, viewHolder.sentFailedIcon, viewHolder.receiptsText, null);
        bindEncryptionIcons(message, viewHolder.securityIcon, viewHolder.attenImage);
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.avatar, sender, showBorder);
        bindArticleInfo(message, viewHolder.titleText, viewHolder.articleImage, viewHolder.abstractText);
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));

        viewHolder.receiptsText.setTag(message);
        viewHolder.sentFailedIcon.setTag(message);
        viewHolder.articleLayout.setTag(message);

    }

    /**
     * Sent variant with bindVoteInfo filling the body; the message is tagged on the receipts
     * text, sentFailedIcon and vote view.
     */
    private void bindSentVoteMessage(ChatMessage message, GroupFileMessageHolder viewHolder, User sender) {
        // Same status and icon steps, then bindVoteInfo measures against the sent body width
        // because the direction is not recv_message.
        bindSendStatus(message, viewHolder.sendingProgressIcon, viewHolder.sentFailedIcon, viewHolder.receiptsText, null);
        bindEncryptionIcons(message, viewHolder.securityIcon, viewHolder.attenImage);
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.icon, sender, showBorder);
        bindVoteInfo(message, viewHolder.voteSubjectText, viewHolder.voteOp1Text, viewHolder.voteOp2Text);
        viewHolder.timestampText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));

        viewHolder.receiptsText.setTag(message);
        viewHolder.sentFailedIcon.setTag(message);
        viewHolder.voteView.setTag(message);

    }

    /**
     * Sent variant with bindReviewInfo filling the body; the message is tagged on the receipts
     * text, sentFailedIcon and review view.
     */
    private void bindSentReviewMessage(ChatMessage message, GroupImageMessageHolder viewHolder, User sender) {
        // Same steps as the sent vote, with review subject and attachment names.
        bindSendStatus(message, viewHolder.sendingProgressIcon, viewHolder.sentFailedIcon, viewHolder.receiptsText, null);
        bindEncryptionIcons(message, viewHolder.securityIcon, viewHolder.attenImage);
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.iconView, sender, showBorder);
        bindReviewInfo(message, viewHolder.reviewSubjectText, viewHolder.reviewOp1Text, viewHolder.reviewOp2Text);
        viewHolder.timestampText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));

        viewHolder.receiptsText.setTag(message);
        viewHolder.sentFailedIcon.setTag(message);
        viewHolder.reviewView.setTag(message);

    }

    /**
     * Sent variant with bindAttachmentInfo filling the body; sendingProgressIcon and
     * sentFailedIcon receive the send status.
     */
    private void bindSentPureLinkMessage(ChatMessage message, ArticleHolder viewHolder, User sender) {
        // Same steps as the others, with the URL, title, source and image of the link.
        bindSendStatus(message, viewHolder.sendingProgressIcon, viewHolder.sentFailedIcon, viewHolder.receiptsText, null);
        bindEncryptionIcons(message, viewHolder.securityIcon, viewHolder.attenImage);
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.avatarView, sender, showBorder);
        bindAttachmentInfo(message, viewHolder.titleText, viewHolder.articleImage, viewHolder.descText, viewHolder.urlText, viewHolder.sourceText);
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));

        viewHolder.receiptsText.setTag(message);
        viewHolder.sentFailedIcon.setTag(message);
        viewHolder.articleView.setTag(message);

    }
    
  //right Avatar click listener
    private MessageClickListener rightAvatarClickListener = null;
     
      
       /**
         * 绑定网页分享消息
         * @param msg
         * @param holder
         * @param user
         */
	private void bindSentShareWebMessage(final ChatMessage msg, SingleArticleHolder holder, final User user) {		
		// Send status, icons, avatar and body are bound in that order. The article image receives
		// the web logo URL and appLogo the small app icon, as bindShareWebInfo's parameter order
		// dictates.
		bindSendStatus(msg, holder.sendingProgressIcon, holder.sentFailedIcon, holder.receiptsText, null);
		bindEncryptionIcons(msg,holder.encryptIcon,holder.attenImage);	        
	    //bind avatar
	    bindAvatar(holder.avatarView, user,NewUnStableChatActivity.class.isInstance(context));                
	      //bind hypertext information
		   bindShareWebInfo(msg, holder.titleText, holder.articleImage, holder.descText, holder.sourceText, holder.appLogo);            		    		     		   		   
	    //bind time
		   holder.timeText.setText( DateUtils.getHM(Long.parseLong(msg.getTimestamp())));	     
		   holder.receiptsText.setTag(msg); 
		   holder.sentFailedIcon.setTag(msg);
		   holder.container.setTag(msg);  
	}	   
	   
   /**
    * 绑定单图文消息
    * @param msg
    * @param holder
    */
	private void bindSingleArticleHolder(ChatMessage msg, CardHolder holder) {
	    // Channel single-article rows have no avatar, name or time, so only the article and the
	    // tag are set.
	    bindArticleInfo(msg, holder.titleText, holder.articleImage, holder.abstractText);
	    holder.cardContainer.setTag(msg);             
   }

	/**
	 * 绑定多图文消息
	 * @param msg
	 * @param holder
	 */
	private void bindArticlesHolder(ChatMessage msg,ArticleHolder2 holder) {
	   // ArticleMultiView builds the article list from the message itself.
	   holder.articleView.inflateArticles(msg); 		    		    
   }
 
  /**
   * 绑定账号card消息
   * @param msg
   * @param cardTypeText
   * @param cardAvatar
   * @param nickText
   * @param idText
   */
	private void bindCardInfo(ChatMessage msg, TextView cardTypeText, ImageView cardAvatar, TextView nickText, TextView idText) {
	    // The card type decides the label: single, group and channel each have a label and an id
	    // fallback. Any other type leaves the label and id unchanged. The nickname is set only
	    // when non-empty, and the avatar is loaded even when the card info is null.
	    IMMessage.CardInfo cardInfo = msg.getCardInfo();
	    if(cardInfo != null){
	    	String cardType = cardInfo.type;
	    	//set nick name
		    if(!StringUtils2.isEmptyString(cardInfo.nickName)){
		    	nickText.setText(cardInfo.nickName);
		    }
		    
		    if("single".equals(cardType)){
		    	cardTypeText.setText(context.getString(R.string.user_card));
		    	 if(!StringUtils2.isEmptyString(cardInfo.akeyId)){
					   idText.setText(cardInfo.akeyId);
				    }else{
				    	idText.setText(context.getString(R.string.not_set_akey_id));
				    }
		    
		    }else if("group".equals(cardType)){		    	
		    	cardTypeText.setText(context.getString(R.string.group_card));
		    	 if(!StringUtils2.isEmptyString(cardInfo.akeyId)){
					   idText.setText(cardInfo.akeyId);
				    }else{
				    	idText.setText(context.getString(R.string.not_set_akey_id));
				    }
		    	
		    }else if("channel".equals(cardType)){		    	
		    	cardTypeText.setText(context.getString(R.string.channel_card));
		    	 if(!StringUtils2.isEmptyString(cardInfo.akeyId)){
					   idText.setText(cardInfo.akeyId);
				    }else{
				    	idText.setText(context.getString(R.string.not_set_channel_id));
				    }
		    }
	    }
	    
	   // Called outside the null check; loadCardAvatar logs and returns when the card info is
	   // missing.
	   loadCardAvatar(cardInfo,cardAvatar);
  }
	
	/**
	 * 绑定单图文信息
	 * @param msg
	 * @param titleText
	 * @param thumb
	 * @param summaryText
	 */
	private void bindArticleInfo(ChatMessage msg, TextView titleText, ImageView thumb, TextView summaryText) {
		// Only the first article is shown. A null or empty list logs a warning and leaves the
		// views unchanged.
		ArrayList<IMMessage.ArticleMsgInfo> articles = msg.getArticlesInfo();
		if(articles != null && articles.size() >= 1){
		 	IMMessage.ArticleMsgInfo article = articles.get(0);		
		    if(article != null){
		      String title = article.title;		      		   
				if(!StringUtils2.isEmptyString(title)){
					titleText.setText(title);
					// The measured bounds are only logged; nothing in the layout uses them.
					Paint pt = titleText.getPaint();	
					Rect rect=new Rect();    
					ViewGroup.LayoutParams params =  titleText.getLayoutParams();
					pt.getTextBounds(title, 0, title.length(), rect);					
					Logger.i("MessageListAdapter","get bounds info-tit,w:"+rect.width()+",h:"+rect.height()+",t-w:"+params.width+",t-h:"+params.height);
					Logger.i("MessageListAdapter","get bounds info-tit-tv,w:"+summaryText.getWidth()+",h:"+summaryText.getHeight()+",line count:"+titleText.getLineCount());
				}else{
					titleText.setText("");
				}
				
			   // The title image is displayed by its key through ImageLoadTask.
			   ImageLoadTask.displayImage(article.titleImgKey, thumb);
			   String abs = article.digest;
			   // An empty digest clears the summary so a reused view does not keep earlier text.
			   if(!StringUtils2.isEmptyString(abs)){
					summaryText.setText(abs);					
					Paint pt = summaryText.getPaint();	
					Rect rect=new Rect();    
					ViewGroup.LayoutParams params =  summaryText.getLayoutParams();
					pt.getTextBounds(abs, 0, abs.length(), rect);					
					Logger.i("MessageListAdapter","get bounds info-abs,w:"+rect.width()+",h:"+rect.height()+",t-w:"+params.width+",t-h:"+params.height);
					Logger.i("MessageListAdapter","get bounds info-abs-tv,w:"+summaryText.getWidth()+",h:"+summaryText.getHeight()+",line count:"+summaryText.getLineCount());
				}else{
					summaryText.setText("");
				}
		   }
		}else{
			Logger.w("MessageListAdapter", "illegal article msg");
		}
	}
	
	/**
	 * 绑定投票消息
	 * @param msg
	 * @param desc
	 * @param option1
	 * @param option2
	 */
	private void bindVoteInfo(ChatMessage msg, TextView desc, TextView option1, TextView option2) {
	  // Shows the subject and up to two options, hiding options as the subject grows. lineCount
	  // estimates lines as (text width + 0.5) divided by the body width dimension less 90 dp,
	  // rounded up. Example: 400 px of subject in 300 px usable gives ceil(400.5 / 300) = 2, so
	  // only the first option stays. One line keeps both, three or more hide both.
	  Akeychat.MucVoteMessageInfo vote = msg.getmVoteInfo();
	  if(vote != null){
		  int optionCount = vote.getOptionListCount();
		  // With fewer than two options the missing texts are not cleared, so a reused view keeps
		  // earlier option text.
		  if(optionCount > 0){
			    String option = vote.getOptionList(0);
			    option1.setText(option);		    
		  }
		  
		  if(optionCount > 1){
			  String option = vote.getOptionList(1);
			  option2.setText(option);
		  }	    
		  String title = vote.getSubject();
		  desc.setText(title);
		  
	      Paint pt = desc.getPaint();
		  float length = pt.measureText(title);
		  int lineCount = 0;
		  // Received and sent bubbles have different width dimensions, so the same subject can
		  // need different line counts.
		  if("recv_message".equals(msg.getDir())){
			  lineCount = (int)Math.ceil(((length + 0.5F)/ ((context.getResources().getDimension(R.dimen.recv_review_vote_body_width) - ConvertUtils.dip2px(90.0F)))));
		  }else{
			 //send message
			  lineCount = (int)Math.ceil(((length + 0.5F)/ ((context.getResources().getDimension(R.dimen.send_review_vote_body_width) - ConvertUtils.dip2px(90.0F)))));
		  }

		  if(lineCount <= 1){
			  option1.setVisibility(View.VISIBLE);
			  option2.setVisibility(View.VISIBLE);
		  }
		  else if(lineCount <= 2){
			  option1.setVisibility(View.VISIBLE);
			  option2.setVisibility(View.GONE);
		  }
		  else {
			  option1.setVisibility(View.GONE);
			  option2.setVisibility(View.GONE);
		  }
	  }		
  }
	
	/**
	 * 绑定回顾消息
	 * @param msg
	 * @param desc
	 * @param att1
	 * @param att2
	 */
	private void bindReviewInfo(ChatMessage msg, TextView desc, TextView att1, TextView att2) {
	  // Same line estimate as bindVoteInfo, applied to the review subject, with the first two
	  // attachment names in place of options.
	  Akeychat.MucReviewMessageInfo review = msg.getmReviewInfo();
	  if(review != null){
		  String title = review.getSubject();
		  desc.setText(title);

	      Paint pt = desc.getPaint();
		  float length = pt.measureText(title);
		  int lineCount = 0;
		  if("recv_message".equals(msg.getDir())){
			  lineCount = (int)Math.ceil(((length + 0.5F)/ ((context.getResources().getDimension(R.dimen.recv_review_vote_body_width) - ConvertUtils.dip2px(90.0F)))));
		  }else{
			 //send message
			  lineCount = (int)Math.ceil(((length + 0.5F)/ ((context.getResources().getDimension(R.dimen.send_review_vote_body_width) - ConvertUtils.dip2px(90.0F)))));
		  }
		  
		  if(review.getAttachmentListCount() > 0){
			  // The counter stops the loop after two names; later attachments are ignored.
			  int i = 0;
			  for(Akeychat.AttachmentInfo att : review.getAttachmentListList()){
				  if(i < 2){
					  if(i == 0){
							att1.setText(att.getAttachmentName());
						}else {
							att2.setText(att.getAttachmentName());						
						}
						i++;
				  }else{
					  break;
				  }			  
			  }
		  }
		  
		  // Example: a subject estimated at 2 lines shows the first attachment name and hides the
		  // second.
		  if(lineCount <= 1){
			  att1.setVisibility(View.VISIBLE);
			  att2.setVisibility(View.VISIBLE);
		  }
		  else if(lineCount <= 2){
			  att1.setVisibility(View.VISIBLE);
			  att2.setVisibility(View.GONE);
		  }
		  else {
			  att1.setVisibility(View.GONE);
			  att2.setVisibility(View.GONE);
		  }
	  }		
  }
	
	/**
	 * Fills a pure-link body from the attachment. The URL label prefers the article content URL
	 * and falls back to the message text. The source label is set only when that URL exists. Title
	 * visibility follows whether a title exists, and the image loads only when a title image URL
	 * is present. A null attachment leaves every view unchanged.
	 */
	private void bindAttachmentInfo(ChatMessage msg, TextView title, ImageView image, TextView desc, TextView url, TextView source) {
		  Attachment att = msg.getAttachment();
		  if(att != null){
			  String attUrl = att.getArticleContentUrl();			 
			  if(!StringUtils2.isEmptyString(attUrl)){
					url.setText(attUrl);
					source.setText(resolveSourceName(attUrl));
				}else{
					url.setText(msg.getContent());
				}	
			  // Linkify turns the shown URL into a tappable web link.
			  Linkify.addLinks(url, Linkify.WEB_URLS);
			  String articleTitle = att.getArticleTitle();
			  if(!StringUtils2.isEmptyString(articleTitle)){
				  title.setText(articleTitle);
				  title.setVisibility(View.VISIBLE);
			  }else{
				  title.setVisibility(View.GONE);
			  }
			  
			  // An empty description is not cleared, so a reused view can keep earlier text.
			  if(!StringUtils2.isEmptyString(att.getArticleDescription())){
				  desc.setText(att.getArticleDescription());
			  }
			  //load url img
			  if(!StringUtils2.isEmptyString(att.getArticleTitleImg())) {
		                image.setVisibility(View.VISIBLE);
		                int wordPicture = R.drawable.word_picture;
		            	RequestOptions options = new RequestOptions();                
		                options.diskCacheStrategy(DiskCacheStrategy.DATA);
		                //loading fail
		                options.error(R.color.lightgray);
		                //default
		                options.placeholder(wordPicture);  
		                Glide.with(AppContext.get()).load(att.getArticleTitleImg()).apply(options).into(image);
		            }else{
		            	image.setVisibility(View.GONE);
		            }
		  }
	  }
	
	/**
	 * Copies title, description and app name from the share info and loads the small app icon and
	 * the web logo by URL. A null share info leaves all views unchanged.
	 */
	private void bindShareWebInfo(ChatMessage msg, TextView title, ImageView logo, TextView desc, TextView source, ImageView thumb) {
		Akeychat.AKWebShare webAtt = msg.getShareInfo();
		if(webAtt != null){
			title.setText(webAtt.getTitle());
			desc.setText(webAtt.getDescription());
			source.setText(webAtt.getAppName());
			ImageLoadTask.displayImage(webAtt.getAppSmallIcon(), thumb);
		    ImageLoadTask.displayImage(webAtt.getWebLogoUrl(), logo);		    
		}
		
	}

	/**
	 * Checks the URL for three fixed substrings in order and returns the string resource of the
	 * first match. Any other URL gets EmptyStrings.getEmptyString(). A null URL throws.
	 */
	private String resolveSourceName(String url) {
		   if(url.contains("sina")){
			   return context.getString(R.string.xinlang);
		   }else if(url.contains("weixin")){
			   return context.getString( R.string.weixin);
		   }else if(url.contains("github.com")){
			   return context.getString(R.string.github);
		   }
		   return util.EmptyStrings.getEmptyString();
	  }
	  
	 /**
	   * 载入账号名片头像
	   * @param cardInfo
	   * @param cardAvatar
	   */
	private void loadCardAvatar(IMMessage.CardInfo cardInfo, ImageView cardAvatar) {
		// Needs both the view and the card info; otherwise it only logs.
		if(cardAvatar != null && cardInfo != null){				   				  		   
			// With no avatar URL: single cards show a gender default and return, and channel cards
			// show the channel default and return. Group cards show the group default and still
			// continue to displayAvatar with the empty URL, as do unknown types.
			if(StringUtils2.isEmptyString(cardInfo.avatarUrl)){
				if("single".equals(cardInfo.type)){
					User user = UserManager.getInstance().getUserInfoByName(cardInfo.name, true,false);
					if(user != null){
						// Only the exact value "Female" picks the female default; any other
						// gender, or an unknown user, gets the male one.
						if ("Female".equals(user.getGender())){
							cardAvatar.setImageResource(R.drawable.ic_default_female);
					    }else{
					    	cardAvatar.setImageResource(R.drawable.ic_default_male);
					    }
					}else{
						cardAvatar.setImageResource(R.drawable.ic_default_male);
					}
					return;
			    }else if("group".equals(cardInfo.type)){		  			    					    
			    	cardAvatar.setImageResource(R.drawable.ic_default_group);
			    }else if("channel".equals(cardInfo.type)){		  			    		
			    	cardAvatar.setImageResource(R.drawable.ic_default_channel);
			    	return;
			    }
						    				      		
			}		
			// AvatarManager loads the avatar by card type, URL and name.
			AvatarManager.getInstance().displayAvatar(cardInfo.type, cardInfo.avatarUrl, cardAvatar, cardInfo.name);
		}else{
			Logger.w("MessageListAdapter", "some var is null set card avatar failed,card:"+cardInfo);
		}			
	}
 
	   /**
	     * 设置发送状态,根据状态需要变化进度条,和重发置灰
	     * @param msg
	     */
	    private void bindSendStatus(ChatMessage msg, ImageView progressView, ImageView failedView, TextView receiptView, ImageView readView) {
	    	// Shared send-status binding for sent helper methods. A null message hides progress
	    	// and failed icons and leaves receipts untouched. Error shows the failed icon.
	    	// Inprogress shows and starts the animation. Anything else stops it and fills receipts
	    	// like the inline copies in onBindViewHolder, except that in groups "unread" also maps
	    	// to all_unread.
	    	if(msg == null){
	    		progressView.setVisibility(View.GONE);
	    		failedView.setVisibility(View.GONE);
	    		Logger.w("MessageListAdapter", "msg is null some err happed,pls fix-br-inflate-m-v-c");
	    	}
	    	else if(msg.getStatus().equals("error")){
	    		((AnimationDrawable) progressView.getDrawable()).stop();
	    		progressView.setVisibility(View.GONE);
				failedView.setVisibility(View.VISIBLE);	
				receiptView.setVisibility(View.GONE);
	    	
	    	}else if(msg.getStatus().equals("inprogress")){
	    		progressView.setVisibility(View.VISIBLE);
    			failedView.setVisibility(View.GONE);		    			
    			receiptView.setVisibility(View.GONE);
    			AnimationDrawable progress = (AnimationDrawable) progressView.getDrawable();	    			
				if(!progress.isRunning()){
					progress.start();
				}	   
	    	}else{
	    		//stop animation
	    		((AnimationDrawable) progressView.getDrawable()).stop();
	    		progressView.setVisibility(View.GONE);
				failedView.setVisibility(View.GONE);					
				if(AppConfigManager.getInstance().getPrivacyShowSwitch() && isSpecialChatType(chatType)){		
					receiptView.setVisibility(View.VISIBLE);
					if("on_destroy".equals(msg.getStatus()) && ! "remote_destory_status".equals(msg.getReadStatus())) {
						receiptView.setText(context.getString(R.string.on_remote_destroy));
					}
					else if("peer_received".equals(msg.getReadStatus())){	
						// The same condition as the inline copies, written as a negated
						// conjunction: a private message in an unstable chat sets no receipt text.
						if(!("unstable".equals(msg.getChatType()) && msg.ispPrivacy())){
							receiptView.setText(context.getString(R.string.recv_receipts));
						}
					}
					else if("peer_read".equals(msg.getReadStatus())){	
					   receiptView.setText(context.getString(R.string.read_receipts));
				    }else if("peer_destroyed".equals(msg.getReadStatus())){	
				    	receiptView.setText(context.getString(R.string.destroy_receipts));			    	
				    }else if("remote_destory_status".equals(msg.getReadStatus())){	
				    	receiptView.setText(context.getString(R.string.remote_destroy_status));			    	
				    }else{
				    	receiptView.setText(context.getString(R.string.sent_receipts));			    	
				    }
				}else if(AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)){ 
					receiptView.setVisibility(View.VISIBLE);
					if("on_destroy".equals(msg.getStatus())){
						if("someone_remote_destroyed".equals(msg.getReadStatus())){
							receiptView.setText(context.getString(R.string.someone_destroy));
						}else if("all_remote_destroyed".equals(msg.getReadStatus())){
							receiptView.setText(context.getString(R.string.all_destroy));
						}else{
							receiptView.setText(context.getString(R.string.all_undestroy));
						}						
					}else if("read".equals(msg.getReadStatus())){
						receiptView.setText(context.getString(R.string.all_unread));
					}
					else if("unread".equals(msg.getReadStatus())){
						receiptView.setText(context.getString(R.string.all_unread));
					}
					else if("someone_read".equals(msg.getReadStatus())){
						receiptView.setText(context.getString(R.string.someone_read));
					}
					else if("all_read".equals(msg.getReadStatus())){
						receiptView.setText(context.getString(R.string.all_read));
					}
					else{
						receiptView.setText(context.getString(R.string.someone_read));
					}		
					//for click
					receiptView.setTag(msg);
				}
				else{
					receiptView.setVisibility(View.GONE);
				}		    			    				
	    	}
	   }
    	   
    	   /**
    	    * 设置加密和关注图标
    	    * @param msg
    	    */
    	    private void bindEncryptionIcons(ChatMessage msg, ImageView securityView, ImageView attentionView) {
    	    	// A null message hides both icons; otherwise each follows its field exactly, with
    	    	// null treated as not set.
    	    	if(msg == null){
    	    		securityView.setVisibility(View.GONE);
    	    		attentionView.setVisibility(View.GONE);
    	    		Logger.w("MessageListAdapter", "msg is null some err happed,pls fix-br-inflate-s-a");
    	    	}else{
    	    		if("encryption".equals(msg.getSecurity())){
    	    			securityView.setVisibility(View.VISIBLE);			
    	    		}else{
    	    			securityView.setVisibility(View.GONE);
    	    		}
    	    		
    	    		if("attention".equals(msg.getmAttention())){
    	    			attentionView.setVisibility(View.VISIBLE);			
    	    		}else{
    	    			attentionView.setVisibility(View.GONE);
    	    		}  		    		
    	    	}
    	    }
          
        /**
         * Get sender User
         * @param msg
         * @return
         */
            protected User getSenderUser(ChatMessage msg) {
                // Resolves the sender from the part of the from field before the first @, so from
                // = name@server looks up name. When both that name and the conversation partner
                // are the current user, the private cloud user is returned instead.
                User u = null;
                if(msg == null){
                	Logger.w("MessageListAdapter", "msg is null,return null:u");
                	return null;
                }
                
                // A from field without @ is used whole, since split then returns one element.
                String userName = msg.getFrom().split("@")[0];
                //check is public/private cloud message
                if(UserManager.getInstance().isUserMebyJID(userName) 
                        && UserManager.getInstance().isUserMebyJID(msg.getWith())) {
                    u = UserManager.getInstance().getPrivateCloud();
                }
                else {
                    // The boolean arguments are passed through to UserManager unchanged.
                    u = UserManager.getInstance().getUserInfoByName(userName, false, true);
                }
                return u;
            }
                    
           /**
             * 绑定用户头像
             * @param img
             * @param user
             */
		protected void bindAvatar(ImageView img, User user, boolean isUnstableChat) {			
                 // A null user logs and returns without touching visibility, so the caller's
                 // earlier visibility stands.
                 if(user == null){
                     Logger.w("MessageListAdapter","user is null some error happened");
                     return;
                 }
                 
                 try {
				      // true hides the avatar. false loads it, tags the user and attaches the
				      // avatar listener, but never makes the view visible; callers do that.
				      boolean hideAvatar = isUnstableChat;	          
				      if(!hideAvatar) {					    
				    	  AvatarManager.getInstance().displayUserAvatar(user, img);
					      // The tag key is derived from a fixed string's hashCode; code that reads
					      // the user back must use the same expression.
					      img.setTag("aim_user".hashCode(), user);
					      // The configured username picks the listener: other users get the left
					      // listener, the current account the right one. A listener that is null
					      // leaves any earlier one in place.
					      if(!AppConfigManager.getInstance().getUsername().equals(user.getName())){
					             //check more info listener
					             if(leftAvatarClickListener!= null){
					            	 img.setOnClickListener(leftAvatarClickListener);
					             }
					      }else{
					            //check more info listener
					            if(rightAvatarClickListener != null){
					             img.setOnClickListener(rightAvatarClickListener);
					            }
					      }	      
					 }else{
						img.setVisibility(View.GONE);
				     }
				} catch (Exception e) {		
					// Any failure while binding is printed and the row is left partly bound.
					e.printStackTrace();
				}	           
              }
             
             /**
              * 设置文本消息长按事件
              * @param listener
              */
              public void setMessageContentLongClickListener(View.OnLongClickListener listener) {
                  // Attached by the factory methods, so it must be set before the first rows are
                  // created.
                  this.longClickListener = listener;
              }
              
              /**
               * 设置头像长按事件
               * @param listener
               */
               public void setAvatarLongClickListener(View.OnLongClickListener listener) {
                   // Used only by factories of received rows, on the avatar image.
                   this.avatarLongClickListener = listener;
               }
	    
    /**
     * 图片点击事件
     * @param listener
     */
    public void setImageClickListener(MessageClickListener listener) {
        // Stored in imageClickListener2, the field read by both image factories.
        this.imageClickListener2 = listener;
    }

  /**
   * 左边音频消息点击事件
   * @param listener
   */
    public void setLeftAudioClickListener(MessageClickListener listener) {
        // Attached as click and touch listener to the received audio bubble at creation.
        this.leftAudioClickListener = listener;
    }
    
    /**
     * 右边音频消息点击事件
     * @param listener
     */
      public void setRightAudioClickListener(MessageClickListener listener) {
          // Attached to the sent audio layout at creation.
          this.rightAudioClickListener = listener;
      }
      
    /**
     * 视频消息点击事件
     * @param listener
     */
    public void setVideoClickListener(MessageClickListener listener) {
        // Received videos get it only as click listener, sent videos also as touch listener.
        this.videoClickListener = listener;
    }	
	    
    /**
    * 文件消息点击事件
    * @param listener
    */
    public void setFileClickListener(MessageClickListener listener) {
        // Attached to both received and sent file containers.
        this.fileClickListener = listener;
    }

  /**
   * 左burn消息点击事件
   * @param listener
   */
    public void setLeftBurnClickListener(MessageClickListener listener) {
        // Attached to the received burn bubble at creation.
        this.leftBurnClickListener = listener;
    }
    
   /**
    * 右burn消息点击事件
    * @param listener
    */
     public void setRightBurnClickListener(MessageClickListener listener) {
         // Attached to the sent burn layout at creation.
         this.rightBurnClickListener = listener;
     }
     
     /**
      * 发送消息失败事件
      * @param listener
      */
      public void setSentFailedClickListener(MessageClickListener listener) {
          // Stored as resendClickListener and attached to the failed icon of sent rows.
          this.resendClickListener = listener;
      }
      
      /**
       * 左头像点击事件
       * @param listener
       */
       public void setLeftAvatarClickListener(MessageClickListener listener) {
           // Read at bind time, so it reaches existing rows on their next bind.
           this.leftAvatarClickListener = listener;
       } 
       
       
       /**
        * 右头像点击事件
        * @param listener
        */
        public void setRightAvatarClickListener(MessageClickListener listener) {
            // Read at bind time by bindAvatar for avatars of the configured account.
            this.rightAvatarClickListener = listener;
        } 
        
       /**
        * 回执点击回调
        * @param listener
        */
         public void setmReceiptClickListener(MessageClickListener listener) {
             // Attached to the receipts label of sent rows at creation.
             this.receiptClickListener = listener;
         } 
         
         /**
          * 账号名片点击事件
          * @param listener
          */
          public void setmCardListener(MessageClickListener listener) {
              // Attached to received and sent card views.
              this.cardClickListener = listener;
          } 
		  
		  /**
        * 文章点击回调
        * @param listener
        */
         public void setmArticleListener(MessageClickListener listener) {
             // Attached to received and sent single articles, to the channel single-article row
             // and passed to the multi-article view.
             this.articleClickListener = listener;
         } 

         /**
          * 网页分享点击回调
          * @param listener
          */
          public void setShareWebListener(MessageClickListener listener) {
              // Attached to received and sent web-share rows.
              this.appArticleClickListener = listener;
          } 
		  
		 /**
         * 回顾点击回调
         * @param listener
         */
          public void setmReviewClickListener(MessageClickListener listener) {
              // Attached to received and sent review views.
              this.reviewClickListener = listener;
          } 
          
          /**
           * 投票点击回调
           * @param listener
           */
            public void setmVoteListener(MessageClickListener listener) {
                // Attached to received vote cards and sent vote views.
                this.voteClickListener = listener;
            } 
            
            /**
             * 引用头部长按事件
             */
             public void setmRefHeadLongClickListener(View.OnLongClickListener listener) {
                 // Read on every reply binding, so existing rows pick it up on their next bind.
                 this.replyLongClickListener = listener;
             }

	public void setmCallClickListener(MessageClickListener listener) {
		// Attached only as click listener to received and sent call views.
		this.callClickListener = listener;
	}

	/**
	 * Maps an entry to the view type used by both onCreateViewHolder and onBindViewHolder. Time,
	 * screenshot, tips and history-hint entries have fixed types. Articles in channel chats become
	 * 6 or 7. Every other message is split by direction, then by burn flag, then by message type.
	 * Sent types lie from 32 to 47 and received ones from 16 to 31.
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

            // Article messages outside channel chats fall through to the direction split and
            // become 44 or 28.
            boolean articlesFlag = "articles".equals(msgType);

            ChatMessage message = (ChatMessage) entity.getValue();

            if (articlesFlag && "channel".equals(message.getChatType())) {

                // Example: a channel article with several articles is 7, with one it is 6.
                type = message.isMultipleArticleMsg() ? 7 : 6;

            } else {

                if ("send_message".equals(message.getDir())) {
                    // The burn flag is tested before the message type, so a sent burn image
                    // becomes 37, not 33.
                    if ("burn_after_read".equals(message.getDestroy())) {
                        type = 37;
                    } else if ("text".equals(msgType)) {
                        ChatMessage msg = (ChatMessage) entity.getValue();
                        // Text that is a web address becomes a pure link (41) only if its
                        // attachment already passes ChatMessage.isArticle.
                        if (StringUtils2.ifWebAddress(msg.getContent())) {
                            if (msg.getAttachment() != null && ChatMessage.isArticle(msg.getAttachment())) {
                                type = 41;
                            } else {
                                if (msg.getAttachment() == null) {
                                    // A web-address text with no attachment starts
                                    // parseArticleMsg, but this call still returns the text type.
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
                        // Unknown sent types fall back to 47, which shows the history-hint layout.
                        type = 47;
                    }
                } else {
                    if ("burn_after_read".equals(message.getDestroy())) {
                        // Received burn messages become 21 whatever their content type.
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
                        // Unknown received types fall back to 31, which shares the history-hint
                        // layout.
                        type = 31;
                    }
                }
            }
        }
		return type;
	}

	/**
	 * Partial update path. A ViewState payload toggles the audio animation, DownloadInfo updates
	 * file progress, and a ChatMessage toggles the unread icon. If any payload is of another kind,
	 * super falls back to the full bind after the known ones are applied. An empty list goes
	 * straight to the full bind.
	 */
	@Override
	public void onBindViewHolder(BaseViewHolder holder, int position, List<Object> payloads) {
		if (payloads != null && !payloads.isEmpty()) {
			Logger.i("MessageListAdapter", "check payload size:" + payloads.size());
			boolean isAllHandled = true;
			for (Object object : payloads) {
				if (object instanceof ViewState) {
					final AnimationDrawable anim;
					// Received audio also hides its unread dot when a play-state payload arrives.
					if (holder instanceof AudioViewHolder) {
						anim = (AnimationDrawable) ((AudioViewHolder) holder).durationText
								.getCompoundDrawables()[0];
						((AudioViewHolder) holder).unreadIcon.setVisibility(View.GONE);
					} else if (holder instanceof NoticeHolder) {
						anim = (AnimationDrawable) ((NoticeHolder) holder).durationText
								.getCompoundDrawables()[2];
					} else {
						// A holder without an audio animation ends the whole method, skipping
						// later payloads and the full-bind fallback.
						return;
					}
					if (anim != null) {
						ViewState vs = (ViewState) object;
						// true starts the animation; false resets it to frame 0 before stopping,
						// so the first frame shows at rest.
						if(vs.selected){
							anim.start();
						}else{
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

                    imageDownload = null;

					// Received file rows also pass their unread icon so a finished download hides
					// it; sent file rows pass none.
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
						// Returning here skips any payloads still in the list.
						Logger.w("MessageListAdapter", "not found:" + info);
						return;
					}
					String actionType = null;
					// update current view
					if (2 == info.what) {
						actionType = "inprogress";
					} else if (3 == info.what) {
						actionType = "download";
						ChatMessage message = (ChatMessage) messages.get(position).getValue();
						// On completion the path in info.remark is stored as the attachment source
						// URI of the message at this position.
						message.getAttachment().setSrcUri(info.remark);
					} else if (4 == info.what) {
						actionType = "file_decryping";
					}
					updateDownloadProgress(bar, progress, state, actionType,
							info, imageDownload);
				} else if (object instanceof ChatMessage) {
					// 音频、视频、文件未读---已读
					final ChatMessage msg = (ChatMessage) object;
					// Only received audio, video and file holders have an unread icon; other
					// holders ignore this payload.
					ImageView iv = null;
					if (holder instanceof AudioMessageViewHolder) {
						iv = ((AudioMessageViewHolder) holder).unreadIcon;
					} else if (holder instanceof AudioViewHolder) {
						iv = ((AudioViewHolder) holder).unreadIcon;
					} else if (holder instanceof FileStateHolder) {
						iv = ((FileStateHolder) holder).unreadIcon;
					}
					// Any status other than "unread" hides the icon, null included.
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
			// A full bind happens only when some payload was not recognised.
			if (!isAllHandled) {
				super.onBindViewHolder(holder, position, payloads);
			}
		} else {
			super.onBindViewHolder(holder, position, payloads);
		}
	}


	@Override
	public int getItemViewType(int position) {
		// Computed from the entry each time; nothing is cached.
		return resolveViewType(messages.get(position));
	}
	
	
	/**
	 * Group chats with a known group use the member's name in that group, or "" if the user is not
	 * a member. Other chats use the user's display name. Null inputs or a null name give "".
	 */
	private String resolveDisplayName(User recordUser, ChatMessage message){
		String displayName = "";
		if(recordUser != null && message != null){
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
	
	public String getmClickAudioMessageId() {
		return clickAudioMessageId;
	}

	/**
	 * Moves the playing audio marker. The old id is cleared first and its visible row gets a stop
	 * payload. Then the new id is stored and its visible row gets a start payload. Passing the
	 * current id again restarts it, and an empty id only stops. Rows off screen pick up the state
	 * on their next full bind.
	 */
	public void setmClickAudioMessageId(String mClickAudioMessageId) {
		// before update
		String before = this.clickAudioMessageId;
		if (!TextUtils.isEmpty(before)) {
			this.clickAudioMessageId = EmptyStrings.getEmptyString();
			// The lookup runs after the field was cleared, so a full bind of the old row meanwhile
			// would show it stopped.
			BaseViewHolder holder = findVisibleViewHolderByCompareVhId(before);
			if (holder != null) {
				ViewState viewState = new ViewState();
				viewState.selected = false;
				// A one-item range with a payload sends this ViewState to the payload
				// onBindViewHolder.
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
	 * Scans only the views currently attached to the list, in child order, and returns the first
	 * holder whose key equals visitKey, or null. visitKey must not be null.
	 */
	public BaseViewHolder findVisibleViewHolderByCompareVhId(String visitKey){
		int topCount = recyclerView.getChildCount();
		for (int i = 0; i < topCount; i++) {
			View itemView = recyclerView.getChildAt(i);
			if (itemView != null) {
				RecyclerView.ViewHolder baseViewHolder = recyclerView.getChildViewHolder(itemView);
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
		// Only visible rows are refreshed; a file row off screen shows its state from the stored
		// status at its next full bind.
		BaseViewHolder holder = findVisibleViewHolderByCompareVhId(info.getUniID());
		if (holder instanceof FileStateHolder) {
			// The DownloadInfo becomes the payload that the partial bind turns into progress and
			// state.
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
		// The message becomes the payload, and the partial bind shows or hides its unread icon.
		notifyItemRangeChanged(pos, 1, msg);
	}

	/**
	 * Sets a file row's progress bar, percentage and state label from an action type. download,
	 * undownload and file_decryping hide the bar and show a fixed label, and only download also
	 * hides the optional unread icon. inprogress with a DownloadInfo shows the bar and percentage;
	 * without one it falls back to the not-downloaded state. Any other value, null included,
	 * clears the label.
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
			if (info != null) {
				Logger.i("MessageListAdapter", "set downloading-file-1");
				bar.setVisibility(View.VISIBLE);
				pro.setVisibility(View.VISIBLE);
				state.setText(context.getString(R.string.downloading));
				// Example: progress 37 fills the bar to 37 and shows 37%.
				bar.setProgress(info.progress);
				pro.setText(info.progress + "%");
			} else {
				Logger.i("MessageListAdapter", "set downloading-file-2");
				state.setText(R.string.file_undownload);
				bar.setProgress(0);
				bar.setVisibility(View.GONE);
				pro.setVisibility(View.GONE);
			}
		} else {
			Logger.i("MessageListAdapter", "set empty");
			state.setText(EmptyStrings.getEmptyString());
			bar.setProgress(0);
			bar.setVisibility(View.GONE);
			pro.setVisibility(View.GONE);
		}
	}
	
	private DateHolder createTimestampHolder(View convertView,
			int pos) {
		// Each factory also sets the holder as the root view's tag.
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
	 * Received file rows. Reply, avatar, time, file and progress views are looked up. The
	 * container gets long-click, the file listener as click and touch, and the avatar gets
	 * long-click.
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
		add.avatar = (ImageView) convertView
				.findViewById(R.id.left_iv_icon);
		add.securityIcon = (ImageView) convertView
				.findViewById(R.id.left_security_img);
		add.attenImage = (ImageView) convertView
				.findViewById(R.id.atten_msg_img);
		add.timeText = (TextView) convertView
				.findViewById(R.id.btn_left_time);
		add.fileIcon = (ImageView) convertView.findViewById(R.id.left_file_icon);
		add.fileNameText = (TextView) convertView.findViewById(R.id.left_filename);
		add.sizeText = (TextView) convertView.findViewById(R.id.left_filesize);
		add.nickname = (TextView) convertView
				.findViewById(R.id.left_msg_nickname_file);
		add.fileState = (TextView) convertView
				.findViewById(R.id.left_filestate);
		add.unreadIcon = (ImageView) convertView.findViewById(R.id.unread_file_img);
		// Listeners are attached only if set before this holder is created.
		if (longClickListener != null) {
			add.container.setOnLongClickListener(longClickListener);
		}
		if (fileClickListener != null) {
			add.container.setOnClickListener(fileClickListener);
			add.container.setOnTouchListener(fileClickListener);
		}
		if (avatarLongClickListener != null) {
			add.avatar.setOnLongClickListener(avatarLongClickListener);// 长按头像
		}
		// The progress views are looked up after the listeners, but before anything binds them.
		add.progressBar = (ProgressBar) convertView
				.findViewById(R.id.download_progress);
		add.progressText = (TextView) convertView
				.findViewById(R.id.download_progress_txt);
		convertView.setTag(add);
		return add;
	}

	/**
	 * Received text rows. Both the bubble and the text get the long-click listener, and there are
	 * separate time and security views for the short and long layouts.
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
		bean.rightTimeText = (TextView) convertView
				.findViewById(R.id.btn_left_time_right);
		bean.securityIcon = (ImageView) convertView
				.findViewById(R.id.security_img);
		bean.bottomSecurityIcon = (ImageView) convertView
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

    /**
     * Received pure-link rows, built by createPureLinkHolder.
     */
    class ArticleViewHolder extends ItemViewHolder {

        private ImageView avatar;
        private TextView nickname;
        private TextView titleText;
        private TextView description;
        private ImageView articleImage;
        private ImageView attentionIcon;
        private TextView source;
        private TextView urlText;
        private ImageView securityIcon;
        private View articleView;
        private TextView timeText;

        public ArticleViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }


    /**
     * imageThumb holds the image thumbnail, iv_left_image_thumb, and it is the tap target for
     * image rows.
     */
    private ImageViewHolder createImageHolder(View view, int type) {
        // Received image rows, with reply header, bubble background and thumbnail.
        ImageViewHolder holder = new ImageViewHolder(view, type);

        holder.replyView = view.findViewById(R.id.ref_head);
        holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replySender = (TextView) view.findViewById(R.id.reply_name);
        holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);

        // imageBg is the background layout, kept as a plain View. avatar holds iv_icon, and
        // that is the view that receives the avatar long-click.
        holder.imageBg = view.findViewById(R.id.layout_left_image_bg);
        holder.nickname = (TextView)view.findViewById(R.id.msg_nickname_image);
        holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
        holder.imageThumb = (ImageView)view.findViewById(R.id.iv_left_image_thumb);
        holder.lockIcon = (ImageView)view.findViewById(R.id.security_img);
        holder.timeText = (TextView)view.findViewById(R.id.btn_left_time);
        holder.attentionIcon = (ImageView) view.findViewById(R.id.atten_msg_img);

        // The same listener is passed as click and touch listener.
        if(imageClickListener2 != null){
            holder.imageThumb.setOnClickListener(imageClickListener2);
            holder.imageThumb.setOnTouchListener(imageClickListener2);
        }
        if(longClickListener != null){
            holder.imageThumb.setOnLongClickListener(longClickListener);
        }

        if(avatarLongClickListener != null){
            holder.avatar.setOnLongClickListener(avatarLongClickListener);
        }
        view.setTag(holder);
        return holder;
    }

    /**
     * Received audio rows. durationText holds btn_left_audio, whose left compound drawable carries
     * the play animation.
     */
    private AudioViewHolder createAudioHolder(View view, int type) {
        AudioViewHolder holder = new AudioViewHolder(view, type);

        holder.replyView = view.findViewById(R.id.ref_head);
        holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replySender = (TextView) view.findViewById(R.id.reply_name);
        holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);

        // The rl_left_audio bubble is the tap target. nicknameText holds the msg_nickname_audio view.
        holder.bubbleLayout = (RelativeLayout)view.findViewById(R.id.rl_left_audio);
        holder.nicknameText = (TextView)view.findViewById(R.id.msg_nickname_audio);
        holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
        holder.durationText = (TextView)view.findViewById(R.id.btn_left_audio);
        holder.securityIcon = (ImageView)view.findViewById(R.id.security_img);
        holder.timeText = (TextView)view.findViewById(R.id.btn_left_time);
        holder.attentionIcon = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.unreadIcon = (ImageView)view.findViewById(R.id.unread_msg_img);

        // The bubble takes click and touch from the audio listener as well as long-click.
        if(leftAudioClickListener != null){
            holder.bubbleLayout.setOnClickListener(leftAudioClickListener);
            holder.bubbleLayout.setOnTouchListener(leftAudioClickListener);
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
     * Video rows reuse AudioMessageViewHolder. videoBg is layout_left_video_bg, and avatar holds
     * iv_icon.
     */
    private AudioMessageViewHolder createVideoHolder(View view, int type) {
        // Received video rows. Only the click listener goes on the thumbnail, not the touch
        // listener.
        AudioMessageViewHolder holder = new AudioMessageViewHolder(view, type);

        holder.replyView = view.findViewById(R.id.ref_head);
        holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replySender = (TextView) view.findViewById(R.id.reply_name);
        holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);

        holder.videoBg = view.findViewById(R.id.layout_left_video_bg);
        holder.nickname = (TextView)view.findViewById(R.id.msg_nickname_video);
        holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
        holder.videoThumb = (ImageView)view.findViewById(R.id.iv_left_video_thumb);
        holder.securityIcon = (ImageView)view.findViewById(R.id.security_img);
        holder.attentionIcon = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.timeText = (TextView)view.findViewById(R.id.btn_left_time);
        holder.unreadIcon = (ImageView)view.findViewById(R.id.unread_videomsg_img);
        if(videoClickListener != null){
            holder.videoThumb.setOnClickListener(videoClickListener);
        }
        if(longClickListener != null){
            holder.videoThumb.setOnLongClickListener(longClickListener);
        }
        if(avatarLongClickListener != null){
            holder.avatar.setOnLongClickListener(avatarLongClickListener);
        }

        view.setTag(holder);
        return holder;
    }

    private BurnMessageHolder createBurnHolder(View view, int type) {
        // Received burn rows have no reply header views.
        BurnMessageHolder holder = new BurnMessageHolder(view, type);

        // The tap target is the new_burn_left_view bubble.
        holder.nickname = (TextView)view.findViewById(R.id.msg_nickname_burn);
        holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
        holder.burnIcon = (ImageView)view.findViewById(R.id.btn_left_burn);
        holder.burnTitleText = (TextView)view.findViewById(R.id.left_burn_title);
        holder.bubbleLayout = (LinearLayout)view.findViewById(R.id.new_burn_left_view);
        holder.lockIcon = (ImageView)view.findViewById(R.id.security_img);
        holder.timeText = (TextView)view.findViewById(R.id.btn_left_time);
        holder.attentionIcon = (ImageView) view.findViewById(R.id.atten_msg_img);
        if(leftBurnClickListener != null){
            holder.bubbleLayout.setOnClickListener(leftBurnClickListener);
            holder.bubbleLayout.setOnTouchListener(leftBurnClickListener);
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
        // Received card rows. The id label is made visible once here.
        CardViewHolder holder = new CardViewHolder(view, type);

        holder.replyView = view.findViewById(R.id.ref_head);
        holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replySender = (TextView) view.findViewById(R.id.reply_name);
        holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);

        holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
        holder.securityIcon = (ImageView)view.findViewById(R.id.security_img);
        holder.attentionIcon = (ImageView)view.findViewById(R.id.atten_msg_img);
        holder.cardAvatar = (ImageView)view.findViewById(R.id.avatar_imgview);
        holder.nickname = (TextView)view.findViewById(R.id.msg_nickname_txt);
        holder.cardNameText = (TextView)view.findViewById(R.id.nick_name_txt);
        holder.cardType = (TextView)view.findViewById(R.id.card_type_txt);
        holder.akeyId = (TextView)view.findViewById(R.id.akey_id_txt);
        holder.timeText = (TextView)view.findViewById(R.id.timestamp_txt);
        holder.cardView = view.findViewById(R.id.card_view);
        // Binding never hides the id label again.
        holder.akeyId.setVisibility(View.VISIBLE);

        if(longClickListener != null){
            holder.cardView.setOnLongClickListener(longClickListener);
        }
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
     * Single-article rows are built as CardMessageHolder.
     */
    private CardMessageHolder createSingleArticleHolder(View view, int type) {
        // Received single-article rows.
        CardMessageHolder holder = new CardMessageHolder(view, type);

        holder.replyView = view.findViewById(R.id.ref_head);
        holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replySender = (TextView) view.findViewById(R.id.reply_name);
        holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);

        holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
        holder.securityIcon = (ImageView)view.findViewById(R.id.security_img);
        holder.attentionIcon = (ImageView)view.findViewById(R.id.atten_msg_img);
        holder.articleImage = (ImageView)view.findViewById(R.id.iv_single_article_img);
        holder.nickname = (TextView)view.findViewById(R.id.msg_nickname_txt);
        holder.titleText = (TextView)view.findViewById(R.id.tv_title);
        holder.abstractText = (TextView)view.findViewById(R.id.tv_abstract);
        holder.timeText = (TextView)view.findViewById(R.id.timestamp_txt);
        holder.articleView = view.findViewById(R.id.single_article_layout);
        if(longClickListener != null){
            holder.articleView.setOnLongClickListener(longClickListener);
        }
        // Taps on the article layout go to articleClickListener.
        if(articleClickListener != null){
            holder.articleView.setOnClickListener(articleClickListener);
            holder.articleView.setOnTouchListener(articleClickListener);
        }
        if(avatarLongClickListener != null){
            holder.avatar.setOnLongClickListener(avatarLongClickListener);
        }

        view.setTag(holder);
        return holder;
    }

    /**
     * Vote rows are built as FileMessageHolder.
     */
    private FileMessageHolder createVoteHolder(View view, int type) {
        // Received vote rows.
        FileMessageHolder holder = new FileMessageHolder(view, type);

        holder.replyView = view.findViewById(R.id.ref_head);
        holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replySender = (TextView) view.findViewById(R.id.reply_name);
        holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);

        holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
        holder.securityIcon = (ImageView)view.findViewById(R.id.security_img);
        holder.attentionIcon = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.nickname = (TextView)view.findViewById(R.id.msg_nickname_txt);
        holder.subjectText = (TextView) view.findViewById(R.id.tv_vote_subject);
        holder.option1Text = (TextView) view.findViewById(R.id.tv_vote_op1);
        holder.option2Text = (TextView)view.findViewById(R.id.tv_vote_op2);
        holder.timeText = (TextView)view.findViewById(R.id.timestamp_txt);
        holder.cardLayout = view.findViewById(R.id.card_view);

        if(longClickListener != null){
            holder.cardLayout.setOnLongClickListener(longClickListener);
        }

        // Taps on the vote card go to voteClickListener.
        if(voteClickListener != null){
            holder.cardLayout.setOnClickListener(voteClickListener);
            holder.cardLayout.setOnTouchListener(voteClickListener);
        }

        if(avatarLongClickListener != null){
            holder.avatar.setOnLongClickListener(avatarLongClickListener);
        }
        view.setTag(holder);
        return holder;
    }

    /**
     * Review rows are built as FileHolder. reviewView holds review_view, and that view is the tap
     * and long-press target.
     */
    private FileHolder createReviewHolder(View view, int type) {
        // Received review rows.
        FileHolder holder = new FileHolder(view, type);

        holder.replyView = view.findViewById(R.id.ref_head);
        holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replySender = (TextView) view.findViewById(R.id.reply_name);
        holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);

        holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
        holder.securityIcon = (ImageView)view.findViewById(R.id.security_img);
        holder.attentionIcon = (ImageView)view.findViewById(R.id.atten_msg_img);
        holder.nickname = (TextView)view.findViewById(R.id.msg_nickname_txt);
        holder.subjectText = (TextView) view.findViewById(R.id.tv_review_subject);
        holder.option1 = (TextView) view.findViewById(R.id.tv_review_op1);
        holder.option2 = (TextView)view.findViewById(R.id.tv_review_op2);
        holder.timeText = (TextView)view.findViewById(R.id.timestamp_txt);
        holder.reviewView = view.findViewById(R.id.review_view);

        if(longClickListener != null){
            holder.reviewView.setOnLongClickListener(longClickListener);
        }

        if(reviewClickListener != null){
            holder.reviewView.setOnClickListener(reviewClickListener);
            holder.reviewView.setOnTouchListener(reviewClickListener);
        }

        if(avatarLongClickListener != null){
            holder.avatar.setOnLongClickListener(avatarLongClickListener);
        }
        view.setTag(holder);
        return holder;
    }

    /**
     * Call rows look up no reply views and no attentionIcon. timeText holds left_time.
     */
    private CallLogHolder createCallHolder(View view, int type) {
        // Received call rows. The call view gets the call listener as click only, plus long-click.
        CallLogHolder holder = new CallLogHolder(view, type);

        holder.avatar = (ImageView) view.findViewById(R.id.iv_icon);
        holder.nickname = (TextView) view.findViewById(R.id.msg_nickname_txt);

        holder.callIcon = (ImageView) view.findViewById(R.id.btn_left_call);
        holder.callText = (TextView) view.findViewById(R.id.txt_left_call);
        holder.securityIcon = (ImageView) view.findViewById(R.id.security_img);
        holder.timeText = (TextView) view.findViewById(R.id.left_time);
        holder.callView = view.findViewById(R.id.left_call_view);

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
     * The single_article_layout view takes the app-article taps and the long-press.
     */
    private AppArticleViewHolder createShareWebHolder(View view, int type) {
        // Received web-share rows.
        AppArticleViewHolder holder = new AppArticleViewHolder(view, type);

        holder.replyView = view.findViewById(R.id.ref_head);
        holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replySender = (TextView) view.findViewById(R.id.reply_name);
        holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);

        holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
        holder.securityIcon = (ImageView)view.findViewById(R.id.security_img);
        holder.attentionIcon = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.articleImage = (ImageView)view.findViewById(R.id.iv_single_article_img);
        holder.nickname = (TextView)view.findViewById(R.id.msg_nickname_txt);
        holder.titleText = (TextView)view.findViewById(R.id.tv_title);
        holder.abstractText = (TextView)view.findViewById(R.id.tv_abstract);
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
     * Only the long-click listener is attached to article_view.
     */
    private ArticleViewHolder createPureLinkHolder(View view, int type) {
        // Received pure-link rows. No tap listener is attached, so only long-press reaches the
        // row.
        ArticleViewHolder holder = new ArticleViewHolder(view, type);

        holder.replyView = view.findViewById(R.id.ref_head);
        holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replySender = (TextView) view.findViewById(R.id.reply_name);
        holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);

        holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
        holder.nickname = (TextView)view.findViewById(R.id.msg_nickname_txt);
        holder.titleText = (TextView) view.findViewById(R.id.article_title);
        holder.description = (TextView) view.findViewById(R.id.article_desc);
        holder.articleImage = (ImageView)view.findViewById(R.id.article_img);
        holder.attentionIcon = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.source = (TextView)view.findViewById(R.id.article_from);
        holder.urlText = (TextView)view.findViewById(R.id.article_url);
        holder.securityIcon = (ImageView)view.findViewById(R.id.security_img);

        holder.timeText = (TextView)view.findViewById(R.id.timestamp_txt);
        holder.articleView = view.findViewById(R.id.article_view);

        view.setTag(holder);
        if(longClickListener != null){
            holder.articleView.setOnLongClickListener(longClickListener);
        }
        return holder;
    }
	/**
	 * Sent file rows; besides the send status views they hold the download progress views
	 * refreshed by payloads.
	 */
	private FileStateVoteHolder createRightFileHolder(View view ,int viewType) {

		FileStateVoteHolder holder = new FileStateVoteHolder(view,viewType);
		holder.replyView = view.findViewById(R.id.ref_head);
		holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
		holder.replyImage = (ImageView)view.findViewById(R.id.reply_pic);
		holder.replySender = (TextView) view.findViewById(R.id.reply_name);
		holder.replyText = (ExpandableTextView)view.findViewById(R.id.et_expandable_text);
		holder.icon = (ImageView)view.findViewById(R.id.rightfile_iv_icon);
		holder.fileIcon = (ImageView)view.findViewById(R.id.right_file_icon);
		holder.receiptsText = (TextView) view.findViewById(R.id.rightfile_receipts_txt);
		holder.fileNameText = (TextView) view.findViewById(R.id.right_filename);
		holder.fileSizeText = (TextView) view.findViewById(R.id.right_filesize);
		holder.fileLayout = (LinearLayout) view.findViewById(R.id.btn_right_file);
		// receiptsText holds rightfile_receipts_txt. That receipts label is the view that gets
		// receiptClickListener, as the receipts_txt views do in the other factories.
		holder.timeText = (TextView) view.findViewById(R.id.btn_right_time);
		holder.sentFailedIcon = (ImageView)view.findViewById(R.id.rightfile_sent_failed_img);
		holder.sendingProgressIcon = (ImageView)view.findViewById(R.id.rightfile_sending_progress_img);
		holder.securityIcon = (ImageView)view.findViewById(R.id.rightfile_security_img);
		holder.attenImage = (ImageView)view.findViewById(R.id.atten_msg_img);
		holder.fileState = (TextView) view.findViewById(R.id.right_filestate);
		holder.progressBar=(ProgressBar) view.findViewById(R.id.right_download_progress);
		holder.progressText=(TextView) view.findViewById(R.id.right_download_progress_txt);
		// Unlike the other factories, the resend view here gets only the click listener, not the
		// touch listener.
		if(resendClickListener!= null)
			holder.sentFailedIcon.setOnClickListener(resendClickListener);
		if(longClickListener != null)
			holder.fileLayout.setOnLongClickListener(longClickListener);
		if(fileClickListener != null){
			holder.fileLayout.setOnClickListener(fileClickListener);
			holder.fileLayout.setOnTouchListener(fileClickListener);
		}
		if(receiptClickListener != null){
			holder.receiptsText.setOnClickListener(receiptClickListener);
			holder.receiptsText.setOnTouchListener(receiptClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	/**
	 * Sent text rows. timeText holds btn_right_time_right, used for short text, and bottomTimeText
	 * holds the bottom time for long text.
	 */
	private ForwardHolder createRightTextHolder(View view ,int viewType) {
		ForwardHolder holder = new ForwardHolder(view,viewType);
		holder.replyView = view.findViewById(R.id.ref_head);
		holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
		holder.replyImage = (ImageView)view.findViewById(R.id.reply_pic);
		holder.replySender = (TextView) view.findViewById(R.id.reply_name);
		holder.replyText = (ExpandableTextView)view.findViewById(R.id.et_expandable_text);
		holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
		holder.receiptsText = (TextView) view.findViewById(R.id.receipts_txt);
		holder.contentText = (EmojiconTextView)view.findViewById(R.id.btn_right_text);
		holder.sentFailedIcon = (ImageView)view.findViewById(R.id.sent_failed_img);
		holder.sendingProgressIcon = (ImageView)view.findViewById(R.id.sending_progress_img);
		holder.bottomSecurityIcon = (ImageView)view.findViewById(R.id.security_img_bottom);
		holder.securityIcon = (ImageView)view.findViewById(R.id.security_img);
		holder.attenImage = (ImageView)view.findViewById(R.id.atten_msg_img);
		holder.timeText = (TextView) view.findViewById(R.id.btn_right_time_right);
		holder.bottomTimeText = (TextView) view.findViewById(R.id.btn_right_time_bottom);
		holder.bubbleLayout = (RelativeLayout) view.findViewById(R.id.btn_right_text_long_click_id);

		if(resendClickListener!= null){
			holder.sentFailedIcon.setOnClickListener(resendClickListener);
			holder.sentFailedIcon.setOnTouchListener(resendClickListener);
		}
		if(longClickListener != null) {
			holder.bubbleLayout.setOnLongClickListener(longClickListener);
			holder.contentText.setOnLongClickListener(longClickListener);
		}
		// receiptClickListener always goes on the receipts label of the holder, receipts_txt.
		if(receiptClickListener != null) {
			holder.receiptsText.setOnClickListener(receiptClickListener);
			holder.receiptsText.setOnTouchListener(receiptClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	/**
	 * Sent image rows.
	 */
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
		if(imageClickListener2 != null){
			holder.imageThumb.setOnClickListener(imageClickListener2);
			holder.imageThumb.setOnTouchListener(imageClickListener2);
		}
		if(longClickListener != null)
			holder.imageThumb.setOnLongClickListener(longClickListener);
		if(receiptClickListener != null) {
			holder.receiptsText.setOnClickListener(receiptClickListener);
			holder.receiptsText.setOnTouchListener(receiptClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	/**
	 * Sent audio rows. durationText holds btn_right_audio, whose right compound drawable carries
	 * the play animation.
	 */
	private NoticeHolder createRightAudioHolder(View view ,int viewType) {
		NoticeHolder holder = new NoticeHolder(view,viewType);
		holder.replyView = view.findViewById(R.id.ref_head);
		holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
		holder.replyImage = (ImageView)view.findViewById(R.id.reply_pic);
		holder.replySender = (TextView) view.findViewById(R.id.reply_name);
		holder.replyText = (ExpandableTextView)view.findViewById(R.id.et_expandable_text);
		holder.audioLayout = (RelativeLayout) view.findViewById(R.id.rl_right_audio);
		holder.icon = (ImageView)view.findViewById(R.id.iv_icon);
		holder.receiptsText = (TextView) view.findViewById(R.id.receipts_txt);
		holder.durationText = (TextView) view.findViewById(R.id.btn_right_audio);
		holder.sentFailedIcon = (ImageView)view.findViewById(R.id.sent_failed_img);
		holder.sendingProgressIcon = (ImageView)view.findViewById(R.id.sending_progress_img);
		holder.securityIcon = (ImageView)view.findViewById(R.id.security_img);
		holder.attenImage = (ImageView)view.findViewById(R.id.atten_msg_img);
		holder.timeText = (TextView) view.findViewById(R.id.btn_right_time);

		if(resendClickListener!= null){
			holder.sentFailedIcon.setOnClickListener(resendClickListener);
			holder.sentFailedIcon.setOnTouchListener(resendClickListener);
		}
		if(rightAudioClickListener != null){
			holder.audioLayout.setOnClickListener(rightAudioClickListener);
			holder.audioLayout.setOnTouchListener(rightAudioClickListener);
		}
		if(longClickListener != null)
			holder.audioLayout.setOnLongClickListener(longClickListener);
		if(receiptClickListener != null) {
			holder.receiptsText.setOnClickListener(receiptClickListener);
			holder.receiptsText.setOnTouchListener(receiptClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	/**
	 * Sent video rows; progressText holds the upload percentage label.
	 */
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
		if(receiptClickListener != null) {
			holder.receiptsText.setOnClickListener(receiptClickListener);
			holder.receiptsText.setOnTouchListener(receiptClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	/**
	 * Sent burn rows have no reply header views.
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
		if(rightBurnClickListener!= null){
			holder.burnLayout.setOnClickListener(rightBurnClickListener);
			holder.burnLayout.setOnTouchListener(rightBurnClickListener);
		}
		if(longClickListener != null)
			holder.burnLayout.setOnLongClickListener(longClickListener);
		if(receiptClickListener != null) {
			holder.receiptsText.setOnClickListener(receiptClickListener);
			holder.receiptsText.setOnTouchListener(receiptClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	/**
	 * Card holder for the right-hand layout. The whole card_view takes the long-press and card
	 * listeners, and the receipts label takes receiptClickListener.
	 */
	private ArticleVoteHolder createSendCardHolder(View view , int viewType) {
		// Sent card rows. The id label is made visible once here.
		ArticleVoteHolder holder =new ArticleVoteHolder(view,viewType);
		holder.replyView = view.findViewById(R.id.ref_head);
		holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
		holder.replyImage = (ImageView)view.findViewById(R.id.reply_pic);
		holder.replySender = (TextView) view.findViewById(R.id.reply_name);
		holder.replyText = (ExpandableTextView)view.findViewById(R.id.et_expandable_text);
		holder.icon = (ImageView)view.findViewById(R.id.iv_icon);
		holder.receiptsText = (TextView) view.findViewById(R.id.receipts_txt);
		holder.sentFailedIcon = (ImageView)view.findViewById(R.id.sent_failed_img);
		holder.sendingProgressIcon = (ImageView)view.findViewById(R.id.sending_progress_img);
		holder.securityIcon = (ImageView)view.findViewById(R.id.security_img);
		holder.attenImage = (ImageView)view.findViewById(R.id.atten_msg_img);
		holder.avatarImage = (ImageView)view.findViewById(R.id.avatar_imgview);
		holder.nickNameText = (TextView) view.findViewById(R.id.nick_name_txt);
		holder.cardTypeText = (TextView) view.findViewById(R.id.card_type_txt);
		holder.akeyIdText = (TextView) view.findViewById(R.id.akey_id_txt);
		holder.timeText = (TextView) view.findViewById(R.id.timestamp_txt);
		holder.cardView = view.findViewById(R.id.card_view);
		holder.akeyIdText.setVisibility(View.VISIBLE);

		if(resendClickListener != null){
			holder.sentFailedIcon.setOnClickListener(resendClickListener);
			holder.sentFailedIcon.setOnTouchListener(resendClickListener);
		}
		if(longClickListener != null)
			holder.cardView.setOnLongClickListener(longClickListener);
		if(cardClickListener != null){
			holder.cardView.setOnClickListener(cardClickListener);
			holder.cardView.setOnTouchListener(cardClickListener);
		}
		if(receiptClickListener != null) {
			holder.receiptsText.setOnClickListener(receiptClickListener);
			holder.receiptsText.setOnTouchListener(receiptClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	/**
	 * Single-article holder. The whole single_article_layout takes articleClickListener and the
	 * long-press listener, while receiptsText takes receiptClickListener like the other factories'
	 * labels.
	 */
	private ArticleHolder3 createSendSingleArticleHolder(View view ,int viewType) {

		// Sent single-article rows.
		ArticleHolder3 holder = new ArticleHolder3(view,viewType);
		holder.replyView = view.findViewById(R.id.ref_head);
		holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
		holder.replyImage = (ImageView)view.findViewById(R.id.reply_pic);
		holder.replySender = (TextView) view.findViewById(R.id.reply_name);
		holder.replyText = (ExpandableTextView)view.findViewById(R.id.et_expandable_text);
		holder.avatar = (ImageView)view.findViewById(R.id.iv_icon);
		holder.receiptsText = (TextView) view.findViewById(R.id.receipts_txt);
		holder.sentFailedIcon = (ImageView)view.findViewById(R.id.sent_failed_img);
		holder.sendingProgressIcon = (ImageView)view.findViewById(R.id.sending_progress_img);
		holder.securityIcon = (ImageView)view.findViewById(R.id.security_img);
		holder.attenImage = (ImageView)view.findViewById(R.id.atten_msg_img);
		holder.articleImage = (ImageView)view.findViewById(R.id.iv_single_article_img);
		holder.titleText = (TextView) view.findViewById(R.id.tv_title);
		holder.abstractText = (TextView) view.findViewById(R.id.tv_abstract);
		holder.timeText = (TextView) view.findViewById(R.id.timestamp_txt);
		holder.articleLayout = view.findViewById(R.id.single_article_layout);
		if(resendClickListener != null){
			holder.sentFailedIcon.setOnClickListener(resendClickListener);
			holder.sentFailedIcon.setOnTouchListener(resendClickListener);
		}
		if(longClickListener != null)
			holder.articleLayout.setOnLongClickListener(longClickListener);
		// articleClickListener handles taps on the article body. It is separate from
		// receiptClickListener, which is attached to receiptsText just below.
		if(articleClickListener != null){
			holder.articleLayout.setOnClickListener(articleClickListener);
			holder.articleLayout.setOnTouchListener(articleClickListener);
		}
		if(receiptClickListener != null) {
			holder.receiptsText.setOnClickListener(receiptClickListener);
			holder.receiptsText.setOnTouchListener(receiptClickListener);
		}
		view.setTag(holder);
		return holder;
	}


	private GroupFileMessageHolder createSendVoteHolder(View view, int type)
	{
		// Sent vote rows.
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
		if (resendClickListener != null)
		{
			holder.sentFailedIcon.setOnClickListener(resendClickListener);
			holder.sentFailedIcon.setOnTouchListener(resendClickListener);
		}
		if (longClickListener != null)
		{
			holder.voteView.setOnLongClickListener(longClickListener);
		}
		// Taps on the vote block go to voteClickListener.
		if (voteClickListener != null)
		{
			holder.voteView.setOnClickListener(voteClickListener);
			holder.voteView.setOnTouchListener(voteClickListener);
		}
		if (receiptClickListener != null)
		{
			holder.receiptsText.setOnClickListener(receiptClickListener);
			holder.receiptsText.setOnTouchListener(receiptClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	
	/**
	 * Same shape as the vote binder, but the block under R.id.review_view takes
	 * reviewClickListener instead of voteClickListener.
	 */
	private GroupImageMessageHolder createSendReviewHolder(View view, int type)
	{
		// Sent review rows.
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
		if (receiptClickListener != null)
		{
			holder.receiptsText.setOnClickListener(receiptClickListener);
			holder.receiptsText.setOnTouchListener(receiptClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	
	/**
	 * Call item with no quoted-reply header to bind.
	 */
	private LeftAudioHolder createSendCallHolder(View view, int type)
	{
		// Sent call rows; the call view gets only click and long-click listeners.
		LeftAudioHolder holder = new LeftAudioHolder(view, type);
		holder.avatar = (ImageView) view.findViewById(R.id.iv_icon);
		holder.callIcon = (ImageView) view.findViewById(R.id.btn_right_call);
		holder.callText = (TextView) view.findViewById(R.id.right_call_title);
		holder.securityIcon = (ImageView) view.findViewById(R.id.security_img);
		holder.timeText = (TextView) view.findViewById(R.id.btn_right_time);
		holder.callView = view.findViewById(R.id.right_call_view);
		if (callClickListener != null)
		{
			holder.callView.setOnClickListener(callClickListener);
		}
		if (longClickListener != null)
		{
			holder.callView.setOnLongClickListener(longClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	
	private SingleArticleHolder createSendShareWebHolder(View view, int type)
	{
		// Sent web-share rows.
		SingleArticleHolder holder = new SingleArticleHolder(view, type);
		holder.replyView = view.findViewById(R.id.ref_head);
		holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
		holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
		holder.replySender = (TextView) view.findViewById(R.id.reply_name);
		holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);
		holder.avatarView = (ImageView) view.findViewById(R.id.iv_icon);
		holder.receiptsText = (TextView) view.findViewById(R.id.receipts_txt);
		holder.sentFailedIcon = (ImageView) view.findViewById(R.id.sent_failed_img);
		holder.sendingProgressIcon = (ImageView) view.findViewById(R.id.sending_progress_img);
		holder.encryptIcon = (ImageView) view.findViewById(R.id.security_img);
		holder.attenImage = (ImageView) view.findViewById(R.id.atten_msg_img);
		holder.articleImage = (ImageView) view.findViewById(R.id.iv_single_article_img);
		holder.titleText = (TextView) view.findViewById(R.id.tv_title);
		holder.descText = (TextView) view.findViewById(R.id.tv_abstract);
		holder.timeText = (TextView) view.findViewById(R.id.timestamp_txt);
		holder.sourceText = (TextView) view.findViewById(R.id.tv_app_name);
		holder.appLogo = (ImageView) view.findViewById(R.id.iv_app_logo);
		holder.container = view.findViewById(R.id.single_article_layout);

		if (resendClickListener != null)
		{
			holder.sentFailedIcon.setOnClickListener(resendClickListener);
			holder.sentFailedIcon.setOnTouchListener(resendClickListener);
		}
		if (longClickListener != null)
		{
			holder.container.setOnLongClickListener(longClickListener);
		}
		if (appArticleClickListener != null)
		{
			holder.container.setOnClickListener(appArticleClickListener);
			holder.container.setOnTouchListener(appArticleClickListener);
		}
		if (receiptClickListener != null)
		{
			holder.receiptsText.setOnClickListener(receiptClickListener);
			holder.receiptsText.setOnTouchListener(receiptClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	
	private ArticleHolder createSendPureLinkHolder(View view, int type)
	{
		// Sent pure-link rows; only receipts and long-press listeners are attached, no tap
		// listener.
		ArticleHolder holder = new ArticleHolder(view, type);
		holder.replyView = view.findViewById(R.id.ref_head);
		holder.replyImageContainer = view.findViewById(R.id.reply_pic_show);
		holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
		holder.replySender = (TextView) view.findViewById(R.id.reply_name);
		holder.replyText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);
		holder.avatarView = (ImageView) view.findViewById(R.id.iv_icon);
		holder.receiptsText = (TextView) view.findViewById(R.id.receipts_txt);
		holder.sentFailedIcon = (ImageView) view.findViewById(R.id.sent_failed_img);
		holder.sendingProgressIcon = (ImageView) view.findViewById(R.id.sending_progress_img);
		holder.securityIcon = (ImageView) view.findViewById(R.id.security_img);
		holder.attenImage = (ImageView) view.findViewById(R.id.atten_msg_img);
		holder.articleImage = (ImageView) view.findViewById(R.id.article_img);
		holder.titleText = (TextView) view.findViewById(R.id.article_title);
		holder.urlText = (TextView) view.findViewById(R.id.article_url);
		holder.sourceText = (TextView) view.findViewById(R.id.article_from);
		holder.descText = (TextView) view.findViewById(R.id.article_desc);
		holder.timeText = (TextView) view.findViewById(R.id.timestamp_txt);
		holder.articleView = view.findViewById(R.id.article_view);
		if (receiptClickListener != null)
		{
			holder.receiptsText.setOnClickListener(receiptClickListener);
			holder.receiptsText.setOnTouchListener(receiptClickListener);
		}
		if (longClickListener != null)
		{
			holder.articleView.setOnLongClickListener(longClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	
	/**
	 * Channel single-article rows. The whole row is the container and gets the article listener as
	 * click only.
	 */
	private CardHolder createChannelSingleArticleHolder(View view, int type)
	{
		CardHolder holder = new CardHolder(view, type);
		holder.articleImage = (ImageView) view.findViewById(R.id.iv_single_article_img);
		holder.titleText = (TextView) view.findViewById(R.id.tv_single_title);
		holder.actionText = (TextView) view.findViewById(R.id.tv_view_all);
		holder.abstractText = (TextView) view.findViewById(R.id.tv_single_abstract);
		holder.cardContainer = view;
		
		if (longClickListener != null)
		{
			holder.cardContainer.setOnLongClickListener(longClickListener);
		}
		if (articleClickListener != null)
		{
			holder.cardContainer.setOnClickListener(articleClickListener);
		}
		view.setTag(holder);
		return holder;
	}
	
	/**
	 * Channel multi-article rows. The first child must be an ArticleMultiView.
	 */
	private ArticleHolder2 createChannelMultiArticleHolder(View view, int type)
	{
		ArticleHolder2 holder = new ArticleHolder2(view, type);
		holder.articleView = (ArticleMultiView) ((ViewGroup)view).getChildAt(0);
		if (longClickListener != null)
		{
			holder.articleView.setOnLongClickListener(longClickListener);
		}
		// Both listeners are handed to the multi-article view even when null.
		holder.articleView.setArticleClickListener(articleClickListener);
		holder.articleView.setArticleLongClickListener(longClickListener);
		view.setTag(holder);
		return holder;
	}
	
	/**
	 * Returns the cached placeholder, decoding resource id only when nothing is cached. After the
	 * first decode the id is ignored, so every caller passes the same resource.
	 */
	private Bitmap loadCachedBitmap(int id)
	{
		if (cachedBitmap == null || cachedBitmap.get() == null)
		{
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
			cachedBitmap = new WeakReference<Bitmap>(bitmap);
		}
		return cachedBitmap.get();
	}
	
	
	/**
	 * Stored for applyTopicSpans; any non-null value stops topics from getting a clickable span.
	 */
	public void setTopic(Topic config)
	{
		this.config = config;
	}
	
	/**
	 * Base for rows that can show a quoted message. The five reply views are looked up by the
	 * factories and filled by the reply binders.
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
	
	/**
	 * Received image rows, type 17.
	 */
	class ImageViewHolder extends ItemViewHolder
	{
		private ImageView avatar;
		
		private ImageView imageThumb;
		
		private ImageView lockIcon;
		
		private TextView timeText;
		
		private ImageView attentionIcon;
		
		private View imageBg;
		
		private TextView nickname;
		
		public ImageViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Received audio rows, type 18.
	 */
	class AudioViewHolder extends ItemViewHolder
	{
		private ImageView avatar;
		
		private TextView nicknameText;
		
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
	
	/**
	 * Received video rows, type 19.
	 */
	class AudioMessageViewHolder extends ItemViewHolder
	{
		private TextView timeText;
		
		private ImageView securityIcon;
		
		private TextView nickname;
		
		private View videoBg;
		
		private ImageView videoThumb;
		
		private ImageView avatar;
		
		private ImageView attentionIcon;
		
		private ImageView unreadIcon;
		
		public AudioMessageViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Received burn rows, type 21; no reply header.
	 */
	class BurnMessageHolder extends BaseViewHolder
	{
		private ImageView burnIcon;
		
		private ImageView lockIcon;
		
		private TextView timeText;
		
		private LinearLayout bubbleLayout;
		
		private TextView nickname;
		
		private TextView burnTitleText;
		
		private ImageView attentionIcon;
		
		private ImageView avatar;
		
		public BurnMessageHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Received text rows, type 16.
	 */
	class EmojiHolder extends ItemViewHolder
	{
		private TextView timeText;
		
		private EmojiconTextView contentText;
		
		private ImageView bottomSecurityIcon;
		
		private ImageView avatar;
		
		private TextView nameText;
		
		private TextView rightTimeText;
		
		private ImageView securityIcon;
		
		private ImageView attentionIcon;
		
		private RelativeLayout bubbleLayout;
		
		public EmojiHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Sent pure-link rows, type 41.
	 */
	class ArticleHolder extends ItemViewHolder
	{
		private ImageView avatarView;
		
		private TextView receiptsText;
		
		private ImageView sentFailedIcon;
		
		private ImageView sendingProgressIcon;
		
		private ImageView securityIcon;
		
		private ImageView articleImage;
		
		private TextView timeText;
		
		private TextView urlText;
		
		private TextView titleText;
		
		private TextView sourceText;
		
		private TextView descText;
		
		private ImageView attenImage;
		
		private View articleView;

		public ArticleHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Received single-article rows, type 28.
	 */
	class CardMessageHolder extends ItemViewHolder
	{
		private ImageView avatar;
		
		private TextView nickname;
		
		private ImageView avatar2;
		
		private ImageView attentionIcon;
		
		private ImageView articleImage;
		
		private TextView timeText;
		
		private TextView titleText;
		
		private TextView abstractText;
		
		private View articleView;

		private ImageView securityIcon;
		

		public CardMessageHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Received review rows, type 27.
	 */
	class FileHolder extends ItemViewHolder
	{
		private TextView timeText;
		
		private TextView subjectText;
		
		private ImageView avatar;
		
		private ImageView securityIcon;
		
		private TextView nickname;
		
		private TextView option1;
		
		private TextView option2;
		
		private ImageView attentionIcon;
		
		private View reviewView;

		public FileHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Received call rows, type 24.
	 */
	class CallLogHolder extends ItemViewHolder
	{
		private TextView timeText;
		
		private ImageView avatar;
		
		private TextView callText;
		
		private ImageView callIcon;
		
		private TextView nickname;
		
		private ImageView securityIcon;
		
		private View callView;
		
		public CallLogHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Received card rows, type 23.
	 */
	class CardViewHolder extends ItemViewHolder
	{
		private TextView nickname;
		
		private ImageView securityIcon;
		
		private ImageView cardAvatar;
		
		private TextView timeText;
		
		private TextView cardNameText;
		
		private TextView akeyId;
		
		private TextView cardType;
		
		private ImageView attentionIcon;
		
		private ImageView avatar;
		
		private View cardView;
		
		public CardViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Sent single-article rows, type 44.
	 */
	class ArticleHolder3 extends ItemViewHolder
	{
		private ImageView articleImage;
		
		private TextView titleText;
		
		private TextView receiptsText;
		
		private TextView timeText;
		
		private ImageView sendingProgressIcon;
		
		private TextView abstractText;
		
		private ImageView securityIcon;
		
		private ImageView avatar;
		
		private ImageView sentFailedIcon;
		
		private ImageView attenImage;
		
		private View articleLayout;
		
		public ArticleHolder3(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Sent web-share rows, type 45.
	 */
	class SingleArticleHolder extends ItemViewHolder
	{
		private ImageView avatarView;
		
		private TextView receiptsText;
		
		private ImageView sentFailedIcon;
		
		private ImageView sendingProgressIcon;
		
		private ImageView encryptIcon;
		
		private ImageView articleImage;
		
		private ImageView attenImage;
		
		private TextView timeText;
		
		private TextView titleText;
		
		private TextView descText;
		
		private TextView sourceText;
		
		private ImageView appLogo;
		
		private View container;

		public SingleArticleHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Sent vote rows, type 42.
	 */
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
	
	/**
	 * Sent review rows, type 43.
	 */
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
		 * Tap and long-press target of the review item, bound in createSendReviewHolder.
		 */
		private View reviewView;

		public GroupImageMessageHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	
	/**
	 * Sent call rows, type 40.
	 */
	class LeftAudioHolder extends ItemViewHolder
	{
		private TextView timeText;
		
		private ImageView securityIcon;
		
		private TextView callText;
		
		private ImageView avatar;
		
		private ImageView callIcon;
		
		private View callView;

		public LeftAudioHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}

	
	/**
	 * Channel multi-article rows, type 7.
	 */
	class ArticleHolder2 extends BaseViewHolder
	{
		ArticleMultiView articleView;
		
		public ArticleHolder2 (View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Channel single-article rows, type 6.
	 */
	class CardHolder extends BaseViewHolder
	{
		TextView titleText;
		
		TextView abstractText;
		
		TextView actionText;
		
		ImageView articleImage;
		
		View cardContainer;
		
		public CardHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Screenshot and tips rows, types 4 and 5.
	 */
	class TimeHolder extends BaseViewHolder
	{
		private TextView tipsText;
		
		public TimeHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Received vote rows, type 26.
	 */
	class FileMessageHolder extends ItemViewHolder
	{
		private TextView timeText;
		
		private TextView subjectText;
		
		private TextView option1Text;
		
		private TextView option2Text;
		
		private TextView nickname;
		
		private ImageView avatar;
		
		private ImageView securityIcon;
		
		private ImageView attentionIcon;
		
		private View cardLayout;
		
		public FileMessageHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
		
	}
	
	/**
	 * Received web-share rows, type 29.
	 */
	class AppArticleViewHolder extends ItemViewHolder
	{
		private TextView appName;
		
		private ImageView avatar;
		
		private TextView nickname;
		
		private ImageView articleImage;
		
		private TextView timeText;
		
		private TextView abstractText;
		
		private TextView titleText;
		
		private ImageView appLogo;
		
		private ImageView attentionIcon;
		
		private ImageView securityIcon;
		
		private View articleView;
		
		public AppArticleViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Sent card rows, type 39.
	 */
	class ArticleVoteHolder extends ItemViewHolder
	{
		private TextView timeText;
		
		private ImageView icon;
		
		private ImageView sentFailedIcon;
		
		private ImageView sendingProgressIcon;
		
		private TextView nickNameText;
		
		private TextView receiptsText;
		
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
	 * Base for file rows. Its progress views let the payload bind update progress without knowing
	 * whether the row is sent or received.
	 */
	public class FileProgressHolder extends ItemViewHolder
	{
		protected ProgressBar progressBar;
		
		protected TextView progressText;
		
		protected TextView fileState;
		
		public FileProgressHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
		
		/**
		 * Read by the payload bind to reach the state label.
		 */
		public TextView getmFilestate() {
			return fileState;
		}
		
		public TextView getmProgressTextView() {
			return progressText;
		}
		
	}
	
	/**
	 * Received file rows, type 20.
	 */
	public class FileStateHolder extends FileProgressHolder
	{
		private ImageView fileIcon;
		
		private ImageView avatar;
		
		private ImageView actionIcon;
		
		private TextView timeText;
		
		private TextView fileNameText;
		
		private TextView nickname;
		
		private TextView sizeText;
		
		private LinearLayout container;
		
		private ImageView unreadIcon;
		
		private ImageView downloadIcon;
		
		private ImageView securityIcon;
		
		private ImageView attenImage;
		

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
	
	/**
	 * Sent file rows, type 36.
	 */
	class FileStateVoteHolder extends FileProgressHolder
	{
		private ImageView fileIcon;
		
		private TextView fileNameText;
		
		private TextView nicknameText;
		
		private LinearLayout fileLayout;
		
		private TextView receiptsText;
		
		private TextView fileSizeText;
		
		private ImageView icon;
		
		private ImageView securityIcon;
		
		private ImageView avatar;
		
		private ImageView securityIcon2;
		
		private ImageView attenImage;
		
		private ImageView sentFailedIcon, sendingProgressIcon;
		
		private TextView timeText;
		

		public FileStateVoteHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Time label rows, type 1.
	 */
	class DateHolder extends BaseViewHolder
	{
		private TextView timeTipText;
		
		public DateHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
		
	}
	
	/**
	 * History hint and fallback rows, types 31, 38 and 47; nothing is bound.
	 */
	class EmptyHolder extends BaseViewHolder
	{
		public EmptyHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Sent text rows, type 32.
	 */
	class ForwardHolder extends ItemViewHolder
	{
		private EmojiconTextView contentText;
		
		private ImageView avatar;
		
		private ImageView bottomSecurityIcon;
		
		private TextView receiptsText;
		
		private TextView timeText;
		
		private ImageView sentFailedIcon;
		
		private TextView bottomTimeText;
		
		private ImageView attenImage;
		
		private ImageView sendingProgressIcon;
		
		private RelativeLayout bubbleLayout;
		
		private ImageView securityIcon;
		
		public ForwardHolder(View itemView, int viewType) {
			super(itemView, viewType);
			
		}
	}
	
	/**
	 * Sent audio rows, type 34.
	 */
	class NoticeHolder extends ItemViewHolder
	{
		private RelativeLayout audioLayout;
		
		private ImageView sendingProgressIcon;
		
		private TextView durationText;
		
		private TextView receiptsText;
		
		private ImageView icon;
		
		private ImageView sentFailedIcon;
		
		private ImageView securityIcon;
		
		private TextView timeText;
		
		private ImageView attenImage;
		
		public NoticeHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}
	
	/**
	 * Sent burn rows, type 37; no reply header.
	 */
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
	
	/**
	 * Sent video rows, type 35.
	 */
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
	
	/**
	 * Sent image rows, type 33.
	 */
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
