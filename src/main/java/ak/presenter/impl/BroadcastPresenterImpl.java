/*
 * Sends one item (text, images, video, audio, a file or a contact card) to many receivers at once.
 * Except for cards, each broadcast method builds a default MessageBuilder and stamps it with the
 * current burn mode and time through decorChatMessageBuilder. It then passes the builder to
 * broadcastMessages, which creates one ChatMessage for each allowed receiver and saves and sends
 * them. The builder that comes back is wrapped, with the full receiver list, in a type-specific
 * message and saved through saveBroadcastMessageWithRx. The work runs on the io scheduler, and the
 * view's progress dialog is closed on the main thread by refreshing or dismissing.
 * handleBurnSwitch sets burnMode, and the text, image and file paths branch on it.
 */
package ak.presenter.impl;

import ak.event.ToastEvents;
import app.im.AppContext;
import app.im.R;
import app.im.module.Attachment;
import app.im.module.AudioMessage;
import app.im.module.CardMessage;
import app.im.module.ChatMessage;
import app.im.module.FileMessage;
import app.im.module.Group;
import app.im.module.MessageBuilder;
import app.im.module.PictureMessage;
import app.im.module.TextMessage;
import app.im.module.VideoMessage;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import ak.im.ui.view.contract.SendMessageView;
import app.utils.AKeyChatUtils;
import app.utils.ChatImageUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.core.BroadcastView;
import ak.rx.BaseObserver;

