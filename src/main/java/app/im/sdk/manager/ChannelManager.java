/*
 * Keeps the followed channels in memory and in the local "channels" table, and turns server data
 * into ChannelInfo objects. channelMap holds followed channels keyed by inner id and
 * tempChannelMap holds channels seen in server searches but not followed. init loads the table
 * into channelMap. Follow and unfollow presences and sync responses change the map first and then
 * the table, some writes running later on the io scheduler. The insert, update and delete helpers
 * read the dbHelper field directly and only log if it is null, so init must run first; queries and
 * stick-time updates fetch the helper lazily through getDbHelper. Follow, unfollow, search and
 * article requests are sent as IQs through ConnectionManager's Rx send.
 */
package app.im.sdk.manager;

import ak.db.DataBaseHelper;
import ak.event.ChannelEvent;
import ak.event.ChannelStickEvent;
import app.im.module.ChannelInfo;
import app.im.module.IMMessage;
import app.utils.AKeyChatUtils;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.smack.ChannelSubscribePresenceExtension;
import app.smack.ChannelQueryIQ;
import app.smack.ChannelArticleHistoryIQ;
import app.smack.TopArticleQueryIQ;
import app.smack.UnfollowChannelIQ;
import app.smack.SubscribeChannelIQ;
import app.smack.UnfollowChannelExtension;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.IQ;

public enum ChannelManager {
    SingleTon;


    private String TAG = "ChannelManager";

    public static ChannelManager getSingleton() {
        return SingleTon;
    }

    /**
     * Set by init, or fetched lazily by getDbHelper when a query or stick-time update finds it
     * null.
     */
    private DataBaseHelper dbHelper;
    /**
     * Followed channels keyed by ChannelInfo.name (the inner id). It stays null until init or the
     * first putChannelIntoMap call.
     */
    private ConcurrentHashMap<String, ChannelInfo> channelMap;
    /**
     * Channels returned by server queries that are not followed. They are kept so that
     * getChannelAnyway and generateAKChannelByProtoData reuse the same object for the same inner
     * id.
     */
    private ConcurrentHashMap<String, ChannelInfo> tempChannelMap;
    /**
     * Result of the last successful all-articles query (empty innerId). Per-channel article
     * queries never overwrite it.
     */
    private ArticleListResult cacheData;

    private DataBaseHelper getDbHelper() {
        if (dbHelper == null) {
            Logger.w(TAG, "dbhelper is null get again");
            dbHelper = DataBaseHelper.getDataBaseHelper();
        }
        return dbHelper;
    }

    /**
     * Lazy creation, so putChannelIntoMap works even if it is called before init.
     */
    private void initChannelMap() {
        if (channelMap == null) {
            channelMap = new ConcurrentHashMap<>();
        }
    }

    /**
     * Lazy creation used by putChannelIntoTempMap. The temp map is never created anywhere else.
     */
    private void initTempChannelMap() {
        if (tempChannelMap == null) {
            tempChannelMap = new ConcurrentHashMap<>();
        }
    }


    /**
     * Replaces channelMap with a new map of capacity 32, so entries put before init are discarded.
     * Every table row then goes back in through cursorToChannel.
     */
    public void init() {
        dbHelper = DataBaseHelper.getDataBaseHelper();
        channelMap = new ConcurrentHashMap<>(32);

        // The row mapper ignores its index argument and builds one ChannelInfo per cursor row.
        List<ChannelInfo> channels = queryForList((c, i) -> cursorToChannel(c), "SELECT * FROM channels", null);
        if (channels == null) {
            Logger.w(TAG, "load nothing channels from db");
        } else {
            for (ChannelInfo info : channels) {
                putChannelIntoMap(info);
            }
        }
    }

    /**
     * Keyed by name, so putting a second object with the same name replaces the first.
     */
    public void putChannelIntoMap(ChannelInfo info) {
        if (info == null) {
            Logger.w(TAG, "info is null");
            return;
        }
        initChannelMap();
        channelMap.put(info.name, info);
    }

