/*
 * Keeps the local copy of the signed-in user's data in step with the server over XMPP: public
 * profile, private settings, the AkeyXiaomi contact, friends, groups, channels and global
 * configuration. Each type has a version stored in the sync_info table. getSyncInfoVersionCode
 * reads those versions, getSyncInfoResponse sends them in one request and waits for the reply, and
 * the sync methods apply each section the server has newer, then record its version through
 * updateSyncInfo. A second path compares server MD5 digests with digests rebuilt from local data
 * and refetches only the types that differ; prepareForSyncCheck schedules that at most once a day.
 */
package app.im.sdk.manager;

import ak.application.AKApplication;
import ak.codec.Base64Codec;
import util.EmptyStrings;
import ak.crypto.Md5Util;
import ak.db.DataBaseHelper;
import ak.event.FriendsListUpdatedEvent;
import ak.event.LocalDataLoadedEvent;
import ak.event.PublicInfoUpdatedEvent;
import app.im.AppContext;
import app.im.module.Group;
import app.im.module.KeyValueEntry;
import app.im.module.User;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.rx.BaseObserver;
import app.smack.AllInfoCheckIq;
import app.smack.SeaweedCapacityRequest;
import app.smack.SyncInfoRequest;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Single-element enum, so Singleton is the only instance and its two mutable fields, the cached
 * database helper and the pending check observer, are shared by every caller.
 */
public enum SyncManager {
    Singleton;
    /**
     * Cached helper; code here reads it only through getDbHelper, never directly.
     */
    private DataBaseHelper dbHelper;
    private String logTag = "SyncManager";
    /**
     * Timer subscriber made by prepareForSyncCheck; kept so that a new schedule or destroy can
     * dispose a check that is still waiting to fire.
     */
    private BaseObserver<Long> syncCheckObserver;

    public static SyncManager getSingleton() {
        return Singleton;
    }

    /**
     * @param syncTypeList 同步的type
     * @return 0同步成功，-1同步失败
     */
    public int syncData(ArrayList<String> syncTypeList) {
        // Sends one request for all listed types and applies the sections in a fixed order: public
        // profile, private settings, AkeyXiaomi, friends, groups, per-contact private properties,
        // channels and global configuration. Returns 0 when every applied section succeeded and -1
        // when the request failed or any applied section failed.
        Logger.i(logTag, "start sync my info:" + syncTypeList.toString());
        int result = 0;
        // The lookups below unbox a version for each of seven keys, and getSyncInfoVersionCode
        // puts a zero only for types it was asked about, so syncTypeList must hold all seven types
        // that syncAll adds.
        SparseArray<Long> syncVerCodes = getSyncInfoVersionCode(syncTypeList);
        // A null reply covers no connection, a send error, a timeout, a reply of the wrong stanza
        // type and a reply carrying an error; each returns -1 before any local data is touched.
        SyncInfoRequest syncInfoResponse = getSyncInfoResponse(syncVerCodes);
        if (syncInfoResponse == null) {
            result = -1;
        } else {
            // An absent section reads as the protobuf default message, whose version is 0; that is
            // never above a local version, so an absent section is skipped.
            Akeychat.UserPublicSyncResponse userPublicSyncResponse = syncInfoResponse.getmAllSyncResponse().getUserPublicSyncResponse();

            long PublicLocalVer = syncVerCodes.get(KEY_MY_PUBLIC_INFO);
            long publicServerVer = userPublicSyncResponse.getVersioncode();

            // A section is applied only when the server version is strictly higher; with no stored
            // row the local version is 0, so any positive server version causes a full apply.
            if (PublicLocalVer < publicServerVer) {
                // Sub-results are 0 or -1 and are merged with OR: 0 | -1 is -1 because -1 has
                // every bit set, so one failed section makes the whole result -1.
                result |= syncMyPublicInfo(userPublicSyncResponse);
            }

            //处理自己的profile，版本号和自己的设备类型
            UserManager.getInstance().updateVersionAndPlatformInfo();

            //处理A秘信息
            AKeyManager.getInstance().syncEndLoadAkey();
            Logger.i(logTag, "public info  local-ver:" + PublicLocalVer + ",remote-ver:" + publicServerVer);


            Akeychat.UserPrivateSyncResponse userPrivateSyncResponse = syncInfoResponse.getmAllSyncResponse().getUserPrivateSyncResponse();

            long pLocalVer = syncVerCodes.get(KEY_MY_PRIVATE_INFO);
            long pServVer = userPrivateSyncResponse.getVersioncode();

            if (pLocalVer < pServVer) {
                result |= syncMyPrivateInfo(userPrivateSyncResponse);
            }

            User user = UserManager.getInstance().getUserMe();
            boolean isloggin = AKApplication.isAppHadLogin();
            boolean isAutoClose = AppConfigManager.getInstance().isSecurityAutoClose();
            boolean securityMode = AKeyManager.isSecurity();
            boolean supportPlainMode = AppConfigManager.getInstance().isSupportPlainMode();
            // The server flag can only turn plain-mode support on: local false with server true
            // gives true, while a server false or an absent flag keeps the local setting.
            if (syncInfoResponse.getmAllSyncResponse().hasGlobalParamsSyncResponse()) {
                Akeychat.GlobalParamsSyncResponse businessParamRes = syncInfoResponse.getmAllSyncResponse().getGlobalParamsSyncResponse();

                if (businessParamRes.hasSupportPlainMode()) {
                    supportPlainMode |= businessParamRes.getSupportPlainMode();
                }
            }
            // Secure mode is switched on in two cases: the user exists with passcode off, is not
            // already in security mode and has auto-close off; or plain mode is unsupported. The
            // second case applies even when the user is null.
            if (((user != null) && !user.getPasscodeSwitch() && !securityMode && !isAutoClose) ||
                    !supportPlainMode) {
                AKeyManager.getInstance().setSecMode(AppContext.get(), "running_switch_on");
                Logger.i(logTag, "user is not null,is complete:" + isloggin);
            } else {
                Logger.w(logTag, "user is null?,is-complete:" + isloggin +
                        ",isn auto close:" + isAutoClose + ",is-sec:" + securityMode);
            }
            // Posted after the profile and private settings are applied but before contacts,
            // groups and channels, so listeners get it while the rest of this sync is still
            // running.
            EventBusUtils.sendEvent(new LocalDataLoadedEvent(AKApplication.isAppHadLogin()));

            Logger.i(logTag, "private info  local-ver:" + pLocalVer + ",remote-ver:" + pServVer);


            Akeychat.AkeyXiaomiSyncResponse akeyXiaomiSyncResponse = syncInfoResponse.getmAllSyncResponse().getAkeyXiaomiSyncResponse();

            long xLocalVer = syncVerCodes.get(KEY_AKEY_XIAOMI);
            long xServVer = akeyXiaomiSyncResponse.getVersioncode();

            if (xLocalVer < xServVer) {
                result |= syncAkeyXiaoMiInfo(akeyXiaomiSyncResponse);
            }
            Logger.i(logTag, "custom-service info  local-ver:" + xLocalVer + ",remote-ver:" + xServVer);


            Akeychat.FriendsSyncResponse friendsSyncResponse = syncInfoResponse.getmAllSyncResponse().getFriendsSyncResponse();

            long fLocalVer = syncVerCodes.get(KEY_FRIENDS_LIST);
            long fServVer = friendsSyncResponse.getVersioncode();

            if (fLocalVer < fServVer) {
                result |= syncFriendsListInfo(friendsSyncResponse);
            }
            Logger.i(logTag, "friends info  local-ver:" + fLocalVer + ",remote-ver:" + fServVer);


            // The group section must run before handlePrivateProperties below, because focus lists
            // and push statuses find groups by simple name and would miss groups added in this
            // pass.
            Akeychat.MucRoomSyncResponse mucRoomSyncResponse = syncInfoResponse.getmAllSyncResponse().getMucRoomSyncResponse();

            long gLocalVer = syncVerCodes.get(KEY_GROUPS_LIST);
            long gServVer = mucRoomSyncResponse.getVersioncode();

            // When the group version is current the list is not reapplied, but sort letters among
            // the groups are still refreshed.
            if (gLocalVer < gServVer) {
                result |= GroupManager.getInstance().syncGroupsListInfo(mucRoomSyncResponse);
            } else {
                GroupManager.getInstance().refreshSortLettersAmongGroups();
            }
            //处理设置，更新到本地
            handlePrivateProperties(userPrivateSyncResponse);
            Logger.i(logTag, "groups info  local-ver:" + gLocalVer + ",remote-ver:" + gServVer);


            Akeychat.ChannelsSyncResponse channelsSyncResponse = syncInfoResponse.getmAllSyncResponse().getChannelsSyncResponse();

            long cLocalVer = syncVerCodes.get(KEY_CHANNEL_INFO);
            long cServVer = channelsSyncResponse.getVersioncode();

            if (cLocalVer < cServVer) {
                result |= ChannelManager.getSingleton().handleSyncChannelInfoResponse(channelsSyncResponse);
            }
            Logger.i(logTag, "channel info  local-ver:" + cLocalVer + ",remote-ver:" + cServVer);
            // Global configuration is optional in the reply; when it is missing, its stored
            // version stays unchanged and only a warning is logged.
            if (syncInfoResponse.getmAllSyncResponse().hasGlobalParamsSyncResponse()) {
                Akeychat.GlobalParamsSyncResponse globalParamsResponse = syncInfoResponse.getmAllSyncResponse().getGlobalParamsSyncResponse();

                long gpLocalVer = syncVerCodes.get(KEY_GLOBAL_CONF);
                long gpServVer = globalParamsResponse.getVersioncode();

                if (gpLocalVer < gpServVer) {
                    result |= AppConfigManager.getInstance().handleSyncGlobalConfigureResponse(globalParamsResponse);
                }
                Logger.i(logTag, "global configure local-ver:" + gpLocalVer + ",remote-ver:" + gpServVer);
            } else {
                Logger.w(logTag, "response has no global configure");
            }

            Logger.i(logTag, "end sync all info");
        }
        return result;
    }

    /**
     * Each property list is handled only when the properties block is present and that list has
     * entries, so an empty list leaves the local aliases, focus lists or push statuses as they are
     * instead of clearing them.
     */
    private void handlePrivateProperties(Akeychat.UserPrivateSyncResponse userPrivateSyncResponse) {
        if (userPrivateSyncResponse.hasWithProperties() && userPrivateSyncResponse.getWithProperties().getAliasCount() > 0) {
            doAliasList(userPrivateSyncResponse);
        }
        if (userPrivateSyncResponse.hasWithProperties() && userPrivateSyncResponse.getWithProperties().getFocusListCount() > 0) {
            doFocusList(userPrivateSyncResponse);
        }
        if (userPrivateSyncResponse.hasWithProperties() && userPrivateSyncResponse.getWithProperties().getPushstatusCount() > 0) {
            doPushStatus(userPrivateSyncResponse);
        }
    }

