/*
 * Keeps the account's group chats in an in-memory map keyed by simple name (the room JID before
 * the first '@'), mirrors them in the "groups" table through a static DataBaseHelper, and keeps
 * both in step with the server through IQs on the Smack connection. Most server calls open a
 * StanzaCollector on the request's stanza id, send, wait up to Smack's default reply timeout and
 * cancel the collector. They then compare returned group and list version codes with local ones to
 * patch locally or run a full list sync. Background writes run on a ConfigHolder worker, vote and
 * review calls are deferred RxJava Observables, and outcomes go out as EventBus events or
 * broadcasts.
 */
package app.im.sdk.manager;

import ak.db.DataBaseHelper;
import ak.event.ChannelStickEvent;
import ak.event.ContactsRefreshEvent;
import ak.event.GroupMembersChangedEvent;
import ak.event.GroupsChangedEvent;
import ak.event.JoinGroupResultEvent;
import ak.event.JoinRequestActionEvent;
import ak.event.JoinRequestReplyEvent;
import ak.event.MemberAliasEvent;
import ak.event.MessageEvent;
import ak.event.SpecialAttentionCancelEvent;
import ak.event.SpecialAttentionEvent;
import ak.event.ToastEvents;
import ak.event.TransferGroupOwnerEvent;
import ak.event.TransferResultEvent;
import app.im.AppContext;
import app.im.Constants;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupRequestInfo;
import app.im.module.GroupUser;
import app.im.module.IQException;
import app.im.module.MemberAliasInfo;
import app.im.module.Notice;
import app.im.module.PublicGroupQueryResult;
import app.im.module.User;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.StringUtils;
import ak.messaging.ConfigHolder;
import ak.messaging.Executable;
import ak.messaging.GroupSaveHandler;
import ak.messaging.RejoinAllGroupHandler;
import app.smack.CreateGroupFilter;
import app.smack.CreateGroupIq;
import app.smack.DestroyGroupIq;
import app.smack.ErrorTextParser;
import app.smack.GroupInfoUpdateIq;
import app.smack.GroupsInfoQueryIq;
import app.smack.InviteMemberIq;
import app.smack.JoinAllMucroomIq;
import app.smack.JoinRequestListIq;
import app.smack.KickMemberIq;
import app.smack.MucReviewCloseIq;
import app.smack.MucReviewCreateIq;
import app.smack.MucReviewDeleteIq;
import app.smack.MucReviewIq;
import app.smack.MucReviewInfoQueryIq;
import app.smack.MucReviewListIq;
import app.smack.MucRoomNicknameIQ;
import app.smack.MucRoomOwnerChangeIQ;
import app.smack.MucRoomReplyIQ;
import app.smack.MucRoomSubscribeIQ;
import app.smack.MucVoteCloseIq;
import app.smack.MucVoteCreateIq;
import app.smack.MucVoteDeleteIq;
import app.smack.MucVoteIq;
import app.smack.MucVoteInfoQueryIq;
import app.smack.MucVoteListIq;
import app.smack.MucVoteOptionResultIQ;
import app.smack.MucroomKeyBundleQueryIq;
import app.smack.PublicMucQueryIQ;
import app.smack.QuitGroupIq;
import app.smack.SyncInfoRequest;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.asim.protobuf.Akeychat.AllSyncResponse;
import com.asim.protobuf.Akeychat.AttachmentInfo;
import com.asim.protobuf.Akeychat.E2EKeysPrivateBundle;
import com.asim.protobuf.Akeychat.MucMemberInfo;
import com.asim.protobuf.Akeychat.MucMemberUpdateInfo;
import com.asim.protobuf.Akeychat.MucReviewCloseResponse;
import com.asim.protobuf.Akeychat.MucReviewCreateResponse;
import com.asim.protobuf.Akeychat.MucReviewDeleteResponse;
import com.asim.protobuf.Akeychat.MucReviewInfo;
import com.asim.protobuf.Akeychat.MucReviewInfoListResponse;
import com.asim.protobuf.Akeychat.MucReviewInfoQueryResponse;
import com.asim.protobuf.Akeychat.MucReviewResponse;
import com.asim.protobuf.Akeychat.MucRoomInfo;
import com.asim.protobuf.Akeychat.MucRoomSyncResponse;
import com.asim.protobuf.Akeychat.MucRoomUpdateInfo;
import com.asim.protobuf.Akeychat.MucVoteCloseResponse;
import com.asim.protobuf.Akeychat.MucVoteCreateResponse;
import com.asim.protobuf.Akeychat.MucVoteDeleteResponse;
import com.asim.protobuf.Akeychat.MucVoteInfo;
import com.asim.protobuf.Akeychat.MucVoteInfoListResponse;
import com.asim.protobuf.Akeychat.MucVoteInfoQueryResponse;
import com.asim.protobuf.Akeychat.MucVoteOptionResultResponse;
import com.asim.protobuf.Akeychat.MucVoteResponse;
import com.asim.protobuf.Akeychat.MucroomBasicSearchInfo;
import com.asim.protobuf.Akeychat.MucroomE2EKeyBundleQueryResponse;
import com.asim.protobuf.Akeychat.StrangerInfo;
import com.asim.protobuf.Akeychat.UserPrivateWithBoolean;
import com.asim.protobuf.Akeychat.UserPrivateWithString;
import com.google.protobuf.InvalidProtocolBufferException;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 *         管理所有与群有关的数据.
 */
public class GroupManager
{
    /**
     * Queue that runs Executable tasks away from the caller. addGroupManagerWork needs it
     * non-null, so nothing may be queued between destroy() and the next startWork.
     */
    private ConfigHolder groupWorker = null;
    /**
     * Groups this account belongs to, keyed by simple name. The map becomes null after destroy(),
     * which most readers below check for, until initGroupLocal makes it again.
     */
    private ConcurrentMap<String, Group> groups = null;
    /**
     * Rooms found by server search that the account may not belong to. They are keyed by the
     * simple name's hashCode() rather than the name, so two names with the same hash share one
     * slot. queryStrangeGroupFromServer fills it, and the join-request paths read it back.
     */
    private SparseArray<Group> tempGroups = null;
    /**
     * Holders a caller can park a list in through the setTmepList and getTmepList methods; nothing
     * else in this class reads or writes either of them.
     */
    private ArrayList<Object> tempList1;
    private ArrayList<Object> tempList2;
    /**
     * Vote details cached by vote id. It stays null until the first generateVoteData call, so
     * every reader below checks for null first.
     */
    private ConcurrentHashMap<Long, Akeychat.MucVoteInfo> mucVoteInfos;
    /**
     * Review details cached by review id. generateReview creates it lazily in the same way.
     */
    private ConcurrentHashMap<Long, Akeychat.MucReviewInfo> mucReviewInfos;
    
    /**
     * Static, so every use of the manager shares one helper. initDbHelper sets it, destroy()
     * closes and clears it, and each database wrapper below only logs when it is null.
     */
    private static DataBaseHelper dbHelper = null;
    
    /**
     * Replaces the whole search cache, so entries added earlier through addOneIntoTempGroup are
     * dropped. Passing null makes the next getmTempGroups start a fresh cache.
     */
    public void setmTempGroups(SparseArray<Group> tempGroups)
    {
        this.tempGroups = tempGroups;
    }
    
    /**
     * Creates the cache on first use with room for 16 entries. getOneGroupFromTempGroup and
     * isGroupInTempCache read the field directly, so they see null until this getter or the setter
     * has run.
     */
    public SparseArray<Group> getmTempGroups()
    {
        if(tempGroups == null)
        {
            tempGroups = new SparseArray<Group>(16);
        }
        return tempGroups;
    }
    
    /**
     * Starting work in the constructor means the singleton is registered with EventBus and has a
     * worker and an empty map as soon as getInstance first runs.
     */
    public GroupManager()
    {
        startWork();
    }

    /** Starts the worker, registers for events and makes the map: built once, again after destroy(). */
    private void startWork()
    {
        // A fresh worker each time. destroy() stops and clears the previous one, and
        // initGroupLocal calls back here only when the field is null.
        groupWorker = new ConfigHolder();
        // Registration lets the onEventAsync handlers below receive their events; destroy() undoes
        // it and initGroupLocal does it again.
        EventBus.getDefault().register(this);
        groupWorker.initilize("GroupManager work");
        // Kept when already present, so calling startWork again does not drop groups already
        // loaded.
        if (groups == null)
        {
            groups = new ConcurrentHashMap<String, Group>(128);
        }
    }

    /**
     * Holder-class idiom. The JVM initialises this nested class, and so builds the one instance,
     * only on the first getInstance call, and class initialisation runs once even when several
     * threads call at the same time.
     */
    private static class SingletonHolder
    {
        static final GroupManager instance = new GroupManager();
    }

    public static GroupManager getInstance()
    {
        return SingletonHolder.instance;
    }

    /**
     * The live map, not a copy. Callers see later changes, and they get null after destroy().
     */
    public ConcurrentMap<String, Group> getGroups()
    {
        return groups;
    }

    /**
     * 同步群列表(无论怎样都远程同步一次).
     */
    public int startSyncGroupList()
    {
        // The stored groups_list version goes into the request under key 5, and the room sync
        // section of the reply is applied through syncGroupsListInfo(MucRoomSyncResponse). Returns
        // 0 once any sync body arrives, whatever the apply step reports. Returns -1 when the
        // request or its body is missing.
        int ret = -1;
        SparseArray<Long> moduleVersionCodeMap = new SparseArray<Long>();
        long groupVersionCode = UserManager.getInstance().getSyncInfoVersionCode("groups_list");
        // A version of zero or below is sent as 0, so an unset -1 becomes 0; positive versions
        // pass through unchanged.
        moduleVersionCodeMap.put(5, (groupVersionCode > 0) ? groupVersionCode : 0);

        SyncInfoRequest syncInfoRequest = SyncManager.getSingleton().getSyncInfoResponse(moduleVersionCodeMap);
        if (syncInfoRequest != null)
        {
            AllSyncResponse syncResponse = syncInfoRequest.getmAllSyncResponse();
            if (syncResponse != null)
            {
                syncGroupsListInfo(syncResponse.getMucRoomSyncResponse());
                ret = 0;
            }
            else
            {
                Logger.w("GroupManager", "response is null sync failed");
            }
        }
        else
        {
            Logger.w("GroupManager", "group sync is null sync failed");
        }
        return ret;
    }

    /**
     * Hands the task to the worker made in startWork and returns at once; the task runs later
     * through the worker.
     */
    public void addGroupManagerWork(Executable ser)
    {
        groupWorker.addHandler(ser);
    }

    public void initGroupLocal()
    {
        // A null result (no DB helper) loads nothing. Each loaded group goes into the map by
        // simple name; what destroy() dropped (worker, registration, map) is made again first.
        if (groupWorker == null)
        {
            startWork();
        }
        long start = System.currentTimeMillis();
        // This local list shadows the groups field. addGroupToRam writes each loaded row into the
        // field's map, replacing any same-named entry already there.
        List<Group> groups = queryGroupsFromDb();
        if (groups != null)
        {
            long middle = System.currentTimeMillis();
            Logger.i("GroupManager", "load groups from db,consume time:" + (middle - start));
            for (Group group : groups)
            {
                addGroupToRam(group);
            }
            long end = System.currentTimeMillis();
            Logger.i("GroupManager", "add groups into ram,consume time:" + (end - middle));
        }
    }

    /**
     * 添加群成员到字典.
     */
    public void refreshSortLettersAmongGroups()
    {
        // Queues a task on the worker that calls refreshPY on every member of every group in
        // memory. A full list sync queues this after applying its changes.
        addGroupManagerWork(new Executable()
        {
            
            @Override
            public void execute()
            {
                ConcurrentMap<String, Group> map = groups;
                Iterator<String> it = map.keySet().iterator();
                while (it.hasNext())
                {
                    Group group = map.get(it.next());
                    ConcurrentHashMap<String, GroupUser> memberMap = group.getMemberMap();
                    Iterator<String> itMem = memberMap.keySet().iterator();
                    while (itMem.hasNext())
                    {
                        GroupUser groupUser = memberMap.get(itMem.next());
                        // A member can be removed by another thread between reading its key and
                        // the get, so the entry may be null here.
                        if (groupUser != null)
                        {
                            groupUser.refreshPY();
                        }
                    }
                }
            }
        });
    }

    /**
     * Must run before initGroupLocal; until then queryGroupsFromDb returns null and nothing loads.
     */
    public void initDbHelper(DataBaseHelper dbHelper)
    {
        GroupManager.dbHelper = dbHelper;
    }

    /**
     * Reads every row of the groups table and turns each one into a Group through cursorToGroup.
     * Returns null when no helper is set.
     */
    private List<Group> queryGroupsFromDb()
    {
        return queryForList(new DataBaseHelper.RowMapper<Group>()
        {
            @Override
            public Group mapRow(Cursor cursor, int index)
            {
                return cursorToGroup(cursor);
            }
        }, "select * from groups ", null);
    }

