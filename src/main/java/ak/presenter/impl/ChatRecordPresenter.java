/*
 * Keeps a chat screen's display rows in step with a pool of loaded messages, keyed by unique id.
 * Messages in the pool are filtered and turned into rows: time labels, plus one row per message.
 * The rows come from generateChatItems, which groups them by day, or from insertOlderPage and
 * insertNewerPage, which add a label after a five-minute gap. Scroll callbacks decide whether to
 * page older or newer history through loadOneOlderPage and loadOneNewerPage, and the trim methods
 * cut the list back from either end. Jumps, status pulls and topic export run their work on an
 * RxJava io thread and apply the results on the main thread. The items list is the same object the
 * adapter holds, so code changes it in place and then notifies the view.
 */
package ak.presenter.impl;

import ak.event.SendMessageEvent;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.ChatMessageTimeComparator;
import app.im.module.LabelTime;
import app.im.module.MessagePool;
import app.im.module.ProgressItem;
import app.im.module.SessionInfo;
import app.im.module.Topic;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.contract.ChatView;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import ak.core.ChatMessageView;
import ak.rx.BaseObserver;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class ChatRecordPresenter extends BasePresenterImpl implements ChatMessageView {

    /**
     * Log tag passed to every Logger call in this presenter.
     */
    private String tag = "IChatRecordPresenterImpl";

    protected IBaseActivity activity;
    protected ChatView view;
    protected Context context;


    /**
     * Ordered display rows, both labels and messages; indexes here are the adapter positions. The
     * same list object is handed to the view through inflateAdapter, so it is cleared and refilled
     * rather than replaced.
     */
    protected List<ProgressItem> items;


    /**
     * While this is null, the drag handlers, the status pull and the bottom jump all return early
     * or emit nothing.
     */
    protected SessionInfo session;
    protected Topic topic;

    /**
     * withId is compared against each message's getWith in justReplaceThisMsg and is also used as
     * the session key. watchedSender only takes effect when it is longer than four characters; see
     * hasWatchedSender.
     */
    protected String
            withId,
            watchedSender,
            chatType;

    /**
     * The drag handlers read loadingPage, and while it is true they start no further page load.
     */
    protected boolean
            enabled = true,

            loadingPage;

    /**
     * Gap in milliseconds (5 × 60 × 1000 = 300000) above which insertOlderMessage and
     * insertNewerMessage add a time label between two neighbouring messages.
     */
    protected final long
            timeWindow = 5 * 60 * 1000;

    /**
     * Held in fields so that destroy() can dispose these subscriptions when the screen goes away.
     */
    protected BaseObserver
            loadObserver,
            bottomObserver,
            jumpObserver;


    /**
     * Every loaded message, keyed by unique id, including messages that are filtered out of the
     * display.
     */
    protected MessagePool
            messagePool = null;

    /**
     * Both trim methods set their flag to true after cutting rows from their end of the list.
     */
    protected boolean
            oldestTrimmed = true,
            newestTrimmed = true;

    public String pendingUid = null;


    /**
     * Rejects a null view, activity or withId; chatType may be null. Items stay null until
     * resetItemList or replaceItems first runs.
     */
    public ChatRecordPresenter(ChatView view, IBaseActivity baseActivity, String withId,String chatType){
        if(view == null || baseActivity == null || withId == null){throw new IllegalArgumentException("params should not be null-in-chat-record-view");}
        this.withId = withId;

        this.activity = baseActivity;
        this.context = activity.getContext();
        this.view = view;
        messagePool = new MessagePool();
        this.chatType = chatType;
    }


    protected void resetItemList(){
        // The first call creates the list and gives it to the adapter. Later calls clear the same
        // list, so the adapter keeps a valid reference.
        if (items == null){
            items = new ArrayList<>();
            view.inflateAdapter(items);
        }else {
            items.clear();
            view.notifyDataChanged();
        }
    }

    @Override
    public void sendOneMessage(ChatMessage msg) {
        // Sending is handed off by posting a SendMessageEvent on the default EventBus; a null
        // message posts nothing.
        if(msg != null){
            SendMessageEvent event = new SendMessageEvent(msg);
            EventBus.getDefault().post(event);
        }
    }


    @Override
    public void updateOneMessage(ChatMessage msg) {
        // Copies the new status onto the pooled instance instead of replacing it. A row whose
        // value is that same instance therefore shows the change without being rebuilt.
        if(msg != null && messagePool != null){
            ChatMessage oldMsg = messagePool.getOneMessage(msg.getUniqueId());
            if(oldMsg != null){
                oldMsg.updateStatus(msg);
            }else {
                Logger.w(tag," update message status failed :"+msg);
            }
        }
        // A zero-delay timer on the main scheduler moves the position lookup and the notify onto
        // the UI thread, so callers may be on any thread.
        Observable.timer(0L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(t -> {
            int msgPosition = getMessagePosition(msg);
            view.notifyItemChanged(msgPosition);
        });
    }


    @Override
    public void removeMessage(ChatMessage msg) {
        // The position is looked up before the pool removal. msg must be non-null, because its
        // unique id is read unconditionally.
        int msgPosition = getMessagePosition(msg);
        messagePool.removeOneMessage(msg.getUniqueId());
        if(msgPosition != -1){
            // A history hint directly above the message is removed together with it; a time label
            // there is removed too unless a message follows that still uses it.
            ProgressItem beforeItem = msgPosition>0?items.get(msgPosition-1):null;
            ProgressItem currentItem = items.get(msgPosition);
            String beforeItemType = beforeItem != null?beforeItem.getType():null;
            ProgressItem afterItem = msgPosition+1<items.size()?items.get(msgPosition+1):null;
            boolean labelShared = afterItem != null && afterItem.getValue() instanceof ChatMessage;
            // For example, with rows [time, A, B], removing A keeps the label because B still
            // follows it, giving [time, B]. With rows [time, A], removing A removes the label too,
            // leaving an empty list.
            if(("time".equals(beforeItemType) && !labelShared)||"history_msg_hint".equals(beforeItemType)){
                items.remove(beforeItem);
            }
            items.remove(currentItem);
            // Row removal is by object, so the label is removed before the message without
            // shifting the message's already-read index.
            view.notifyDataChanged();
        }else{
            Logger.w(tag,"Can't find message in message pool,refresh all message,"+ msg.toString());
            // The message is not among the rows, so the whole list is rebuilt from the pool, which
            // no longer holds the message.
            displayAllMessageInPool();
        }
    }


    @Override
    public void removeMessageBySrc(String from) {
        if(from == null){
            Logger.w(tag,"ni zai dou wo?");
            return;
        }
        // Matching ids are collected first and removed in a second loop, so the pool is not
        // changed while its key set is being iterated. Only the pool is touched here; rows stay
        // until the list is rebuilt.
        ArrayList<String> removeUids = new ArrayList<>();
        Set<Map.Entry<String,ChatMessage>> msgSet = messagePool.entrySet();
        Set<String> uids = messagePool.keySet();
        for(String uid:uids){
            ChatMessage msg = messagePool.getOneMessage(uid);
            if(from.equals(msg.getFrom())){
                removeUids.add(uid);
            }
        }
        for(String uid:removeUids){
            messagePool.removeOneMessage(uid);
        }
    }


    @Override
    public boolean isSkipThisMessage(ChatMessage msg) {
        // Returns true for a null message, for any raw_encryption message, and for a non-raw
        // message that is either unsupported or has status error with a normal sequence number.
        // For example, a plain text message with status error and a normal sequence number is
        // skipped.
        if (msg == null) {
            Logger.w(tag, "message is null");
        } else if (!"raw_encryption".equals(msg.getSecurity()) && (("error".equals(msg.getStatus()) && msg.hasNormalSeqNO())|| !msg.isSupportedMessage())) {
            Logger.w(tag, "for some reason do not add msg into msg pool:" + msg);
        } else if ("raw_encryption".equals(msg.getSecurity())) {
            Logger.w(tag, "encrypted msg:" + msg);
        } else {
            return false;
        }
        return true;
    }


    @Override
    public List<ChatMessage> assembleMessageList(MessagePool msgPool) {
        // Order follows the pool's entry iteration, not time; callers that need time order sort
        // the result, as displayAllMessageInPool does.
        if(msgPool == null){throw new RuntimeException("message pool is null");}
        List<ChatMessage> msgs = new ArrayList<>();
        Logger.w(tag, "before assemble msg,size:"+msgPool.getMessageCount());
        Set<Map.Entry<String,ChatMessage>> entrySet = msgPool.entrySet();
        for (Map.Entry<String,ChatMessage> entry :entrySet){
            String uid = entry.getKey();
            ChatMessage msg = msgPool.getOneMessage(uid);
            if(msg == null){Logger.w(tag,"msg is null:"+uid);continue;}
            // A message is kept only if it passes both filters, the skip rules and the display
            // rules.
            if(!isSkipThisMessage(msg) && !isDoNotDisplayMessage(msg)){
                msgs.add(msg);
            }else{
                Logger.w(tag,"do not display message:"+uid);
            }
        }
        Logger.i(tag,"assemble msg end ,size:"+msgs.size());
        return msgs;
    }


    @Override
    public boolean isDoNotDisplayMessage(ChatMessage msg) {
        // Starts as hidden so that a null message stays hidden. Any non-null message starts as
        // shown, and each rule below can only switch it to hidden.
        boolean doNotDisplay = true;
        if (msg == null) {
            Logger.w(tag, "message is null do not display it");
        } else {
            doNotDisplay = false;
            // needShowEncryption decides the mode. Outside that mode, any security value
            // containing encryption is hidden; a hide status is hidden in every mode. getSecurity
            // must not be null here.
            boolean isAdvanceMode = needShowEncryption();
            if (!isAdvanceMode && msg.getSecurity().contains("encryption")) {
                doNotDisplay = true;
                Logger.w(tag, "normal mode do not display encrypted message");
            }
            if (!isAdvanceMode && "raw_encryption".equals(msg.getSecurity())) {
                doNotDisplay = true;
                Logger.w(tag, "message is not decrypted do not display");
            }
            if ("hide".equals(msg.getStatus())) {
                Logger.w(tag, "message is hidden do not display it");
                doNotDisplay = true;
            }
        }
        return doNotDisplay;
    }


    @Override
    public ProgressItem createTimestampItem(String title, long time) {
        // A label row has type time and a LabelTime value. Several methods test for the time type,
        // or timestamp, to tell labels apart from message rows.
        ProgressItem item = new ProgressItem();
        LabelTime lt = new LabelTime();
        lt.label = title;
        lt.time = time;
        item.setType("time");
        item.setValue(lt);
        return item;
    }


    @Override
    public ProgressItem createMessageItem(ChatMessage msg) {
        // The row type is the message's own type, which is how getAllImageMessage finds image rows
        // and exportTopic finds text rows.
        ProgressItem item = new ProgressItem();
        item.setType(msg.getType());
        item.setValue(msg);
        return item;
    }


    @Override
    public List<ProgressItem> generateChatItems(MessagePool msgPool) {
        Logger.i(tag,"genereate items start on "+ DateUtils.getCurDateStr());
        List<ProgressItem> result = new ArrayList<>();
        List<ChatMessage> msgs = this.assembleMessageList(msgPool);
        if(msgs!= null){
            // The counter advances inside the inner loop, so each pass of the outer loop emits one
            // day's run of messages.
            for (int i = 0; i < msgs.size(); ) {
                ChatMessage msg = msgs.get(i);
                long baseTime = Long.parseLong(msg.getTimestamp());
                // Each run's label carries the first message's time. For example, messages at day1
                // 09:00, day1 18:00 and day2 08:00 give [label 09:00, m1, m2, label day2 08:00,
                // m3].
                ProgressItem titleItem = createTimestampItem(DateUtils.getMDHM(baseTime), baseTime);
                result.add(titleItem);
                ProgressItem msgItem = createMessageItem(msg);
                result.add(msgItem);
                i++;
                while (i < msgs.size()){
                    ChatMessage nextMsg = msgs.get(i);
                    Long nextTime = Long.parseLong(nextMsg.getTimestamp());
                    // Each message is compared with the run's first message (baseTime), not the
                    // previous one, and only the calendar day matters. Timestamps must parse as
                    // longs, or NumberFormatException is thrown.
                    if (DateUtils.isTheSameDay(baseTime, nextTime)){
                        ProgressItem nextItem = createMessageItem(nextMsg);
                        result.add(nextItem);
                        i++;
                    }else{
                        break;
                    }
                }
            }
            Logger.i(tag,"generate items end ,size:"+result.size());
        }
        return result;
    }


    @Override
    public void displayMessageByData(List<ProgressItem> datas) {
        // uiThread and handler come from the base class; a call from any other thread is posted to
        // the UI thread before the list is touched.
        if(Thread.currentThread() != uiThread){
            handler.post(()->{
                replaceItems(datas);
            });
        }else{
            replaceItems(datas);
        }
    }


    private void replaceItems(List<ProgressItem> datas){
        // The list is refilled in place and then handed to the adapter again. When items was null,
        // resetItemList creates it and inflates once before this second inflate.
        if(items!=null){
            items.clear();
        }else {
            resetItemList();
        }

        if(datas != null){
            items.addAll(datas);
        }
        view.inflateAdapter(items);
    }


    @Override
    public void refreshItem(ProgressItem item) {
        if (items == null){
            return;
        }
        int ind = -1;
        // A row matches only if both the id and the unique id are equal. item must hold a
        // ChatMessage, or the cast throws.
        for (int i = 0; i < items.size(); i++) {
            ProgressItem pe = items.get(i);
            if(pe.getValue() instanceof ChatMessage){
                ChatMessage msg = ((ChatMessage) pe.getValue());
                if(msg.getId().equals(((ChatMessage) item.getValue()).getId())
                        &&msg.getUniqueId().equals(((ChatMessage) item.getValue()).getUniqueId())){
                    ind = i;
                    break;
                }
            }
        }
        if (ind == -1){
            Logger.d(tag, "cannot find the view which needs to be updated: " + item.getValue());
        }else {
            int firstP = view.getFirstVisibleItemPosition();
            items.set(ind,item);
            // The second argument is the offset from the first visible row plus one. For example,
            // row 12 with row 10 first visible gives 3.
            view.updateItemView(ind,ind - firstP + 1);
        }
    }


    @Override
    public void displayAllMessageInPool() {
        // Full rebuild: clear the rows, filter the pool, sort with ChatMessageTimeComparator, then
        // append. The append adds a label after each gap longer than five minutes, rather than
        // grouping by day.
        resetItemList();
        List<ChatMessage> msgs = assembleMessageList(messagePool);
        Collections.sort(msgs, new ChatMessageTimeComparator());
        this.insertNewerPage(msgs);
        // insertNewerPage does not notify the view itself, so the refresh is done here, followed
        // by a scroll to the last row.
        this.view.notifyDataChanged();
        pushUpChatRecord();
    }


    @Override
    public void handleMsgPoolAfterSend(ChatMessage msg) {
        if(msg == null){
            Logger.w(tag,"msg is null do not continue");
            return;
        }
        // Hidden messages are neither pooled nor shown. A shown message is appended without any
        // time label, and items must already exist.
        if(isDoNotDisplayMessage(msg)){return;}
        messagePool.addOneMessage(msg);
        ProgressItem item = createMessageItem(msg);
        items.add(item);
        view.notifyItemAdded(items.size()-1);
    }


    @Override
    public void pushUpChatRecord() {
        // Scrolls to the last row; with an empty list the position passed is -1.
        view.positioningMessageListView(items.size()-1,true,0);
    }


    @Override
    public int getMessagePosition(ChatMessage msg) {
        // Returns -1 for a null message or when no list exists yet, so callers test for -1 before
        // indexing.
        if (msg == null || items == null) {
            Logger.w(tag, "msg is null or items is null");
            return -1;
        }
        String uid = msg.getUniqueId();
        int msgPos = this.getMessagePosition(uid);
        return msgPos;
    }


    @Override
    public int getMessagePosition(String uid) {
        if (items == null){
            Logger.w(tag,"items is null");
            return -1;
        }else {
            // The search runs from the end, so recent messages near the bottom are found quickly.
            // It gives the last row holding that unique id, or -1.
            for (int i = items.size() - 1; i >=0; i--) {
                ProgressItem item = items.get(i);
                if(item == null){
                    Logger.w(tag,"excp br,null item");
                    continue;
                }
                Object obj = item.getValue();
                if (obj instanceof ChatMessage) {
                    ChatMessage item_msg = (ChatMessage) obj;
                    if (item_msg.getUniqueId().equals(uid)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * check if a watched sender is set
     */
    protected boolean hasWatchedSender() {
        // For example, "abcd" counts as no watch and "abcde" counts as a watch; ids of four
        // characters or fewer are ignored.
        if (watchedSender == null || watchedSender.length() <= 4){
            return false;
        }else {
            return true;
        }
    }


    /**
     * check the sender of a message matches the watched sender
     */
    protected boolean passesWatchFilter(ChatMessage m) {
        // A null message, or the absence of a watch, passes. Otherwise the sender must equal
        // watchedSender exactly, and getFrom must not be null.
        if (m == null || !hasWatchedSender()){
            return true;
        }else {
            if (m.getFrom().equals(watchedSender)) {
                return true;
            } else {
                Logger.w(tag, "not cur only watched object");
                return false;
            }
        }
    }


    @Override
    public void justReplaceThisMsg(ChatMessage msg) {
        // Messages from other conversations are ignored; msg and its getWith value must be
        // non-null.
        if (!msg.getWith().equals(withId)){
            Logger.w(tag, "not cur user ignore");
            return;
        }

        if (isDoNotDisplayMessage(msg)){
            Logger.w(tag, "donot display this msg-rplc,"+msg);
            return;
        }else if (!passesWatchFilter(msg)){
            return;
        }
        int msgPosition = getMessagePosition(msg);
        // The pool is updated even when the message has no row. A row is only replaced at its
        // position, never appended.
        messagePool.addOneMessage(msg);
        if(msgPosition != -1 ){
            items.set(msgPosition,createMessageItem(msg));
            view.notifyItemChanged(msgPosition);
        }else{
            Logger.i(tag,"replace failed:"+ msg.getUniqueId());
        }
    }

    @Override
    public void refreshMessageReadStatus(ChatMessage msg){
        int position = getMessagePosition(msg);
        // Only a message that is currently shown gets the read-status refresh; -1 is skipped.
        if(position >= 0) view.notifyMessageReadStatusChanged(position,msg);
    }

    @Override
    public void addMessageIntoMessagePool(ChatMessage msg) {
        messagePool.addOneMessage(msg);
    }


    @Override
    public List<ChatMessage> getAllImageMessage() {
        // Collects never_burn image messages that have an attachment, in row order from top to
        // bottom; items must not be null.
        List<ChatMessage> images = new ArrayList<>();
        for(ProgressItem item : items){
            if ("image".equals(item.getType())){
                ChatMessage cm = ((ChatMessage)item.getValue());
                if(cm != null && cm.getAttachment()!=null&& "never_burn".equals(cm.getDestroy())){
                    images.add(((ChatMessage)item.getValue()));
                }
            }
        }
        return images;
    }


    @Override
    public void handleUpDragEvent(int fp, int ep) {
        // Paging runs only in security mode or for the assistant conversation.
        if(!AKeyManager.isSecurity() && !AKeyChatUtils.isAKeyAssistant(withId)){
            Logger.w(tag,"not sec mode forbidden load msg-up-drag");
            return;
        }
        if(fp < 0||ep < 0){
            Logger.w(tag, "illegal position ignore,fp:"+fp+",ep:"+ep);
            return;
        }
        if (items == null) {
            Logger.w(tag, "items is null");
            return;
        }
        if (session == null) {
            Logger.w(tag, "not session ,do not load newer page message");
            return;
        }
        int total = view.getAllChildViewsCount();
        // The fast-down button hides once ep is within the last two child views. For example, with
        // 50 views it hides at ep 48 or higher.
        if(ep >= total -2){
            view.hideFastDown();
        }else{
            view.displayFastDown();
        }
        // load newer page
        ChatMessage msg = messagePool.getNewestMessage();
        if (msg == null) {
            Logger.w(tag, "do not load in this situation");
            return;
        }

        // A newer page loads only near the end. With 100 views, ep 60 loads and ep 59 returns.
        if(ep < total - 40){
            Logger.w(tag, "do not need load newer page end p is:"+ep+", child view count:"+total);
            return;
        }

        if (loadingPage){
            Logger.w(tag, "there is another loading message task is running,stop load newer message");
            return;
        }
        // The newest pooled message is the anchor for the page; the null second argument means
        // there is no jump target.
        loadOneNewerPage(msg,null);
    }


    @Override
    public void handleDownDragEvent(int fp, int ep) {
        if(!AKeyManager.isSecurity() && !AKeyChatUtils.isAKeyAssistant(withId)){
            Logger.w(tag,"not sec mode forbidden load msg-down-drag");
            return;
        }
        if(fp < 0||ep < 0){
            Logger.w(tag, "illegal position ignore,fp:"+fp+",ep:"+ep);
            return;
        }
        if (items == null) {
            Logger.w(tag, "items is null");
            return;
        }
        // Same fast-down rule as handleUpDragEvent.
        if(ep >= view.getAllChildViewsCount()-2){
            view.hideFastDown();
        }else{
            view.displayFastDown();
        }
        // load older page
        if(fp > 40){
            Logger.w(tag, "first p is more than double messages'count in  f-p:"+fp);
            return;
        }
        if (session == null) {
            Logger.w(tag, "null session ,do not load older page message");
            return;
        }
        // first message seq no on the server
        long sts = session.getFirstMessageSeqNo();
        // seq no of the oldest loaded message
        long alreadyFirstSTS = -1;
        // A message with the smallest sequence number is preferred, and isFromNormal records that.
        // Without one, the time-oldest message is used, with isFromNormal false, and it may have
        // no usable sequence number.
        ChatMessage alreadyFirstM = this.messagePool.getSmallestSeqNOMessage();
        boolean isFromNormal;
        if (alreadyFirstM == null){
            alreadyFirstM = this.messagePool.getOldestMessage();
            isFromNormal = false;
        }else {
            isFromNormal = true;
        }

        if (alreadyFirstM != null){
            alreadyFirstSTS = alreadyFirstM.getmSeqNO();
            Logger.i(tag,"find oldest msg,seqNO:"+alreadyFirstSTS+",uid:"+alreadyFirstM.getUniqueId());
        }

        // For example, with the server's first sequence number at 100: a local oldest of 90 means
        // nothing older exists, 150 loads an older page, and no pooled message (-1) also loads,
        // from a null anchor.
        if (alreadyFirstSTS > 0L&& alreadyFirstSTS<= sts){
            Logger.w(tag,"do not need older message,first local seqNO:"+alreadyFirstSTS+",first server seqNO:"+sts);
        }else if (alreadyFirstSTS > sts){
            if (fp > 40){
                Logger.w(tag,"you should not load older message in here:"+fp);
            }else {
                if (loadingPage){
                    Logger.w(tag,"had loading message,pls wait");
                }else {
                    loadOneOlderPage(alreadyFirstM,null,isFromNormal);
                }
            }
        }else {
            if (loadingPage){
                Logger.w(tag,"there is older message ,bug has load task exist,so load later");
            }else {
                if (alreadyFirstSTS <= 0){
                    loadOneOlderPage(alreadyFirstM,null,isFromNormal);
                }else{
                    Logger.w(tag,"what's the ghost,f-l:"+alreadyFirstSTS+",f-s:"+sts);
                }
            }
        }
    }

    /**
     * Adds a page of older messages to the items and the message pool, and returns
     * the number of items added.
     */
    protected int insertOlderPage(List<ChatMessage> page) {
        // Returns the number of rows added, labels included, and notifies the view once at the
        // end.
        int count = 0;
        if (page == null || page.size() == 0){
            Logger.w(tag, "older page is empty");
        }else {
            // Each message is inserted at the top, so walking the page from last to first keeps
            // the page's order in the rows. The page is expected oldest first.
            for (int i = page.size() - 1; i >= 0; i--) {
                ChatMessage m = page.get(i);
                count += this.insertOlderMessage(m);
                addMessageIntoMessagePool(m);
            }
            this.view.notifyDataChanged();
        }
        return count;
    }

    /**
     * Adds a page of newer messages to the items and the message pool, and returns
     * the number of items added.
     */
    protected int insertNewerPage(List<ChatMessage> page) {
        // Appends in page order and returns the number of rows added. Unlike insertOlderPage, it
        // leaves the view notification to the caller.
        int count = 0;
        if (page == null || page.size() == 0) {
            Logger.w(tag, "newer page is empty");
        } else {
            int pageCount = page.size();
            int while_count = items != null ? items.size() : 0;
            for (int i = 0; i < pageCount; i++) {
                ChatMessage m = page.get(i);
                count += this.insertNewerMessage(m);
                addMessageIntoMessagePool(m);
            }
        }
        return count;
    }

    protected boolean isNewItem(ProgressItem item){
        // A message row is new when no row already holds its unique id; other rows always count as
        // new. The insert methods use this to avoid showing a message twice.
        Object object = item.getValue();
        if (object instanceof ChatMessage){
            int pos = getMessagePosition((ChatMessage)item.getValue());
            return (pos == -1);
        }
        return true;

    }

    // Return either 0, 1, or 2. 2 indicates m and one of its time-hints have been
    // added. 1 means only m is added. 0 means m was not added.
    protected int insertOlderMessage(ChatMessage m) {
        // The message enters the pool before the duplicate check, so it is pooled even when no row
        // is added.
        if (isSkipThisMessage(m)||isDoNotDisplayMessage(m)) {
            Logger.w(tag,"for some reason skip this message-add-old:"+m);
            return 0;
        } else {
            this.addMessageIntoMessagePool(m);
        }
        ProgressItem newItem = createMessageItem(m);
        long mts = Long.parseLong(m.getTimestamp());
        if (items.size() == 0){
            ProgressItem hint = createTimestampItem(DateUtils.getMDHM(mts), mts);
            if (isNewItem(newItem)){
                items.add(hint);
                items.add(newItem);
                return 2;
            }
            else{
                return 0;
            }
        }else {
            ProgressItem topItem = items.get(0);
            String type = topItem.getType();
            // When the top row is already a label, the message goes above it with no extra label.
            if("timestamp".equals(type) || "time".equals(type)){
                if (isNewItem(newItem)){
                    items.add(0, newItem);
                    return 1;
                }else{
                    return 0;
                }
            }else {
                try {
                    if (topItem.getValue() instanceof ChatMessage) {
                        long headerts = Long.parseLong( ((ChatMessage)topItem.getValue()).getTimestamp());
                        // For example, with the top message at 10:10 and m at 10:00, the gap is
                        // 600000 ms, which exceeds 300000. The result is [m, label 10:10, top,
                        // ...], with the label carrying the top message's time. A 4-minute gap
                        // gives [m, top, ...].
                        if (headerts - Long.parseLong(m.getTimestamp()) > this.timeWindow) {
                            if (isNewItem(newItem)){
                                items.add(0, newItem);
                                items.add(1, createTimestampItem(DateUtils.getMDHM(headerts), headerts));
                                return 2;
                            }else{
                                return 0;
                            }
                        } else {
                            if (isNewItem(newItem)){
                                items.add(0, newItem);
                                return 1;
                            }
                            return 0;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // Reached when the top row is neither a label nor a message, such as a history hint, or
        // after a parse failure. In both cases nothing is added.
        return 0;
    }

    // Return either 0, 1, or 2. 2 indicates m and one of its time-hints have been
    // added. 1 means only m is added. 0 means m was not added.
    private int insertNewerMessage(ChatMessage m) {
        int l = items.size();
        // Unlike insertOlderMessage, this method does not pool the message; insertNewerPage does
        // that afterwards.
        if (isSkipThisMessage(m) || isDoNotDisplayMessage(m)) {
            Logger.w(tag,"for some reason skip this message-add-new:"+m);
            return 0;
        }
        ProgressItem newItem = createMessageItem(m);
        long mts = Long.parseLong(m.getTimestamp());
        if (l == 0) {// list is empty
            ProgressItem hint = createTimestampItem(DateUtils.getMDHM(mts), mts);
            if (isNewItem(newItem)){
                items.add(hint);
                items.add(newItem);
                return 2;
            }else {
                return 0;
            }
        } else {
            ProgressItem tailItem = items.get(l - 1);
            try {
                Object value = tailItem.getValue();
                if (value instanceof ChatMessage) {
                    long tailts = Long.parseLong(( (ChatMessage) value).getTimestamp());
                    long nmts = Long.parseLong(m.getTimestamp());
                    // For example, with the tail at 10:00 and the new message at 10:06, the gap
                    // exceeds 5 minutes, so [label 10:06, new] is appended, with the label
                    // carrying the new message's time. At 10:04 only the message is appended.
                    if (nmts - tailts > this.timeWindow) {
                        if (isNewItem(newItem)){
                            items.add(createTimestampItem(DateUtils.getMDHM(nmts), nmts));
                            items.add(newItem);
                            return 2;
                        }else{
                            return 0;
                        }
                    } else {
                        if (isNewItem(newItem)){
                            items.add(newItem);
                            return 1;
                        }else{
                            return 0;
                        }
                    }
                } else if (value instanceof LabelTime) {
                    if (isNewItem(newItem)){
                        items.add(newItem);
                        return 1;
                    }else {
                        return 0;
                    }
                }else {
                    if (isNewItem(newItem)){
                        items.add(newItem);
                        return 1;
                    }else {
                        return 0;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        return 0;
    }

    /**
     * 移除最新加载的消息
     * */
    protected int removeNewestItems() {
        // Trimming starts only when there are at least 100 rows.
        if(items == null || items.size() < 100){
            Logger.w(tag,"message is not so much enough,do not remove current count:"+(items!=null?items.size():0));
            return 0;
        }
        int totalCount = 0;
        int removeCount = 0;
        int pageSize = 20;
        // Each removal takes the last element, so index i keeps pointing at the new tail. Labels
        // are removed without counting toward the 20 messages, but both kinds count in the
        // returned total.
        for (int i = items.size()-1; i >=0 ; i--) {
            ProgressItem item = items.get(i);
            Object obj = item.getValue();
            String type = item.getType();
            // The check runs before the row is handled, so once 20 messages are gone the loop
            // stops. Any label above the 20th message stays as the new tail.
            if(removeCount >= pageSize){
                break;
            }
            if( "time".equals(type)||"timestamp".equals(type) ){
                items.remove(item);
                totalCount++;
                continue;
            }
            if(obj instanceof ChatMessage) {
                ChatMessage msg = (ChatMessage) obj;
                // The pool loses the message as well, so a later rebuild from the pool will not
                // bring it back.
                messagePool.removeOneMessage(msg.getUniqueId());
            }
            if(items.remove(item)){
                removeCount++;
                totalCount++;
            }
        }
        newestTrimmed = true;
        // Unlike removeOldestItems, this method refreshes the view itself.
        view.notifyDataChanged();
        return totalCount;
    }


    /**
     * 删除最老加载的消息
     * */
    protected int removeOldestItems() {
        int removeCount = 0;
        if(items == null || items.size() < 100){
            Logger.w(tag,"message is not so much enough,do not remove oldest page:"+(items!=null?items.size():0));
            return removeCount;
        }
        int totalCount = items.size();
        // Removes the pool size modulo 20 messages, or 20 when the size is an exact multiple. For
        // example, a pool of 107 gives 7 and a pool of 120 gives 20. The pool size is read before
        // any removal.
        int deleteCount = messagePool.size()%20==0?20:messagePool.size()%20;
        for (int i= 0;i < totalCount;i++){
            // The head row is always taken, since each removal shifts the rest up. Labels are
            // dropped without counting.
            ProgressItem item = items.get(0);
            Object obj = item.getValue();
            String type = item.getType();
            if("timestamp".equals(type) || "time".equals(type)){
                items.remove(item);
                continue;
            }
            if(obj instanceof ChatMessage) {
                ChatMessage msg = (ChatMessage) obj;
                messagePool.removeOneMessage(msg.getUniqueId());
            }
            if(items.remove(item))
                removeCount++;
            if(removeCount >= deleteCount){
                break;
            }
        }
        oldestTrimmed = true;
        // The view is not notified here; the caller has to refresh it.
        return removeCount;
    }


    @Override
    public void jumpToMessage(ChatMessage message,boolean currentSession) {

        // Same security-mode gate as the drag handlers.
        if(!AKeyManager.isSecurity() && !AKeyChatUtils.isAKeyAssistant(withId)){
            Logger.w(tag,"not sec mode forbidden load msg-jump-msg");
            return;
        }

        jumpObserver = new BaseObserver<ChatMessage>(){

            @Override
            public void onNext(ChatMessage  next) {
                if(next == null|| next.getUniqueId()==null){
                    Logger.w(tag,"message is null do not continue next"+next);
                    return;
                }
                boolean msgInMsgPool = messagePool.containsKey(next.getUniqueId());
                int targetMessagePosition = getMessagePosition(next);
                Logger.i(tag,"start execute on next");
                // If the message is in the pool and has a row, the list scrolls to it. If it is in
                // the pool with no row, only a warning is logged.
                if(msgInMsgPool) {
                    Logger.i(tag,"start execute on next-in-pool");
                    if(-1 != targetMessagePosition ){
                        int totalCount = items.size();
                        int bottomOffset = 0;
                        View lastChild = view.getChildView(view.getChildCount()-1);
                        View rv = view.getRecyclerView();
                        if (lastChild == null || rv==null){
                        }else {
                            bottomOffset = rv.getBottom() - lastChild.getBottom();
                        }
                        Logger.i(tag,"find target message ,position to it,total count:"+totalCount+",p:"+targetMessagePosition+",offsetY:"+bottomOffset);
                        // For example, with 50 rows a target at 48 or 49 scrolls to row 49, so the
                        // last rows are shown flush with the bottom offset. A target at 47 scrolls
                        // to 47.
                        view.positioningMessageListView(targetMessagePosition>=(totalCount-2)?totalCount -1:targetMessagePosition,true, bottomOffset);
                    } else {
                        Logger.w(tag, "some data synchronize error pls fix it.");
                    }
                }else{
                    Logger.i(tag,"start execute on next-not -in-pool");
                    ChatMessage oldest = messagePool.getOldestMessage();
                    ChatMessage newest = messagePool.getNewestMessage();

                    long t0 = Long.parseLong(next.getTimestamp());
                    long t1 = oldest != null ? Long.parseLong(oldest.getTimestamp()) : Long.parseLong(next.getTimestamp());
                    // When the pool is empty, both bounds fall back to the target's own time. The
                    // range check below then matches and nothing loads.
                    long t2 = newest != null ? Long.parseLong(newest.getTimestamp()) : Long.parseLong(next.getTimestamp());


                    // A target inside the pool's time span that is not pooled cannot be placed by
                    // paging, so the jump stops here.
                    if (t1<=t0 && t0<= t2){
                        Logger.w(tag, "some error happened,pls fix it");
                        return;
                    }
                    // An older target moves the list to the top and loads an older page anchored
                    // at the oldest pooled message, passing the target so the loader can position
                    // on it.
                    if(t0 < t1){
                        Logger.i(tag,"not in current message pool load older page,older seqno:"+oldest.getmSeqNO());
                        view.positioningMessageListView(0,false,0);
                        loadOneOlderPage(oldest,next,false);
                    }else if(t2 < t0){
                        Logger.i(tag,"not in current message pool load newer page,newest seqno:"+newest.getmSeqNO());
                        view.positioningMessageListView(items.size(),false,0);
                        loadOneNewerPage(newest,next);
                    }else{
                        //ignore
                        Logger.w(tag,"other br can not position message,t1:"+t0+",t2:"+t1+",t3:"+t2);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Logger.w(tag,"load target message error");
            }

            @Override
            public void onComplete() {
                Logger.i(tag, "load  target message is over");
            }

        };

        // The source just re-emits the given message on the io scheduler. A null message completes
        // without any onNext, so the observer does nothing.
        ObservableOnSubscribe<ChatMessage> ChatMessageOnSubLoadLocal = e->{
            ChatMessage m = message;
            if(message == null){
                Logger.i(tag, "target  message is null load from db");
            }
            if(m == null){
                Logger.w(tag,"there is nothing  message");
                e.onComplete();
            }else{
                Logger.i(tag,"target  message ,uid:"+m.getUniqueId()+":"+m.getTime());
                e.onNext(m);
                e.onComplete();
            }
        };
        Observable.create(ChatMessageOnSubLoadLocal).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(jumpObserver);
    }

    public void jumpToMessage(String uid){
        Logger.i(tag,"start jump to message:"+uid);
        Observable.create((ObservableOnSubscribe<ChatMessage>) e -> {
            // Looks the message up by unique id on the io thread, then runs the message-based jump
            // on the main thread.
            ChatMessage cm = MessageManager.getInstance().getOneMessageByUniqueId(uid);
            e.onNext(cm);
            e.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<ChatMessage>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(ChatMessage cm) {
                if(cm != null){
                    Logger.i(tag,"really jump to msg"+cm);
                    jumpToMessage(cm,false);
                }else{
                    Logger.w(tag,"msg is null:"+uid);
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void jumpToMessageListBottom() {

        if(!AKeyManager.isSecurity() && !AKeyChatUtils.isAKeyAssistant(withId)){
            Logger.w(tag,"not sec mode forbidden load msg-jump-bottom");
            return;
        }

        bottomObserver = new BaseObserver<ChatMessage>(){

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Logger.w(tag,"you want to bottom ,but unfortunately some error happen");
                    }

                    @Override
                    public void onComplete() {
                        Logger.i(tag, "here you are ,find complete");
                    }

                    @Override
                    public void onNext(ChatMessage m) {
                        view.hideFastDown();
                        jumpToMessage(m,false);
                    }
                };


                // Emits the session's last stored message for withId, or the newest pooled message
                // when there is none. With a null session it emits nothing and never completes.
                ObservableOnSubscribe<ChatMessage> oso = e ->{
                    if (session != null){
                        ChatMessage m = MessageManager.getLastSessionMessage(withId);
                        if (m== null){
                            ChatMessage newest = messagePool.getNewestMessage();
                            e.onNext(newest);
                            e.onComplete();
                        }else{
                            e.onNext(m);
                            e.onComplete();
                        }
                    }
                };

                // The source runs on io wherever subscribeOn sits in the chain, and results are
                // observed on the main thread.
                Observable.create(oso).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(bottomObserver);
    }


    // After a session sync, tries to load a newer page and pulls the status of loaded messages.
    @Override
    public void handleSessionSyncFinishEvent() {
        Logger.i(tag,"receive session sync finish event start try to pull message if necessary");
        // Reuses the scroll rule with the current visible range, so a newer page loads only if the
        // list is near its end.
        int firstP = view.getFirstVisibleItemPosition();
        int lastP= view.getLastVisibleItemPosition();
        handleUpDragEvent(firstP,lastP);
        pullMissingStatus();
    }

    private void pullMissingStatus() {
        if (session == null){
            Logger.w(tag, "session is null");
            return;
        }
        // The server's first sequence number must be positive before any range is pulled.
        long sts = session.getFirstMessageSeqNo();
        if (sts <= 0){
            return;
        }
        ChatMessage oldMsg = messagePool.getOldestMessageExceptTips();
        ChatMessage bigMsg = messagePool.getBiggestSeqNOMessage();
        if (oldMsg == null || bigMsg ==null){
            Logger.w(tag,"msg is null");
            return;
        }
        long firstSeqNo = oldMsg.getmSeqNO();
        long lastSeqNo = bigMsg.getmSeqNO();
        Logger.i(tag,"oldMsgSeqNo:"+firstSeqNo+",bigMsgSeqNo:"+lastSeqNo+",firstSeqNoServer:"+sts);
        if (firstSeqNo <= 0 || lastSeqNo <= 0){
            return;
        }
        // The range always starts at the oldest non-tip message and ends at the larger of the
        // server's first number and the local biggest. For example, first 80, biggest 90 and
        // server 100 pull 80–100; first 120, biggest 150 and server 100 pull 120–150.
        if (lastSeqNo < sts){
            pullMessageStatus(firstSeqNo, sts);
        }else {
            pullMessageStatus(firstSeqNo, lastSeqNo);
        }
    }

    protected void pullMessageStatus(long fst, long lst) {
        BaseObserver<List<ChatMessage>> bo = new BaseObserver<List<ChatMessage>>() {
            @Override
            public void onNext(List<ChatMessage> statuses) {
                if (statuses == null){
                    Logger.w(tag, "after pulling message status,result is empty");
                }else{
                    //handle the message
                    for (ChatMessage msg : statuses){
                        if (msg == null){
                            Logger.w(tag, "unfortunately statusMsg is null");
                            continue;
                        }
                        String uid = msg.getUniqueId();
                        ChatMessage msgInPool = messagePool.getOneMessage(uid);
                        String status = msg.getReadStatus();
                        // Statuses for messages that are not pooled are skipped.
                        if (msgInPool == null){
                            Logger.w(tag, "msgInPool is empty,some error happen,this msg should be exist in message pool：" +uid+",status:"+status);
                            continue;
                        }
                        String sync_status = msg.getStatus();
                        // A delete or hide status removes the message from the pool and from the
                        // rows. Any other status overwrites the read status and the status on the
                        // pooled instance. When a status is given, the pooled read status must be
                        // non-null.
                        if("delete".equals(sync_status)||"hide".equals(sync_status)){
                            messagePool.removeOneMessage(uid);
                            removeMessage(msgInPool);
                        }else{
                            if(status != null && !msgInPool.getReadStatus().equals(status)){
                                msgInPool.setReadStatus(status);
                            }
                            if(sync_status !=null){
                                msgInPool.setStatus(sync_status);
                            }

                        }
                    }
                    // One refresh after the whole batch, instead of one per message.
                    view.notifyDataChanged();
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onComplete() {

            }
        };
        Observable.create((ObservableOnSubscribe<List<ChatMessage>>) e -> {
            // A null session makes the source return without completing, so the observer gets
            // nothing.
            if (session == null) {
                Logger.w(tag, "session info is null");
                return;
            }
            String jid = session.getSessionId();
            List<ChatMessage> statues = MessageManager.pullSingleChatMessageStatus(jid, fst, lst);

            if(statues != null){
                e.onNext(statues);
            }
            e.onComplete();
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(bo);
    }


    /**
     * A row with no value. removeMessage drops this hint together with the message directly below
     * it.
     */
    public ProgressItem createHistoryMessageHint(){
        ProgressItem item = new ProgressItem();
        item.setType("history_msg_hint");
        return item;
    }



    @Override
    public void destroy() {
        // Only the three stored subscriptions are disposed. Those created in pullMessageStatus,
        // jumpToMessage(String) and exportTopic are not kept in fields.
        if (loadObserver != null) {
            this.loadObserver.dispose();
            this.loadObserver = null;
        }
        if (jumpObserver!= null){
            jumpObserver.dispose();
            jumpObserver = null;
        }
        if (bottomObserver != null){
            bottomObserver.dispose();
            bottomObserver = null;
        }
    }


    @Override
    public ChatMessage getOneMessageByUid(String uid) {
        // Returns null for a missing message or for a null uid.
        ChatMessage msg = null;
        if (messagePool != null && uid != null){
             msg =messagePool.getOneMessage(uid);
        }else{
            Logger.w(tag,"get one message failed for null message pool or uid:"+uid);
        }
        return msg;
    }

    /**
     * removes the messages from jid that are not newer than time, when the chat history is cleared remotely
     */
    @Override
    public void handleJidRemoteDestroy(String jid, long time) {
        if(jid == null || time < 0){
            Logger.w(tag,"illegal params do not handle remote destroy");
            return;
        }
        ArrayList<ChatMessage> datas = new ArrayList<>();
        Set<Map.Entry<String,ChatMessage>> set = messagePool.entrySet();
        for (Map.Entry<String,ChatMessage> entry :set){
            ChatMessage msg = entry.getValue();
            long mts = Long.parseLong(msg.getTimestamp());
            // A sender matches when it equals jid or contains it, so an address with jid inside it
            // counts too. Messages at or before the given time are removed.
            if(jid.equals(msg.getFrom())||msg.getFrom().contains(jid)){
                if(mts <= time){
                    removeMessage(msg);
                }
            }
        }
    }



    @Override
    public SessionInfo getSessionInfo() {
        return session;
    }

    public void updateMessage(ChatMessage chatMessage){
        // The pooled entry is replaced, not updated in place, and only when the uid is already
        // pooled.
        if(chatMessage != null && messagePool != null){
            ChatMessage oldMsg = messagePool.getOneMessage(chatMessage.getUniqueId());
            if(oldMsg != null){
                messagePool.put(chatMessage.getUniqueId(),chatMessage);
            }else{
                Logger.w(tag," update message status failed :"+chatMessage);
            }
        }
        int index = getMessagePosition(chatMessage);
        if (index != -1){
            items.set(index, createMessageItem(chatMessage));
            view.notifyItemChanged(index);
        }else {
            // A message without a row is appended at the end with no time label, whether or not it
            // was pooled.
            items.add(createMessageItem(chatMessage));
            view.notifyItemAdded(items.size() - 1);
        }
    }

    @Override
    public String getChatType(){
        return this.chatType;
    }

    @Override
    public void setTopic(Topic topic) {
        this.topic = topic;
    }

    @Override
    public void exportTopic() {
        // A missing list or a missing topic shows the same toast and exports nothing.
        if (items == null) {
            Logger.w(tag,"messages is null pls check it");
            activity.showToast(R.string.nothing_topic_can_exported);
            return;
        }
        if (topic == null) {
            Logger.w(tag,"topic is null pls check it");
            activity.showToast(R.string.nothing_topic_can_exported);
            return;
        }
        activity.showPGDialog(R.string.exporting);
        Observable.create((ObservableOnSubscribe<File>) emitter -> {
            StringBuilder export =null;
            // Only never_burn text rows are exported, in row order. Each one adds a formatted
            // sender-and-content line followed by a formatted time line.
            for(ProgressItem item : items){
                if ("text".equals(item.getType())) {
                    ChatMessage msg = (ChatMessage) item.getValue();
                    String content = msg.getContent();
                    if("never_burn".equals(msg.getDestroy())){
                        if (export == null){
                            export = new StringBuilder();
                        }
                        // The display name is looked up from the part of the sender before the
                        // first @.
                        String from = getDisplayNameIgnoreRemark(msg.getFrom().split("@")[0]);
                        export.append(activity.getContext().getString(R.string.topic_export_format, from, content));
                        String time = DateUtils.getFormatedTopicTime(context, Long.parseLong(msg.getTimestamp()));
                        export.append(activity.getContext().getString(R.string.topic_export_sender_time, time));
                    }
                }
            }
            // With nothing to export, the toast is posted to the UI thread and the stream
            // completes, and onComplete closes the progress dialog.
            if(export == null){
                handler.post(() -> activity.showToast(R.string.nothing_topic_can_exported));
                emitter.onComplete();
                return;
            }
            String title = topic.name;
            // The title is cut to 64 characters before trimming, so spaces exposed by the cut are
            // removed too. topic.name must not be null.
            if(title.length() > 64){
                title = title.substring(0,64);
            }
            title = title.trim();
            String fileName = activity.getContext().getString(R.string.exported_topic_file_name,title);
            String filePath = FileUtils.getFilePathByWith(withId);
            File exportedFile = new File(filePath+fileName);
            int i = 1;
            // Free names are found by adding a counter. For example, if the file for "Plan"
            // exists, "Plan-1" is tried, then "Plan-2".
            while (exportedFile.exists())
            {
                String temp = title + "-"+i;
                fileName = activity.getContext().getString(R.string.exported_topic_file_name,temp);
                exportedFile = new File(filePath+fileName);
                i++;
            }
            try {
                // The text is encoded with the platform default charset and decoded as UTF-8
                // before writing. The checked exception cannot occur for UTF-8 but must still be
                // caught.
                FileUtils.write(exportedFile,new String(export.toString().getBytes(),"utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            emitter.onNext(exportedFile);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<File>() {
                    @Override
                    public void onNext(File file) {
                        // Shares the written file through an ACTION_SEND intent whose stream is a
                        // FileProvider uri.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, AKeyChatUtils.getUriByFileProvider(activity.getContext(), file));
                        intent.setType("file/*");
                        AKeyChatUtils.handleOutsideIntent(intent, activity.getActivity());
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // The progress dialog closes on both error and completion.
                        activity.dismissPGDialog();
                    }

                    @Override
                    public void onComplete() {
                        activity.dismissPGDialog();
                    }
                });
    }
}
