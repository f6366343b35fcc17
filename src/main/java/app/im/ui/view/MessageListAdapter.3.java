package app.im.ui.view;

import app.im.R;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.ProgressItem;
import app.im.module.Topic;
import app.im.module.User;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.ImageLoadTask;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.FaceConversionUtil;
import app.utils.Logger;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import java.util.List;

/**
 * Adapter for the chat message list; each bind method fills one holder type from a ChatMessage and
 * tags its views with that message.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.BaseViewHolder> {

    /**
     * When this is non-null, topic text is still coloured but gets no clickable span.
     */
    private Topic config;

    /**
     * Supplies the Context used to resolve the topic colour and is passed to TopicClickableSpan.
     */
    private IBaseActivity chatActivity;
    private Context context;
    private LayoutInflater inflater;

    /**
     * 消息数据
     */
    private List<ProgressItem> messages;
    /**
     * Must be set before a group-chat reply is bound: bindReplyView and bindReplyViewWithContacts
     * dereference it without a null check when the chat type is "group".
     */
    private Group group;

    /**
     * 消息条目长按回调接口
     */
    private View.OnLongClickListener fileLongClickListener = null;


    /**
     * A null message list counts as empty, so the RecyclerView shows nothing instead of failing.
     */
    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    /**
     * The id is the adapter position, so it names a slot in the list, not a particular message;
     * after an insert or removal the same message gets a different id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewState {
        boolean selected;
    }

    /**
     * True only for "channel", "single" and "unstable"; any other value, including null, gives
     * false.
     */
    private boolean isSpecialChatType(String chatType) {
        return ("channel".equals(chatType) || "single".equals(chatType) || "unstable".equals(chatType));
    }

    /**
     * Colours a leading topic in the message text and, when config is null, makes it clickable.
     * Channel and unstable chats are skipped, as are single chats whose peer passes
     * AKeyChatUtils.isAKeyAssistant.
     */
    private void applyTopicSpans(SpannableString span, TextView column, ChatMessage cm) {
        String type = cm.getChatType();
        if (!"channel".equals(type) && !"unstable".equals(type)) {
            if (!"single".equals(type) || !AKeyChatUtils.isAKeyAssistant(cm.getWith())) {

                // The spans below cover 0 to topicText.length(), so the topic is assumed to sit at
                // the very start of the content. With topic "abc" the span covers characters 0 to
                // 3.
                String topicText = Topic.findTopic(cm.getContent());
                if (topicText != null) {
                    // A topic string that MessageManager does not know for this peer leaves the
                    // text unstyled.
                    Topic topic = MessageManager.getInstance().getTopic(topicText, cm.getWith());
                    if (topic != null) {
                        if(config == null) {
                            span.setSpan(new TopicClickableSpan(topic, chatActivity, cm.getChatType()), 0, topicText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        int textColor;
                        // Resources.getColor(int, Theme) exists only from API 23; older devices
                        // need the one-argument form.
                        if (Build.VERSION.SDK_INT >= 23 ) {
                            textColor = chatActivity.getContext ().getResources ().getColor (R.color.topic_color, null);
                        } else {
                            textColor = chatActivity.getContext ().getResources ().getColor (R.color.topic_color);
                        }
                        span.setSpan(new ForegroundColorSpan(textColor),
                                0, topicText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Without LinkMovementMethod a ClickableSpan in a TextView does not
                        // receive taps. The method is set even when config is non-null and no
                        // clickable span was added.
                        column.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            }
        }
    }




    /**
     * The constructor records only viewType; key and position keep their defaults until something
     * else assigns them.
     */
    public abstract static class BaseViewHolder extends RecyclerView.ViewHolder  {

        public String key;
        int position;
        int viewType;


        public BaseViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
        }
    }

    /**
     * The reply fields are not assigned by the constructor. They must be set before bindReplyView
     * or bindReplyViewWithContacts runs, since both use them without null checks.
     */
    class ItemViewHolder extends BaseViewHolder {

        protected View replyView;
        protected TextView replySender;
        protected ExpandableTextView replyText;
        protected ImageView replyImage;
        protected View replyImageContainer;

        public ItemViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class AppArticleViewHolder extends ItemViewHolder {

        private View articleView;
        private ImageView avatar;
        private ImageView avatar2;
        private TextView bubbleView;
        private TextView nickname;
        private TextView timeText;
        private TextView fileSizeText;
        private ImageView attentionIcon;
        private ImageView articleImage;
        private TextView appName;
        private ImageView appLogo;

        public AppArticleViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ArticleHolder extends ItemViewHolder {

        private View rootView;
        private ImageView avatarView;
        private TextView nameText;
        private ImageView bubbleIcon;
        private ImageView thumbIcon;
        private TextView linkText;
        private TextView sourceText;
        private TextView timeText;
        private ImageView statusIcon;
        private ImageView unreadIcon;
        private TextView titleText;
        private TextView descText;
        private ImageView lockIcon;

        public ArticleHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class GroupFileMessageHolder extends ItemViewHolder {

        private View rootView;
        private ImageView avatar;
        private TextView nickname;
        private ImageView bubbleIcon;
        private ImageView avatar2;
        private TextView timeText;
        private ImageView attentionIcon;
        private TextView fileName;
        private TextView statusText;
        private TextView fileSize;
        private ImageView securityIcon;

        public GroupFileMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class GroupImageMessageHolder extends ItemViewHolder {

        private View rootView;
        private ImageView avatar;
        private TextView nickname;
        private ImageView bubbleIcon;
        private ImageView avatar2;
        private TextView timeText;
        private ImageView attentionIcon;
        private TextView reviewTitle;
        private TextView reviewStatus;
        private TextView reviewContent;
        private ImageView securityIcon;

        public GroupImageMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ArticleHolder3 extends ItemViewHolder {

        private View articleLayout;
        private ImageView avatar;
        private TextView nickName;
        private ImageView cardIcon;
        private ImageView avatar2;
        private TextView timeText;
        private ImageView attentionIcon;
        private ImageView articleImage;
        private TextView abstractText;
        private TextView fileStateText;
        private ImageView playIcon;

        public ArticleHolder3(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ArticleVoteHolder extends ItemViewHolder {

        private View cardView;

        private ImageView icon;
        private TextView nickName;
        private ImageView sendingIcon;
        private ImageView statusIcon;
        private TextView cardTypeText;
        private ImageView avatarImage;
        private TextView nickNameText;
        private ImageView attenImage;
        private ImageView securityIcon;
        private TextView akeyIdText;
        private TextView timeText;

        public ArticleVoteHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class CardViewHolder extends ItemViewHolder {

        private View cardView;
        private ImageView bubbleIcon;
        private TextView timeText;
        private ImageView avatar;
        private ImageView avatarImage;
        private TextView nickname;
        private TextView cardType;
        private TextView digestText;
        private ImageView attentionIcon;
        private TextView akeyId;

        public CardViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class FileHolder extends ItemViewHolder {

        private View divider;
        private ImageView avatar;
        private TextView nickname;
        private ImageView avatar2;
        private TextView timeText;
        private ImageView attentionIcon;
        private TextView contentText;
        private TextView option1;
        private TextView extraText;

        public FileHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class FileMessageHolder extends ItemViewHolder {
        private View cardLayout;
        private ImageView avatar;
        private TextView nickname;
        private ImageView avatar2;
        private TextView timeText;
        private ImageView attentionIcon;
        private TextView contentText;
        private TextView contentText2;
        private TextView statusText;

        public FileMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ArticleViewHolder extends ItemViewHolder {

        private View articleView;
        private ImageView avatar;
        private ImageView bubbleIcon;
        private TextView nickname;
        private TextView timeText;
        private TextView receiptText;
        private TextView contentText;
        private TextView source;
        private TextView description;
        private ImageView articleImage;
        private ImageView attentionIcon;

        public ArticleViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class CardMessageHolder extends ItemViewHolder {
        private View articleView;
        private ImageView bubbleIcon;
        private TextView timeText;
        private ImageView avatar;
        private TextView nickname;
        private TextView statusText;
        private ImageView articleImage;
        private TextView digestText;
        private ImageView attentionIcon;
        public CardMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * Shows the quoted-message strip when the message's attachment carries a reply. In single
     * chats the sender line shows the current user's own name.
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
        // A reply needs all three of refUid, refSrc and refBody to be non-empty. A null attachment
        // or any empty field hides the strip.
        if (!TextUtils.isEmpty(replyId) && !TextUtils.isEmpty(replyJid)&& !TextUtils.isEmpty(refBody)) {
            Logger.i("MessageListAdapter","this is replymsg, start show reply view. refUid is:"+replyId+"refMsgType is:"+refMsgType);
            holder.replyView.setVisibility(View.VISIBLE);
            // Whether refBody parses as an Attachment picks the branch. If it does not parse, the
            // reply is shown as a card, vote or text label with no picture.
            Attachment attachmentTemp = Attachment.loads(refBody);
            if(attachmentTemp ==null){
                Logger.i("MessageListAdapter","refMsgType is card or nickname, not show pic.");
                holder.replyImageContainer.setVisibility(View.GONE);
                if("card".equals(refMsgType)){
                    holder.replyText.setText(context.getString(R.string.ref_get_a_card));
                }else if("muc_vote".equals(refMsgType)){
                    holder.replyText.setText(context.getString(R.string.ref_get_a_vote));
                }else if("text".equals(refMsgType)){
                    // Only text replies show the quoted body itself, with face codes turned into
                    // images; card and vote replies show a fixed label.
                    SpannableString p = FaceConversionUtil.getExpressionString(context,
                            refBody, 40);
                    holder.replyText.setText(p);
                }

            }else if("video".equals(refMsgType)||"image".equals(refMsgType)){
                Logger.i("MessageListAdapter","refMsgType is video or image, show pic.");
                holder.replyImageContainer.setVisibility(View.VISIBLE);
                // Clearing the bitmap first stops a recycled holder from showing a previous
                // picture while the async load runs.
                holder.replyImage.setImageBitmap(null);
                // The load is driven by the outer message, not by the referenced one.
                ImageLoadTask.loadBitmap(message, holder.replyImage, getPlaceholderImage(R.drawable.pictures_no), true, false);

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
            // For single chats the name comes from the current user, not from replyJid; a null
            // current user leaves replySender unchanged.
            if ("single".equals(message.getChatType())) {
                User member = UserManager.getInstance().getUserMe();
                if (member != null) {
                    holder.replySender.setText(member.getDisplayName());
                }
            } else if ("group".equals(message.getChatType())) {
                // A replyJid that is not a member of the group leaves replySender unchanged.
                if (group.getMemberByJID(replyJid) != null) {
                    GroupUser member = group.getMemberByJID(replyJid);
                    if (member != null) {
                        holder.replySender.setText(member.getDisplayName());
                    }
                }
            } else {
                // Chat types other than "single" and "group" only log; the sender text is left as
                // it was.
                Logger.e("MessageListAdapter","ChatTape is error!");
            }
        }
        else {
            holder.replyView.setVisibility(View.GONE);
        }
        // The listener and tag are attached only when a listener was supplied. Without one, the
        // strip keeps whatever listener and tag it had before.
        if(fileLongClickListener!=null){
            holder.replyView.setTag(message);
            holder.replyView.setOnLongClickListener(fileLongClickListener);
        }
    }

    /**
     * Same as bindReplyView, except that in single chats the sender name is looked up by replyJid
     * among the contacts.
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
                ImageLoadTask.loadBitmap(message, holder.replyImage, getPlaceholderImage(R.drawable.pictures_no), true, false);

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
                // A replyJid that is not in the contacts leaves replySender unchanged.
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
        if(fileLongClickListener!=null){
            holder.replyView.setTag(message);
            holder.replyView.setOnLongClickListener(fileLongClickListener);
        }
    }

    /**
     * All one-to-one bind methods below follow this order: nickname, encryption icons, body,
     * avatar, time, tag.
     */
    private void bindLocationMessage(ChatMessage message, CardViewHolder viewHolder) {
        User sender = getSenderUser(message);
        // The nickname shows only when the sender is known and differs from the conversation peer.
        // getFrom() must not be null here.
        if(sender != null && !message.getFrom().equals(message.getWith())) {
            String name = resolveDisplayName(sender, message);
            viewHolder.nickname.setText(name);
            viewHolder.nickname.setVisibility(View.VISIBLE);
        }else {
            viewHolder.nickname.setVisibility(View.GONE);
        }
        bindEncryptionIcons(message, viewHolder.bubbleIcon, viewHolder.attentionIcon);
        bindCardInfo(message, viewHolder.cardType, viewHolder.avatarImage, viewHolder.digestText, viewHolder.akeyId);
        // The avatar border is drawn only when hosted by one of these two activities; group binds
        // check only NewUnStableChatActivity.
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.avatar, sender, showBorder);
        // The timestamp must be a decimal string of a long, or Long.parseLong throws
        // NumberFormatException and the bind fails.
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
        // The tag gives whatever reads it back from the card view the message bound to this row.
        viewHolder.cardView.setTag(message);

    }

    /**
     * Same layout steps as bindLocationMessage, with bindArticleInfo filling the body.
     */
    private void bindCardMessage(ChatMessage message, CardMessageHolder viewHolder) {
        User sender = getSenderUser(message);
        if(sender != null && !message.getFrom().equals(message.getWith())) {
            String name = resolveDisplayName(sender, message);
            viewHolder.nickname.setText(name);
            viewHolder.nickname.setVisibility(View.VISIBLE);
        }else {
            viewHolder.nickname.setVisibility(View.GONE);
        }
        bindEncryptionIcons(message, viewHolder.bubbleIcon, viewHolder.attentionIcon);
        bindArticleInfo(message, viewHolder.statusText, viewHolder.articleImage, viewHolder.digestText);
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.avatar, sender, showBorder);
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
        viewHolder.articleView.setTag(message);
    }

    /**
     * Same layout steps as bindLocationMessage, with bindVoteInfo filling the body.
     */
    private void bindFileMessage(ChatMessage message, FileMessageHolder viewHolder) {
        User sender = getSenderUser(message);
        if(sender != null && !message.getFrom().equals(message.getWith())) {
            String name = resolveDisplayName(sender, message);
            viewHolder.nickname.setText(name);
            viewHolder.nickname.setVisibility(View.VISIBLE);
        }else {
            viewHolder.nickname.setVisibility(View.GONE);
        }
        bindEncryptionIcons(message, viewHolder.avatar2, viewHolder.attentionIcon);
        bindVoteInfo(message, viewHolder.contentText, viewHolder.contentText2, viewHolder.statusText);
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.avatar, sender, showBorder);
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
        viewHolder.cardLayout.setTag(message);
    }

    /**
     * Same layout steps as bindLocationMessage, with bindReviewInfo filling the body; the tag goes
     * on the divider view.
     */
    private void bindVoiceMessage(ChatMessage message, FileHolder viewHolder) {
        User sender = getSenderUser(message);
        if(sender != null && !message.getFrom().equals(message.getWith())) {
            String name = resolveDisplayName(sender, message);
            viewHolder.nickname.setText(name);
            viewHolder.nickname.setVisibility(View.VISIBLE);
        }else {
            viewHolder.nickname.setVisibility(View.GONE);
        }
        bindEncryptionIcons(message, viewHolder.avatar2, viewHolder.attentionIcon);
        bindReviewInfo(message, viewHolder.contentText, viewHolder.option1, viewHolder.extraText);
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.avatar, sender, showBorder);
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
        viewHolder.divider.setTag(message);
    }

    /**
     * Same layout steps as bindLocationMessage, with bindAttachmentInfo filling the body.
     */
    private void bindImageMessage(ChatMessage message, ArticleViewHolder viewHolder) {
        User sender = getSenderUser(message);
        if(sender != null && !message.getFrom().equals(message.getWith())) {
            String name = resolveDisplayName(sender, message);
            viewHolder.nickname.setText(name);
            viewHolder.nickname.setVisibility(View.VISIBLE);
        }else {
            viewHolder.nickname.setVisibility(View.GONE);
        }
        bindEncryptionIcons(message, viewHolder.bubbleIcon, viewHolder.attentionIcon);
        bindAttachmentInfo(message, viewHolder.receiptText, viewHolder.articleImage, viewHolder.description, viewHolder.contentText, viewHolder.source);
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.avatar, sender, showBorder);
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
        viewHolder.articleView.setTag(message);
    }

    /**
     * Same steps as bindLocationMessage, but the tag is set before the body is bound.
     */
    private void bindVideoMessage(ChatMessage message, AppArticleViewHolder viewHolder) {
        User sender = getSenderUser(message);
        if(sender != null && !message.getFrom().equals(message.getWith())) {
            String name = resolveDisplayName(sender, message);
            viewHolder.nickname.setText(name);
            viewHolder.nickname.setVisibility(View.VISIBLE);
        }else {
            viewHolder.nickname.setVisibility(View.GONE);
        }
        viewHolder.articleView.setTag(message);
        bindEncryptionIcons(message, viewHolder.avatar2, viewHolder.attentionIcon);
        bindShareWebInfo(message, viewHolder.fileSizeText, viewHolder.articleImage, viewHolder.bubbleView, viewHolder.appName, viewHolder.appLogo);
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.avatar, sender, showBorder);
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
    }

    /**
     * Group variant: the caller supplies the sender, and bindSendStatus replaces the nickname
     * check used in one-to-one binds. The last argument passed to bindSendStatus is always null.
     */
    private void bindGroupCardMessage(ChatMessage message, ArticleVoteHolder viewHolder, User sender) {

        bindSendStatus(message, viewHolder.sendingIcon, viewHolder.statusIcon, viewHolder.nickName, null);
        bindEncryptionIcons(message, viewHolder.securityIcon, viewHolder.attenImage);
        // Group rows draw the avatar border only inside NewUnStableChatActivity, unlike one-to-one
        // rows.
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.icon, sender, showBorder);
        bindCardInfo(message, viewHolder.cardTypeText, viewHolder.avatarImage, viewHolder.nickNameText, viewHolder.akeyIdText);
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));

        // The nickname, status icon and card all carry the message, so any of them can be the view
        // that reads it back.
        viewHolder.nickName.setTag(message);
        viewHolder.statusIcon.setTag(message);
        viewHolder.cardView.setTag(message);
    }




    /**
     * Group variant with bindArticleInfo filling the body; the message is tagged on the nickname,
     * cardIcon and article layout.
     */
    private void bindGroupVoiceMessage(ChatMessage message, ArticleHolder3 viewHolder, User sender) {
        bindSendStatus(message, viewHolder.avatar2, viewHolder.cardIcon, viewHolder.nickName, null);
        bindEncryptionIcons(message, viewHolder.attentionIcon, viewHolder.playIcon);
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.avatar, sender, showBorder);
        bindArticleInfo(message, viewHolder.fileStateText, viewHolder.articleImage, viewHolder.abstractText);
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));

        viewHolder.nickName.setTag(message);
        viewHolder.cardIcon.setTag(message);
        viewHolder.articleLayout.setTag(message);

    }

    /**
     * Group variant with bindVoteInfo filling the body; the message is tagged on the nickname,
     * bubble icon and root view.
     */
    private void bindGroupFileMessage(ChatMessage message, GroupFileMessageHolder viewHolder, User sender) {
        bindSendStatus(message, viewHolder.avatar2, viewHolder.bubbleIcon, viewHolder.nickname, null);
        bindEncryptionIcons(message, viewHolder.securityIcon, viewHolder.attentionIcon);
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.avatar, sender, showBorder);
        bindVoteInfo(message, viewHolder.fileName, viewHolder.fileSize, viewHolder.statusText);
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));

        viewHolder.nickname.setTag(message);
        viewHolder.bubbleIcon.setTag(message);
        viewHolder.rootView.setTag(message);

    }

    /**
     * Group variant with bindReviewInfo filling the body; the message is tagged on the nickname,
     * bubble icon and root view.
     */
    private void bindGroupImageMessage(ChatMessage message, GroupImageMessageHolder viewHolder, User sender) {
        bindSendStatus(message, viewHolder.avatar2, viewHolder.bubbleIcon, viewHolder.nickname, null);
        bindEncryptionIcons(message, viewHolder.securityIcon, viewHolder.attentionIcon);
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.avatar, sender, showBorder);
        bindReviewInfo(message, viewHolder.reviewTitle, viewHolder.reviewContent, viewHolder.reviewStatus);
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));

        viewHolder.nickname.setTag(message);
        viewHolder.bubbleIcon.setTag(message);
        viewHolder.rootView.setTag(message);

    }

    /**
     * Group variant with bindAttachmentInfo filling the body; lockIcon and bubbleIcon receive the
     * send status.
     */
    private void bindGroupTextMessage(ChatMessage message, ArticleHolder viewHolder, User sender) {
        bindSendStatus(message, viewHolder.lockIcon, viewHolder.bubbleIcon, viewHolder.nameText, null);
        bindEncryptionIcons(message, viewHolder.statusIcon, viewHolder.unreadIcon);
        boolean showBorder = NewUnStableChatActivity.class.isInstance(context);
        bindAvatar(viewHolder.avatarView, sender, showBorder);
        bindAttachmentInfo(message, viewHolder.linkText, viewHolder.thumbIcon, viewHolder.sourceText, viewHolder.titleText, viewHolder.descText);
        viewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));

        viewHolder.nameText.setTag(message);
        viewHolder.bubbleIcon.setTag(message);
        viewHolder.rootView.setTag(message);

    }

}