    /**
     * 同步全部信息
     *
     * @return 0同步成功，-1同步失败
     */
    public int syncAll() {
        // Covers every type except LICENSE_INFO, which meets syncData's need for a version entry
        // under each key it reads.
        Logger.i(logTag, "start sync all info");
        ArrayList<String> allSyncTypes = new ArrayList<>();
        allSyncTypes.add(MY_PUBLIC_INFO);
        allSyncTypes.add(MY_PRIVATE_INFO);
        allSyncTypes.add(AKEY_XIAOMI);
        allSyncTypes.add(FRIENDS_LIST);
        allSyncTypes.add(GROUPS_LIST);
        allSyncTypes.add(CHANNEL_INFO);
        allSyncTypes.add(GLOBAL_CONF);
        return syncData(allSyncTypes);
    }


    /**
     * 处理同步回来的A秘数据助手信息
     *
     * @param akeyXiaomiResponse sync-info-response-data
     * @return 0处理成功
     */
    public int syncAkeyXiaoMiInfo(Akeychat.AkeyXiaomiSyncResponse akeyXiaomiResponse) {
        // Returns -1 for a null response or when no contact can be built from it. On success the
        // contact is stored, added to the in-memory contacts and the version recorded, in that
        // order.
        int result = -1;
        if (akeyXiaomiResponse == null) {
            Logger.w(logTag, "akey xiaomi sync info is null");
        } else {
            User xiaoMi = UserManager.getInstance().generateAKAssistantInfoSyncResponse(akeyXiaomiResponse);
            if (xiaoMi == null) {
                Logger.w(logTag, "generate xiao mi is null");
            } else {
                Logger.i(logTag, "akey xiao mi:" + xiaoMi.toString());
                UserManager.getInstance().saveOrUpdateCustomerServiceInDBWithoutWorker(xiaoMi);
                UserManager.getInstance().addOneUserIntoContacters(xiaoMi);
                updateSyncInfo(AKEY_XIAOMI, akeyXiaomiResponse.getVersioncode());
                result = 0;
            }
        }
        return result;
    }

    /**
     * Each entry maps a group simple name to a JSON array string. An empty string sets the group's
     * attention list to null, clearing it. Entries for groups not held locally are skipped, and
     * all changed groups are saved together in one asynchronous batch after the loop.
     */
    public void doFocusList(Akeychat.UserPrivateSyncResponse userPrivateSyncResponse) {
        JSONArray jsonArray = null;
        if (userPrivateSyncResponse.getWithProperties().getFocusListCount() > 0) {
            List<Akeychat.UserPrivateWithString> focusListList = userPrivateSyncResponse.getWithProperties().getFocusListList();
            GroupManager.getInstance().getGroups();
            ArrayList<Group> changedGroups = new ArrayList<>();
            for (int i = 0; i < focusListList.size(); i++) {
                Akeychat.UserPrivateWithString data = focusListList.get(i);
                String gName = data.getWithId();
                String listStr = data.getValue();
                Logger.i(logTag, gName + "'s focus list:" + listStr);
                // Reset for each entry, so an array parsed for an earlier group is never carried
                // over to a group whose string is empty.
                jsonArray = null;
                if (!StringUtils2.isEmptyString(listStr))
                    jsonArray = JSONArray.parseArray(listStr);
                Group group = GroupManager.getInstance().getGroupbySimplename(gName);
                if (group != null) {
                    group.setmAttentionList(jsonArray);
                    changedGroups.add(group);
                }
            }
            GroupManager.getInstance().saveGroupsAsync(changedGroups);
        }
    }

    /**
     * 处理同步回来的私有信息
     *
     * @param privateInfoRes sync-info-response-data
     * @return 0处理成功
     */
    public int syncMyPrivateInfo(Akeychat.UserPrivateSyncResponse privateInfoRes) {
        // Returns -1 only for a null response; otherwise it applies every present field and
        // records the response version, which updateSyncInfo stores only if it is above the stored
        // one.
        int result = 0;
        if (privateInfoRes == null) {
            Logger.w(logTag, "sync-pri-info response is null");
            result = -1;
        } else {
            generateUserMePrivateInfoSyncResponse(privateInfoRes);
            // Recorded after the fields are applied, so if applying throws, the version is not
            // advanced and the next sync asks for this section again.
            updateSyncInfo(MY_PRIVATE_INFO, privateInfoRes.getVersioncode());
        }

        return result;
    }

    /**
     * Maps each optional field of the response onto local settings. An absent field leaves its
     * setting unchanged, with one exception: a missing security phone overwrites the stored value
     * with the empty string from EmptyStrings.
     */
    public void generateUserMePrivateInfoSyncResponse(Akeychat.UserPrivateSyncResponse privateInfoRes) {
        Logger.i(logTag, "My Private info response :" + privateInfoRes.getVersioncode() + " " + privateInfoRes.getUsername());
        //收发已读
        if (privateInfoRes.hasSendRecvReadReceipts()) {
            Logger.i(logTag, "My Private info SendRecvReadReceipts :" + privateInfoRes.getSendRecvReadReceipts());
            PrivateInfoManager.getInstance().setPrivacySwitch(privateInfoRes.getSendRecvReadReceipts(), "sendRecvReadReceipts");
        }
        //阅后即焚回执
        if (privateInfoRes.hasSendDestroyReceipts()) {
            PrivateInfoManager.getInstance().setPrivacySwitch(privateInfoRes.getSendDestroyReceipts(), "sendDestroyReceipts");
        }
        //显示已读
        if (privateInfoRes.hasShowReceiptsLabel()) {
            Logger.i(logTag, "My Private info ShowReceiptsLabel :" + privateInfoRes.getShowReceiptsLabel());
            PrivateInfoManager.getInstance().setPrivacySwitch(privateInfoRes.getShowReceiptsLabel(), "showReceiptsLabel");
        }
        //安全模式自动关闭
        if (privateInfoRes.hasSecurityModeAutoClose()) {
            Logger.i(logTag, "My Private info SecurityModeAutoClose :" + privateInfoRes.getSecurityModeAutoClose());
            PrivateInfoManager.getInstance().setPrivacySwitch(privateInfoRes.getSecurityModeAutoClose(), "securityModeAutoClose");
        }
        //解码 需要选中pattern lock 才有效
        boolean isHasAPL = false;
        if (privateInfoRes.hasAppLockPattern()) {
            Logger.i(logTag, "My Private info has AppLockPattern");
            isHasAPL = true;
            PrivateInfoManager.getInstance().setPatternUnlockCode(privateInfoRes.getAppLockPattern());
        } else {
            Logger.i(logTag, "My Private info no AppLockPattern ");
        }
        // The lock mode is applied only when a pattern arrived in the same response; appLock
        // without a pattern leaves the local lock mode unchanged.
        if (privateInfoRes.hasAppLock() && isHasAPL) {
            Logger.i(logTag, "AppLock is " + privateInfoRes.getAppLock());
            // The server value passes through appLockModeTransform before being stored as an int;
            // calculatePrivateInfoMd5 passes the stored mode through the same function when
            // rebuilding the message.
            int lock = AKeyManager.appLockModeTransform(privateInfoRes.getAppLock());
            PrivateInfoManager.getInstance().setLockMode(lock);
        }
        //隐藏安全模式开关
        if (privateInfoRes.hasSecModeSwitchHidden()) {
            Logger.i(logTag, "My Private info SecModeSwitchHidden :" + privateInfoRes.getSecModeSwitchHidden());
            PrivateInfoManager.getInstance().setSecModeSwitchHidden(privateInfoRes.getSecModeSwitchHidden());
        }
        //自动扫描AB Key
        if (privateInfoRes.hasAutoScanABKey()) {
            Logger.i(logTag, "My Private info AutoScanABKey :" + privateInfoRes.getAutoScanABKey());
            PrivateInfoManager.getInstance().setPrivacySwitch(privateInfoRes.getAutoScanABKey(), "autoScanABKey");
        }
        //通过手机号可搜到我
        if (privateInfoRes.hasPhonesearch()) {
            Logger.i(logTag, "My Private info Phonesearch :" + privateInfoRes.getPhonesearch());
            PrivateInfoManager.getInstance().setPrivacySwitch(privateInfoRes.getPhonesearch(), "phonesearch");
        }
        //通过A秘可搜到我
        if (privateInfoRes.hasAkeyidsearch()) {
            Logger.i(logTag, "My Private info Akeyidsearch :" + privateInfoRes.getAkeyidsearch());
            PrivateInfoManager.getInstance().setPrivacySwitch(privateInfoRes.getAkeyidsearch(), "akeyidsearch");
        }
        //安全手机号
        if (privateInfoRes.hasSecurityphone()) {
            Logger.i(logTag, "My Private info Securityphone :" + privateInfoRes.getSecurityphone());
            PrivateInfoManager.getInstance().setSecurityPhone(privateInfoRes.getSecurityphone());
        } else {
            PrivateInfoManager.getInstance().setSecurityPhone(EmptyStrings.getEmptyString());
        }
        //消息提示音开关
        if (privateInfoRes.hasPushsoundswitch()) {
            Logger.i(logTag, "My Private info Pushsoundswitch :" + privateInfoRes.getPushsoundswitch());
            PrivateInfoManager.getInstance().setPrivacySwitch(privateInfoRes.getPushsoundswitch(), "pushsoundswitch");
        }
        //指纹解码的touch id 开关
        if (privateInfoRes.hasPasscodeAuthTouchID()) {
            PrivateInfoManager.getInstance().setPrivacySwitch(privateInfoRes.getPasscodeAuthTouchID(), "touch_id");
        }
        //公开开关
        if (privateInfoRes.hasPublicSwitch()) {
            Logger.i(logTag, "My Private info PublicSwitch :" + privateInfoRes.getPublicSwitch());
            PrivateInfoManager.getInstance().setPrivacySwitch(privateInfoRes.getPublicSwitch(), "public_switch");
        }
        //防截屏的数量
        if (privateInfoRes.hasNoshotCount()) {
            PrivateInfoManager.getInstance().setOtherPrivacy(privateInfoRes.getNoshotCount(), "no_shot_count");
        }
        //远程销毁的数量
        if (privateInfoRes.hasRemoteDestroyCount()) {
            PrivateInfoManager.getInstance().setOtherPrivacy(privateInfoRes.getRemoteDestroyCount(), "remoute_destroy_count");
        }
        //不稳定会话的数量
        if (privateInfoRes.hasUnstableSessionCount()) {
            PrivateInfoManager.getInstance().setOtherPrivacy(privateInfoRes.getUnstableSessionCount(), "unstable_count");
        }
        //sip的数量
        if (privateInfoRes.hasSipCount()) {
            PrivateInfoManager.getInstance().setOtherPrivacy(privateInfoRes.getSipCount(), "sip_count");
        }
        //身份证
        if (privateInfoRes.hasIdCard()) {
            PrivateInfoManager.getInstance().setOtherPrivacy(privateInfoRes.getIdCard(), "id_no");
        }
    }