    /**
     * Rebuilds one Group from the current cursor row. Most flag columns hold the text "true" or
     * "false" written by groupToContentValues and are read with Boolean.parseBoolean, so null or
     * any other text becomes false. An attention list that fastjson can't parse is left null
     * rather than failing the row. The simple name is everything before the first '@' of the
     * stored group name; a name without '@' is kept whole.
     */
    private Group cursorToGroup(Cursor cursor)
    {
        Group group = new Group(cursor.getString(cursor.getColumnIndex("group_name")));
        group.setSimpleName(group.getName().split("@")[0]);
        group.setNickName(cursor.getString(cursor.getColumnIndex("group_nickname")));
        group.setOwner(cursor.getString(cursor.getColumnIndex("group_owner")));
        group.setSecurity(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("group_security"))));
        group.setNews(cursor.getString(cursor.getColumnIndex("group_news")));
        group.setAvatarUrl(cursor.getString(cursor.getColumnIndex("group_avatarurl")));
        group.setOnlyAudio(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("group_only_audio"))));
        group.setOnlyOwnerVoice(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("group_only_owner_voice"))));
        group.setAkeyId(cursor.getString(cursor.getColumnIndex("akey_id")));
        group.setAllowSearchByAkeyId(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("allow_search_by_akey_id"))));
        // Members and, just below, managers are parsed by loadGroupMembers into separate maps of
        // new GroupUser objects. A manager's entry is therefore a different object from the same
        // person's member entry, and users UserManager can't resolve are left out of both.
        group.setMemberList(loadGroupMembers(cursor.getString(cursor.getColumnIndex("members_info")),group.getSimpleName()));
        
        //manager
        group.setmGroupManagerMap(loadGroupMembers(cursor.getString(cursor.getColumnIndex("manager_info")),group.getSimpleName()));
        
        //special attention list
        group.setmAttentionList(loadSpecialAttentionList(cursor.getString(cursor.getColumnIndex("attention_list"))));

        //pushstatus
        group.setPushStatus(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("push_status"))));
        
        //version code
        group.setmVersionCode(cursor.getLong(cursor.getColumnIndex("ver_code")));
        
        //stick
        group.setStick(cursor.getLong(cursor.getColumnIndex("stick")));
        
        //screenShot Punish
        group.setScreenShotPunish(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("screen_punish"))));
        
        //public group
        group.setPubilcGroup(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("public_group"))));
        
        // forbidden black board
        group.setForbiddenBlackBoard(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("black_board"))));
        
        // allow join direct
        String ajd = cursor.getString(cursor.getColumnIndex("join_direct"));
        // join_direct and allow_r_destroy are put by groupToContentValues as Boolean values, which
        // Android's SQLite stores as 1 or 0, so the text read back is "1". "true" is accepted as
        // well. Anything else, null included, means false.
        boolean value = false;
        if("1".equals(ajd) || "true".equals(ajd))
        {
            value = true;
        }
        else
        {
            value = false;
        }
        
        group.setAllowJoinDirect(value);
        
        //allow remote destroy
        String ard = cursor.getString(cursor.getColumnIndex("allow_r_destroy"));
        group.setAllowRemoteDestroy(("1".equals(ard) || "true".equals(ard)));

        // group key bundle
        byte[] data = cursor.getBlob(cursor.getColumnIndex("keys"));
        // A missing blob only logs and leaves no key bundle. A blob that fails to parse is printed
        // and skipped in the same way, so the row still loads.
        try
        {
            if(data != null)
            {
                E2EKeysPrivateBundle keyBundle = E2EKeysPrivateBundle.parseFrom(data);
                group.setmKeyBundle(keyBundle);
            }
            else
            {
                Logger.w("GroupManager", "group key bundle is null:" + group.getNickName());
            }
        }
        catch (InvalidProtocolBufferException e)
        {
            e.printStackTrace();
        }

        return group;
    }

    /**
     * 删除本地 群.
     */
    public void delGroupBySimplenameLocal(String simplename)
    {
        // Removes the matching row from the database only; the in-memory map is untouched, so
        // callers that want the group gone everywhere also call deleteGroupInRamByGroupName. The
        // log shows the count of deleted rows, which is 0 when nothing matched.
        if (dbHelper == null)
        {
            Logger.d("GroupManager", "mDBHelper id null");
        }
        else
        {
            int ret = deleteByField("groups", "group_simplename", simplename);
            Logger.i("GroupManager", "delete group by simplelocal name:" + simplename + ",result:" + ret);
        }
    }
    
    /**
     * 删除群
     * 
     * @param groupNameIds 群id
     */
    public void delGroupsInDB(ArrayList<String> groupNameIds)
    {
        // Deletes by full group name (the group_name column), not simple name, in one call for the
        // whole list. Memory is not touched.
        if (dbHelper == null)
        {
            Logger.d("GroupManager", "mDBHelper id null");
        }
        else
        {
            deleteByField("groups", "group_name", groupNameIds);
        }
    }

    private void saveGroupAsync(final Group group)
    {
        // The save itself is done by GroupSaveHandler when the worker reaches it, so the row
        // appears some time after this returns.
        addGroupManagerWork(new GroupSaveHandler(group));
    }

    /**
     * Accepts either a full name or a simple name. The text before '@' is looked up in memory
     * only, so a group present only in the database reports false.
     */
    public boolean groupExists(String simplename)
    {
        boolean exits = false;

        String gSimpleName = simplename.split("@")[0];
        exits = this.groupExistsInGroupmanagerBySimplename(gSimpleName);

        return exits;
    }

    /**
     * 群是否存在
     * 
     * @param groupSimpleName
     * @return
     */
    public boolean groupExistsInGroupmanagerBySimplename(String groupSimpleName)
    {
        // After destroy() the map is null and every lookup reports the group as absent.
        if (groups == null)
        {
            return false;
        }

        return groups.containsKey(groupSimpleName);
    }

    /**
     * 根据 群id 获取群信息
     * 
     * @param simplename 群id
     * @return
     */
    public Group getGroupbySimplename(String simplename)
    {

        // The key must be the simple name; a full room name finds nothing, because the map is
        // keyed by the part before '@'. A null map is logged at error level and gives null.
        if (groups == null)
        {
            Logger.e("GroupManager", "groups is null,this is innormal.");
            return null;
        }
        Group group = groups.get(simplename);

        return group;
    }

    /**
     * Builds a new list on each call, in the map's iteration order. It skips any key whose value
     * vanished between the key scan and the get.
     */
    public ArrayList<Group> getAllGroup()
    {
        ArrayList<Group> al = new ArrayList<Group>();
        Group group;
        if (groups == null)
        {
            Logger.d("GroupManager", "groups is null.");
        }
        else
        {
            for (String key : groups.keySet())
            {
                group = groups.get(key);
                if (group != null)
                {
                    al.add(group);
                }
            }
        }

        return al;
    }

    /**
     * 解散群
     * 
     * @param groupName
     * @return
     */
    public boolean destroyOneGroup(String groupName)
    {
        // Asks the server to dissolve the room and returns true only when local state was cleared
        // as well. On a DestroyGroupIq reply that reports success, it clears notifications,
        // removes the group from memory and database, broadcasts refreshes and stores the reply's
        // list version. If the reply is instead a plain IQ whose error text contains "is not
        // exists", the room is treated as already gone: the same cleanup runs, followed by a full
        // list sync, because that reply carries no version.
        final String simpleName = groupName.split("@")[0];
        DestroyGroupIq destroyIq = new DestroyGroupIq(simpleName);
        boolean res = false;
        final XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        // The collector is opened before sending so a fast reply is not missed. It must be
        // cancelled on every path, which is why the send failure below cancels it itself and the
        // wait relies on finally.
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(destroyIq.getStanzaId()));

        Stanza result = null;
        DestroyGroupIq resp = null;
        try
        {
            connection.sendStanza(destroyIq);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when quit group .");
            res = false;

            collector.cancel();
            return res;
        }

        try
        {
            // Smack's nextResult returns null when nothing arrives within the timeout; that case
            // ends in the no-response branch below rather than in the catch.
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            // When the server answers with a plain error IQ instead of a DestroyGroupIq, this cast
            // throws ClassCastException and the catch inspects that reply.
            resp = (DestroyGroupIq) result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when parse quit group  result");
            res = false;
            
            // When nextResult itself threw, result is still null and only the plain failure is
            // returned.
            if (result != null && result.getError().getErrorGenerator().contains("is not exists"))
            {
                NoticeManager.getInstance().clearIMMessageNotify(groupName);
                getInstance().deleteGroupInRamByGroupName(groupName);
                AppContext.sendRefreshGroupInfoBrocast(null);
                AppContext.sendRefreshMsgBroadcast();
                AppContext.sendRefreshGroupListBrocast();
                getInstance().delGroupBySimplenameLocal(getInstance().getSimpleNameByGroupname(groupName));
                syncGroupsListInfo();
                res = true;
            }

            return res;
        }
        finally
        {
            collector.cancel();
        }

        // check return vaule
        if (resp == null)
        {
            Logger.w("GroupManager", "encounter excp (no resp) when send quit group  message");
            res = false;
        }
        else if (resp.getError() != null)
        {
            Logger.w("GroupManager", "encounter excp (err code) when send quit group ." + resp.getError().toString());
            res = false;
        }
        else
        {
            if (resp.isDestroyGroupSuccess() == false)
            {
                res = false;
            }
            else
            {
                if (groups != null)
                {
                    long remoteListVerCode = resp.getmListVersionCode();
                    
                    // If the group is no longer in memory, for instance because a sync removed it
                    // first, false comes back even though the server accepted the destroy.
                    if(getInstance().groupExistsInGroupmanagerBySimplename(getInstance().getSimpleNameByGroupname(groupName)) == false)
                    {
                        return false;
                    }
                   
                    try
                    {
                        NoticeManager.getInstance().clearIMMessageNotify(groupName);
                        getInstance().deleteGroupInRamByGroupName(groupName);
                        AppContext.sendRefreshGroupInfoBrocast(null);
                        AppContext.sendRefreshMsgBroadcast();
                        AppContext.sendRefreshGroupListBrocast();
                        getInstance().delGroupBySimplenameLocal(getInstance().getSimpleNameByGroupname(groupName));
                        // Storing the reply's list version after the local removal lets the next
                        // version comparison start from a value that already includes this change.
                        getInstance().updateGroupsListSyncInfo(remoteListVerCode);
                        res = true;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        return res;
    }

    /**
     * 删除群组
     * 
     * @param groupIds
     */
    public void deleteGroups(ArrayList<String> groupIds)
    {
        // Takes full group names. For each one it deletes the session's messages, clears its
        // notifications and notices and drops it from memory; then all the rows go in one database
        // call. A null or empty list does nothing.
        if (groupIds == null || groupIds.size() == 0)
        {
            Logger.i("GroupManager", "do not need delete groups data");
            return;
        }
        for (String id : groupIds)
        {
            MessageManager.getInstance().deleteSessionMessage(id);
            NoticeManager.getInstance().clearIMMessageNotify(id);
            NoticeManager.getInstance().delNoticeByWith(id);
            deleteGroupInRamByGroupName(id);
        }
        delGroupsInDB(groupIds);
    }
    
    public boolean quitGroup(String groupName)
    {
        // Clears local state for a group the user has left: strangers known only through it, its
        // @-message and chat notifications, its map entry and its row. The server is not
        // contacted, and true is returned even when the map is null and nothing was done.
        boolean res = true;
        
        if (groups != null)
        {
            String groupNameId = groupName;
            
            // Must run before the map entry is removed, because it reads this group's members from
            // memory to decide which strangers belong to no other group.
            deleteStrangersInGroupFromDB(groupNameId);
            NoticeManager.getInstance().clearAllGroupAtMessagesNotify(groupNameId);
            groups.remove(getInstance().getSimpleNameByGroupname(groupName));
            NoticeManager.getInstance().clearRosterMessageNotify();
            NoticeManager.getInstance().clearIMMessageNotify(groupNameId);
            delGroupBySimplenameLocal(getInstance().getSimpleNameByGroupname(groupName));
        }
        
        return res;
    }

    /**
     * 创建新群时添加群到内存和数据库
     */
    public void addGroupIntoRamAndDB(Group group)
    {
        // A group without a simple name or without a JID list is refused. The map entry is in
        // place when this returns, while the database insert runs later on the worker.
        if (group.getSimpleName() == null || group.getJidsStrList() == null)
        {
            Logger.w("GroupManager", "group name is home or member list is null");
            return;
        }
        if (groups == null)
        {
            Logger.w("GroupManager", "groups is null");
            return;
        }

        addGroupToRam(group);
        saveGroupAsync(group);
    }

    /**
     * 把 群添加到内存
     */
    public void addGroupToRam(Group group)
    {
        // Stores under the group's simple name, replacing any existing entry with that key. A null
        // group or a destroyed map only logs.
        if (group == null || groups == null)
        {
            Logger.w("GroupManager", "add group :" + group + " failed");
            return;
        }
        groups.put(group.getSimpleName(), group);
    }

    /**
     * 没有设置value-map 和max stanza.
     */
    public void joinWithoutHistory(MultiUserChat muc) throws Exception
    {
        // The room is only checked for null; the work itself is queuing a RejoinAllGroupHandler on
        // the message sender.
        if (muc == null)
        {
            Logger.w("GroupManager", "muc is null");
            return;
        }
        MessageManager.addHandlerIntoSender(new RejoinAllGroupHandler());
    }

    public void joinWithHistory(MultiUserChat muc, int hisroySize) throws Exception
    {
        if (muc == null)
        {
            Logger.w("GroupManager", "muc is null");
            return;
        }
        // Parses the configured resource. If it is not a valid resource part,
        // XmppStringprepException leaves this method before anything is queued.
        Resourcepart.from(AppConfigManager.getInstance().getResource());
        
        MessageManager.addHandlerIntoSender(new RejoinAllGroupHandler());
    }

    /**
     * Same as joinWithoutHistory apart from the log text: a null check, then a
     * RejoinAllGroupHandler queued on the sender.
     */
    public void joinWithSince(MultiUserChat muc, Date since) throws Exception
    {
        if (muc == null)
        {
            Logger.w("GroupManager", "muc is null join failed");
            return;
        }
        
        MessageManager.addHandlerIntoSender(new RejoinAllGroupHandler());
    }
    
    /**
     * Returns null after printing the stack trace when the string isn't a valid bare entity JID,
     * so callers must check the result.
     */
    public EntityBareJid getEntityBareJid(String groupJid)
    {
        EntityBareJid bareJid = null;
        
        try
        {
            bareJid = JidCreate.entityBareFrom(groupJid);
        }
        catch (XmppStringprepException e)
        {
            e.printStackTrace();
        }
        
        return bareJid;
    }

    /**
     * 邀请成员到已经存在的群.
     * 
     * @param groupName
     * @param invites
     * @return
     * 0: invite success
     * -1: invite failed
     * @throws XMPPException
     */
    public int inviteMemberIntoExistGroup(String groupName, ArrayList<String> invites) throws XMPPException
    {
        // Invites JIDs into a group already in memory and mirrors the result locally. On a
        // successful reply each new member gets a GroupUser, taken from contacts or else from a
        // stranger saved in one batch. Pending join-request notices for every invitee are marked
        // allowed, and the version codes decide between a local patch and a full sync. Returns 0
        // after posting GroupMembersChangedEvent, or -1 when the member map is missing or the
        // invite IQ failed.
        JSONArray array = new JSONArray();
        Group groupInRam = this.getGroupbySimplename(groupName.split("@")[0]);
        List<String> members = new ArrayList<String>();
        ConcurrentHashMap<String, GroupUser> memberMap = groupInRam.getMemberMap();

        if (memberMap == null)
        {
            return -1;
        }

        Iterator<String> it = memberMap.keySet().iterator();
        while (it.hasNext())
        {
            GroupUser user = memberMap.get(it.next());
            members.add(user.getUser().getJID());
        }

        for (String invite : invites)
        {
            // The list starts with current member JIDs and grows with each accepted invitee.
            // Existing members are left out of the request, and a JID listed twice in invites is
            // sent only once; the array carries simple names.
            if (!members.contains(invite))
            {
                members.add(invite);
                array.put(invite.split("@")[0]);
            }
        }

        InviteMemberIq iq = this.inviteMember(groupInRam.getSimpleName(), array);

        if (iq == null)
        {
            return -1;
        }
        else
        {
            final XMPPTCPConnection connection = ConnectionManager.getInstance().getConnection();
            EntityBareJid bareJid = this.getEntityBareJid(groupName);
            // Attaches Smack's MultiUserChat for this room to the group before members are added.
            groupInRam.setMuc(MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(bareJid));
            ArrayList<Object> strangers = null;
            for (String jid : invites)
            {
                User user = null;
                
                if (groupInRam.getMemberByJID(jid) == null)
                {
                    user = UserManager.getInstance().getUserIncontacters(jid);
                    if(user == null)
                    {
                        user = UserManager.getInstance().getOneStrangerByJid(jid);
                        // Only users missing from contacts are gathered for the stranger batch
                        // save; contacts are already stored.
                        if(strangers == null)
                        {
                            strangers = new ArrayList<Object>();
                        }
                        strangers.add(user);
                    }
                    GroupUser guser = new GroupUser(user);
                    guser.refreshPY();
                    // Keyed by the simple name, matching the username keys used when members are
                    // loaded from the database or a sync.
                    groupInRam.getMemberMap().put(jid.split("@")[0], guser);
                }

                // Runs for every invitee, including ones already in the group, so their waiting
                // request notices are closed as allowed.
                NoticeManager.getInstance().updateStatusByWithAndSrc(groupName, jid.split("@")[0], "group_request_notify_2", "allow_join_group_2");
            }
            if(strangers != null && strangers.size() > 0)
            {
                UserManager.getInstance().batchSaveStranger(strangers);
            }
            
            long groupLocalVerCode = groupInRam.getmVersionCode();
            long groupRemoteVerCode = iq.getmGroupVersionCode();
            long listVerCode = iq.getmListVersionCode();
            
            // A gap of more than one means other changes happened in between, so the whole list is
            // synced. With local 7 and remote 8, 7 > 7 is false and the local copy is patched to
            // 8. With remote 9, 8 > 7 triggers syncGroupsListInfo with the reply's list version.
            if (groupRemoteVerCode - 1 > groupLocalVerCode)
            {
                syncGroupsListInfo(listVerCode);
            }
            else
            {
                groupInRam.setmVersionCode(groupRemoteVerCode);
                updateGroupMembersInfoInDB(groupInRam);
                updateGroupsListSyncInfo(listVerCode);
            }
            
            EventBus.getDefault().post(new GroupMembersChangedEvent(groupInRam.getSimpleName()));
            return 0;
        }
    }

    /**
     * 退出群.
     * 
     * @param groupName
     * @return
     * quit_success : 退出群成功
     * quit_failed : 退出群失败
     * not_in          : 用户不在群里
     * @throws XMPPException
     */
    public String quitFromExistGroup(String groupName) throws XMPPException
    {
        // Only talks to the server; local cleanup is left to handleExitGroupResult, which receives
        // the returned string. A timeout gives a null reply and "quit_failed". On success the
        // reply's list version is stored.
        String res = "quit_failed";
        
        final String simpleName = groupName.split("@")[0];
        QuitGroupIq quitIq = new QuitGroupIq(simpleName);
        final XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(quitIq.getStanzaId()));

        IQ result = null;
        QuitGroupIq resp = null;
        try
        {
            connection.sendStanza(quitIq);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when quit group .");

            collector.cancel();
            return "quit_failed";
        }

        try
        {
            result = (IQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            resp = (QuitGroupIq) result;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // The cast fails when the server sent a plain error IQ. Its error XML is parsed, and
            // text saying the room doesn't exist or the user isn't in it turns the result into
            // "not_in", so the caller still removes the group locally.
            if (e instanceof ClassCastException)
            {
                String errorText = null;
                try
                {
                    errorText = ErrorTextParser.parseErrorText(result.getChildElementXML().toString());
                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                }
                if (errorText != null && (errorText.contains("is not exists") || errorText.contains("not in the room")))
                {
                    Logger.w("GroupManager", errorText);
                    return "not_in";
                }
            }
            Logger.w("GroupManager", "encounter excp(fail) when parse quit group  result");

            return "quit_failed";
        }
        finally
        {
            collector.cancel();
        }

        // check return vaule
        if (resp == null)
        {
            Logger.w("GroupManager", "encounter excp (no resp) when send quit group  message");

            return "quit_failed";
        }
        else if (resp.getError() != null)
        {
            Logger.w("GroupManager", "encounter excp (err code) when send quit group ." + resp.getError().toString());

            return "quit_failed";
        }
        else
        {
            if (resp.isQuitGroupSuccess() == false)
            {
                Logger.w("GroupManager", "quit failed for result is not success");
                
                return "quit_failed";
            }
            else
            {
                long listVerCode = resp.getmListVersionCode();
                this.updateGroupsListSyncInfo(listVerCode);
                res = "quit_success";
            }
        }
        
        return res;
    }

    /**
     * Applies the outcome of quitFromExistGroup. "quit_success" hides the group's messages,
     * replaces its notices with a quit notice and leaves the group in memory and database.
     * "not_in" does the same, removes the group from memory and database, then posts a contacts
     * refresh with code 3 and a GroupsChangedEvent. Any other value, null included, broadcasts a
     * "quit failed" toast.
     */
    public void handleExitGroupResult(Group group, String exitResult)
    {
        if ("quit_success".equals(exitResult))
        {
            NoticeManager.getInstance().delNoticeByWith(group.getName());
            NoticeManager.getInstance().newGroupQuitNotice(group);
            
            MessageManager.getInstance().hideAllMessagesByGroup(group.getName());
        }
        else if("not_in".equals(exitResult))
        {
            MessageManager.getInstance().hideAllMessagesByGroup(group.getName());
            NoticeManager.getInstance().delNoticeByWith(group.getName());
            NoticeManager.getInstance().newGroupQuitNotice(group);
            String name = group.getName();
            getInstance().deleteGroupInRamByGroupName(name);
            String sname = name.split("@")[0]; 
            delGroupBySimplenameLocal(sname);
            
            EventBus.getDefault().post(new ContactsRefreshEvent(sname, 3));
            
            EventBusUtils.sendEvent(new GroupsChangedEvent());
        }
        else
        {
            Intent intent = new Intent(Constants.showToastAction);
            intent.putExtra("toast_content_string_key", StringUtils.getStrByResId(R.string.quit_group_failed));
            AppContext.get().sendBroadcast(intent);
        }
    }

    /**
     * 踢出群成员
     * 
     * @param groupName
     * @param kickList
     * @return
     * kick_success : 踢人成功
     * kick_failed : 踢人失败
     * @throws XMPPException
     */
    public String kickMemberFromExistGroup(String groupName, JSONArray kickList) throws XMPPException
    {
        // Removes members, given as JIDs, from a group on the server; the request carries their
        // simple names. A typed success reply gives "kick_success" without touching the local
        // member map. If the server instead answers with an error saying "not in the room", the
        // kick is applied locally: a removal tip per member, removal from the map, hidden
        // messages, a database write, a full sync and a group-info refresh broadcast.
        String res = "kick_failed";
        
        String simpleName = this.getSimpleNameByGroupname(groupName);
        JSONArray array = new JSONArray();
        try
        {
            // A JSONException stops the copy at the bad element, so the request carries only the
            // names before it.
            for (int i = 0; i < kickList.length(); i++)
            {
                array.put(kickList.getString(i).split("@")[0]);
            }
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        KickMemberIq kickMemberIq = new KickMemberIq(simpleName, array);
    
        final XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(kickMemberIq.getStanzaId()));
    
        Stanza result = null;
        KickMemberIq resp = null;
        try
        {
            connection.sendStanza(kickMemberIq);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when kick group memebr.");
            res = "kick_failed";
    
            collector.cancel();
            return res;
        }
    
        try
        {
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            resp = (KickMemberIq) result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when parse kick group mem result," + result.getError().getErrorGenerator());
            if (result.getError().getErrorGenerator().contains("not in the room"))
            {
                Group group = getGroupbySimplename(simpleName);
                String kickn = AppConfigManager.getInstance().getUsername();
                
                for (int index = 0;index < kickList.length();index++)
                {
                    String kickUserName;
                    try
                    {
                        kickUserName = kickList.getString(index);
                        String tipsContent = StringUtils.generateGroupTipsContent(R.string.x_removed_group, groupName, kickUserName, kickn);
                        // Tip messages are attributed to the owner's JID and stored as received
                        // group messages in this group's conversation.
                        MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()), groupName, "group", "recv_message", DateUtils.getRightTime(), tipsContent, false);
                        // The member map key is the simple name, the part before '@'.
                        group.getMemberMap().remove(kickUserName.split("@")[0]);
                        MessageManager.getInstance().hideAllMessagesByGroupAndMember(groupName, kickUserName);
                    }
                    catch (JSONException e1)
                    {
                        e1.printStackTrace();
                    }
                }
                // Writing members and then syncing brings the stored member list and version codes
                // back in line with the server after the local removals.
                updateGroupMembersInfoInDB(group);
                syncGroupsListInfo();
                AppContext.sendRefreshGroupInfoBrocast(groupName);
                return "kick_success";
            }
            
            res = "kick_failed";
            
            return res;
        }
        finally
        {
            collector.cancel();
        }
    
        // check return vaule
        if (resp == null)
        {
            Logger.w("GroupManager", "encounter excp (no resp) when send kick group mem message");
            res = "kick_failed";
    
        }
        else if (resp.getError() != null)
        {
            Logger.w("GroupManager", "encounter excp (err code) when send kick group member." + resp.getError().toString());
            res = "kick_failed";
        }
        else
        {
            if (resp.isKickGroupMemberSuccess() == false)
            {
                res = "kick_failed";
            }
            else
            {
                res = "kick_success";
            }
       }
    
        return res;
    }

    /**
     * 邀请新成员加入群.
     * 
     * @param groupName
     * @param memberList
     * @return
     */
    public InviteMemberIq inviteMember(String groupName, JSONArray memberList)
    {
        // Sends the invite and returns the typed reply, whose version codes the caller compares.
        // Null covers a send failure, a timeout, a reply of another type and a reply carrying an
        // error.
        final XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        InviteMemberIq invite = new InviteMemberIq(groupName, memberList);
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(invite.getStanzaId()));

        InviteMemberIq resp = null;
        try
        {
            connection.sendStanza(invite);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when invite group memebr.");

            collector.cancel();
            return null;
        }

        try
        {
            resp = (InviteMemberIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when parse invite group mem result");

            return null;
        }
        finally
        {
            collector.cancel();
        }

        // check return vaule
        if (resp == null)
        {
            Logger.w("GroupManager", "encounter excp (no resp) when send invite group mem message");

            return null;
        }
        else if (resp.getError() != null)
        {
            Logger.w("GroupManager", "encounter excp (err code) when send invite group member." + resp.getError().toString());

            return null;
        }

        return resp;
    }

    /**
     * 根据群成员名创建群名.
     * 
     * @param memberList
     * @return
     */
    public String initGroupNameByMember(List<String> memberList)
    {
        // Builds a default group name: my display name, the separator resource, then each member's
        // nickname with the separator between them. A member not found in contacts adds no
        // nickname but still gets its separator. Names over 15 characters are cut to the first 12
        // plus "...", so a 20-character result becomes 15 characters.
        String groupName = "";

        // 依次排列成员
        if (memberList.size() == 0)
        {
            groupName = UserManager.getInstance().getUserMe().getDisplayName();
        }
        else
        {
            groupName = UserManager.getInstance().getUserMe().getDisplayName() + StringUtils.getStrByResId(R.string.splitflag);
            int length = memberList.size();
            int index = 0;
            for (String member : memberList)
            {
                User user = null;
                user = UserManager.getInstance().getUserIncontacters(member);

                if (user != null)
                {
                    groupName += user.getNickName();
                }

                index++;

                // The separator follows every entry except the last. With three members, index
                // runs 1 to 3, so separators are added after the first and second nicknames only.
                groupName = (index < length) ? (groupName + AppContext.get().getString(R.string.splitflag)) : groupName;
            }
        }

        // substr it
        if (groupName.length() > 15)
        {
            groupName = groupName.substring(0, 12) + "...";
        }

        return groupName;
    }

    /**
     * 根据群成员名创建群名.
     * 
     * @param memberList
     * @return
     */
    public String initGroupNameByMemberObj(List<User> memberList)
    {
        // Same naming rules as initGroupNameByMember, but with User objects already in hand; a
        // null entry adds no nickname yet still receives its separator.
        String groupName = "";

        // 依次排列成员
        if (memberList.size() == 0)
        {
            groupName = UserManager.getInstance().getUserMe().getDisplayName();
        }
        else
        {
            groupName = UserManager.getInstance().getUserMe().getDisplayName() + StringUtils.getStrByResId(R.string.splitflag);
            int length = memberList.size();
            int index = 0;
            for (User user : memberList)
            {
                if (user != null)
                {
                    groupName += user.getNickName();
                }

                index++;

                groupName = (index < length) ? (groupName + AppContext.get().getString(R.string.splitflag)) : groupName;
            }
        }

        // substr it
        if (groupName.length() > 15)
        {
            groupName = groupName.substring(0, 12) + "...";
        }

        return groupName;
    }

    /**
     * Returns the part before the first '@', the whole string when there is none, and null for
     * null.
     */
    public String getSimpleNameByGroupname(String groupName)
    {
        return (groupName != null)?groupName.split("@")[0]:null;
    }

    /**
     * user是否在群.
     * 
     * @param groupName
     * @param userAccount
     * @return
     */
    public boolean userIsInGroup(String groupName, String userAccount)
    {
        // Looks up the group by simple name and asks it whether the account's simple name is a
        // member. An unknown group gives false.
        User user = new User();
        user.setJID(userAccount);
        boolean flag = false;
        Group group = getGroupbySimplename(getSimpleNameByGroupname(groupName));
        if (group == null)
        {
            Logger.i("GroupManager", "groupname ：" + groupName + "group is not exits");
        }
        else
        {
            flag = group.isMemberInGroup(userAccount.split("@")[0]);
        }

        return flag;
    }

    /**
     * Writes the whole group synchronously as a new row. Insert failures are printed and
     * swallowed, and without a helper the insert is skipped with a log.
     */
    public void saveGroupIntoDB(final Group group)
    {
        Logger.i("GroupManager", "save group, groupname: " + group.getName());
        ContentValues values = groupToContentValues(group);
        try
        {
            long result = this.insert("groups", values);
            Logger.i("GroupManager", "save group result:" + result);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 异步批量保存群组信息
     */
    protected void saveGroupsAsync(final ArrayList<Group> groups){
        // The list is captured as passed, so changes the caller makes before the worker runs are
        // what get saved.
        addGroupManagerWork(new Executable() {
            @Override
            public void execute()
            {
                saveGroupsBatch(groups);
            }
        });
    }

    /**
     * 批量保存群组信息
     * 
     * @param groups
     */
    protected void saveGroupsBatch(ArrayList<Group> groups)
    {
        // All groups go to the database in one batch insert call. A null list only logs, and an
        // exception is printed and swallowed.
        if (groups == null)
        {
            Logger.w("GroupManager", "group list is null");
            return;
        }
        Logger.i("GroupManager", "save group count: " + groups.size());

        ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
        for (Group group : groups)
        {
            ContentValues values = groupToContentValues(group);
            cvs.add(values);
        }
        
        try
        {
            insert("groups", cvs);
            Logger.i("GroupManager", "batch save success");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Group --> ContentValue
     * 
     * @param group
     * @return
     */
    private ContentValues groupToContentValues(final Group group)
    {
        // Maps every stored column from the group. Most flags are saved as "true"/"false" text,
        // but join_direct and allow_r_destroy are put as Boolean, which cursorToGroup reads back
        // as "1". The attention list and key bundle are added only when present, so an update
        // leaves those columns as they were when the group has none.
        ContentValues values = null;
        values = new ContentValues();
        values.put("group_name", group.getName());
        values.put("group_simplename", group.getSimpleName());
        values.put("ver_code", group.getmVersionCode());
        values.put("group_nickname", group.getNickName());
        values.put("group_owner", group.getOwner());
        values.put("group_news", group.getNews());
        values.put("group_security", group.isSecurity() + "");
        values.put("group_avatarurl", group.getAvatarUrl());
        values.put("group_only_owner_voice", group.isOnlyOwnerVoice() + "");
        values.put("group_only_audio", group.isOnlyAudio() + "");
        values.put("akey_id", group.getAkeyId());
        values.put("allow_search_by_akey_id", group.getAllowSearchByAkeyId() + "");
        values.put("screen_punish", group.isScreenShotPunish() + "");
        // Saved as a fastjson array; loadGroupMembers later reads the username and nickname keys
        // of each element.
        values.put("members_info", new com.alibaba.fastjson.JSONArray(group.getMemberInfoList()).toString());
        values.put("public_group", group.isPubilcGroup() + "");
        values.put("black_board", group.isForbiddenBlackBoard() + "");
        values.put("manager_info", new com.alibaba.fastjson.JSONArray(group.getManagerInfoList()).toString());
        if(group.getmAttentionList() != null)
        {
            values.put("attention_list", group.getmAttentionList().toString());
        }
        
        values.put("push_status", group.getPushStatus() + "");
        values.put("join_direct", group.isAllowJoinDirect());
        values.put("allow_r_destroy", group.isAllowRemoteDestroy());
        
        E2EKeysPrivateBundle keybundle = group.getmKeyBundle();
        if( keybundle != null)
        {
            values.put("keys", keybundle.toByteArray());
        }
        return values;
    }

    /**
     * 更新群成员信息至数据库
     * 
     * @param group 群组
     */
    public void updateGroupMembersInfoInDB(final Group group)
    {
        // Rewrites only the member list, the manager list and the version code of the row with
        // this simple name, so the other columns keep their stored values.
        ContentValues values = new ContentValues();
        values.put("members_info", new com.alibaba.fastjson.JSONArray(group.getMemberInfoList()).toString());
        values.put("manager_info", new com.alibaba.fastjson.JSONArray(group.getManagerInfoList()).toString());
        values.put("ver_code", group.getmVersionCode());
        this.update("groups", values, "group_simplename=?", new String[] {group.getSimpleName()});
    }
    
    /**
     * 更新群组特别关心人列表至数据库
     * @param group 群组
     */
    public void updateGroupAttentionListInDB(Group group)
    {
        // Serialises the current attention list into its column. The write is skipped with a
        // warning when no helper is set.
        ContentValues values = new ContentValues();
        values.put("attention_list", new com.alibaba.fastjson.JSONArray(group.getmAttentionList()).toString());
        if (dbHelper != null)
        {
            this.update("groups", values, "group_simplename=?", new String[] { group.getSimpleName() });
        }
        else
        {
            Logger.w("GroupManager", "dbhelper is null,update attention list failed");
        }
    }

    /**
     * 批量更新群组信息
     * 
     * @param groups 群组
     */
    protected void updateGroupsInDB(ArrayList<Group> groups)
    {
        // Builds two parallel lists, the i-th values with the i-th where arguments, and hands them
        // to the helper in one call; each group's row is matched by simple name.
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        ArrayList<String[]> where = new ArrayList<String[]>();
        for(Group group : groups)
        {
            // Every column is rewritten for each group, not only the fields the sync changed.
            values.add(groupToContentValues(group));
            where.add(new String[] {group.getSimpleName()});
        }
        this.update("groups", values, "group_simplename=?", where);
        return;
    }

    /**
     * update whole group in db.
     * 
     * @param group
     */
    public void updateWholeGroupInfoInDB(final Group group)
    {
        // Rewrites every column produced by groupToContentValues for the row matching the simple
        // name; queryGroupPrivateKeyBundle uses it after storing a new key bundle.
        if (dbHelper == null)
        {
            Logger.w("GroupManager", "updateGroup mDBHelper is null-update-whole-g-info");
        }
        else
        {
            ContentValues values = groupToContentValues(group);
            this.update("groups", values, "group_simplename=?", new String[] {group.getSimpleName()});
        }
    }

    /**
     * Relies on catching NullPointerException when no helper is set, which returns false.
     */
    public boolean isGroupExitsInDbBySimpleName(String simpleName)
    {
        boolean exist = false;
        try
        {
            exist = dbHelper.isExistsByField("groups", "group_simplename", simpleName);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            Logger.d("GroupManager", "GroupExitsInDbBySimpleName mDBHelper id null");
        }
        
        return exist;
    }

    /**
     * Parses a JSON array of objects with username and nickname into a map keyed by username.
     * Entries with an empty username are skipped, my own account maps to the current user object,
     * and users UserManager can't resolve are left out with a warning. Null or empty input gives
     * an empty map. Malformed JSON stops parsing and returns the members read so far.
     */
    public ConcurrentHashMap<String, GroupUser>  loadGroupMembers(String members, String simpleName)
    {
        ConcurrentHashMap<String, GroupUser> memberList = new ConcurrentHashMap<String, GroupUser>();

        if (members != null && members.length() != 0)
        {
            try
            {
                com.alibaba.fastjson.JSONArray array = com.alibaba.fastjson.JSONArray.parseArray(members);
                for(int index = 0; index < array.size(); index++)
                {
                    JSONObject jsonObject = array.getJSONObject(index);
                    String userName = jsonObject.getString("username");
                    String nickname = jsonObject.getString("nickname");
                    if (StringUtils.isEmptyString(userName))
                    {
                        Logger.w("GroupManager", "user name is null," + userName + ",nick:" + nickname + ",in group:" + simpleName);
                    }
                    else
                    {
                        User user = null;
                        // check user me or not
                        if (!AppConfigManager.getInstance().getUsername().equals(userName))
                        {
                            user = UserManager.getInstance().getUserInfoByName(userName, true, false);
                        }
                        else
                        {
                            user = UserManager.getInstance().getUserMe();
                        }

                        if (user == null)
                        {
                            Logger.w("GroupManager", "load null member:" + simpleName + ",name:" + userName + ",this member will get from server");
                        }
                        else
                        {
                            GroupUser guser = new GroupUser(user);
                            guser.loadNickname(nickname);
                            memberList.put(userName, guser);
                        }
                    }
                }
                
            }
            catch (com.alibaba.fastjson.JSONException e)
            {
                e.printStackTrace();
                Logger.w("GroupManager", "load group :" + simpleName +"'s members error");
            }
        }
        
        return memberList;
    }
    
    /**
     * Returns null when the text isn't valid JSON; cursorToGroup keeps that null as the group's
     * attention list.
     */
    public com.alibaba.fastjson.JSONArray loadSpecialAttentionList(String list)
    {
        com.alibaba.fastjson.JSONArray array = null;
        try
        {
            array = com.alibaba.fastjson.JSONArray.parseArray(list);
        }
        catch (com.alibaba.fastjson.JSONException e)
        {
            e.printStackTrace();
        }

        return array;
    }

    public void destroy()
    {
        // Stops the worker, closes the shared DB and drops the group map. Afterwards the DB
        // wrappers only log, and lookups that check for a null map report nothing, until the next
        // login's initDbHelper and initGroupLocal.
        if (groupWorker != null)
        {
            Logger.d("GroupManager", "groupWork destroy");
            groupWorker.destroy();
            groupWorker = null;
        }
        if (dbHelper != null)
        {
            dbHelper.closeDatabase(null);
            dbHelper = null;
        }
        if (groups != null)
        {
            groups.clear();
            groups = null;
        }
        EventBus.getDefault().unregister(this);
    }
    
    public void deleteGroupInRamByGroupName(String groupName)
    {
        // Converts the full name to its simple name. A null name reaches the check below and only
        // logs.
        deleteGroupInRamByGroupSimepleName(this.getSimpleNameByGroupname(groupName));
    }
    
    public void deleteGroupInRamByGroupSimepleName(String simpleName)
    {
        if (groups != null && simpleName != null)
        {
            removeGroupFromRam(simpleName);
        }
        else
        {
            // The exception is only built and printed so the log shows the calling stack; nothing
            // is thrown.
            Exception e = new Exception("remove group excp");
            e.printStackTrace();
            Logger.w("GroupManager", "some var is null delete group form ram failed,simple name:" + simpleName);
        }
    }

    /**
     * Compares userName exactly with each name from the group's member name list. Null arguments
     * or an unknown group give false.
     */
    public boolean isMemberInGroupByName(String userName, String groupName)
    {
        boolean isIn = false;

        if (userName == null || groupName == null)
        {
            Logger.w("GroupManager", "some var is null,group name:" + groupName + ",name:" + userName);
            return isIn;
        }
        Group group = groups.get(getSimpleNameByGroupname(groupName));
        if (group != null)
        {
            ArrayList<String> members = group.getMemberListName();
            for (int i = 0; i < members.size(); i++)
            {
                if (members.get(i).equals(userName))
                {
                    isIn = true;
                    break;
                }
            }
        }
        else
        {
            Logger.w("GroupManager", "g is null judge failed");
        }

        return isIn;
    }

    /**
     * Returns full group names in map order. A null map gives an empty list, and a key whose group
     * vanished mid-scan is logged and skipped.
     */
    public List<String> getGroupsNameList()
    {
        List<String> groupNames = new ArrayList<String>();
        if (groups != null)
        {
            ConcurrentMap<String, Group> simpleGroups = groups;
            Set<String> set = simpleGroups.keySet();
            Iterator<String> it = set.iterator();
            String simpleName = null;
            Group g = null;
            while (it.hasNext())
            {
                simpleName = it.next();
                try
                {
                    g = simpleGroups.get(simpleName);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    continue;
                }
                if (g != null)
                {
                    groupNames.add(g.getName());
                }
                else
                {
                    Logger.w("GroupManager", "get one group error,index:" + simpleName + ",mSimpleGroups:" + g);
                }
            }
        }
        return groupNames;
    }

    /**
     * Accepts either form of the name: with '@' it looks up the part before it, without '@' it
     * looks up the name as given. A null name or null map gives false.
     */
    public boolean isGroupExist(String groupName)
    {
        boolean ret = true;

        if (groups == null || groupName == null)
        {
            Logger.w("GroupManager", "groups or simple name is null," + groupName);
            ret = false;
        }
        else if (groupName.contains("@"))
        {
            Group g = groups.get(groupName.split("@")[0]);
            if (g == null)
            {
                ret = false;
            }
        }
        else
        {
            Group g = groups.get(groupName);
            if (g == null)
            {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * create one chat room.
     * 
     * @param selectedMemberList
     * @param inviteMsg
     * @return
     * on success return room name include domain, else group_create_fail or the server's error description
     */
    public String createOneGroup(ArrayList<String> selectedMemberList, String inviteMsg)
    {
        // Creates a group with the selected contacts and myself and registers it on the server.
        // The room name is my username, '_', the current date value from DateUtils, then
        // "@conference." and the XMPP domain. The group is put into memory before the server call
        // and removed again on each failure there. Returns the room name on success,
        // "group_create_fail" or the server's error description on failure, and null when no
        // current-user object can be found.
        String roomName = "";

        try
        {
            roomName = (AppConfigManager.getInstance().getUsername() + "_" + DateUtils.getCurDateLong());
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Logger.i("GroupManager", "create failed for room excp");
            return "group_create_fail";
        }

        roomName = roomName + "@conference." + AppConfigManager.getInstance().getServer().getXmppDomain();
        Logger.i("GroupManager", "roomName :" + roomName);
        Group group;
        User user = null;

        user = UserManager.getInstance().getUserMe();
        if (user == null)
        {
            Logger.w("GroupManager", "user me is null");
            return "group_create_fail";
        }
        else
        {

            group = new Group(roomName);
            group.setAvatarUrl("");
            group.setNews("");
            group.setOnlyAudio(false);
            group.setOnlyOwnerVoice(false);

            String bindingID = user.getBindingID();
            // A missing binding id, including the literal text "null", marks the group as not
            // secure.
            if (bindingID == null || "".equals(bindingID) || "null".equals(bindingID))
            {
                group.setSecurity(false);
            }
            else
            {
                group.setSecurity(true);
            }

            // If a group with this simple name is already in memory, nothing is created and the
            // room name is returned from the end of the method.
            if (!this.groupExistsInGroupmanagerBySimplename(this.getSimpleNameByGroupname(roomName)))
            {
                group.setSimpleName(this.getSimpleNameByGroupname(roomName));
                group.setName(roomName);
                group.setNickName(initGroupNameByMember(selectedMemberList)); //defalut name
                group.setPubilcGroup(false);

                ConcurrentHashMap<String, GroupUser> members = new ConcurrentHashMap<String, GroupUser>();
                User userMe = UserManager.getInstance().getUserMe();
                if (userMe == null)
                {
                    userMe = UserManager.getInstance().getLocalUserMe(AppConfigManager.getInstance().getUsername());
                    if (userMe == null)
                    {
                        userMe = UserManager.getInstance().getUserByName(AppConfigManager.getInstance().getUsername(), false);
                        if(userMe == null)
                        {
                            Logger.w("GroupManager", "can't get user-me so return null.");
                            return null;
                        }
                    }
                }

                group.setOwner(userMe.getName());
                if (!selectedMemberList.contains(userMe.getJID()))
                {
                    GroupUser guser = new GroupUser(userMe);
                    guser.refreshPY();
                    members.put(userMe.getName(), guser);
                }
                if (selectedMemberList.size() > 0)
                {
                    for (String memberJid : selectedMemberList)
                    {
                        User u = null;
                        if (memberJid.equals(UserManager.getInstance().getUserMe().getJID()))
                        {
                            u = UserManager.getInstance().getUserMe();
                        }
                        else
                        {
                            // Selected JIDs that aren't contacts are skipped rather than added as
                            // strangers.
                            u = UserManager.getInstance().getUserIncontacters(memberJid);
                            if (u == null)
                            {
                                Logger.w("GroupManager", "can't get user-me so some error happened null,jid:" + memberJid);
                                continue;
                            }
                        }
                        // The assistant account is left out even when it is a contact.
                        if(AKeyChatUtils.isAKeyAssistant(memberJid))
                        {
                            Logger.w("GroupManager", "shouldn't select ak-assistant");
                            continue;
                        }
                        Logger.i("GroupManager", "add one member into group,jid:"+memberJid );

                        GroupUser guser = new GroupUser(u);
                        guser.refreshPY();
                        // Members are keyed by user name, the same key loadGroupMembers and
                        // generateAGroup use.
                        members.put(u.getName(), guser);
                    }
                }

                if (members.size() < 1)
                {
                    Logger.w("GroupManager", "group member list is err ,so create failed.");
                    return "group_create_fail";
                }
                else
                {
                    group.setMemberList(members);
                    // Put into memory before the server round trip; createGroupOnServer removes it
                    // again if creation fails.
                    addGroupToRam(group);

                    return createGroupOnServer(group, inviteMsg);
                }

            }
        }

        // Reached only when a group with the generated simple name was already in memory.
        return roomName;

    }
    
    public String createOneGroupByUserObj(List<User> selectedStrangerList, String inviteMsg)
    {
        // Same flow and return values as createOneGroup, but members come as User objects, so
        // there is no contact lookup and no assistant filter; null entries are skipped.
        String roomName = "";

        try
        {
            roomName = (AppConfigManager.getInstance().getUsername() + "_" + DateUtils.getCurDateLong());
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Logger.i("GroupManager", "create failed for room exception");
            return "group_create_fail";
        }

        roomName = roomName + "@conference." + AppConfigManager.getInstance().getServer().getXmppDomain();
        Logger.i("GroupManager", "roomName :" + roomName);
        Group group;
        User user = null;

        user = UserManager.getInstance().getUserMe();
        if (user == null)
        {
            Logger.w("GroupManager", "user me is null");
            return "group_create_fail";
        }
        else
        {

            group = new Group(roomName);
            group.setAvatarUrl("");
            group.setNews("");
            group.setOnlyAudio(false);
            group.setOnlyOwnerVoice(false);

            String bindingID = user.getBindingID();
            if (bindingID == null || "".equals(bindingID) || "null".equals(bindingID))
            {
                group.setSecurity(false);
            }
            else
            {
                group.setSecurity(true);
            }

            if (!this.groupExistsInGroupmanagerBySimplename(this.getSimpleNameByGroupname(roomName)))
            {
                group.setSimpleName(this.getSimpleNameByGroupname(roomName));
                group.setName(roomName);
                group.setNickName(initGroupNameByMemberObj(selectedStrangerList)); //defalut name
                group.setPubilcGroup(false);

                ConcurrentHashMap<String, GroupUser> members = new ConcurrentHashMap<String, GroupUser>();
                User userMe = UserManager.getInstance().getUserMe();
                if (userMe == null)
                {
                    userMe = UserManager.getInstance().getLocalUserMe(AppConfigManager.getInstance().getUsername());
                    if (userMe == null)
                    {
                        userMe = UserManager.getInstance().getUserByName(AppConfigManager.getInstance().getUsername(), false);
                        if(userMe == null)
                        {
                            Logger.w("GroupManager", "can't get userme so return null.");
                            return null;
                        }
                    }
                }

                group.setOwner(userMe.getName());
                if (!selectedStrangerList.contains(userMe))
                {
                    GroupUser guser = new GroupUser(userMe);
                    guser.refreshPY();
                    members.put(userMe.getName(), guser);
                }
                if (selectedStrangerList.size() > 0)
                {
                    for (User member : selectedStrangerList)
                    {
                        User u = null;

                        u = member;
                        if (u == null)
                        {
                            Logger.w("GroupManager", "can't get user so some error happened null.");
                            continue;
                        }
                        Logger.i("GroupManager", "add one stranger into group,jid:"+u.getJID());

                        GroupUser guser = new GroupUser(u);
                        guser.refreshPY();
                        members.put(u.getName(), guser);
                    }
                }

                if (members.size() < 1)
                {
                    Logger.w("GroupManager", "group memebr list is err ,so create failed.");
                    return "group_create_fail";
                }
                else
                {
                    group.setMemberList(members);
                    addGroupToRam(group);

                    return createGroupOnServer(group, inviteMsg);
                }

            }
        }

        return roomName;

    }

    private String createGroupOnServer(Group group, String invitemsg)
    {
        // Sends a CreateGroupIq and waits for the matching reply. On success it queues the room
        // join, runs a full group-list sync and returns the full group name. An error IQ yields
        // the "description" field of its JSON error text, or null when there is none; other
        // failures yield "group_create_fail". Every failure path removes the group from memory
        // again.
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();

        String groupName = group.getName();
        if (groupName == null)
        {
            Logger.w("GroupManager", "groupName is null");
            removeGroupFromRam(group.getSimpleName());

            return "group_create_fail";
        }
        else
        {
            CreateGroupIq iq = new CreateGroupIq(group, invitemsg);
            // This filter is built from both the stanza id and the group name, unlike the plain id
            // filters used elsewhere.
            StanzaCollector collector = connection.createStanzaCollector(new CreateGroupFilter(iq.getStanzaId(), groupName));

            Stanza result = null;
            try
            {
                connection.sendStanza(iq);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Logger.w("GroupManager", "encounter excp(fail) when creating group.");
                removeGroupFromRam(group.getSimpleName());

                collector.cancel();
                return "group_create_fail";
            }

            try
            {
                result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Logger.w("GroupManager", "encounter excp(fail) when parse create group result");
                removeGroupFromRam(group.getSimpleName());

                return "group_create_fail";
            }
            finally
            {
                collector.cancel();
            }

            // check return vaule
            if (result == null)
            {
                Logger.w("GroupManager", "encounter excp (no resp) when send create group message");
                removeGroupFromRam(group.getSimpleName());

                return "group_create_fail";
            }
            else if (result instanceof IQ && ((IQ) result).getType() == IQ.Type.error)
            {
                IQ typeIq = (IQ) result;
                String errorText = null;
                try
                {
                    errorText = ErrorTextParser.parseErrorText(typeIq.getChildElementXML().toString());
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
                if (errorText != null)
                {
                    // The server's error text is a JSON object; only its description field is
                    // passed back to the caller.
                    errorText = JSONObject.parseObject(errorText).getString("description");
                }
                removeGroupFromRam(group.getSimpleName());
                groupName = errorText;
            }
            else
            {
                MultiUserChat muc = this.getMUC(groupName);
                try
                {
                    this.joinWithoutHistory(muc);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.w("GroupManager", "create group failed for joinwith history failed.");
                    removeGroupFromRam(group.getSimpleName());

                    return "group_create_fail";
                }
                
                try
                {
                    // A sync that returns non-zero undoes the creation locally. An exception from
                    // the sync is only logged, and the group name is still returned.
                    int ret = getInstance().startSyncGroupList();
                    if (ret != 0)
                    {
                        Logger.w("GroupManager", "some guy invite me into a group but some error happened");
                        removeGroupFromRam(group.getSimpleName());
                        return "group_create_fail";
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.w("GroupManager", "encounter excp in join");
                }
            }

        }

        return groupName;
    }

    public MultiUserChat getMUC(String groupName)
    {
        // Returns null for a name that isn't a valid bare JID; otherwise returns Smack's
        // MultiUserChat for the room on the current connection.
        final XMPPTCPConnection connection = ConnectionManager.getInstance().getConnection();
        EntityBareJid bareJid = this.getEntityBareJid(groupName);
        if (bareJid == null)
        {
            Logger.w("GroupManager", "jid is null");
            return null;
        }
        return MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(bareJid);
    }

    private void removeGroupFromRam(String simpleName)
    {
        // Removes by simple name; a null name or a destroyed map only logs.
        if (simpleName == null || groups == null)
        {
            Logger.w("GroupManager", " some var is null remove failed:" + simpleName);
            return;
        }
        groups.remove(simpleName);
    }

    /**
     * used for syn
     */
    public GroupsInfoQueryIq getGroupsInfoFromServer(XMPPConnection conn, String groupName) throws XMPPException
    {
        // Unlike most calls here, failures are thrown as RuntimeException rather than returned as
        // null. This covers a send failure, a reply of the wrong type (whose message is the
        // server's error text) and a timeout. queryStrangeGroupFromServer matches on that message
        // text.
        GroupsInfoQueryIq queryIq = new GroupsInfoQueryIq(groupName);

        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(queryIq.getStanzaId()));

        GroupsInfoQueryIq resp = null;
        Stanza result = null;
        try
        {
            conn.sendStanza(queryIq);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when send query group message");
            collector.cancel();
            throw new RuntimeException("GroupExtension message send  failed.");
        }

        try
        {
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            resp = (GroupsInfoQueryIq) result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when parse query group message result:" + result.getError().getErrorGenerator());
            // The message is the server's error generator text. Text containing "the room is not
            // exist" is what the caller maps to "empty".
            throw new RuntimeException(result.getError().getErrorGenerator());
        }
        finally
        {
            collector.cancel();
        }

        // check return vaule
        if (resp == null)
        {
            Logger.w("GroupManager", "encounter excp (no resp) when send query group message");
            throw new RuntimeException("No response from server");
        }

        return resp;
    }

    /**
     * 删除群中陌生联系人
     * 
     * @param groupNameId 群ID
     */
    public void deleteStrangersInGroupFromDB(String groupNameId)
    {
        // Collects members of this group who belong to no other group in memory and passes their
        // names to UserManager for deletion; an unknown group does nothing. Each member check
        // rebuilds the member set of all the other groups.
        Group group = this.getGroupbySimplename(getSimpleNameByGroupname(groupNameId));
        if(group != null)
        {
            ArrayList<String> members = group.getMemberListName();
            ArrayList<String> deleter = new ArrayList<String>();
            for (String member : members)
            {
                if (!this.isOneMemberInOtherGroup(groupNameId, member))
                {
                    deleter.add(member);
                }
            }
            UserManager.getInstance().deleteStrangersFromDB(deleter);
        }
    }

    /**
     * 修改群组基本信息
     * @param modifyKey  修改的键
     * @param modifyValue 修改的值
     * @return
     * null : 修改出错
     * success : 修改成功
     * failed : 修改失败
     */
    public String updateGroupInfoToServer(Group group,String[] modifyKey, String[] modifyValue)
    {
        // Sends parallel key and value arrays to change group settings. Returns null when sending
        // fails, the reply times out or carries an error. Returns the server's description when it
        // answers with an error IQ, "failed" for a non-zero return code and "success" otherwise.
        // The local group is updated only when the reply's version is exactly one ahead.
        String ret = null;
        int length = modifyKey.length;
        GroupInfoUpdateIq iq = new GroupInfoUpdateIq(group.getSimpleName(),modifyKey, modifyValue);

        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));

        IQ result = null;
        GroupInfoUpdateIq resp = null;
        try
        {
            connection.sendStanza(iq);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when update group info .");

            collector.cancel();
            return ret;
        }

        try
        {
            result = (IQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            resp = (GroupInfoUpdateIq) result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when parse update group info result");
            
            XMPPError error = result != null?result.getError():null;
            if (e instanceof ClassCastException)
            {
                if (error != null)
                {
                    String errorText = null;
                    try
                    {
                        errorText = ErrorTextParser.parseErrorText(result.getChildElementXML().toString());
                    }
                    catch (Exception e2)
                    {
                        e2.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(errorText))
                    {
                        try
                        {
                            // If the error text is not JSON, the raw text is returned instead.
                            JSONObject object = JSONObject.parseObject(errorText);
                            if(object != null)
                            {
                                ret = object.getString("description");
                            }
                        }
                        catch(Exception e3)
                        {
                            e3.printStackTrace();
                            ret = errorText;
                        }
                        return ret;
                    }
                }
                else
                {
                    Logger.w("GroupManager", "unknown error happened-update-group");
                }
            }
            return ret;
        }
        finally
        {
            collector.cancel();
        }

        // check return vaule
        if (resp == null)
        {
            Logger.w("GroupManager", "encounter excp (no resp) when send update group info  message");
        }
        else if (resp.getError() != null)
        {
            Logger.w("GroupManager", "encounter excp (err code) when send update group info ." + resp.getError().toString());
        }
        else
        {
            // The names of the changed keys; updateGroupBasicInfoToDB uses them to choose which
            // columns to write.
            JSONArray mups = new JSONArray();
            for (int i = 0; i < modifyKey.length; i++)
            {
                mups.put(modifyKey[i]);
            }
            Akeychat.MucRoomSetPropertiesResponse qresp = resp.getmUpdateResult();
            if (qresp.getResult().getReturnCode() == 0)
            {
                long groupRemoteVerCode = qresp.getVersioncode();
                long groupRemoteListVerCode = qresp.getListversioncode();
                Logger.i("GroupManager", "update group info,local ver-code:" + group.getmVersionCode() + ",remote-ver-code:" + groupRemoteVerCode);
                // check local verCode
                if (group.getmVersionCode() < groupRemoteVerCode - 1)
                {
                    // A gap of two or more means missed changes, so the whole list is synced; for
                    // example local 5 and remote 7 gives 5 < 6. Remote 6 falls to the else branch
                    // and is applied key by key. Remote 5 or less changes nothing locally yet
                    // still reports "success".
                    int ret1 = this.syncGroupsListInfo(groupRemoteListVerCode);
                    Logger.i("GroupManager", "sync all ret:" + ret1);
                    ret = "success";
                }
                else
                {
                    if (groupRemoteVerCode > group.getmVersionCode())
                    {
                        group.setmVersionCode(groupRemoteVerCode);
                        // update local group info
                        for (int i = 0; i < length; i++)
                        {
                            String key = modifyKey[i];
                            if ("subject".equals(key))
                            {
                                group.setNickName(modifyValue[i]);
                            }
                            else if ("news".equals(key))
                            {
                                group.setNews(modifyValue[i]);
                            }
                            else if ("security".equals(key))
                            {
                                group.setSecurity(Boolean.parseBoolean(modifyValue[i]));
                            }
                            else if ("avatarUrl".equals(key))
                            {
                                group.setAvatarUrl(modifyValue[i]);
                            }
                            else if ("only_owner_voice".equals(key))
                            {
                                group.setOnlyOwnerVoice(Boolean.parseBoolean(modifyValue[i]));
                            }
                            else if ("only_audio".equals(key))
                            {
                                group.setOnlyAudio(Boolean.parseBoolean(modifyValue[i]));
                            }
                            else if ("akeyid".equals(key))
                            {
                                group.setAkeyId(modifyValue[i]);
                            }
                            else if ("akeyidsearchswitch".equals(key))
                            {
                                group.setAllowSearchByAkeyId(Boolean.parseBoolean(modifyValue[i]));
                            }
                            else if ("screenshot_punish".equals(key))
                            {
                                group.setScreenShotPunish(Boolean.parseBoolean(modifyValue[i]));
                            }
                            else if ("public_group".equals(key))
                            {
                                group.setPubilcGroup(Boolean.parseBoolean(modifyValue[i]));
                            }
                            else if ("black_board".equals(key))// allow send black board
                            {
                                // The value means "allowed", while the group stores the opposite
                                // flag, so "true" becomes forbidden = false.
                                group.setForbiddenBlackBoard(!Boolean.parseBoolean(modifyValue[i]));
                            }
                            else if ("group_manager".equals(key))
                            {
                                // For this key the value at i is the member name and the value at
                                // i + 1 is the add flag, so modifyValue must hold an element at i
                                // + 1.
                                boolean add = Boolean.parseBoolean(modifyValue[i + 1]);
                                if (add)
                                {
                                    // The manager entry points at the member's own GroupUser from
                                    // the member map.
                                    group.getmGroupManagerMap().put(modifyValue[i], group.getMemberByName(modifyValue[i]));
                                }
                                else
                                {
                                    group.getmGroupManagerMap().remove(modifyValue[i]);
                                }
                            }
                            else if("join_direct".equals(key))
                            {
                                group.setAllowJoinDirect(Boolean.parseBoolean(modifyValue[i]));
                            }
                            else if("remoteDestroyAllowed".equals(key))
                            {
                                group.setAllowRemoteDestroy(Boolean.parseBoolean(modifyValue[i]));
                            }
                        }

                        // Only the columns for the changed keys plus the version code are written,
                        // then the list version is stored.
                        updateGroupBasicInfoToDB(group, mups);
                        updateGroupsListSyncInfo(groupRemoteListVerCode);
                    }
                    ret = "success";
                }
            }
            else
            {
                Logger.i("GroupManager", "update group-failed-check " + modifyKey[0] + " failed");
                ret = "failed";
            }
        }

        return ret;
    }
    
    public Observable<String> updateGroupInfoToServerWithRx(final Group group, final String[] modifyKey, final String[] modifyValue)
    {
        // Defers the blocking call until subscription and runs it on the subscribing thread.
        // RxJava 2 refuses null items, so a null result reaches the subscriber as an error rather
        // than a value.
        return Observable.create(new ObservableOnSubscribe<String>()
        {

            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                String ret = updateGroupInfoToServer(group, modifyKey, modifyValue);
                emitter.onNext(ret);
                emitter.onComplete();
            }
        });
    }
    
    public String updateGroupBasicInfoToDB(Group group,JSONArray mups)
    {
        // Writes only the columns named in mups plus the version code. Returns "success" when
        // exactly one row changed and "failed" otherwise. Returns null when there is no helper or
        // either argument is null.
        String ret = null;
        if (dbHelper == null)
        {
            Logger.d("GroupManager", "updateGroup mDBHelper id null");
        }
        else
        {
            if (group != null && mups != null)
            {   
                ContentValues values = buildUpdateValues(group, mups);
                
                if(values.size() == 0)
                {
                    Logger.w("GroupManager", "content values is 0,do not save");
                    ret = "not_save";
                }
                else
                {
                    int result = this.update("groups", values, "group_simplename=?", new String[] {group.getSimpleName()});
                    ret = (result == 1)?"success":"failed";
                }
            }
            else
            {
                Logger.w("GroupManager", "group is null, " + group + "or modifys is null," + mups);
            }
        }
        
        return ret;
    }

    private ContentValues buildUpdateValues(Group group, JSONArray mups)
    {
        // Maps each key name to its column and reads the value from the group's current state, so
        // the group must already hold the new values. Unknown keys are ignored.
        ContentValues values = new ContentValues();
        for (int i = 0; i < mups.length(); i++)
        {
            try
            {
                String modify = mups.getString(i);
                if ("news".equals(modify))
                {
                    String news = group.getNews();
                    values.put("group_news", news);
                }
                else if ("avatarUrl".equals(modify))
                {
                    values.put("group_avatarurl", group.getAvatarUrl());
                }
                else if ("subject".equals(modify))
                {
                    values.put("group_nickname", group.getNickName());
                }
                else if ("security".equals(modify))
                {
                    values.put("group_security", group.isSecurity() + "");
                }
                else if ("only_owner_voice".equals(modify))
                {
                    values.put("group_only_owner_voice", group.isOnlyOwnerVoice() + "");
                }
                else if ("only_audio".equals(modify))
                {
                    values.put("group_only_audio", group.isOnlyAudio() + "");
                }
                else if ("akeyid".equals(modify))
                {
                    values.put("akey_id", group.getAkeyId());
                }
                else if ("akeyidsearchswitch".equals(modify))
                {
                    values.put("allow_search_by_akey_id", group.getAllowSearchByAkeyId() + "");
                }
                else if ("owner".equals(modify))
                {
                    values.put("group_owner", group.getOwner());
                }
                else if ("screenshot_punish".equals(modify))
                {
                    values.put("screen_punish", group.isScreenShotPunish() + "");
                }
                else if("push_status".equals(modify))
                {
                    values.put("push_status", group.getPushStatus() + "");
                }
                else if ("public_group".equals(modify))
                {
                    values.put("public_group", group.isPubilcGroup() + "");
                }
                else if ("black_board".equals(modify))
                {
                    values.put("black_board", group.isForbiddenBlackBoard() + "");
                }
                else if ("group_manager".equals(modify))
                {
                    values.put("manager_info", new com.alibaba.fastjson.JSONArray(group.getManagerInfoList()).toString());
                }
                else if ("join_direct".equals(modify))
                {
                    values.put("join_direct", group.isAllowJoinDirect());
                }
                else if("remoteDestroyAllowed".equals(modify))
                {
                    values.put("allow_r_destroy", group.isAllowRemoteDestroy());
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        // The version code is added on every call, so the returned values always hold at least one
        // column.
        values.put("ver_code", group.getmVersionCode());
        return values;
    }
    
    /**
     * get members of multiple groups.
     * 
     * @param filterGroup -- filter a special group
     * @return
     * null: in no group
     */
    public HashMap<String, String> getMultipleGroupsMembersNameList(String filterGroup)
    {
        // Gathers the member names of every group except the one whose full name equals
        // filterGroup. The map stores each name as both key and value, so it works as a set. Null
        // comes back only when the map is missing or empty.
        HashMap<String, String> members = null;
        if (groups != null && groups.size() != 0)
        {
            members = new HashMap<String, String>();
            List<String> gnames = getGroupsNameList();
            for (String gname : gnames)
            {
                if (!gname.equals(filterGroup))
                {
                    // Full names are cut back to the simple name to find the group in the map.
                    List<String> memlist = groups.get(gname.split("@")[0]).getMemberListName();
                    if (memlist != null && memlist.size() != 0)
                    {
                        for (String mname : memlist)
                        {
                            if (!members.containsKey(mname))
                            {
                                members.put(mname, mname);
                            }
                        }
                    }
                }
            }
        }

        return members;
    }

    public boolean isOneMemberInOtherGroup(String gName,String member)
    {
        // True only when member appears in some group other than gName. With no groups in memory,
        // or only that one, the answer is false.
        boolean res = true;
        
        HashMap<String, String> memLists = getMultipleGroupsMembersNameList(gName);
             
        if (memLists == null)
        {
            res = false;
        }
        else
        {
            if (!memLists.containsKey(member))
            {
                res = false;
            }
        }

        return res;
    }

    @SuppressWarnings("unchecked")
    public SparseArray<Group> searchGroupByAkeyId(String akeyid, boolean accurate)
    {
        SparseArray<Group> groups = null;
        if(akeyid == null || akeyid.length() < 4 )
        {
            Logger.w("GroupManager", "invalid akeyid search failed");
            return groups;
        }
        Object res = queryStrangeGroupFromServer(akeyid);
        if(res instanceof SparseArray)
            groups = (SparseArray<Group>) res;
        return groups;
    }

    public Group getOneGroupFromTempGroup(String simpleName)
    {
        // Looks up by the simple name's hash code, the key addOneIntoTempGroup uses. A null name
        // or a cache that was never created gives null.
        Group ret = null;
        if(tempGroups != null && simpleName != null)
        {
            ret = getmTempGroups().get(simpleName.hashCode());
        }
        else
        {
            Logger.w("GroupManager", "mtemp groups or simple name is null," + simpleName);
        }
        return ret;
    }
    
    public void addOneIntoTempGroup(Group g)
    {
        if(g != null && g.getSimpleName() != null)
        {
            // Keyed by the simple name's hash code, replacing any earlier entry with that hash.
            getmTempGroups().put(g.getSimpleName().hashCode(), g);
        }
        else
        {
            Logger.w("GroupManager", "g or simple name is null,add failed");
        }
    }

    /**
     * send a join group request.
     * @param gId
     * @param content
     * failed -  null
     * success - success
     */
    public String sendJoinGroupRequest(String gId, String content)
    {
        // Sends a join request for a room given by simple name. Returns "success" on a successful
        // typed reply, the error's text for a typed error and the server's description for a plain
        // error IQ. Returns null for short ids, no connection, a send failure, a timeout or a
        // reply reporting no success.
        String ret = null;

        if(gId == null || gId.length() < 4 )
        {
            Logger.w("GroupManager", "invalid simgple name send failed");
            return ret;
        }
        
        MucRoomSubscribeIQ subscribeIq = new MucRoomSubscribeIQ(gId, content);
        
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        if(connection == null)
        {
            Logger.w("GroupManager", "connection is null send failed");
            return ret;
        }
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(subscribeIq.getStanzaId()));

        IQ result = null;
        MucRoomSubscribeIQ resp = null;
        try
        {
            connection.sendStanza(subscribeIq);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when  join group ");
            
            collector.cancel();
            return ret;
        }

        try
        {
            result = (IQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            resp = (MucRoomSubscribeIQ) result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when join group  result");

            if (e instanceof ClassCastException)
            {
                try
                {
                    String errorText = ErrorTextParser.parseErrorText(result.getChildElementXML().toString());

                    Logger.w("GroupManager", "send join group text:" + errorText);
                    ret = JSONObject.parseObject(errorText).getString("description");
                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                }
            }
            
            return ret;
        }
        finally
        {
            collector.cancel();
        }

        // check return vaule
        if (resp == null)
        {
            Logger.w("GroupManager", "response is null when  join group  result");
        }
        else if (resp.getError() != null)
        {
            Logger.w("GroupManager", "encounter excp (err code) when  join group  :" + resp.getError().toString());
            ret = resp.getError().toString();
        }
        else
        {
            boolean success = resp.isSuccess();
            if(success == false)
            {
                ret = null;
            } 
            else
            {
                ret = "success";
            }
        }

        return ret;
    }
    
    public void handleRequestJoinGroupResult(JoinGroupResultEvent event)
    {
        // On success the notice is built from the search cache, so the group must have been cached
        // by a search first. Any other result is shown as a toast with the server's text, or with
        // a generic failure text when it is null.
        String ret = event.result;
        String groupId = event.groupName;
        if ("success".equals(ret))
        {
            Group g = this.getOneGroupFromTempGroup(groupId);
            if (g == null)
            {
                Logger.w("GroupManager", "g is null not generate notice");
                return;
            }
            else
            {
                NoticeManager.getInstance().newGroupRequestNotice1(g,AppConfigManager.getInstance().getUsername());
            }
        }
        else
        {
            if (ret != null)
            {
                AKeyChatUtils.showToast(ret);
            }
            else
            {
                AKeyChatUtils.showToast(StringUtils.getStrByResId(R.string.request_failed));
            }
        }
    }

    /**
     * reply for join group request.
     * @param groupRoomIds
     * @param requesters
     * @param reasons
     * @return
     */
    public MucRoomReplyIQ replyJoinGroupRequest(String[] groupRoomIds, String[] requesters, String[] reasons)
    {
        // Answers pending join requests with three parallel arrays: room simple names, requesters
        // and actions. The reply's roomId field carries the outcome: the server's result on
        // success, the error text on a typed error, or the "request does not exist" string when
        // the server reports the request is gone. Null means the reply could not be sent or read.
        MucRoomReplyIQ result = null;

        if(groupRoomIds == null || groupRoomIds.length < 1)
        {
            Logger.w("GroupManager", "invalid simgple name send reply failed");
            return result;
        }
        
        MucRoomReplyIQ replyIq = new MucRoomReplyIQ(groupRoomIds, requesters, reasons);
        
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        if(connection == null)
        {
            Logger.w("GroupManager", "connection is null send reply failed");
            return null;
        }
        
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(replyIq.getStanzaId()));

        Stanza received = null;
        MucRoomReplyIQ resp = null;
        try
        {
            connection.sendStanza(replyIq);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when  reply");
            
            collector.cancel();
            return result;
        }

        try
        {
            received = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            resp = (MucRoomReplyIQ) received;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (e instanceof ClassCastException)
            {
                IQ iq = (IQ) received;
                String errorText = null;
                // An internal server error is shown through a ToastEvents post and null is
                // returned, so onEventAsync reports a failure without text.
                if (iq.getError().getCondition() == XMPPError.Condition.internal_server_error)
                {
                    errorText = iq.getError().getErrorGenerator();
                    Logger.w("GroupManager", "set akeyid error text:" + errorText);
                    EventBus.getDefault().post(new ToastEvents(errorText));
                    
                    return result;
                }
                else if(iq.getError().getCondition() == XMPPError.Condition.jid_malformed)
                {
                    errorText = iq.getError().getErrorGenerator();
                    // The server signals a request that no longer exists with jid_malformed and
                    // this exception name. The returned reply carries the resource text that
                    // onEventAsync compares against to delete the notice.
                    if(errorText != null && errorText.contains("MucRoomRequestNotFoundException"))
                    {
                        result = new MucRoomReplyIQ();
                        result.roomId = StringUtils.getStrByResId(R.string.join_group_request_not_exist);
                        return result;
                    }
                }
            }
            Logger.w("GroupManager", "encounter excp(fail) when reply result");
            
            return result;
        }
        finally
        {
            collector.cancel();
        }

        // check return vaule
        if (resp == null)
        {
            Logger.w("GroupManager", "response is null when  reply result");
        }
        else if (resp.getError() != null)
        {
            Logger.w("GroupManager", "encounter excp (err code) when  reply  :" + resp.getError().toString());
            result = resp;
            result.roomId = resp.getError().toString();
        }
        else
        {
            result = resp;
            result.roomId = resp.getmResult();
        }

        return result;
    }    
    
    public int queryJoinGroupRequestFromServer()
    {
        // Fetches pending join requests and turns them into notices; returns 0 on success and -1
        // on any failure. A feature-not-implemented error is treated as success with nothing to
        // do. When no request is pending, every waiting notice is settled from current membership
        // instead.
        int ret = 0;
        
        JoinRequestListIq response = null;
        JoinRequestListIq requestList = new JoinRequestListIq();
        
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        if(connection == null)
        {
            Logger.w("GroupManager", "connection is null send request failed");
            return -1;
        }
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(requestList.getStanzaId()));

        try
        {
            connection.sendStanza(requestList);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when  request ");
            
            collector.cancel();
            return -1;
        }

        try
        {
            response = (JoinRequestListIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when request result");
            
            return -1;
        }
        finally
        {
            collector.cancel();
        }

        // check return vaule
        if (response == null)
        {
            Logger.w("GroupManager", "response is null when  request result");
            ret = -1;
        }
        else if (response.getError() != null)
        {
            if(response.getError().toString().contains("feature-not-implemented") == false)
            {
                Logger.w("GroupManager", "encounter excp (err code) when request :" + response.getError().toString());
                ret = -1;
            }
        }
        else
        {
            SparseArray<GroupRequestInfo> requests = response.getmRequests();
            GroupRequestInfo ri = null;
            if(requests != null && requests.size() > 0)
            {
                Group g = null;
                String ns = null;
                User u = null;
                
                for(int i = 0;i < requests.size();i++)
                {
                    // The array is keyed by sparse integers, so it is walked by position through
                    // keyAt.
                    ri = requests.get(requests.keyAt(i));
                    // "from" entries are other users asking to join one of my groups. The
                    // requester is fetched as a stranger when unknown, and a type-2 notice is
                    // created.
                    if("from".equals(ri.getmDirection()))
                    {
                        g = this.getGroupbySimplename(ri.getmSimpleName());
                        if(g == null)
                        {
                            Logger.w("GroupManager", "g is null some err plse check:" + ri.getmSimpleName());
                            continue;
                        }
                        ns = ri.getmRequester();
                        if(UserManager.getInstance().getUserInfoByName(ns, false, false) == null)
                        {
                            u = UserManager.getInstance().getOneStrangerFormServer(ns);
                            UserManager.getInstance().addOneStrangerIntoRam(u);
                        }
                        NoticeManager.getInstance().newGroupRequestNotice2(g, ns, ri.getmReason());
                    }
                    else if("to".equals(ri.getmDirection()))
                    {
                        // "to" entries are my own requests. A Group is built from the request's
                        // simple name, avatar and nickname only, which is what the type-1 notice
                        // needs.
                        g = new Group(ri.getmSimpleName()+"@conference." + AppConfigManager.getInstance().getServer().getXmppDomain());
                        g.setHeadImg(ri.getmAvatar());
                        g.setNickName(ri.getmGroupNickname());
                        
                        NoticeManager.getInstance().newGroupRequestNotice1(g, ri.getmRequester());
                    }
                }
            }
            else// no pending requests
            {
                List<Notice> notices = NoticeManager.getInstance().getAllNoticesStatusIsWait();
                if(notices != null && notices.size() > 0)
                {
                    Notice notice = null;
                    String requester = null;
                    String groupName = null;
                    
                    for(int i = 0;i < notices.size();i++)
                    {
                        notice = notices.get(i);
                        requester = notice.getSrc();
                        groupName = notice.getWith();

                        // A waiting type-2 notice becomes allowed when the requester is now a
                        // member and rejected otherwise. A waiting type-1 notice becomes rejected
                        // when the group is not in memory, and otherwise allowed or rejected by
                        // membership. Other notices are written back with their status unchanged.
                        if("group_request_notify_2".equals(notice.getType()) 
                                && "wait_handle".equals(notice.getStatus()))
                        {
                            if(this.isMemberInGroupByName(requester, groupName))
                            {
                                notice.setStatus("allow_join_group_2");
                            }
                            else
                            {
                                notice.setStatus("reject_join_group_2");
                            }
                        }
                        else if("group_request_notify_1".equals(notice.getType())
                                && "wait_reply".equals(notice.getStatus()))
                        {
                            if(this.groupExists(groupName) == false)
                            {
                                notice.setStatus("reject_join_group_1");
                            }
                            else
                            {
                                if(this.isMemberInGroupByName(requester, groupName))
                                {
                                    notice.setStatus("allow_join_group_1");
                                }
                                else
                                {
                                    notice.setStatus("reject_join_group_1");
                                }   
                            }
                        }
                        NoticeManager.getInstance().updateStatusById(notice.getId(), notice.getStatus());
                    }
                }
                
            }
        }

        return ret;
    }

    /**
     * add group member into special attention list
     *
     * @param group
     * @param name
     */
    public void addGroupMemebrIntoSpecialAttentionList(final Group group, final String name, final String source)
    {
        // Runs on the worker. The name is added to the in-memory list first, and the whole list is
        // sent to the server as the "focusList" extended property keyed by the group's simple
        // name. On "success" the column is written and a success SpecialAttentionEvent carrying
        // source is posted. On a non-null failure the name is taken out again and a failure event
        // is posted, with a fixed message for internal server errors.
        addGroupManagerWork(new Executable()
        {
            
            @Override
            public void execute()
            {
                if (group == null || name == null)
                {
                    Logger.w("GroupManager", "g or name is null,add atten failed,name:" + name);
                    return;
                }

                String result = null;
                com.alibaba.fastjson.JSONArray list = group.getmAttentionList();
                if(list == null)
                {
                    list = new com.alibaba.fastjson.JSONArray();
                    list.add(name);
                    
                    group.setmAttentionList(list);
                }
                else
                {
                    // A name already in the list is not added twice.
                    if(!list.contains(name))
                    {
                        list.add(name);
                    }
                }
                JSONObject object = new JSONObject();
                object.put("name", group.getSimpleName());
                object.put("focusList", group.getmAttentionList().toString());
                result = UserManager.getInstance().setUserExtendProperties(object);
                if ("success".equals(result))
                {
                    ContentValues values = new ContentValues();
                    values.put("attention_list", list.toString());

                    
                    if (dbHelper != null)
                    {
                        update("groups", values, "group_simplename=?", new String[] { group.getSimpleName() });
                    }
                    else
                    {
                        Logger.w("GroupManager", "dbhelper is null,update atten list failed");
                    }

                    String resultString = null;
                    User user = group.getUserByName(name);
                    if (user != null)
                    {
                        resultString = StringUtils.getStrByResId(R.string.had_do_x) + user.getDisplayName() + StringUtils.getStrByResId(R.string.add_attention_list_success);
                    }
                    else
                    {
                        resultString = StringUtils.getStrByResId(R.string.add_attention_success);
                    }
                    EventBus.getDefault().post(new SpecialAttentionEvent("success", resultString, group.getSimpleName(), name, source));
                }
                else
                {
                    if (null != result)
                    {
                        list.remove(name);
                        if (result.contains("internal-server-error"))
                        {
                            EventBus.getDefault().post(new SpecialAttentionEvent("failed", StringUtils.getStrByResId(R.string.internal_server_error), group.getSimpleName(), name, source));
                        }
                        else
                        {
                            EventBus.getDefault().post(new SpecialAttentionEvent("failed", result, group.getSimpleName(), name, source));
                        }
                    }
                }
            }
        });
    }    

    public void cancelGroupMemebrIntoSpecialAttentionList(final Group group, final String name, final String source)
    {
        // The cancel flow mirrors the add: the name is removed in memory before the server call
        // and put back if the server reports a failure. With no list at all it returns without
        // contacting the server or posting an event.
        addGroupManagerWork(new Executable()
        {
            
            @Override
            public void execute()
            {
                if (group == null || name == null)
                {
                    Logger.w("GroupManager", "g or name is null,add atten failed,name:" + name);
                    return;
                }

                String result = null;
                com.alibaba.fastjson.JSONArray list = group.getmAttentionList();
                if(list != null)
                {
                    list.remove(name);
                }
                else
                {
                    Logger.w("GroupManager", "atten list is null,return");
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("name", group.getSimpleName());
                object.put("focusList", group.getmAttentionList().toString());
                result = UserManager.getInstance().setUserExtendProperties(object);
                if ("success".equals(result))
                {
                    ContentValues values = new ContentValues();
                    values.put("attention_list", list.toString());
                    
                    if (dbHelper != null)
                    {
                        update("groups", values, "group_simplename=?", new String[] { group.getSimpleName() });
                    }
                    else
                    {
                        Logger.w("GroupManager", "dbhelper is null,update atten list failed");
                    }

                    String resultString = null;
                    User user = group.getUserByName(name);
                    if(user != null)
                    {
                        resultString = StringUtils.getStrByResId(R.string.cancel_x) + user.getDisplayName() + StringUtils.getStrByResId(R.string.x_special_attention);
                    }
                    else
                    {
                        resultString = StringUtils.getStrByResId(R.string.cancel_success);
                    }
                    EventBus.getDefault().post(new SpecialAttentionCancelEvent("success", resultString, group.getSimpleName(), name, source));
                }
                else
                {
                    if (null != result)
                    {
                        // The name is re-added at the end, so its position in the list may change.
                        list.add(name);
                        if (result.contains("internal-server-error"))
                        {
                            EventBus.getDefault().post(new SpecialAttentionCancelEvent("failed", StringUtils.getStrByResId(R.string.internal_server_error), group.getSimpleName(), name, source));
                        }
                        else
                        {
                            EventBus.getDefault().post(new SpecialAttentionCancelEvent("failed", result, group.getSimpleName(), name, source));
                        }
                    }
                }
            }
        });
    }

    /**
     * transfer owner of group to others
     * 
     * @param groupId
     * @return
     */
    public String transferGroupOwner(String groupId, String nowOwner)
    {
        // Hands group ownership to nowOwner on the server. On success it sets the new owner in
        // memory, removes my account from the managers map and writes the owner column. Returns
        // "success", the server's result text when it declines, the error text for a typed error,
        // a network-error string when sending fails, or the description of an internal server
        // error; other cases give null.
        String result = null;

        if(groupId == null || groupId.length() < 4 )
        {
            Logger.w("GroupManager", "invalid simgple name send akyid failed");
            return result;
        }
        
        MucRoomOwnerChangeIQ ownerChangeIq = new MucRoomOwnerChangeIQ(groupId, nowOwner);
        
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        if(connection == null)
        {
            Logger.w("GroupManager", "connection is null send ak id failed");
            return result;
        }
        
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(ownerChangeIq.getStanzaId()));

        Stanza received = null;
        MucRoomOwnerChangeIQ resp = null;
        try
        {
            connection.sendStanza(ownerChangeIq);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when  set akeyid");
            result = AppContext.get().getString(R.string.net_err_op_failed);

            collector.cancel();
            return result;
        }
        
        try
        {
            received = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            resp = (MucRoomOwnerChangeIQ) received;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (e instanceof ClassCastException)
            {
                IQ iq = (IQ) received;
                String errorText = null;
                if (iq.getError().getCondition() == XMPPError.Condition.internal_server_error)
                {
                    errorText = iq.getError().getErrorGenerator();
                    Logger.w("GroupManager", "set akeyid error text:" + errorText);
                    // The error generator text is a JSON object; only its description is returned.
                    errorText = JSONObject.parseObject(errorText).getString("description");
                    result = errorText;

                    return result;
                }
                return result;
            }
            Logger.w("GroupManager", "encounter excp(fail) when set akeyid result");

            return result;
        }
        finally
        {
            collector.cancel();
        }

        // check return vaule
        if (resp == null)
        {
            Logger.w("GroupManager", "response is null when  set akeyid result");
        }
        else if (resp.getError() != null)
        {
            Logger.w("GroupManager", "encounter excp (err code) when  set ak id  :" + resp.getError().toString());
            result = resp.getError().toString();
        }
        else
        {
            if(resp.isSuccess() == false)
            {
                result = resp.getmResult();
            } 
            else
            {
                result = "success";
                // The group is looked up by the id as given, so it has to be a simple name for
                // this lookup to find it.
                Group g = getGroupbySimplename(groupId);
                g.setOwner(nowOwner);
                g.getmGroupManagerMap().remove(AppConfigManager.getInstance().getUsername());
                
                ContentValues values = new ContentValues();
                values.put("group_owner", g.getOwner());
                
                if (dbHelper != null)
                {
                    this.update("groups", values, "group_simplename=?", new String[] { g.getSimpleName() });
                }
                else
                {
                    Logger.w("GroupManager", "dbhelper is null,remote success,but local fialed,terrible,and nothing to do for now");
                }
                
            }
        }

        return result;
    }
    
    /**
     * get one group infomation by akeyid scanned
     * 
     * @param akeyId
     * @return
     * the group have scanned.
     * null: haven't scanned
     */
    public Group getGroupByAkeyId(String akeyId)
    {
        // Scans all groups and returns the first whose id equals the argument exactly, or null.
        if (groups == null || akeyId == null)
        {
            Logger.w("GroupManager", "groups or akey id is null,fialed for getting group by akeyid:" + akeyId);
            return null;
        }
        ConcurrentMap<String, Group> list = groups;
        Group g = null;
        Iterator<String> ite = list.keySet().iterator();
        while (ite.hasNext())
        {
            g = list.get(ite.next());
            if (akeyId.equals(g.getAkeyId()))
            {
                return g;
            }
        }

        return null;
    }
    
    public Object queryStrangeGroupFromServer(String groupName)
    {
        // Returns either a SparseArray of groups keyed by simple-name hash code or one of the
        // strings "empty" and "error", so callers test the type first. "empty" is chosen only when
        // the thrown message contains "the room is not exist". Each returned group is also put
        // into the search cache, and rooms that fail to convert are skipped.
        SparseArray<Group> groups = new SparseArray<Group>();
        GroupsInfoQueryIq resp;
        try
        {
            resp = getGroupsInfoFromServer(ConnectionManager.getInstance().getConnection(), groupName);
            if (resp == null)
                return "error";
        }
        catch (XMPPException | RuntimeException e)
        {
            e.printStackTrace();
            Logger.i("GroupManager", "query group encounter excp,err-info:" + e.getMessage());
            if (e.getMessage() != null && e.getMessage().contains("the room is not exist"))
            {
                Logger.i("GroupManager", "query group encounter excp,empty br.");
                return "empty";
            }
            else
            {
                return "error";    
            }
        }
        List<MucroomBasicSearchInfo> mucSearchInfo = resp.getStrangerMucroomsResponse().getMucroomsList();
        // generate sparse list
        for (MucroomBasicSearchInfo m : mucSearchInfo)
        {
            Group g = null;
            try
            {
                g = GroupManager.getInstance().generateAGroup(m.getMucroom());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                continue;
            }
            
            // The owner comes from the search reply as a stranger object, not from contacts.
            g.setmOwner(UserManager.getInstance().generateAStranger(m.getOwner()));
            
            groups.put(g.getSimpleName().hashCode(), g);
            GroupManager.getInstance().addOneIntoTempGroup(g);
        }
        return groups;
    }

    public MucRoomNicknameIQ setGroupAlias(String gid, String alias)
    {
        // Sets my alias in a group. The reply's requestId field carries the outcome text: the
        // server result on success, the error text, a network-error string, the server's
        // description for an internal error, or a "feature not implemented" string. Null comes
        // back for short ids, timeouts and other errors.
        MucRoomNicknameIQ result = null;

        if (gid == null || gid.length() < 4)
        {
            Logger.w("GroupManager", "invalid simgple name send akyid failed");
            return result;
        }

        MucRoomNicknameIQ nicknameIq = new MucRoomNicknameIQ(gid, alias);

        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        if (connection == null)
        {
            Logger.w("GroupManager", "connection is null send ak id failed");
            nicknameIq.requestId = StringUtils.getStrByResId(R.string.net_err_op_failed);
            return nicknameIq;
        }

        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(nicknameIq.getStanzaId()));

        Stanza received = null;
        MucRoomNicknameIQ resp = null;
        try
        {
            connection.sendStanza(nicknameIq);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when  set akeyid");
            nicknameIq.requestId = StringUtils.getStrByResId(R.string.net_err_op_failed);
            collector.cancel();
            return nicknameIq;
        }

        try
        {
            received = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            resp = (MucRoomNicknameIQ) received;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (e instanceof ClassCastException)
            {
                IQ iq = (IQ) received;
                String errorText = null;
                if (iq.getError().getCondition() == XMPPError.Condition.internal_server_error)
                {
                    errorText = iq.getError().getErrorGenerator();
                    Logger.w("GroupManager", "set akeyid error text:" + errorText);
                    errorText = JSONObject.parseObject(errorText).getString("description");
                    nicknameIq.requestId = errorText;

                    return nicknameIq;
                }
                else if (iq.getError().getCondition() == XMPPError.Condition.feature_not_implemented)
                {
                    Logger.w("GroupManager", "feature-not-implement");
                    nicknameIq.requestId = StringUtils.getStrByResId(R.string.feature_not_implement);
                    return nicknameIq;
                }
                return result;
            }
            Logger.w("GroupManager", "encounter excp(fail) when set akeyid result");

            return result;
        }
        finally
        {
            collector.cancel();
        }

        // check return vaule
        if (resp == null)
        {
            Logger.w("GroupManager", "response is null when  set akeyid result");
        }
        else
        {
            if (resp.getError() != null)
            {
                Logger.w("GroupManager", "encounter excp (err code) when  set ak id  :" + resp.getError().toString());
                resp.requestId = resp.getError().toString();
            }
            else
            {
                resp.requestId = resp.getmResult();
            }
            result = resp;
        }

        return result;
    }
    
    /**
     * Without a helper the batch insert is skipped with a warning.
     */
    public void insert(String tableName, List<ContentValues> argList)
    {
        if (dbHelper != null)
        {
            dbHelper.insert(tableName, argList);
        }
        else
        {
            Logger.w("GroupManager", "db helper is null,insert failed");
        }
    }
    
    /**
     * Returns the helper's row id, or -1 when no helper is set.
     */
    public long insert(String tableName, ContentValues argList)
    {
        long row = -1;
        if (dbHelper != null)
        {
            row = dbHelper.insert(tableName, argList);
        }
        else
        {
            Logger.w("GroupManager", "db helper is null,insert failed");
        }
        return row;
    }
    
    /**
     * Returns the helper's count of changed rows, or -1 when no helper is set.
     */
    public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs)
    {
        int row = -1;
        if (dbHelper != null)
        {
            row = dbHelper.update(tableName, values, whereClause, whereArgs);
        }
        else
        {
            Logger.w("GroupManager", "db helper is null,update failed");
        }
        
        return row;
    }
    
    /**
     * The two lists are parallel: the i-th values go with the i-th where arguments.
     */
    public void update(String tableName, ArrayList<ContentValues> values, String whereClause, ArrayList<String[]> whereArgs)
    {
        if (dbHelper != null)
        {
            dbHelper.update(tableName, values, whereClause, whereArgs);
        }
        else
        {
            Logger.w("GroupManager", "db helper is null,update failed");
        }
    }
    
    /**
     * Returns null rather than an empty list when no helper is set.
     */
    public <T> List<T> queryForList(DataBaseHelper.RowMapper<T> mapper, String sql, String[] args)
    {
        List<T> ret = null;
        if (dbHelper != null)
        {
            ret = dbHelper.queryForList(mapper, sql, args);
        }
        else
        {
            Logger.w("GroupManager", "query for list failed for null db helper,sql:"+sql+",args:"+args);
        }
        
        return ret;
    }
    
    public <T> T queryForObject(DataBaseHelper.RowMapper<T> mapper, String sql, String[] args)
    {
        T ret = null;
        if (dbHelper != null)
        {
            ret = dbHelper.queryForObject(mapper, sql, args);
        }
        else
        {
            Logger.w("GroupManager", "query for obj failed for null db helper,sql:"+sql+",args:"+args);
        }
        
        return ret;
    }
    
    /**
     * Returns the helper's deleted-row count, or 0 when no helper is set, the same value as when
     * nothing matched.
     */
    public int deleteByField(String tableName, String fieldName, String fieldValue)
    {
        int ret = 0;
        if (dbHelper != null)
        {
            ret = dbHelper.deleteByField(tableName,fieldName,fieldValue);
        }
        else
        {
            Logger.w("GroupManager", "delete by filed is failed for null db helper");
        }
        return ret;
    }
    
    public void deleteByField(String tableName, String fieldName, List<String> fieldValues)
    {
        if (dbHelper != null)
        {
            dbHelper.deleteByField(tableName,fieldName,fieldValues);
        }
        else
        {
            Logger.w("GroupManager", "delete by filed is failed for null db helper");
        }
    }

    /**
     * Builds a Group from a server room record. Optional fields are copied only when present, so
     * absent ones keep Group's defaults, except remote destroy, which defaults to allowed. Members
     * resolve through UserManager, and unknown names become bare User objects with only name and
     * JID, not stored anywhere. Managers point at the matching members' GroupUser objects.
     */
    public Group generateAGroup(MucRoomInfo mucroom)
    {
        // The record holds a simple name; getGroupNameBySimpleName turns it into the full name.
        Group group = new Group(StringUtils.getGroupNameBySimpleName(mucroom.getMucroommname()));
        group.setmVersionCode(mucroom.getVersioncode());
        
        if (mucroom.hasSubject())
        {
            group.setNickName(mucroom.getSubject());
        }
        group.setOwner(mucroom.getOwner());
        
        if (mucroom.hasNews())
        {
            group.setNews(mucroom.getNews());
        }
        
        if (mucroom.hasSecurity())
        {
            group.setSecurity(mucroom.getSecurity());
        }
        
        if (mucroom.hasAvatarUrl())
        {
            group.setAvatarUrl(mucroom.getAvatarUrl());
        }
        
        if (mucroom.hasOnlyOwnerVoice())
        {
            group.setOnlyOwnerVoice(mucroom.getOnlyOwnerVoice());
        }
        
        if (mucroom.hasOnlyAudio())
        {
            group.setOnlyAudio(mucroom.getOnlyAudio());
        }
        
        if (mucroom.hasAkeyid())
        {
            group.setAkeyId(mucroom.getAkeyid());
        }
        
        if (mucroom.hasAkeyidsearch())
        {
            group.setAllowSearchByAkeyId(mucroom.getAkeyidsearch());
        }
        
        if (mucroom.hasScreenshotPunish())
        {
            group.setScreenShotPunish(mucroom.getScreenshotPunish());
        }
        
        // memberinfolist
        if (mucroom.getMemberinfolistCount() > 0)
        {
            List<MucMemberInfo> memberInfoList = mucroom.getMemberinfolistList();
            if (memberInfoList != null)
            {
                ConcurrentHashMap<String, GroupUser> members = new ConcurrentHashMap<String, GroupUser>();
                
                for (MucMemberInfo mmi : memberInfoList)
                {
                    User member = null;
                    String memberName = mmi.getUsername();
                    // check user me or not
                    if (!AppConfigManager.getInstance().getUsername().equals(memberName))
                    {
                        member = UserManager.getInstance().getUserInfoByName(memberName);
                    }
                    else
                    {
                        member = UserManager.getInstance().getUserMe();
                    }
                    
                    if (member == null)
                    {
                        member = new User();
                        member.setName(memberName);
                        member.setJID(StringUtils.getJidByName(memberName));
                    }
                    
                    GroupUser guser = new GroupUser(member);
                    // set niceName
                    if (mmi.hasNickname())
                    {
                        guser.setmNickname(mmi.getNickname());
                    }
                    members.put(memberName, guser);
                }
                
                group.setMemberList(members);
            }
        }
        
        if (mucroom.hasIsPublic())
        {
            group.setPubilcGroup(mucroom.getIsPublic());
        }
        
        if (mucroom.hasMemberCount())
        {
            group.setMemberCount(mucroom.getMemberCount());
        }
        
        if (mucroom.hasMemberSendTopMessage())
        {
            // The record says whether members may send top messages, and the group stores the
            // opposite as "forbidden black board".
            group.setForbiddenBlackBoard(!mucroom.getMemberSendTopMessage());
        }
        
        // Managers are read only when the empty flag is present and false.
        if (mucroom.hasEmptyMucroomManagers())
        {
            if (!mucroom.getEmptyMucroomManagers())
            {
                List<String> managers = mucroom.getMucroomManagersList();
                for (String manager : managers)
                {
                    group.getmGroupManagerMap().put(manager, group.getMemberByName(manager));
                }
            }
        }
        
        if (mucroom.hasAutoRequestAgree())
        {
            group.setAllowJoinDirect(mucroom.getAutoRequestAgree());
        }
        
        if(mucroom.hasRemoteDestroyAllowed())
        {
            group.setAllowRemoteDestroy(mucroom.getRemoteDestroyAllowed());
        }
        else
        {
            group.setAllowRemoteDestroy(true);
        }
        
        if(mucroom.hasPrivateKeyBundle())
        {
            group.setmKeyBundle(mucroom.getPrivateKeyBundle());
        }

        return group;
    }
    
    public int syncGroupsListInfo()
    {
        // Runs a full group-list sync from the stored version without first checking the server's
        // version. Returns -1 when no response arrives, otherwise the result of applying it.
        int ret = -1;
        
        ArrayList<String> types = new ArrayList<String>();
        types.add("groups_list");
        SparseArray<Long> list = SyncManager.getSingleton().getSyncInfoVersionCode(types);
        // The map holds only the groups_list entry, so keyAt(0) is its key.
        Logger.w("GroupManager", "local ver code:" + list.get(list.keyAt(0)).longValue());
        
        
        SyncInfoRequest syncInfoResponse = SyncManager.getSingleton().getSyncInfoResponse(list);
        if (syncInfoResponse == null)
        {
            ret = -1;
        }
        else
        {
            ret = syncGroupsListInfo(syncInfoResponse.getmAllSyncResponse().getMucRoomSyncResponse());
        }
        return ret;
    }
    
    public int syncGroupsListInfo(long latestVer)
    {
        // Skips the request when the given version is not newer than the stored one: stored 12 and
        // latest 12 returns 0 with no traffic, while latest 13 syncs from 12. Returns -1 when the
        // sync request gets no response.
        int ret = 0;
        ArrayList<String> types = new ArrayList<String>();
        types.add("groups_list");
        SparseArray<Long> verMaps = SyncManager.getSingleton().getSyncInfoVersionCode(types);
        long localVerCode = verMaps.get(verMaps.keyAt(0));
        Logger.w("GroupManager", "remote ver code:" + latestVer + ",local ver code:" + localVerCode);
        
        if (latestVer <= localVerCode)
        {
            ret = 0;
        }
        else
        {
            SyncInfoRequest syncInfoResponse = SyncManager.getSingleton().getSyncInfoResponse(verMaps);
            if (syncInfoResponse == null)
            {
                ret = -1;
            }
            else
            {
                ret = syncGroupsListInfo(syncInfoResponse.getmAllSyncResponse().getMucRoomSyncResponse());
            }
        }
        
        return ret;
    }
    
    public int syncGroupsListInfo(MucRoomSyncResponse response)
    {
        // Strangers are saved first so the member lookups in the add and update steps find them.
        // When handleStranger fails, nothing else is applied and its -1 is returned. After the
        // list version is stored, member sort data is refreshed on the worker.
        int stgRet = handleStranger(response);
        if (stgRet == 0)
        {
            addGroupsFromSync(response);
            deleteGroupsFromSync(response);
            updateGroupsFromSync(response); // MUST BEHIND DELETE AND ADD, BECAUSE IT MAY BE
                                            // REPEAT
            updateGroupsListSyncInfo(response.getVersioncode());
            
            refreshSortLettersAmongGroups();
        }
        return stgRet;
    }
    
    private void updateGroupsFromSync(MucRoomSyncResponse response)
    {
        // Updates only groups already in memory; updateGroupByMucRoomUpdateInfo returns false for
        // missing ones, so they are skipped. Changed groups are written in one batch update after
        // the loop.
        if (response.getUpdateMucRoomsCount() > 0)
        {
            List<MucRoomUpdateInfo> updateInfos = response.getUpdateMucRoomsList();
            ArrayList<Group> groups = new  ArrayList<Group>();
            boolean update = false;
            for (MucRoomUpdateInfo m : updateInfos)
            {
                Group groupInRam = this.getGroupbySimplename(m.getMucroommname());
                update = this.updateGroupByMucRoomUpdateInfo(groupInRam, m);
                if(update)
                {
                    groups.add(groupInRam);
                }
            }
            //update group members info to sqlite
            this.updateGroupsInDB(groups);
        }
    }

    private void deleteGroupsFromSync(MucRoomSyncResponse response)
    {
        // Only entries that are simple names, without "@conference.", are converted to full names
        // and deleted; entries that already contain it are not included.
        if (response.getDeleteMucRoomsCount() > 0)
        {
            List<String> delMucs = response.getDeleteMucRoomsList();
            if (delMucs != null)
            {
                ArrayList<String> delMucAKeyChat = new ArrayList<String>(delMucs.size());
                String groupName = null;
                for (String delmuc : delMucs)
                {
                    if (delmuc != null && !delmuc.contains("@conference."))
                    {
                        groupName = StringUtils.getGroupNameBySimpleName(delmuc);
                        delMucAKeyChat.add(groupName);
                    }
                }
                deleteGroups(delMucAKeyChat);
            }
        }
    }

    private void addGroupsFromSync(MucRoomSyncResponse response)
    {
        // Each new room replaces any same-named group in memory. Then all of them are inserted in
        // one batch on the current thread, not on the worker.
        if (response.getAddMucRoomsCount() > 0)
        {
            List<MucRoomInfo> addMucs = response.getAddMucRoomsList();
            ArrayList<Group> groups = new ArrayList<Group>();
            for (MucRoomInfo m : addMucs)
            {
                Group g = generateAGroup(m);
                groups.add(g);
                GroupManager.getInstance().addGroupToRam(g);
            }
            saveGroupsBatch(groups);
        }
    }
    
    public int handleStranger(MucRoomSyncResponse response)
    {
        // Converts every stranger record and saves them in one batch without the worker. Null
        // conversions are logged but still passed to the batch. Returns -1 only when a non-zero
        // count comes with a null list, otherwise 0.
        if(response.getSyncMucStrangersCount() > 0)
        {
            List<StrangerInfo> strangerInfos = response
                    .getSyncMucStrangersList();
            if(strangerInfos == null)
            {
                Logger.w("GroupManager", "null strangers-info");
                return -1;
            }
            
            ArrayList<Object> generatedStrangerList = new ArrayList<Object>();
            User user = null;
            for(StrangerInfo m : strangerInfos)
            {
                user = UserManager.getInstance().generateAStranger(m);
                generatedStrangerList.add(user);
                if (user == null)
                {
                    Logger.i("GroupManager", "the group user is null-in-handle-stg");
                }
                else if (StringUtils.isEmptyString(user.getNickName()))
                {
                    Logger.i("GroupManager", "the group user is err:" + user);
                }
            }
            UserManager.getInstance().batchSaveStrangerWithoutWorker(generatedStrangerList);
        }
        
        return 0;
    }
    
    public boolean updateGroupByMucRoomUpdateInfo(Group groupInRam, MucRoomUpdateInfo m)
    {
        // Applies only the fields present in the update and returns whether the group changed. A
        // new version code alone does not count as a change, and an owner counts only when it
        // differs from the current one.
        if(m == null || groupInRam == null)
        {
            Logger.w("GroupManager", "some var is null:"+groupInRam);
            return false;
        }
        
        boolean groupChange = false, ret = true;
        if (m.hasVersioncode())
        {
            groupInRam.setmVersionCode(m.getVersioncode());
        }
        if (m.hasSubject())
        {
            groupInRam.setNickName(m.getSubject());
            groupChange = true;
        }

        if (m.hasOwner())
        {
            String owner = groupInRam.getOwner();
            String newOwner = m.getOwner();
            if (!newOwner.equals(owner))
            {
                groupInRam.setOwner(newOwner);
                groupChange = true;
            }
        }
        if (m.hasNews())
        {
            groupInRam.setNews(m.getNews());
            groupChange = true;
        }
        if (m.hasSecurity())
        {
            groupInRam.setSecurity(m.getSecurity());
            groupChange = true;
        }
        if (m.hasAvatarUrl())
        {
            groupInRam.setAvatarUrl(m.getAvatarUrl());
            groupChange = true;
        }
        if (m.hasOnlyOwnerVoice())
        {
            groupInRam.setOnlyOwnerVoice(m.getOnlyOwnerVoice());
            groupChange = true;
        }
        if (m.hasOnlyAudio())
        {
            groupInRam.setOnlyAudio(m.getOnlyAudio());
            groupChange = true;
        }
        if (m.hasAkeyid())
        {
            groupInRam.setAkeyId(m.getAkeyid());
            groupChange = true;
        }
        if (m.hasAkeyidsearch())
        {
            groupInRam.setAllowSearchByAkeyId(m.getAkeyidsearch());
            groupChange = true;
        }
        if (m.hasScreenshotPunish())
        {
            groupInRam.setScreenShotPunish(m.getScreenshotPunish());
            groupChange = true;
        }

        // Protobuf list getters return an empty list, not null, so this block runs on every call
        // and marks the group changed even when the update had no member sections.
        List<MucMemberUpdateInfo> ms = m.getMemberinfolistList();
        if (ms != null)
        {
            for (MucMemberUpdateInfo memberinfo : ms)
            {
                ConcurrentHashMap<String, GroupUser> groupUsers = groupInRam
                        .getMemberMap();
                List<MucMemberInfo> addMembers = memberinfo
                        .getAddMucMembersList();
                if (addMembers != null && addMembers.size() > 0)
                {
                    for (MucMemberInfo add : addMembers)
                    {
                        String account = add.getUsername();
                        User user = UserManager.getInstance().getUserInfoByName(account);
                        if (user == null)
                        {
                            // An unknown user is kept only in memory as a stranger with name and
                            // JID.
                            Logger.w("GroupManager",
                                    "user is null,update group member excp:" + account);
                            user = new User();
                            user.setName(account);
                            user.setJID(StringUtils.getJidByName(account));
                            // for performance will not save it into dbHelper
                            UserManager.getInstance().addOneStrangerIntoRam(user);
                        }
                        GroupUser puser = new GroupUser(user);
                        if (add.hasNickname())
                        {
                            puser.setmNickname(add.getNickname());
                        }
                        groupUsers.put(account, puser);
                    }
                }

                List<String> deleteMembers = memberinfo
                        .getDeleteMucMembersList();
                if (deleteMembers != null && deleteMembers.size() > 0)
                {
                    for (String mid : deleteMembers)
                    {
                        // Removal is by the username key the member map uses.
                        groupUsers.remove(mid);
                    }
                }
                
                List<MucMemberInfo> updateMembers = memberinfo.getUpdateMucMembersList();
                if (updateMembers != null && updateMembers.size() > 0)
                {
                    for (MucMemberInfo umem : updateMembers)
                    {
                        String account = umem.getUsername();
                        GroupUser puser = groupUsers.get(account);
                        if(umem.hasNickname())
                        {
                            if (puser != null)
                            {
                                puser.setmNickname(umem.getNickname());
                            }
                            else
                            {
                                // A nickname update for someone not in the map is only logged.
                                Logger.w("GroupManager", "some err happen,g user is null,update nickname failed:" + puser);
                                
                            }
                        }
                    }
                }
            }
            groupChange = true;
        }

        if (m.hasIsPublic())
        {
            groupInRam.setPubilcGroup(m.getIsPublic());
            groupChange = true;
        }

        if (m.hasMemberSendTopMessage())
        {
            groupInRam.setForbiddenBlackBoard(!m.getMemberSendTopMessage());
            groupChange = true;
        }

        if (m.hasEmptyMucroomManagers())
        {
            // The manager map is cleared and rebuilt from the update, so the update's list
            // replaces the previous one completely.
            groupInRam.getmGroupManagerMap().clear();
            
            boolean empty = m.getEmptyMucroomManagers();
            if(!empty)
            {
                List<String> managers = m.getMucroomManagersList();
                for(String manager : managers)
                {
                    groupInRam.getmGroupManagerMap().put(manager, groupInRam.getMemberByName(manager));
                }
            }
            groupChange = true;
        }

        if (m.hasAutoRequestAgree())
        {
            groupInRam.setAllowJoinDirect(m.getAutoRequestAgree());
            groupChange = true;
        }

        if (m.hasRemoteDestroyAllowed())
        {
            groupInRam.setAllowRemoteDestroy(m.getRemoteDestroyAllowed());
            groupChange = true;
        }

        ret = groupChange;
        
        return ret;
    }
    
    public void updateGroupsListSyncInfo(long ctime)
    {
        // Stores the list version under "groups_list", the key the sync methods read it back from.
        SyncManager.getSingleton().updateSyncInfo("groups_list", ctime);
    }

    public boolean isSomeBodyInGroups(String userName)
    {
        // True as soon as any group lists userName as a member. A null name or a destroyed map
        // gives false.
        boolean flag = false;
        ConcurrentMap<String, Group> groups = this.groups;
        if (groups == null || userName == null)
        {
            Logger.w("GroupManager", "some var is null,uname:" + userName);
            return flag;
        }
        Group g = null;
        Set<String> groupNames = groups.keySet();
        Iterator<String> ite = groupNames.iterator();
        while (ite.hasNext())
        {
            String groupName = ite.next();
            g = groups.get(groupName);
            if (g != null && g.isMemberInGroup(userName))
            {
                flag = true;
                break;
            }
        }

        return flag;
    }
    
    public void updateGroupPushStatus(boolean receivePush,Group group)
    {
        // Only the database is changed, matched by full group name; this method does not change
        // the group object. When no row exists, a new row holding only push_status is inserted.
        ContentValues values = new ContentValues();
        values.put("push_status", receivePush + "");

        if (dbHelper == null)
        {
            Logger.w("GroupManager", "updateGroup mDBHelper id null");
        }
        else if(dbHelper.isExistsByField("groups", "group_name", group.getName()))
        {
            dbHelper.update("groups", values, "group_name=?", new String[] {group.getName()});
            return;
        }
        else
        {
            dbHelper.insert("groups", values);
        }
        
    }
    
    /**
     * greenrobot EventBus calls onEventAsync on a background thread, so the blocking reply IQ does
     * not hold up the poster. "allow", "reject" and "ignore" update or delete the notice once the
     * server accepts, and allow also adds the requester with the same version rule as
     * inviteMemberIntoExistGroup. A JoinRequestReplyEvent with the outcome is posted, except when
     * allow finds the group missing from memory.
     */
    public void onEventAsync(JoinRequestActionEvent event)
    {
        Notice notice = event.notice;
        String groupAbbName = notice.getWith().split("@")[0];
        String action = event.action;

        MucRoomReplyIQ ret = replyJoinGroupRequest(new String[]{groupAbbName},
                new String[] { notice.getSrc() },
                new String[] { action });

        if (ret == null)
        {
            EventBus.getDefault().post(
                    new JoinRequestReplyEvent(notice.getWith(), notice.getSrc(), action, null));
        }
        else
        {
            String result = ret.roomId;
            NoticeManager nm = NoticeManager.getInstance();
            if("success".equals(result))
            {
                if ("allow".equals(action))
                {
                    // The reply carries a version per room, looked up here by this room's simple
                    // name.
                    long groupRemoteVerCode = ret.getmGroupVersionCode(groupAbbName);
                    long listRemoteVerCode = ret.getmListVersionCode();
                    
                    nm.updateStatusById(notice.getId(), "allow_join_group_2");
                    
                    Group group = this.getGroupbySimplename(groupAbbName);
                    if(group == null)
                    {
                        Logger.i("GroupManager","group is null");
                        return;
                    }
                    Logger.i("GroupManager", "handle join group event,r-g-v-c:"+groupRemoteVerCode+",l-g-v-c:"+group.getmVersionCode()+",list-g-v-c:"+listRemoteVerCode);
                    
                    if(group.getMemberMap() != null)
                    {
                        User um = UserManager.getInstance().getUserInfoByName(notice.getSrc(), true, false);
                        // Membership is checked by the JID built from the requester's name, so an
                        // already-added member is not added again.
                        if(group.getMemberByJID(StringUtils.getJidByName(notice.getSrc())) == null)// member not in group
                        {
                            // More than one version ahead means a full sync; exactly one ahead
                            // means the requester is added here and the new versions are stored.
                            if (groupRemoteVerCode - 1 > group.getmVersionCode())
                            {
                                syncGroupsListInfo(listRemoteVerCode);
                            }
                            else
                            {
                                group.setmVersionCode(groupRemoteVerCode);
                                GroupUser mme = new GroupUser(um);
                                mme.refreshPY();
                                // Keyed by the requester's name from the notice.
                                group.getMemberMap().put(notice.getSrc(), mme);
                                
                                updateGroupMembersInfoInDB(group);
                                updateGroupsListSyncInfo(listRemoteVerCode);
                            }
                        }
                    }
                    else
                    {
                        Logger.w("GroupManager", "group is null,simple name:" + groupAbbName);
                        
                    }
                    
                }
                else if ("reject".equals(action))
                {
                    nm.updateStatusById(notice.getId(), "reject_join_group_2");
                }
                else if("ignore".equals(action))
                {
                    nm.delNoticeById(notice.getId());
                }
                
                EventBus.getDefault().post(new JoinRequestReplyEvent(notice.getWith(), notice.getSrc(), action, result));

            }
            else
            {
                if(StringUtils.getStrByResId(R.string.join_group_request_not_exist).equals(result))
                {
                    nm.delNoticeById(notice.getId());
                }
                EventBus.getDefault().post(new JoinRequestReplyEvent(notice.getWith(), notice.getSrc(), action, result));
            }
        }
    }

    // group member alias update
    public void handleGroupMemberAliasUpdate(MemberAliasInfo aliasInfo, String groupName)
    {
        // Applies a member's new nickname in memory right away, then decides what to persist by
        // version. Remote exactly one ahead stores the new version, members and list version;
        // remote further ahead runs a full sync; anything else is logged and ignored. With local
        // 4: remote 5 is stored, remote 7 syncs, remote 4 is ignored. A MemberAliasEvent is posted
        // in all three cases.
        if (aliasInfo != null)
        {
            Logger.i("GroupManager", "get muc member info:" + aliasInfo.getMemberInfo().toString());
            
            Group g = GroupManager.getInstance().getGroupbySimplename(groupName);
            
            Akeychat.MucRoomUpdatePresenceMessage updateMessage = aliasInfo.getMemberInfo().getUpdateMessage();
            long remoteGroupVerCode = updateMessage.getVersioncode();
            long listVerCode = updateMessage.getListversioncode();
            String name = updateMessage.getUsername();
            String nickName = updateMessage.getNickname();
            
            Logger.i("GroupManager", "r-g-v-code:" + remoteGroupVerCode + ",l-g-v:" + g.getmVersionCode() + ",list-v-c:" + listVerCode);
            
            g.getMemberByName(name).setmNickname(nickName);

            if (remoteGroupVerCode - 1 == g.getmVersionCode())
            {
                g.setmVersionCode(remoteGroupVerCode);
                GroupManager.getInstance().updateGroupMembersInfoInDB(g);
                GroupManager.getInstance().updateGroupsListSyncInfo(listVerCode);
            }
            else if(remoteGroupVerCode > g.getmVersionCode())
            {
                GroupManager.getInstance().syncGroupsListInfo(listVerCode);
            }
            else
            {
                Logger.w("GroupManager", "illegal ver-code-alias,ignore");
            }
            
            EventBus.getDefault().post(new MemberAliasEvent(name,groupName));
        }
        else
        {
            Logger.w("GroupManager", "muc member info update alisa is null");
        }
    }

    /**
     * 查询公开群组
     * 
     * @param key
     * @param start
     * @param count
     * @param cacheFirst 是否缓存
     * @return
     */
    public PublicGroupQueryResult queryPublicGroup(String key, int start, int count, boolean cacheFirst)
    {
        // Looks up public groups matching key, paged by start and count. A send failure is only
        // logged, so the wait still runs and ends as a timeout. Null is returned for no
        // connection, no reply or an error reply.
        PublicGroupQueryResult pgqr = null;
        
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        if(connection == null)
        {
            Logger.w("GroupManager", "connection is null,query public-group failed.");
            return pgqr;
        }
        
        PublicMucQueryIQ pmq = new PublicMucQueryIQ(key,start,count,cacheFirst);
        
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(pmq.getStanzaId()));
        try
        {
            connection.sendStanza(pmq);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when query public-group.");
        }
        
        PublicMucQueryIQ res = null;
        try
        {
            res = (PublicMucQueryIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when query public-group result.");
        }
        finally
        {
            collector.cancel();
        }
        
        if(res == null)
        {
            Logger.w("GroupManager", "encounter excp (no resp) when query public-group info.");
            return pgqr;
        }
        else if(res.getError() != null)
        {
            Logger.w("GroupManager", "encounter excp (err code) when query public-group info." + res.getError().toString());
            return pgqr;
        }
        else
        {
            pgqr = new PublicGroupQueryResult();
            pgqr.totalCount = res.getTotalCount();
            pgqr.groups = res.getmPublicGroups();
        }
        
        return pgqr;
    }
    
    /**
     * Runs on an EventBus background thread. On success the new owner is taken out of the managers
     * map and pending request notices for the group are deleted. A TransferResultEvent with the
     * raw result is posted in every case.
     */
    public void onEventAsync(TransferGroupOwnerEvent event)
    {
        String groupName = event.groupName;
        String result = transferGroupOwner(groupName, event.newOwner);
        
        if ("success".equals(result))
        {
            Group group = getGroupbySimplename(groupName);
            if (group != null)
            {
                group.getmGroupManagerMap().remove(event.newOwner);
            }
            NoticeManager.getInstance().deleteHandlingGroupRequest(StringUtils.getGroupNameBySimpleName(groupName));
        }
        else
        {
            Logger.w("GroupManager", "other failed br");
        }
        EventBus.getDefault().post(new TransferResultEvent(result, event.newOwner));
    }
    
    /**
     * The tip puts the newOwner member's display name first, or a fixed "original owner" text when
     * that name is not a member. It puts the group's current owner last, or the "me" string when
     * that owner is the logged-in user. It is stored as a received group message from the owner's
     * JID.
     */
    public void generateTransferGroupOnwerTipsMessage(String newOwner,Group group)
    {
        String oldOwner = group.getUserByName(group.getOwner()).getName();
        GroupUser newOwnerUser = null;
        if(this.isMemberInGroupByName(newOwner, group.getName()))
        {
            newOwnerUser = group.getMemberByName(newOwner);
        }
        
        String tipsContent = null;
        if (AppConfigManager.getInstance().getUsername().equals(oldOwner))
        {
            if (newOwnerUser != null)
            {
                tipsContent = newOwnerUser.getDisplayName() + " " + StringUtils.getStrByResId(R.string.x_transfer_group_to_x) + StringUtils.getStrByResId(R.string.me);
            }
            else 
            {
                tipsContent = StringUtils.getStrByResId(R.string.original_group_owner) + " " + StringUtils.getStrByResId(R.string.x_transfer_group_to_x) + StringUtils.getStrByResId(R.string.me);
            }
        }
        else
        {
            if (newOwnerUser != null)
            {
                tipsContent = newOwnerUser.getDisplayName() + " " + StringUtils.getStrByResId(R.string.x_transfer_group_to_x) + group.getUserByName(group.getOwner()).getDisplayName();
            }
            else 
            {
                tipsContent = StringUtils.getStrByResId(R.string.original_group_owner) + " " + StringUtils.getStrByResId(R.string.x_transfer_group_to_x) + group.getUserByName(group.getOwner()).getDisplayName();
            }
        }
        
        MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()), group.getName(), "group", "recv_message", DateUtils.getRightTime(), tipsContent, false);
    }
    
    /**
     * The same stored groups_list version the sync methods compare against.
     */
    public long getGroupListVersionCode()
    {
        return UserManager.getInstance().getSyncInfoVersionCode("groups_list");
    }
    
    public String joinAllMucroomToServer()
    {
        // Returns "success" only for a reply of type result. An error reply yields its text, and
        // everything else, timeouts included, yields null.
        String ret = null;

        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        if(connection == null)
        {
            Logger.w("GroupManager", "connection is null,join-all-mucroom failed");
            return ret;
        }
        
        JoinAllMucroomIq jaiq = new JoinAllMucroomIq();
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(jaiq.getStanzaId()));
        try
        {
            connection.sendStanza(jaiq);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when join-all-mucroom to server.");
            collector.cancel();
            return ret;
        }
        
        IQ res = null;
        try
        {
            res = (IQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GroupManager", "encounter excp(fail) when parse join-all-mucroom result.");
            return ret;
        }
        finally
        {
            collector.cancel();
        }
        
        if(res == null)
        {
            Logger.w("GroupManager", "encounter excp (no resp) when send join-all-mucroom info.");
            return ret;
        }
        else if(res.getError() != null)
        {
            Logger.w("GroupManager", "encounter excp (err code) when send join-all-mucroom info." + res.getError().toString());
            ret = res.getError().toString();
            return ret;
        }
        else
        {
            if(res.getType().toString().equals("result"))
            {
                Logger.i("GroupManager", "join-all-mucroom successful");
                ret = "success";
            }
            else
            {
                Logger.i("GroupManager", "join-all-mucroom failed");
                ret = null;
            }
            return ret;
        }
    }

    public List<UserPrivateWithBoolean> getPushSwitchList()
    {
        // One entry per group whose value is the inverted push status; one builder is cleared and
        // reused for each group.
        List<UserPrivateWithBoolean> push = new ArrayList<UserPrivateWithBoolean>();

        ConcurrentMap<String, Group> groups = this.groups;
        if (groups == null)
        {
            Logger.w("GroupManager", "contacter is null get null push status list");
        }
        else
        {
            Set<String> groupNames = groups.keySet();
            Iterator<String> ite = groupNames.iterator();
            
            UserPrivateWithBoolean.Builder builder = UserPrivateWithBoolean.newBuilder();
            while (ite.hasNext())
            {
                String simpleName = ite.next();

                Group g = groups.get(simpleName);

                if (g == null)
                {
                    Logger.w("GroupManager", "sorry its(" + simpleName + ") info is null,skit it");
                    continue;
                }
                
                builder.clear();
                builder.setWithId(g.getName());
                builder.setValue(!g.getPushStatus());
                push.add(builder.build());
            }
        }

        return push;
    }
    
    public List<UserPrivateWithString> getFocusList()
    {
        // Only groups with a non-empty attention list produce an entry. Its value is the list as
        // JSON text, and its id is the JID built from the simple name.
        List<UserPrivateWithString> focus = new ArrayList<UserPrivateWithString>();

        ConcurrentMap<String, Group> groups = this.groups;
        if (groups == null)
        {
            Logger.w("GroupManager", "contacter is null get null push status list");
        }
        else
        {
            Set<String> groupNames = groups.keySet();
            Iterator<String> ite = groupNames.iterator();
            
            UserPrivateWithString.Builder builder = UserPrivateWithString.newBuilder();
            while (ite.hasNext())
            {
                String simpleName = ite.next();

                Group g = groups.get(simpleName);

                if (g == null)
                {
                    Logger.w("GroupManager", "sorry its(" + simpleName + ") info is null,skit it");
                    continue;
                }
                
                com.alibaba.fastjson.JSONArray list = g.getmAttentionList();
                if(list != null && list.size() != 0)
                {
                    builder.clear();
                    builder.setWithId(StringUtils.getJidByName(simpleName));
                    builder.setValue(list.toJSONString());
                    focus.add(builder.build());
                }
            }
        }
        
        return focus;
    }
    
    public List<MucRoomInfo> getGroupInfoList()
    {
        // Rebuilds each group in memory as a server room record. Members and managers are sorted
        // by username so the output does not depend on map order, and optional strings are set
        // only when non-empty. Null when the map is null.
        List<MucRoomInfo> gilist = null;
        ConcurrentMap<String, Group> groups = this.groups;
        if (groups == null)
        {
            Logger.w("GroupManager", "contacters is null in get  friend info list");
        }
        else
        {
            gilist = new ArrayList<MucRoomInfo>();
            Set<String> groupNames = groups.keySet();
            Iterator<String> ite = groupNames.iterator();
            
            MucRoomInfo.Builder builder = MucRoomInfo.newBuilder();
            while (ite.hasNext())
            {
                String simpleName = ite.next();

                Group g = groups.get(simpleName);

                if (g == null)
                {
                    Logger.w("GroupManager", "user info is null:" + simpleName);
                    continue;
                }
                
                builder.clear();
                builder.setMucroommname(g.getSimpleName());
                builder.setVersioncode(g.getmVersionCode());
                builder.setSubject(g.getNickName());
                builder.setOwner(g.getOwner());
                
                if (!TextUtils.isEmpty(g.getNews()))
                {
                    builder.setNews(g.getNews());
                }
                
                builder.setSecurity(g.isSecurity());
                
                if (!TextUtils.isEmpty(g.getAvatarUrl()))
                {
                    builder.setAvatarUrl(g.getAvatarUrl());
                }
                
                builder.setOnlyOwnerVoice(g.isOnlyOwnerVoice());
                builder.setOnlyAudio(g.isOnlyAudio());
                
                if (!TextUtils.isEmpty(g.getAkeyId()))
                {
                    builder.setAkeyid(g.getAkeyId());
                }
                
                builder.setAkeyidsearch(g.getAllowSearchByAkeyId());
                builder.setScreenshotPunish(g.isScreenShotPunish());
                
                List<MucMemberInfo> memberInfo = g.getMucMemberInfoList();
                if (memberInfo != null)
                {
                    if (memberInfo.size() > 0)
                    {
                        Collections.sort(memberInfo,new Comparator<MucMemberInfo>()
                        {
                            @Override
                            public int compare(Akeychat.MucMemberInfo o1, Akeychat.MucMemberInfo o2)
                            {
                                return o1.getUsername().compareTo(o2.getUsername());
                            }
                            
                        });
                    }
                    for (MucMemberInfo mmi : memberInfo)
                    {
                        builder.addMemberinfolist(mmi);
                    }
                }
                
                builder.setIsPublic(g.isPubilcGroup());
                // Stored as "forbidden", sent as "members may send", hence the negation;
                // generateAGroup reverses it.
                builder.setMemberSendTopMessage(!g.isForbiddenBlackBoard());
                
                List<String> managers = g.getMucManagerInfoList();
                if(managers == null || managers.size() == 0 )
                {
                    // An empty manager list is sent as a flag. generateAGroup and
                    // updateGroupByMucRoomUpdateInfo read managers only when that flag is false.
                    builder.setEmptyMucroomManagers(true);
                }
                else
                {
                    builder.setEmptyMucroomManagers(false);
                    Collections.sort(managers,(String u1,String u2)-> u1.compareTo(u2));
                    builder.addAllMucroomManagers(managers);
                }

                builder.setAutoRequestAgree(g.isAllowJoinDirect());
                
                builder.setRemoteDestroyAllowed(g.isAllowRemoteDestroy());
                
                gilist.add(builder.build());

            }
        }
        
        return gilist;   
    }
    
    public void setTmepList1(ArrayList<Object> currentList)
    {
        this.tempList1 = currentList;
    }
    
    public void setTmepList2(ArrayList<Object> currentList)
    {
        this.tempList2 = currentList;
    }
    
    public ArrayList<Object> getTmepList1()
    {
        return tempList1;
    }
    
    /**
     * Null when the cache was never created or holds no entry for the id.
     */
    public Akeychat.MucVoteInfo getMucVoteResultByVoteId(long voteId)
    {
        if(this.mucVoteInfos == null)
        {
            return null;
        }
        return this.mucVoteInfos.get(Long.valueOf(voteId));
    }

    public ArrayList<Object> getTmepList2()
    {
        return tempList2;
    }
    
    public Akeychat.MucReviewInfo getMucReviewResultByReviewId(long reviewId)
    {
        if(this.mucReviewInfos == null)
        {
            return null;
        }
        return this.mucReviewInfos.get(Long.valueOf(reviewId));
    }

    /**
     * A null list only logs; each entry replaces any cached vote with the same id.
     */
    public void generateVoteData(List<MucVoteInfo> list)
    {
        if(list == null)
        {
            Logger.w("GroupManager", "list is null");
            return;
        }
        
        for(MucVoteInfo voteInfo : list)
        {
            generateVoteData(voteInfo);
        }
    }
    
    public void generateVoteData(MucVoteInfo voteInfo)
    {
        if(this.mucVoteInfos == null)
        {
            mucVoteInfos = new ConcurrentHashMap<Long, Akeychat.MucVoteInfo>();
        }
        this.mucVoteInfos.put(Long.valueOf(voteInfo.getMucVoteId()), voteInfo);
    }
    
    /**
     * Caches the review under its id, replacing an earlier one with that id.
     */
    public void generateReview(MucReviewInfo reviewInfo, Group selectedGroup)
    {
        if(this.mucReviewInfos == null)
        {
            mucReviewInfos = new ConcurrentHashMap<Long, Akeychat.MucReviewInfo>();
        }
        this.mucReviewInfos.put(Long.valueOf(reviewInfo.getMucReviewId()), reviewInfo);
    }
    
    /**
     * Nothing is sent until a subscriber arrives; the send and wait then run on the subscribing
     * thread. No connection gives IQException OFFLINE, a reply of another type gives
     * SERVER_INTERNAL_ERR and no reply gives TIMEOUT. A failed send is only logged, so it also
     * ends as TIMEOUT after the wait. On success the single response is emitted and the stream
     * completes. The vote and review calls below follow the same outcomes.
     */
    public Observable<MucVoteCreateResponse> createMucVote(final String groupName, final String title, final List<String> options, final int select, final List<AttachmentInfo> atts)
    {
        return Observable.create(new ObservableOnSubscribe<Akeychat.MucVoteCreateResponse>()
        {
            @Override
            public void subscribe(ObservableEmitter<MucVoteCreateResponse> emitter) throws Exception
            {
                final XMPPConnection connection = ConnectionManager.getInstance().getConnection();
                
                if(connection == null)
                {
                    Logger.w("GroupManager", "connection is null send create muc vote failed");
                    emitter.onError(new IQException(IQException.OFFLINE));
                    return;
                }
                
                MucVoteCreateIq iq = new MucVoteCreateIq(groupName, title, options, select,atts);
                StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
                try
                {
                    connection.sendStanza(iq);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.w("GroupManager", "encounter excp(fail) when send create muc vote ready ");
                }

                MucVoteCreateIq resp = null;
                try
                {
                    resp = (MucVoteCreateIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    if (e instanceof ClassCastException)
                    {
                        emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    Logger.w("GroupManager", "encounter excp(fail) when send create muc vote result");
                }
                finally
                {
                    collector.cancel();
                }

                if (resp == null)
                {
                    emitter.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                else
                {
                    emitter.onNext(resp.getmResponse());
                    emitter.onComplete();
                }
            }
        });
    }
    
    /**
     * Closes the vote with this id on the server; the local vote cache is not touched.
     */
    public Observable<MucVoteCloseResponse> closeMucVote(final String groupName, final long voteId)
    {
        return Observable.create(new ObservableOnSubscribe<MucVoteCloseResponse>()
        {
            @Override
            public void subscribe(ObservableEmitter<MucVoteCloseResponse> emitter) throws Exception
            {
                final XMPPConnection connection = ConnectionManager.getInstance().getConnection();
                
                if (connection == null)
                {
                    Logger.w("GroupManager", "connection is null send close muc vote failed");
                    emitter.onError(new IQException(IQException.OFFLINE));
                    return;
                }
                
                MucVoteCloseIq resp = null;
                MucVoteCloseIq iq = new MucVoteCloseIq(groupName, voteId);
                StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
                try
                {
                    connection.sendStanza(iq);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.w("GroupManager", "encounter excp(fail) when send close muc vote  ");
                }

                try
                {
                    resp = (MucVoteCloseIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    if (e instanceof ClassCastException)
                    {
                        emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    Logger.w("GroupManager", "encounter excp(fail) when send close muc vote result");
                }
                finally
                {
                    collector.cancel();
                }

                if (resp == null)
                {
                    emitter.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                else
                {
                    emitter.onNext(resp.getmResponse());
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Deletes the vote on the server only; the cached entry stays until removeLocalVoteInfo is
     * called.
     */
    public Observable<MucVoteDeleteResponse> deleteMucVote(final String groupName, final long voteId)
    {
        return Observable.create(new ObservableOnSubscribe<MucVoteDeleteResponse>()
        {
            @Override
            public void subscribe(ObservableEmitter<MucVoteDeleteResponse> emitter) throws Exception
            {
                final XMPPConnection connection = ConnectionManager.getInstance().getConnection();
                
                if (connection == null)
                {
                    Logger.w("GroupManager", "connection is null send delete muc vote failed");
                    emitter.onError(new IQException(IQException.OFFLINE));
                    return;
                }
                
                MucVoteDeleteIq resp = null;
                MucVoteDeleteIq iq = new MucVoteDeleteIq(groupName, voteId);
                StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
                try
                {
                    connection.sendStanza(iq);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.w("GroupManager", "encounter excp(fail) when delete muc vote  ");
                }

                try
                {
                    resp = (MucVoteDeleteIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    if (e instanceof ClassCastException)
                    {
                        emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    Logger.w("GroupManager", "encounter excp(fail) when send delete muc vote result");
                }
                finally
                {
                    collector.cancel();
                }

                if (resp == null)
                {
                    emitter.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                else
                {
                    emitter.onNext(resp.getmResponse());
                    emitter.onComplete();
                }
            }
        });
    }
    
    /**
     * Drops a cached vote; nothing happens when the cache was never created.
     */
    public void removeLocalVoteInfo(long voteId)
    {
        if(this.mucVoteInfos != null)
        {
            mucVoteInfos.remove(Long.valueOf(voteId));
        }
    }
    
    /**
     * False when the cache was never created or lacks the id.
     */
    public boolean checkIsVoteExsitInLocal(long voteId)
    {
        boolean ret = false;
        
        if(this.mucVoteInfos != null)
        {
            ret = mucVoteInfos.containsKey(Long.valueOf(voteId));
        }
        
        return ret;
    }
    
    /**
     * Fetches one vote's details. The result is not cached here; generateVoteData does that.
     */
    public Observable<MucVoteInfoQueryResponse> queryMucVoteInfo(final String groupName, final long voteId)
    {
        return Observable.create(new ObservableOnSubscribe<MucVoteInfoQueryResponse>()
        {
            @Override
            public void subscribe(ObservableEmitter<MucVoteInfoQueryResponse> emitter) throws Exception
            {
                XMPPConnection connection = ConnectionManager.getInstance().getConnection();
                
                if (connection == null)
                {
                    Logger.w("GroupManager", "connection is null send muc vote info failed");
                    emitter.onError(new IQException(IQException.OFFLINE));
                    return;
                }
                
                MucVoteInfoQueryIq resp = null;
                MucVoteInfoQueryIq query = new MucVoteInfoQueryIq(groupName, voteId);
                StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(query.getStanzaId()));
                
                try
                {
                    connection.sendStanza(query);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.w("GroupManager", "encounter excp(fail) when send muc vote info");
                }
                
                try
                {
                    resp = (MucVoteInfoQueryIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    
                    if (e instanceof ClassCastException)
                    {
                        emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    Logger.w("GroupManager", "encounter excp(fail) when send muc vote info result");
                }
                finally
                {
                    collector.cancel();
                }
                
                if (resp == null)
                {
                    emitter.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                else
                {
                    emitter.onNext(resp.getmResponse());
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Fetches every vote of the group in one response.
     */
    public Observable<MucVoteInfoListResponse> queryMucVoteList(final String groupName)
    {
        return Observable.create(new ObservableOnSubscribe<MucVoteInfoListResponse>()
        {
            @Override
            public void subscribe(ObservableEmitter<MucVoteInfoListResponse> emitter) throws Exception
            {
                XMPPConnection connection = ConnectionManager.getInstance().getConnection();
                
                if (connection == null)
                {
                    Logger.w("GroupManager", "connection is null send muc vote list failed");
                    emitter.onError(new IQException(IQException.OFFLINE));
                    return;
                }

                MucVoteListIq resp = null;
                MucVoteListIq query = new MucVoteListIq(groupName);
                StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(query.getStanzaId()));

                try
                {
                    connection.sendStanza(query);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.w("GroupManager", "encounter excp(fail) when send muc vote list ");
                }
                
                try
                {
                    resp = (MucVoteListIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    
                    if(e instanceof ClassCastException)
                    {
                        emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    Logger.w("GroupManager", "encounter excp(fail) when send muc vote list result");
                }
                finally
                {
                    collector.cancel();
                }

                if (resp == null)
                {
                    emitter.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                else
                {
                    emitter.onNext(resp.getmResponse());
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Fetches the results for one option of a vote, chosen by subjectIndex.
     */
    public Observable<MucVoteOptionResultResponse> queryMucVoteOptionDetail(final String groupName, final long voteId, final int subjectIndex)
    {
        return Observable.create(new ObservableOnSubscribe<MucVoteOptionResultResponse>()
        {
            @Override
            public void subscribe(ObservableEmitter<MucVoteOptionResultResponse> emitter) throws Exception
            {
                XMPPConnection connection = ConnectionManager.getInstance().getConnection();

                if (connection == null)
                {
                    Logger.w("GroupManager", "connection is null send query vote op detail failed");
                    emitter.onError(new IQException(IQException.OFFLINE));
                    return;
                }

                MucVoteOptionResultIQ resp = null;
                MucVoteOptionResultIQ query = new MucVoteOptionResultIQ(groupName, voteId, subjectIndex);
                StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(query.getStanzaId()));

                try
                {
                    connection.sendStanza(query);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.w("GroupManager", "encounter excp(fail) when send query vote op detail ");
                }

                try
                {
                    resp = (MucVoteOptionResultIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    if (e instanceof ClassCastException)
                    {
                        emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    Logger.w("GroupManager", "encounter excp(fail) when send query vote op detail result");
                }
                finally
                {
                    collector.cancel();
                }

                if (resp == null)
                {
                    emitter.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                else
                {
                    emitter.onNext(resp.getmResponse());
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Casts my vote with the chosen option indexes and reason. The voter is the logged-in
     * username, read when the subscription starts.
     */
    public Observable<MucVoteResponse> doVote(final String mucRoomName,final long voteId,final List<Integer> options,final String reason)
    {
        return Observable.create(new ObservableOnSubscribe<MucVoteResponse>()
        {
            @Override
            public void subscribe(ObservableEmitter<MucVoteResponse> emitter) throws Exception
            {
                XMPPConnection connection = ConnectionManager.getInstance().getConnection();

                if (connection == null)
                {
                    Logger.w("GroupManager", "connection is null send do vote failed");
                    emitter.onError(new IQException(IQException.OFFLINE));
                    return;
                }

                String userName = AppConfigManager.getInstance().getUsername();
                MucVoteIq iq = new MucVoteIq(mucRoomName, userName, voteId, options, reason);
                StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));

                try
                {
                    connection.sendStanza(iq);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.w("GroupManager", "encounter excp(fail) when send do vote  detail ");
                }

                MucVoteIq resp = null;
                try
                {
                    resp = (MucVoteIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    if (e instanceof ClassCastException)
                    {
                        emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    Logger.w("GroupManager", "encounter excp(fail) when send do vote result");
                }
                finally
                {
                    collector.cancel();
                }

                if (resp == null)
                {
                    emitter.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                else
                {
                    emitter.onNext(resp.getmResponse());
                    emitter.onComplete();
                }
            }
        });
    
    }

    /**
     * Turns a vote or review group message into a chat message marked "success", saves it, posts a
     * MessageEvent and dispatches the group notification. A message the parser can't turn into a
     * chat message is only logged.
     */
    public void handleMucVoteMessage(Message message)
    {
        if(message == null)
        {
            Logger.w("GroupManager", "muc vote msg is null");
            return;
        }
        Logger.i("GroupManager", "handle vote msg");
        ChatMessage cm = MessageManager.parseGroupVoteReviewMessage(message);
        if(cm != null)
        {
            cm.setStatus("success");
            MessageManager.getInstance().saveIMMessage(cm);
            EventBusUtils.sendEvent(new MessageEvent(cm, true, false));
            NoticeManager.getInstance().dispatchGroupMsg(cm.getFrom(), cm.getWith(), false);
        }
        else
        {
            Logger.i("GroupManager", "get empty chat message");
        }
    }

    /**
     * Fetches every review of the room in one response.
     */
    public Observable<MucReviewInfoListResponse> queryMucReviewList(String mucRoomName)
    {
        return Observable.create(new ObservableOnSubscribe<MucReviewInfoListResponse>()
        {
            @Override
            public void subscribe(ObservableEmitter<MucReviewInfoListResponse> emitter) throws Exception
            {
                XMPPConnection connection = ConnectionManager.getInstance().getConnection();

                if (connection == null)
                {
                    Logger.w("GroupManager", "connection is null send muc vote list failed");
                    emitter.onError(new IQException(IQException.OFFLINE));
                    return;
                }

                MucReviewListIq resp = null;
                MucReviewListIq query = new MucReviewListIq(mucRoomName);
                StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(query.getStanzaId()));

                try
                {
                    connection.sendStanza(query);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.w("GroupManager", "encounter excp(fail) when send muc vote list ");
                }

                try
                {
                    resp = (MucReviewListIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    if (e instanceof ClassCastException)
                    {
                        emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    Logger.w("GroupManager", "encounter excp(fail) when send muc vote list result");
                }
                finally
                {
                    collector.cancel();
                }

                if (resp == null)
                {
                    emitter.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                else
                {
                    emitter.onNext(resp.getResponse());
                    emitter.onComplete();
                }
            }
        });
    }
    
    /**
     * Creates a review with a title and attachments.
     */
    public Observable<MucReviewCreateResponse> createMucReview(final String groupName, final String title, final List<AttachmentInfo> atts)
    {
        return Observable.create(new ObservableOnSubscribe<MucReviewCreateResponse>()
        {
            @Override
            public void subscribe(ObservableEmitter<MucReviewCreateResponse> emitter) throws Exception
            {
                XMPPConnection connection = ConnectionManager.getInstance().getConnection();
                if (connection == null)
                {
                    Logger.w("GroupManager", "connection is null send create muc vote failed");
                    emitter.onError(new IQException(IQException.OFFLINE));
                    return;
                }

                MucReviewCreateIq resp = null;
                MucReviewCreateIq iq = new MucReviewCreateIq(groupName, title, atts);
                StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
                try
                {
                    connection.sendStanza(iq);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.w("GroupManager", "encounter excp(fail) when send create muc vote ready ");
                }

                try
                {
                    resp = (MucReviewCreateIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    if (e instanceof ClassCastException)
                    {
                        emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    Logger.w("GroupManager", "encounter excp(fail) when send create muc vote result");
                }
                finally
                {
                    collector.cancel();
                }

                if (resp == null)
                {
                    emitter.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                else
                {
                    emitter.onNext(resp.getmResponse());
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Submits my review with a reason. The reviewer is the logged-in username, read when the
     * subscription starts.
     */
    public Observable<MucReviewResponse> doReview(final String mucRoomName,final long reviewId,final String reason)
    {
        return Observable.create(new ObservableOnSubscribe<MucReviewResponse>()
        {

            @Override
            public void subscribe(ObservableEmitter<MucReviewResponse> emitter) throws Exception
            {
                XMPPConnection connection = ConnectionManager.getInstance().getConnection();

                if (connection == null)
                {
                    Logger.w("GroupManager", "connection is null send do vote failed");
                    emitter.onError(new IQException(IQException.OFFLINE));
                    return;
                }

                String userName = AppConfigManager.getInstance().getUsername();
                MucReviewIq iq = new MucReviewIq(mucRoomName, userName, reviewId, reason);
                StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));

                try
                {
                    connection.sendStanza(iq);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.w("GroupManager", "encounter excp(fail) when send do vote  detail ");
                }

                MucReviewIq resp = null;
                try
                {
                    resp = (MucReviewIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    if (e instanceof ClassCastException)
                    {
                        emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    Logger.w("GroupManager", "encounter excp(fail) when send do vote result");
                }
                finally
                {
                    collector.cancel();
                }

                if (resp == null)
                {
                    emitter.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                else
                {
                    emitter.onNext(resp.getmResponse());
                    emitter.onComplete();
                }
            }
        });
    }
    
    /**
     * Deletes the review on the server; the local review cache is not touched.
     */
    public Observable<MucReviewDeleteResponse> deleteMucReview(final String groupName, final long reviewId)
    {
        return Observable.create(new ObservableOnSubscribe<MucReviewDeleteResponse>() {

            @Override
            public void subscribe(ObservableEmitter<MucReviewDeleteResponse> emitter) throws Exception
            {
                XMPPConnection connection = ConnectionManager.getInstance().getConnection();

                if (connection == null)
                {
                    Logger.w("GroupManager", "connection is null send delete muc vote failed");
                    emitter.onError(new IQException(IQException.OFFLINE));
                    return;
                }

                MucReviewDeleteIq resp = null;
                MucReviewDeleteIq iq = new MucReviewDeleteIq(groupName, reviewId);
                StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
                try
                {
                    connection.sendStanza(iq);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.w("GroupManager", "encounter excp(fail) when delete muc vote  ");
                }

                try
                {
                    resp = (MucReviewDeleteIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    if (e instanceof ClassCastException)
                    {
                        emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    Logger.w("GroupManager", "encounter excp(fail) when send delete muc vote result");
                }
                finally
                {
                    collector.cancel();
                }

                if (resp == null)
                {
                    emitter.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                else
                {
                    emitter.onNext(resp.getmResponse());
                    emitter.onComplete();
                }
            }
        });
    }
    
    /**
     * Fetches one review's details without caching them.
     */
    public Observable<MucReviewInfoQueryResponse> queryMucReviewInfo(final String groupName, final long reviewId)
    {
        return Observable.create(new ObservableOnSubscribe<MucReviewInfoQueryResponse>() {

            @Override
            public void subscribe(ObservableEmitter<MucReviewInfoQueryResponse> emitter) throws Exception
            {
                XMPPConnection connection = ConnectionManager.getInstance().getConnection();

                if (connection == null)
                {
                    Logger.w("GroupManager", "connection is null send muc vote info failed");
                    emitter.onError(new IQException(IQException.OFFLINE));
                    return;
                }

                MucReviewInfoQueryIq resp = null;
                MucReviewInfoQueryIq query = new MucReviewInfoQueryIq(groupName, reviewId);
                StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(query.getStanzaId()));

                try
                {
                    connection.sendStanza(query);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.w("GroupManager", "encounter excp(fail) when send muc vote info");
                }

                try
                {
                    resp = (MucReviewInfoQueryIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    if (e instanceof ClassCastException)
                    {
                        emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    Logger.w("GroupManager", "encounter excp(fail) when send muc vote info result");
                }
                finally
                {
                    collector.cancel();
                }

                if (resp == null)
                {
                    emitter.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                else
                {
                    emitter.onNext(resp.getmResponse());
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Closes the review with this id on the server.
     */
    public Observable<MucReviewCloseResponse> closeMucReview(final String groupName, final long reviewId)
    {
        return Observable.create(new ObservableOnSubscribe<MucReviewCloseResponse>() {
            
            @Override
            public void subscribe(ObservableEmitter<MucReviewCloseResponse> emitter) throws Exception
            {

                final XMPPConnection connection = ConnectionManager.getInstance().getConnection();
                
                if (connection == null)
                {
                    Logger.w("GroupManager", "connection is null send close muc vote failed");
                    emitter.onError(new IQException(IQException.OFFLINE));
                    return;
                }
                
                MucReviewCloseIq resp = null;
                MucReviewCloseIq iq = new MucReviewCloseIq(groupName, reviewId);
                StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
                try
                {
                    connection.sendStanza(iq);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.w("GroupManager", "encounter excp(fail) when send close muc vote  ");
                }

                try
                {
                    resp = (MucReviewCloseIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    if (e instanceof ClassCastException)
                    {
                        emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    Logger.w("GroupManager", "encounter excp(fail) when send close muc vote result");
                }
                finally
                {
                    collector.cancel();
                }

                if (resp == null)
                {
                    emitter.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                else
                {
                    emitter.onNext(resp.getmResponse());
                    emitter.onComplete();
                }
            }
        });
    }
    
    /**
     * Checks the search cache by the id's hash code, the key addOneIntoTempGroup uses. An empty id
     * or no cache gives false.
     */
    public boolean isGroupInTempCache(String id)
    {
        boolean ret = false;
        if(TextUtils.isEmpty(id) || tempGroups == null)
        {
            
        }
        else if(tempGroups.get(id.hashCode()) != null)
        {
            ret = true;
        }
        return ret;
    }
    
    /**
     * Checks, in order, secure mode, membership, the group object and then the speaking rules, and
     * returns the tip for the first rule that blocks. In an only-owner-voice group, non-managers
     * are blocked whatever the type. Owners and managers there, and everyone in other groups, may
     * send only "audio" when only-audio is on.
     */
    public static String checkSendGroupMessage(String groupJid, String type)
    {
        String errorTips = null;
        if(!AKeyManager.isSecurity())
        {
            errorTips = StringUtils.getStrByResId(R.string.no_sec_mode_forbidden_send_msg);
        }
        else if (!GroupManager.getInstance().isGroupExist(groupJid))
        {
            errorTips = StringUtils.getStrByResId(R.string.you_not_in_group);
        }
        else
        {
            // groupJid is used as a simple-name key here, so a full name passes the check above
            // but finds nothing, giving the "not in this chat" tip.
            Group selectedGroup = GroupManager.getInstance().getGroupbySimplename(groupJid);
            if(selectedGroup == null)
            {
                errorTips = StringUtils.getStrByResId(R.string.not_in_this_chat);
            }
            else
            {
                // Returned unchanged when no rule below blocks the send.
                errorTips = "C-S-M-P";
                if (selectedGroup.isOnlyOwnerVoice())
                {
                    if (!selectedGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername()))
                    {
                        errorTips = StringUtils.getStrByResId(R.string.group_banned_select_mode);
                    }
                    else
                    {
                        if (selectedGroup.isOnlyAudio())
                        {
                            if (!"audio".equals(type))
                            {
                                errorTips = StringUtils.getStrByResId(R.string.group_audio_select_mode);
                            }
                        }
                    }
                }
                else
                {
                    if (selectedGroup.isOnlyAudio())
                    {
                        if (!"audio".equals(type))
                        {
                            errorTips = StringUtils.getStrByResId(R.string.group_audio_select_mode);
                        }
                    }
                }
            }
        }
        
        return errorTips;
    }
    
    /**
     * The pending join pipeline built by requestAutoJoinMUC; clearAutoJoinMUCRequest clears it.
     */
    Observable<String> autoJoinObservable;
    
    /**
     * Runs the pending auto-join only when both the pipeline and the shared subscriber exist. On
     * an io thread it polls every 100 ms until the account is online, runs the join pipeline, then
     * polls every 100 ms until the group appears in memory. The result goes to the subscriber on
     * the main thread. Both waits have no time limit, and an interrupt is logged without ending
     * them.
     */
    public void checkRequestJoinMUC(final String groupName)
    {
        if(autoJoinObservable == null || AKeyChatUtils.autoJoinMucSubscriber == null)
        {
            return;
        }
        
        Observable.create(new ObservableOnSubscribe<String>()
        {

            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                boolean userIsOnline = false;
                
                Logger.i("GroupManager","check auto join mcu,-1,"+Thread.currentThread().getName());
                
                do
                {
                    userIsOnline = AppConfigManager.getInstance().isOnline();
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    Logger.i("GroupManager", "check auto join group,is group exist?" + userIsOnline);
                }
                while(!userIsOnline);

                Logger.i("GroupManager","check auto join group,-2");
                emitter.onNext("ok");
                emitter.onComplete();
            }
        }).flatMap(new Function<String, ObservableSource<String>>()
        {

            @Override
            public ObservableSource<String> apply(String status) throws Exception
            {
                return autoJoinObservable;
            }
        }).map(new Function<String, String>()
        {
            
            @Override
            public String apply(String result) throws Exception
            {
                boolean ret = false;
                        
                do
                {
                    ret = isGroupExist(groupName);
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    Logger.i("GroupManager", "check auto join group,is group exist?" + ret);
                }
                while(!ret);
                return result;
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(AKeyChatUtils.autoJoinMucSubscriber);
    }
    
    /**
     * Disposes the subscriber's subscription if it is still active and drops the subscriber when
     * it had one. The pipeline is always dropped, so a later checkRequestJoinMUC does nothing
     * until requestAutoJoinMUC runs again.
     */
    public void clearAutoJoinMUCRequest()
    {
        if(AKeyChatUtils.autoJoinMucSubscriber != null && AKeyChatUtils.autoJoinMucSubscriber.disposable != null)
        {
            if(AKeyChatUtils.autoJoinMucSubscriber.disposable.isDisposed() == false)
            {
                AKeyChatUtils.autoJoinMucSubscriber.disposable.dispose();
            }
            AKeyChatUtils.autoJoinMucSubscriber = null;
        }
        
        this.autoJoinObservable = null;
    }
    
    /**
     * Only builds and stores the pipeline; nothing runs until checkRequestJoinMUC subscribes. When
     * it runs, it searches the server for the room, sends a join request, creates the request
     * notice from the search cache and emits "success". An unknown room or a failed request ends
     * in a RuntimeException error.
     */
    public void requestAutoJoinMUC(final String groupName)
    {
        Logger.i("GroupManager", "check auto join muc:" + groupName);
        
        autoJoinObservable = Observable.create(new ObservableOnSubscribe<String>()
        {
            @SuppressWarnings("unchecked")
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                Group retGroup = null;
                Object ret = queryStrangeGroupFromServer(groupName);
                if (ret instanceof SparseArray)
                {
                    SparseArray<Group> sbs = (SparseArray<Group>) ret;
                    // the last checked group is kept when no simple name matches
                    for (int i = 0; i < sbs.size(); i++)
                    {
                        retGroup = sbs.get(sbs.keyAt(i));
                        if (groupName.equals(retGroup.getSimpleName()))
                        {
                            break;
                        }
                    }
                }
                
                if (retGroup == null)
                {
                    emitter.onError(new RuntimeException("g is null"));
                    return;
                }
                else
                {
                    // The join request carries no message text.
                    String retSend = sendJoinGroupRequest(groupName, "");

                    if ("success".equals(retSend))
                    {
                        // Reads from the cache that queryStrangeGroupFromServer filled during the
                        // search above.
                        Group g = getOneGroupFromTempGroup(groupName);
                        if (g == null)
                        {
                            Logger.w("GroupManager", "g is null not generate notice");
                            emitter.onError(new RuntimeException("g is null"));
                        }
                        else
                        {
                            NoticeManager.getInstance().newGroupRequestNotice1(g, AppConfigManager.getInstance().getUsername());

                            emitter.onNext(retSend);
                            emitter.onComplete();
                        }
                    }
                    else
                    {
                        emitter.onError(new RuntimeException(retSend));
                    }
                }
            }
        });
    }
    
    /**
     * Owners and managers may always destroy remotely, and others follow the group's flag. Full or
     * simple ids are accepted; an unknown group or a null argument gives false.
     */
    public boolean isAllowRemoteDestroy(String groupId, String user)
    {
        boolean ret = false;
        
        if(groupId == null || user == null)
        {
            return ret;
        }
        
        String groupSimpleName = null;
        if(groupId.contains("@"))
        {
            groupSimpleName = groupId.split("@")[0];
        }
        else
        {
            groupSimpleName = groupId;
        }
        Group group = getGroupbySimplename(groupSimpleName);
        if(group != null)
        {
            if(group.isOwnerOrManager(user))
            {
                ret = true;
            }
            else
            {
                ret = group.isAllowRemoteDestroy();
            }
        }
        
        return ret;
    }
    
    /**
     * Owners and managers may always send to the black board, and others only when the group
     * doesn't forbid it. An unknown group or a null argument gives false.
     */
    public boolean isAllowSendBlackboard(String groupId, String user)
    {
        boolean ret = false;
        if(groupId == null || user == null)
        {
            return ret;
        }
        
        String groupSimpleName = null;
        if(groupId.contains("@"))
        {
            groupSimpleName = groupId.split("@")[0];
        }
        else
        {
            groupSimpleName = groupId;
        }
        Group group = getGroupbySimplename(groupSimpleName);
        if(group != null)
        {
            if(group.isOwnerOrManager(user))
            {
                ret = true;
            }
            else
            {
                ret = group.isForbiddenBlackBoard()?false:true;
            }
        }
        
        return ret;
    }
    
    /**
     * Sets the stick time in memory, posts ChannelStickEvent, then writes the stick column. Memory
     * is searched by the part before '@' but the row is matched on the full group_name, so name
     * must be the full room name for the database write to hit. Returns the changed-row count, or
     * -1 when the group isn't in memory or no helper is set.
     */
    private int stickGroupSession(String name, long stick)
    {
        int ret = -1;
        Group g = this.getGroupbySimplename(name.split("@")[0]);
        if (g == null)
        {
            Logger.w("GroupManager", "the group is not friend:" + name);
        }
        else
        {
            g.setStick(stick);
            EventBusUtils.sendEvent(new ChannelStickEvent("stick-group-event"));
            ret = updateGroupStickInDB(name,stick);
            Logger.i("GroupManager", "check update group stick time ret:" + ret +",time:"+stick+",name:"+name);
        }
        return ret;
    }
    
    /**
     * Runs stickGroupSession on the worker and discards its result.
     */
    public void stickGroupSessionAsync(final String groupName, final long stickTime)
    {
        addGroupManagerWork(new Executable()
        {
            @Override
            public void execute()
            {
                stickGroupSession(groupName, stickTime);
            }
        });
    }
    
    /**
     * Deferred: runs on the subscribing thread and emits the row count from stickGroupSession.
     */
    public Observable<Integer> stickGroupSessionWithRx(final String groupName, final long stickTime)
    {
        return Observable.create(new ObservableOnSubscribe<Integer>()
        {

            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception
            {
                int ret = stickGroupSession(groupName, stickTime);
                emitter.onNext(ret);
                emitter.onComplete();
            }
        });
    }
    
    //update stick time in db
    private int updateGroupStickInDB(String groupKey, long stick)
    {
        // Rows are matched by full group name; without a helper, -1 is returned.
        if(dbHelper == null)
        {
            Logger.w("GroupManager", "db helper is null");
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("stick", Long.valueOf(stick));
        int ret = dbHelper.update("groups", values, "group_name=?", new String[]{groupKey});
        return ret;
    }
    
    /**
     * Asks the server for the group's key bundle with a blocking request. A typed reply stores the
     * bundle on the group in memory, rewrites its whole row and returns it; any other reply or an
     * exception gives null. The group is looked up by the argument as given, so a simple name is
     * needed for the local update.
     */
    public E2EKeysPrivateBundle queryGroupPrivateKeyBundle(String group)
    {
        E2EKeysPrivateBundle keypool = null;
        Stanza response;
        try
        {
            response = ConnectionManager.getInstance().sendIQAndWait(new MucroomKeyBundleQueryIq(group));
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            Logger.w("GroupManager", "query key bundle failed");
            
            return keypool;
        }
        if (response instanceof MucroomKeyBundleQueryIq)
        {
            MucroomE2EKeyBundleQueryResponse r = ((MucroomKeyBundleQueryIq) response).getProtoResponse();
            Group g = GroupManager.getInstance().getGroupbySimplename(group);
            if (g != null)
            {
                g.setmKeyBundle(r.getKeybundle());
                try
                {
                    GroupManager.getInstance().updateWholeGroupInfoInDB(g);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            keypool = r.getKeybundle();
        }
        else
        {
            Logger.w("GroupManager", "can't get group : " + group + "'s key bundle");
        }

        return keypool;
    }
}
