/*
 * Keeps the server-issued membership license limits in memory and stores them as a JSON row in the
 * local simple_data table. Sync responses or presence pushes refresh the limits, and a sync
 * response is applied only when its version is newer. A cached list of feature rows is built from
 * parallel resource arrays. Four methods send a request IQ over the current XMPP connection and
 * block for the matching reply up to Smack's default timeout. Per-call usage events are counted
 * once per call id by writing the incremented counter as a private property, and used counts are
 * checked against the license limits, all through one shared singleton.
 */
package app.im.sdk.manager;

import ak.db.DataBaseHelper;
import app.im.AppContext;
import app.im.R;
import app.im.module.User;
import app.utils.Logger;
import app.smack.ActivationCodeRequest;
import app.smack.LicenseActivateRequest;
import app.smack.QueryOrderIQ;
import app.smack.LicenseOrderIQ;

import android.content.ContentValues;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;

public class VipModelManager {

    /**
     * Holds the singleton; the AtomicReference lets getInstance create it lazily without a lock.
     */
    private static AtomicReference<VipModelManager> instance = new AtomicReference<>();
    public static long minRetryCount = 2;
    public static long maxRetryCount = 10;
    /**
     * Feature rows built by initData; null or empty until the first call.
     */
    private List<Functions> functions;
    private static String logTag = VipModelManager.class.getSimpleName();
    private DataBaseHelper dbHelper;
    /**
     * Current license limits; null until loadLocalLicense finds a stored row or a sync or presence
     * update arrives. Once it exists, later loads and updates change its fields in place, so an
     * object returned by getmLicenseInfo keeps showing current values.
     */
    private LicenseInfo licenseInfo;

    /**
     * Used as a set of call ids already counted as unstable. Entries are never removed, so each
     * call id adds to the counter at most once for the life of this instance.
     */
    private ConcurrentHashMap<String, String> unstableRecords;
    /**
     * Call ids registered by prepareForNoShotCount and waiting to be counted; recordNoShotCount
     * removes each one as it counts it.
     */
    private ConcurrentHashMap<String, String> noShotRecords;
    /**
     * Call ids already counted as remote destroys; as with unstableRecords, entries stay.
     */
    private ConcurrentHashMap<String, String> remoteDestroyRecords;

    // 下面是会员功能相关数据
    private int[] vipFunctionIds = {
            R.drawable.vip_function_0,
            R.drawable.vip_function_1,
            R.drawable.vip_function_2,
            R.drawable.vip_function_3,
            R.drawable.vip_function_4,
            R.drawable.vip_function_5,
            R.drawable.vip_function_6,
            R.drawable.vip_function_7
    };

    /**
     * The four arrays are parallel. Index i gives the image, name, VIP text and ordinary text of
     * feature i, so they must keep the same length and order. initData loops to
     * functionNameIds.length and would throw if another array were shorter.
     */
    private int[] functionNameIds = {
            R.string.function_name_0,
            R.string.function_name_1,
            R.string.function_name_2,
            R.string.function_name_3,
            R.string.function_name_4,
            R.string.function_name_5,
            R.string.function_name_6,
            R.string.function_name_7
    };

    /**
     * Text shown on the VIP side for each feature; indices 0 to 5 share one string.
     */
    private int[] vipDiffIds = {
            R.string.function_diff_0,
            R.string.function_diff_0,
            R.string.function_diff_0,
            R.string.function_diff_0,
            R.string.function_diff_0,
            R.string.function_diff_0,
            R.string.function_diff_2,
            R.string.function_diff_4
    };
    /**
     * Text shown on the ordinary side; index 0 uses the same string as the VIP side, so that
     * feature reads the same for both.
     */
    private int[] ordinaryDiffIds = {
            R.string.function_diff_0,
            R.string.function_diff_1,
            R.string.function_diff_1,
            R.string.function_diff_1,
            R.string.function_diff_1,
            R.string.function_diff_1,
            R.string.function_diff_3,
            R.string.function_diff_5
    };