    /**
     * 处理同步回来的公开信息
     *
     * @param publicInfoRes sync-info-response-data
     * @return 0同步成功
     */
    public int syncMyPublicInfo(Akeychat.UserPublicSyncResponse publicInfoRes) {
        // Builds a new user from the response and makes it the current user. The recorded version
        // is taken from the built user, not from the response. Returns -1 for a null response or
        // when no user could be built; in that case no event is posted and no version recorded.
        int result = -1;
        if (publicInfoRes != null) {
            User user = UserManager.getInstance().generateUserMePublicInfoBySyncResponse(publicInfoRes);
            if (user != null) {
                UserManager.getInstance().setUserMe(user);
                EventBus.getDefault().post(new PublicInfoUpdatedEvent());
                updateSyncInfo(MY_PUBLIC_INFO, user.getVersionCode());
                result = 0;
            }
        }
        return result;
    }

    /**
     * Only users already in the in-memory contacts get an alias; aliases for anyone else are
     * dropped. The whole withId is used for both the membership test and the lookup, and each
     * change is written by updateContactAlias one contact at a time.
     */
    public void doAliasList(Akeychat.UserPrivateSyncResponse userPrivateSyncResponse) {
        Logger.i(logTag, "My Private info AliasCount :" + userPrivateSyncResponse.getWithProperties().getAliasCount());
        if (userPrivateSyncResponse.getWithProperties().getAliasCount() > 0) {
            List<Akeychat.UserPrivateWithString> userPrivateWithStrings = userPrivateSyncResponse.getWithProperties().getAliasList();
            for (int i = 0; i < userPrivateWithStrings.size(); i++) {
                Akeychat.UserPrivateWithString userPrivateWithString = userPrivateWithStrings.get(i);
                Logger.i(logTag, "Alias getWithId :" + userPrivateWithString.getWithId() + "getValue :" + userPrivateWithString.getValue());
                if (UserManager.getInstance().contactersContainsKey(userPrivateWithString.getWithId())) {
                    User contact = UserManager.getInstance().getContacterByUserName(userPrivateWithString.getWithId());
                    //处理别名 针对user
                    if (contact!=null) {
                        contact.setRemarkNickName(userPrivateWithString.getValue());
                        UserManager.getInstance().updateContactAlias(contact);
                    }
                }
            }
        }
    }

    /**
     * The stored push status is the inverse of the server boolean: a server true is stored as
     * false. One entry can update both a contact and a group of the same name. Contacts are
     * written one at a time, groups in a single asynchronous batch at the end.
     */
    public void doPushStatus(Akeychat.UserPrivateSyncResponse userPrivateSyncResponse) {
        Logger.i(logTag, "My Private info ContacterPushstatusCount :" + userPrivateSyncResponse.getWithProperties().getPushstatusCount());
        if (userPrivateSyncResponse.getWithProperties().getPushstatusCount() > 0) {
            List<Akeychat.UserPrivateWithBoolean> userPrivateWithBooleans = userPrivateSyncResponse.getWithProperties().getPushstatusList();
            ArrayList<Group> changedGroups = new ArrayList<>();
            for (int i = 0; i < userPrivateWithBooleans.size(); i++) {
                Akeychat.UserPrivateWithBoolean userPrivateWithBoolean = userPrivateWithBooleans.get(i);
                Logger.i(logTag, "Pushstatus getWithId :" + userPrivateWithBoolean.getWithId() + "getValue :" + userPrivateWithBoolean.getValue());
                boolean isNeedToSet = UserManager.getInstance().contactersContainsKey(userPrivateWithBoolean.getWithId());
                Logger.i(logTag, "userName :" + userPrivateWithBoolean.getWithId() + " isNeedToSet :" + isNeedToSet);
                if (isNeedToSet) {
                    // The membership test uses the full withId, but the lookup keeps only the text
                    // before the first '@': for "name@domain" the contact is fetched as "name".
                    User contact = UserManager.getInstance().getContacterByUserName(userPrivateWithBoolean.getWithId().split("@")[0]);
                    if (contact!=null) {
                        Logger.i(logTag, "set pushStatus :" + (!userPrivateWithBoolean.getValue()));
                        //处理推送状态 针对user
                        contact.setPushStatus(!userPrivateWithBoolean.getValue());
                        UserManager.getInstance().updateContactPushStatus(contact);
                    }
                }
                // The group lookup runs for every entry, including entries that already matched a
                // contact, and uses the same text before '@'.
                Group group = GroupManager.getInstance().getGroupbySimplename(userPrivateWithBoolean.getWithId().split("@")[0]);
                if (group != null) {
                    Logger.i(logTag, "set pushStatus :" + (!userPrivateWithBoolean.getValue()) + ",with:");
                    //处理推送状态 针对群
                    group.setPushStatus(!userPrivateWithBoolean.getValue());
                    changedGroups.add(group);
                }
            }
            GroupManager.getInstance().saveGroupsAsync(changedGroups);
        }
    }

    /**
     * 我的个人公开信息
     */
    private static final String MY_PUBLIC_INFO = "my_public_info";
    /**
     * 我的个人私有信息
     */
    private static final String MY_PRIVATE_INFO = "my_private_info";
    /**
     * 秘秘信息
     */
    private static final String AKEY_XIAOMI = "akey_assistant";
    /**
     * 好友列表
     */
    private static final String FRIENDS_LIST = "friends_list";
    /**
     * 个人所在的群列表
     */
    private static final String GROUPS_LIST = "groups_list";
    /**
     * license 信息
     */
    private static final String LICENSE_INFO = "license_info";
    /**
     * channel 信息
     */
    private static final String CHANNEL_INFO = "channel_info";

    /**
     * global 信息
     */
    private static final String GLOBAL_CONF = "global_conf";

    // 各同步类型在版本号SparseArray中的key
    private static final int KEY_MY_PUBLIC_INFO = 1;
    /**
     * getSyncInfoVersionCode maps each type string to one of these keys. checkAllInfo uses the
     * same keys in a Boolean array for AllInfoCheckIq, and checkSomeInfo uses them for the types
     * it refetches.
     */
    private static final int KEY_MY_PRIVATE_INFO = 2;
    private static final int KEY_AKEY_XIAOMI = 3;
    private static final int KEY_FRIENDS_LIST = 4;
    private static final int KEY_GROUPS_LIST = 5;
    private static final int KEY_LICENSE_INFO = 6;
    private static final int KEY_CHANNEL_INFO = 7;
    private static final int KEY_GLOBAL_CONF = 8;


    /**
     * 返回请求同步各项的版本号
     *
     * @param syncTypeList 各项类型，例如{@link #MY_PUBLIC_INFO}
     * @return 各项的版本号（从db获取），没有的版本号是0
     */
    public SparseArray<Long> getSyncInfoVersionCode(ArrayList<String> syncTypeList) {

        // Builds one query over all requested types. For ["friends_list", "groups_list"] the SQL
        // is SELECT * FROM sync_info WHERE sync_type=? or sync_type=?, with those two strings as
        // arguments. A null or empty list logs a warning and returns null.
        SparseArray<Long> syncVerCodes = new SparseArray<>();
        StringBuilder sqlBuilder = new StringBuilder();
        if (syncTypeList == null || syncTypeList.size() == 0) {
            Logger.w(logTag, "type is empty ");
            return null;
        }
        int size = syncTypeList.size();
        String[] selectionArgs = new String[size];
        sqlBuilder.append("SELECT * FROM sync_info WHERE ");
        for (int i = 0; i < size; i++) {
            sqlBuilder.append("sync_type");
            sqlBuilder.append("=?");
            selectionArgs[i] = syncTypeList.get(i);
            if (i < (size - 1)) {
                sqlBuilder.append(" or ");
            }
        }
        Logger.i(logTag, "sync all-sql:" + sqlBuilder.toString());

        // Each row becomes a pair of type string and version. A null cursor gives an entry with no
        // key, which the mapping below ignores because it matches none of the type strings.
        List<KeyValueEntry<String, Long>> syncInfoList = getDbHelper().queryForList((cursor, rowNum) -> {
            KeyValueEntry<String, Long> syncInfo = new KeyValueEntry<>();
            if (cursor != null) {
                String syncType = cursor.getString(cursor.getColumnIndex("sync_type"));
                long syncVc = cursor.getLong(cursor.getColumnIndex("sync_ver_code"));
                syncInfo.setKey(syncType);
                syncInfo.setValue(syncVc);
                Logger.i(logTag, "we get sync info,type:" + syncType + ",ver_code:" + syncVc);
            }
            return syncInfo;
        }, sqlBuilder.toString(), selectionArgs);
        // Stored type strings are translated to integer keys. A row whose type is none of the
        // eight known strings is ignored, and a second row for the same type overwrites the first
        // value.
        if (syncInfoList != null && syncInfoList.size() > 0) {
            for (KeyValueEntry<String, Long> each : syncInfoList) {
                if (each != null) {
                    String key = each.getKey();
                    if (MY_PUBLIC_INFO.equals(key)) {
                        syncVerCodes.put(KEY_MY_PUBLIC_INFO, each.getValue());
                    } else if (MY_PRIVATE_INFO.equals(key)) {
                        syncVerCodes.put(KEY_MY_PRIVATE_INFO, each.getValue());
                    } else if (AKEY_XIAOMI.equals(key)) {
                        syncVerCodes.put(KEY_AKEY_XIAOMI, each.getValue());
                    } else if (FRIENDS_LIST.equals(key)) {
                        syncVerCodes.put(KEY_FRIENDS_LIST, each.getValue());
                    } else if (GROUPS_LIST.equals(key)) {
                        syncVerCodes.put(KEY_GROUPS_LIST, each.getValue());
                    } else if (LICENSE_INFO.equals(key)) {
                        syncVerCodes.put(KEY_LICENSE_INFO, each.getValue());
                    } else if (CHANNEL_INFO.equals(key)) {
                        syncVerCodes.put(KEY_CHANNEL_INFO, each.getValue());
                    } else if (GLOBAL_CONF.equals(key)) {
                        syncVerCodes.put(KEY_GLOBAL_CONF, each.getValue());
                    }
                }
            }
        }
        // Puts 0 for each requested type that has no row, so callers can unbox every key they
        // asked for. Requesting friends_list and groups_list with only friends_list stored at 12
        // gives {4: 12, 5: 0}.
        for (int k = 0; k < size; k++) {
            String key = syncTypeList.get(k);
            if (MY_PUBLIC_INFO.equals(key)) {
                if (syncVerCodes.get(KEY_MY_PUBLIC_INFO) == null)
                    syncVerCodes.put(KEY_MY_PUBLIC_INFO, 0L);
            } else if (MY_PRIVATE_INFO.equals(key)) {
                if (syncVerCodes.get(KEY_MY_PRIVATE_INFO) == null)
                    syncVerCodes.put(KEY_MY_PRIVATE_INFO, 0L);
            } else if (AKEY_XIAOMI.equals(key)) {
                if (syncVerCodes.get(KEY_AKEY_XIAOMI) == null)
                    syncVerCodes.put(KEY_AKEY_XIAOMI, 0L);
            } else if (FRIENDS_LIST.equals(key)) {
                if (syncVerCodes.get(KEY_FRIENDS_LIST) == null)
                    syncVerCodes.put(KEY_FRIENDS_LIST, 0L);
            } else if (GROUPS_LIST.equals(key)) {
                if (syncVerCodes.get(KEY_GROUPS_LIST) == null)
                    syncVerCodes.put(KEY_GROUPS_LIST, 0L);
            } else if (LICENSE_INFO.equals(key)) {
                if (syncVerCodes.get(KEY_LICENSE_INFO) == null)
                    syncVerCodes.put(KEY_LICENSE_INFO, 0L);
            } else if (CHANNEL_INFO.equals(key)) {
                if (syncVerCodes.get(KEY_CHANNEL_INFO) == null)
                    syncVerCodes.put(KEY_CHANNEL_INFO, 0L);
            } else if (GLOBAL_CONF.equals(key)) {
                if (syncVerCodes.get(KEY_GLOBAL_CONF) == null)
                    syncVerCodes.put(KEY_GLOBAL_CONF, 0L);
            }
        }
        return syncVerCodes;
    }

