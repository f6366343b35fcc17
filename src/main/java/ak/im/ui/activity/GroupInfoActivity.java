/*
 * Shows one chat group's details screen and lets the user change it: the member and
 * special-attention grids, avatar, name, description, id, the setting switches and the storage
 * capacity. onCreate runs init, which finds the group from the "aim_group" intent extra, looks up
 * the session id and wires every view and listener. onResume then registers a broadcast receiver
 * and repaints everything through refreshGroupInfo. Switch changes go through updateGroupField,
 * which sends them to the server with RxJava and turns the switch back on failure. EventBus
 * events, broadcasts and results from child activities (sorted by request code in
 * onActivityResult) all feed back into refreshGroupInfo or refreshMembers, and share the mutable
 * group, isManager and ignoreEvents fields.
 */
package ak.im.ui.activity;

import ak.event.AddResultEvent;
import ak.event.ChildChangedEvent;
import ak.event.ContactsRefreshEvent;
import ak.event.GroupAvatarUpdatedEvent;
import ak.event.GroupInfoRefreshEvent;
import ak.event.GroupMemberUpdateEvent;
import ak.event.GroupMembersChangedEvent;
import ak.event.GroupUpdateResultEvent;
import ak.event.InviteResultEvent;
import ak.event.SetGroupAliasEvent;
import ak.event.UserUpdateEvent;
import app.im.Constants;
import app.im.R;
import ak.im.listener.GroupMemberLongClickListener;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.SessionInfo;
import app.im.module.UnStableCallInfo;
import app.im.module.User;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.RunWithProgressTask;
import app.im.ui.view.CapacityFormatter;
import app.im.ui.view.GroupElementAdapter;
import app.utils.AKeyChatUtils;
import app.utils.BitmapUtils;
import app.utils.ContactComparator;
import app.utils.DateUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.ShareUtils;
import app.utils.StringUtils2;
import ak.rx.BaseObserver;
import app.smack.MucRoomNicknameIQ;
import app.smack.PrivateInfoPacket;
import ak.view.AKSwitchBtn;
import ak.view.CircleImageView;
import ak.view.ConfirmDialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;

public class GroupInfoActivity extends SwipeBackActivity {
    /**
     * The group being shown; it is set in init and replaced by groupReceiver on a refresh
     * broadcast. Most handlers treat null as "nothing to show".
     */
    private Group group;
    private TextView ownerText, memberCountText;
    private CircleImageView avatarImg;
    private TextView nickText, descriptionText, akeyIdText;
    private ImageView securityImg;
    private TextView titleBackBtn,exitGroupBtn;
    /**
     * Adapter for the special-attention grid; it is built over attentionList, so it shows changes
     * to that list once it is notified.
     */
    private GroupElementAdapter attentionAdapter;
    private GridView elementGrid;
    private GridView specialAttnList;
    private GroupElementAdapter memberAdapter;
    /**
     * Items for the member grid, in the order built by fillMemberList: GroupUser entries, plus the
     * String "invite_member" as the last item when the viewer may invite. The grid click listener
     * tells the two kinds apart by type.
     */
    private ArrayList<Object> memberList = new ArrayList<>();
    /**
     * GroupUser entries named in the group's attention list that are still members; rebuilt in
     * place by loadAttentionList.
     */
    private ArrayList<Object> attentionList = new ArrayList<>();

    private AKSwitchBtn msgPushToggle, msgBannedToggle, blackBoardToggle, audioToggle, allowSearchToggle, publicGroupToggle, screenshotPunishToggle,joinDirectToggle,remoteDestroyToggle;
    /**
     * Whether the current user is the group's owner or a manager. It is recomputed in init,
     * refreshMembers, refreshGroupInfo and groupReceiver, and it gates every edit listener.
     */
    private boolean isManager;

    /**
     * Camera output file. It is set only after the camera permission is granted, and request 4 in
     * onActivityResult reads it back to crop the photo.
     */
    private File avatarTempFile;
    private TextView groupChatBtn;
    private View transferOwnerLayout;
    private View setNicknameLayout;
    private TextView myNickText;
    private TextView capacityText;