    /**
     * One display row of a feature, filled only by initData; id is the row's index in the resource
     * arrays.
     */
    public static class Functions implements Serializable {

        int id;
        int imageId;
        String name;
        String vip;
        String ordinary;

        public int getId() {
            return id;
        }


        public int getImageid() {
            return imageId;
        }

        public String getName() {
            return name;
        }

        public String getVip() {
            return vip;
        }

        public String getOrdinary() {
            return ordinary;
        }
    }

    private VipModelManager() {

    }

    /**
     * Lock-free lazy creation. Each pass reads the reference and, if it is empty, tries to install
     * a new instance with compareAndSet. When two threads race, the loser's object is dropped and
     * its next pass reads the winner's instance, so every caller gets the same object.
     */
    public static VipModelManager getInstance() {
        VipModelManager ret;
        for (; ; ) {
            ret = instance.get();
            if (null != ret) {
                return ret;
            }

            if (instance.compareAndSet(null, new VipModelManager())) {
                return instance.get();
            }

            Logger.w(logTag, "instance is null get it again");
        }
    }

    // 初始化数据
    public List<Functions> initData() {
        // The list is built once and then returned as is, so its strings are the ones resolved on
        // the first call; an empty list is built again.
        if (functions != null && functions.size() != 0) {
            return functions;
        } else {
            functions = new ArrayList<>();
        }

        // Example: for i = 6 the row gets vip_function_6, function_name_6, function_diff_2 as VIP
        // text and function_diff_3 as ordinary text.
        for (int i = 0; i < functionNameIds.length; i++) {
            Functions function = new Functions();
            function.id = i;
            function.imageId = vipFunctionIds[i];
            function.name = AppContext.get().getString(functionNameIds[i]);
            function.vip = AppContext.get().getString(vipDiffIds[i]);
            function.ordinary = AppContext.get().getString(ordinaryDiffIds[i]);
            functions.add(function);
        }
        return functions;
    }

    /**
     * All database work in this class goes through this method rather than the field, so each use
     * gets the helper of the current login.
     */
    private DataBaseHelper getDbHelper() {
        // A logout closes the helper kept here; then the one of the login that is running is fetched.
        if (null == dbHelper || dbHelper != dbHelper.getInstance()) {
            Logger.w(logTag, "dbhelper is null get again");
            dbHelper = DataBaseHelper.getDataBaseHelper();
        }

        return dbHelper;
    }

    // 载入本地有关数据(license信息)
    public int loadLocalLicense() {
        // Reads the value column of the simple_data row keyed license_info. The callback gets a
        // null cursor when no row exists and then yields null.
        String other = getDbHelper().queryForObject((cursor, version) -> {
            String ret = null;
            if (null != cursor) {
                ret = cursor.getString(cursor.getColumnIndex("value"));
            } else {
                Logger.w(logTag, "there is nothing local license");
            }

            return ret;
        }, "SELECT * FROM simple_data WHERE key=?", new String[]{"license_info"});

        // fromJson returns null for null or unreadable text, and in that case licenseInfo is left
        // as it was.
        LicenseInfo tmpLicenseInfo = LicenseInfo.fromJson(other);
        if (null == tmpLicenseInfo) {
            Logger.w(logTag, "there is nothing local license data");

        } else {

            // An existing object has its fields overwritten one by one instead of being replaced,
            // so references handed out earlier stay current. A field added to LicenseInfo must be
            // copied here too.
            if (null == licenseInfo) {
                licenseInfo = tmpLicenseInfo;
            } else {
                licenseInfo.versionCode = tmpLicenseInfo.versionCode;
                licenseInfo.oneYearVipPrice = tmpLicenseInfo.oneYearVipPrice;
                licenseInfo.oneYearVipCodePrice = tmpLicenseInfo.oneYearVipCodePrice;
                licenseInfo.maxCodeBuyCount = tmpLicenseInfo.maxCodeBuyCount;
                licenseInfo.codeExpiredTime = tmpLicenseInfo.codeExpiredTime;
                licenseInfo.normalMiYunCapacity = tmpLicenseInfo.normalMiYunCapacity;
                licenseInfo.vipMiYunCapacity = tmpLicenseInfo.vipMiYunCapacity;
                licenseInfo.maxNoShotCount = tmpLicenseInfo.maxNoShotCount;
                licenseInfo.maxRemoteDestroyCount = tmpLicenseInfo.maxRemoteDestroyCount;
                licenseInfo.maxUnstableSessionCount = tmpLicenseInfo.maxUnstableSessionCount;
                licenseInfo.maxSipCount = tmpLicenseInfo.maxSipCount;
            }
        }

        // Always 0; the outcome shows only in licenseInfo.
        return 0;
    }