    /**
     * Loaded lazily on first use and reused while it is the open helper: after a logout (which
     * closes it) the helper of the login that is running is loaded again.
     */
    private DataBaseHelper getDbHelper() {
        if (dbHelper == null || dbHelper != dbHelper.getInstance()) {
            Logger.w(logTag, "dbhelper is null get again");
            dbHelper = DataBaseHelper.getDataBaseHelper();
        }
        return dbHelper;
    }

    /**
     * Sends one SyncInfoRequest built from the version array and blocks for the matching reply up
     * to Smack's default reply timeout. Returns the reply only when it is a SyncInfoRequest
     * without an error; every other outcome returns null.
     */
    public SyncInfoRequest getSyncInfoResponse(SparseArray<Long> syncTypeVerCodeList) {
        SyncInfoRequest syncInfoRequest = new SyncInfoRequest(syncTypeVerCodeList);
        SyncInfoRequest result;
        XMPPConnection currentConnection = ConnectionManager.getInstance().getConnection();
        if (currentConnection == null) {
            Logger.w(logTag, "connection is null sync all failed");
            return null;
        } else {
            // The collector, filtered on this request's stanza id, is created before sending so
            // that a fast reply is not missed. It is cancelled on every exit: in the send-failure
            // branch and in the finally block.
            StanzaCollector packetCollector = currentConnection.createStanzaCollector(new StanzaIdFilter(syncInfoRequest.getStanzaId()));
            Stanza response = null;
            try {
                currentConnection.sendStanza(syncInfoRequest);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w(logTag, "encounter excp(fail) when sync all ");
                packetCollector.cancel();
                return null;
            }
            try {
                // nextResult returns null on timeout, which leaves result null and is logged and
                // returned as null below.
                response = packetCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                result = (SyncInfoRequest) response;
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.w(logTag, "encounter excp(fail) when sync all result");
                // When the reply is another stanza type, the cast throws after response has been
                // assigned, so that reply's error condition can still be logged.
                if (ex instanceof ClassCastException) {
                    IQ iq = (IQ) response;
                    if (iq != null && iq.getError() != null) {
                        String error = iq.getError().getConditionText();
                        Logger.w(logTag, "query my pro text:" + error);
                    }
                }
                return null;

            } finally {
                packetCollector.cancel();
            }
            if (result == null) {
                Logger.w(logTag, "response is null when  sync all result");
                return null;
            } else {
                if (result.getError() != null) {
                    Logger.w(logTag, "encounter excp (err code) when sync all:" + result.getError().toString());
                    return null;
                }
                return result;
            }
        }
    }


    /**
     * 同步好友列表，{@link #syncFriendsListInfo(Akeychat.FriendsSyncResponse)}
     *
     * @return -1 同步失败(链接错误)  0同步成功
     */
    public int syncFriendsListInfo() {
        // Fetches and applies only the friends section, without comparing versions first. Returns
        // -1 only when no reply was obtained; if applying the section fails, this still returns 0.
        ArrayList<String> sType = new ArrayList<>();
        sType.add(FRIENDS_LIST);
        SparseArray<Long> syncVerCodes = getSyncInfoVersionCode(sType);
        // The request list holds one type, so the array has exactly one entry and keyAt(0) is its
        // key.
        long localVerCode = syncVerCodes.get(syncVerCodes.keyAt(0));
        Logger.w(logTag, "local ver code:" + localVerCode);
        SyncInfoRequest syncInfoResponse = getSyncInfoResponse(syncVerCodes);

        if (syncInfoResponse == null) {
            Logger.w(logTag, "sync failed");
            return -1;
        } else {
            syncFriendsListInfo(syncInfoResponse.getmAllSyncResponse().getFriendsSyncResponse());
        }
        return 0;
    }

    /**
     * @param friendsRes 好友列表数据
     * @return -1 同步失败(数据为空)  0同步成功
     */
    public int syncFriendsListInfo(Akeychat.FriendsSyncResponse friendsRes) {
        // Applies additions, then deletions, then updates, and at the end records the section
        // version and posts FriendsListUpdatedEvent. A return of -1 on a null list skips that
        // version update, so the next sync asks from the old version again.
        int result = 0;
        if (friendsRes == null) {
            result = -1;
        } else {
            List<Akeychat.UserPublicSyncResponse> newFriends = friendsRes.getAddFriendsList();
            if (newFriends == null) {
                Logger.w(logTag, "newFriends is null sync failed");
                return -1;
            }
            for (int i = 0; i < newFriends.size(); i++) {
                Akeychat.UserPublicSyncResponse aFriend = newFriends.get(i);
                String userName = aFriend.getUsername();
                // An entry with this user name is skipped here and is not added as a friend.
                if (userName.equals("u10000000000")) {
                    Logger.w(logTag, "akey assistant in user list,ignore it");
                    continue;
                }
                User user = UserManager.getInstance().generateAFriend(aFriend);
                if (user != null) {
                    Logger.i(logTag, "add one friend:" + user.getName() + ",his ver:" + user.getVersionCode());
                    UserManager.getInstance().addOneUserIntoContacters(user);
                    UserManager.getInstance().saveOrUpdateUserInDBWithoutWorker(user);
                }
            }

            // Deletion runs in phases: keep the profiles of removed friends who share no group,
            // drop every removed name from the in-memory contacts and local storage, turn those
            // still in a shared group into strangers, remove the notices of all of them, then
            // create one delete notice per user that has a stranger record.
            if (friendsRes.getDeleteFriendsCount() > 0) {
                List<String> deleteFriends = friendsRes.getDeleteFriendsList();
                if (deleteFriends == null) {
                    Logger.w(logTag, "deleteFriends is null sync failed");
                    return -1;
                }
                Logger.i(logTag, "will delete friends count:" + deleteFriends.size());
                HashMap<String, User> deleteFriendsTips = new HashMap<>();
                for (String one : deleteFriends) {
                    // The profile is read before delUserIncontacters removes the contact, so the
                    // notice step below can fall back to it when the stranger record has no
                    // nickname.
                    if (!GroupManager.getInstance().isSomeBodyInGroups(one)) {
                        User deleteUser = UserManager.getInstance().getUserInfoByName(one);
                        deleteFriendsTips.put(deleteUser.getName(), deleteUser);
                    }
                    UserManager.getInstance().delUserIncontacters(one);
                }
                //被删除好友，变为陌生人
                ArrayList<Object> strangers = new ArrayList<>();

                UserManager.getInstance().batchDeleteLocalUsers(deleteFriends);
                List<String> jids = new ArrayList<>(deleteFriends.size());
                for (String one : deleteFriends) {
                    User stranger = UserManager.getInstance().getContacterByUserName(one);
                    // Only users still in one of my groups are kept as strangers. If no profile is
                    // found locally or on the server, a minimal user with only name and JID is
                    // made, so the group member still has a record.
                    if (GroupManager.getInstance().isSomeBodyInGroups(one)) {
                        if (stranger == null) {
                            //从服务器获取陌生人信息
                            stranger = UserManager.getInstance().getOneStrangerFormServer(one);
                            if (stranger == null) {
                                stranger = new User();
                                stranger.setName(one);
                                stranger.setJID(StringUtils2.getJidByName(one));
                            }
                        }
                        //加入到缓存中
                        UserManager.getInstance().addOneStrangerIntoRam(stranger);
                        strangers.add(stranger);
                    }
                    // Every deleted name gets a JID here, whether or not it became a stranger, so
                    // notices are removed for all of them.
                    jids.add(StringUtils2.getJidByName(one));
                }

                UserManager.getInstance().batchSaveStrangerWithoutWorker(strangers);
                //删除Notice表中与之关联的Notice信息
                NoticeManager.getInstance().batchDeleteNoticesWithoutWorker(jids);

                // A notice is made only for JIDs with a stranger record. If that record has an
                // empty nickname, the profile captured before deletion is used when there is one;
                // otherwise the stranger record is used.
                for (String jid : jids) {
                    User user = UserManager.getInstance().getOneStrangerByJid(jid);
                    if (user != null) {
                        if (TextUtils.isEmpty(user.getNickName())) {
                            User u = deleteFriendsTips.get(user.getName());
                            if (u != null) {
                                NoticeManager.getInstance().generateDeleteFriendNotice(u, "be_delete_friend_notify");
                            } else {
                                NoticeManager.getInstance().generateDeleteFriendNotice(user, "be_delete_friend_notify");
                            }
                        } else {
                            NoticeManager.getInstance().generateDeleteFriendNotice(user, "be_delete_friend_notify");
                        }
                    }
                }
                deleteFriendsTips.clear();
            }
            // Updates only rewrite stored users; unlike additions, they do not add the user to the
            // in-memory contacts.
            if (friendsRes.getUpdateFriendsCount() > 0) {
                List<Akeychat.UserPublicSyncResponse> updateFriends = friendsRes.getUpdateFriendsList();
                if (updateFriends == null) {
                    Logger.w(logTag, "deleteFriends is null sync failed");
                    return -1;
                }
                for (int i = 0; i < updateFriends.size(); i++) {
                    Akeychat.UserPublicSyncResponse aFriend = updateFriends.get(i);
                    User user = UserManager.getInstance().generateAFriend(aFriend);
                    if (user != null) {
                        Logger.i(logTag, "update a friend," + aFriend.getUsername());
                        UserManager.getInstance().saveOrUpdateUserInDBWithoutWorker(user);
                    }
                }
            }
            Logger.i(logTag, "current friends list version code:" + friendsRes.getVersioncode());
            updateFriendsListSyncInfo(friendsRes.getVersioncode());
            EventBus.getDefault().post(new FriendsListUpdatedEvent());
        }
        return result;
    }