    public boolean removeChannelFromMap(ChannelInfo info) {
        if (info == null) {
            Logger.w(TAG, "remove failed for null channel");
            return false;
        }
        return removeChannelFromMap(info.name);
    }

    /**
     * Returns true only when an entry for that name was actually removed. A null name or a map not
     * yet created returns false without touching anything.
     */
    public boolean removeChannelFromMap(String name) {
        if (name == null) {
            Logger.w(TAG, "remove failed for null name");
            return false;
        }
        if (channelMap == null) {
            Logger.w(TAG, "remove failed for null map");
            return false;
        }
        return channelMap.remove(name) != null;
    }

    public void putChannelIntoTempMap(ChannelInfo info) {
        if (info == null) {
            Logger.w(TAG, "info is null");
            return;
        }
        initTempChannelMap();
        tempChannelMap.put(info.name, info);
    }

    /**
     * Returns null when the map is not yet created, when the name is null, or when the name is not
     * followed.
     */
    public ChannelInfo getChannelByName(String name) {
        ChannelInfo info = null;
        if (channelMap != null) {
            if (name == null) {
                Logger.w(TAG, "you want get  a channel but give me null name");
            } else {
                info = channelMap.get(name);
            }
        }
        return info;
    }

    /**
     * Checks the followed map first, so a followed channel wins over a temp copy with the same
     * name.
     */
    public ChannelInfo getChannelAnyway(String name) {
        ChannelInfo info = getChannelByName(name);
        if (info == null) {
            info = getTempChannelByName(name);
        }
        return info;
    }

    public ChannelInfo getTempChannelByName(String name) {
        ChannelInfo info = null;
        if (tempChannelMap == null) {
            Logger.w(TAG, "current temp channel map is null:"+name);
        } else {
            if (name == null) {
                Logger.w(TAG, "you want get a tmp channel but give me null name");
            } else {
                info = tempChannelMap.get(name);
            }
        }
        return info;
    }

    /**
     * Merges the proto into the existing object for that inner id if either map has one, so
     * callers already holding it see the new values. Only fields the proto has set are
     * overwritten; absent fields keep their earlier values. A new ChannelInfo is made only when
     * neither map knows the id, and this method does not add it to any map.
     */
    public ChannelInfo generateAKChannelByProtoData(Akeychat.ChannelInfo protoInfo) {
        ChannelInfo info = null;
        if (protoInfo == null) {
            Logger.w(TAG, "channel info is null");
        } else {
            String inner_id = protoInfo.getInnerId();
            info = getChannelByName(inner_id);
            if (info == null) {
                info = getTempChannelByName(inner_id);
            }
            if (info == null) {
                info = new ChannelInfo(inner_id);
            }
            if (protoInfo.hasVersioncode()) {
                info.versionCode = protoInfo.getVersioncode();
            }
            if (protoInfo.hasName()) {
                info.nick = protoInfo.getName();
            }
            if (protoInfo.hasChannelId()) {
                info.channelId = protoInfo.getChannelId();
            }
            if (protoInfo.hasTitleImgKey()) {
                info.avatarKey = protoInfo.getTitleImgKey();
            }
            if (protoInfo.hasDescription()) {
                info.description = protoInfo.getDescription();
            }
            if (protoInfo.hasOrganization()) {
                info.org = protoInfo.getOrganization();
            }
            if (protoInfo.hasOrganizationDescription()) {
                info.orgDescription = protoInfo.getOrganizationDescription();
            }
            if (protoInfo.hasManager()) {
                info.manager = protoInfo.getManager();
            }
            if (protoInfo.hasCreateTime()) {
                info.createTime = protoInfo.getCreateTime();
            }
            if (protoInfo.hasUpdateTime()) {
                info.updateTime = protoInfo.getUpdateTime();
            }

            //处理下固定显示前2
            if ("114c566ee8014cddbe76d6cf55a95644".equals(info.name)) {
                // For the two inner ids matched here, a stickTime of -1 is kept as it is. Any
                // other value is replaced by a fixed value, larger for the first id than for the
                // second, whatever was set before.
                if(info.stickTime != -1) {
                    info.stickTime = 6666666666666L;
                }

            } else if ("9931bc35e8c14db0aa498ed805fbd0a8".equals(info.name)) {
                if(info.stickTime != -1) {
                    info.stickTime = 3333333333333L;
                }
            }
        }
        return info;
    }