    public LicenseInfo getmLicenseInfo() {
        return licenseInfo;
    }

    /**
     * Applies the response only when it is newer. With a local versionCode of 5, a remote 5 or 4
     * is ignored and a remote 6 is applied. With no local license the response is always applied.
     * Returns 0 in every case.
     */
    public int syncLicenseInfo(Akeychat.LicenseSyncResponse response) {
        long remoteVersionCode = response.getVersioncode();
        if (null != licenseInfo) {
            if (licenseInfo.versionCode >= remoteVersionCode) {
                Logger.w(logTag, "do not need to sync");
            } else {
                handleChangedLicenseInfo(response);
            }
        } else {
            handleChangedLicenseInfo(response);
        }

        return 0;
    }

    /**
     * Copies every field of the sync response into licenseInfo, creating it first if needed, and
     * returns the new version code for the sync bookkeeping in handleChangedLicenseInfo.
     */
    private long updateLicenseInfoFromSync(Akeychat.LicenseSyncResponse response) {
        if (null == licenseInfo) {
            licenseInfo = new LicenseInfo();
        }

        licenseInfo.versionCode = response.getVersioncode();
        licenseInfo.oneYearVipPrice = response.getOneYearVipPrice();
        licenseInfo.oneYearVipCodePrice = response.getOneYearVipCodePrice();
        licenseInfo.maxCodeBuyCount = response.getMaxCodeBuyCount();
        licenseInfo.codeExpiredTime = response.getCodeExpiredTime();
        licenseInfo.normalMiYunCapacity = response.getNormalMiyunCapality();
        licenseInfo.vipMiYunCapacity = response.getVipMiyunCapality();
        licenseInfo.maxNoShotCount = response.getMaxNoshotCount();
        licenseInfo.maxRemoteDestroyCount = response.getMaxRemoteDestroyCount();
        licenseInfo.maxUnstableSessionCount = response.getMaxUnstableSessionCount();
        licenseInfo.maxSipCount = response.getMaxSipCount();

        return licenseInfo.versionCode;
    }

    /**
     * Shared entry for sync responses and presence pushes. Anything that is not a
     * LicensePresenceInfo is cast to LicenseSyncResponse, so another type throws
     * ClassCastException. The in-memory copy is updated first and then written to the database.
     * The version is then recorded with SyncManager under license_info unless it is -1. This
     * method compares no versions itself. Returns 0.
     */
    public int handleChangedLicenseInfo(Object info) {
        long ret;
        if (info instanceof Akeychat.LicensePresenceInfo) {
            ret = updateLicenseInfoFromPresence((Akeychat.LicensePresenceInfo) info);
        } else {
            ret = updateLicenseInfoFromSync((Akeychat.LicenseSyncResponse) info);
        }

        // reset license info to db
        updateLicenseInfoToDB(licenseInfo);
        if (-1 != ret) {
            SyncManager.getSingleton().updateSyncInfo("license_info", ret);
        }

        return 0;
    }