    public void updateFriendsListSyncInfo(long ver_code) {
        updateSyncInfo(FRIENDS_LIST, ver_code);
    }

    /**
     * Stores the version for one type. An existing row is updated only when its stored version is
     * lower, so versions never go back: stored 10 with ver_code 8 stays 10, with ver_code 12
     * becomes 12. A missing row is inserted with the given version.
     */
    public void updateSyncInfo(String syncType, long ver_code) {
        ContentValues values = new ContentValues();
        values.put("sync_ver_code", ver_code);
        if (getDbHelper().isExistsByField("sync_info",
                "sync_type", syncType)) {
            getDbHelper().update("sync_info", values,
                    "sync_type=? and sync_ver_code<" + ver_code, new String[]{syncType});
        } else {
            values.put("sync_type", syncType);
            getDbHelper().insert("sync_info", values);
        }
    }

    /**
     * 从服务器获取个人私有信息，更新到本地
     *
     * @param remoteVer 远程版本号
     * @return 0同步成功或不需要更新，-1同步失败
     */
    public int syncMyPrivateInfo(long remoteVer) {
        // Skips the request when the remote version is at most one above the local one. Local 5
        // and remote 6 gives 5 <= 5, so nothing is fetched and 0 is returned. Remote 7 gives 6 >
        // 5, so the private section is fetched and applied.
        ArrayList<String> sType = new ArrayList<>();
        sType.add(MY_PRIVATE_INFO);
        SparseArray<Long> syncVerCodes = getSyncInfoVersionCode(sType);
        long localVerCode = syncVerCodes.get(syncVerCodes.keyAt(0));
        Logger.w(logTag, "remote ver code:" + remoteVer + ",local ver code:" + localVerCode);
        if ((remoteVer - 1) <= localVerCode) {
            //do not need sync anything
            return 0;
        }
        SyncInfoRequest syncInfoResponse = getSyncInfoResponse(syncVerCodes);
        if (syncInfoResponse == null) {
            return -1;
        }
        return syncMyPrivateInfo(syncInfoResponse.getmAllSyncResponse().getUserPrivateSyncResponse());
    }

    /**
     * 同步好友列表，{@link #syncFriendsListInfo(Akeychat.FriendsSyncResponse)}
     *
     * @param remoteVer 远程版本号
     * @return -1 同步失败(链接错误)  0同步成功
     */
    public int syncFriendsListInfo(long remoteVer) {
        // Uses the same one-step gap rule as the private variant. When a fetch happens, the result
        // of applying the friends section is not returned, only whether a reply arrived.
        ArrayList<String> sType = new ArrayList<>();
        sType.add(FRIENDS_LIST);
        SparseArray<Long> syncVerCodes = getSyncInfoVersionCode(sType);
        long localVerCode = syncVerCodes.get(syncVerCodes.keyAt(0));
        Logger.w(logTag, "remote ver code:" + remoteVer + ",local ver code:" + localVerCode);
        if ((remoteVer - 1) <= localVerCode) {
            //do not need sync anything
            return 0;
        }
        SyncInfoRequest syncInfoResponse = getSyncInfoResponse(syncVerCodes);
        if (syncInfoResponse == null) {
            return -1;
        } else {
            syncFriendsListInfo(syncInfoResponse.getmAllSyncResponse().getFriendsSyncResponse());
        }
        return 0;
    }

    /**
     * 同步公共频道列表，{@link ChannelManager#handleSyncChannelInfoResponse(Akeychat.ChannelsSyncResponse)}
     *
     * @param remoteVer 远程版本号
     * @return -1 同步失败(链接错误)  0同步成功
     */
    public int syncChannelListInfo(long remoteVer) {
        // Uses the same one-step gap rule for channels. The channel handler's result is ignored,
        // so 0 means a reply arrived, not that it was applied.
        ArrayList<String> sType = new ArrayList<>();
        sType.add(CHANNEL_INFO);
        SparseArray<Long> syncVerCodes = getSyncInfoVersionCode(sType);
        long localVerCode = syncVerCodes.get(syncVerCodes.keyAt(0));
        Logger.w(logTag, "remote ver code:" + remoteVer + ",local ver code:" + localVerCode);
        if ((remoteVer - 1) <= localVerCode) {
            //do not need sync anything
            return 0;
        }
        SyncInfoRequest syncInfoResponse = getSyncInfoResponse(syncVerCodes);
        if (syncInfoResponse == null) {
            Logger.w(logTag, "channel sync iq is null");
            return -1;
        } else {
            ChannelManager.getSingleton().handleSyncChannelInfoResponse(syncInfoResponse.getmAllSyncResponse().getChannelsSyncResponse());
        }
        return 0;
    }

    /**
     * Follows the same request-and-wait pattern as getSyncInfoResponse, but sends an
     * AllInfoCheckIq built from per-type Boolean flags. It also refuses to send when the
     * connection is not authenticated.
     */
    public AllInfoCheckIq getAllInfoCheckResponse(SparseArray<Boolean> allInfo) {
        AllInfoCheckIq infoCheckIq = new AllInfoCheckIq(allInfo);
        AllInfoCheckIq result;
        XMPPConnection currentConnection = ConnectionManager.getInstance().getConnection();
        if (currentConnection == null || !currentConnection.isAuthenticated()) {
            Logger.w(logTag, "connection is null or not authenticated sync all failed");
            return null;
        } else {
            StanzaCollector packetCollector = currentConnection.createStanzaCollector(new StanzaIdFilter(infoCheckIq.getStanzaId()));
            Stanza response = null;
            try {
                currentConnection.sendStanza(infoCheckIq);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w(logTag, "encounter excp(fail) when sync all ");
                packetCollector.cancel();
                return null;
            }
            try {
                response = packetCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                result = (AllInfoCheckIq) response;
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.w(logTag, "encounter excp(fail) when sync all result");
                if (ex instanceof ClassCastException) {
                    IQ iq = (IQ) response;
                    if (iq != null && iq.getError() != null) {
                        String error = iq.getError().getConditionText();
                        Logger.w(logTag, "query my pro text:" + error);
                    }
                }
                return null;

            } finally {
                packetCollector.cancel();
            }
            if (result == null) {
                Logger.w(logTag, "response is null when  sync all result");
                return null;
            } else {
                if (result.getError() != null) {
                    Logger.w(logTag, "encounter excp (err code) when sync all:" + result.getError().toString());
                    return null;
                }
                return result;
            }
        }
    }

    /**
     * check 所有资料，见{@link #checkSomeInfo(SparseArray)}
     *
     * @return 0检测无误或已修复，-1检测失败
     */
    public int checkAllInfo() {
        // Checks the five types that have both a digest in AllInfoCheckResponse and a local digest
        // method; channels and global configuration are not checked.
        SparseArray<Boolean> allInfo = new SparseArray<>(5);
        allInfo.put(KEY_MY_PUBLIC_INFO, true);
        allInfo.put(KEY_MY_PRIVATE_INFO, true);
        allInfo.put(KEY_AKEY_XIAOMI, true);
        allInfo.put(KEY_FRIENDS_LIST, true);
        allInfo.put(KEY_GROUPS_LIST, true);
        return checkSomeInfo(allInfo);
    }