    /**
     * Copies the map's values when subscribed, on the subscribing thread. It emits an empty list
     * when the map has not been created. ConcurrentHashMap iteration tolerates concurrent puts and
     * removes.
     */
    public Observable<ArrayList<ChannelInfo>> getChannelList() {
        return Observable.create(e -> {
            ArrayList<ChannelInfo> channels = new ArrayList<>();
            if (channelMap == null) {
                e.onNext(channels);
                e.onComplete();
            } else {
                for (Map.Entry<String, ChannelInfo> m : channelMap.entrySet()) {
                    channels.add(m.getValue());
                }
                e.onNext(channels);
                e.onComplete();
            }
        });
    }


    public Observable<ArrayList<ChannelInfo>> getSortedChannelListByNickname() {
        return getChannelList().map(p -> {
            // A null or empty list becomes a new empty list, so subscribers always receive a
            // non-null list.
            if (p == null || p.size() == 0) {
                p = new ArrayList<>(0);
            } else {
                Collections.sort(p, new Comparator<ChannelInfo>() {
                    @Override
                    public int compare(ChannelInfo info1, ChannelInfo info2) {
                        // l1 and l2 are both fixed at 0, so control reaches the final branch.
                        // Channels are therefore ordered by a case-insensitive compareToIgnoreCase
                        // of their getPY values, normalised to -1, 0 or 1.
                        long l1 = 0;
                        long l2 = 0;
                        String name1 = info1.getPY();
                        String name2 = info2.getPY();
                        if (l1 > 0 && l2 > 0) {
                            if (l1 > l2) {
                                return 1;
                            } else if (l1 < l2) {
                                return -1;
                            } else {
                                return 0;
                            }
                        } else if (l1 > 0 && l2 <= 0) {
                            return 1;
                        } else if (l1 <= 0 && l2 > 0) {
                            return -1;
                        } else {
                            int ret = name1.compareToIgnoreCase(name2);
                            if (ret > 0) {
                                return 1;
                            } else if (ret < 0) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    }
                });
            }
            return p;
        });
    }


    /**
     * Returns the live map, not a copy, and it is null before init or the first put.
     */
    public ConcurrentHashMap<String, ChannelInfo> getChannelMap() {
        return channelMap;
    }

    public boolean isFollowChannel(String name) {
        boolean ret = false;
        if (channelMap == null) {
            Logger.w(TAG, "empty map");
        } else {
            if (name == null) {
                Logger.w(TAG, "empty channel name");
            } else {
                //a jid is reduced to its local part
                String nameAfterProcess = name;
                // For example, "abc@host" is looked up as "abc", while a name without "@" is
                // looked up unchanged.
                if (name.contains("@")) {
                    String[] parts = name.split("@");
                    nameAfterProcess = parts[0];
                }
                ret = channelMap.containsKey(nameAfterProcess);
            }
        }
        return ret;
    }


    /**
     * Sends an UnfollowChannelIQ and casts the reply back to that type to pull out the
     * OpBaseResult. channelMap is not changed here; in this class removal happens in
     * handleUnFollowPresence and handleSyncChannelInfoResponse.
     */
    public Observable<Akeychat.OpBaseResult> unfollowChannel(String innerId) {
        UnfollowChannelIQ iq = new UnfollowChannelIQ(innerId);
        return ConnectionManager.getInstance().sendIQWithRx(iq).map(p -> {
            return ((UnfollowChannelIQ) p).getmProtoResponse().getResult();
        });
    }

    /**
     * Same pattern as unfollowChannel with a SubscribeChannelIQ. Adding to channelMap happens in
     * handleFollowPresence or the sync handler, not here.
     */
    public Observable<Akeychat.OpBaseResult> followChannel(String innerId) {
        SubscribeChannelIQ iq = new SubscribeChannelIQ(innerId);
        return ConnectionManager.getInstance().sendIQWithRx(iq).map(p -> {
            return ((SubscribeChannelIQ) p).getmProtoResponse().getResult();
        });
    }

    public Observable<ArrayList<ChannelInfo>> searchChannelFromServer(String channelName, Akeychat.ChannelQueryRequestType queryType) {
        // Only an inner-id query for a followed channel is answered locally, as a one-element list
        // with no network call. Every other case goes to the server.
        if (isFollowChannel(channelName) && queryType == Akeychat.ChannelQueryRequestType.ChannelInnerIdType) {
            return Observable.create(e -> {
                ChannelInfo info = getChannelByName(channelName);
                ArrayList<ChannelInfo> channelInfos = new ArrayList<>(1);
                channelInfos.add(info);
                e.onNext(channelInfos);
                e.onComplete();
            });
        } else {
            return queryChannelFromServer(channelName, queryType);
        }
    }

    /**
     * Each returned proto is merged through generateAKChannelByProtoData. That updates followed
     * channels in place in channelMap, while unfollowed ones are cached in tempChannelMap. Nothing
     * is written to the table here.
     */
    public Observable<ArrayList<ChannelInfo>> queryChannelFromServer(String channelName, Akeychat.ChannelQueryRequestType queryType) {
        ChannelQueryIQ iq = new ChannelQueryIQ(channelName, queryType);
        return ConnectionManager.getInstance().sendIQWithRx(iq).map(p -> {
            ChannelQueryIQ resultIq = (ChannelQueryIQ) p;
            List<Akeychat.ChannelInfo> results = resultIq.getmResponse().getChannelsList();
            ArrayList<ChannelInfo> ret = new ArrayList<>();
            for (Akeychat.ChannelInfo protoChannel : results) {
                ChannelInfo tmp = generateAKChannelByProtoData(protoChannel);
                if (!isFollowChannel(tmp.name)) {
                    putChannelIntoTempMap(tmp);
                }
                ret.add(tmp);
            }
            return ret;
        });
    }


    /**
     * Order of steps: merge the proto into the maps, read the local "channel_info" version, save
     * the channel row, then either record the new version or start a full list sync, and finally
     * post a ChannelEvent for the channel's name.
     */
    public void handleFollowPresence(ChannelSubscribePresenceExtension channelSubscribePresenceExtension) {
        if (channelSubscribePresenceExtension == null) {
            Logger.w(TAG, "xmpp presence is null");
            return;
        }
        Akeychat.ChannelSubscribePrecense protoPresence = channelSubscribePresenceExtension.getSubscribedMessage();
        if (protoPresence == null) {
            Logger.w(TAG, "proto presence is null");
            return;
        }
        ChannelInfo info = generateAKChannelByProtoData(protoPresence.getChannelInfo());
        putChannelIntoMap(info);

        ArrayList<String> syncTypes = new ArrayList<>();
        syncTypes.add("channel_info");
        long notifyVersionCode = protoPresence.getSubscriberChannelsVersioncode();

        SparseArray<Long> syncVerCodes = SyncManager.getSingleton().getSyncInfoVersionCode(syncTypes);
        // Only one sync type is requested, so the first key of the returned SparseArray holds its
        // version.
        long localVersionCode = syncVerCodes.get(syncVerCodes.keyAt(0));
        Logger.i(TAG, "local ver code:" + localVersionCode + "," + notifyVersionCode);

        saveChannelIntoDB(info);

        // Versions are expected to step by one. With local 7 and notified 8, only 8 is recorded;
        // with local 7 and notified 10, syncChannelListInfo(10) fetches the changes that were
        // skipped.
        if (localVersionCode + 1 != notifyVersionCode) {
            SyncManager.getSingleton().syncChannelListInfo(notifyVersionCode);
        } else {
            SyncManager.getSingleton().updateSyncInfo("channel_info", notifyVersionCode);
        }

        EventBusUtils.sendEvent(new ChannelEvent(info.name, "asdfasf"));
    }


    /**
     * Removes the channel from channelMap and the table and applies the same one-step version
     * check as handleFollowPresence. It then deletes the chat history and the session stored under
     * the channel's jid and posts a ChannelEvent.
     */
    public void handleUnFollowPresence(UnfollowChannelExtension unfollowChannelExtension) {
        if (unfollowChannelExtension == null) {
            Logger.w(TAG, "xmpp presence is null");
            return;
        }
        Akeychat.ChannelUnSubscribePrecense protoPresence = unfollowChannelExtension.getSubscribedMessage();
        if (protoPresence == null) {
            Logger.w(TAG, "proto presence is null");
            return;
        }
        String delChannelName = protoPresence.getChannelInnerId();
        removeChannelFromMap(delChannelName);

        ArrayList<String> syncTypes = new ArrayList<>();
        syncTypes.add("channel_info");
        long notifyVersionCode = protoPresence.getSubscriberChannelsVersioncode();

        SparseArray<Long> syncVerCodes = SyncManager.getSingleton().getSyncInfoVersionCode(syncTypes);
        long localVersionCode = syncVerCodes.get(syncVerCodes.keyAt(0));
        Logger.w(TAG, "local channel ver code:" + localVersionCode + "," + notifyVersionCode);

        deleteAChannelFormDB(delChannelName);
        removeChannelFromMap(delChannelName);

        if (localVersionCode + 1 != notifyVersionCode) {
            SyncManager.getSingleton().syncChannelListInfo(notifyVersionCode);
        } else {
            SyncManager.getSingleton().updateSyncInfo("channel_info", notifyVersionCode);
        }

        // History and sessions are stored under the channel jid, not the bare inner id, so the
        // name is converted first.
        String delChannelJid = AKeyChatUtils.getChannelJid(delChannelName);
        MessageManager.getInstance().delChatHisByName(delChannelJid);
        SessionManager.getInstance().deleteLocalSession(delChannelJid);
        EventBusUtils.sendEvent(new ChannelEvent(delChannelName, "vadfasf"));
    }


    /**
     * Splits added channels by whether they are already followed. New ones go into channelMap at
     * once; existing ones were already updated in place by generateAKChannelByProtoData. Deleted
     * names leave the map synchronously. The table writes are queued on the io scheduler, so they
     * can finish after the sync version has been recorded. The method always returns 0.
     */
    public int handleSyncChannelInfoResponse(Akeychat.ChannelsSyncResponse p) {
        if (p.getAddChannelsCount() > 0) {
            List<Akeychat.ChannelInfo> addLists = p.getAddChannelsList();
            ArrayList<ChannelInfo> addLocal = new ArrayList<>();
            ArrayList<ChannelInfo> updateLocal = new ArrayList<>();
            for (Akeychat.ChannelInfo protoChannel : addLists) {
                ChannelInfo channelInfo = generateAKChannelByProtoData(protoChannel);
                if (isFollowChannel(protoChannel.getInnerId())) {
                    updateLocal.add(channelInfo);
                    Logger.w(TAG, "exist in local:" + protoChannel.getName() + "," + protoChannel.getInnerId());
                } else {
                    addLocal.add(channelInfo);
                    putChannelIntoMap(channelInfo);
                }
            }
            if (addLocal.size() > 0) {//不存在的新增
                // A zero-delay timer on Schedulers.io() moves the table write off the calling
                // thread. The list is captured by the lambda, so it must not be changed
                // afterwards.
                Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(tick -> {
                    batchSaveChannel(addLocal);
                });
            }
            if (updateLocal.size() > 0) {//存在的更新
                Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(tick -> {
                    updateChannelsByInnerId(updateLocal);
                });
            }
        }
        if (p.getDeleteChannelsCount() > 0) {
            List<String> deleteLists = p.getDeleteChannelsList();
            for (String name : deleteLists) {
                removeChannelFromMap(name);
            }
            Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(tick -> {
                batchDeleteChannel(deleteLists);
            });

        }
        // The version from the response is recorded even when the response has no adds or deletes.
        SyncManager.getSingleton().updateSyncInfo("channel_info", p.getVersioncode());
        return 0;
    }

    /**
     * Converts all channels first and then makes one list insert. Any exception is printed and
     * swallowed, so callers are never told of a failure. A null list only logs.
     */
    public void batchSaveChannel(ArrayList<ChannelInfo> infos) {
        if (infos == null) {
            Logger.w(TAG, "channel list is null");
        } else {
            Logger.i(TAG, "save channel count: " + infos.size());
            ArrayList<ContentValues> contentValues = new ArrayList<>();
            for (ChannelInfo channel : infos) {
                contentValues.add(toContentValues(channel));
            }
            try {
                insert(contentValues);
                Logger.i(TAG, "batch save success");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The row id returned by insert is discarded.
     */
    public void saveChannelIntoDB(ChannelInfo info) {
        insert(toContentValues(info));
    }

    /**
     * Builds two parallel lists: the i-th ContentValues is applied to the row matched by the i-th
     * inner_id argument, so both lists must be filled in the same order.
     */
    private void updateChannelsByInnerId(ArrayList<ChannelInfo> infos) {
        ArrayList<String[]> whereArgs=new ArrayList<>();
        ArrayList<ContentValues> contentValues = new ArrayList<>();
        for (ChannelInfo channel : infos) {
            contentValues.add(toContentValues(channel));
            whereArgs.add(new String[]{channel.name});
        }
        batchUpdate(contentValues,"inner_id=?",whereArgs);
    }

    /**
     * stick_time is not written here, so inserts and updates built from this leave it alone. Only
     * updateStickTime sets that column.
     */
    private ContentValues toContentValues(ChannelInfo channel) {
        ContentValues v = new ContentValues();
        v.put("version_code", channel.versionCode);
        v.put("inner_id", channel.name);
        v.put("nick", channel.nick);
        v.put("channel_id", channel.channelId);
        v.put("avatar_key", channel.avatarKey);
        v.put("description", channel.description);
        v.put("org", channel.org);
        v.put("org_des", channel.orgDescription);
        v.put("manager", channel.manager);
        v.put("create_time", channel.createTime);
        v.put("update_time", channel.updateTime);
        return v;
    }

    /**
     * Reads the dbHelper field, not getDbHelper, so before init the insert is skipped with a
     * warning.
     */
    public void insert(List<ContentValues> vlist) {
        if (dbHelper != null) {
            dbHelper.insert("channels", vlist);
        } else {
            Logger.w(TAG, "db helper is null,insert failed");
        }
    }


    public void batchUpdate(List<ContentValues> vlist,String where,ArrayList<String[]> args) {
        if (dbHelper != null) {
            dbHelper.update("channels", vlist, where, args);
        } else {
            Logger.w(TAG, "db helper is null,batch update failed");
        }
    }

    /**
     * Updates the single row whose inner_id equals channel.name. stick_time is not part of the
     * values.
     */
    public void update(ChannelInfo channel) {
        if (dbHelper != null) {
            ContentValues v = toContentValues(channel);
            dbHelper.update("channels", v, "inner_id=?", new String[]{
                    channel.name
            });
        } else {
            Logger.w(TAG, "db helper is null,batch update failed");
        }
    }

    /**
     * Returns -1 when there is no helper, otherwise whatever the helper's insert returns.
     */
    public long insert(ContentValues v) {
        long ret = -1;
        if (dbHelper != null) {
           ret = dbHelper.insert("channels", v);
        } else {
            Logger.w(TAG, "db helper is null,insert failed");
        }
        return ret;
    }



    /**
     * Every name in idList is applied to the inner_id=? condition through deleteByConditions. A
     * null list logs and deletes nothing.
     */
    public void batchDeleteChannel(List<String> idList) {
        if (dbHelper != null) {
            if (idList == null) {
                Logger.w(TAG, "want to delete channels but names is null so delete for nothing");
            } else {
                Logger.w(TAG, "will delete channels names:" + idList.toString());
                dbHelper.deleteByConditions("channels", "inner_id=?", idList);
            }
        } else {
            Logger.w(TAG, "db helper is null,batch delete failed");
        }
    }

    public void deleteAChannelFormDB(String name) {
        if (dbHelper != null) {
            if (name == null) {
                Logger.w(TAG, "want to delete channel but name is null so delete for nothing");
            } else {
                Logger.w(TAG, "will delete channels names:" + name);
                dbHelper.deleteByCondition("channels", "inner_id=?", new String[]{
                        name
                });
            }
        } else {
            Logger.w(TAG, "db helper is null,batch delete failed");
        }
    }


    /**
     * Uses getDbHelper, so queries still work if init has not yet set the field.
     */
    public <T> List<T> queryForList(DataBaseHelper.RowMapper<T> rm,
                                    String sql, String[] selectionArgs) {
        return getDbHelper().queryForList(rm, sql, selectionArgs);
    }

    /**
     * Columns are read by name, so their order in the table does not matter. Stick time is handled
     * apart from the other columns because two inner ids get a fixed value on load.
     */
    private ChannelInfo cursorToChannel(Cursor cursor) {
        String inner_id = cursor
                .getString(cursor.getColumnIndex("inner_id"));
        ChannelInfo info = new ChannelInfo(inner_id);
        info.versionCode = cursor.getLong(cursor.getColumnIndex("version_code"));
        info.nick = cursor.getString(cursor.getColumnIndex("nick"));
        info.channelId = cursor.getString(cursor.getColumnIndex("channel_id"));
        info.avatarKey = cursor.getString(cursor.getColumnIndex("avatar_key"));
        info.description = cursor.getString(cursor.getColumnIndex("description"));
        info.org = cursor.getString(cursor.getColumnIndex("org"));
        info.orgDescription = cursor.getString(cursor.getColumnIndex("org_des"));
        info.manager = cursor.getString(cursor.getColumnIndex("manager"));
        info.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
        info.updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));

        //处理下固定显示前2
        long stickTime = cursor.getLong(cursor.getColumnIndex("stick_time"));
        // A stored -1 stays -1 for the two matched ids, and any other stored value becomes their
        // fixed value. For example, a stored 0 loads as 6666666666666 for the first id. All other
        // channels copy the stored stick_time unchanged.
        if ("114c566ee8014cddbe76d6cf55a95644".equals(info.name)) {
            if(stickTime != -1) {
                info.stickTime = 6666666666666L;
            } else {
                info.stickTime = -1;
            }
        } else if ("9931bc35e8c14db0aa498ed805fbd0a8".equals(info.name)) {
            if(stickTime != -1) {
                info.stickTime = 3333333333333L;
            } else {
                info.stickTime = -1;
            }
        } else {
            info.stickTime = stickTime;
        }
        return info;
    }


    /**
     * Null until an all-articles query succeeds.
     */
    public ArticleListResult getCacheData() {
        return cacheData;
    }

    /**
     * innerId为空的时候就查询全部文章，不为空的时候就查询对应公众号的
     */
    public Observable<ArticleListResult> queryArticleList(String innerId, long start, long count) {
        IQ iq;
        // The IQ type is chosen by the same TextUtils.isEmpty test that the response mapping
        // repeats below, so the casts there match the request.
        if (TextUtils.isEmpty(innerId)) {
            iq = new TopArticleQueryIQ(start, count);
        } else {
            iq = new ChannelArticleHistoryIQ(innerId,start,count);
        }
        return ConnectionManager.getInstance().sendIQWithRx(iq).map(p -> {
            List<Akeychat.Article> articles;
            long count_;
            if (TextUtils.isEmpty(innerId)) {
                TopArticleQueryIQ topIq = (TopArticleQueryIQ) p;
                Akeychat.TopArticleQueryResponse response = topIq.getmResponse();
                // A non-zero return code throws a RuntimeException carrying the server's
                // description, which Rx delivers to the subscriber as onError. In that case no
                // result is built and cacheData is left unchanged.
                if (response.getResult().getReturnCode() == 0) {
                    articles = response.getArticlesList();
                    count_ = response.getTotalCount();
                } else {
                    throw new RuntimeException(response.getResult().getDescription());
                }
            } else {
                ChannelArticleHistoryIQ historyIq = (ChannelArticleHistoryIQ) p;
                Akeychat.ChannelArticleHistoryQueryResponse response = historyIq.getmResponse();
                if (response.getResult().getReturnCode() == 0) {
                    articles = response.getArticlesList();
                    count_ = response.getTotalCount();
                } else {
                    throw new RuntimeException(response.getResult().getDescription());
                }
            }

            // Preallocated to the page size. Each proto article is converted in server order.
            ArrayList<IMMessage.ArticleMsgInfo> result = new ArrayList<IMMessage.ArticleMsgInfo>(articles.size());
            for (Akeychat.Article article : articles) {
                result.add(toArticleMsgInfo(article));
            }

            ArticleListResult data = new ArticleListResult();
            data.totalCount = count_;
            data.articles = result;

            // Only the all-articles result is cached, and it replaces any earlier cached page.
            if (TextUtils.isEmpty(innerId)) {
                cacheData = data;
            }
            return data;
        });
    }

    /**
     * totalCount is the server-reported total, separate from the number of articles in this page,
     * which is bounded by the requested start and count.
     */
    public static class ArticleListResult {
        public long totalCount;
        public ArrayList<IMMessage.ArticleMsgInfo> articles;
    }

    /**
     * Copies seven fields from the proto into a new ArticleListResult entry.
     */
    private IMMessage.ArticleMsgInfo toArticleMsgInfo(Akeychat.Article article) {
        IMMessage.ArticleMsgInfo info = new IMMessage.ArticleMsgInfo();
        info.articleId = article.getArticleId();
        info.channelInnerId = article.getChannelInnerId();
        info.title = article.getTitle();
        info.digest = article.getDigest();
        info.titleImgKey = article.getTitleImgKey();
        info.updateTime = article.getUpdateTime();
        info.channelName = article.getChannelName();
        return info;
    }


    /**
     * Returns -1 when the channel is not in channelMap. Otherwise it updates the in-memory
     * stickTime, posts a ChannelStickEvent, and then returns the result of the table update, so
     * listeners may see the change before it is stored.
     */
    public int stickChannel(String innerId, long stickTime) {
        ChannelInfo channelInfo = getChannelByName(innerId);
        if (channelInfo == null) {
            Logger.w(TAG, "the channel is not followed:" + innerId);
            return -1;
        } else {
            // For the two fixed ids a request of 0 is stored as -1. That is the one value the load
            // and merge code keep as is, so on reload the channel stays at -1 instead of taking
            // its fixed value. Any other value reloads as the fixed value.
            if (("114c566ee8014cddbe76d6cf55a95644".equals(innerId) ||
                    "9931bc35e8c14db0aa498ed805fbd0a8".equals(innerId)) &&
                    stickTime == 0) {
                stickTime = -1;
            }
            channelInfo.stickTime = stickTime;
            EventBusUtils.sendEvent(new ChannelStickEvent("stick-channel-event"));
            int ret = updateStickTime(innerId, stickTime);
            Logger.i(TAG, "check update channel stick time ret:" + ret + ",time:" + stickTime + ",name:" + innerId);
            return ret;
        }
    }
    /**
     * Runs stickChannel on the subscribing thread and emits its return code once.
     */
    public Observable<Integer> stickChannelWithRx(String innerId, long stickTime) {
        return Observable.create(e -> {
            e.onNext(stickChannel( innerId, stickTime));
            e.onComplete();
        });
    }

    /**
     * Writes only the stick_time column for the row whose inner_id matches. It fetches the helper
     * lazily, unlike the other write helpers.
     */
    private int updateStickTime(String channelName, long st) {
        ContentValues v = new ContentValues();
        v.put("stick_time", st);
        return getDbHelper().update("channels", v, "inner_id=?", new String[]{
                channelName
        });
    }

}
