/*
 * Shows a four-column grid of chat actions (pictures, camera, short video, calls, contact cards,
 * files, votes, reviews and an unstable chat) and runs the tapped action against the screen
 * hosting it. A static table, built once when the class loads, maps each op key to its icon, label
 * and key. That table decides which keys are valid, both when callers add ops and when a tap
 * arrives. The adapter starts with five default ops and rebuilds its list from a key-sorted map
 * whenever ops are added or removed. prepare must be called before taps do anything, and the
 * unstable chat op also needs setConnectionService, or taps only log a warning.
 */
package app.im.ui.view;

import ak.aidl.IUnStableCallService;
import ak.event.ToastEvents;
import app.im.AppContext;
import app.im.R;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.UnStableChatManager;
import ak.im.ui.activity.AChatActivity;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.GroupReviewActivity;
import ak.im.ui.activity.GroupVoteActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.NewBroadcastActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.ui.activity.RecentChatListActivity;
import app.utils.AKeyChatUtils;
import app.utils.DoubleClickUtil;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.VoipCallStarter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChatUtilGridView extends RecyclerView{
    //新增类型需要放在srrayMap中管理,KEY为操作类型，VALUE为字符串，类型，资源映射
    //key值唯一表示一种小操作
    private static SparseArray<OpUnit> opUnits=new SparseArray<>(8);
    /**
     * Op codes, used as keys in both the static table and the adapter map. SparseArray keeps its
     * keys in ascending order, so the grid shows ops sorted by these values rather than in the
     * order they were added; e.g. voice call 0x01 comes before unstable chat 0x02, which comes
     * before send file 0x11.
     */
    public static int opSelectImage=0x61,
            opTakePicture=0x62,
            opMicroVideo=0x63,//小视频聊天
            opVideoCall=0x41,//视频通话
            opVoiceCall=0x01,//音频通话
            opSendCard=0x12,//发送名片
            opSendFile=0x11,//发送文件
            opGroupVote=0x31,//群投票
            opWordPicture=0x51,
            opGroupReview=0x32,//群审批
            opUnstableChat=0x2;

    private String logTag="ChatUtilGridView";
    private Context context;
    private OpAdapter opAdapter;
    private LayoutInflater inflater;

    //do prepared .
    private String targetName;
    private String sessionKey;
    private IBaseActivity chatHost;
    /**
     * Set through setConnectionService; the unstable chat op logs and returns while it is null.
     */
    private IUnStableCallService connectionService;

    static {
        Context ctx=AppContext.get();
        if(ctx!=null){
            opUnits.put(opSelectImage,new OpUnit(R.drawable.chat_select_image,ctx.getString(R.string.picture),opSelectImage));
            opUnits.put(opTakePicture,new OpUnit(R.drawable.chat_take_pic,ctx.getString(R.string.shooting),opTakePicture));
            opUnits.put(opMicroVideo,new OpUnit(R.drawable.chat_micro_video,ctx.getString(R.string.record_a_scene_video),opMicroVideo));
            opUnits.put(opVideoCall,new OpUnit(R.drawable.video_call,ctx.getString(R.string.video_call),opVideoCall));
            opUnits.put(opVoiceCall,new OpUnit(R.drawable.chat_voice_call,ctx.getString(R.string.voice_call),opVoiceCall));
            opUnits.put(opSendCard,new OpUnit(R.drawable.chat_send_vcard,ctx.getString(R.string.send_contact),opSendCard));
            opUnits.put(opSendFile,new OpUnit(R.drawable.chat_send_file,ctx.getString(R.string.send_file),opSendFile));
            opUnits.put(opWordPicture,new OpUnit(R.drawable.word_picture,ctx.getString(R.string.send_word_picture),opWordPicture));
            opUnits.put(opGroupVote,new OpUnit(R.drawable.ic_group_vote,ctx.getString(R.string.group_vote),opGroupVote));
            opUnits.put(opUnstableChat,new OpUnit(R.drawable.unstable_chat,ctx.getString(R.string.unstable_chat),opUnstableChat));
            opUnits.put(opGroupReview,new OpUnit(R.drawable.group_review,ctx.getString(R.string.group_review),opGroupReview));
        }
    }

    public ChatUtilGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // context must be assigned before initView, because the adapter's constructor reads it to
        // load its default labels.
        this.context=context;
        initView(context,attrs,defStyle);
    }

    public ChatUtilGridView(Context context){
        this(context,null);
    }
    public ChatUtilGridView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    /**
     * prepare the host and chat target of this view.
     * @param activity attached activity.
     * @param targetName chat target name.
     * @param sessionKey session key.
     */
    public void prepare(IBaseActivity activity,String targetName,String sessionKey){
        // Must run before any tap is handled, since handleOpClick drops every click while chatHost
        // is null. targetName is the user name or group id that the call, card, file, vote and
        // review actions act on.
        this.chatHost =activity;
        this.targetName =targetName;
        this.sessionKey =sessionKey;
    }

    /**
     * 初始化视图.
     * @param context 上下文
     * @param attrs 属性
     * @param defStyle 默认的样式
     * */
    private void initView(Context context, AttributeSet attrs, int defStyle) {
        opAdapter=new OpAdapter();
        // Four columns, so the five default ops take two rows.
        setLayoutManager(new GridLayoutManager(context,4));
        setAdapter(opAdapter);
        //设置单击事件监听器
        opAdapter.clickListener=view -> handleOpClick((OpUnit) view.getTag());
        // Holders are only inflated later, at layout time, so inflater is set before
        // onCreateViewHolder first runs.
        inflater=LayoutInflater.from(context);
    }

    /**
     * handle the click event ,this will process the event inner.
     * @param unit click op unit.
     * */
    private void handleOpClick(OpUnit unit){
        // Guards run in order: host attached, unit present, key in the static table, then secure
        // mode. Each failure logs or toasts and returns without acting.
        if(chatHost ==null){
            Logger.w(logTag,"you should let this view can find a activity which it attached");
            return;
        }
        if(unit ==null){
            Logger.w(logTag,"null unit do not handle it");
            return;
        }
        if(!isValidOp(unit.opKey)){
            Logger.w(logTag,"illegal key do not handle it ");
            return ;
        }
        Logger.i(logTag,"click unit:"+unit.opKey);
        //非安全模式，禁止发送.
        if(AKeyManager.isSecurity()||AKeyChatUtils.isAKeyAssistant(targetName)) { //为私密模式
        } else {
            Logger.w(logTag, "normal mode ,forbidden send msg");
            EventBusUtils.sendEvent(new ToastEvents(context.getString(R.string.no_sec_mode_forbidden_send_msg)));
            return;
        }
        // The host activity's concrete type picks the branch for several ops below; a host type
        // that an op does not check for makes that op do nothing.
        Activity activity = chatHost.getActivity();
        //选取照片
        if(opSelectImage==unit.opKey){
            AKeyChatUtils.startSelectImageActivity(chatHost, null);
        }
        //打开相机
        else if (opTakePicture==unit.opKey) {

            // GroupChatActivity and ChatActivity share BaseChatActivity's takePicture; host types
            // not listed here get no camera action.
            if (activity instanceof GroupChatActivity) {
                ((BaseChatActivity) activity).takePicture();
            } else if (activity instanceof ChatActivity) {
                ((BaseChatActivity) activity).takePicture();
            } else if (activity instanceof NewUnStableChatActivity){
                ((NewUnStableChatActivity)activity).takePicture();
            } else if (activity instanceof NewBroadcastActivity){
                ((NewBroadcastActivity)activity).takePicture();
            }
        }
        //小视频录制
        else if(opMicroVideo==unit.opKey) {
            AKeyChatUtils.startVideoRecord(chatHost.getActivity());
        }
        //视频通话
        else if(opVideoCall==unit.opKey){
            //群聊视频
            if (activity instanceof GroupChatActivity) {
                // Group chats go to prepareAVCall with true here, while the voice branch passes
                // false.
                AKeyChatUtils.prepareAVCall(activity, targetName, true);
            } else {
                //发起视频通话
                //双击检测，添加防止重复点击功能
                if(DoubleClickUtil.isFastDoubleClick())
                    return;
                //视频通话
                UserManager contactManager= UserManager.getInstance();
                // The fast double-click check above returns before a second call can start.
                // VoipCallStarter gets call type 2 here and 1 in the voice branch.
                User targetUser = contactManager.getUserInfoByName(targetName);
                VoipCallStarter starter=new VoipCallStarter(chatHost,targetUser, 2);
                starter.makeCall();
            }
        }
        //音频通话
        else if(opVoiceCall==unit.opKey){
            //双击检测，添加防止重复点击功能
            //群聊语音通话
            if (activity instanceof GroupChatActivity) {
                AKeyChatUtils.prepareAVCall(activity, targetName, false);
            } else if (AKeyChatUtils.isAKeyAssistant(targetName)
                    || AppConfigManager.getInstance().getUsername().equals(targetName)) {
                // Calling the assistant account, or a target equal to the logged-in username, only
                // shows a hint toast instead of dialing.
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(context.getString(R.string.call_customerservice_hint)));
            } else {
                if(DoubleClickUtil.isFastDoubleClick())
                return;
                //语音通话
                UserManager contactManager= UserManager.getInstance();
                User targetUser = contactManager.getUserInfoByName(targetName);
                VoipCallStarter starter=new VoipCallStarter(chatHost,targetUser, 1);
                starter.makeCall();
            }
        }
        //发送名片
        else if(opSendCard==unit.opKey){
            // All three card paths open RecentChatListActivity for a result with request code 26
            // and the same purpose extra. Only the group path adds the group id under "ucg-n"; the
            // assistant target gets a toast instead.
            if (activity instanceof GroupChatActivity) {
                String groupId = targetName;
                Intent intent = new Intent();
                intent.setClass(activity, RecentChatListActivity.class);
                intent.putExtra("purpose", "select_a_target_send_card");
                intent.putExtra("ucg-n", groupId);
                activity.startActivityForResult(intent, 26);
            } else {
                if (activity instanceof NewBroadcastActivity) {
                    Intent intent = new Intent();
                    intent.setClass(chatHost.getContext(), RecentChatListActivity.class);
                    intent.putExtra("purpose", "select_a_target_send_card");
                    activity.startActivityForResult(intent, 26);
                } else if (AKeyChatUtils.isAKeyAssistant(targetName)) {
                    UserManager contactManager = UserManager.getInstance();
                    User targetUser = contactManager.getUserInfoByName(targetName);
                    // The hint is formatted with the assistant's display name, so
                    // getUserInfoByName must return a user for that name.
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(context.getString(R.string.card_customerservice_hint), targetUser.getDisplayName())));
                } else {
                    Intent intent = new Intent();
                    intent.setClass(chatHost.getContext(), RecentChatListActivity.class);
                    intent.putExtra("purpose", "select_a_target_send_card");
                    activity.startActivityForResult(intent, 26);
                }
            }
        }
        //发送文件
        else if(opSendFile==unit.opKey){
            // Taken only when the host is a ChatActivity and the target is the assistant; file
            // transfer to the assistant is refused with a toast naming it.
            if ((activity instanceof ChatActivity
                    || activity instanceof GroupChatActivity)
                    && activity instanceof ChatActivity
                    && AKeyChatUtils.isAKeyAssistant(targetName)) {//不支持跟客服的文件传输
                UserManager contactManager= UserManager.getInstance();
                User targetUser = contactManager.getUserInfoByName(targetName);
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(context.getString(R.string.un_customer_service_sendfile), targetUser.getDisplayName())));
            } else if (activity instanceof ChatActivity || activity instanceof GroupChatActivity) {
                // Chats in burn-after-read or antiShot mode refuse files. Otherwise storage read
                // permission is requested, and the picker opens only once it is granted; a denial
                // goes to handleStorageDenied.
                String destroy = ((BaseChatActivity) activity).getDestroy();
                if ("burn_after_read".equals(destroy) || "antiShot".equals((destroy))) {
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(context.getString(R.string.files_not_suport_burn)));
                } else {
                    chatHost.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(granted -> {
                        if (granted) {
                            AKeyChatUtils.startFilePickActivity(chatHost.getActivity());
                        } else {
                            AKeyChatUtils.handleStorageDenied(chatHost);
                        }
                    });
                }
            } else if (activity instanceof AChatActivity) {
                chatHost.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(granted -> {
                    if (granted) {
                        AKeyChatUtils.startFilePickActivity(chatHost.getActivity());
                    } else {
                        AKeyChatUtils.handleStorageDenied(chatHost);
                    }
                });
            } else if (activity instanceof NewBroadcastActivity) {
                // Broadcasts follow the same destroy-mode rule as chats, reading the mode from
                // NewBroadcastActivity.
                String destroy = ((NewBroadcastActivity)activity).getDestroy();
                if ("burn_after_read".equals(destroy) || "antiShot".equals((destroy))) {
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(context.getString(R.string.files_not_suport_burn)));
                } else {
                    chatHost.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(granted -> {
                        if (granted) {
                            AKeyChatUtils.startFilePickActivity(chatHost.getActivity());
                        } else {
                            AKeyChatUtils.handleStorageDenied(chatHost);
                        }
                    });
                }
            }
        }
        //群投票
        else if(opGroupVote==unit.opKey){
            // targetName is passed as the group id under "aim_group", the same extra name used for
            // the review screen below.
            Intent intent = new Intent(chatHost.getContext(), GroupVoteActivity.class);
            intent.putExtra("aim_group", targetName);
            activity.startActivity(intent);
        }
        else if(opUnstableChat==unit.opKey){
            // Needs the service set by setConnectionService; createUnstableChat receives it along
            // with the target user and the host activity.
            if(connectionService==null){
                Logger.w(logTag,"service is null");
                return;
            }
            UserManager contactManager= UserManager.getInstance();
            User u= contactManager.getUserInfoByName(targetName);
            UnStableChatManager.getIntance().createUnstableChat(u,activity,connectionService);
        }
        //群审批
        else if (opGroupReview == unit.opKey) {
            Intent intent = new Intent(activity, GroupReviewActivity.class);
            intent.putExtra("aim_group", targetName);
            activity.startActivity(intent);
        }
    }
    public void setConnectionService(IUnStableCallService connectionService) {
        this.connectionService=connectionService;
    }

    /**
     * 添加一些操作.
     * @param array 传入的操作类型
     * */
    public void addSomeOP(SparseIntArray array){
        // Op codes are taken from the array's values, not its keys; see OpAdapter.addSomeOP.
        opAdapter.addSomeOP(array);
    }

    public void addSomeOP(ArrayList<Integer> list){
        opAdapter.addSomeOP(list);
    }
    public void removeVideoRecord(){
        opAdapter.removeVideoRecord();
        // The adapter method only rebuilds its list, so this notify is what updates the grid. It
        // runs even when short video was already absent.
        opAdapter.notifyDataSetChanged();
    }
    /**
     * 判断操作是否合法
     * @param opKey 操作码
     * */
    private boolean isValidOp(int opKey){
        // Checks the static table, not the ops shown, so a key can be valid yet absent from the
        // grid.
        return opUnits.get(opKey)!=null;
    }


    /**
     * Caches the title, icon and root views of one grid item so binding needs no lookups.
     */
    private class OpViewHolder extends RecyclerView.ViewHolder{
        private TextView titleView;
        private ImageView iconView;
        private View rootView;
        public OpViewHolder(View itemView) {
            super(itemView);
            rootView=itemView;
            titleView=(TextView)itemView.findViewById(R.id.tv_chat_op);
            iconView=(ImageView)itemView.findViewById(R.id.iv_chat_op);
        }
    }
    private class OpAdapter extends RecyclerView.Adapter<OpViewHolder>{
        /**
         * Ops currently shown, keyed by op code; its ascending key order sets the grid order
         * through rebuildList.
         */
        private SparseArray<OpUnit> opsMap;
        /**
         * Flat copy of opsMap's values that adapter positions index into; rebuilt in place after
         * each change.
         */
        private List<OpUnit>opList;
        /**
         * Set by initView after construction; onBindViewHolder attaches it to every item.
         */
        private View.OnClickListener clickListener;
        public OpAdapter() {
            initOps();
        }

        /**
         * 初始化op列表.
         * */
        private void initOps(){
            // Default ops use the adapter's own labels, which for pictures and contact cards are
            // different strings from those in the static table. Sorted by key, they appear as send
            // file (0x11), send card (0x12), pictures (0x61), camera (0x62) and short video
            // (0x63).
            opsMap=new SparseArray<>(8);
            opsMap.put(opSelectImage, new OpUnit(R.drawable.chat_select_image,context.getString(R.string.send_pic), opSelectImage));
            opsMap.put(opTakePicture, new OpUnit(R.drawable.chat_take_pic,context.getString(R.string.shooting), opTakePicture));
            opsMap.put(opMicroVideo, new OpUnit(R.drawable.chat_micro_video,context.getString(R.string.record_a_scene_video), opMicroVideo));
            opsMap.put(opSendCard, new OpUnit(R.drawable.chat_send_vcard,context.getString(R.string.send_card), opSendCard));
            opsMap.put(opSendFile, new OpUnit(R.drawable.chat_send_file,context.getString(R.string.send_file), opSendFile));
            rebuildList();
        }
        public void removeVideoRecord(){
            // break ends the loop right after rebuildList has cleared and refilled opList, so the
            // for-each iterator is never advanced over the changed list. No notify happens here.
            for (OpUnit u:opList){
                if (u.opKey == opMicroVideo) {
                    opsMap.remove(opMicroVideo);
                    rebuildList();
                    break;
                }
            }
        }
        /**
         * 添加一些操作
         * */
        public void addSomeOP(SparseIntArray array){
            boolean needUpdate=false;
            if(array!=null){
                int size=array.size();
                for (int i=0;i<size;i++){
                    // array.get(keyAt(i)) reads the i-th value, so the op codes are the values and
                    // the array's keys are ignored; e.g. {0:0x01, 1:0x31} adds voice call and
                    // group vote.
                    int key=array.get( array.keyAt(i) );
                    // A key missing from the static table, or one already shown, is logged and
                    // skipped, so no op appears twice in the grid.
                    if(isValidOp(key) && opsMap.get(key)==null){
                        needUpdate=true;
                        opsMap.put(key,opUnits.get(key));
                    }else {
                        Logger.w(logTag,"your op key is illegal pls check it");
                    }
                }
                // The list is rebuilt and the grid refreshed only when at least one op was added.
                if(needUpdate){
                    rebuildList();
                    notifyDataSetChanged();
                }
            }
        }

        public void addSomeOP(ArrayList<Integer> list){
            boolean needUpdate=false;
            if(list!=null){
                int size=list.size();
                for (int i=0;i<size;i++){
                    // Each element is unboxed for isValidOp, so a null element throws
                    // NullPointerException.
                    Integer key=list.get(i);
                    if(isValidOp(key) && opsMap.get(key)==null){
                        opsMap.put(key,opUnits.get(key));
                        needUpdate=true;
                    }else {
                        Logger.w(logTag,"your op key is illegal pls check it");
                    }
                }
                if(needUpdate){
                    rebuildList();
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public OpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the item root's layout parameters come from the grid's
            // layout manager; the matching lint warning is suppressed.
            @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.chat_uitl_op_item,null);
            return new OpViewHolder(v);
        }

        @Override
        public void onBindViewHolder(OpViewHolder holder, final int position) {
            OpUnit unit= opList.get(position);
            holder.titleView.setText(unit.label);
            // The unit stored as the tag is what the shared click listener hands to handleOpClick.
            holder.rootView.setTag(unit);
            holder.rootView.setOnClickListener(clickListener);
            holder.iconView.setImageResource(unit.iconRes);
        }

        @Override
        public int getItemCount() {
            // Returns 0 while opList has not been built.
            return opList ==null?0: opList.size();
        }

        /**
         * 刷新操作列表
         * */
        private void rebuildList(){
            // Reuses the same list object so positions stay backed by one list; entries follow
            // opsMap's ascending key order.
            if(opList == null){
                opList=new ArrayList<>();
            }else {
                opList.clear();
            }
            for (int i=0;i<opsMap.size();i++){
                opList.add(opsMap.get(opsMap.keyAt(i)));
            }
        }
    }
    /**
     * Describes one action: its drawable resource, the label shown under it and the op code
     * handled by handleOpClick. Its private fields are read directly by the enclosing view and
     * adapter.
     */
    public static class OpUnit{
        private int iconRes;
        private String label;
        private int opKey;
        public OpUnit(int iconRes,String label,int opKey){
            this.iconRes=iconRes;
            this.label=label;
            this.opKey=opKey;
        }
    }
}