    /**
     * 检测各项原始数据完整性
     *
     * @return 0检测无误或已修复，-1检测失败
     */
    public int checkSomeInfo(SparseArray<Boolean> allInfo) {
        //获取服务器响应
        AllInfoCheckIq infoCheckIq = getAllInfoCheckResponse(allInfo);
        if (infoCheckIq == null) {
            Logger.w(logTag, "check failed we need check it again");
            return -1;
        }
        Akeychat.AllInfoCheckResponse allResponse = infoCheckIq.getmAllCheckResponse();
        if (allResponse == null) {
            Logger.w(logTag, "check response is null check failed need check it again");
            return -1;
        }
        // All five digests are compared whichever flags were passed in allInfo.
        String pub_md5 = allResponse.getPublicInfoMessageMd5();
        String pri_md5 = allResponse.getPrivateInfoMessageMd5();
        String xiaomi_md5 = allResponse.getAkeyXiaomiInfoMessageMd5();
        String friends_md5 = allResponse.getFriendsMessageMd5();
        String groups_md5 = allResponse.getMucroomsMessageMd5();
        //获取本地计算的md5值用来比对
        String pub_md5_local = calculatePublicInfoMd5();
        String pri_md5_local = calculatePrivateInfoMd5();
        String xiaomi_md5_local = calculateAkeyAssistantInfoMd5();
        String friends_md5_local = calculateFriendInfoMd5();
        String groups_md5_local = calculateGroupInfoMd5();

        // A null digest on either side counts as a mismatch. The local AkeyXiaomi digest is null
        // when that contact is missing, so in that case the type is always refetched.
        SparseArray<Long> needFixedType = new SparseArray<>(5);

        //check public
        if (pub_md5 == null || pub_md5_local == null || !pub_md5.equals(pub_md5_local)) {
            Logger.w(logTag, "public info excp need sync it,server-pub-md5:" + pub_md5 + ",local-pub-md5:" + pub_md5_local);
            // Mismatched types are requested with version 0, the value used for a type with no
            // stored row, instead of their stored version.
            needFixedType.put(KEY_MY_PUBLIC_INFO, 0L);
        } else {
            Logger.i(logTag, "result is same,local-pub-md5:" + pub_md5_local + ",server-md5:" + pub_md5);
        }

        //check private
        if (pri_md5 == null || pri_md5_local == null || !pri_md5.equals(pri_md5_local)) {
            Logger.w(logTag, "private info excp need sync it,server-pri-md5:" + pri_md5 + ",local-pri-md5:" + pri_md5_local);
            needFixedType.put(KEY_MY_PRIVATE_INFO, 0L);
        } else {
            Logger.i(logTag, "result is same,local-pri-md5:" + pri_md5_local + ",server-md5:" + pri_md5);
        }

        //check xiao-mi
        if (xiaomi_md5 == null || xiaomi_md5_local == null || !xiaomi_md5.equals(xiaomi_md5_local)) {
            Logger.w(logTag, "xiaomi info excp need sync it,server-x-md5:" + xiaomi_md5 + ",local-x-md5:" + xiaomi_md5_local);
            needFixedType.put(KEY_AKEY_XIAOMI, 0L);
        } else {
            Logger.i(logTag, "result is same,local-xiaomi-md5:" + xiaomi_md5_local + ",server-md5:" + xiaomi_md5);
        }

        //check friends
        if (friends_md5 == null || friends_md5_local == null || !friends_md5.equals(friends_md5_local)) {
            Logger.w(logTag, "friend info excp need sync it,server-f-md5:" + friends_md5 + ",local-f-md5:" + friends_md5_local);
            needFixedType.put(KEY_FRIENDS_LIST, 0L);
        } else {
            Logger.i(logTag, "result is same,local-friends-md5:" + friends_md5_local + ",server-md5:" + friends_md5);
        }

        //check groups
        if (groups_md5 == null || groups_md5_local == null || !groups_md5.equals(groups_md5_local)) {
            Logger.w(logTag, "group info excp need sync it,server-g-md5:" + groups_md5 + ",local-g-md5:" + groups_md5_local);
            needFixedType.put(KEY_GROUPS_LIST, 0L);
        } else {
            Logger.i(logTag, "result is same,local-group-md5:" + groups_md5_local + ",server-md5:" + groups_md5);
        }

        // Only mismatched types go into the follow-up request; when all five match, nothing is
        // sent and 0 is returned.
        if (needFixedType.size() > 0) {
            SyncInfoRequest syncInfoResponse = getSyncInfoResponse(needFixedType);
            if (syncInfoResponse == null) {
                Logger.w(logTag, "sync-info-check-result is null");
                return -1;
            }
            return checkSyncResponse(syncInfoResponse);
        }
        Logger.i(logTag, "everything is ok do not need sync anything");
        return 0;
    }

    /**
     * Applies the repair reply one section at a time and treats each present section as the full
     * server state. The friends and groups handlers add missing entries and also delete local
     * entries the server no longer lists. Results merge with OR as in syncData, so one -1 makes
     * the total -1.
     */
    private int checkSyncResponse(SyncInfoRequest syncResponse) {
        int result = -1;
        if (syncResponse == null) {
            Logger.w(logTag, "error data check sync-info-failed");
            return result;
        }
        Akeychat.AllSyncResponse all = syncResponse.getmAllSyncResponse();
        if (all == null) {
            Logger.w(logTag, "all sync response is null");
            return result;
        }
        result = 0;
        // Plain assignment is used for the first section; result was just set to 0, so it gives
        // the same value as OR.
        if (all.hasUserPublicSyncResponse()) {
            result = applyMyPublicInfo(all.getUserPublicSyncResponse());
            Logger.i(logTag, "after handle pub info,ret:" + result);
        } else {
            Logger.i(logTag, "pub info is correct pass check");
        }

        if (all.hasUserPrivateSyncResponse()) {
            result |= checkMyPrivateInfo(all.getUserPrivateSyncResponse());
            Logger.i(logTag, "after handle pri info,ret:" + result);
        } else {
            Logger.i(logTag, "pri info is correct pass check");
        }

        if (all.hasAkeyXiaomiSyncResponse()) {
            result |= checkAkeyXiaomiInfo(all.getAkeyXiaomiSyncResponse());
            Logger.i(logTag, "after handle xiaomi info,ret:" + result);
        } else {
            Logger.i(logTag, "xiao mi info is correct pass check");
        }

        if (all.hasFriendsSyncResponse()) {
            result |= checkFriendsInfo(all.getFriendsSyncResponse());
            Logger.i(logTag, "after handle friend info,ret:" + result);
        } else {
            Logger.i(logTag, "friend info is correct pass check");
        }

        if (all.hasMucRoomSyncResponse()) {
            result |= checkGroupsInfo(all.getMucRoomSyncResponse());
            Logger.i(logTag, "after handle group info,ret:" + result);
        } else {
            Logger.i(logTag, "group info is correct pass check");
        }
        // Alias, focus and push properties are applied last, after the groups are rebuilt, so
        // entries for groups added above are found.
        if (all.hasUserPrivateSyncResponse()) {
            handlePrivateProperties(all.getUserPrivateSyncResponse());
        }
        return result;
    }

    /**
     * Writes the response into the current user object, stores it back with setUserMe and records
     * its version. Optional text fields missing from the response are reset to empty and a missing
     * sex becomes Male. Missing platform, app version, phone switch, ID, passcode, screenshot,
     * department and group values keep their old values.
     */
    private int applyMyPublicInfo(Akeychat.UserPublicSyncResponse publicInfo) {
        int result = 0;
        if (publicInfo == null) {
            Logger.w(logTag, "public info response is null sync-pub failed");
            return -1;
        }
        User user = UserManager.getInstance().getUserMe();
        if (publicInfo.hasUsername()) {
            user.setName(publicInfo.getUsername());
            user.setJID(StringUtils2.getJidByName(user.getName()));
        }
        if (publicInfo.hasVersioncode()) {
            user.setVersionCode(publicInfo.getVersioncode());
        }
        if (publicInfo.hasNickname()) {
            user.setNickName(publicInfo.getNickname());
        }
        if (publicInfo.hasSex()) {
            user.setGender(publicInfo.getSex().toString());
        } else {
            user.setGender(Akeychat.Sex.Male.toString());
        }

        if (publicInfo.hasRemark()) {
            user.setRemark(publicInfo.getRemark());
        } else {
            user.setRemark("");
        }
        if (publicInfo.hasRegion()) {
            user.setRegion(publicInfo.getRegion());
        } else {
            user.setRegion("");
        }
        if (publicInfo.hasPhotoThumbUrl()) {
            user.setHeadImgThumb(publicInfo.getPhotoThumbUrl());
        } else {
            user.setHeadImgThumb("");
        }
        if (publicInfo.hasPhotoOriginalUrl()) {
            user.setHeadImgOrignal(publicInfo.getPhotoOriginalUrl());
        } else {
            user.setHeadImgOrignal("");
        }
        if (publicInfo.hasBindingId()) {
            user.setBindingID(publicInfo.getBindingId());
        } else {
            user.setBindingID("");
        }
        if (publicInfo.hasPublicKey()) {
            user.setPublicKey(publicInfo.getPublicKey());
        } else {
            user.setPublicKey("");
        }
        if (publicInfo.hasAppPlt()) {
            user.setmPlatform(publicInfo.getAppPlt().toString());
        }
        if (publicInfo.hasAppVer()) {
            user.setAppVer(publicInfo.getAppVer());
        }
        if (publicInfo.hasShowPhoneSwitch()) {
            user.setShowPhoneNumber("" + publicInfo.getShowPhoneSwitch());
        }
        if (publicInfo.hasAkeyid()) {
            user.setAkeyId(publicInfo.getAkeyid());
        } else {
            Logger.w(logTag, "no akey id:" + user.getName());
        }
        if (publicInfo.hasPasscode()) {
            user.setPasscodeSwitch(publicInfo.getPasscode());
        }
        if (publicInfo.hasScreenshotPunish()) {
            user.setScreenShotPunish(publicInfo.getScreenshotPunish());
        }
        if (publicInfo.hasDepartmentId()) {
            user.setmDepartment(publicInfo.getDepartmentId());
            UserManager.getInstance().inflateUserDepartmentInfoAfterSetDepartmentId(user, false);
        }
        if (publicInfo.hasGroup()) {
            user.setmGroup(publicInfo.getGroup());
        }
        UserManager.getInstance().setUserMe(user);
        updateSyncInfo(MY_PUBLIC_INFO, user.getVersionCode());
        UserManager.getInstance().updateVersionAndPlatformInfo();
        return result;
    }

    private int checkMyPrivateInfo(Akeychat.UserPrivateSyncResponse privateInfo) {
        if (privateInfo == null) {
            Logger.w(logTag, "private info response is null sync-pri failed");
            return -1;
        }
        return syncMyPrivateInfo(privateInfo);
    }

    private int checkAkeyXiaomiInfo(Akeychat.AkeyXiaomiSyncResponse aKeyXiaomiInfo) {
        if (aKeyXiaomiInfo == null) {
            Logger.w(logTag, "xiaomi info response is null sync-pri failed");
            return -1;
        }
        return syncAkeyXiaoMiInfo(aKeyXiaomiInfo);
    }

    /**
     * Treats the add list as the complete server friend list. Missing friends are created. A
     * friend that differs is replaced by the server copy but keeps its local stick value. Local
     * friends not in the list are deleted. Once the list is non-null, it records the version and
     * returns 0.
     */
    private int checkFriendsInfo(Akeychat.FriendsSyncResponse friendsInfo) {
        if (friendsInfo == null) {
            Logger.w(logTag, "friend info response is null sync-pri failed");
            return -1;
        }
        List<Akeychat.UserPublicSyncResponse> friends = friendsInfo.getAddFriendsList();
        if (friends == null) {
            Logger.w(logTag, "this is illegal ,do not continue check friend data.");
            return -1;
        }
        int serverCount = friends.size();
        // Used only as a set of server user names for the deletion pass below; the values repeat
        // the keys.
        Map<String, String> serverData = new HashMap<>(serverCount);
        for (int i = 0; i < serverCount; i++) {
            Akeychat.UserPublicSyncResponse oneData = friends.get(i);
            if (oneData == null) {
                Logger.w(logTag, "data is null,index of:" + i);
                continue;
            }
            String name = oneData.getUsername();
            serverData.put(name, name);
            User localUser = UserManager.getInstance().getContacterByUserName(name);
            if (localUser == null) {
                User aFriend = UserManager.getInstance().generateAFriend(oneData);
                if (aFriend != null) {
                    //add it
                    UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(aFriend);
                    Logger.w(logTag, "local user miss:" + aFriend.getName());
                }
            } else {
                User serverUser = UserManager.getInstance().inflateFriend(oneData);
                if (!localUser.compareFriendInfo(serverUser)) {
                    Logger.w(logTag, "local user info:" + localUser + ",server user info:" + serverUser);
                    //update it
                    UserManager.getInstance().updateOldUserByNewUser(localUser, serverUser);
                    serverUser.setStick(localUser.getStick());
                    UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(serverUser);
                } else {
                    Logger.i(logTag, "we think local and server user are same:" + localUser.getName());
                }
            }
        }
        List<User> localUserList = UserManager.getInstance().getFriendList();
        List<String> deleteList = null;
        // With an empty server list, every local friend is deleted except the user named
        // customerservice. With a non-empty list, any local name missing from the list is deleted.
        if (serverData.size() == 0) {
            for (User user : localUserList) {
                String key = user.getName();
                //排除客服这种系统账号
                if (!"customerservice".equals(key)) {
                    if (deleteList == null) {
                        deleteList = new ArrayList<>();
                    }
                    deleteList.add(key);
                }
            }
        } else {
            for (User user : localUserList) {
                String n = user.getName();
                if (!serverData.containsKey(n)) {
                    if (deleteList == null) {
                        deleteList = new ArrayList<>();
                    }
                    deleteList.add(n);
                }
            }
        }
        if (deleteList != null && deleteList.size() > 0) {
            //delete it
            UserManager.getInstance().batchDeleteLocalUsers(deleteList);
        }
        updateSyncInfo(FRIENDS_LIST, friendsInfo.getVersioncode());
        return 0;
    }