    /**
     * The same field copy as updateLicenseInfoFromSync, taken from the presence message; both
     * copies must stay in step with LicenseInfo.
     */
    private long updateLicenseInfoFromPresence(Akeychat.LicensePresenceInfo info) {
        if (null == licenseInfo) {
            licenseInfo = new LicenseInfo();
        }

        licenseInfo.versionCode = info.getVersioncode();
        licenseInfo.oneYearVipPrice = info.getOneYearVipPrice();
        licenseInfo.oneYearVipCodePrice = info.getOneYearVipCodePrice();
        licenseInfo.maxCodeBuyCount = info.getMaxCodeBuyCount();
        licenseInfo.codeExpiredTime = info.getCodeExpiredTime();
        licenseInfo.normalMiYunCapacity = info.getNormalMiyunCapality();
        licenseInfo.vipMiYunCapacity = info.getVipMiyunCapality();
        licenseInfo.maxNoShotCount = info.getMaxNoshotCount();
        licenseInfo.maxRemoteDestroyCount = info.getMaxRemoteDestroyCount();
        licenseInfo.maxUnstableSessionCount = info.getMaxUnstableSessionCount();
        licenseInfo.maxSipCount = info.getMaxSipCount();

        return licenseInfo.versionCode;
    }

    /**
     * Writes the single license_info row of simple_data, holding the JSON from LicenseInfo.toJson.
     * The row is updated when the key already exists and inserted otherwise. The result is
     * whatever the helper's update or insert returns. A null argument throws inside toJson.
     */
    public long updateLicenseInfoToDB(LicenseInfo info) {
        ContentValues cv = new ContentValues();
        cv.put("key", "license_info");
        cv.put("value", LicenseInfo.toJson(info));

        long ret;
        String where = "key=?";
        String[] args = {"license_info"};
        boolean existed = getDbHelper().isExistsByField("simple_data", "key", "license_info");
        if (existed) {
            ret = getDbHelper().update("simple_data", cv, where, args);
        } else {
            ret = getDbHelper().insert("simple_data", cv);
        }

        return ret;
    }


    /**
     * Asks the server for the current user's license orders. Returns null when there is no
     * connection, when no matching reply arrives in time, when the reply has another type, or when
     * sending or waiting throws.
     */
    public List<Akeychat.LicenseOrderInfo> queryOrder() {
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        if (null == connection) {
            Logger.w(logTag, "connection is null");
            return null;
        }

        QueryOrderIQ iq = new QueryOrderIQ(AppConfigManager.getInstance().getUsername());

        // The collector is created before sending so that a fast reply is not missed.
        // StanzaIdFilter keeps only the reply carrying this request's id.
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        List<Akeychat.LicenseOrderInfo> result = null;
        try {
            connection.sendStanza(iq);
            // nextResult gives null on timeout, which fails the instanceof test and leaves result
            // null.
            Stanza response = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (response instanceof QueryOrderIQ) {
                result = ((QueryOrderIQ) response).getmResponse().getLicenseOrderInfoList();
            }

        } catch (Exception e) {
            Logger.w(logTag, "query order failed");
            e.printStackTrace();
        } finally {
            // Cancelling in finally removes the collector from the connection on every path,
            // including timeouts and exceptions.
            collector.cancel();
        }

        return result;
    }

    /**
     * Same send-and-wait pattern as queryOrder, here for the details of one activation code, with
     * the same null cases.
     */
    public List<Akeychat.ActivationCodeInfo> queryActivationCode(String code) {
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        if (null == connection) {
            Logger.w(logTag, "connection is null");
            return null;
        }

        ActivationCodeRequest iq = new ActivationCodeRequest(code);
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        List<Akeychat.ActivationCodeInfo> result = null;
        try {
            connection.sendStanza(iq);
            Stanza response = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (response instanceof ActivationCodeRequest) {
                result = ((ActivationCodeRequest) response).getmResponse().getActivationCodeInfoList();
            }

        } catch (Exception e) {
            Logger.w(logTag, "query activation code failed");
            e.printStackTrace();
        } finally {
            collector.cancel();
        }

        return result;
    }