import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class BroadcastPresenterImpl implements BroadcastView {
    private String TAG = "IBroadcastPresenterImpl";
    private ArrayList<String> receivers;
    /**
     * Values compared elsewhere are "antiShot" and "burn_after_read"; any other string, including
     * this default, is only passed to setDestroy.
     */
    private String burnMode = "never_burn";
    private SendMessageView view;
    public BroadcastPresenterImpl(SendMessageView view, ArrayList<String> receivers){
        this.view = view;
        this.receivers = receivers;
    }

    @Override
    public void broadcastText(String content){
        if(TextUtils.isEmpty(content)){
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils2.getStrByResId(R.string.can_not_send_empty)));
            return;
        }
        if(null == receivers) {
            Logger.w(TAG, "illegal names");
            return;
        }
        // In "antiShot" mode the text is not sent as text: it is drawn into one image on the io
        // thread and handed to handleImage, which opens the no-shot preview.
        if ("antiShot".equals(getCurrentBurnMode())) {
            Observable.create(new ObservableOnSubscribe<ArrayList<String>>() {
                @Override
                public void subscribe(ObservableEmitter<ArrayList<String>> e) throws Exception {
                    ChatImageUtils utils = new ChatImageUtils();
                    String path = utils.makeText2ImageV2(content, "broadcast", AppContext.get());
                    ArrayList<String> paths = new ArrayList<>(1);
                    paths.add(path);
                    e.onNext(paths);
                    e.onComplete();
                }
            }).subscribeOn(Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new BaseObserver<ArrayList<String>>() {
                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(ArrayList<String> paths) {
                            handleImage(paths, content);
                        }
                    });
            return;
        }
        MessageBuilder builder = MessageManager.generateDefaultTextMessageBuilder(content);
        decorChatMessageBuilder(builder);
        view.showPGDialog(null, StringUtils2.getStrByResId(R.string.broadcasting));
        // broadcastMessages sends the per-receiver messages first. The builder it emits still
        // holds the with/chatType of the last non-channel receiver, and it is then wrapped in a
        // TextMessage for all receivers.
        broadcastMessages(builder, b-> MessageManager.generateOneTextMessage(b)).
                map(b-> new TextMessage(receivers, b)).
                flatMap(ms-> MessageManager.getInstance().saveBroadcastMessageWithRx(ms)).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new BaseObserver<Long>() {
                    @Override
                    public void onComplete() {
                        Logger.w(TAG, "send msg completed");
                        // For text both onNext and onComplete refresh the view, while the other
                        // types refresh only on completion.
                        view.refreshUIAfterSendSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // On failure only the progress dialog is closed, and no retry follows.
                        view.dismissPGDialog();
                    }

                    @Override
                    public void onNext(Long ids) {
                        Logger.i(TAG, "check save result:" + ids);
                        view.refreshUIAfterSendSuccess();
                    }
                });
    }
    @Override
    public void broadcastImage(ArrayList<String> paths, String burnMode, int noShotLength) {
        view.showPGDialog(null, StringUtils2.getStrByResId(R.string.broadcasting));
        Observable.fromIterable(paths).
                filter(path -> {
                    boolean exist = FileUtils.checkPathValid(path);
                    if (!exist) {
                        String fileName = FileUtils.getFileName(path);
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(StringUtils2.getStrByResId(R.string.media_file_gone), fileName)));
                    }
                    return exist;
                }).flatMap(new Function<String, Observable<MessageBuilder>>() {
            @Override
            public Observable<MessageBuilder> apply(String path) {
                MessageBuilder builder = MessageManager.generateDefaultImageMessageBuilder(path);
                decorChatMessageBuilder(builder);
                builder.setDestroyType(burnMode);
                builder.setNoShotLength(noShotLength);
                return broadcastMessages(builder, b-> MessageManager.generateOneImageMessage(b));
            }
        }).map(b-> new PictureMessage(receivers, b)).
                flatMap(ms-> MessageManager.getInstance().saveBroadcastMessageWithRx(ms)).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new BaseObserver<Long>() {
                    @Override
                    public void onComplete() {
                        view.refreshUIAfterSendSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        view.dismissPGDialog();
                    }

                    @Override
                    public void onNext(Long ids) {
                        Logger.i(TAG, "check save result:" + ids);
                    }
                });
    }
    @Override
    public void broadcastVideo(String videoPath, String firstFramePath){
        if(null == receivers) {
            Logger.w(TAG, "illegal names");
            return;
        }
        MessageBuilder builder = MessageManager.generateDefaultVideoMessageBuilder(videoPath, firstFramePath);
        decorChatMessageBuilder(builder);
        // For video the "antiShot" mode set by decorChatMessageBuilder is replaced with
        // "burn_after_read"; audio does the same below.
        if("antiShot".equals(builder.getDestroy()))
            builder.setDestroy("burn_after_read");
        view.showPGDialog(null, StringUtils2.getStrByResId(R.string.broadcasting));
        broadcastMessages(builder, b-> MessageManager.generateOneVideoMessage(b)).
                map(b-> new VideoMessage(receivers, b)).
                flatMap(ms-> MessageManager.getInstance().saveBroadcastMessageWithRx(ms)).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new BaseObserver<Long>() {
                    @Override
                    public void onComplete() {
                        view.refreshUIAfterSendSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        view.dismissPGDialog();
                    }

                    @Override
                    public void onNext(Long ids) {
                        Logger.i(TAG, "check save result:" + ids);
                    }
                });
    }
    @Override
    public void broadcastAudio(String audioPath, int timeSpan){
        if(null == receivers) {
            Logger.w(TAG, "illegal names");
            return;
        }
        view.showPGDialog(null, StringUtils2.getStrByResId(R.string.broadcasting));
        MessageBuilder builder = MessageManager.generateDefaultAudioMessageBuilder(audioPath, timeSpan);
        decorChatMessageBuilder(builder);
        if("antiShot".equals(builder.getDestroy()))
            builder.setDestroy("burn_after_read");
        broadcastMessages(builder, b-> MessageManager.generateOneAudioMessage(b)).
                map(b-> new AudioMessage(receivers, b)).
                flatMap(ms-> MessageManager.getInstance().saveBroadcastMessageWithRx(ms)).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new BaseObserver<Long>() {
                    @Override
                    public void onComplete() {
                        view.refreshUIAfterSendSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        view.dismissPGDialog();
                    }

                    @Override
                    public void onNext(Long ids) {
                        Logger.i(TAG, "check save result:" + ids);
                    }
                });
    }
    @Override
    public void broadcastFile(String path){
        // A true result means the size is allowed; the else branch reports an oversized file.
        if(AKeyChatUtils.judgeFileSize(path)) {
            if(null == receivers) {
                Logger.w(TAG, "illegal names");
                return;
            }
            // Files refuse both burn modes outright with a toast, instead of downgrading them as
            // video and audio do.
            if ("antiShot".equals(burnMode) || "burn_after_read".equals(burnMode)) {
                view.showToast(R.string.files_not_suport_burn);
                return;
            }
            MessageBuilder builder = MessageManager.generateDefaultFileMessageBuilder(path, false);
            decorChatMessageBuilder(builder);
            view.showPGDialog(null, StringUtils2.getStrByResId(R.string.broadcasting));
            broadcastMessages(builder, b-> MessageManager.generateOneFileMessage(b)).
                    map(b-> new FileMessage(receivers, b)).
                    flatMap(ms-> MessageManager.getInstance().saveBroadcastMessageWithRx(ms)).
                    subscribeOn(Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new BaseObserver<Long>() {
                        @Override
                        public void onComplete() {
                            view.refreshUIAfterSendSuccess();
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            view.dismissPGDialog();
                        }

                        @Override
                        public void onNext(Long ids) {
                            Logger.i(TAG, "check save result:" + ids);
                        }
                    });
        }else{
            Logger.i(TAG, "send too big file");
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils2.getStrByResId(R.string.file_size_over_limit)));
        }
    }
    @Override
    public Observable<MessageBuilder> broadcastMessages(MessageBuilder builder, MessageGenerator generator) {
        List<ChatMessage> messages = new ArrayList<>();
        for(String name : receivers){
            String type;
            ChatMessage m;
            // The "_" test comes first, so a channel name that contains "_" is handled as a group
            // rather than skipped.
            if(name.contains("_")){
                type = "group";
            }else if(name.contains("@channel.")){
                Logger.w(TAG, "ignore channel in broadcast:" + name);
                continue;
            }else{
                type = "single";
            }
            builder.setWith(name).setChatType(type);
            // The message is generated before the group checks, so a receiver that is later
            // refused still costs one generateMessage call whose result is thrown away.
            m = generator.generateMessage(builder);
            String myName = AppConfigManager.getInstance().getUsername();

            if("group".equals(type)){
                Group group = GroupManager.getInstance().getGroupbySimplename(name.split("@")[0]);
                if(null == group){
                    Logger.w(TAG, "group is null:" + name + ",some error happened");
                    continue;
                }
                if(group.isOnlyOwnerVoice()){
                    if(group.isOnlyAudio()){
                        if(group.isOwnerOrManager(myName)){
                            if(!"audio".equals(m.getType())){
                                EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(StringUtils2.getStrByResId(R.string.only_audio_can_be_sent), group.getNickName())));
                                continue;
                            }
                        }else{
                            EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(StringUtils2.getStrByResId(R.string.forbidden_send_msg_for_ban), group.getNickName())));
                            continue;
                        }
                    }else if(!group.isOwnerOrManager(myName)){
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(StringUtils2.getStrByResId(R.string.forbidden_send_msg_for_ban), group.getNickName())));
                        continue;
                    }
                }else if(group.isOnlyAudio()){
                    if(!"audio".equals(m.getType())){
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(StringUtils2.getStrByResId(R.string.only_audio_can_be_sent), group.getNickName())));
                        continue;
                    }
                }
            }
            messages.add(m);
        }
        // The list may be empty when every receiver was skipped; whatever it emits is mapped back
        // to the same builder for the caller's broadcast record.
        return MessageManager.saveAndSendMessages(messages).map(ms-> builder);
    }

    @Override
    public void broadcastCard(String vCard) {
        // Cards skip decorChatMessageBuilder, so the current burn mode is not applied and only the
        // timestamp is set.
        MessageBuilder builder = MessageManager.generateDefaultCardMessageBuilder(vCard, null);
        view.showPGDialog(null, StringUtils2.getStrByResId(R.string.broadcasting));
        builder.setTimestamp(DateUtils.getRightTime());
        broadcastMessages(builder, b-> MessageManager.generateOneCardMessage(b)).
                map(b-> new CardMessage(receivers, b)).
                flatMap(ms-> MessageManager.getInstance().saveBroadcastMessageWithRx(ms)).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new BaseObserver<Long>() {
                    @Override
                    public void onComplete() {
                        view.refreshUIAfterSendSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        view.dismissPGDialog();
                    }

                    @Override
                    public void onNext(Long ids) {
                        Logger.i(TAG, "check save result:" + ids);
                    }
                });
    }
    @Override
    public MessageBuilder decorChatMessageBuilder(MessageBuilder builder){
        // Both setters return the builder, so callers can use the result or keep their own
        // reference.
        return builder.setDestroy(burnMode).setTimestamp(DateUtils.getRightTime());
    }
    @Override
    public String getCurrentBurnMode(){
        return burnMode;
    }
    @Override
    public void handleBurnSwitch(String type){
        // Stored unchecked; only "antiShot" and "burn_after_read" lead to special handling in the
        // send paths.
        burnMode = type;
    }
    @Override
    public void handleImage(ArrayList<String> paths, String text){
        // In "antiShot" mode only one image is allowed. No message is sent here: a local
        // ChatMessage carries the image as source and origin, the antiShot flag and the original
        // text length (0 for empty text) to the no-shot preview, which takes over from there.
        if("antiShot".equals(burnMode)){
            if(paths.size() > 1){
                view.showToast(R.string.noshot_limit4image);
                return;
            }
            ChatMessage m = new ChatMessage();
            m.setUniqueId(StringUtils2.genMessageUniqueId(m));
            Attachment attachment = new Attachment();
            attachment.setSrcUri(paths.get(0));
            attachment.setOriginUri(paths.get(0));
            attachment.setAntiShot(1);
            if(TextUtils.isEmpty(text))
                attachment.setOriginTextLen(0);
            else
                attachment.setOriginTextLen(text.length());
            m.setAttachment(attachment);
            view.intentToNoShotPreview(m);
        }else{
            broadcastImage(paths, null, 0);
        }
    }
}