    /**
     * Does for groups what checkFriendsInfo does for friends, keyed by simple name. handleStranger
     * receives the whole response first. Missing groups are created. A group that differs is
     * replaced but keeps its local stick value. Local groups whose simple name is not in the
     * server list are deleted.
     */
    private int checkGroupsInfo(Akeychat.MucRoomSyncResponse groupsInfo) {
        if (groupsInfo == null) {
            Logger.w(logTag, "group info response is null sync-pri failed");
            return -1;
        }
        GroupManager.getInstance().handleStranger(groupsInfo);
        List<Akeychat.MucRoomInfo> groups = groupsInfo.getAddMucRoomsList();
        if (groups == null) {
            Logger.w(logTag, "this is illegal ,do not continue check group data.");
            return -1;
        }
        int serverCount = groups.size();
        Map<String, String> serverData = new HashMap<>(serverCount);

        for (int i = 0; i < serverCount; i++) {
            Akeychat.MucRoomInfo oneData = groups.get(i);
            if (oneData == null) {
                Logger.w(logTag, "data is null,index of:" + i);
                continue;
            }
            String name = oneData.getMucroommname();
            serverData.put(name, name);
            Group localGroup = GroupManager.getInstance().getGroupbySimplename(name);
            if (localGroup == null) {
                Group group = GroupManager.getInstance().generateAGroup(oneData);
                //add it
                GroupManager.getInstance().saveGroupIntoDB(group);
                Logger.i(logTag, "local group miss:" + group.getSimpleName());
            } else {
                Group serverGroup = GroupManager.getInstance().generateAGroup(oneData);
                if (!localGroup.compareGroupInfo(serverGroup)) {
                    serverGroup.setStick(localGroup.getStick());
                    GroupManager.getInstance().addGroupIntoRamAndDB(serverGroup);
                } else {
                    Logger.i(logTag, "we think local group info and server info are same:" + localGroup.getSimpleName());
                }
            }
        }

        Map<String, Group> localGroupList = GroupManager.getInstance().getGroups();
        ArrayList<String> deleteList = new ArrayList<>();
        if (serverData.size() == 0) {
            Logger.w(logTag, "we think you are nothing group so delete all your local group data");
            if (localGroupList != null) {
                for (String key : localGroupList.keySet()) {
                    deleteList.add(localGroupList.get(key).getName());
                }
            }
        } else {
            if (localGroupList != null) {
                for (String key : localGroupList.keySet()) {
                    String n = localGroupList.get(key).getName();
                    Group one = localGroupList.get(key);
                    // Membership is tested on the simple name, but the delete list holds
                    // getName(), which is what deleteGroups receives.
                    if (!serverData.containsKey(one.getSimpleName())) {
                        deleteList.add(n);
                    }
                }
            }
        }

        if (deleteList.size() > 0) {
            //删除我不在的群
            GroupManager.getInstance().deleteGroups(deleteList);
        }

        updateSyncInfo(GROUPS_LIST, groupsInfo.getVersioncode());
        return 0;
    }

    /**
     * 计算自己公开信息的md5，和服务器比较
     *
     * @return 计算出来的md5
     */
    private String calculatePublicInfoMd5() {
        // Rebuilds the public-profile message from local data, serializes it, Base64-encodes the
        // bytes and returns the MD5 of that text. It matches the server digest only if every
        // field, including the stored version, encodes to the same bytes.
        Akeychat.UserPublicSyncResponse.Builder syncData = Akeychat.UserPublicSyncResponse.newBuilder();
        User user = UserManager.getInstance().getUserMe();
        syncData.setUsername(user.getName());
        ArrayList<String> sType = new ArrayList<>();
        sType.add(MY_PUBLIC_INFO);
        SparseArray<Long> syncVerCodes = getSyncInfoVersionCode(sType);
        long localVerCode = syncVerCodes.get(syncVerCodes.keyAt(0));
        syncData.setVersioncode(localVerCode);
        syncData.setNickname(user.getNickName());
        syncData.setSex(User.transformSex(user.getGender()));
        // Optional strings are set only when non-empty: a field set to an empty string is still
        // written in the protobuf encoding, so setting it would change the bytes and the digest.
        if (!TextUtils.isEmpty(user.getRemark())) {
            syncData.setRemark(user.getRemark());
        }
        if (!TextUtils.isEmpty(user.getRegion())) {
            syncData.setRegion(user.getRegion());
        }
        if (!TextUtils.isEmpty(user.getHeadImgThumb())) {
            syncData.setPhotoThumbUrl(user.getHeadImgThumb());
        }
        if (!TextUtils.isEmpty(user.getHeadImgOrignal())) {
            syncData.setPhotoOriginalUrl(user.getHeadImgOrignal());
        }
        if (!TextUtils.isEmpty(user.getBindingID())) {
            syncData.setBindingId(user.getBindingID());
        }
        if (!TextUtils.isEmpty(user.getPublicKey())) {
            syncData.setPublicKey(user.getPublicKey());
        }
        if (!TextUtils.isEmpty(user.getmPlatform())) {
            syncData.setAppPlt(User.transformPlatform(user.getmPlatform()));
        }
        if (!TextUtils.isEmpty(user.getAppVer())) {
            syncData.setAppVer(user.getAppVer());
        }
        syncData.setShowPhoneSwitch(user.isShowPhoneNumber());
        if (!TextUtils.isEmpty(user.getAkeyId())) {
            syncData.setAkeyid(user.getAkeyId());
        }
        syncData.setPasscode(user.getPasscodeSwitch());
        syncData.setScreenshotPunish(user.isScreenShotPunish());
        // The digest is taken over the Base64 text, not the raw bytes; the server digest must be
        // built the same way for the comparison to succeed.
        Akeychat.UserPublicSyncResponse tmp = syncData.build();
        byte[] data = tmp.toByteArray();
        String base = Base64Codec.encodeBytes(data);
        String md5 = Md5Util.MD5Encode(base);
        return md5;
    }

    /**
     * 计算自己私有信息的md5，和服务器比较
     *
     * @return 计算出来的md5
     */
    public String calculatePrivateInfoMd5() {
        // Rebuilds the private-settings message from local configuration in the shape of
        // UserPrivateSyncResponse and digests it the same way as the public profile.
        Akeychat.UserPrivateSyncResponse.Builder builder = Akeychat.UserPrivateSyncResponse.newBuilder();
        builder.setUsername(AppConfigManager.getInstance().getUsername());
        ArrayList<String> sType = new ArrayList<>();
        sType.add(MY_PRIVATE_INFO);
        SparseArray<Long> syncVerCodes = getSyncInfoVersionCode(sType);
        long localVerCode = syncVerCodes.get(syncVerCodes.keyAt(0));
        builder.setVersioncode(localVerCode);
        builder.setSendDestroyReceipts(AppConfigManager.getInstance().getPrivacyDestroySwitch());
        builder.setSendRecvReadReceipts(AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch());
        builder.setShowReceiptsLabel(AppConfigManager.getInstance().getPrivacyShowSwitch());
        builder.setSecurityModeAutoClose(AppConfigManager.getInstance().isSecurityAutoClose());
        builder.setAppLock(AKeyManager.appLockModeTransform(AppConfigManager.getInstance().getLockMode()));
        String lockPattern = AppConfigManager.getInstance().getPatternUnlockCode();
        if (!TextUtils.isEmpty(lockPattern))
            builder.setAppLockPattern(lockPattern);
        builder.setAutoScanABKey(AppConfigManager.getInstance().isScanABKey());
        builder.setPhonesearch(AppConfigManager.getInstance().getSearchPhoneNum());
        builder.setAkeyidsearch(AppConfigManager.getInstance().getSearchAsimId());
        String securityPhone = UserManager.getInstance().getUserMe().getSecurityPhone();
        if (!TextUtils.isEmpty(securityPhone)) {
            builder.setSecurityphone(securityPhone);
        }
        builder.setPushsoundswitch(AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch());
        Akeychat.UserPrivateWithProperties.Builder propBuilder = Akeychat.UserPrivateWithProperties.newBuilder();
        List<Akeychat.UserPrivateWithBoolean> preAllList = UserManager.getInstance().getPushSwitchList();
        List<Akeychat.UserPrivateWithBoolean> groupPreList = GroupManager.getInstance().getPushSwitchList();
        // Contact and group push switches share one pushstatus list, just as doPushStatus looks up
        // each withId as both a contact and a group.
        preAllList.addAll(groupPreList);
        if (preAllList.size() > 0) {
            // Each property list is sorted by withId so the encoded order is fixed; the same
            // entries in another order would encode differently and give another digest.
            Collections.sort(preAllList, (t1, t2) -> t1.getWithId().compareTo(t2.getWithId()));
            for (Akeychat.UserPrivateWithBoolean data : preAllList) {
                propBuilder.addPushstatus(data);
            }
        }
        List<Akeychat.UserPrivateWithString> aliasList = UserManager.getInstance().getAliasList();
        if (aliasList != null && aliasList.size() > 0) {
            Collections.sort(aliasList, (t1, t2) -> t1.getWithId().compareTo(t2.getWithId()));
            for (Akeychat.UserPrivateWithString data : aliasList) {
                propBuilder.addAlias(data);
            }
        }
        List<Akeychat.UserPrivateWithString> focusList = GroupManager.getInstance().getFocusList();
        if (focusList != null && focusList.size() > 0) {
            Collections.sort(focusList, (t1, t2) -> t1.getWithId().compareTo(t2.getWithId()));
            for (Akeychat.UserPrivateWithString data : focusList) {
                propBuilder.addFocusList(data);
            }
        }
        builder.setWithProperties(propBuilder.build());
        builder.setSecModeSwitchHidden(AppConfigManager.getInstance().isSecModeSwitchHide());
        builder.setPasscodeAuthTouchID(AppConfigManager.getInstance().getTouchId());
        builder.setPublicSwitch(AppConfigManager.getInstance().getPublicSwitch());
        String idno = AppConfigManager.getInstance().getIDNO();
        if (!TextUtils.isEmpty(idno)) {
            builder.setIdCard(idno);
        }
        Akeychat.UserPrivateSyncResponse tmp = builder.build();
        byte[] data = tmp.toByteArray();
        String base = Base64Codec.encodeBytes(data);
        String md5 = Md5Util.MD5Encode(base);
        return md5;
    }