    /**
     * Sends an activation request for the code and returns the server's operation result, or null
     * in the same cases as queryOrder. licenseInfo is not changed here.
     */
    public Akeychat.OpBaseResult activateLicense(String code) {
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        if (null == connection) {
            Logger.w(logTag, "connection is null");
            return null;
        }

        LicenseActivateRequest iq = new LicenseActivateRequest(code);
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        Akeychat.OpBaseResult result = null;
        try {
            connection.sendStanza(iq);
            Stanza response = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (response instanceof LicenseActivateRequest) {
                result = ((LicenseActivateRequest) response).getmResponse().getResult();
            }

        } catch (Exception e) {
            Logger.w(logTag, "activate license failed");
            e.printStackTrace();
        } finally {
            collector.cancel();
        }

        return result;
    }

    /**
     * Asks the server to create an order of the given order type and pay type for count items.
     * Returns the whole response, or null in the same cases as queryOrder.
     */
    public Akeychat.LicenseOrderCreateResponse requestGenerateOrder(Akeychat.OrderType orderType,
            Akeychat.PayType payType, long count) {
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        if (null == connection) {
            Logger.w(logTag, "connection is null");
            return null;
        }

        LicenseOrderIQ iq = new LicenseOrderIQ(orderType, payType, count);
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        Akeychat.LicenseOrderCreateResponse result = null;
        try {
            connection.sendStanza(iq);
            Stanza response = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (response instanceof LicenseOrderIQ) {
                result = ((LicenseOrderIQ) response).getmResponse();
            }

        } catch (Exception e) {
            Logger.w(logTag, "activate license failed");
            e.printStackTrace();
        } finally {
            collector.cancel();
        }

        return result;
    }

    /**
     * Counts one unstable call. A null call id, an unknown current user or the VIP level stops
     * early, and a call id seen before is not counted again. The counter is read from
     * AppConfigManager and the value plus one goes to setPrivateProperty. Only on the exact reply
     * "success" is the local copy in PrivateInfoManager set. Example: a stored count of 2 writes 3
     * to both places; after any other reply the local count stays 2.
     */
    public void recordUnstableTimes(String callId) {
        if (callId == null) {
            Logger.w(logTag, "this unstable-call info is empty ");
            return;
        }

        User userMe = UserManager.getInstance().getUserMe();
        if (null == userMe) {
            Logger.w(logTag, "user me is null cancel count voip");
            return;
        }

        Akeychat.MemberLevel level = userMe.getmMemberLevel();
        if (level == Akeychat.MemberLevel.VIP) {
            Logger.w(logTag, " vip member cancel count");
            return;
        }

        if (null == unstableRecords) {
            unstableRecords = new ConcurrentHashMap<>(5);
        }

        // The call id is marked before the write is tried, so a failed write is not tried again
        // for the same call.
        if (!unstableRecords.containsKey(callId)) {
            unstableRecords.put(callId, callId);
        } else {
            return;
        }

        long count = AppConfigManager.getInstance().getUnstableCount();
        String ret = UserManager.getInstance().setPrivateProperty("unstable_count", count + 1);
        Logger.w(logTag, "record one time unstable result:" + ret + ",count:" + count);
        if ("success".equals(ret)) {
            PrivateInfoManager.getInstance().setOtherPrivacy(count + 1, "unstable_count");
        }
    }

