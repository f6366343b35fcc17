/*
 * Runs the post-login sequence each time an XMPP connection is made. While the app is not yet
 * marked as logged in, it first migrates data, binds the user's database to the managers and loads
 * local state. It then queries the key bundle, syncs contacts and groups, syncs sessions, starts
 * VoIP, reads join requests and registers for push, with each network step wrapped in an
 * XmppRetryExecutor. A failed step ends the sequence, so the later steps and their events never
 * happen. Progress goes out through EventBus in a fixed order: SyncAllFinishedEvent, then
 * SessionSyncFinishEvent with OnlineStatusEvent, then LoginFlowFinishedEvent.
 */
package ak.im.listener;

import ak.application.AKApplication;
import ak.db.DataBaseHelper;
import ak.event.LoginFlowFinishedEvent;
import ak.event.OnlineStatusEvent;
import ak.event.PhoneContactsMatchedEvent;
import ak.event.SessionSyncFinishEvent;
import ak.event.SyncAllFinishedEvent;
import app.im.AppContext;
import app.im.R;
import app.im.Constants;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.PrivateInfoManager;
import app.im.sdk.manager.ReOperationManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.VipModelManager;
import ak.im.ui.activity.AddUsersActivity;
import app.utils.AKeyChatUtils;
import app.utils.ContactComparator;
import app.utils.EventBusUtils;
import app.utils.FaceConversionUtil;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.messaging.DualFileUploader;
import ak.messaging.UploadCallback;
import ak.messaging.XmppRetryExecutor;
import ak.rx.BaseObserver;
import app.smack.LoginResult;
import app.smack.MultiUserSearchIq;
import app.smack.PushClientIq;
import app.smack.ReliabilityRegisterIQ;
import ak.smallvideo.SmallVideoInitializer;

import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import com.xiaomi.mipush.sdk.MiPushClient;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.json.JSONArray;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * Overrides only newConnection; every other method here is a private helper it calls.
 */
public class ConnectedListener extends AbstractConnectionListener {

    private String tag = "AKConnectedListener";

