/*
 * Shows the user's sent broadcast messages in a RecyclerView, with one view holder subclass per
 * message kind. getItemViewType picks the kind and onCreateViewHolder builds the matching holder.
 * onBindViewHolder fills the kind-specific content through inflateContentView, then sets the
 * shared recipient count and target names and attaches two adapter-wide listeners. Each clickable
 * view carries its message as its tag, so the listeners know which message was touched and can
 * branch on the view's id. A long press offers deletion and then tidies the timestamp separator
 * rows around the removed item. A tap opens a file, card, image, video or burn viewer, or toggles
 * audio through one shared MediaPlayer whose state is mirrored in each AudioMessage's playing
 * flag.
 */
package app.im.ui.view;

import app.im.AppContext;
import app.im.R;
import app.im.module.Attachment;
import app.im.module.AudioMessage;
import app.im.module.BaseMessage;
import app.im.module.CardMessage;
import app.im.module.ChatMessage;
import app.im.module.EmptyMessage;
import app.im.module.FileMessage;
import app.im.module.MenuItem;
import app.im.module.PictureMessage;
import app.im.module.TextMessage;
import app.im.module.VideoMessage;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.MessageManager;
import ak.im.ui.activity.BroadcastMessageActivity;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.rx.BaseObserver;
import ak.view.ConfirmDialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.github.rockerhieu.emojicon.EmojiconTextView;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class BroadcastMessageAdapter extends RecyclerView.Adapter<BroadcastMessageAdapter.BaseViewHolder> {
    private String TAG = "BroadcastMessageAdapter";
    /**
     * The adapter's own list, holding the same message objects as the caller's list; the
     * constructor and refreshData copy into it, so removals here never touch the caller's list.
     */
    private ArrayList<BaseMessage> messages;
    /**
     * At most one options dialog is kept; each long press dismisses the previous one before
     * replacing it.
     */
    private ConfirmDialog dialog;
    /**
     * Created lazily by the first playAudio call, reused for every clip, and released and set to
     * null in destroy.
     */
    protected MediaPlayer player;
    /**
     * Used for inflating and string lookups, and cast to Activity and BroadcastMessageActivity in
     * the listeners, so it must be that activity.
     */
    private Context context;

    /**
     * Holds the views shared by the row layouts; each subclass assigns contentView in its own
     * constructor. onBindViewHolder never touches the three shared text views for
     * TimestampViewHolder, so they may be null there.
     */
    public static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        protected View contentView;
        protected View rootView;
        protected TextView recipientCountView;
        protected TextView targetsView;
        protected TextView newBroadcastView;
        public BaseViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            recipientCountView = itemView.findViewById(R.id.tv_recipient_count);
            targetsView = itemView.findViewById(R.id.tv_broadcast_targets);
            newBroadcastView = itemView.findViewById(R.id.tv_new_broadcast);
        }

        /**
         * Called first in onBindViewHolder; implementations cast the message to the type
         * getItemViewType chose, tag the views with it and fill in the content.
         */
        public abstract void inflateContentView(BaseMessage message);

        /**
         * The same listener serves the content view, the whole row and the new-broadcast button;
         * clickListener tells them apart by view id and reads the message from the view's tag.
         */
        protected void setClickListener(View.OnClickListener listener) {
            if(contentView != null) {
                contentView.setOnClickListener(listener);
            }
            rootView.setOnClickListener(listener);
            newBroadcastView.setOnClickListener(listener);
        }

        /**
         * The base version covers only the row; subclasses also attach the listener to their
         * content views, because those take the touch before the row does.
         */
        public void setLongClickListener(View.OnLongClickListener listener) {
            rootView.setOnLongClickListener(listener);
        }
    }

    public static class TextViewHolder extends BaseViewHolder {
        public TextViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
        }

        @Override
        public void inflateContentView(BaseMessage message) {
            // The cast holds because type 1 is returned only for TextMessage. A TextMessage marked
            // burn-after-read or antiShot gets type 7 or 8 instead and never reaches this holder.
            TextMessage textMessage = (TextMessage) message;
            // These tags are what longClickListener and clickListener read back to find the
            // message.
            rootView.setTag(textMessage);
            contentView.setTag(textMessage);
            ((EmojiconTextView)contentView).setText(textMessage.getContent());
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener listener) {
            super.setLongClickListener(listener);
            contentView.setOnLongClickListener(listener);
        }
    }

    public static class ImageViewHolder extends BaseViewHolder {
        public ImageViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.iv_broadcast_content);
        }

        @Override
        public void inflateContentView(BaseMessage message) {
            PictureMessage pictureMessage = (PictureMessage)message;
            contentView.setTag(pictureMessage);
            rootView.setTag(pictureMessage);
            // Loads the local source path; if loading fails, the view shows the light gray color
            // resource.
            Glide.with(AppContext.get()).load(pictureMessage.getSrcPath())
                    .apply(new RequestOptions().error(R.color.lightgray))
                    .into((ImageView)contentView);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener listener) {
            super.setLongClickListener(listener);
            contentView.setOnLongClickListener(listener);
        }
    }

    public static class VideoViewHolder extends BaseViewHolder {
        public VideoViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.iv_broadcast_content);
        }

        @Override
        public void inflateContentView(BaseMessage message) {
            VideoMessage videoMessage = (VideoMessage)message;
            rootView.setTag(videoMessage);
            contentView.setTag(videoMessage);
            // Video rows show a frame loaded from the video's source path, with the same gray
            // fallback as pictures.
            Glide.with(AppContext.get()).load(videoMessage.getSrcPath())
                    .apply(new RequestOptions().error(R.color.lightgray))
                    .into((ImageView)contentView);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener listener) {
            super.setLongClickListener(listener);
            contentView.setOnLongClickListener(listener);
        }
    }

    public static class AudioViewHolder extends BaseViewHolder {
        private View audioLayout;
        private ImageView audioIcon;
        public AudioViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
            audioLayout = itemView.findViewById(R.id.rl_audio_view);
            audioIcon = itemView.findViewById(R.id.iv_audio);
        }

        @Override
        public void inflateContentView(BaseMessage message) {
            AudioMessage audioMessage = (AudioMessage) message;
            rootView.setTag(audioMessage);
            contentView.setTag(audioMessage);
            audioLayout.setTag(audioMessage);
            // The icon's drawable must be an AnimationDrawable, or the cast fails. Because it is
            // started or stopped on every bind from the playing flag, the notifyItemChanged calls
            // in playAudio and stopAudio are what start and stop the animation.
            AnimationDrawable animationDrawable = (AnimationDrawable)audioIcon.getDrawable();
            if (((AudioMessage) message).isPlaying()) {
                animationDrawable.start();
            } else {
                animationDrawable.stop();
            }
            ((TextView)contentView).setText(DateUtils.getAudioDur(audioMessage.getTimeLen()));
        }

        /**
         * Taps are routed through audioLayout, whose id rl_audio_view selects the play/stop
         * branch. The duration text's listener is cleared so it does not fall into the
         * tv_broadcast_content branch, which would open the burn viewer.
         */
        @Override
        protected void setClickListener(View.OnClickListener listener) {
            super.setClickListener(listener);
            audioLayout.setOnClickListener(listener);
            contentView.setOnClickListener(null);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener listener) {
            super.setLongClickListener(listener);
            audioLayout.setOnLongClickListener(listener);
        }
    }

    public static class FileViewHolder extends BaseViewHolder {
        private View fileLayout;
        private ImageView fileTypeIcon;
        public FileViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
            fileLayout = itemView.findViewById(R.id.ll_file_view);
            fileTypeIcon = itemView.findViewById(R.id.iv_file_type);
        }

        @Override
        public void inflateContentView(BaseMessage message) {
            FileMessage fileMessage = (FileMessage) message;
            rootView.setTag(fileMessage);
            fileLayout.setTag(fileMessage);
            contentView.setTag(fileMessage);
            ((TextView)contentView).setText(fileMessage.getFileName());
            // The icon is chosen from the file type derived from the file name.
            int imageResId = FileUtils.getImageResId(FileUtils.getFileType(fileMessage.getFileName(), false));
            fileTypeIcon.setImageResource(imageResId);
        }

        /**
         * Both the file layout (ll_file_view) and the name text (tv_broadcast_content) lead to
         * openFile for a FileMessage, so either tap opens the file.
         */
        @Override
        protected void setClickListener(View.OnClickListener listener) {
            super.setClickListener(listener);
            fileLayout.setOnClickListener(listener);
            contentView.setOnClickListener(listener);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener listener) {
            super.setLongClickListener(listener);
            contentView.setOnLongClickListener(listener);
        }
    }

    public static class CardViewHolder extends BaseViewHolder {
        private ImageView avatarView;
        private TextView nickNameView;
        private TextView akeyIdView, cardTypeView;

        public CardViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatar_imgview);
            nickNameView = itemView.findViewById(R.id.nick_name_txt);
            akeyIdView = itemView.findViewById(R.id.akey_id_txt);
            cardTypeView = itemView.findViewById(R.id.card_type_txt);
            contentView = itemView.findViewById(R.id.ll_card_view);
        }

        @Override
        public void inflateContentView(BaseMessage message) {
            CardMessage cardMessage =(CardMessage) message;
            rootView.setTag(cardMessage);
            contentView.setTag(cardMessage);
            String cardType = cardMessage.getCardType();
            // The avatar is looked up from the card type, avatar URL and name together.
            AvatarManager.getInstance().displayAvatar(cardType, ((CardMessage)message).getAvatarUrl(), avatarView,
                    (((CardMessage) message).getName()));
            // An empty ID shows a "not set" resource string instead.
            if(!StringUtils2.isEmptyString(cardMessage.getAkeyID()))
                 akeyIdView.setText(cardMessage.getAkeyID());
             else
                 akeyIdView.setText(StringUtils2.getStrByResId(R.string.not_set_akey_id));
             if(!StringUtils2.isEmptyString(cardMessage.getNickname())) {
                 nickNameView.setText(cardMessage.getNickname());
             } else {
                 nickNameView.setText("");
             }
             if("single".equals(cardType)) {
                cardTypeView.setText(StringUtils2.getStrByResId(R.string.user_card));
            }else if("group".equals(cardType)) {
                cardTypeView.setText(StringUtils2.getStrByResId(R.string.group_card));
            }
        }

        /**
         * Only the base listeners are attached; taps on the card reach clickListener through
         * contentView's id ll_card_view.
         */
        @Override
        protected void setClickListener(View.OnClickListener listener) {
            super.setClickListener(listener);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener listener) {
            super.setLongClickListener(listener);
            contentView.setOnLongClickListener(listener);
        }
    }

    public static class BurnViewHolder extends BaseViewHolder {

        public BurnViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
        }

        @Override
        public void inflateContentView(BaseMessage message) {
            // Burn-after-read rows show no content; the tag is enough for a tap on
            // tv_broadcast_content to open the burn viewer.
            rootView.setTag(message);
            contentView.setTag(message);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener listener) {
            super.setLongClickListener(listener);
            contentView.setOnLongClickListener(listener);
        }
    }

    public static class NoShotViewHolder extends BaseViewHolder {

        public NoShotViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
        }

        @Override
        public void inflateContentView(BaseMessage message) {
            // Anti-screenshot rows, like burn rows, only tag their views; the viewer is opened
            // from the tap handler.
            rootView.setTag(message);
            contentView.setTag(message);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener listener) {
            super.setLongClickListener(listener);
            contentView.setOnLongClickListener(listener);
        }
    }

    /**
     * Separator row built from an EmptyMessage; onBindViewHolder attaches no listeners and no
     * recipient text to it.
     */
    public static class TimestampViewHolder extends BaseViewHolder {

        public TimestampViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_time_tip);
        }

        @Override
        public void inflateContentView(BaseMessage message) {
            // The separator shows the EmptyMessage's timestamp formatted by DateUtils.getMDHM.
            EmptyMessage e = (EmptyMessage) message;
            ((TextView)contentView).setText(DateUtils.getMDHM(e.getTimestamp()));

        }
    }

    /**
     * Fallback row for type 10, which is any message kind getItemViewType does not recognise; it
     * shows a fixed "unknown type" string.
     */
    public static class UnknownViewHolder extends BaseViewHolder {

        public UnknownViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
        }

        @Override
        public void inflateContentView(BaseMessage message) {
            TextView tv = (TextView) contentView;
            tv.setText(StringUtils2.getStrByResId(R.string.unknown_msg_type));
        }
    }

    /**
     * Copies the given messages into a new list, so the adapter does not share the caller's list
     * object.
     */
    public BroadcastMessageAdapter(Context context, List<BaseMessage> messages) {
        this.context = context;
        this.messages = new ArrayList<BaseMessage>();
        this.messages.addAll(messages);
    }

    /**
     * Replaces the whole content and redraws every row.
     */
    public void refreshData(List<BaseMessage> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    /**
     * The destroy mode is checked before the class. For example, a PictureMessage whose destroy is
     * "antiShot" returns 8 and uses NoShotViewHolder, not 2. The numbers must match the ones
     * tested in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        BaseMessage baseMessage = messages.get(position);
        return "burn_after_read".equals(baseMessage.getDestroy())?7
                :"antiShot".equals(baseMessage.getDestroy())?8
                :(baseMessage instanceof TextMessage)?1
                :(baseMessage instanceof PictureMessage)?2
                :(baseMessage instanceof VideoMessage)?3
                :(baseMessage instanceof AudioMessage)?4
                :(baseMessage instanceof FileMessage)?5
                :(baseMessage instanceof CardMessage)?6
                :(baseMessage instanceof EmptyMessage)?9 :10;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 1 to 9 each map to their own layout; any other value gets the unknown layout.
        return 1 == viewType ? new TextViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_txt_item, parent, false))
                : 2 == viewType ? new ImageViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_image_item, parent, false))
                : 3 == viewType ? new VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_video_item, parent, false))
                : 4 == viewType ? new AudioViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_audio_item, parent, false))
                : 5 == viewType ? new FileViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_file_item, parent, false))
                : 6 == viewType ? new CardViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_card_item, parent, false))
                : 7 == viewType ? new BurnViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_burn_item, parent, false))
                : 8 == viewType ? new NoShotViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_noshot_item, parent, false))
                : 9 == viewType ? new TimestampViewHolder((LayoutInflater.from(context).inflate(R.layout.chat_msg_timestamp, parent, false)))
                : new UnknownViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_unknown_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        BaseMessage message = messages.get(position);
        Context context = this.context;
        // For every row except timestamps, the targets list must be non-null because its size is
        // read below.
        ArrayList<String> targets = message.getSendTargets();
        holder.inflateContentView(message);
        // Separator rows show only their time, so recipient text and listeners are skipped.
        if(!(holder instanceof  TimestampViewHolder)) {
            // For example, three targets give x_recipient formatted with 3.
            holder.recipientCountView.setText(String.format(context.getString(R.string.x_recipient), targets.size()));
            holder.targetsView.setText(AKeyChatUtils.getBroadcastTargetName(targets));
            // The new-broadcast button carries the message so its click can reuse the same
            // targets.
            holder.newBroadcastView.setTag(message);
            // Listeners are re-attached on every bind, because recycled holders may now show a
            // different message kind.
            holder.setClickListener(clickListener);
            holder.setLongClickListener(longClickListener);
        }
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    /**
     * Finds a position by identity (!=), not by equals, so a distinct but equal object returns -1.
     * A null message logs a warning and also returns -1.
     */
    public int getIndex(BaseMessage message) {
        if(message!=null) {
            int i = 0;
            for(BaseMessage m:messages){
                if(m!=message){
                    i++;
                    continue;
                }else {
                    return i;
                }
            }
        }else {
            Logger.w(TAG,"empty msg");
        }
        return -1;
    }

    /**
     * Must be called by the owner when the list goes away. It dismisses the dialog, stops audio,
     * then frees the player; a later playAudio would create a new one.
     */
    public void destroy(){
        dismissDialog();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Besides closing the dialog, this stops any playing clip, so opening or cancelling the
     * long-press menu also halts audio.
     */
    private void dismissDialog() {
        if(dialog!=null) {
            dialog.dismiss();
        }
        stopAudio(getPlayingAudioMessage());
    }

    /**
     * Removes only the first message with this id and notifies that one position. The break is
     * needed because the list has shrunk and size is now stale.
     */
    public void notifySpecificIdChanged(long msgId) {
        int size = messages.size();
        for(int i=0;i<size;i++) {
            BaseMessage message = messages.get(i);
            if(message.getId()==msgId) {
                messages.remove(message);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * The long-press menu holds a single Delete item with op type 4. Returning true consumes the
     * press, so no click follows it.
     */
    private View.OnLongClickListener longClickListener = v->{
        Object tag = v.getTag();
        if(tag instanceof BaseMessage) {
            BaseMessage me = (BaseMessage)tag;
            ListView listView = new ListView(context);
            // Closes any earlier dialog and stops audio before the new dialog replaces the field.
            dismissDialog();
            dialog = new ConfirmDialog(context).setContentView(listView)
                    .setCanceledOnTouchOutside(true)
                    .setPositiveButton(context.getString(R.string.cancel), r->dismissDialog());

            ArrayList<MenuItem> menu = new ArrayList<>(1);
            MenuItem menuItem;
            menuItem = new MenuItem(4, StringUtils2.getStrByResId(R.string.delete));
            menu.add(menuItem);
            MenuAdapter menuAdapter = new MenuAdapter(context, menu);
            listView.setAdapter(menuAdapter);
            dialog.setContentView(listView);
            listView.setOnItemClickListener((p,view,position,id)-> {
                // The MenuAdapter rows are expected to carry their MenuItem as the view tag.
                MenuItem item = (MenuItem)view.getTag();
                int operType = item.getmOpType();
                if (operType == 4) {
                    // The delete runs on the io scheduler and its results arrive on the main
                    // thread, so the list edits and notify calls below happen on the UI thread.
                    MessageManager.getInstance().deleteBroadcastMessage(me.getId())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new BaseObserver<Integer>() {
                                @Override
                                public void onComplete() {
                                    dismissDialog();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    dismissDialog();
                                }

                                @Override
                                public void onNext(Integer i) {
                                    // Only a positive result updates the list; anything else is
                                    // just logged.
                                    if(i > 0){
                                        // The index is taken before removal because afterwards the
                                        // message is no longer in the list. The list interleaves
                                        // EmptyMessage separators before the messages they date,
                                        // and the branches below repair the separators around the
                                        // gap.
                                        int index = getIndex(me);
                                        notifySpecificIdChanged(me.getId());
                                        int size = messages.size();
                                        // The removed message was last. For example, in [T0, A,
                                        // T1, B], deleting B gives index 3 and a new size of 3, so
                                        // the now-trailing T1 is removed. size > 1 keeps [T0, A]
                                        // minus A, with index 1 and size 1, for the next branch.
                                        if (index == size && size > 1) {
                                            // delete the last one
                                            BaseMessage empty = messages.get(size - 1);
                                            if(empty instanceof EmptyMessage) {
                                                messages.remove(size - 1);
                                                notifyItemRemoved(size-1);
                                            }
                                        } else if (index == 1) {
                                            // delete the first item
                                            if(size == 1) {
                                                // remove time stamp
                                                messages.remove(0);
                                                notifyDataSetChanged();
                                                ((BroadcastMessageActivity)context).notifyEmpty();
                                                return;
                                            }
                                            BaseMessage empty = messages.get(0);
                                            BaseMessage second = messages.get(index);
                                            if(second instanceof EmptyMessage) {
                                                // remove empty time stamp
                                                messages.remove(0);
                                                notifyItemRemoved(0);
                                            }else {
                                                empty.setTimestamp(second.getTimestamp());
                                                notifyItemChanged(0);
                                            }
                                        } else if (index!=-1) {
                                            // Deletion in the middle. If a separator precedes the
                                            // gap and another separator follows it, the earlier
                                            // one is dropped. If a message follows it, the
                                            // separator takes that message's time: [T0, A, T1, B,
                                            // C] minus B gives T1 set to C's time.
                                            BaseMessage empty = messages.get(index-1);
                                            BaseMessage second = messages.get(index);
                                            if(empty instanceof EmptyMessage) {
                                                if(second instanceof EmptyMessage) {
                                                    // two consecutive time stamp
                                                    messages.remove(index-1);
                                                    notifyItemRemoved(index-1);
                                                }else {
                                                    empty.setTimestamp(second.getTimestamp());
                                                    notifyItemChanged(index-1);
                                                }
                                            }
                                        }else {
                                            Logger.w(TAG,"illegal index:"+index);
                                        }
                                    }else {
                                        Logger.w(TAG,"what ghost");
                                    }
                                }
                            });
                }
            });
            // The dialog is shown only after its list and item handler are set; a later long press
            // or cancel closes it through dismissDialog.
            dialog.show();
        }else {
            Logger.w(TAG,"unknown -long-object type ignore");
        }
        return true;
    };

    /**
     * Dispatches by the id of the tapped view, using the message stored in its tag. Taps whose id
     * matches no branch do nothing.
     */
    private View.OnClickListener clickListener = (v -> {
        Object tag = v.getTag();
        if(tag instanceof BaseMessage) {
                BaseMessage me = (BaseMessage)tag;
                int id = v.getId();
                if(id == R.id.tv_new_broadcast) {
                    Logger.i(TAG, "click new broadcast");
                    // Starts a new broadcast prefilled with this message's recipients.
                    AKeyChatUtils.startNewBroadcastActivity((Activity)context, me.getSendTargets());
                } else if(id == R.id.ll_file_view) {
                    if(me instanceof FileMessage) {
                        AKeyChatUtils.openFile((Activity)context, ((FileMessage) me).getSrcPath());
                    }
                } else if(id == R.id.ll_card_view) {
                    if(me instanceof CardMessage) {
                        CardMessage cardMessage = (CardMessage) me;
                        if ("single".equals(cardMessage.getCardType())) {
                            AKeyChatUtils.startUserInfoActivity((Activity)context, StringUtils2.getJidByName(cardMessage.getName()));
                        }else if("group".equals(cardMessage.getCardType())) {
                            AKeyChatUtils.startGroupInfoOrGroupPreviewActivity((Activity)context, cardMessage.getName());
                        }
                    }
                } else if(id == R.id.iv_broadcast_content) {
                    if(me instanceof PictureMessage) {
                        AKeyChatUtils.startImageActivityOpenFile((Activity)context, ((PictureMessage)me).getSrcPath());
                    } else if(me instanceof VideoMessage) {
                        // The video preview takes a ChatMessage, so a temporary one is built only
                        // to carry the source path as an attachment.
                        Attachment attachment = new Attachment();
                        attachment.setSrcUri(((VideoMessage)me).getSrcPath());
                        ChatMessage msg = new ChatMessage();
                        msg.setAttachment(attachment);
                        AKeyChatUtils.startVideoPreviewActivity((Activity)context, msg);
                    }
                } else if (id == R.id.tv_broadcast_content) {
                    if (me instanceof FileMessage) {
                        AKeyChatUtils.openFile((Activity)context, ((FileMessage)me).getSrcPath());
                    } else {
                        ChatMessage msg = new ChatMessage();
                        // The unique id is generated from the new ChatMessage itself, before any
                        // other field is set.
                        msg.setUniqueId(StringUtils2.genMessageUniqueId(msg));
                        msg.setChatType("single");
                        msg.setDir("send_message");
                        msg.setDestroy("burn_after_read");
                        msg.setType(me.getContentType());
                        Attachment attachment = new Attachment();
                        if(me instanceof AudioMessage) {
                            attachment.setSrcUri(((AudioMessage) me).getSrcPath());
                            attachment.setAudioLength(((AudioMessage) me).getTimeLen());
                        } else if(me instanceof PictureMessage) {
                            attachment.setSrcUri(((PictureMessage) me).getSrcPath());
                            // A non-empty no-shot type turns on the attachment's anti-shot flag;
                            // the effect value is copied either way.
                            if(!TextUtils.isEmpty(me.getNoShotType())){
                                attachment.setAntiShot(1);
                            }
                            attachment.setNoshotEffect(me.getNoShotType());
                        } else if (me instanceof VideoMessage) {
                            attachment.setSrcUri(((VideoMessage) me).getSrcPath());
                            attachment.setThumbUri(((VideoMessage) me).getThumbPath());
                        } else if (me instanceof TextMessage) {
                            if("never_burn".equals(me.getDestroy())) {
                                return;
                            }
                            msg.setContent(((TextMessage) me).getContent());
                        }
                        msg.setAttachment(attachment);

                        AKeyChatUtils.openBurnMessage((Activity)context, msg);
                    }
                } else if (id == R.id.rl_audio_view) {
                    AudioMessage playingMessage = getPlayingAudioMessage();
                    if (playingMessage != null) {
                        stopAudio(playingMessage);
                        if(playingMessage==me) {
                            Logger.i(TAG,"stop current msg audio return");
                            return;
                        }
                    }
                    if (me instanceof AudioMessage){
                        if (!((AudioMessage)me).isPlaying()) {
                            playAudio((AudioMessage)me);
                        } else {
                            stopAudio(((AudioMessage)me));
                        }
                    }
                }
        }else {
            Logger.w(TAG,"unknown object type ignore");
        }
    });

    /**
     * Linear scan that returns the first AudioMessage whose playing flag is set, or null when none
     * is playing.
     */
    public AudioMessage getPlayingAudioMessage() {
        for (BaseMessage msg : messages) {
            if (msg instanceof AudioMessage && ((AudioMessage)msg).isPlaying()) {
                return (AudioMessage) msg;
            }
        }
        return null;
    }

    /**
     * Reuses the single player. reset() clears the previous clip before setDataSource, and
     * prepare() runs synchronously on the calling thread. Audio focus is muted before playback
     * starts.
     */
    private void playAudio(AudioMessage msg) {
        Logger.d(TAG, "play audio file: " + msg.getSrcPath());
        try {
            if(player == null) {
                player = new MediaPlayer();
            }
            AKeyChatUtils.muteAudioFocus(context, true);
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
            player.setDataSource(msg.getSrcPath());
            player.prepare();
            player.start();
            // The flag is set only after start() succeeds, so on any exception it stays false and
            // the row keeps its stopped icon; the exception is only printed.
            msg.setPlaying(true);
            notifyItemChanged(getIndex(msg));
            // When the clip ends on its own, the flag is cleared and the row is redrawn so the
            // animation stops.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (msg != null) {
                        stopAudio(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Stops the player only if it is playing, and accepts null, as dismissDialog passes when
     * nothing is playing. Clearing the flag and redrawing the row stops the icon animation.
     */
    private void stopAudio(AudioMessage msg) {
        if (player != null &&player.isPlaying()) {
            player.stop();
        }
        if(msg != null) {
            msg.setPlaying(false);
            notifyItemChanged(getIndex(msg));
        }
    }
}
