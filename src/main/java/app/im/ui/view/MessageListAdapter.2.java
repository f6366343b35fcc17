package app.im.ui.view;

import ak.event.ChatMessageEvent;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.LabelTime;
import app.im.module.ProgressItem;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.DownloadAudioTask;
import ak.im.task.ImageLoadTask;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import app.utils.ConvertUtils;
import app.utils.DateUtils;
import app.utils.FaceConversionUtil;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.ScreenUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import io.github.rockerhieu.emojicon.EmojiconTextView;
import java.util.ArrayList;
import java.util.List;

import org.pjsip.pjsua2.app.CallLog;

/**
 * Binds chat rows of many layouts from one list of ProgressItem. Each bind also records unread
 * received messages and, while the chat is shown, marks displayed messages read. A holder is
 * reused across positions, so every view state that a case sets must be set in each of its
 * branches; a branch that leaves a view alone shows whatever the previous row left there.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.BaseViewHolder> {


    /**
     * Compared against 720 and 1080 to choose bubble width limits and the size passed to
     * FaceConversionUtil.
     */
    private int screenWidth;
    /**
     * Unique id of the audio message whose animation should run. Every audio row compares its own
     * id against this on bind, so the animation starts in the matching row and is reset in all
     * others.
     */
    private String clickAudioMessageId = "";
    private Context context;
    private String chatType;
    private LayoutInflater inflater;
    private List<ProgressItem> messages;
    private Group group;
    private IBaseActivity chatActivity;
    /**
     * Filled during binding, never cleared in this class. It can hold the same message more than
     * once.
     */
    private List<ChatMessage> unreadMessages = new ArrayList<>();


    /**
     * Base for every row holder. viewType is fixed at construction and selects the binding case.
     * key and position record the message unique id and adapter index from the last bind of the
     * types listed at the top of onBindViewHolder.
     */
    public abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
        }

        int viewType;
        int position;
        public String key;
    }

    public static class ViewState {
        boolean selected;
    }

    class ArticleViewHolder extends ItemViewHolder {
        private ImageView avatar;
        private TextView nickname;
        private ImageView bubbleIcon;
        private ImageView articleImage;
        private TextView timeText;
        private TextView receiptText;
        private TextView description;
        private TextView contentText;
        private TextView source;
        private ImageView attentionIcon;
        private View articleView;

        public ArticleViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class CallLogHolder extends ItemViewHolder {
        private ImageView avatar;
        private TextView nickname;
        private ImageView bubbleIcon;
        private TextView durationText;
        private ImageView callIcon;
        private TextView callText;
        private View callView;

        public CallLogHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class FileMessageHolder extends ItemViewHolder {
        private ImageView avatar;
        private TextView nickname;
        private ImageView avatar2;
        private TextView contentText;
        private TextView contentText2;
        private TextView statusText;
        private TextView timeText;
        private ImageView attentionIcon;
        private View cardLayout;

        public FileMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class FileHolder extends ItemViewHolder {
        private ImageView avatar;
        private TextView nickname;
        private ImageView bubbleIcon;
        private TextView contentText;
        private TextView extraText;
        private TextView option1;
        private TextView timeText;
        private ImageView attentionIcon;
        private View divider;

        public FileHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class AppArticleViewHolder extends ItemViewHolder {
        private ImageView avatar;
        private TextView nickname;
        private ImageView avatar2;
        private ImageView appLogo;
        private TextView appName;
        private TextView contentText;
        private TextView fileSizeText;
        private ImageView bubbleView;
        private TextView timeText;
        private ImageView attentionIcon;
        private View articleView;

        public AppArticleViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class CardMessageHolder extends ItemViewHolder {
        private ImageView avatar;
        private TextView nickname;
        private ImageView articleIcon;
        private ImageView articleImage;
        private TextView digestText;
        private TextView statusText;
        private TextView timeText;
        private ImageView attentionIcon;
        private View articleView;

        public CardMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class CardViewHolder extends ItemViewHolder {
        private ImageView avatar;
        private TextView nickname;
        private ImageView bubbleIcon;
        private ImageView avatarImage;
        private TextView cardType;
        private TextView digestText;
        private TextView akeyId;
        private TextView timeText;
        private ImageView attentionIcon;
        private View cardView;

        public CardViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * Extends FileProgressHolder, which supplies the progressBar, progressText and fileState views
     * passed to bindFileState in case 20.
     */
    public class FileStateHolder extends FileProgressHolder {
        private TextView nameText;
        private TextView sizeText;
        private ImageView avatar;
        private ImageView avatar2;
        private LinearLayout container;
        private ImageView actionIcon;
        private TextView timeText;
        private ImageView unreadIcon;
        private ImageView downloadIcon;
        private TextView fileNameText;

        public FileStateHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class AudioMessageViewHolder extends ItemViewHolder {
        private View avatar;
        private TextView nickname;
        private ImageView audioIcon;
        private ImageView imageThumb;
        private ImageView lockIcon;
        private TextView timeText;
        private ImageView attentionIcon;
        private ImageView unreadIcon;

        public AudioMessageViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class AudioViewHolder extends ItemViewHolder {
        private TextView audioText;
        private ImageView avatar;
        private TextView durationText;
        private ImageView securityIcon;
        private TextView timeText;
        private RelativeLayout bubbleLayout;
        private ImageView attentionIcon;
        private ImageView unreadIcon;

        public AudioViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ImageViewHolder extends ItemViewHolder {
        private View avatar;
        private TextView nickname;
        private ImageView avatar2;
        private ImageView imageThumb;
        private ImageView lockIcon;
        private TextView timeText;
        private ImageView attentionIcon;

        public ImageViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * Extends BaseViewHolder directly, so this row has no reply view.
     */
    class BurnMessageHolder extends BaseViewHolder {
        private TextView burnText;
        private ImageView avatar;
        private ImageView avatar2;
        private ImageView lockIcon;
        private TextView timeText;
        private TextView digestText;
        private LinearLayout bubbleLayout;
        private ImageView attentionIcon;

        public BurnMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class EmojiHolder extends ItemViewHolder {
        private ImageView avatar;
        private TextView nameText;
        private EmojiconTextView contentText;
        private ImageView avatar2;
        private TextView timeText;
        private ImageView statusIcon;
        private TextView receiptText;
        private ImageView attentionIcon;
        private RelativeLayout bubbleLayout;

        public EmojiHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ArticleHolder extends ItemViewHolder {
        private ImageView avatarView;
        private TextView nameText;
        private ImageView bubbleIcon;
        private ImageView statusIcon;
        private ImageView lockIcon;
        private ImageView thumbIcon;
        private TextView titleText;
        private TextView descText;
        private TextView linkText;
        private TextView sourceText;
        private TextView timeText;
        private ImageView unreadIcon;
        private View rootView;

        public ArticleHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class LeftAudioHolder extends ItemViewHolder {
        private ImageView avatar;
        private ImageView callIcon;
        private TextView durationText;
        private ImageView callIcon2;
        private TextView callText;
        private View audioLayout;

        public LeftAudioHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * Extends BaseViewHolder directly. Its only view is the article view, which case 7 tags with
     * the message.
     */
    class ArticleHolder2 extends BaseViewHolder {
        ArticleMultiView articleView;

        public ArticleHolder2(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }



    @Override
    public void onBindViewHolder(final BaseViewHolder _holder, final int i) {
        // Computed on each bind rather than cached, so it always follows the current context.
        boolean isUnstableChat = false;
        // Counts as unstable only when the hosting context is a NewUnStableChatActivity. The flag
        // is passed to every bindAvatar call below.
        if (NewUnStableChatActivity.class.isInstance(context)) {
            isUnstableChat = true;
        }
        // The switch below goes by the view type stored in the holder when it was created, not by
        // the item at position i. The holder must have been created for the same type that the
        // item at i reports, or the cast in the matching case fails with a ClassCastException.
        final int itemType = _holder.viewType;
        final ProgressItem item = messages.get(i);
        String type = item.getType();
        // Remember unread received messages and the holder's message key
        if ("text".equals(type) || "image".equals(type) ||
                "card".equals(type) || "muc_vote".equals(type) ||
                "articles".equals(type) || "webpage".equals(type) ||
                "muc_review".equals(type) || "audio".equals(type) || "video".equals(type)
                || "file".equals(type) || "tips".equals(type)) {
            // Every type listed here is cast to ChatMessage, so an item of one of these types must
            // carry a ChatMessage value. This block runs before the mark-read block below, so a
            // received unread message is recorded in unreadMessages while it still reads "unread",
            // even if it is flipped to "read" a few lines later.
            final ChatMessage m = (ChatMessage) item.getValue();
            if ("recv_message".equals(m.getDir()) && "unread".equals(m.getReadStatus())) {
                // Entries are appended on every bind. A row that is bound again while still unread
                // is added again, because nothing here checks for an existing entry.
                unreadMessages.add(m);
            }
            // key and position are set only for the types listed above. For any other type, a
            // recycled holder keeps the key and position from its previous bind.
            _holder.key = m.getUniqueId();
            _holder.position = i;

        }
        // While the chat is shown, displayed messages (except burn-after-read ones) become read
        if (!chatActivity.isStoped() && ("text".equals(type) || "image".equals(type) || "card".equals(type) || "muc_vote".equals(type) || "articles".equals(type)
                || "webpage".equals(type) || "muc_review".equals(type) || "screenshot".equals(type) || "tips".equals(type))) {
            // Only runs while the activity is not stopped, so rows bound in the background stay
            // unread. The list differs from the one above: it adds "screenshot" and leaves out
            // "audio", "video" and "file". Those three keep their unread state after display, and
            // that state drives their unread icons in cases 18, 19 and 20.
            ChatMessage message = (ChatMessage) item.getValue();
            // Burn-after-read messages are never marked read on display. getReadStatus() is called
            // directly here, so received messages of these types must have a non-null read status.
            if ("recv_message".equals(message.getDir()) && message.getReadStatus().equals("unread") && !"burn_after_read".equals(message.getDestroy())) {
                message.setReadStatus("read");
                // One ChatMessageEvent is posted for each message that changes to read, and this
                // happens during the bind.
                EventBus.getDefault().post(new ChatMessageEvent(message));
            }
        }
        // Cases 16 to 29 look up the sender of the message and bind that sender's avatar and name.
        // Cases 32 and above bind the current user's avatar and, where shown, the send status and
        // receipt text. Types without a case get only the handling done before this switch.
        switch (itemType) {

            case 1:
                DateHolder dateHolder = (DateHolder) _holder;
                // The item value for this type must be a LabelTime; its label is shown as is.
                dateHolder.timeTipText.setText(((LabelTime) item.getValue()).label);
                break;

            case 4:
            case 5:
                TimeHolder timeHolder = (TimeHolder) _holder;
                final ChatMessage tipsMsg = (ChatMessage) item.getValue();
                // The timestamp must be a decimal string; a value that is not numeric makes
                // Long.parseLong throw NumberFormatException and aborts the bind.
                String time = DateUtils.getMDHM(Long.parseLong(tipsMsg.getTimestamp()));
                // When the content is null, neither branch runs and tipsText keeps the text of the
                // previous row bound to this holder.
                if (tipsMsg.getContent() != null && "send_message".equals(tipsMsg.getDir())) {
                    // The tip is built by concatenation in the order: subject, connector, time,
                    // suffix. A localized string that needs another word order would have to
                    // change this code.
                    String tips = context.getResources().getString(R.string.you) + context.getResources().getString(R.string.yu) + time + context.getResources().getString(R.string.screenshot);
                    timeHolder.tipsText.setText(tips);
                } else if (tipsMsg.getContent() != null && "recv_message".equals(tipsMsg.getDir())) {
                    User user = null;
                    GroupUser groupUser = null;
                    // Single and unstable chats resolve the sender from contacts, and group chats
                    // resolve the sender from the group. Any other chat type leaves both lookups
                    // null, so only the final else branch below can set text. In a group chat,
                    // group must be non-null here.
                    if ("single".equals(tipsMsg.getChatType()) || "unstable".equals(tipsMsg.getChatType())) {
                        user = UserManager.getInstance().getUserIncontacters(tipsMsg.getFrom());
                    } else if ("group".equals(tipsMsg.getChatType())) {
                        groupUser = group.getMemberByJID(tipsMsg.getFrom());
                    }

                    // The stored content is compared with the current locale's resource strings.
                    // Content saved under another locale matches none of them and is shown raw by
                    // the final else.
                    if (context.getResources().getString(R.string.you_recv_a_screenshot_single).equals(tipsMsg.getContent())
                            || context.getResources().getString(R.string.you_recv_a_screenshot_unstable).equals(tipsMsg.getContent())) {
                        // These screenshot wordings need a contact. When the contact is not found,
                        // the text view is left unchanged.
                        if (user != null) {
                            // Any exception thrown while building the name is caught and printed,
                            // leaving the previous text in place.
                            try {
                                String tips = user.getDisplayName() + context.getResources().getString(R.string.yu) + time + context.getResources().getString(R.string.screenshot);
                                timeHolder.tipsText.setText(tips);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (context.getResources().getString(R.string.you_recv_a_screenshot_burn).equals(tipsMsg.getContent())) {
                        // The burn wording accepts either a contact or a group member, so it works
                        // in every chat type handled above.
                        if (user != null) {
                            String tips = user.getDisplayName() + context.getResources().getString(R.string.yu) + time + context.getResources().getString(R.string.screenshot_burn);
                            timeHolder.tipsText.setText(tips);
                        } else if (groupUser != null) {
                            String tips = groupUser.getDisplayName() + context.getResources().getString(R.string.yu) + time + context.getResources().getString(R.string.screenshot_burn);
                            timeHolder.tipsText.setText(tips);
                        }
                    } else if (context.getResources().getString(R.string.you_recv_a_screenshot_group).equals(tipsMsg.getContent())) {
                        // The group wording needs a group member; if none is found, the text view
                        // is not touched.
                        if (groupUser != null) {
                            String tips = groupUser.getDisplayName() + context.getResources().getString(R.string.yu) + time + context.getResources().getString(R.string.screenshot);
                            timeHolder.tipsText.setText(tips);
                        }
                    } else {
                        // Content that matches none of the known wordings is shown as it is
                        // stored.
                        timeHolder.tipsText.setText(tipsMsg.getContent());
                    }
                }
                break;

            case 6:
                CardHolder cardHolder = (CardHolder) _holder;
                // The layout of this row is left entirely to bindCardHolder.
                bindCardHolder((ChatMessage) item.getValue(), cardHolder);
                break;

            case 7:
                final ArticleHolder2 articleHolder2 = (ArticleHolder2) _holder;
                final ChatMessage chatMessage3_1 = (ChatMessage) item.getValue();
                // ArticleHolder2 extends BaseViewHolder rather than ItemViewHolder, and this case
                // binds no reply view.
                bindArticlesHolder(chatMessage3_1, articleHolder2);
                // The tag lets a listener on articleView recover the message it was bound with.
                articleHolder2.articleView.setTag(chatMessage3_1);
                break;

            case 16:
                final EmojiHolder emojiHolder = (EmojiHolder) _holder;
                final ChatMessage rightMsg = (ChatMessage) item.getValue();
                User sender1 = getSenderUser(rightMsg);
                // In non-group chats the avatar is hidden. On screens at least 720 wide the text
                // is then capped at 250dp and the reply box at 230dp. These limits are set only in
                // this branch, so a recycled holder moving to a group row keeps whatever width was
                // set before.
                if (!"group".equals(rightMsg.getChatType())) {
                    emojiHolder.avatar.setVisibility(View.GONE);
                    if (screenWidth >= 720) {
                        emojiHolder.contentText.setMaxWidth(ConvertUtils.dip2px(250));
                        ((RelativeLayout.LayoutParams) emojiHolder.replyView.getLayoutParams()).width = ConvertUtils.dip2px(230);
                    }
                } else {
                    emojiHolder.avatar.setVisibility(View.VISIBLE);
                }
                // The name is hidden when the sender equals the chat partner, and in every
                // unstable chat.
                if (rightMsg.getFrom().equals(rightMsg.getWith()) || "unstable".equals(rightMsg.getChatType())) {
                    emojiHolder.nameText.setVisibility(View.GONE);
                } else {
                    if (sender1 != null) {
                        String nicknameStr = resolveDisplayName(sender1, rightMsg);
                        emojiHolder.nameText.setText(nicknameStr);
                    } else {
                        emojiHolder.nameText.setVisibility(View.GONE);
                    }
                    emojiHolder.nameText.setVisibility(View.VISIBLE);
                }
                SpannableString ss;
                // Called before the text is set. Cases 17, 19, 33 and 35 read replyView visibility
                // right after this call, so this call must come first in those cases.
                bindReplyView(emojiHolder, rightMsg);
                if (rightMsg.getContent() != null) {
                    // The size passed for expression images is 80 only when the width is exactly
                    // 1080, and 60 for every other width. Case 32 uses >= 1080 for the same
                    // choice.
                    if (screenWidth == 1080) {
                        ss = FaceConversionUtil.getExpressionString(context, rightMsg.getContent(), 80);
                    } else {
                        ss = FaceConversionUtil.getExpressionString(context, rightMsg.getContent(), 60);
                    }
                    // Spans are added to ss before setText so that they are part of the displayed
                    // text.
                    applyTopicSpans(ss, emojiHolder.contentText, rightMsg);
                    emojiHolder.contentText.setText(ss);
                } else {
                    // With null content the text is cleared, and ss stays null so that the
                    // short-message layout below is used.
                    ss = null;
                    emojiHolder.contentText.setText("");
                }
                bindAvatar(emojiHolder.avatar, sender1, isUnstableChat);
                if (rightMsg.getSecurity().equals("encryption")) {
                    emojiHolder.avatar2.setVisibility(View.VISIBLE);
                } else {
                    emojiHolder.avatar2.setVisibility(View.GONE);
                }
                if ("attention".equals(rightMsg.getmAttention())) {
                    emojiHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    emojiHolder.attentionIcon.setVisibility(View.GONE);
                }

                // Text longer than 10 characters shows its time in timeText, together with the
                // status icon; shorter text shows it in receiptText, together with avatar2. For
                // example, "hello" (5 characters) takes the receiptText layout. Length counts the
                // characters of the converted string.
                if (ss != null && ss.length() > 10) {
                    emojiHolder.receiptText.setVisibility(View.GONE);
                    emojiHolder.timeText.setVisibility(View.VISIBLE);
                    if (rightMsg.getSecurity().equals("encryption")) {
                        emojiHolder.statusIcon.setVisibility(View.VISIBLE);
                    } else {
                        emojiHolder.statusIcon.setVisibility(View.GONE);
                    }
                    // This resets the encryption marker set a few lines above. In the long-text
                    // layout avatar2 is always hidden, so the marker shows only through
                    // statusIcon.
                    emojiHolder.avatar2.setVisibility(View.GONE);
                    emojiHolder.timeText.setText(DateUtils.getHM(Long.parseLong(rightMsg.getTimestamp())));
                } else {
                    emojiHolder.timeText.setVisibility(View.GONE);
                    emojiHolder.receiptText.setVisibility(View.VISIBLE);
                    emojiHolder.statusIcon.setVisibility(View.GONE);
                    if (rightMsg.getSecurity().equals("encryption")) {
                        emojiHolder.avatar2.setVisibility(View.VISIBLE);
                    } else {
                        emojiHolder.avatar2.setVisibility(View.GONE);
                    }
                    emojiHolder.receiptText.setText(DateUtils.getHM(Long.parseLong(rightMsg.getTimestamp())));
                }
                // Linkify works on the text already in the view, so both calls must come after
                // setText.
                Linkify.addLinks(emojiHolder.contentText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
                // Numbers matched by the pattern get links with the "tel:" scheme.
                Linkify.addLinks(emojiHolder.contentText, ScreenUtils.getPattern(), "tel:");
                // Both views carry the message so that a listener on either one can find it.
                emojiHolder.bubbleLayout.setTag(rightMsg);
                emojiHolder.contentText.setTag(rightMsg);
                break;

            case 17:
                ImageViewHolder imageViewHolder = (ImageViewHolder) _holder;
                final ChatMessage leftMsg = (ChatMessage) item.getValue();
                User sender = getSenderUser(leftMsg);
                // The nickname appears only when the sender differs from the chat partner and the
                // sender is known.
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
                    imageViewHolder.avatar2.setVisibility(View.GONE);
                } else {
                    imageViewHolder.avatar2.setVisibility(View.VISIBLE);
                }
                // The avatar is bound even when it is hidden, so the image is already in place if
                // the holder is reused for a group row.
                bindAvatar(imageViewHolder.avatar2, sender, isUnstableChat);
                bindReplyView(imageViewHolder, leftMsg);
                // Reads the visibility that bindReplyView just set. When a reply is shown, the
                // image gets a white bubble background; otherwise the background is set to color
                // 0, which is transparent.
                if (imageViewHolder.replyView.getVisibility() == View.VISIBLE) {
                    imageViewHolder.avatar.setBackgroundResource(R.drawable.message_left_white_bg);
                } else {
                    imageViewHolder.avatar.setBackgroundColor(0);
                }
                ImageView imageView = imageViewHolder.imageThumb;
                imageViewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(leftMsg.getTimestamp())));
                // The image is loaded with pictures_no as the placeholder until the bitmap
                // arrives.
                ImageLoadTask.loadBitmap(leftMsg, imageView, getDefaultImage(R.drawable.pictures_no), false);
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
                // The thumbnail carries the message for listeners that open the image.
                imageViewHolder.imageThumb.setTag(leftMsg);
                break;

            case 18:
                final AudioViewHolder audioViewHolder = (AudioViewHolder) _holder;
                final ChatMessage chatMessage3 = (ChatMessage) item.getValue();
                User user3 = getSenderUser(chatMessage3);
                // The name is shown only for a known sender who differs from the chat partner.
                if (user3 != null && !chatMessage3.getFrom().equals(chatMessage3.getWith())) {
                    String str = resolveDisplayName(user3, chatMessage3);
                    audioViewHolder.audioText.setText(str);
                    audioViewHolder.audioText.setVisibility(View.VISIBLE);
                } else {
                    audioViewHolder.audioText.setVisibility(View.GONE);
                }
                if (!"group".equals(chatMessage3.getChatType())) {
                    audioViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    audioViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                // Called on every bind of an audio row, not only on the first one.
                DownloadAudioTask.downloadAudio(context, chatMessage3);
                bindReplyView(audioViewHolder, chatMessage3);
                bindAvatar(audioViewHolder.avatar, user3, isUnstableChat);
                audioViewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(chatMessage3.getTimestamp())));
                // The attachment must be non-null for audio messages.
                audioViewHolder.durationText.setText(DateUtils.getAudioDur(chatMessage3.getAttachment().getAudioLength()));
                // Index 0 is the left compound drawable, and it must be an AnimationDrawable or
                // the casts below throw.
                final Drawable drawable2 = audioViewHolder.durationText.getCompoundDrawables()[0];

                // Only the row whose id matches clickAudioMessageId animates. Other rows go back
                // to frame 0 and stop, which also halts an animation left running on a recycled
                // holder.
                if (chatMessage3.getUniqueId().equals(clickAudioMessageId)) {
                    Logger.i("MessageListAdapter", "check play audio:-start:" + i);
                    ((AnimationDrawable) drawable2).start();
                } else {
                    Logger.i("MessageListAdapter", "check play audio:-stop:" + i);
                    ((AnimationDrawable) drawable2).selectDrawable(0);
                    ((AnimationDrawable) drawable2).stop();
                }

                if (chatMessage3.getSecurity().equals("encryption")) {
                    audioViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    audioViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(chatMessage3.getmAttention())) {
                    audioViewHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    audioViewHolder.attentionIcon.setVisibility(View.GONE);
                }
                try {
                    // The unread marker applies only to messages of type "audio". Audio is not
                    // marked read on display by the block above, so the marker stays until the
                    // read status is changed elsewhere.
                    if ("audio".equals(chatMessage3.getType())) {
                        if ("unread".equals(chatMessage3.getReadStatus())) {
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
                // The bubble carries the message so that a listener can start playback for it.
                audioViewHolder.bubbleLayout.setTag(chatMessage3);
                break;

            case 19:
                AudioMessageViewHolder videoHolder = (AudioMessageViewHolder) _holder;
                final ChatMessage leftVideoMsg = (ChatMessage) item.getValue();
                User user2 = getSenderUser(leftVideoMsg);
                if (user2 != null && !leftVideoMsg.getFrom().equals(leftVideoMsg.getWith())) {
                    String str = resolveDisplayName(user2, leftVideoMsg);
                    videoHolder.nickname.setText(str);
                    videoHolder.nickname.setVisibility(View.VISIBLE);
                } else {
                    videoHolder.nickname.setVisibility(View.GONE);
                }
                // In this holder audioIcon holds the avatar; it is shown only in group chats.
                if (!"group".equals(leftVideoMsg.getChatType())) {
                    videoHolder.audioIcon.setVisibility(View.GONE);
                } else {
                    videoHolder.audioIcon.setVisibility(View.VISIBLE);
                }
                bindReplyView(videoHolder, leftVideoMsg);
                // Same rule as case 17: when a reply is shown, the view gets the white bubble
                // background; otherwise it is transparent.
                if (videoHolder.replyView.getVisibility() == View.VISIBLE) {
                    videoHolder.avatar.setBackgroundResource(R.drawable.message_left_white_bg);
                } else {
                    videoHolder.avatar.setBackgroundColor(0);
                }
                bindAvatar(videoHolder.audioIcon, user2, isUnstableChat);
                videoHolder.timeText.setText(DateUtils.getHM(Long.parseLong(leftVideoMsg.getTimestamp())));
                ImageLoadTask.loadBitmap(leftVideoMsg, videoHolder.imageThumb, getDefaultImage(R.drawable.pictures_no), false);
                if ("encryption".equals(leftVideoMsg.getSecurity())) {
                    videoHolder.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    videoHolder.lockIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(leftVideoMsg.getmAttention())) {
                    videoHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    videoHolder.attentionIcon.setVisibility(View.GONE);
                }
                try {
                    // The unread marker applies only to type "video", which the block above also
                    // never marks read on display.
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
                videoHolder.imageThumb.setTag(leftVideoMsg);
                break;

            case 20:
                FileStateHolder uploadHolder = (FileStateHolder) _holder;
                final ChatMessage uploadMsg = ((ChatMessage) item.getValue());
                User uploadSender = getSenderUser(uploadMsg);
                bindReplyView(uploadHolder, uploadMsg);
                // The sender name line is shown whenever the sender is not the chat partner and
                // the chat is not unstable. When the sender is unknown, the line is still shown
                // but keeps its previous text.
                if (!uploadMsg.getFrom().equals(uploadMsg.getWith()) && !"unstable".equals(uploadMsg.getChatType())) {
                    if (uploadSender != null) {
                        String nicknameStr = resolveDisplayName(uploadSender, uploadMsg);
                        uploadHolder.fileNameText.setText(nicknameStr);
                    }
                    uploadHolder.fileNameText.setVisibility(View.VISIBLE);
                } else {
                    uploadHolder.fileNameText.setVisibility(View.GONE);
                }

                if (!"group".equals(uploadMsg.getChatType())) {
                    uploadHolder.avatar2.setVisibility(View.GONE);
                } else {
                    uploadHolder.avatar2.setVisibility(View.VISIBLE);
                }
                bindAvatar(uploadHolder.avatar2, uploadSender, isUnstableChat);
                uploadHolder.timeText.setText(DateUtils.getHM(Long.parseLong(uploadMsg.getTimestamp())));

                if (uploadMsg.getSecurity().equals("encryption")) {
                    uploadHolder.actionIcon.setVisibility(View.VISIBLE);
                } else {
                    uploadHolder.actionIcon.setVisibility(View.GONE);
                }

                if ("attention".equals(uploadMsg.getmAttention())) {
                    uploadHolder.downloadIcon.setVisibility(View.VISIBLE);
                } else {
                    uploadHolder.downloadIcon.setVisibility(View.GONE);
                }
                // Without an attachment, name, size, thumbnail and progress state all keep the
                // values of the previous row bound to this holder.
                if (uploadMsg.getAttachment() != null) {
                    if (uploadMsg.getAttachment().getFilename() != null) {
                        uploadHolder.nameText.setText(uploadMsg.getAttachment().getFilename());
                    } else {
                        uploadHolder.nameText.setText(context.getString(R.string.cant_get_file_name));
                    }
                    // When the size is null, the same fallback string as for a missing file name
                    // is used.
                    if (uploadMsg.getAttachment().getFileSize() != null) {
                        uploadHolder.sizeText.setText(uploadMsg.getAttachment().getFileSize());
                    } else {
                        uploadHolder.sizeText.setText(context.getString(R.string.cant_get_file_name));
                    }

                    // A thumbnail is loaded only when both the thumb key and the thumb size are
                    // non-empty. Otherwise a fixed icon is chosen from the file type.
                    if (!TextUtils.isEmpty(uploadMsg.getAttachment().getThumbKey()) && !TextUtils.isEmpty(uploadMsg.getAttachment().getThumbSize())) {
                        ImageLoadTask.loadBitmap(uploadMsg, uploadHolder.avatar, getDefaultImage(R.drawable.pictures_no), false);
                    } else {
                        uploadHolder.avatar.setImageResource(FileUtils.getImageResId(uploadMsg.getAttachment().getFileType()));
                    }
                    String fileSta = uploadMsg.getAttachment().getFileStatus();
                    // The two trailing arguments are passed as null; the displayed progress state
                    // comes from the attachment's file status alone.
                    bindFileState(uploadHolder.progressBar, uploadHolder.progressText, uploadHolder.fileState, fileSta, null, null);
                }
                // File messages are not marked read on display, so the marker keeps showing until
                // the status changes elsewhere.
                if ("unread".equals(uploadMsg.getReadStatus())) {
                    uploadHolder.unreadIcon.setVisibility(View.VISIBLE);
                } else {
                    uploadHolder.unreadIcon.setVisibility(View.GONE);
                }
                // The container carries the message for listeners that open or download the file.
                uploadHolder.container.setTag(uploadMsg);
                break;

            case 21:
                // BurnMessageHolder extends BaseViewHolder, and this case binds no reply view.
                final BurnMessageHolder burnMessageHolder = (BurnMessageHolder) _holder;
                final ChatMessage chatMessage2 = (ChatMessage) item.getValue();
                User user = getSenderUser(chatMessage2);


                if (user != null && !chatMessage2.getFrom().equals(chatMessage2.getWith())) {
                    String str = resolveDisplayName(user, chatMessage2);
                    burnMessageHolder.burnText.setText(str);
                    burnMessageHolder.burnText.setVisibility(View.VISIBLE);
                } else {
                    burnMessageHolder.burnText.setVisibility(View.GONE);
                }
                if (!"group".equals(chatMessage2.getChatType())) {
                    burnMessageHolder.avatar.setVisibility(View.GONE);
                } else {
                    burnMessageHolder.avatar.setVisibility(View.VISIBLE);
                }
                bindAvatar(burnMessageHolder.avatar, user, isUnstableChat);
                burnMessageHolder.timeText.setText(DateUtils.getHM(Long.parseLong(chatMessage2.getTimestamp())));

                // Only antiShot == 1 selects the no-screenshot icon and title. Any other value, or
                // a missing attachment, selects the burn-after-read pair.
                if (chatMessage2.getAttachment() != null && chatMessage2.getAttachment().getAntiShot() == 1) {
                    burnMessageHolder.avatar2.setImageResource(R.drawable.ic_noshot_message);
                    // This is the setText(int) overload, so the resource id is resolved to its
                    // string.
                    burnMessageHolder.digestText.setText(R.string.no_shot_msg_title);
                } else {
                    burnMessageHolder.avatar2.setImageResource(R.drawable.ic_burn_message);
                    burnMessageHolder.digestText.setText(R.string.burn_after_read_msg_title);
                }

                if (chatMessage2.getSecurity().equals("encryption")) {
                    burnMessageHolder.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    burnMessageHolder.lockIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(chatMessage2.getmAttention())) {
                    burnMessageHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    burnMessageHolder.attentionIcon.setVisibility(View.GONE);
                }
                burnMessageHolder.bubbleLayout.setTag(chatMessage2);
                break;

            case 23:
                final CardViewHolder cardViewHolder = (CardViewHolder) _holder;
                final ChatMessage locationMsg = (ChatMessage) item.getValue();
                // The location layout is bound entirely by bindLocationMessage; the reply view is
                // bound afterwards.
                bindLocationMessage(locationMsg, cardViewHolder);
                bindReplyView(cardViewHolder, locationMsg);
                break;

            case 24:
                CallLogHolder callLogHolder = (CallLogHolder) _holder;
                final ChatMessage leftCallMsg = (ChatMessage) item.getValue();
                User user6 = getSenderUser(leftCallMsg);
                if (user6 != null && !leftCallMsg.getFrom().equals(leftCallMsg.getWith())) {
                    String nicknameStr = resolveDisplayName(user6, leftCallMsg);
                    callLogHolder.nickname.setText(nicknameStr);
                    callLogHolder.nickname.setVisibility(View.VISIBLE);
                } else {
                    callLogHolder.nickname.setVisibility(View.GONE);
                }

                if (!"group".equals(leftCallMsg.getChatType())) {
                    callLogHolder.callIcon.setVisibility(View.GONE);
                } else {
                    callLogHolder.callIcon.setVisibility(View.VISIBLE);
                }
                // Unlike the other cases, the avatar flag is also true when the context is a
                // ChatActivity.
                bindAvatar(callLogHolder.avatar, user6, isUnstableChat || ChatActivity.class.isInstance(context));
                callLogHolder.durationText.setText(DateUtils.getHM(Long.parseLong(leftCallMsg.getTimestamp())));
                if (leftCallMsg.getCallLog() != null) {
                    CallLog callLog = leftCallMsg.getCallLog();
                    // A call counts as connected only when the duration is greater than zero and
                    // it went through. A zero duration on a connected call still shows the
                    // missed-call icon and text.
                    if (callLog.getDuration() > 0 && callLog.isGoThrough()) {
                        callLogHolder.callIcon.setImageResource(R.drawable.incoming_call);
                        callLogHolder.callText.setText(context.getString(R.string.call_duration) + DateUtils.getCallDur(callLog.getDuration()));
                    } else {
                        callLogHolder.callIcon.setImageResource(R.drawable.missed_call);
                        callLogHolder.callText.setText(context.getString(R.string.in_call_not_get));
                    }
                } else {
                    // Without a call log, the message type alone chooses the text, and the icon is
                    // incoming_call in both branches.
                    if ("call".equals(leftCallMsg.getType())) {
                        callLogHolder.callIcon.setImageResource(R.drawable.incoming_call);
                        callLogHolder.callText.setText("对方来电");
                    } else {

                        callLogHolder.callIcon.setImageResource(R.drawable.incoming_call);
                        callLogHolder.callText.setText(R.string.unkown_excp);
                    }
                }
                if ("encryption".equals(leftCallMsg.getSecurity())) {
                    callLogHolder.bubbleIcon.setVisibility(View.VISIBLE);
                } else {
                    callLogHolder.bubbleIcon.setVisibility(View.GONE);
                }
                // The call view carries the message so that a listener can act on the call entry.
                callLogHolder.callView.setTag(leftCallMsg);
                break;

            case 25:
                ArticleViewHolder articleViewHolder = (ArticleViewHolder) _holder;
                final ChatMessage imageMsg = (ChatMessage) item.getValue();
                // The body is bound by bindImageMessage. Avatar visibility is then set here, after
                // the reply view has been bound.
                bindImageMessage(imageMsg, articleViewHolder);
                bindReplyView(articleViewHolder, imageMsg);
                if (!"group".equals(imageMsg.getChatType())) {
                    articleViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    articleViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                articleViewHolder.articleView.setTag(imageMsg);
                break;

            case 26:
                FileHolder fileHolder = (FileHolder) _holder;
                final ChatMessage leftFileMsg = (ChatMessage) item.getValue();
                // The body is bound by bindVoiceMessage; this case sets no avatar visibility of
                // its own.
                bindVoiceMessage(leftFileMsg, fileHolder);
                bindReplyView(fileHolder, leftFileMsg);
                break;

            case 27: {

                FileMessageHolder userFileMessageHolder = (FileMessageHolder) _holder;
                final ChatMessage chatMessage7 = (ChatMessage) item.getValue();
                // All views of this row come from bindFileMessage and bindReplyView.
                bindFileMessage(chatMessage7, userFileMessageHolder);
                bindReplyView(userFileMessageHolder, chatMessage7);

            }
            break;

            case 28:
                CardMessageHolder cardMessageHolder = (CardMessageHolder) _holder;
                final ChatMessage cardMessage = (ChatMessage) item.getValue();
                // All views of this row come from bindCardMessage and bindReplyView.
                bindCardMessage(cardMessage, cardMessageHolder);
                bindReplyView(cardMessageHolder, cardMessage);

                break;

            case 29:
                AppArticleViewHolder appViewHolder = (AppArticleViewHolder) _holder;
                final ChatMessage appUserMsg = (ChatMessage) item.getValue();
                // The body is bound by bindUserAppMessage; avatar visibility depends only on the
                // chat type.
                bindUserAppMessage(appUserMsg, appViewHolder);
                bindReplyView(appViewHolder, appUserMsg);
                if (!"group".equals(appUserMsg.getChatType())) {
                    appViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    appViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                appViewHolder.articleView.setTag(appUserMsg);
                break;

            case 32:
                ForwardHolder attachSentHolder = (ForwardHolder) _holder;
                final ChatMessage attachSentMsg = ((ChatMessage) item.getValue());
                // Logs the message only when the bound row is the last one in the list.
                if (i == getItemCount() - 1) {
                    Logger.i("MessageListAdapter", "last message:" + attachSentMsg);
                }

                if (!"group".equals(attachSentMsg.getChatType())) {
                    attachSentHolder.avatar.setVisibility(View.GONE);
                    // Same width caps as case 16: 250dp for the text and 230dp for the reply box,
                    // on screens at least 720 wide, in non-group chats.
                    if (screenWidth >= 720) {
                        attachSentHolder.contentText.setMaxWidth(ConvertUtils.dip2px(250));
                        ((RelativeLayout.LayoutParams) attachSentHolder.replyView.getLayoutParams()).width = ConvertUtils.dip2px(230);
                    }
                } else {
                    attachSentHolder.avatar.setVisibility(View.VISIBLE);
                }
                // Sent rows bind the reply view through bindReplyViewWithContacts, while received
                // rows use bindReplyView.
                bindReplyViewWithContacts(attachSentHolder, attachSentMsg);
                // The send status picks the layout. "error" stops the sending animation and shows
                // the failed icon; "inprogress" shows and runs the animation; every other status
                // shows receipt text. The readIcon drawable must be an AnimationDrawable in all
                // three branches.
                if ("error".equals(attachSentMsg.getStatus())) {
                    ((AnimationDrawable) attachSentHolder.readIcon.getDrawable()).stop();
                    attachSentHolder.readIcon.setVisibility(View.GONE);
                    attachSentHolder.sentFailedIcon.setVisibility(View.VISIBLE);
                    attachSentHolder.nickname.setVisibility(View.GONE);
                } else if ("inprogress".equals(attachSentMsg.getStatus())) {
                    attachSentHolder.sentFailedIcon.setVisibility(View.GONE);
                    attachSentHolder.readIcon.setVisibility(View.VISIBLE);
                    attachSentHolder.nickname.setVisibility(View.GONE);
                    AnimationDrawable drawable = (AnimationDrawable) attachSentHolder.readIcon.getDrawable();
                    // start() is called only when the animation is not already running.
                    if (!drawable.isRunning()) {
                        drawable.start();
                    }
                } else {
                    ((AnimationDrawable) attachSentHolder.readIcon.getDrawable()).stop();
                    attachSentHolder.sentFailedIcon.setVisibility(View.GONE);
                    attachSentHolder.readIcon.setVisibility(View.GONE);
                    // Receipts show only when the privacy switch is on. Single-style chats, as
                    // decided by isSpecialChatType, use the peer receipt wording; group chats use
                    // the group wording; any other case hides the line. This check uses the
                    // adapter's chatType field, not the message's own chat type.
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isSpecialChatType(chatType)) {
                        attachSentHolder.nickname.setVisibility(View.VISIBLE);
                        // An "on_destroy" status wins over every read status except
                        // "remote_destory_status", which falls through to the read-status checks
                        // below.
                        if ("on_destroy".equals(attachSentMsg.getStatus()) && !"remote_destory_status".equals(attachSentMsg.getReadStatus())) {
                            attachSentHolder.nickname.setText(context.getString(R.string.on_remote_destroy));
                        } else {
                            if (attachSentMsg.getReadStatus().equals("peer_received")) {
                                // A "peer_received" receipt is not written for a privacy message
                                // in an unstable chat; the line then keeps the text of the
                                // previous row bound to this holder.
                                if (!"unstable".equals(attachSentMsg.getChatType()) || !attachSentMsg.ispPrivacy()) {
                                    attachSentHolder.nickname.setText(context.getString(R.string.recv_receipts));
                                }
                            } else if (attachSentMsg.getReadStatus().equals("peer_read")) {
                                attachSentHolder.nickname.setText(context.getString(R.string.read_receipts));
                            } else if (attachSentMsg.getReadStatus().equals("peer_destroyed")) {
                                attachSentHolder.nickname.setText(context.getString(R.string.destroy_receipts));
                            } else if (attachSentMsg.getReadStatus().equals("remote_destory_status")) {
                                attachSentHolder.nickname.setText(context.getString(R.string.remote_destroy_status));
                            } else {
                                attachSentHolder.nickname.setText(context.getString(R.string.sent_receipts));

                            }
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        attachSentHolder.nickname.setVisibility(View.VISIBLE);
                        // In group chats, "on_destroy" switches to the destroy wordings; an
                        // unknown read status there shows all_undestroy.
                        if (attachSentMsg.getStatus().equals("on_destroy")) {
                            if (attachSentMsg.getReadStatus().equals("someone_remote_destroyed")) {
                                attachSentHolder.nickname.setText(context.getString(R.string.someone_destroy));
                            } else if (attachSentMsg.getReadStatus().equals("all_remote_destroyed")) {
                                attachSentHolder.nickname.setText(context.getString(R.string.all_destroy));
                            } else {
                                attachSentHolder.nickname.setText(context.getString(R.string.all_undestroy));
                            }
                        } else {
                            if ("read".equals(attachSentMsg.getReadStatus())) {
                                attachSentHolder.nickname.setText(context.getString(R.string.all_unread));
                            } else if ("someone_read".equals(attachSentMsg.getReadStatus())) {
                                attachSentHolder.nickname.setText(context.getString(R.string.someone_read));
                            } else if ("all_read".equals(attachSentMsg.getReadStatus())) {
                                attachSentHolder.nickname.setText(context.getString(R.string.all_read));
                            } else {
                                attachSentHolder.nickname.setText(context.getString(R.string.someone_read));
                            }
                        }
                        // The receipt line carries the message only in group chats, so that a
                        // listener can open per-member details.
                        attachSentHolder.nickname.setTag(attachSentMsg);
                    } else {
                        attachSentHolder.nickname.setVisibility(View.GONE);
                    }
                }

                if ("encryption".equals(attachSentMsg.getSecurity())) {
                    attachSentHolder.errorIcon.setVisibility(View.VISIBLE);
                } else {
                    attachSentHolder.errorIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(attachSentMsg.getmAttention())) {
                    attachSentHolder.attenImage.setVisibility(View.VISIBLE);
                } else {
                    attachSentHolder.attenImage.setVisibility(View.GONE);
                }

                SpannableString ss2;
                if (attachSentMsg.getContent() != null) {
                    // Unlike case 16, widths of 1080 and above all use size 80.
                    if (screenWidth >= 1080) {
                        ss2 = FaceConversionUtil.getExpressionString(context, attachSentMsg.getContent(), 80);
                    } else {
                        ss2 = FaceConversionUtil.getExpressionString(context, attachSentMsg.getContent(), 60);
                    }
                    applyTopicSpans(ss2, attachSentHolder.contentText, attachSentMsg);
                    attachSentHolder.contentText.setText(ss2);
                } else {
                    attachSentHolder.contentText.setText("");
                    ss2 = null;
                }

                bindAvatar(attachSentHolder.avatar, UserManager.getInstance().getUserMe(), isUnstableChat);

                // The threshold here is 8 characters, against 10 in case 16. For example, a
                // 9-character message takes the sendText layout here, but would take the short
                // layout on the received side.
                if (ss2 != null && ss2.length() > 8) {
                    attachSentHolder.timeText.setVisibility(View.GONE);
                    // The encryption marker set above is reset here. In the long-text layout the
                    // marker shows through emojiIcon instead.
                    attachSentHolder.errorIcon.setVisibility(View.GONE);
                    if ("encryption".equals(attachSentMsg.getSecurity())) {
                        attachSentHolder.emojiIcon.setVisibility(View.VISIBLE);
                    } else {
                        attachSentHolder.emojiIcon.setVisibility(View.GONE);
                    }
                    attachSentHolder.sendText.setVisibility(View.VISIBLE);
                    attachSentHolder.sendText.setText(DateUtils.getHM(Long.parseLong(attachSentMsg.getTimestamp())));
                } else {
                    attachSentHolder.sendText.setVisibility(View.GONE);
                    attachSentHolder.timeText.setVisibility(View.VISIBLE);
                    if ("encryption".equals(attachSentMsg.getSecurity())) {
                        attachSentHolder.errorIcon.setVisibility(View.VISIBLE);
                    } else {
                        attachSentHolder.errorIcon.setVisibility(View.GONE);
                    }
                    attachSentHolder.emojiIcon.setVisibility(View.GONE);
                    attachSentHolder.timeText.setText(DateUtils.getHM(Long.parseLong(attachSentMsg.getTimestamp())));
                }

                Linkify.addLinks(attachSentHolder.contentText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
                Linkify.addLinks(attachSentHolder.contentText, ScreenUtils.getPattern(), "tel:");
                // Link color is forced to blue only on sent text rows.
                attachSentHolder.contentText.setLinkTextColor(Color.BLUE);
                attachSentHolder.bubbleLayout.setTag(attachSentMsg);
                attachSentHolder.contentText.setTag(attachSentMsg);
                // The failed icon carries the message so that a listener can resend it.
                attachSentHolder.sentFailedIcon.setTag(attachSentMsg);
                break;

            case 33:
                AttachmentHolder attachmentHolder = (AttachmentHolder) _holder;
                final ChatMessage attachMsg = (ChatMessage) item.getValue();
                // Same three-way status split as case 32, using sendingProgressIcon and
                // receiptsText. Note the direct getStatus().equals on the next branch: the status
                // must be non-null when it is not "error".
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
                // Sent images get the green bubble background only while a reply is shown;
                // resource 0 removes the background.
                if (attachmentHolder.replyView.getVisibility() == View.VISIBLE) {
                    attachmentHolder.layoutImageBg.setBackgroundResource(R.drawable.message_right_green_bg);
                } else {
                    attachmentHolder.layoutImageBg.setBackgroundResource(0);
                }
                bindAvatar(attachmentHolder.icon, UserManager.getInstance().getUserMe(), isUnstableChat);
                attachmentHolder.timeText.setText(DateUtils.getHM(Long.parseLong(attachMsg.getTimestamp())));
                // The thumbnail is loaded with the same placeholder as received images.
                ImageLoadTask.loadBitmap(attachMsg, attachmentHolder.imageThumb, getDefaultImage(R.drawable.pictures_no), false);
                if (!"group".equals(attachMsg.getChatType())) {
                    attachmentHolder.icon.setVisibility(View.GONE);
                } else {
                    attachmentHolder.icon.setVisibility(View.VISIBLE);
                }
                attachmentHolder.imageThumb.setTag(attachMsg);
                // Both the image and the failed icon carry the message.
                attachmentHolder.sentFailedIcon.setTag(attachMsg);

                break;

            case 34:
                RightAudioHolder rightAudioHolder = (RightAudioHolder) _holder;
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
                        // Same receipt rules as case 32, written as a flat else-if chain.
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
                // The audio download is requested after the status handling, on every bind,
                // whatever the status is.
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
                // The attachment must be non-null for sent audio.
                rightAudioHolder.durationText.setText(DateUtils.getAudioDur(rightAudioMsg.getAttachment().getAudioLength()));
                // Index 2 is the right compound drawable. Sent audio animates the right-hand icon,
                // while received audio animates the left-hand one.
                Drawable audioDrawable = rightAudioHolder.durationText.getCompoundDrawables()[2];
                // Same play rule as case 18: only the row matching clickAudioMessageId animates,
                // and every other row is reset to frame 0.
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
                rightAudioHolder.bubbleLayout.setTag(rightAudioMsg);
                rightAudioHolder.sentFailedIcon.setTag(rightAudioMsg);
                break;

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
                    // The progress percentage comes from the list item rather than the message.
                    // For example, a progress of 42 shows "42%".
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
                    // Once sending has ended, the progress text is hidden along with the
                    // animation.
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
                // Sent videos get the green bubble background only while a reply is shown.
                if (rightVideoHolder.replyView.getVisibility() == View.VISIBLE) {
                    rightVideoHolder.layoutVideoBg.setBackgroundResource(R.drawable.message_right_green_bg);
                } else {
                    rightVideoHolder.layoutVideoBg.setBackgroundResource(0);
                }
                bindAvatar(rightVideoHolder.icon, UserManager.getInstance().getUserMe(), isUnstableChat);
                rightVideoHolder.timeText.setText(DateUtils.getHM(Long.parseLong(rightVideoMsg.getTimestamp())));
                ImageLoadTask.loadBitmap(rightVideoMsg, rightVideoHolder.videoThumb, getDefaultImage(R.drawable.pictures_no), false);
                if (!"group".equals(rightVideoMsg.getChatType())) {
                    rightVideoHolder.icon.setVisibility(View.GONE);
                } else {
                    rightVideoHolder.icon.setVisibility(View.VISIBLE);
                }
                rightVideoHolder.videoThumb.setTag(rightVideoMsg);
                rightVideoHolder.sentFailedIcon.setTag(rightVideoMsg);
                break;

            case 36:
                FileStateVoteHolder fileStateVoteHolder = (FileStateVoteHolder) _holder;
                final ChatMessage voteFileMsg = (ChatMessage) item.getValue();
                // In this holder, avatar holds the sending animation, securityIcon the failed
                // marker, and fileNameText the receipt line. The status split is the same as in
                // case 32.
                if ("error".equals(voteFileMsg.getStatus())) {
                    ((AnimationDrawable) fileStateVoteHolder.avatar.getDrawable()).stop();
                    fileStateVoteHolder.avatar.setVisibility(View.GONE);
                    fileStateVoteHolder.securityIcon.setVisibility(View.VISIBLE);
                    fileStateVoteHolder.fileNameText.setVisibility(View.GONE);
                } else if ("inprogress".equals(voteFileMsg.getStatus())) {
                    fileStateVoteHolder.securityIcon.setVisibility(View.GONE);
                    fileStateVoteHolder.avatar.setVisibility(View.VISIBLE);
                    fileStateVoteHolder.fileNameText.setVisibility(View.GONE);
                    AnimationDrawable drawable = (AnimationDrawable) fileStateVoteHolder.avatar.getDrawable();
                    if (!drawable.isRunning()) {
                        drawable.start();
                    }
                } else {
                    ((AnimationDrawable) fileStateVoteHolder.avatar.getDrawable()).stop();
                    fileStateVoteHolder.securityIcon.setVisibility(View.GONE);
                    fileStateVoteHolder.avatar.setVisibility(View.GONE);
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isSpecialChatType(chatType)) {
                        fileStateVoteHolder.fileNameText.setVisibility(View.VISIBLE);
                        // An "on_destroy" status shows remote_destroy_status when the read status
                        // is already "remote_destory_status", and on_remote_destroy otherwise.
                        if ("on_destroy".equals(voteFileMsg.getStatus())) {
                            if (!"remote_destory_status".equals(voteFileMsg.getReadStatus())) {
                                fileStateVoteHolder.fileNameText.setText(context.getString(R.string.on_remote_destroy));
                            } else {
                                fileStateVoteHolder.fileNameText.setText(context.getResources().getString(R.string.remote_destroy_status));
                            }
                        } else {
                            if ("peer_received".equals(voteFileMsg.getReadStatus())) {
                                if (!"unstable".equals(voteFileMsg.getChatType()) || !voteFileMsg.ispPrivacy()) {
                                    fileStateVoteHolder.fileNameText.setText(context.getString(R.string.recv_receipts));
                                }
                            } else if (voteFileMsg.getReadStatus().equals("peer_read")) {
                                fileStateVoteHolder.fileNameText.setText(context.getResources().getString(R.string.read_receipts));
                            } else if (voteFileMsg.getReadStatus().equals("peer_destroyed")) {
                                fileStateVoteHolder.fileNameText.setText(context.getResources().getString(R.string.destroy_receipts));
                            } else if (voteFileMsg.getReadStatus().equals("remote_destory_status")) {
                                fileStateVoteHolder.fileNameText.setText(context.getResources().getString(R.string.remote_destroy_status));
                            } else {
                                fileStateVoteHolder.fileNameText.setText(context.getResources().getString(R.string.sent_receipts));
                            }
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        fileStateVoteHolder.fileNameText.setVisibility(View.VISIBLE);
                        if (voteFileMsg.getStatus().equals("on_destroy")) {
                            if (voteFileMsg.getReadStatus().equals("someone_remote_destroyed")) {
                                fileStateVoteHolder.fileNameText.setText(context.getString(R.string.someone_destroy));
                            } else if (voteFileMsg.getReadStatus().equals("all_remote_destroyed")) {
                                fileStateVoteHolder.fileNameText.setText(context.getString(R.string.all_destroy));
                            } else {
                                fileStateVoteHolder.fileNameText.setText(context.getString(R.string.all_undestroy));
                            }
                        } else {
                            if (voteFileMsg.getReadStatus().equals("read")) {
                                fileStateVoteHolder.fileNameText.setText(context.getString(R.string.all_unread));
                            } else if (voteFileMsg.getReadStatus().equals("someone_read")) {
                                fileStateVoteHolder.fileNameText.setText(context.getString(R.string.someone_read));
                            } else if (voteFileMsg.getReadStatus().equals("all_read")) {
                                fileStateVoteHolder.fileNameText.setText(context.getString(R.string.all_read));
                            } else {
                                fileStateVoteHolder.fileNameText.setText(context.getString(R.string.someone_read));
                            }
                        }
                        fileStateVoteHolder.fileNameText.setTag(voteFileMsg);
                    } else {
                        fileStateVoteHolder.fileNameText.setVisibility(View.GONE);
                    }
                }
                // The encryption marker here is securityIcon2, because securityIcon is used for
                // the failed state above.
                if (voteFileMsg.getSecurity().equals("encryption")) {
                    fileStateVoteHolder.securityIcon2.setVisibility(View.VISIBLE);
                } else {
                    fileStateVoteHolder.securityIcon2.setVisibility(View.GONE);
                }

                if ("attention".equals(voteFileMsg.getmAttention())) {
                    fileStateVoteHolder.attenImage.setVisibility(View.VISIBLE);
                } else {
                    fileStateVoteHolder.attenImage.setVisibility(View.GONE);
                }

                if (voteFileMsg.getAttachment() != null) {
                    if (voteFileMsg.getAttachment().getFilename() != null) {
                        String filname = voteFileMsg.getAttachment().getFilename();
                        fileStateVoteHolder.fileNameText2.setText(filname);
                    } else {
                        fileStateVoteHolder.fileNameText2.setText(context.getString(R.string.cant_get_file_name));
                    }
                    // When the size is null, the text is cleared rather than replaced with a
                    // fallback string, unlike case 20.
                    if (voteFileMsg.getAttachment().getFileSize() != null) {
                        fileStateVoteHolder.fileSizeText.setText(voteFileMsg.getAttachment().getFileSize());

                    } else {
                        fileStateVoteHolder.fileSizeText.setText("");
                    }

                    // A thumbnail is loaded when the thumb URI is non-empty or the file is an
                    // image. This is a different test from the one in case 20.
                    if (!TextUtils.isEmpty(voteFileMsg.getAttachment().getThumbUri()) || voteFileMsg.isImageFile()) {
                        ImageLoadTask.loadBitmap(voteFileMsg, fileStateVoteHolder.fileIcon, getDefaultImage(R.drawable.pictures_no), false);
                    } else {
                        fileStateVoteHolder.fileIcon.setImageResource(FileUtils.getImageResId(voteFileMsg.getAttachment().getFileType()));
                    }

                }
                bindReplyViewWithContacts(fileStateVoteHolder, voteFileMsg);
                bindAvatar(fileStateVoteHolder.fileLayout, UserManager.getInstance().getUserMe(), isUnstableChat);
                // getAttachment() is dereferenced here without the null check used just above, so
                // sent files must carry an attachment.
                String voteFileStatus = voteFileMsg.getAttachment().getFileStatus();
                bindFileState(fileStateVoteHolder.progressBar, fileStateVoteHolder.progressText, fileStateVoteHolder.fileState, voteFileStatus, null, null);
                if (!"group".equals(voteFileMsg.getChatType())) {
                    fileStateVoteHolder.fileLayout.setVisibility(View.GONE);
                } else {
                    fileStateVoteHolder.fileLayout.setVisibility(View.VISIBLE);
                }
                // In this holder the time goes into nicknameText.
                fileStateVoteHolder.nicknameText.setText(DateUtils.getHM(Long.parseLong(voteFileMsg.getTimestamp())));
                fileStateVoteHolder.cardView.setTag(voteFileMsg);
                // securityIcon carries the message because it is the failed marker in this holder.
                fileStateVoteHolder.securityIcon.setTag(voteFileMsg);
                break;

            case 37:
                RightBurnHolder rightBurnHolder = (RightBurnHolder) _holder;
                final ChatMessage burnMsgRight = ((ChatMessage) item.getValue());
                // The antiShot choice between the no-screenshot and burn icons is repeated in each
                // status branch. In the final branch it is set for single-style chats, and for
                // group chats only when the status is not "on_destroy".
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
                    // The download is requested only once the message has left the error and
                    // in-progress states.
                    DownloadAudioTask.downloadAudio(context, (ChatMessage) item.getValue());
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isSpecialChatType(chatType)) {
                        rightBurnHolder.receiptsText.setVisibility(View.VISIBLE);
                        // Burn rows have no "on_destroy" precedence and no unstable-privacy
                        // exception on the single-chat side.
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
                            // Group burn rows use the burn wordings instead of the read wordings,
                            // and unknown statuses fall back to someone_burn.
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
                // The security and attention icons are set through initSecurityUI rather than
                // inline.
                initSecurityUI(burnMsgRight, rightBurnHolder.securityIcon, rightBurnHolder.attenImage);
                bindAvatar(rightBurnHolder.icon, UserManager.getInstance().getUserMe(), isUnstableChat);
                if (!"group".equals(burnMsgRight.getChatType())) {
                    rightBurnHolder.icon.setVisibility(View.GONE);
                } else {
                    rightBurnHolder.icon.setVisibility(View.VISIBLE);
                }
                rightBurnHolder.timeText.setText(DateUtils.getHM(Long.parseLong(burnMsgRight.getTimestamp())));
                rightBurnHolder.burnLayout.setTag(burnMsgRight);
                rightBurnHolder.sentFailedIcon.setTag(burnMsgRight);
                break;

            case 39:
                final GroupFileMessageHolder groupFileMessageHolder = (GroupFileMessageHolder) _holder;
                final ChatMessage chatMessage = (ChatMessage) item.getValue();
                // The body of the group file message is bound by bindGroupFileMessage with the
                // current user.
                bindGroupFileMessage(chatMessage, groupFileMessageHolder, UserManager.getInstance().getUserMe());
                bindReplyViewWithContacts(groupFileMessageHolder, chatMessage);
                if (!"group".equals(chatMessage.getChatType())) {
                    groupFileMessageHolder.avatar.setVisibility(View.GONE);
                } else {
                    groupFileMessageHolder.avatar.setVisibility(View.VISIBLE);
                }
                break;

            case 40:
                LeftAudioHolder leftAudioHolder = (LeftAudioHolder) _holder;
                final ChatMessage rightCallMsg = (ChatMessage) item.getValue();
                // Outgoing call rows always show the current user's avatar.
                bindAvatar(leftAudioHolder.avatar, UserManager.getInstance().getUserMe(), isUnstableChat);
                // With a call log, a duration greater than zero on a connected call shows the
                // duration. Any other outcome shows void_cancle. The icon is outgoing_call in both
                // cases.
                if (rightCallMsg != null && rightCallMsg.getCallLog() != null) {
                    CallLog callLog = rightCallMsg.getCallLog();
                    leftAudioHolder.callIcon2.setImageResource(R.drawable.outgoing_call);
                    if (callLog.getDuration() > 0 && callLog.isGoThrough()) {
                        leftAudioHolder.callText.setText(context.getString(R.string.call_duration) + DateUtils.getCallDur(callLog.getDuration()));
                    } else {
                        leftAudioHolder.callText.setText(context.getString(R.string.void_cancle));
                    }
                } else {
                    leftAudioHolder.callIcon2.setImageResource(R.drawable.outgoing_call);
                    // Without a call log, the fixed call_opposite string is shown through the
                    // setText(int) overload.
                    leftAudioHolder.callText.setText(R.string.call_opposite);
                }
                if ("encryption".equals(rightCallMsg.getSecurity())) {
                    leftAudioHolder.callIcon.setVisibility(View.VISIBLE);
                } else {
                    leftAudioHolder.callIcon.setVisibility(View.GONE);
                }
                leftAudioHolder.durationText.setText(DateUtils.getHM(Long.parseLong(rightCallMsg.getTimestamp())));
                if (!"group".equals(rightCallMsg.getChatType())) {
                    leftAudioHolder.avatar.setVisibility(View.GONE);
                } else {
                    leftAudioHolder.avatar.setVisibility(View.VISIBLE);
                }
                leftAudioHolder.audioLayout.setTag(rightCallMsg);
                break;

            case 41:
                final ArticleHolder articleHolder = (ArticleHolder) _holder;
                ChatMessage chatMessage4 = (ChatMessage) item.getValue();

                // The body is bound by bindGroupTextMessage with the current user before the reply
                // view is bound.
                bindGroupTextMessage(chatMessage4, articleHolder, UserManager.getInstance().getUserMe());
                bindReplyViewWithContacts(articleHolder, chatMessage4);
                if (!"group".equals(chatMessage4.getChatType())) {
                    articleHolder.avatarView.setVisibility(View.GONE);
                } else {
                    articleHolder.avatarView.setVisibility(View.VISIBLE);
                }
                // The root view carries the message for row-level listeners.
                articleHolder.rootView.setTag(chatMessage4);
                break;

            case 42:
                SentCardHolder sentCardHolder = (SentCardHolder) _holder;
                final ChatMessage sentCardMsg = (ChatMessage) item.getValue();
                // The body of the sent card is bound by bindSentCard; this case sets no tag of its
                // own.
                bindSentCard(sentCardMsg, sentCardHolder, UserManager.getInstance().getUserMe());
                bindReplyViewWithContacts(sentCardHolder, sentCardMsg);
                if (!"group".equals(sentCardMsg.getChatType())) {
                    sentCardHolder.avatar.setVisibility(View.GONE);
                } else {
                    sentCardHolder.avatar.setVisibility(View.VISIBLE);
                }
                break;

            case 43:
                SentVoteHolder sentVoteHolder = (SentVoteHolder) _holder;
                final ChatMessage sentVoteMsg = (ChatMessage) item.getValue();
                // The body of the sent vote is bound by bindSentVote; this case sets no tag of its
                // own.
                bindSentVote(sentVoteMsg, sentVoteHolder, UserManager.getInstance().getUserMe());
                bindReplyViewWithContacts(sentVoteHolder, sentVoteMsg);
                if (!"group".equals(sentVoteMsg.getChatType())) {
                    sentVoteHolder.avatar.setVisibility(View.GONE);
                } else {
                    sentVoteHolder.avatar.setVisibility(View.VISIBLE);
                }
                break;

            case 44:
                SentWebPageHolder sentWebPageHolder = (SentWebPageHolder) _holder;
                final ChatMessage sentWebPageMsg = (ChatMessage) item.getValue();
                // The body of the sent web page is bound by bindSentWebPage; this case sets no tag
                // of its own.
                bindSentWebPage(sentWebPageMsg, sentWebPageHolder, UserManager.getInstance().getUserMe());
                bindReplyViewWithContacts(sentWebPageHolder, sentWebPageMsg);
                if (!"group".equals(sentWebPageMsg.getChatType())) {
                    sentWebPageHolder.avatar.setVisibility(View.GONE);
                } else {
                    sentWebPageHolder.avatar.setVisibility(View.VISIBLE);
                }
                break;

            case 45:
                SingleArticleHolder userHolder2 = (SingleArticleHolder) _holder;
                final ChatMessage userMessage = (ChatMessage) item.getValue();
                // The body is bound by bindUserMessage, and the container carries the message
                // afterwards.
                bindUserMessage(userMessage, userHolder2, UserManager.getInstance().getUserMe());
                bindReplyViewWithContacts(userHolder2, userMessage);
                if (!"group".equals(userMessage.getChatType())) {
                    userHolder2.avatar.setVisibility(View.GONE);
                } else {
                    userHolder2.avatar.setVisibility(View.VISIBLE);
                }
                userHolder2.container.setTag(userMessage);
                break;

            // Unknown view types bind nothing; their holders keep the views from creation or from
            // a previous bind.
            default:
                break;
        }
    }

}