    /**
     * Each retry step's result is read right after execute(), and the next step starts only after
     * that check.
     */
    @Override
    public void newConnection(XMPPConnection connection) {
        // setAppHadLogin(true) is reached only near the end of loadLocalData, so if any step
        // before it returns early, the next connection repeats the migration and database setup.
        boolean needCheckData = !AKApplication.isAppHadLogin();
        if (needCheckData) {
            String username = AppConfigManager.getInstance().getUsername();
            //check data migration
            boolean checkResult = AKeyChatUtils.dataMigration();
            DataBaseHelper dbHelper = DataBaseHelper.getInstance(username, 50);
            Logger.i(tag, "check database migrate result:" + checkResult);
            try {
                initDatabases(dbHelper);
            } catch (SQLiteFullException e) {
                ConnectionManager.getInstance().setIsDoLogin(false);
                EventBusUtils.sendEvent(new LoginResult(
                        910,
                        StringUtils2.getStrByResId(R.string.sdcard_no_enough_space)));
                throw e;
            }
        }
        //query private key bundle
        // Asked as the user that logged in: a user me kept from before the login (an empty one
        // when no username was saved yet) is loaded again.
        UserManager.getInstance().checkUserMe();
        XmppRetryExecutor xmppRetryExecutor = new XmppRetryExecutor(() -> AKeyManager.getInstance().queryMyKeyBundle(), "query-key-bundle");
        xmppRetryExecutor.execute();
        // Failing here also skips loadLocalData, so local friends and groups are not loaded on
        // this connection.
        if (!xmppRetryExecutor.isSuccess()) {
            Logger.w(tag, "query-key-bundle failed");
            return;
        }
        // Start of the interval logged after sync-all, which covers the sign-up work, local
        // loading and sync-all itself.
        long nFirst = System.currentTimeMillis();
        // Only on sign-up; the phone contact match runs on the io scheduler, so it may finish
        // after later steps here.
        if (AppConfigManager.getInstance().isSignUp()) {
            uploadAvatars();
            syncPhoneContacts(connection);
        }
        if (needCheckData) {
            loadLocalData();
        }
        AppConfigManager.getInstance().saveLoginConfig();
        //1.同步所有联系人，群组
        xmppRetryExecutor = new XmppRetryExecutor(() -> SyncManager.getSingleton().syncAll(), "sync-all");
        xmppRetryExecutor.execute();
        if (!xmppRetryExecutor.isSuccess()) {
            Logger.w(tag, "sync-all-failed");
            return;
        }
        UserManager.getInstance().checkRequestAddFriend();
        long nDiff = System.currentTimeMillis();
        Logger.i(tag, "after sync-all,time diff:" + (nDiff - nFirst));
        // Posted only when sync-all succeeded, and before sessions are synced.
        EventBusUtils.sendEvent(new SyncAllFinishedEvent());
        //2.同步所有消息列表
        xmppRetryExecutor = new XmppRetryExecutor(() -> SessionManager.getInstance().syncSession(), "sync-all-message");
        xmppRetryExecutor.execute();
        if (!xmppRetryExecutor.isSuccess()) {
            Logger.w(tag, "sync message failed");
            return;
        }
        long nTemp = System.currentTimeMillis();
        Logger.i(tag, "after sync-all-msg,time diff:" + (nTemp - nDiff));
        Logger.i(tag, "send session sync finish event");
        // Both events go out before VoIP starts and before join requests are fetched.
        EventBusUtils.sendEvent(new SessionSyncFinishEvent());
        EventBusUtils.sendEvent(new OnlineStatusEvent("start_online"));
        startPjsip();
        Logger.i(tag, "callback running in thread:" + Thread.currentThread().getName());
        long nStart = System.currentTimeMillis();
        MessageManager.getInstance().checkLocalMessage();
        //3.同步入群请求
        xmppRetryExecutor = new XmppRetryExecutor(() -> GroupManager.getInstance().queryJoinGroupRequestFromServer(), "query-join-group-request");
        xmppRetryExecutor.execute();
        // This failure returns without a log line, so push registration and the final
        // LoginFlowFinishedEvent are skipped with no trace.
        if (!xmppRetryExecutor.isSuccess()) {
            return;
        }
        //4.注册push
        registerPush(connection);
        // These three run only when every step above has succeeded.
        ReOperationManager.getIntance().startReOperationList();
        SyncManager.getSingleton().prepareForSyncCheck();
        EventBusUtils.sendEvent(new LoginFlowFinishedEvent());
    }

