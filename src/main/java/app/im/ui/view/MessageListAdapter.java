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

/**
 * 消息列表的适配器
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.BaseViewHolder>
{
    /**
     * Taken from the activity once in the constructor and kept for the adapter's lifetime.
     */
    private Context context;
    /**
     * The caller's list is stored as is, not copied. Positions here follow any change the caller
     * makes to that list, and the adapter has to be notified of such changes for RecyclerView to
     * stay in step.
     */
    private List<ProgressItem> messages;
    private IBaseActivity chatActivity;
    private LayoutInflater inflater;
    /**
     * Held weakly so the garbage collector can reclaim the bitmap. get() may return null at any
     * time and that case has to be handled.
     */
    private WeakReference<Bitmap> cachedBitmap;
    /**
     * Read once at construction, so a later change in screen width is not picked up by this
     * adapter.
     */
    private int screenWidth;
    private Group group;
    private String chatType;
    private String clickAudioMessageId = "";
    /**
     * Assigned from a PullDownList, so PullDownList has to be a RecyclerView subtype for the
     * constructor to compile.
     */
    private RecyclerView recyclerView;

    /**
     * All listeners below start as null until they are assigned.
     */
    private View.OnLongClickListener longClickListener = null;
    /**
     * Starts as an empty list rather than null.
     */
    private List<ChatMessage> unreadMessages =  new ArrayList<>();
    private View.OnLongClickListener avatarLongClickListener = null;
    private MessageClickListener leftAvatarClickListener = null;
    private MessageClickListener imageClickListener = null;
    private MessageClickListener audioClickListener = null;
    private MessageClickListener audioClickListener2 = null;
    private MessageClickListener videoClickListener = null;
    private MessageClickListener imageClickListener2 = null;
    private MessageClickListener fileClickListener = null;
    private MessageClickListener burnClickListener = null;
    private MessageClickListener burnClickListener2 = null;
    private MessageClickListener resendClickListener = null;
    private MessageClickListener articleClickListener = null;
    private MessageClickListener cardClickListener = null;
    private MessageClickListener articleClickListener2 = null;
    private MessageClickListener appArticleClickListener = null;
    private MessageClickListener sendClickListener = null;
    private View.OnLongClickListener fileLongClickListener = null;
    private MessageClickListener callClickListener = null;
    private MessageClickListener reviewClickListener = null;
    private Topic config;

    /**
     * chatTarget is only read for group chats. For any other chatType it is ignored and group
     * stays null.
     */
    public MessageListAdapter(IBaseActivity chatActivity, List<ProgressItem> messages, String chatType, Object chatTarget, PullDownList list) {
        this.messages = messages;
        this.chatActivity = chatActivity;
        context = chatActivity.getContext();
        this.chatType = chatType;
        // 群聊时聊天对象为群组
        if ("group".equals(this.chatType)) {
            group = (Group) chatTarget;
        }
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE. getSystemService
        // returns Object, hence the cast.
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        screenWidth = ScreenUtils.screenWidth();
        recyclerView = list;
    }

    /**
     * Returns the adapter's own list, not a copy, so a caller that adds or clears entries changes
     * the adapter's state.
     */
    public List<ChatMessage> getUnreadMsgs(){
        return unreadMessages;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size minus 1.
     */
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder itemViewHolder;
        View view;
        switch (viewType){
            case 1:// 时间戳
                // attachToRoot is false because RecyclerView attaches the item view itself and
                // throws if the view already has a parent. The parent is still passed so the root
                // layout params of the inflated layout are resolved against it.
                view = inflater.inflate(R.layout.chat_msg_timestamp, parent, false);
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
            // Both codes share the tips layout. The holder keeps the code in viewType, which is
            // the only thing that tells the two apart.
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
                itemViewHolder = createArticleHolder(view, viewType);
                break;
            case 26:// 投票/调查
                view = inflater.inflate(R.layout.chat_msg_recv_vote, parent, false);
                itemViewHolder = createVoteHolder(view, viewType);
                break;
            case 27:// 审核
                view = inflater.inflate(R.layout.chat_msg_recv_review, parent, false);
                itemViewHolder = createReviewHolder(view, viewType);
                break;
            // Codes 6 and 7 inflate channel article layouts rather than chat message layouts.
            case 6:// 分享文章信息
                view = inflater.inflate(R.layout.channel_article_single_layout, parent, false);
                itemViewHolder = createChannelSingleArticleHolder(view, viewType);
                break;
            case 28:// 文章 单图文
                view = inflater.inflate(R.layout.chat_msg_recv_single_article, parent, false);
                itemViewHolder = createAppArticleHolder(view, viewType);
                break;
            case 29:// 分享网页
                view = inflater.inflate(R.layout.chat_msg_recv_share_web, parent, false);
                itemViewHolder = createLeftShareWebHolder(view, viewType);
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

            case 38:
                view = inflater.inflate(R.layout.chat_msg_history_msg_hint, parent, false);
                itemViewHolder = createEmptyViewHolder(view, viewType);
                break;
            case 39:
                view = inflater.inflate(R.layout.chat_msg_send_card, parent, false);
                itemViewHolder = createCardHolder2(view, viewType);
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
                itemViewHolder = createArticleHolder2(view, viewType);
                break;
            case 45:
                view = inflater.inflate(R.layout.chat_msg_send_share_web, parent, false);
                itemViewHolder = createSendShareWebHolder(view, viewType);
                break;
            default:
                itemViewHolder = null;
                Logger.w("MessageListAdapter", "should not be here:" + viewType);
                break;
        }
        return itemViewHolder;
    }

    /**
     * viewType is fixed when the holder is created. index and key are not set here and start at
     * their defaults.
     */
    public abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
        int index;
        public String key;
        int viewType;

        public BaseViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
        }
    }

    /**
     * Holds only a selection flag.
     */
    public static class ItemState {
        boolean selected;
    }

    class LeftPureLinkViewHolder extends MessageViewHolder {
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

    class LeftCallViewHolder extends MessageViewHolder {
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

    class LeftReviewViewHolder extends MessageViewHolder {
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

    class LeftVoteViewHolder extends MessageViewHolder {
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

    class LeftShareWebViewHolder extends MessageViewHolder {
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

    class LeftSingleArticleViewHolder extends MessageViewHolder {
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

    class LeftCardViewHolder extends MessageViewHolder {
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
     * Derives from BaseFileViewHolder rather than MessageViewHolder like the other left holders.
     */
    public class LeftFileViewHolder extends BaseFileViewHolder {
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

    class LeftVideoViewHolder extends MessageViewHolder {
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

    class LeftAudioViewHolder extends MessageViewHolder {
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

    class LeftImageViewHolder extends MessageViewHolder {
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

    /**
     * Derives directly from BaseViewHolder, unlike the other left message holders.
     */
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

    class LeftTextViewHolder extends MessageViewHolder {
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

    /**
     * Has no nameView, unlike LeftCallViewHolder.
     */
    class RightCallViewHolder extends MessageViewHolder {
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

    class RightSingleArticleViewHolder extends MessageViewHolder {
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

    /**
     * Adds send status, failure and read status views that LeftTextViewHolder lacks.
     */
    class RightTextViewHolder extends MessageViewHolder {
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

    /**
     * Declares no views of its own, so only the base fields are available.
     */
    class HistoryHintViewHolder extends BaseViewHolder {
        public HistoryHintViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

}