    /**客服
     * 计算A秘数据助手信息的md5，和服务器比较
     *
     * @return 计算出来的md5
     */
    public String calculateAkeyAssistantInfoMd5() {
        // Returns null when the contact is missing locally; checkSomeInfo treats that null as a
        // mismatch.
        User xiaomi = UserManager.getInstance().getContacterByUserName("customerservice");
        if (xiaomi == null) {
            Logger.w(logTag, "local akey assistant is null");
            return null;
        }
        Akeychat.AkeyXiaomiSyncResponse.Builder builder = Akeychat.AkeyXiaomiSyncResponse.newBuilder();
        builder.setUsername(xiaomi.getName());
        ArrayList<String> sType = new ArrayList<>();
        sType.add(AKEY_XIAOMI);
        SparseArray<Long> syncCode = getSyncInfoVersionCode(sType);
        long syncVer = syncCode.get(syncCode.keyAt(0));
        builder.setVersioncode(syncVer);
        builder.setNickname(xiaomi.getNickName());
        builder.setSex(User.transformSex(xiaomi.getGender()));
        String remark = xiaomi.getRemark();
        if (!TextUtils.isEmpty(remark))
            builder.setRemark(remark);
        String region = xiaomi.getRegion();
        if (!TextUtils.isEmpty(region))
            builder.setRegion(region);
        String headImg = xiaomi.getHeadImgThumb();
        if (!TextUtils.isEmpty(headImg))
            builder.setPhotoThumbUrl(headImg);
        String headImgOrig = xiaomi.getHeadImgOrignal();
        if (!TextUtils.isEmpty(headImgOrig))
            builder.setPhotoOriginalUrl(headImgOrig);

        Akeychat.AkeyXiaomiSyncResponse tmp = builder.build();
        byte[] data = tmp.toByteArray();
        String base = Base64Codec.encodeBytes(data);
        String md5 = Md5Util.MD5Encode(base);
        return md5;
    }

    /**
     * 计算好友信息的md5，和服务器比较
     *
     * @return 计算出来的md5
     */
    public String calculateFriendInfoMd5() {
        Akeychat.FriendsSyncResponse.Builder builder = Akeychat.FriendsSyncResponse.newBuilder();
        ArrayList<String> sType = new ArrayList<>();
        sType.add(FRIENDS_LIST);
        SparseArray<Long> syncVerCodes = getSyncInfoVersionCode(sType);
        long localVerCode = syncVerCodes.get(syncVerCodes.keyAt(0));
        builder.setVersioncode(localVerCode);
        List<Akeychat.UserPublicSyncResponse> friends = UserManager.getInstance().getFriendInfoList();
        if (friends != null && friends.size() > 0) {
            // Sorted by user name so the repeated field encodes in a stable order; group digests
            // sort by room name for the same reason.
            Collections.sort(friends, (r1, r2) -> r1.getUsername().compareTo(r2.getUsername()));
            for (Akeychat.UserPublicSyncResponse r : friends) {
                builder.addAddFriends(r);
            }
        }

        Akeychat.FriendsSyncResponse tmp = builder.build();
        byte[] data = tmp.toByteArray();
        String base = Base64Codec.encodeBytes(data);
        String md5 = Md5Util.MD5Encode(base);
        return md5;
    }

    /**
     * 计算群信息的md5，和服务器比较
     *
     * @return 计算出来的md5
     */
    public String calculateGroupInfoMd5() {
        Akeychat.MucRoomSyncResponse.Builder builder = Akeychat.MucRoomSyncResponse.newBuilder();
        ArrayList<String> sType = new ArrayList<>();
        sType.add(GROUPS_LIST);
        SparseArray<Long> syncVerCodes = getSyncInfoVersionCode(sType);
        long localVerCode = syncVerCodes.get(syncVerCodes.keyAt(0));
        builder.setVersioncode(localVerCode);
        List<Akeychat.MucRoomInfo> targetGroups = GroupManager.getInstance().getGroupInfoList();
        if (targetGroups != null && targetGroups.size() > 0) {
            Collections.sort(targetGroups, (g1, g2) -> g1.getMucroommname().compareTo(g2.getMucroommname()));
            for (Akeychat.MucRoomInfo r : targetGroups) {
                builder.addAddMucRooms(r);
            }
        }

        Akeychat.MucRoomSyncResponse tmp = builder.build();
        byte[] data = tmp.toByteArray();
        String base = Base64Codec.encodeBytes(data);
        String md5 = Md5Util.MD5Encode(base);
        return md5;
    }

    /**
     * Schedules one data check 30 seconds later on the io scheduler and first disposes any pending
     * one, so at most one check is waiting. The check runs only when the last successful check is
     * over 24 hours old (86,400,000 ms). The time is stored only when checkAllInfo returns 0, so a
     * failed check runs again the next time this is called.
     */
    public void prepareForSyncCheck() {
        if (syncCheckObserver != null && !syncCheckObserver.isDisposed()) {
            syncCheckObserver.dispose();
        }
        Logger.i(logTag, "prepare for sync check");
        syncCheckObserver = new BaseObserver<Long>() {
            @Override
            public void onComplete() {
                Logger.i(logTag, "sync-check-complete");
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Logger.w(logTag, "error happen");
            }

            @Override
            public void onNext(Long aLong) {
                Logger.i(logTag, "start sync-data-check");
                long lastCheckTime = getLastDataCheckTime();
                if ((DateUtils.getRightTime() - lastCheckTime) > (24 * 60 * 60 * 1000)) {
                    //每天check一次，验证通过就会更新check时间到数据库
                    int checkResult = checkAllInfo();
                    if (checkResult == 0) {
                        long updateResult = updateCheckTimeIntoDatabase(DateUtils.getRightTime());
                        Logger.i(logTag, "check data time update result:" + updateResult);
                    }
                } else {
                    Logger.w(logTag, "last check time:" + lastCheckTime + "(" + DateUtils.getMillon(lastCheckTime) + "),do not need check");
                }
            }
        };

        // Observable.timer emits one value after the delay and then completes, so onNext runs at
        // most once per call.
        Observable.timer(30, TimeUnit.SECONDS, Schedulers.io()).subscribe(syncCheckObserver);
    }

    /**
     * 获取上一次验证通过的时间
     *
     * @return 毫秒数，如果为null返回0
     */
    public long getLastDataCheckTime() {
        // Reads the value column of the check_sync row in simple_data. A missing row gives 0, so
        // the next check is due at once.
        Long check_time = getDbHelper().queryForObject((cursor, rowNum) ->
                cursor.getLong(cursor.getColumnIndex("value")),
                "SELECT * FROM simple_data WHERE key=?", new String[]{"check_sync"});
        if (check_time == null) {
            check_time = 0L;
            Logger.w(logTag, "time is null");
        }
        return check_time;
    }

    /**
     * 更新验证通过的时间到数据库
     *
     * @param time 毫秒时间
     */
    public long updateCheckTimeIntoDatabase(long time) {
        // Returns whatever DataBaseHelper's update or insert returns; prepareForSyncCheck only
        // logs it.
        ContentValues values = new ContentValues();
        values.put("key", "check_sync");
        values.put("value", time);
        return getDbHelper().isExistsByField("simple_data",
                "key", "check_sync") ?
                getDbHelper().update("simple_data",
                        values, "key=?", new String[]{"check_sync"}) :
                getDbHelper().insert("simple_data", values);
    }

    /**
     * 获取aKey云的容量
     *
     * @param sessionId 会话id，为null时使用自己的会话id
     * @return key 已用容量 value 最大容量
     */
    public Map.Entry<Long, Long> queryAkeyCloudCapacity(String sessionId) {

        // A null sessionId is replaced by the session id generated from the current user's JID;
        // any other value is passed on unchanged.
        String sId = sessionId;
        if (sessionId == null) {
            User myself = UserManager.getInstance().getUserMe();
            sId = SessionManager.getInstance().generateSessionID(myself.getJID());
        }
        return querySeaweedCapacity(sId);
    }

    /**
     * Returns an entry with the current capacity as key and the maximum as value. Returns null
     * when there is no connection, the reply times out or is another stanza type, or any exception
     * is thrown. Once the collector exists, it is cancelled in finally on every path.
     */
    public Map.Entry<Long, Long> querySeaweedCapacity(String sessionId) {
        SeaweedCapacityRequest checker;
        Map.Entry<Long, Long> result = null;
        XMPPConnection currentConnection = ConnectionManager.getInstance().getConnection();
        if (currentConnection == null) {
            Logger.w(logTag, "connection is null");
        } else {
            checker = new SeaweedCapacityRequest(sessionId);
            StanzaCollector packetCollector = currentConnection.createStanzaCollector(new StanzaIdFilter(checker.getStanzaId()));
            try {
                currentConnection.sendStanza(checker);
                Stanza response = packetCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                if (response instanceof SeaweedCapacityRequest) {
                    checker = (SeaweedCapacityRequest) response;
                    Akeychat.GetSeaweedfsCapacityResponse resp = checker.getmResponse();
                    result = new AbstractMap.SimpleEntry<>(resp.getCurrentcapacity(), resp.getMaxcapacity());
                } else {
                    Logger.w(logTag, "query seaweed capacity reply time out,packet error");
                }
            } catch (Exception e) {
                Logger.w(logTag, "query seaweed capacity failed");
                e.printStackTrace();
            } finally {
                packetCollector.cancel();
            }
        }

        return result;
    }

    /**
     * Disposes a check still waiting on its timer; with no observer or one already disposed,
     * nothing happens.
     */
    public void destroy() {
        if (syncCheckObserver != null && !syncCheckObserver.isDisposed()) {
            syncCheckObserver.dispose();
        }
    }
}