    /**
     * True only for a NORMAL member whose used SIP count from AppConfigManager has reached
     * licenseInfo.maxSipCount. With a limit of 3, a count of 3 gives true and 2 gives false. Other
     * levels, an unknown user or a missing license give false.
     */
    public boolean isNormalMemberSipTimesOverflow() {
        boolean result = false;
        if (null == licenseInfo) {
            Logger.w(logTag, "illegal license info");
            return result;
        }

        User userMe = UserManager.getInstance().getUserMe();
        long usedSipCount = AppConfigManager.getInstance().getSipCount();
        if (null != userMe && userMe.getmMemberLevel() == Akeychat.MemberLevel.NORMAL) {
            if (usedSipCount >= licenseInfo.maxSipCount) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Same test as isNormalMemberSipTimesOverflow, comparing the unstable count from
     * AppConfigManager with maxUnstableSessionCount.
     */
    public boolean isNormalMemberUnstableTimesOverflow() {
        boolean result = false;
        if (null == licenseInfo) {
            Logger.w(logTag, "illegal license info");
            return result;
        }

        User userMe = UserManager.getInstance().getUserMe();
        long usedSipCount = AppConfigManager.getInstance().getUnstableCount();
        if (null != userMe && userMe.getmMemberLevel() == Akeychat.MemberLevel.NORMAL) {
            if (usedSipCount >= licenseInfo.maxUnstableSessionCount) {
                result = true;
            }
        }

        return result;
    }

    public boolean isNoShotCountOverflow() {
        boolean result = false;

        if (null == licenseInfo) {
            Logger.w(logTag, "illegal license info");
            return result;
        }

        UserManager.getInstance().getUserMe();

        return result;
    }

    /**
     * First half of no-shot counting: registers the call id so that a later recordNoShotCount for
     * it is counted. A null or empty id is ignored, and registering the same id twice keeps one
     * entry.
     */
    public void prepareForNoShotCount(String callId) {
        if (TextUtils.isEmpty(callId)) {
            return;
        }

        if (null == noShotRecords) {
            noShotRecords = new ConcurrentHashMap<>(5);
        }
        noShotRecords.put(callId, callId);
    }

    /**
     * Counts a no-shot use only for a call id registered by prepareForNoShotCount. The id is
     * removed as it is counted, so a second call for the same id does nothing. No membership level
     * is checked here. The write follows recordUnstableTimes: count plus one through
     * setPrivateProperty, and the local copy only on "success".
     */
    public void recordNoShotCount(String callId) {
        if (null == noShotRecords) {
            return;
        }

        if (noShotRecords.containsKey(callId)) {
            noShotRecords.remove(callId);
        } else {
            return;
        }

        long count = AppConfigManager.getInstance().getNoShotCount();
        String ret = UserManager.getInstance().setPrivateProperty("no_shot_count", count + 1);
        Logger.w(logTag, "record one no shot time result:" + ret + ",count:" + count);
        if ("success".equals(ret)) {
            PrivateInfoManager.getInstance().setOtherPrivacy(count + 1, "no_shot_count");
        }

    }

    /**
     * Counts one remote destroy for a NORMAL member, once per call id for the life of this
     * instance, with the same write pattern as recordUnstableTimes. Other levels and an unknown
     * user are ignored.
     */
    public void recordRemoteDestroyCount(String callId) {
        User userMe = UserManager.getInstance().getUserMe();
        if (null == userMe) {
            return;
        }

        if (userMe.getmMemberLevel() == Akeychat.MemberLevel.NORMAL) {
            if (null == remoteDestroyRecords) {
                remoteDestroyRecords = new ConcurrentHashMap<>(5);
            }

            if (!remoteDestroyRecords.containsKey(callId)) {
                remoteDestroyRecords.put(callId, callId);
            } else {
                return;
            }

            long count = AppConfigManager.getInstance().getRemoteDestroyCount();
            String ret = UserManager.getInstance().setPrivateProperty("remoute_destroy_count", count + 1);
            Logger.w(logTag, "record remote destroy time result:" + ret + ",count:" + count);
            if ("success".equals(ret)) {
                PrivateInfoManager.getInstance().setOtherPrivacy(count + 1, "remoute_destroy_count");
            }
        }

    }

    public boolean isRemoteDestroyCountOverflow() {
        boolean result = false;
        if (null == licenseInfo) {
            Logger.w(logTag, "illegal license info");
            return result;
        }

        UserManager.getInstance().getUserMe();

        return result;
    }

    /**
     * Server-issued membership prices and limits, filled from sync and presence messages and
     * stored as JSON; versionCode decides whether a sync response is newer.
     */
    public static class LicenseInfo {

        // protocal member
        public long versionCode;
        public long oneYearVipPrice;
        public long oneYearVipCodePrice;
        public long maxCodeBuyCount;
        public long codeExpiredTime;
        public long normalMiYunCapacity;
        public long vipMiYunCapacity;
        public long maxNoShotCount;
        public long maxRemoteDestroyCount;
        public long maxUnstableSessionCount;
        public long maxSipCount;

        /**
         * Writes every field under its own name. The keys must match those read in fromJson, or a
         * stored row would fail to load.
         */
        static String toJson(LicenseInfo info) {
            JSONObject json = new JSONObject();
            json.put("versionCode", info.versionCode);
            json.put("oneYearVipPrice", info.oneYearVipPrice);
            json.put("oneYearVipCodePrice", info.oneYearVipCodePrice);
            json.put("maxCodeBuyCount", info.maxCodeBuyCount);
            json.put("codeExpiredTime", info.codeExpiredTime);
            json.put("normalMiYunCapacity", info.normalMiYunCapacity);
            json.put("vipMiYunCapacity", info.vipMiYunCapacity);
            json.put("maxNoShotCount", info.maxNoShotCount);
            json.put("maxRemoteDestroyCount", info.maxRemoteDestroyCount);
            json.put("maxUnstableSessionCount", info.maxUnstableSessionCount);
            json.put("maxSipCount", info.maxSipCount);
            return json.toString();
        }

        /**
         * Rebuilds a LicenseInfo from stored JSON, and all eleven keys must be present. For a
         * missing key getLong yields a null Long, and unboxing it throws. The catch then returns
         * null rather than a partly filled object, and unparsable text ends the same way.
         */
        static LicenseInfo fromJson(String json) {
            if (null == json) {
                Logger.w(logTag, "illegal json data");
                return null;
            }
            LicenseInfo ret = null;
            try {

                JSONObject jsonObj = JSONObject.parseObject(json);
                long versionCode = jsonObj.getLong("versionCode");
                long oneYearVipPrice = jsonObj.getLong("oneYearVipPrice");
                long oneYearVipCodePrice = jsonObj.getLong("oneYearVipCodePrice");
                long maxCodeBuyCount = jsonObj.getLong("maxCodeBuyCount");
                long codeExpiredTime = jsonObj.getLong("codeExpiredTime");
                long normalMiYunCapacity = jsonObj.getLong("normalMiYunCapacity");
                long vipMiYunCapacity = jsonObj.getLong("vipMiYunCapacity");
                long maxNoShotCount = jsonObj.getLong("maxNoShotCount");
                long maxRemoteDestroyCount = jsonObj.getLong("maxRemoteDestroyCount");
                long maxUnstableSessionCount = jsonObj.getLong("maxUnstableSessionCount");
                long maxSipCount = jsonObj.getLong("maxSipCount");

                // The object is created only after every read has succeeded, which is why ret is
                // still null after any failure.
                ret = new LicenseInfo();
                ret.versionCode = versionCode;
                ret.oneYearVipPrice = oneYearVipPrice;
                ret.oneYearVipCodePrice = oneYearVipCodePrice;
                ret.maxCodeBuyCount = maxCodeBuyCount;
                ret.codeExpiredTime = codeExpiredTime;
                ret.normalMiYunCapacity = normalMiYunCapacity;
                ret.vipMiYunCapacity = vipMiYunCapacity;
                ret.maxNoShotCount = maxNoShotCount;
                ret.maxRemoteDestroyCount = maxRemoteDestroyCount;
                ret.maxUnstableSessionCount = maxUnstableSessionCount;
                ret.maxSipCount = maxSipCount;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        public String toString() {
            return "LicenseInfo{" +
                    "versionCode=" + versionCode +
                    ", oneYearVipPrice=" + oneYearVipPrice +
                    ", oneYearVipCodePrice=" + oneYearVipCodePrice +
                    ", maxCodeBuyCount=" + maxCodeBuyCount +
                    ", codeExpiredTime=" + codeExpiredTime +
                    ", normalMiYunCapacity=" + normalMiYunCapacity +
                    ", vipMiYunCapacity=" + vipMiYunCapacity +
                    ", maxNoShotCount=" + maxNoShotCount +
                    ", maxRemoteDestroyCount=" + maxRemoteDestroyCount +
                    ", maxUnstableSessionCount=" + maxUnstableSessionCount +
                    ", maxSipCount=" + maxSipCount +
                    '}';
        }
    }

}