    /**
     * Set to true only while groupReceiver repaints the screen, so that switch listeners which
     * check it do not send server updates for changes made by the code.
     */
    boolean ignoreEvents = false;
    /**
     * Session id of this group chat, passed to the capacity query. It comes from the existing
     * session if there is one, otherwise it is derived from the group's simple name.
     */
    private String sessionId;
    /**
     * Observer for the latest capacity query. A new one is created on each call to
     * queryMiyunCapacity.
     */
    private BaseObserver<Map.Entry<Long, Long>> capacitySubscriber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before any content is set, so this call comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_info);
        init();
    }

    private void init() {
        // Registered here and unregistered in onDestroy. When the group is missing, the early
        // finish below still reaches onDestroy, so the registration is balanced.
        EventBus.getDefault().register(this);
        String groupSimpleName = getIntent().getStringExtra("aim_group");
        // The extra goes through getSimpleNameByGroupname before the lookup. The raw extra itself
        // is what getAKSession receives below.
        group = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(groupSimpleName));
        // Without a group, the activity finishes before any view is looked up, so every view field
        // stays null. onResume checks for a null group and finishes again without touching the
        // views.
        if (group == null) {
            Logger.w("GroupInfoActivity", "group is null");
            finish();
            return;
        } else {
            isManager = group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
            SessionInfo akSession = SessionManager.getInstance().getAKSession(groupSimpleName);
            if (akSession != null) {
                sessionId = akSession.getSessionId();
            }else {
                sessionId = StringUtils2.getSessionByName(group.getSimpleName());
            }
        }
        titleBackBtn = (TextView) findViewById(R.id.title_back_btn);
        titleBackBtn.setOnClickListener(v -> finish());

        securityImg = (ImageView) findViewById(R.id.security_img);
        avatarImg = (CircleImageView) findViewById(R.id.group_avatar_img);
        nickText = (TextView) findViewById(R.id.group_nick_text);
        memberCountText = (TextView) findViewById(R.id.group_member_count);
        // Tapping the member count opens the full member list for this group; the grid itself
        // shows only a few members.
        memberCountText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (group == null) {
                    return;
                }
                Intent i = new Intent();
                i.setClass(context, UserListActivity.class);
                i.putExtra("purpose", "display_whole_group_member");
                i.putExtra("aim_group", group.getSimpleName());
                startActivity(i);
            }
        });

        ownerText = (TextView) findViewById(R.id.group_owner_text);
        descriptionText = (TextView) findViewById(R.id.group_description_text);
        akeyIdText = (TextView) findViewById(R.id.group_akey_id);
        specialAttnList = (GridView) findViewById(R.id.special_attn_list_g_view);
        msgPushToggle = (AKSwitchBtn) findViewById(R.id.groupchat_msg_push_toggle_btn);
        screenshotPunishToggle= (AKSwitchBtn) findViewById(R.id.groupchat_screenshotpunish_toggle_btn);
        msgBannedToggle = (AKSwitchBtn) findViewById(R.id.groupchat_msg_banned_toggle_btn);
        blackBoardToggle = (AKSwitchBtn) findViewById(R.id.groupchat_msg_black_board_toggle_btn);
        audioToggle = (AKSwitchBtn)findViewById(R.id.groupchat_msg_audio_toggle_btn);
        allowSearchToggle = (AKSwitchBtn) findViewById(R.id.allow_search_by_akey_id);
        publicGroupToggle = (AKSwitchBtn) findViewById(R.id.groupchat_public_group_toggle_btn);
        joinDirectToggle= (AKSwitchBtn) findViewById(R.id.tb_join_direct);
        remoteDestroyToggle= (AKSwitchBtn) findViewById(R.id.tb_allow_remote_destroy);
        // Opens the QR code screen for this group, keyed by its simple name.
        findViewById(R.id.qr_code).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (group != null) {
                    AKeyChatUtils.startQRCodeActivity(GroupInfoActivity.this, "groupinfo", group.getSimpleName(), null);
                }
            }
        });
        // Opens a chat picker; the chosen target comes back as request 54, where a card message
        // for this group is built and sent.
        findViewById(R.id.share_group_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (group != null) {
                    Intent i = new Intent();
                    i.setClass(context, RecentChatListActivity.class);
                    i.putExtra("purpose", "send_card_select_a_target");
                    startActivityForResult(i, 54);
                }
            }
        });
        transferOwnerLayout = findViewById(R.id.transfer_group_owner_layout);
        // Only the owner gets the member picker for transferring ownership; for anyone else the
        // tap does nothing. showOwnerExitDialog reuses this listener through performClick.
        transferOwnerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (group == null) return;
                if (group.isOwner(AppConfigManager.getInstance().getUsername())) {
                    Intent i = new Intent();
                    i.setClass(context, UserListActivity.class);
                    i.putExtra("purpose", "select_a_user_transfer");
                    i.putExtra("aim_group", group.getSimpleName());
                    startActivity(i);
                }
            }
        });

        // The nickname label is filled once here; after an alias change it is filled again from
        // the SetGroupAliasEvent handler.
        setNicknameLayout = findViewById(R.id.set_group_nickname_layout);
        myNickText = (TextView) findViewById(R.id.my_group_nick_txt);
        showMyNickname();
        setNicknameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNicknameDialog();
            }
        });

        exitGroupBtn = (TextView) findViewById(R.id.exit_group_btn);
        // Leaving needs a live connection. The owner gets a choice between transferring and
        // dissolving the group; everyone else gets a plain confirm-to-quit dialog.
        exitGroupBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AKeyChatUtils.checkIsConnected())
                    return;

                if (group.isOwner(AppConfigManager.getInstance().getUsername())) {
                    showOwnerExitDialog();
                } else {
                    showExitGroupDialog();
                }
            }
        });
        groupChatBtn = (TextView) findViewById(R.id.group_chat_btn);
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing chat activity in the task instead of
        // stacking a new one. The chat receives the group's full name, not its simple name.
        groupChatBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, GroupChatActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("message.prop.chattype", "group");
                intent.putExtra("aim_group", group.getName());
                intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                startActivity(intent);
            }
        });

        if (group != null) {
            // The push switch is the only one with no isManager check, because any member may
            // change their own push setting. The task sends the group's stored push status and
            // turns the switch back if the reply is not a success.
            msgPushToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!ignoreEvents)
                    new PushStatusTask().execute();
            });
            // The starting state is set without firing an event before the listener is attached.
            // Only the owner's changes are sent; other users' taps change nothing on the server.
            screenshotPunishToggle.setCheckedImmediatelyNoEvent(group.isScreenShotPunish());
            screenshotPunishToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!ignoreEvents)
                    if (group.isOwner(AppConfigManager.getInstance().getUsername())) {
                        updateGroupField("screenshot_punish", "" + screenshotPunishToggle.isChecked());
                    }
            });
            // Each manager switch sends its field name with "true" or "false" taken from
            // isChecked. On failure, updateGroupField parses that same text back to put the switch
            // into its previous state.
            msgBannedToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!ignoreEvents && isManager)
                    updateGroupField("only_owner_voice", "" + msgBannedToggle.isChecked());
            });
            // The black-board switch is inverted: checked means the black board is not forbidden.
            // So turning it on sends "true" for a group whose forbidden flag is false.
            blackBoardToggle.setCheckedImmediatelyNoEvent(!group.isForbiddenBlackBoard());
            blackBoardToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!ignoreEvents && isManager)
                    updateGroupField("black_board", "" + blackBoardToggle.isChecked());
            });
            audioToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!ignoreEvents && isManager)
                    updateGroupField("only_audio", "" + audioToggle.isChecked());
            });
            allowSearchToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!ignoreEvents && isManager)
                    updateGroupField("akeyidsearchswitch", "" + allowSearchToggle.isChecked());
            });
            publicGroupToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!ignoreEvents && isManager)
                    updateGroupField("public_group", "" + publicGroupToggle.isChecked());
            });
            joinDirectToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!ignoreEvents && isManager)
                    updateGroupField("join_direct", "" + joinDirectToggle.isChecked());
            });
            remoteDestroyToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!ignoreEvents && isManager)
                    updateGroupField("remoteDestroyAllowed", "" + remoteDestroyToggle.isChecked());
            });
        }

        // The id label is filled only once an id has been set; refreshGroupInfo fills it again for
        // non-managers.
        if (group.hadSetAkeyId()) {
            akeyIdText.setText(group.getAkeyId());
        }
        elementGrid = (GridView) findViewById(R.id.group_element_grid);
        // The adapters wrap the same list objects that fillMemberList and loadAttentionList clear
        // and refill in place, so a notify or refreshList is enough to repaint the grids.
        memberAdapter = new GroupElementAdapter(memberList);
        elementGrid.setAdapter(memberAdapter);
        elementGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        attentionAdapter = new GroupElementAdapter(attentionList);
        specialAttnList.setAdapter(attentionAdapter);
        specialAttnList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Long-pressing a special-attention member reads the GroupUser stored on the avatar view
        // under the tag key "aim_user".hashCode() and switches that user's special-attention
        // state. A missing tag or user is logged and the press is still consumed.
        specialAttnList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                View avatar = view.findViewById(R.id.group_element_avatar_img);
                GroupUser gUser = (GroupUser) avatar.getTag("aim_user".hashCode());
                if (gUser == null) {
                    Logger.w("GroupInfoActivity", "group user is null");
                    return true;
                }
                User user = gUser.getUser();
                if (user == null) {
                    Logger.w("GroupInfoActivity", "group user is null");
                    return true;
                }
                AKeyChatUtils.doAddOrCancelSpecialAttentionOperation(new ArrayList(),
                        user, GroupInfoActivity.this, group);
                return true;
            }
        });
        // Long-press handling for the member grid is delegated to the shared listener for this
        // group.
        memberAdapter.longClickListener = new GroupMemberLongClickListener(getIBaseActivity(), group);
        // A GroupUser item opens that user's info page in group mode. The "invite_member" String
        // item opens a user picker whose choice returns as request 20 and is then invited.
        memberAdapter.clickListener = (v) -> {
            Intent i = new Intent();
            Object obj = v.findViewById(R.id.group_element_avatar_img)
                    .getTag("aim_user".hashCode());
            if (obj instanceof GroupUser) {
                i.putExtra("aim_user", ((GroupUser) obj).getUser().getJID());
                i.putExtra("group_mode", 1);
                i.putExtra("group_name_key", group.getSimpleName());
                i.setClass(GroupInfoActivity.this, UserInfoActivity.class);
                startActivity(i);
            } else if (obj instanceof String) {
                i.setClass(context, UserListActivity.class);
                i.putExtra("purpose", "add_group_member");
                i.putExtra("aim_group", group.getSimpleName());
                startActivityForResult(i, 20);
            }
        };

        // Only owners and managers can change the avatar. The album path uses request 3. The
        // camera path first asks for the runtime CAMERA permission, then writes the photo to a
        // temp file exposed through a file-provider Uri and uses request 4.
        avatarImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isManager) {
                    return;
                }
                View view = LayoutInflater.from(context).inflate(R.layout.shoot_pic_or_select_dialog_layout, null);
                AlertDialog avatarSourceDialog = new AlertDialog.Builder(GroupInfoActivity.this)
                        .setView(view).show();
                Button shootButton = (Button) view.findViewById(R.id.btn_1);
                Button albumButton = (Button) view.findViewById(R.id.btn_2);
                albumButton.setOnClickListener(v1 -> {
                    avatarSourceDialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 3);
                });
                shootButton.setOnClickListener(v12 -> {
                    avatarSourceDialog.dismiss();

                    getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA)
                            .subscribe((granted) -> {
                                if (granted) {
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 产生一个动作信息对象,
                                    String imgPath = FileUtils.getAvatarTempImageName(AppConfigManager.getInstance().getUsername());
                                    avatarTempFile = new File(imgPath);
                                    // 拍照的照片的存储位置
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, AKeyChatUtils
                                            .getUriByFileProvider(GroupInfoActivity.this, avatarTempFile));
                                    startActivityForResult(intent, 4); // 用户点击了从照相机获取
                                }else{
                                    AKeyChatUtils.handleCameraDenied(getIBaseActivity());

                                }
                            });
                });
            }
        });

        // Managers edit the group name in UserInfoModActivity with mod type 6. Request 6 sends the
        // new name as the "subject" field only if it differs from the current one.
        nickText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isManager) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(context, UserInfoModActivity.class);
                intent.putExtra("mod_type", 6);
                intent.putExtra("group_name", group.getNickName());
                startActivityForResult(intent, 6);
            }
        });
        // Managers edit the description with mod type 7. Request 7 sends it as the "news" field
        // when it changed.
        descriptionText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isManager) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(context, UserInfoModActivity.class);
                intent.putExtra("mod_type", 7);
                intent.putExtra("group_description", group.getNews());
                startActivityForResult(intent, 7);
            }
        });
        // Non-managers can do nothing while no id is set. An id that is null or shorter than 4
        // characters opens the id-setting screen; a longer one is shared instead. For example,
        // "abc" (length 3) opens the setting screen, and so does a 3-character id for a
        // non-manager.
        akeyIdText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (group == null) return;
                String akeyId = group.getAkeyId();
                if (!isManager && StringUtils2.isEmptyString(akeyId)) {
                    return;
                }
                if (akeyId == null || akeyId.length() < 4) {
                    Intent i = new Intent();
                    i.setClass(context, ModifyAsimIdActivity.class);
                    i.putExtra("set_akey_id_type_key", 1);
                    i.putExtra("set_akey_id_group_key", group.getSimpleName());
                    startActivity(i);
                } else {
                    Logger.w("GroupInfoActivity", "had set akey id,akeyid:" + akeyId);
                    ShareUtils su = new ShareUtils(GroupInfoActivity.this, context);
                    su.startShare(false, akeyId);
                }
            }
        });
        // Only owners and managers reach the attachment management screen. Because of the guard
        // above, the extra sent is always "group_owner".
        capacityText = (TextView) findViewById(R.id.group_cap_tv);
        findViewById(R.id.group_cap_layout).setOnClickListener(v -> {
            if (!isManager) {
                Logger.w("GroupInfoActivity", "you are not mgr");
                return;
            }
            Intent i = new Intent();
            i.setClass(context, AttachManageActivity.class);
            i.putExtra("aim_group", group.getName());
            i.putExtra("session_type", "session_groupchat");
            if (isManager) {
                i.putExtra("isOwnerOrManager", "group_owner");
            } else {
                i.putExtra("isOwnerOrManager", "members");
            }
            i.putExtra("operation", "cap4management");
            startActivity(i);
        });
    }

    /**
     * query your capacity of miyun
     */
    public void queryMiyunCapacity() {
        // Errors and completion are ignored, so a failed query leaves the capacity label
        // unchanged. Only onNext repaints the label.
        capacitySubscriber = new BaseObserver<Map.Entry<Long, Long>>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Map.Entry<Long, Long> capacityMap) {
                showCapacity(capacityMap);
            }
        };
        // The blocking capacity lookup runs on the IO scheduler and the result is delivered on the
        // main thread, because showCapacity touches a view. The entry's key is the used amount and
        // its value is the maximum.
        Observable.create((ObservableEmitter<Map.Entry<Long, Long>> emitter) -> {

            Map.Entry<Long, Long> capacity = SyncManager.getSingleton().queryAkeyCloudCapacity(sessionId);
            emitter.onNext(capacity);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())   //here is request in newThread
                .observeOn(AndroidSchedulers.mainThread())  //here result is in main thread
                .subscribe(capacitySubscriber);
    }

    /**
     * The used and maximum amounts each go through CapacityFormatter, which gives a number paired
     * with a unit string. The used amount is printed with one decimal and the maximum with none;
     * for example, 3.46 becomes "3.5" and 10.0 becomes "10".
     */
    private void showCapacity(Map.Entry<Long, Long> capacityMap) {
        Logger.i("GroupInfoActivity", "curr capacity:" + capacityMap + " max cap:" + capacityMap.getValue());
        DecimalFormat dfCurr = new DecimalFormat("0.0");
        Map.Entry em4CurrCap = CapacityFormatter.getShowCapacity(capacityMap.getKey(), 2);
        String currCapVal = dfCurr.format(em4CurrCap.getKey());
        DecimalFormat df = new DecimalFormat("0");
        Map.Entry em4MaxCap = CapacityFormatter.getShowCapacity(capacityMap.getValue(), 1);
        String maxCap = df.format(em4MaxCap.getKey());
        // The format string is built by joining the max-capacity label, the maximum's unit, the
        // second label and the used amount's unit. Its two placeholders are then filled with the
        // maximum first and the used amount second.
        capacityText.setText(String.format(getString(R.string.max_capacity) + (String) em4MaxCap.getValue() + getString(R.string.mi_yun_capacity) + (String) em4CurrCap.getValue(), maxCap, currCapVal));
    }

    /**
     * The list is rebuilt from the group's attention names, and names that are no longer members
     * are dropped. When the group has no attention array, the old contents stay and the adapter is
     * not notified.
     */
    private void loadAttentionList() {
        JSONArray list = group.getmAttentionList();
        if (list != null) {
            attentionList.clear();
            for (int i = 0; i < list.size(); i++) {
                String name = list.getString(i);
                GroupUser gUser = group.getMemberByName(name);
                if (gUser != null) {
                    attentionList.add(gUser);
                }

            }
            attentionAdapter.notifyDataSetChanged();
        }

    }

    /**
     * The count label uses the full member map size, not the number of grid items. For example, 25
     * members show as "(25)" even though the grid holds at most 8 people.
     */
    private void refreshMembers() {
        isManager = group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
        ConcurrentMap<String, GroupUser> map = group.getMemberMap();
        fillMemberList(map);
        memberAdapter.refreshList(memberList);
        loadAttentionList();
        memberCountText.setText(context.getString(R.string.all_group_member) + context.getString(R.string.left_bracket) + map.size() + context.getString(R.string.right_bracket));
    }

    /**
     * Builds the preview grid in priority order: owner, then managers sorted among themselves
     * (without the owner), then the viewer if they are a plain member, then attention members,
     * then everyone else. The limit is 8 for plain members and 7 for owners and managers, which
     * leaves room for the trailing "invite_member" item.
     */
    private void fillMemberList(ConcurrentMap<String, GroupUser> map) {
        String my_name = AppConfigManager.getInstance().getUsername();
        int count = 0, limit = 0;
        boolean isOwnerOrMgr = group.isOwnerOrManager(my_name);
        memberList.clear();

        GroupUser owner = group.getMemberByName(group.getOwner());
        if (owner != null) {
            memberList.add(owner);
            count++;
        }
        if (!isOwnerOrMgr) {
            limit = 8;
        } else {
            limit = 7;
        }
        // Which managers make the cut when there are many depends on the iteration order of the
        // manager map. The limit is checked before the owner is skipped.
        ConcurrentMap<String, GroupUser> mgrs = group.getmGroupManagerMap();
        if (mgrs != null && mgrs.size() > 0) {
            ArrayList<GroupUser> tmpList = new ArrayList<GroupUser>();
            for (String key : mgrs.keySet()) {
                if (count >= limit) {
                    break;
                }
                if (group.isOwner(key)) {
                    continue;
                }
                tmpList.add(mgrs.get(key));
                count++;
            }
            Collections.sort(tmpList, new ContactComparator());
            memberList.addAll(tmpList);
        }

        if (!isOwnerOrMgr) {
            GroupUser user = group.getMemberByName(AppConfigManager.getInstance().getUsername());
            if (user != null)
            {
                memberList.add(user);
                count++;
            }
        }
        // Attention members are added while there is room, and entries already in the list are
        // skipped. For example, with an owner and 2 managers viewing (count 3, limit 7), one
        // attention member makes the count 4.
        JSONArray attnArray = group.getmAttentionList();
        if (attnArray != null && attnArray.size() > 0) {
            for (int i = 0; i < attnArray.size() && count < limit; i++) {
                GroupUser gUser = group.getMemberByName(attnArray.getString(i));
                if (!memberList.contains(gUser) && gUser != null) {
                    memberList.add(gUser);
                    count++;
                }
            }
        }
        // The remaining members fill the free slots in key-set order. Members on the attention
        // list are skipped here even when the loop above had no room for them. Continuing the
        // example, 3 more members bring the count to 7, and the invite item makes 8 entries.
        for (String key : map.keySet()) {
            GroupUser gUser = map.get(key);
            if (memberList.contains(gUser)) {
                continue;
            }
            if (count < limit) {
                if (!group.isMemberInAttentionList(gUser.getUser().getName())) {
                    memberList.add(gUser);
                    count++;
                }
            } else {
                break;
            }
        }
        // The invite placeholder goes last; refreshGroupInfo and the grid click listener both
        // depend on it being a String at the end.
        if (isOwnerOrMgr) {
            memberList.add("invite_member");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // init may already have finished because of a missing group; this returns before the
        // receiver is registered or any view is used.
        if (group == null) {
            Logger.w("GroupInfoActivity", "object group is null");
            finish();
            return;
        }
        // The group may have been destroyed while this screen was in the background, for example
        // after leaving or dissolving it; in that case the screen closes.
        if (!GroupManager.getInstance().isGroupExist(group.getSimpleName())) {
            Logger.w("GroupInfoActivity", " group is destroyed:" + group.getSimpleName());
            finish();
        } else {
            // The receiver is registered on every resume and removed in onPause, so broadcasts
            // only repaint a visible screen.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Constants.aukeyStatusUpdateAction);
            filter.addAction(Constants.rosterPresenceChangedAction);
            filter.addAction(Constants.refreshGroupInfoAction);
            filter.addAction(Constants.unstableChatCallStateAction);
            registerReceiver(groupReceiver, filter);
            refreshGroupInfo();
            // Capacity is queried again on each resume, so it reflects changes made in the
            // attachment management screen.
            queryMiyunCapacity();
            updateTitleBar();
            updateNickDrawable();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, which happens when onResume finished early. The exception is caught here.
        try {
            unregisterReceiver(groupReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the right-hand compound drawable (index 2 in left, top, right, bottom order) and
     * clears the other three, using the drawable's existing bounds.
     */
    private void updateNickDrawable() {
        Drawable[] drawables = nickText.getCompoundDrawables();
        nickText.setCompoundDrawables(null, null, drawables[2], null);
    }

    @Override
    public void onDestroy() {
        // Dismisses any progress dialog still showing from an update or upload, so it does not
        // outlive the activity.
        getIBaseActivity().dismissPGDialog();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * After confirming, the quit call runs inside RunWithProgressTask. An exception leaves the
     * result null, and handleExitGroupResult is still called with that null result.
     */
    protected void showExitGroupDialog() {
        final ConfirmDialog cd = new ConfirmDialog(this);
        cd.setTip(getString(R.string.group_exit));
        cd.setCanceledOnTouchOutside(false).setPositiveButton(getString(R.string.yes), v -> {
            cd.dismiss();
            new RunWithProgressTask(() -> {
                String rst = null;
                // Takes the group into a local so the background work uses the group that was
                // shown when the user confirmed, even if the field is replaced later.
                Group g = group;
                String gname = g.getName();
                try {
                    rst = GroupManager.getInstance().quitFromExistGroup(gname);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                GroupManager.getInstance().handleExitGroupResult(g, rst);
            }, R.string.quiting_group, true, getIBaseActivity()).execute("quitgroup");
        }).setNegativeButton(getString(R.string.no), v -> {
            cd.dismiss();
        });

        cd.show();
    }

    /**
     * Shown only to the owner. The positive button starts the ownership transfer by clicking the
     * transfer row, and the negative button dissolves the group in the background. Unlike the quit
     * dialog, tapping outside cancels it.
     */
    protected void showOwnerExitDialog() {
        final ConfirmDialog cd = new ConfirmDialog(this);
        cd.setTip(getString(R.string.exit_group_hint_for_transfer_group));
        cd.setPositiveButton(getResources().getString(R.string.transfer), v -> {
            cd.dismiss();
            transferOwnerLayout.performClick();
        }).setNegativeButton(getResources().getString(R.string.no_dissove), v -> {
            cd.dismiss();
            new RunWithProgressTask(() -> AKeyChatUtils.destroyGroup(group.getName()), R.string.desing_group, true, getIBaseActivity()).execute("desgroup");
        });

        cd.setCanceledOnTouchOutside(true);
        cd.show();
    }


    /**
     * Colours the header and back button according to whether the security mode string equals
     * "running_switch_on".
     */
    private void updateTitleBar() {
        View v = findViewById(R.id.main_head);
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            v.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            v.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Repaints every control from the group model. Switches are set with
     * setCheckedImmediatelyNoEvent so their listeners do not send the same values back to the
     * server.
     */
    protected void refreshGroupInfo() {
        refreshMembers();
        isManager = group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
        AvatarManager.getInstance().displayGroupAvatar(group, avatarImg);
        if (group.isOnlyOwnerVoice()) {
            msgBannedToggle.setCheckedImmediatelyNoEvent(true);
        } else {
            msgBannedToggle.setCheckedImmediatelyNoEvent(false);
        }
        if (group.isOnlyAudio()) {
            audioToggle.setCheckedImmediatelyNoEvent(true);
        } else {
            audioToggle.setCheckedImmediatelyNoEvent(false);
        }
        if (group.isScreenShotPunish()) {
            screenshotPunishToggle.setCheckedImmediatelyNoEvent(true);
        } else {
            screenshotPunishToggle.setCheckedImmediatelyNoEvent(false);
        }
        if (group.getAllowSearchByAkeyId()) {
            allowSearchToggle.setCheckedImmediatelyNoEvent(true);
        } else {
            allowSearchToggle.setCheckedImmediatelyNoEvent(false);
        }
        if (group.isPubilcGroup()) {
            publicGroupToggle.setCheckedImmediatelyNoEvent(true);
        } else {
            publicGroupToggle.setCheckedImmediatelyNoEvent(false);
        }
        if (group.isAllowJoinDirect()) {
            joinDirectToggle.setCheckedImmediatelyNoEvent(true);
        } else {
            joinDirectToggle.setCheckedImmediatelyNoEvent(false);
        }
        if (group.isAllowRemoteDestroy()) {
            remoteDestroyToggle.setCheckedImmediatelyNoEvent(true);
        } else {
            remoteDestroyToggle.setCheckedImmediatelyNoEvent(false);
        }
        if (!group.isForbiddenBlackBoard()) {
            blackBoardToggle.setCheckedImmediatelyNoEvent(true);
        } else {
            blackBoardToggle.setCheckedImmediatelyNoEvent(false);
        }
        msgPushToggle.setCheckedImmediatelyNoEvent(group.getPushStatus());
        // Managers get every switch enabled. Only the owner may change screenshot punishment or
        // see the ownership transfer row.
        if (isManager) {
            nickText.setTextColor(getResources().getColor(R.color.darkgray));
            descriptionText.setTextColor(getResources().getColor(R.color.darkgray));
            msgBannedToggle.setEnabled(true);
            audioToggle.setEnabled(true);
            if (group.isOwner(AppConfigManager.getInstance().getUsername()))
            {
                screenshotPunishToggle.setEnabled(true);
                transferOwnerLayout.setVisibility(View.VISIBLE);
            }
            else {
                screenshotPunishToggle.setEnabled(false);
                transferOwnerLayout.setVisibility(View.GONE);
            }
            allowSearchToggle.setEnabled(true);
            publicGroupToggle.setEnabled(true);
            joinDirectToggle.setEnabled(true);
            remoteDestroyToggle.setEnabled(true);
            blackBoardToggle.setEnabled(true);
        } else {
            akeyIdText.setText(group.getAkeyId());
            transferOwnerLayout.setVisibility(View.GONE);
            msgBannedToggle.setEnabled(false);
            audioToggle.setEnabled(false);
            screenshotPunishToggle.setEnabled(false);
            allowSearchToggle.setEnabled(false);
            publicGroupToggle.setEnabled(false);
            blackBoardToggle.setEnabled(false);
            joinDirectToggle.setEnabled(false);
            remoteDestroyToggle.setEnabled(false);
            Object obj = memberList.isEmpty() ? null : memberList.get(memberList.size() - 1);//if the last item in your member list is String means you have permition to invite others to join group,when you are not manager you cannot invite others so remove it.
            if (obj instanceof String) {
                memberList.remove(obj);
                memberAdapter.notifyDataSetChanged();
            }
        }
        nickText.setText(group.getNickName());
        descriptionText.setText(group.getNews());

        if (group.isSecurity()) {
            securityImg.setVisibility(View.VISIBLE);
        } else {
            securityImg.setVisibility(View.GONE);
        }
        // The owner label is cleared when the group is incomplete or the owner is not found among
        // members.
        if (group.getOwner() != null) {
            GroupUser gUser = group.getMemberByName(group.getOwner());

            if (group == null || !group.isComplete() || gUser == null) {
                ownerText.setText("");
            } else {
                ownerText.setText(gUser.getDisplayName());
            }
        }

        if (group != null) {

            Logger.d("GroupInfoActivity", "audio banned status " + "3 :" + group.isOnlyOwnerVoice() + " " + group.isOnlyAudio());
            // Applies the audio and banned switches again as a pair, ending with audio equal to
            // isOnlyAudio and banned equal to isOnlyOwnerVoice.
            if (group.isOnlyOwnerVoice()) {
                if (group.isOnlyAudio()) {
                    audioToggle.setCheckedImmediatelyNoEvent(true);
                    msgBannedToggle.setCheckedImmediatelyNoEvent(true);
                } else {
                    audioToggle.setCheckedImmediatelyNoEvent(false);
                    msgBannedToggle.setCheckedImmediatelyNoEvent(true);
                }
            } else {
                if (group.isOnlyAudio()) {
                    audioToggle.setCheckedImmediatelyNoEvent(true);
                    msgBannedToggle.setCheckedImmediatelyNoEvent(false);
                } else {
                    audioToggle.setCheckedImmediatelyNoEvent(false);
                    msgBannedToggle.setCheckedImmediatelyNoEvent(false);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child activities are ignored; each request code below matches one
        // startActivityForResult call in this class.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 6) {
                String name = data.getStringExtra("group_name");
                if (!group.getNickName().equals(name))
                    updateGroupField("subject", name);
            } else if (requestCode == 7) {
                String descrption = data.getStringExtra("group_description");
                // A null current description counts as changed, so any returned text is sent.
                if (group.getNews() == null || !group.getNews().equals(descrption))
                    updateGroupField("news", descrption);
            } else if (requestCode == 3) {// 读取相册缩放图片
                if (data != null) {
                    cropAvatar(data.getData());
                }
            } else if (requestCode == 4) {// 当选择拍照时调用
                // The camera wrote into avatarTempFile, which is wrapped again in a file-provider
                // Uri for cropping.
                cropAvatar(AKeyChatUtils.getUriByFileProvider(this, avatarTempFile));
            } else if (requestCode == 5) {
                // Request 5 needs a working connection; without one it shows a toast and does
                // nothing else.
                if (!ConnectionManager.getInstance().isEffective()) {
                    Toast.makeText(context, context.getString(R.string.update_avatar_fail), Toast.LENGTH_SHORT).show();
                } else if (data != null) {
                    // When FLAG is true the image path comes from the "data" extra; otherwise the
                    // generated group avatar path is used, which is the same file cropAvatar
                    // writes to.
                    boolean isOrigFile = data.getBooleanExtra("FLAG", false);
                    String path;
                    if (isOrigFile) {
                        path = data.getStringExtra("data");
                        Logger.i("GroupInfoActivity", "avatar path:" + path);
                    } else {
                        path = BitmapUtils.generateGroupAvatarAbsolutePath(group.getSimpleName());
                    }
                    Bitmap bitmap = FileUtils.readBitmapFromLocalFile(path);
                    Logger.w("GroupInfoActivity", "group avatar path is :" + path + ",flag:" + isOrigFile);
                    if (bitmap == null) {
                        Logger.w("GroupInfoActivity", "set group avatar get null bitmap so return:" + path);
                        return;
                    }
                    // The new image is stored locally and shown at once; the upload is then
                    // started with a broadcast that carries the group name and the file path.
                    group.setHeadImg(bitmap);
                    GroupManager.getInstance().addGroupIntoRamAndDB(group);
                    refreshGroupInfo();
                    Logger.i("GroupInfoActivity", "crop new group avatar for " + group.getName() + " , save on " + path);
                    // The GroupAvatarUpdatedEvent handler dismisses this progress dialog.
                    getIBaseActivity().showPGDialog(null, getString(R.string.uploading_avatar_pls_wait));
                    Intent i = new Intent();
                    i.setAction(Constants.groupUpdateAction);
                    i.putExtra("immessage.group.key.group.name", group.getName());
                    i.putExtra("immessage.group.key.group.info", path);
                    sendBroadcast(i);
                }
            } else if (requestCode == 20) {
                // This local list shadows the memberList field. An empty selection sends nothing.
                ArrayList<String> memberList = data.getStringArrayListExtra("aim_user_list");
                if (memberList.size() == 0) {
                    return;
                }
                // The invite runs in the background; exceptions are only printed, and no result is
                // handled here.
                RunWithProgressTask task = new RunWithProgressTask(() -> {
                    try {
                        GroupManager.getInstance().inviteMemberIntoExistGroup(group.getName(), memberList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, R.string.inviteing_group, false, getIBaseActivity());
                task.execute("invite-member");
            } else if (requestCode == 25) {
                String alias = data.getStringExtra("group_alias");
                if (group != null) {
                    // The progress dialog is dismissed by the SetGroupAliasEvent handler in this
                    // class, which does the network call on a background thread.
                    getIBaseActivity().showPGDialog(null, getString(R.string.setting_group_alias));
                    EventBus.getDefault().post(new SetGroupAliasEvent(group.getSimpleName(), alias));
                }
            } else if (requestCode == 54) {
                String nameOrigin = data.getStringExtra("ucg-n");
                String groupName = group.getSimpleName();//get group simple name
                if (nameOrigin == null || groupName == null) {
                    Logger.w("GroupInfoActivity", "name is null send card failed");
                    showToast(getString(R.string.snd_card_msg_failed));
                    return;
                }

                String toNameJID, name;
                // A name with '@' is taken as a full JID, with the part before '@' as the name;
                // for example, "bob@host" gives the name "bob". A bare name is turned into a JID.
                if (nameOrigin.contains("@")) {
                    name = nameOrigin.split("@")[0];
                    toNameJID = nameOrigin;
                } else {
                    toNameJID = StringUtils2.getJidByName(nameOrigin);
                    name = nameOrigin;
                }

                // Builds an outgoing encrypted card message that never burns and is already marked
                // read, addressed to the picked target and timestamped with
                // DateUtils.getRightTime.
                ChatMessage cm = new ChatMessage();
                JSONObject cardInfo = new JSONObject();
                cm.setWith(toNameJID);
                cm.setReadStatus("read");
                cm.setDir("send_message");
                cm.setFrom(UserManager.getInstance().getUserMe().getJID());
                cm.setType("card");
                cm.setDestroy("never_burn");
                cm.setmAttention(null);
                cm.setTime(DateUtils.getDate(DateUtils.getRightTime()));
                cm.setTimestamp("" + DateUtils.getRightTime());
                cm.setSecurity("encryption");
                MessageManager.setSecurity(cm, true);
                cm.setUniqueId(StringUtils2.genMessageUniqueId(cm));
                // The card can only be built while this user is still in the group; otherwise a
                // toast is shown.
                Group g = GroupManager.getInstance().getGroupbySimplename(groupName.split("@")[0]);
                if (g == null) {
                    showToast(getString(R.string.exclude_in_group_cannt_snd_card_msg));
                } else {
                    cardInfo.put("name", groupName.split("@")[0]);
                    cardInfo.put("nickname", g.getNickName());
                    cardInfo.put("akeyid", g.getAkeyId());
                    cardInfo.put("photo_thumb_url", g.getAvatarUrl());
                    cardInfo.put("card_type", "group");
                    cm.setContent(cardInfo.toString());
                    cm.loadsCardInfo(cardInfo.toString());
                    // A single-chat target must be the user themself or a known user. For any
                    // other target the toast depends on whether the target is the assistant
                    // account.
                    if ("single".equals(data.getStringExtra("select_a_chat"))) {
                        if(AppConfigManager.getInstance().getUsername().equals(name) || UserManager.getInstance().getUserInfoByName(name,false,false) != null) {
                            cm.setChatType("single");
                            AKeyChatUtils.startChatActivity(this, toNameJID, cm, "single");
                            finish();
                        }else {
                            Logger.w("GroupInfoActivity","unknow error:"+name);
                            boolean isAssistant = AKeyChatUtils.isAKeyAssistant(name);
                            if(isAssistant){
                                User user = UserManager.getInstance().getUserIncontacters(name);
                                if(user != null){
                                    showToast(String.format(getString(R.string.unsupport_send_card_to_akey_assistant),user.getDisplayName()));
                                }
                            }else{
                                showToast(getString(R.string.not_friend_ship_snd_card_msg_failed));
                            }
                        }
                    } else if ("group".equals(data.getStringExtra("select_a_chat"))) {
                        // A group target must be a group this user is in. After the chat opens,
                        // this screen finishes.
                        Group gt = GroupManager.getInstance().getGroupbySimplename(name);
                        if (gt != null && name != null) {
                            cm.loadsCardInfo(cardInfo.toString());
                            cm.setChatType("group");
                            Logger.i("GroupInfoActivity", "will transmit group card:" + cardInfo.toString() + ",msg:" + cm);
                            AKeyChatUtils.startChatActivity(this, toNameJID, cm, "group");
                            finish();
                        } else {
                            showToast(getString(R.string.exclude_in_group_cannt_snd_card_msg));
                        }
                    }
                }
            }
        }
    }

    /**
     * The crop result goes to the group's generated avatar path, which request 5 reads back when
     * no original-file flag is set.
     */
    private void cropAvatar(Uri uri) {
        AKeyChatUtils.crop(uri,
                Uri.fromFile(new File(BitmapUtils.generateGroupAvatarAbsolutePath(group.getSimpleName()))), this);
    }

    /**
     * Sends one field and value to the server. The progress hint depends on the field, with a
     * general text for the others. If the result is not "success", switches are put back to the
     * opposite of the value sent; name and description labels change only on success.
     */
    private void updateGroupField(final String field, final String value) {
        String hint = GroupInfoActivity.this.getString(R.string.changeing_group);
        if ("subject".equals(field)) {
            hint = getString(R.string.updateing_group);
        } else if ("news".equals(field)) {
            hint = getString(R.string.updateing_group_description);
        } else if ("akeyid".equals(field)) {
            hint = getString(R.string.setting_akey_id);
        } else if ("screenshot_punish".equals(field)) {
            hint = getString(R.string.setting_screenshot_punish);
        } else if ("black_board".equals(field)) {
            hint = getString(R.string.setting_group_black_board);
        }
        getIBaseActivity().showPGDialog(null, hint, true);
        GroupManager.getInstance().updateGroupInfoToServerWithRx(group, new String[]{field}, new String[]{value}).subscribeOn(Schedulers.io())   //here is request in newThread
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<String>() {

                    @Override
                    public void onComplete() {
                        GroupInfoActivity.this.getIBaseActivity().dismissPGDialog();
                        Logger.i("GroupInfoActivity", "update group info finish");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error path does not call onComplete, so it dismisses the dialog
                        // itself and then runs onNext(null), which takes the failure branch and
                        // restores the switch.
                        e.printStackTrace();
                        Logger.w("GroupInfoActivity", "update group info error");
                        GroupInfoActivity.this.getIBaseActivity().dismissPGDialog();
                        onNext(null);
                    }

                    @Override
                    public void onNext(String status) {

                        // Update failed.
                        if (!"success".equals(status)) {
                            showToast(getString(R.string.modify_failed));
                            // Name and description labels have not changed yet, so nothing needs
                            // restoring for these fields.
                            if ("subject".equals(field) || "news".equals(field)) {

                            } else if ("only_owner_voice".equals(field))//restore it
                            {
                                // Restores the switch by inverting the sent text. For example,
                                // sending "true" for a change that fails sets the switch back to
                                // unchecked.
                                msgBannedToggle.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("only_audio".equals(field)) {
                                audioToggle.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("akeyidsearchswitch".equals(field)) {
                                allowSearchToggle.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("screenshot_punish".equals(field)) {
                                screenshotPunishToggle.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("public_group".equals(field)) {
                                publicGroupToggle.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("black_board".equals(field)) {
                                blackBoardToggle.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("join_direct".equals(field)) {
                                joinDirectToggle.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("remoteDestroyAllowed".equals(field)) {
                                remoteDestroyToggle.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            }
                        } else {
                            // Update success.
                            if ("subject".equals(field)) {
                                nickText.setText(value);
                            } else if ("news".equals(field)) {
                                descriptionText.setText(value);
                            }
                            showToast(getString(R.string.modify_success));
                        }
                    }
                });
    }

    /**
     * Handles an id update for this group. Only a "success" result stores the id, saves the group
     * and offers to share the new id.
     */
    public void onEventMainThread(GroupUpdateResultEvent event) {
        if (group == null || !group.getSimpleName().equals(event.groupSimpleName)) {
            return;
        }
        if (!"success".equals(event.result)) {
            return;
        }
        group.setAkeyId(event.akeyId);
        GroupManager.getInstance().addGroupIntoRamAndDB(group);
        akeyIdText.setText(event.akeyId);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getResources().getString(R.string.asimid_modify_success_and_send));
        builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ShareUtils su = new ShareUtils(GroupInfoActivity.this, context);
                su.startShare(false, group.getAkeyId());
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A null group name is only logged. Events for other groups are ignored, and events for this
     * group rebuild the member grids.
     */
    public void onEventMainThread(GroupMembersChangedEvent event) {
        if (event.groupSimpleName == null) {
            Logger.w("GroupInfoActivity", "simple is null,ignore this event");
        } else if (group == null || !group.getSimpleName().equals(event.groupSimpleName)) {
            return;
        } else {
            refreshMembers();
        }
    }

    /**
     * EventBus calls onEventAsync on a background thread, so the blocking alias request runs here
     * and every view change is posted back with runOnUiThread.
     */
    public void onEventAsync(SetGroupAliasEvent aev) {
        final String groupName = aev.groupSimpleName, newAlias = aev.alias;
        if (group == null || !group.getSimpleName().equals(groupName)) {
            return;
        }
        MucRoomNicknameIQ iq = GroupManager.getInstance().setGroupAlias(group.getSimpleName(), newAlias);
        runOnUiThread(() -> {
            getIBaseActivity().dismissPGDialog();
        });
        // A null reply leaves the progress dialog dismissed and shows nothing else.
        if (iq == null) {
            Logger.w("GroupInfoActivity", "iq ext is null");
        } else {
            // The reply's requestId field holds the result text; any value other than "success" is
            // shown as a toast.
            String result = iq.requestId;
            long remoteGroupVersion = iq.getmGroupVersionCode();
            long remoteListVersion = iq.getmListVersionCode();
            Logger.i("GroupInfoActivity", "local g-ver-code:" + group.getmVersionCode() + ",remote-ver-code:" + remoteGroupVersion + ",list-ver-code:" + remoteListVersion + ",result:" + result);
            if ("success".equals(result)) {
                GroupUser gu = group.getMemberByName(AppConfigManager.getInstance().getUsername());
                gu.setmNickname(newAlias);
                // When the server's group version is exactly one ahead of the local one, the local
                // model is updated and saved directly; any other gap starts a full list sync. For
                // example, local 10 and remote 11 update directly, while remote 13 syncs.
                if (remoteGroupVersion - 1 == group.getmVersionCode()) {
                    group.setmVersionCode(remoteGroupVersion);
                    GroupManager.getInstance().updateGroupMembersInfoInDB(group);
                    GroupManager.getInstance().updateGroupsListSyncInfo(remoteListVersion);
                } else {
                    GroupManager.getInstance().syncGroupsListInfo(remoteListVersion);
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if ("success".equals(result)) {
                        memberAdapter.notifyDataSetChanged();
                        showMyNickname();
                        // When the owner changes their own alias, the owner label shows the new
                        // alias. An empty alias falls back to the owner's display name, or to
                        // blank if the group is incomplete.
                        if (group.isOwner(AppConfigManager.getInstance().getUsername())) {
                            if (!TextUtils.isEmpty(newAlias)) {
                                ownerText.setText(newAlias);
                            } else {
                                GroupUser gUser = group.getMemberByName(group.getOwner());

                                if (group == null || !group.isComplete() || gUser == null) {
                                    ownerText.setText("");
                                } else {
                                    ownerText.setText(gUser.getDisplayName());
                                }

                            }
                        }
                    } else {
                        showToast(result);
                    }
                }
            });
        }
    }

    /**
     * Repaints both grids and, when the changed user is the owner, the owner label; events for
     * other groups are ignored.
     */
    public void onEventMainThread(GroupMemberUpdateEvent ev) {
        if (group == null)
            return;
        if (!group.getSimpleName().equals(ev.groupSimpleName)) {
            return;
        }
        if (memberAdapter != null)
            memberAdapter.notifyDataSetChanged();
        if (attentionAdapter != null)
            attentionAdapter.notifyDataSetChanged();
        if (group.isOwner(ev.userName)) {
            ownerText.setText(group.getMemberByName(ev.userName).getDisplayName());
        }
    }

    /**
     * Opens the alias editor (mod type 25) with the current user's alias. The result comes back as
     * request 25.
     */
    private void showNicknameDialog() {
        if (group == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, UserInfoModActivity.class);
        intent.putExtra("mod_type", 25);
        GroupUser gMe = group.getMemberByName(AppConfigManager.getInstance().getUsername());
        intent.putExtra("group_alias", gMe.getmNickname());
        startActivityForResult(intent, 25);
    }

    /**
     * A null alias leaves the label's previous text in place. A missing member entry is logged and
     * skipped.
     */
    private void showMyNickname() {
        if (group == null) {
            return;
        }
        GroupUser g = group.getMemberByName(AppConfigManager.getInstance().getUsername());
        if (g == null) {
            Logger.w("GroupInfoActivity", "g is null ,may be group is not init finish,ignore");
            return;
        }
        String alias = g.getmNickname();
        if (alias != null) {
            myNickText.setText(alias);
        }
    }

    /**
     * The hint is shown only for events from "GroupInfoActivity", but a "success" result from any
     * source rebuilds the members.
     */
    public void onEventMainThread(AddResultEvent aev) {
        String result = aev.getmAddResult();
        String hintContent = aev.getmResultHintConet();
        String comesFrom = aev.getComes();
        if (hintContent != null && "GroupInfoActivity".equals(comesFrom)) {
            showToast(hintContent);
        }
        if ("success".equals(result)) {
            refreshMembers();
        }
    }

    /**
     * Any invite hint is shown and a success rebuilds the members; the event is not checked
     * against this group.
     */
    public void onEventMainThread(InviteResultEvent aev) {
        String inviteResult = aev.result;
        String hintContent = aev.hint;

        if (hintContent != null) {
            showToast(hintContent);
        }

        if ("success".equals(inviteResult)) {
            refreshMembers();
        }
    }

    /**
     * Only updates about members of this group repaint the grids; the owner label follows when
     * that user is the owner.
     */
    public void onEventMainThread(UserUpdateEvent aev) {
        String targetName = aev.userName;
        if (group == null)
            return;
        if (targetName == null)
            return;
        if (!GroupManager.getInstance().isMemberInGroupByName(targetName, group.getName())) {
            return;
        }
        if (memberAdapter != null)
            memberAdapter.notifyDataSetChanged();
        if (attentionAdapter != null)
            attentionAdapter.notifyDataSetChanged();
        if (group.isOwner(targetName)) {
            ownerText.setText(group.getMemberByName(targetName).getDisplayName());
        }
    }

    /**
     * Not filtered by group. It shows the stored avatar again and closes the upload dialog opened
     * for request 5.
     */
    public void onEventMainThread(GroupAvatarUpdatedEvent aev) {
        AvatarManager.getInstance().displayGroupAvatar(group, avatarImg);
        getIBaseActivity().dismissPGDialog();
    }

    public void onEventMainThread(GroupInfoRefreshEvent aev) {
        refreshGroupInfo();
    }

    /**
     * Event types 1, 2 or 3 for this group close the screen; other types and other groups are
     * ignored.
     */
    public void onEventMainThread(ContactsRefreshEvent aev) {
        if (group == null)
            return;
        if (aev == null)
            return;
        int eventType = aev.getmEventType();
        String groupSimpleName = aev.getmGroupSimpleName();
        if (group.getSimpleName().equals(groupSimpleName)) {
            if (1 == eventType
                    || 3 == eventType
                    || 2 == eventType) {
                finish();
            }
        }
    }

    public void onEventMainThread(ChildChangedEvent aev) {
        if (aev.group != null && aev.group.getSimpleName().equals(group.getSimpleName())) {
            refreshGroupInfo();
        }
    }

    /**
     * Sends the group's stored push status to the server and waits for the matching reply off the
     * main thread.
     */
    public class PushStatusTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... nothing) {
            String status = null;
            XMPPConnection connection = ConnectionManager.getInstance().getConnection();
            // The packet carries the group's full name and "open" or "close" from the stored push
            // status.
            String fromName = group.getName();
            String type = group.getPushStatus() ? "open" : "close";
            PrivateInfoPacket statusPack = new PrivateInfoPacket(fromName, type);
            // The collector is created before sending, keyed to this packet's stanza id, so a fast
            // reply is not missed.
            StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(statusPack.getStanzaId()));
            try {
                connection.sendStanza(statusPack);
                // Waits up to Smack's default reply timeout. A timeout gives null and leaves the
                // status null, which handleResult treats as a failure.
                PrivateInfoPacket retPack = (PrivateInfoPacket) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                collector.cancel();
                if (retPack == null) {
                    Logger.i("GroupInfoActivity", "server_unavaiable");
                } else {
                    boolean result = retPack.isSuccess();
                    status = result ? "success" : "failed";
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The collector is cancelled on both paths so it stops collecting stanzas.
                collector.cancel();
                Logger.i("GroupInfoActivity", "exception");
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        /**
         * Any result other than "success", including null, sets the toggle back to the stored
         * status and writes that back into the group, so the switch and the model stay equal.
         */
        protected void handleResult(String result) {
            if ("success".equals(result)) {
                Logger.i("GroupInfoActivity", "result is success");
            } else {
                Logger.i("GroupInfoActivity", "result is " + result);
                msgPushToggle.setCheckedImmediatelyNoEvent(group.getPushStatus());
                group.setPushStatus(msgPushToggle.isChecked());
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Repaints the screen on status, presence, group-info and call-state broadcasts. ignoreEvents
     * is raised during the repaint so switch listeners send nothing.
     */
    private BroadcastReceiver groupReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A call-state broadcast closes the screen only when its state is "callstate_destroy".
            // A missing call info object ends handling, and any other state falls through to the
            // repaint.
            if (action.equals(Constants.unstableChatCallStateAction)) {
                UnStableCallInfo info = intent.getParcelableExtra(UnStableChatStatusReceiver.CALL_STATE_INFO_KEY);
                if(info == null){
                    return;
                }
                String state = info.getState();
                if("callstate_destroy".equals(state)){
                    finish();
                    return;
                }
            }

            ignoreEvents = true;
            // A refresh broadcast looks the group up again from the original intent extra, closes
            // the screen if the group is gone, and recomputes isManager before the repaint.
            if (action.equals(Constants.refreshGroupInfoAction)) {
                group = GroupManager.getInstance().getGroupbySimplename(
                        GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")));
                if (group == null) {
                    finish();
                    return;
                }
                isManager = group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
            }
            updateTitleBar();
            refreshGroupInfo();
            updateNickDrawable();
            ignoreEvents = false;
        }
    };
}