    /**
     * start PJSIP
     */
    private void startPjsip() {
        Logger.i(tag, "start pjsip");
        try {
            // The zero-delay timer moves VoIP init onto an io thread so newConnection carries on
            // at once; the catch covers only the subscribe call, and an error thrown by init
            // surfaces on that thread instead.
            Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(l -> VoIpManager.getInstance().init(AppContext.get()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * upload avatar
     */
    private void uploadAvatars() {
        User user = UserManager.getInstance().getUserMe();
        final String originalAvatarPath = FileUtils.getAvatarTempImageNameBeforeSignUp();
        final String thumbAvatarPath = FileUtils.getAvatarTempImageNameForThumbBeforeSignUp();
        // Both temp images from sign-up must exist; if either is missing, no upload starts.
        if (FileUtils.checkPathValid(originalAvatarPath) && FileUtils.checkPathValid(thumbAvatarPath)) {
            Uri[] uris = new Uri[2];
            uris[0] = Uri.fromFile(new File(originalAvatarPath));
            uris[1] = Uri.fromFile(new File(thumbAvatarPath));
            // The callback fills the same User object in place and tells the two results apart by
            // numOrder.
            DualFileUploader avatarUploader = new DualFileUploader(AppContext.get(), uris, new UploadCallback() {
                @Override
                public void onSuccess(String numOrder, String url) {
                    if (numOrder != null) {
                        if (numOrder.equals("numorder_1")) {
                            user.setHeadImgOrignal(url);
                            Logger.i(tag, "get uplaod avatar origin url:" + url);
                        } else if (numOrder.equals("numorder_2")) {
                            Logger.i(tag, "get uplaod avatar thumb url:" + url);
                            user.setHeadImgThumb(url);
                            FileUtils.deleteFile(originalAvatarPath);
                            FileUtils.deleteFile(thumbAvatarPath);
                            UserManager.getInstance().updateUserPublicInfo(user, 1, null);
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onProcess(long complete, long total) {
                    Logger.i(tag, "onProgress......");
                }
            });
            avatarUploader.exec();
        }
    }

    /**
     * Privacy and security configs load before the ABKey scan check, which reads them, with the
     * stored licence. After that come friends, key matching, temp sessions, strangers and groups.
     */
    private void loadLocalData() {
        long start = System.currentTimeMillis();
        AppConfigManager.getInstance().loadPrivacyConfig();
        AppConfigManager.getInstance().loadSecurityConfig();
        VipModelManager.getInstance().loadLocalLicense();
        // The scan runs only when ABKey is both supported and set to scan.
        if (AppConfigManager.getInstance().isSupportABKey() && AppConfigManager.getInstance().isScanABKey()) {
            AKeyManager.getInstance().scanABKeyTest();
        }
        UserManager.getInstance().initLocalFriends();
        long nDiff = System.currentTimeMillis();
        Logger.i(tag, "load local contacters ,time diff:" + (nDiff - start));
        AKeyManager.getInstance().matchASKey();
        MessageManager.getInstance().initTempSessionData();
        UserManager.getInstance().initLocalStrangers();
        long temp = System.currentTimeMillis();
        Logger.i(tag, "load local strangers ,time diff:" + (temp - nDiff));
        GroupManager.getInstance().initGroupLocal();
        nDiff = System.currentTimeMillis();
        Logger.i(tag, "init local groups ,time diff:" + (nDiff - temp));
        Logger.i(tag, "load local data ,time diff:" + (nDiff - start));
        // The login is marked here, before channels, small video, emoji and simple data load, so a
        // failure in those later steps does not make the next connection reload local data.
        AKApplication.setAppHadLogin(true);
        ChannelManager.getSingleton().init();
        //Init SmallVideo
        SmallVideoInitializer.initSmallVideo(FileUtils.getGlobalCachePath());
        //初始化表情
        FaceConversionUtil.initAKEmotionData();
        AppConfigManager.getInstance().loadSimpleData();
        // Message updates and per-session counts run on the io scheduler after this method
        // returns; their errors reach the empty onError and are dropped.
        Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(new BaseObserver<Long>() {
                    @Override
                    public void onNext(Long value) {
                        MessageManager.getInstance().updateMessagesByLogin();
                        MessageManager.getInstance().countDataBySession();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }


    /**
     * Hands the same helper to all six managers before any local data is loaded; a full disk here
     * reaches newConnection as SQLiteFullException.
     */
    private void initDatabases(DataBaseHelper dbHelper) {
        UserManager.getInstance().initDbhelper(dbHelper);
        GroupManager.getInstance().initDbHelper(dbHelper);
        NoticeManager.getInstance().init(dbHelper);
        MessageManager.getInstance().init(dbHelper);
        SessionManager.getInstance().init(dbHelper);
        PrivateInfoManager.getInstance().initDbhelper(dbHelper);
    }

    private void registerPush(XMPPConnection connection) {
        try {
            // The push alias and push IQ are sent only when push is supported; the reliability IQ
            // below is sent either way.
            if (AppConfigManager.isSupportPush()) {
                PushClientIq pushClientIq = new PushClientIq(true, AKApplication.getPushType());
                // The alias is the user's JID, built from the saved username.
                MiPushClient.setAlias(AppContext.get(), StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername()), null);
                connection.sendStanza(pushClientIq);
            }
            //注册可信IM
            ReliabilityRegisterIQ reliabilityRegisterIQ = new ReliabilityRegisterIQ("add");
            connection.sendStanza(reliabilityRegisterIQ);
        } catch (Exception e1) {
            e1.printStackTrace();
            Logger.d(tag, "add xiaomipush error");
        }
    }


    /**
     * Matches the device's phone contacts against server accounts and stores a sectioned list as
     * UserManager's selected users.
     */
    private void syncPhoneContacts(final XMPPConnection connection) {
        if (AppConfigManager.getInstance().isSignUp()) {
            Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io())
                    .subscribe(new BaseObserver<Long>() {
                        @Override
                        public void onNext(Long value) {
                            try {
                                int friendCount = 0;
                                List<User> selectedUsers = new ArrayList<>();
                                // Starts as every contact converted to a user name; matched names
                                // are removed below, which leaves the contacts that have no
                                // account.
                                ArrayList<String> phoneUsers = new ArrayList<>();
                                UserManager.getInstance().initPhoneContacts();
                                for (String key : UserManager.getInstance().getPhoneContacters().keySet()) {
                                    phoneUsers.add(StringUtils2.getNameByCellphone(key));
                                }
                                MultiUserSearchIq multiUserSearchIq = new MultiUserSearchIq(phoneUsers);
                                // The collector is created before sending so that a reply with
                                // this stanza id cannot arrive unseen; it is cancelled in finally
                                // even if sending throws.
                                StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(multiUserSearchIq.getStanzaId()));
                                try {
                                    connection.sendStanza(multiUserSearchIq);
                                    //Get the first multi user  response from the collector.
                                    multiUserSearchIq = (MultiUserSearchIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                                } finally {
                                    //cancel the collector
                                    collector.cancel();
                                }
                                // nextResult gives null when no reply arrives within the default
                                // reply timeout; then nothing is stored and no event is posted.
                                if (multiUserSearchIq == null) {
                                    Logger.w(tag, "multi user is null");
                                } else {
                                    final JSONArray multiUsers = multiUserSearchIq.getUsers();
                                    List<User> friendUsers = new ArrayList<>();
                                    for (int i = 0; i < multiUsers.length(); i++) {
                                        String isFriend = multiUsers.getJSONObject(i).getString("friend");
                                        String jidName = multiUsers.getJSONObject(i).getString("name");
                                        String nickName = multiUsers.getJSONObject(i).getString("nick");
                                        String phone = StringUtils2.getCellphoneByName(jidName);
                                        phoneUsers.remove(jidName);
                                        User user = new User();
                                        user.setPhoneNumber(phone);
                                        user.setPhoneName(UserManager.getInstance().getPhoneContacters().get(phone));
                                        user.setNickName(nickName);
                                        // Only accounts that are not yet friends go into
                                        // friendUsers and the count; friends are removed from
                                        // phoneUsers but added to neither list.
                                        if (isFriend.equals("no")) {
                                            user.setContacFriend(Constants.contactUsersKey);
                                            user.setJID(StringUtils2.getJidByName(jidName));
                                            friendCount++;
                                            friendUsers.add(user);
                                        }
                                    }
                                    final List<User> phoneUsersEntityClass = AddUsersActivity.filledUsers(phoneUsers);
                                    Collections.sort(phoneUsersEntityClass, new ContactComparator());
                                    // Resulting order: contact title, unfriended accounts, phone
                                    // title, sorted contacts with no account, and the friend title
                                    // last. Example: contacts A, B and C, with A returned as
                                    // friend "no" and B as "yes", give title, A, title, C, title,
                                    // and friendCount 1.
                                    User contactUserTitel = new User();
                                    contactUserTitel.setContacFriend(Constants.contactUsersTitleKey);
                                    selectedUsers.add(contactUserTitel);
                                    selectedUsers.addAll(friendUsers);
                                    User phoneUserTitel = new User();
                                    phoneUserTitel.setContacFriend(Constants.phoneUsersTitleKey);
                                    selectedUsers.add(phoneUserTitel);
                                    selectedUsers.addAll(phoneUsersEntityClass);
                                    User friendTitel = new User();
                                    friendTitel.setContacFriend(Constants.friendUsersTitleKey);
                                    selectedUsers.add(friendTitel);
                                    // Replaces the selected-user list as a whole, then posts the
                                    // match count with true.
                                    UserManager.getInstance().setSelectedUsers(selectedUsers);
                                    EventBus.getDefault().post(new PhoneContactsMatchedEvent(friendCount, true));
                                    Logger.d(tag, "end PhoneContacter");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.d(tag, "select phone error");
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }
}
