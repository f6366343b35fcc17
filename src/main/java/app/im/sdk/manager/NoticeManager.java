/*
 * Stores friend, group and call notices as rows of the im_notice table and turns them into Android
 * system notifications. A single instance is created lazily and shared. Its database methods
 * depend on init having been given a DataBaseHelper, and each wrapper falls back to -1, 0 or null
 * (with a warning log) while the helper is null, before init or after destroy. The notice creators
 * save a row, broadcast a refresh and call a dispatcher. Each dispatcher loads an avatar bitmap on
 * the io scheduler, builds the text on the main thread and passes it to showNotification, which
 * posts under a tag and id pair that the clear methods cancel again. messageNotifyWith records
 * which conversation last filled the shared message slot, so clearing another conversation leaves
 * that slot alone.
 */
package app.im.sdk.manager;

import ak.application.AKApplication;
import ak.db.DataBaseHelper;
import ak.rx.BaseObserver;
import app.im.AppContext;
import app.im.R;
import app.im.module.ChannelInfo;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IMMessage;
import app.im.module.Notice;
import app.im.module.UnStableCallInfo;
import app.im.module.User;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.JumpActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.ui.activity.UnStableInCallScreen;
import ak.im.ui.activity.UserNoticeActivity;
import app.utils.AKeyChatUtils;
import app.utils.ContinuousImChecker;
import app.utils.DateUtils;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;


import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.UUID;

import org.pjsip.pjsua2.app.CallActivity;

/**
 * 好友通知 的 数据管理类
 */

public class NoticeManager {

    /**
     * Null until init and again after destroy; every query and update wrapper below checks it
     * before touching the database.
     */
    private DataBaseHelper dbHelper = null;
    /**
     * Only stored by the setter and returned by the getter below; nothing else in this class reads
     * it.
     */
    private User currentCallUser = null;
    /**
     * The application context from AppContext.get(), captured once in the constructor and used for
     * resources, intents and notification building.
     */
    private Context context = null;
    private NotificationManager notificationManager = null;
    private int counter = 0;
    /**
     * Conversation name that owns the notification under tag message_notice_tag with id 2. It is
     * written in the main-thread onNext callbacks and read by clearIMMessageNotify from any caller
     * thread, so volatile makes the latest write visible. The channel dispatcher sets it to null.
     */
    private volatile String messageNotifyWith = null;

    /**
     * Private, so getInstance is the only way to obtain the manager; the database helper is not
     * available yet and has to be supplied through init.
     */
    private NoticeManager(){
        context = AppContext.get();
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The JVM initialises this holder class on the first getInstance call, so the constructor runs
     * once, lazily, under class-initialisation locking.
     */
    private static class InstanceHolder{
        static NoticeManager instance = new NoticeManager();
    }

    public static NoticeManager getInstance(){
        return InstanceHolder.instance;
    }

    /**
     * Closes the database and drops the helper; later database calls log a warning and return
     * their fallback values until init is called again.
     */
    public void destroy() {
        if (dbHelper != null) {
            dbHelper.closeDatabase(null);
            dbHelper = null;
        }
    }

    /**
     * Has to run before any notice query, insert or update gives real results; calling it again
     * simply replaces the helper.
     */
    public void init(DataBaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Plain getter for currentCallUser; returns null until the setter has been called.
     */
    public User getmCurrentCallUser() {
        return currentCallUser;
    }

    public void setmCurrentCallUser(User mCurrentCallUser) {
        this.currentCallUser = mCurrentCallUser;
    }

    /**
     * 查询通知是否存在。
     */
    public synchronized boolean isNoticeExists(String noticeWith, String type,
                                               String src, String status) {
        // Without a helper the answer is false, so the callers in the request-notice paths then
        // insert a new row instead of updating one.
        if (dbHelper == null){
            Logger.w("NoticeManager", "db helper is null");
            return  false;
        }
        else if (src == null)
            return dbHelper.isExistsBySQL(
                    "select _id from im_notice where with =? and type = ? and dispStatus<>?"
                    , new String[] { noticeWith, type,"hide"});
        else
            return dbHelper.isExistsBySQL(
                    "select _id from im_notice where with =? and type = ? and dispStatus<>? and src=? and status=?"
                    , new String[] { noticeWith, type,"hide", src, status});
    }

    /**
     * 保存通知
     * @param notice 通知消息
     * @return 保存成功的通知ID，失败则返回-1
     */
    public long saveNotice(Notice notice) {
        // The insert uses every column except _id, which the table assigns and which comes back as
        // the return value.
        Logger.d("NoticeManager", "save notice:"+notice);
        ContentValues contentValues = new ContentValues();
        // An empty content is left out of the insert, so that column keeps whatever default the
        // table gives it instead of an empty string.
        if (StringUtils2.notEmpty(notice.getContent())){
            contentValues.put("content",
                    StringUtils2.doEmpty(notice.getContent()));
        }
        contentValues.put("title", notice.getTitle());
        contentValues.put("type", notice.getType());
        contentValues.put("readStatus", notice.getReadStatus());
        contentValues.put("dispStatus", notice.getDispStatus());
        contentValues.put("with", notice.getWith());
        contentValues.put("status", notice.getStatus());
        contentValues.put("time", notice.getTime());
        contentValues.put("src", notice.getSrc());
        contentValues.put("avatar_url", notice.getAvatarUrl());
        // Returns the new row id from the helper, or -1 when no helper is set; the notice creators
        // compare against -1 before broadcasting.
        return insert("im_notice", contentValues);
    }

    /**
     * 更新通知的状态
     * @param noticeId 通知消息ID
     * @param newStatus 新状态
     */
    public void updateStatusById(String noticeId, String newStatus) {
        // The count returned by updateById is ignored, so an unknown id or a missing helper
        // changes nothing and reports nothing.
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", newStatus);
        updateById("im_notice", noticeId, contentValues);
    }

    /**
     * 更新通知的时间
     * @param noticeId 通知ID
     * @param newTime 新的通知时间
     */
    public void updateTimeById(String noticeId, String newTime) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("time", newTime);
        updateById("im_notice", noticeId, contentValues);
    }
    /**
     * 根据id将通知更新为待接受的加好友通知
     * @param noticeId 通知ID
     */
    public void updateNoticeById(String noticeId, String _time){
        // Overwrites time, type and status whatever the row held before, so any notice id becomes
        // a pending add_friend_notify request with status wait_accept.
        ContentValues contentValues = new ContentValues();
        contentValues.put("time", _time);
        contentValues.put("type","add_friend_notify");
        contentValues.put("status", "wait_accept");
        updateById("im_notice", noticeId, contentValues);
    }

    /**
     * 根据ID获取Notice
     * @param noticeId 通知ID
     * @return Notice对象
     */
    public Notice getNoticeById(String noticeId) {
        // Returns null when no helper is set; otherwise the helper's queryForObject maps the
        // matching row through toNotice.
        return queryForObject(new DataBaseHelper.RowMapper<Notice>() {
            @Override
            public Notice mapRow(Cursor resultSet, int rowNum) {
                return toNotice(resultSet);
            }
        }, "select * from im_notice where _id=?",
                new String[]{noticeId});
    }

    /**
     * 将cursor对象转换为Notice对象
     * @param resultSet cursor对象
     * @return Notice对象
     */
    private Notice toNotice(Cursor resultSet){
        // Columns are looked up by name, so the query has to select every column read here; all
        // callers in this class use select *.
        if (null == resultSet) return null;
        Notice notice = new Notice();
        notice.setId(resultSet.getString(resultSet.getColumnIndex("_id")));
        notice.setType(resultSet.getString(resultSet.getColumnIndex("type")));
        notice.setContent(resultSet.getString(resultSet.getColumnIndex("content")));
        notice.setTitle(resultSet.getString(resultSet.getColumnIndex("title")));
        notice.setStatus(resultSet.getString(resultSet.getColumnIndex("status")));
        notice.setWith(resultSet.getString(resultSet.getColumnIndex("with")));
        notice.setSrc(resultSet.getString(resultSet.getColumnIndex("src")));
        notice.setTime(resultSet.getString(resultSet.getColumnIndex("time")));
        notice.setDispStatus(resultSet.getString(resultSet.getColumnIndex("dispStatus")));
        notice.setReadStatus(resultSet.getString(resultSet.getColumnIndex("readStatus")));
        notice.setAvatarUrl(resultSet.getString(resultSet.getColumnIndex("avatar_url")));
        return notice;
    }

    /****
     * 查询联系人By 中间人、状态
     * @param jid 联系人jid
     * @param type 中间人
     * @param status 状态
     * @return Notice对象集合
     */
    public List<Notice> getNoticesByWithSrcAndStatus(String jid, String type,String status) {
        // The second argument is bound to the src column, not the type column; hidden rows are
        // excluded and status must match exactly.
        return queryForList(new DataBaseHelper.RowMapper<Notice>() {
            @Override
            public Notice mapRow(Cursor resultSet, int rowNum) {
                return toNotice(resultSet);
            }
        }, "select * from im_notice where with=? and src=? and dispStatus!=? and status=? ",new String[]{jid,type,"hide",status});
    }

    /**
     * Matches every type for the given with value except rows whose dispStatus is hide; returns
     * null when no helper is set.
     */
    public List<Notice> getNoticeByWith(String with){
        return queryForList((resultSet, rowNum) -> toNotice(resultSet),
                "SELECT * FROM im_notice WHERE with =? AND dispStatus !=? ",
                new String[]{with, "hide"});
    }

    /*******
     * 获取消息数目通过消息状态
     * @param status 状态
     * @return 数目
     */
    public int getNoticeCountByStatus(String status) {
        // Counts across every type and dispStatus, hidden rows included;
        // dispatchRosterMessageNotify uses it with add_request to choose between a single and a
        // summary notification.
        return getCount("select _id from im_notice where status=?" ,new String[]{status});
    }

    /**
     * 获取通知词条数
     * @param type 消息类型
     * @param readStatus 读取状态
     * @param dispStatus 显示状态
     * @return 通知词条数
     */
    public Integer getNoticeCountByTypeAndReadStatus(String type, String readStatus, String dispStatus) {
        // Exact match on all three columns; the dispatchers pass unread and display to count the
        // notices of one type that are still shown and unread.
        return getCount("select _id from im_notice where type=? and readStatus=? and dispStatus=?" ,new String[]{type,readStatus, dispStatus});
    }

    /****
     * 获取未读通知消息
     * @return 未读通知消息的数量
     */
    public int getUnreadNoticeCount() {
        // Counts unread rows with dispStatus display of every type; the explicit null check makes
        // the result 0 without the warning getCount would log.
        Integer NoticeNum = 0;
        if (dbHelper != null)
            NoticeNum = getCount("select _id from im_notice where readStatus=? and dispStatus=?", new String[] { "unread" , "display" });
        return NoticeNum;
    }

    /****
     * 获取未读并且可显示的添加好友消息的数量
     * @return 未读并且可显示的添加好友消息的数量
     */
    public int getUnreadRequestAddFriendNoticeCount() {
        // Narrows the unread, displayed count to rows whose status is add_request, which
        // newFriendAddRequestNotice writes for incoming friend requests.
        Integer NoticeNum = 0;
        if (dbHelper != null)
            NoticeNum = getCount("SELECT _id FROM im_notice WHERE readStatus=? AND dispStatus=? AND status=?",
                    new String[] { "unread" , "display", "add_request" });
        return NoticeNum;
    }

    /****
     * 获取未读通知消息
     * @param type 通知类型
     * @return 未读通知消息的数量
     */
    public int getUnreadNoticeCount(String type) {
        // type is used as a substring pattern, so group counts every unread displayed type
        // containing it, such as group_invited_notify and group_kicked_notify; a % or _ inside
        // type also acts as a wildcard.
        Integer NoticeNum = 0;
        if (dbHelper != null)
            NoticeNum = getCount("select _id from im_notice where readStatus=? and dispStatus=? and type like ? ",
                    new String[] { "unread" , "display", "%" + type + "%" });
        return NoticeNum;
    }

    /**
     * 更新添加好友通知的状态
     * @param uid 为好友的jid
     * @param prevstatus 原状态
     * @param newstatus 新状态
     */
    public void updateAddFriendNotice(String uid, String prevstatus,
                                      String newstatus) {

        // Each argument is needed for the where clause, so a null one stops the update with a log
        // instead of binding null.
        if (dbHelper == null || uid == null
                || prevstatus == null || newstatus == null) {

            Logger.w("NoticeManager",
                    "some var is null ,update failed,with:" + uid
                            + ",original status:" + prevstatus
                            + ",final status:" + newstatus);
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("status", newstatus);
        // Moves every row for this with value from prevstatus to newstatus, whatever its type; n
        // is the number of rows changed.
        int n = update("im_notice", cv, "with = ? and status=?",
                new String[] { uid, prevstatus });
        Logger.i("NoticeManager","update result:"+n);
    }
    /********
     * 更新添加好友通知
     * @param uid  为对方jid
     * @param content 通知消息
     */
    public void updateAddFriendNoticeTips(String uid,String content){
        if (dbHelper == null || uid == null) {
            Logger.w("NoticeManager","some var is null ,update failed,with:"+uid);
            return;
        }
        // Rows of type add_friend_notify whose status is this first marker value are set back to
        // wait_accept; the second call does the same for the other marker, which updateUserReject1
        // writes.
        updateStatusByWithAndStatus(uid, "add_friend_notify",
                "wait_accept",
                "UkVKRUNU"
        );
        updateStatusByWithAndStatus(uid, "add_friend_notify",
                "wait_accept",
                "UkVKRUNUED"
        );
        // After the status resets, the content of the incoming request rows (status add_request)
        // for the same with value is replaced with the new text.
        ContentValues cv = new ContentValues();
        cv.put("content", content);
        update("im_notice",
                cv,
                "with = ? and status=?",
                new String[] { uid , "add_request" }
        );
    }
    /**
     * 更新Notice的状态 WARNING : update查询出的配置notices的status，全部配置给status
     * @param with 为用户jid etc
     * @param src 为中间人（邀请入群的管理员）(使用已有该表字段) etc
     * @param type 通知类型
     * @param status 通知状态
     */
    public int updateStatusByWithAndSrc(String with, String src, String type,
                                        String status) {

        // Every displayed row matching with, src and type gets the new status, whatever its
        // current status; the count, or -1 without a helper, is returned.
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        int r = update(
                "im_notice",
                cv,
                "with=? and src=? and type=? and dispStatus=?",
                new String[] { with, src, type, "display" }
        );
        Logger.i("NoticeManager", "update notice result:" + r);
        return r;
    }

    /**
     * @param with
     *            为用户jid etc
     * @param src
     *            为中间人（邀请入群的管理员）(使用已有该表字段) etc
     * @param type
     *            通知类型
     * @param newstatus
     *            新状态
     * @param oldstatus
     *            原状态
     */
    public void updateStatusByWithAndSrc(String with, String src, String type,
                                         String newstatus, String oldstatus) {

        // Same match as the four-argument overload plus status = oldstatus, so only rows still in
        // the expected state move; the count is only logged.
        ContentValues cv = new ContentValues();
        cv.put("status", newstatus);
        int r = update(
                "im_notice",
                cv,
                "with=? and src=? and type=? and dispStatus=? and status=?",
                new String[] { with, src, type, "display", oldstatus }
        );
        Logger.i("NoticeManager", "update notice result:" + r);
    }

    /**
     * 更新Notice的状态 WARNING : update查询出的配置notices的status，只更新符合原状态的notices
     * @param with 为用户jid etc
     * @param type 通知类型
     * @param newstatus 新状态
     * @param oldstatus 原状态
     */
    public void updateStatusByWithAndStatus(String with, String type,
                                            String newstatus, String oldstatus) {

        // Unlike the WithAndSrc variants there is no dispStatus filter, so hidden rows that match
        // are updated too.
        ContentValues cv = new ContentValues();
        cv.put("status", newstatus);
        int r = update(
                "im_notice",
                cv,
                "with=? AND type=?  AND status =?",
                new String[] { with, type, oldstatus }
        );
        Logger.i("NoticeManager", "update notice result:" + r);
    }

    /**
     * 更新指定类型的所有消息的处置状态
     * @param dispstatus 处置状态
     * @param type 消息的类型
     */
    public void updateAllDispStatus(String dispstatus,String type) {
        ContentValues cv = new ContentValues();
        cv.put("dispStatus", dispstatus);
        // Substring match on type, so passing group changes the dispStatus of every group_* notice
        // at once.
        update("im_notice", cv, "type like ?",new String[]{"%"+type+"%"});
    }


    /**
     * 更新 指定的处置状态
     * @param noticeId 消息ID
     * @param newDispstatus 处置状态
     */
    public void updateDispStatusById(String noticeId, String newDispstatus) {
        // Sets dispStatus for one row; the queries in this class leave out rows whose dispStatus
        // is hide.
        ContentValues cv = new ContentValues();
        cv.put("dispStatus", newDispstatus);
        updateById("im_notice", noticeId, cv);
    }
    /**
     * 更新已读通知状态
     * @param noticeId 消息ID
     * @param newReadstatus 已读状态
     */
    public void updateReadStatusById(String noticeId, String newReadstatus) {
        // Only readStatus changes; the unread counters pick the row up or drop it on their next
        // query.
        ContentValues cv = new ContentValues();
        cv.put("readStatus", newReadstatus);
        updateById("im_notice", noticeId, cv);
    }

    /**
     * 更新指定的消息内容
     * @param noticeId
     * @param newcontent
     */
    public void updateContentById(String noticeId, String newcontent) {
        // Replaces the content of one row by id; nothing is broadcast, so any refresh is left to
        // the caller.
        ContentValues cv = new ContentValues();
        cv.put("content", newcontent);
        updateById("im_notice", noticeId, cv);
    }

    /*****
     * 根据处置状态分页查询通知记录
     * @return 相应处置状态的记录
     */
    public List<Notice> getAllNoticeListByDispStatus(String dispstatus,
                                                     String type, int page, int pageSize) {
        // page is 1-based and becomes the offset: page 3 with pageSize 20 binds offset 40 and
        // limit 20, giving rows 41 to 60 ordered by the time text, newest first.
        String sql = "select * from im_notice where dispStatus=? and type like ? order by time desc limit ? , ? ";
        String[] whereargs = new String[] { dispstatus, "%" + type + "%", (page - 1) * pageSize + "", pageSize + "" };

        return queryForList((resultSet, rowNum) -> toNotice(resultSet),sql, whereargs);
    }

    /**
     * 最近一条群通知是否是新群通知
     * @return
     */
    public boolean isGroupNewNotice(){
        // Reads only the type column of the newest displayed row (offset 0, limit 1 bound as
        // strings); null comes back when there is no row or no helper.
        String type = queryForObject((resultSet, rowNum) -> resultSet.getString(resultSet
                .getColumnIndex("type")), "select * from im_notice where dispStatus=? order by time desc limit ? , ? ", new String[]{"display", 0+"", 1+""});

        // Any type other than the four friend types counts as a group notice, so an empty table or
        // no helper gives false and any other newest type gives true.
        if (type != null){
            return !(type.equals("add_friend_notify")
                    || type.equals("acc_friend_notify") || type.equals("delete_friend_notify")
                    || type.equals("be_delete_friend_notify" ));
        }
        return false;
    }

    /**
     * 删除指定的通知
     * @param id 通知id
     */
    public synchronized void delNoticeById(String id) {

        // Synchronized with isNoticeExists on this instance; without a helper the delete is
        // skipped with only a warning.
        if (dbHelper == null)
            Logger.w("NoticeManager","null db helper for del notice by id");
        else
            dbHelper.deleteById("im_notice", id);
    }
    /****
     * 删除与指定对象相关的通知
     * @param with 对象jid
     * @return 删除的数目
     */
    public int delNoticeByWith(String with) {
        // Removes every row for this with value whatever its type or dispStatus; an empty name
        // returns 0 without touching the database.
        if (StringUtils2.empty(with))
            return 0;
        else
            return deleteByCondition("im_notice", "with=?",
                    new String[] { with });

    }

    /**
     * Moves this friend's wait_accept rows to a marker status; updateAddFriendNoticeTips sets
     * add_friend_notify rows with this marker back to wait_accept.
     */
    public void updateUserReject1(String friendUid) {
        updateAddFriendNotice(friendUid,
                "wait_accept",
                "UkVKRUNUED"
        );
    }

    /**
     * Moves this friend's add_request rows to the other marker value used by
     * updateAddFriendNoticeTips; updateAddFriendNotice logs the number of rows changed.
     */
    public void updateUserReject2(String friendUid) {
        updateAddFriendNotice(friendUid,
                "add_request",
                "UkVKRUNU"
        );
    }

    /**
     * Deletes every row with the given dispStatus, for example every hidden notice; an empty value
     * returns 0 with no query.
     */
    public int delNoticeDispStatus(String dispstatus) {

        if (StringUtils2.empty(dispstatus))
            return 0;
        else
            return deleteByCondition("im_notice", "dispStatus=?",
                    new String[] { dispstatus });
    }

    /**
     * 创建群后产生的通知
     */
    public void newGroupCreateNotice(Group g) {

        // Stored as already read, so it never adds to the unread counts, and no system
        // notification is posted for it.
        Notice notice = new Notice();
        notice.setReadStatus("read");
        notice.setWith(g.getName());
        notice.setTitle(g.getNickName());
        notice.setType("group_created_notify");
        notice.setDispStatus("display");
        notice.setTime(DateUtils.getCurDateStr());
        notice.setAvatarUrl(g.getAvatarUrl());
        long back = saveNotice(notice);
        if (back != -1)
            AppContext.sendRefreshNoticeBroadcast();
    }

    /**
     * 自己主动退群产生的通知
     */
    public void newGroupQuitNotice(Group g) {

        // Stored as read; after a successful save the group's message notifications are also
        // cleared, because the user has left the group.
        Notice notice = new Notice();
        notice.setReadStatus("read");
        notice.setWith(g.getName());
        notice.setTitle(g.getNickName());
        notice.setType("group_quit_notify");
        notice.setDispStatus("display");
        notice.setTime(DateUtils.getCurDateStr());
        notice.setAvatarUrl(g.getAvatarUrl());
        long back = saveNotice(notice);
        if (back != -1) {
            AppContext.sendRefreshNoticeBroadcast();

            // Cancels the group's untagged notification, the shared message slot if this group
            // owns it, and the group's at-message notifications.
            NoticeManager.getInstance().clearIMMessageNotify(
                    g.getName()
            );
        }
    }

    /**
     * Stored unread, so the save has to come before dispatchIMGroupEventNotify, whose count of
     * unread group_invited_notify rows then includes this notice.
     */
    public void newGroupInvitedNotice(Group g) {
        Notice notice = new Notice();
        notice.setReadStatus("unread");
        notice.setWith(g.getName());
        notice.setTitle(g.getNickName());
        notice.setType("group_invited_notify");
        notice.setDispStatus("display");
        notice.setTime(DateUtils.getCurDateStr());
        notice.setAvatarUrl(g.getAvatarUrl());

        long back = saveNotice(notice);
        if (back != -1) {
            AppContext.sendRefreshNoticeBroadcast();

            dispatchIMGroupEventNotify(notice);
        }
    }

    public void newGroupRequestNotice2(Group g, String from, String resion) {

        // The requester is looked up to get a display name; when the lookup fails a generic
        // somebody label is used instead.
        User u = UserManager.getInstance()
                .getUserInfoByName(from, false, false);
        StringBuilder b = new StringBuilder();
        if (u != null)
            b.append(u.getDisplayNickName());
        else
            b.append(AppContext.get().getString(R.string.somebody));
        // Content reads as the requester's name, a space, the request label, a colon and then the
        // reason text exactly as passed.
        b.append(" ").append(AppContext.get()
                .getString(R.string.request_join_group)).append(":").append(resion);

        Notice notice = new Notice();
        notice.setReadStatus("unread");
        notice.setWith(g.getName());
        notice.setTitle(g.getNickName());
        notice.setType("group_request_notify_2");//new group request notice for group owner
        notice.setDispStatus("display");
        notice.setTime(DateUtils.getCurDateStr());
        notice.setSrc(from);
        notice.setContent(b.toString());
        notice.setStatus("wait_handle");
        notice.setAvatarUrl(g.getAvatarUrl());

        // A pending request from the same src for the same group already on record only has its
        // content replaced; no second row is made and the time is kept.
        if (isNoticeExists(g.getName(), "group_request_notify_2", from, "wait_handle")) {
            Logger.w("NoticeManager", "notice had exist");
            updateJoinGroupRequestNotice(notice.getWith(), notice.getSrc(), notice);
        } else {
            long back = saveNotice(notice);
            if (back != -1) {
                AppContext.sendRefreshNoticeBroadcast();
            }
        }
    }

    /**
     * Stored as read with status wait_reply and src set to the owner, or an empty string when
     * owner is null.
     */
    public void newGroupRequestNotice1(Group g, String owner) {
        Notice notice = new Notice();
        notice.setReadStatus("read");
        notice.setWith(g.getName());
        notice.setTitle(g.getNickName());
        notice.setType("group_request_notify_1");//new group request notice
        notice.setDispStatus("display");
        notice.setTime(DateUtils.getCurDateStr());
        if (owner == null)
            notice.setSrc("");
        else
            notice.setSrc(owner);
        notice.setStatus("wait_reply");
        notice.setAvatarUrl(g.getAvatarUrl());
        // When owner is null, isNoticeExists matches on group and type alone, so any visible
        // group_request_notify_1 row for this group counts as existing.
        if (isNoticeExists(g.getName(), "group_request_notify_1", owner, "wait_reply")) {
            Logger.w("NoticeManager", "notice had exist");
            // An existing match is refreshed in place, and no new row is added.
            ContentValues cv = new ContentValues();
            cv.put("title", notice.getTitle());
            cv.put("time", notice.getTime());
            cv.put("avatar_url", notice.getAvatarUrl());
            // The two branches mirror the isNoticeExists lookup: a null owner refreshes every
            // non-hidden row of this type for the group, otherwise only the owner's wait_reply
            // rows.
            if (owner == null)
                update("im_notice", cv, "with=? and type=? and dispStatus<>?",
                        new String[] { g.getName(), "group_request_notify_1", "hide" });
            else
                update("im_notice", cv, "with=? and type=? and dispStatus<>? and src=? and status=?",
                        new String[] { g.getName(), "group_request_notify_1", "hide", owner, "wait_reply" });
            // The refresh broadcast is sent even if the update matched no row.
            AppContext.sendRefreshNoticeBroadcast();
        } else {
            long back = saveNotice(notice);
            if (back != -1)
                AppContext.sendRefreshNoticeBroadcast();
        }
    }

    /**
     * 用户被踢出群后产生的通知
     */
    public void newGroupKickedNotice(String grouptitle, Group newgroup, final String kickType, final String adminId) {
        // kickType must not be null because equals is called on it; kick and any unknown value
        // give group_kicked_notify, removefriends_kick gives group_kicked_rv_fr_notify.
        Notice notice = new Notice();
        notice.setReadStatus("unread");
        notice.setWith(newgroup.getName());
        notice.setTitle(grouptitle);
        if (kickType.equals("kick")) {
            notice.setType("group_kicked_notify");//kicked type
        } else if (kickType.equals("removefriends_kick")) {
            notice.setType("group_kicked_rv_fr_notify");//remove friends kicked type
        } else {
            notice.setType("group_kicked_notify");//kicked type
        }
        notice.setDispStatus("display");
        notice.setTime(DateUtils.getCurDateStr());
        // No avatar URL is set on this notice, unlike the other group notices, so the avatar_url
        // column gets null.
        long noticeId = saveNotice(notice);
        Logger.i("NoticeManager", "newGroupKickedNotice noticeId: " + noticeId);
        if (noticeId != -1) {
            AppContext.sendRefreshNoticeBroadcast();
            // The kick notification is sent only after the row is saved, because its unread count
            // of this type decides between a single and a summary notification.
            NoticeManager.getInstance().dispatchIMGroupKickMemberNotify(
                    notice, newgroup, grouptitle, adminId);
        }
    }

    /****
     * 处理入群申请的推送
     * @param g 群
     * @param requesterName 申请方
     */
    public void dispatchNewGroupRequest2(final Group g, final String requesterName) {

        // The pending request text is built from requesterName only. The database is not read.
        if (g == null) {
            // A null group logs and returns before any avatar load, so nothing is posted.
            Logger.w("NoticeManager", "null g x");
            return;
        }

        // The group avatar is fetched on the io scheduler with the default group icon as the
        // fallback resource; errors are only printed and no notification appears.
        AvatarManager.getInstance().getAvatarBitmap(
                context, AvatarManager.getInstance().getGroupAvatarUri(g),
                R.drawable.ic_default_group).subscribeOn(Schedulers.io()).observeOn(
                        AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Bitmap>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {

                        // Content is the requester name followed by the request suffix; the
                        // database is not consulted for earlier requests.
                        String content = requesterName
                                + context.getResources().getString(
                                R.string.xx_req_join_group);
                        String title = g.getNickName();
                        String tip = context.getString(R.string.join_group_req);

                        Intent intent = new Intent(context, UserNoticeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("notice_content_intent_flag", true);

                        // group_notice_tag with id 1 is the slot shared by group events and friend
                        // requests, so this replaces whatever event notification was showing; it
                        // auto-cancels, can be cleared and plays sound.
                        showNotification("group_notice_tag",
                                1, bitmap, title, content, tip, intent,
                                true, true, false, true, false);
                    }
                });
    }

    public void dispatchNewGroupRequest1(final Group g, final String ownerName, final String msg) {

        // Same null guard as dispatchNewGroupRequest2; nothing is posted without a group.
        if (g == null) {
            Logger.w("NoticeManager", "null g x");
            return;
        }

        // Avatar loading and threading are the same as for the join-request notification above.
        AvatarManager.getInstance().getAvatarBitmap(
                context,
                AvatarManager.getInstance().getGroupAvatarUri(g),
                R.drawable.ic_default_group
        ).subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Bitmap>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {

                        // Only the exact string reject chooses the rejected text; any other msg,
                        // null included, gives the agreed text.
                        String content = "reject".equals(msg) ? ownerName
                                + context
                                .getString(R.string.xx_reject_join_group)
                                : ownerName
                                + context
                                .getString(R.string.xx_agree_join_group)
                                ;

                        String title = g.getNickName();
                        String tip = context.getString(R.string.join_group_req);

                        Intent intent = new Intent(context, UserNoticeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("notice_content_intent_flag", true);

                        // Posts into the shared group slot (tag group_notice_tag, id 1), replacing
                        // any event notification shown there.
                        showNotification("group_notice_tag",
                                1, bitmap, title, content, tip, intent,
                                true, true, false, true, false);
                    }
                });
    }


    /**
     * destroyType selects the stored type: destory gives group_destroyed_notify,
     * removefriends_destroy gives one of two variants, quit_destroy and owner_destroy their own
     * types, and anything else falls back to group_destroyed_notify.
     */
    public void newGroupDestroyedNotice(String grouptitle, String group, String destroyType) {
        Notice notice = new Notice();
        notice.setReadStatus("unread");
        notice.setWith(group);
        notice.setTitle(grouptitle);
        if ("destory".equals(destroyType)) {
            notice.setType("group_destroyed_notify");//destroyed type
        } else if ("removefriends_destroy".equals(destroyType)) {
            // Group names that begin with the logged-in username get the _2 variant; for example,
            // with username alice, a group named alice123@host takes that branch.
            if (group.startsWith(AppConfigManager.getInstance().getUsername())) {
                notice.setType("group_destroyed_rv_fr_notify_2");//removefriends destroyed type self create group
            } else {
                notice.setType("group_destroyed_rv_fr_notify");//removefriends destroyed type not self create group
            }
        } else if ("quit_destroy".equals(destroyType)) {
            notice.setType("group_destroyed_quit_notify");//quit type
        } else if ("owner_destroy".equals(destroyType)) {
            // The owner's own destroy is stored as read, so it does not raise the unread counts.
            notice.setReadStatus("read");
            notice.setType("destroy_group_notify");// skip it for current talk destroy
        } else {
            notice.setType("group_destroyed_notify");//destroyed type
        }

        notice.setDispStatus("display");
        notice.setTime(DateUtils.getCurDateStr());
        long back = saveNotice(notice);
        if (back != -1) {
            AppContext.sendRefreshNoticeBroadcast();
            // The owner case skips the event notification; of the other types,
            // dispatchIMGroupEventNotify only builds one for group_destroyed_notify, so the
            // remaining destroy types post nothing there.
            if (!"owner_destroy".equals(destroyType))
                NoticeManager.getInstance().dispatchIMGroupEventNotify(
                        notice
                );
            // Runs for every destroy type once the row is saved, removing the group's message and
            // at-message notifications.
            NoticeManager.getInstance().clearIMMessageNotify(
                    group
            );
        }
     }

    /**
     * Records an add_friend_notify row with status wait_accept, stored as read; it returns the row
     * id or -1 and sends neither a broadcast nor a notification.
     */
    public long newAddFriendRequestNotice(User u) {

        Notice notice = new Notice();
        notice.setReadStatus("read");
        notice.setWith(u.getJID());
        notice.setTitle(u.getDisplayName());
        notice.setType("add_friend_notify");
        notice.setStatus("wait_accept");
        notice.setDispStatus("display");
        notice.setTime(DateUtils.getCurDateStr());
        notice.setContent(u.getDisplayName());
        notice.setAvatarUrl(u.getHeadImgThumb());
        return saveNotice(notice);
    }

    /********保存加好友通知消息
     * @param _jid 加好友通知条目的jid
     * @param _body 消息
     */
    public void newFriendAddRequestNotice(String _jid, String _body) {


        // An incoming request is stored unread as acc_friend_notify with status add_request; that
        // status is what dispatchRosterMessageNotify counts.
        Notice notice = new Notice();
        notice.setReadStatus("unread");
        notice.setWith(_jid);
        notice.setType("acc_friend_notify");
        notice.setStatus("add_request");
        notice.setDispStatus("display");
        notice.setTime(DateUtils.getCurDateStr());
        notice.setContent(_body);
        User u = UserManager.getInstance().getUserByName(
                StringUtils2.getUserNameByJid(_jid), true);
        // When the sender cannot be resolved to a user nothing is saved, since the title and
        // avatar come from that user.
        if (u == null)
            Logger.i("NoticeManager","newFriendAddRequestNotice user is null");
        else {

            notice.setTitle(u.getDisplayName());
            notice.setAvatarUrl(u.getHeadImgThumb());
            long back = saveNotice(notice);
            if (back != -1) {
                AppContext.sendRefreshNoticeBroadcast();
                // Dispatch follows a successful save, so the add_request count it reads already
                // includes this row.
                getInstance().dispatchRosterMessageNotify(u);
            }
        }
    }
    /********保存加好友信息
     * @param _jid 加好友通知条目的jid
     * @param _body 消息
     */
    public void newNoticeCreate(String _jid,String _body){
        // Records a finished friendship as read with status complete and sends the broadcast
        // variant that carries the notice, with no system notification.
        Notice notice = new Notice();
        notice.setReadStatus("read");
        notice.setWith(_jid);
        notice.setType("acc_friend_notify");
        notice.setStatus("complete");
        notice.setDispStatus("display");
        notice.setTime(DateUtils.getCurDateStr());
        notice.setContent(_body);
        User u = UserManager.getInstance().getUserByName(
                StringUtils2.getUserNameByJid(_jid), true);
        if (u == null)
            Logger.i("NoticeManager","newFriendAddRequestNotice user is null");
        else {

            notice.setTitle(u.getDisplayName());
            notice.setAvatarUrl(u.getHeadImgThumb());
            long back = saveNotice(notice);
            if (back != -1) {
                AppContext.sendRefreshNoticeBrocastForAddFreindOver(notice);
            }
        }
    }
    /********
     * 更新加好友的通知并重新推送
     * @param notice 加好友通知
     * @param _body 消息
     */
    public void newFriendAddRequestNoticeUpdate(Notice notice,final String _body){
        // The user lookup only gates the update and supplies the user for the roster notification;
        // the row is found by notice id.
        User u = UserManager.getInstance().getUserByName(
                StringUtils2.getUserNameByJid(notice.getWith()), true);
        if (u == null)
            Logger.i("NoticeManager","newFriendAddRequestNoticeUpdate user is null");
        else {
            // updateNotice bumps the time and puts the row back to unread and displayed so it
            // returns to the top of the list and the counts.
            long back = updateNotice(notice.getId(),_body);
            if (back != -1) {
                AppContext.sendRefreshNoticeBroadcast();
                getInstance().dispatchRosterMessageNotify(u);
            }
        }
    }


    /**
     * A null body leaves content unchanged; returns the number of rows updated, or 0 without a
     * helper.
     */
    public long updateNotice(String id,String body){
        ContentValues cv = new ContentValues();
        cv.put("time", DateUtils.getCurDateStr());
        cv.put("readStatus","unread");
        cv.put("dispStatus","display");
        if (body!=null)
            cv.put("content", body);
        return updateById("im_notice", id, cv);
    }
    /*update notice*/

    public long updateNotice(Notice notice) {
        // Refreshes group_invited_notify rows for this group, first only those still unread and
        // displayed.
        ContentValues cv = new ContentValues();
        cv.put("title",notice.getTitle());
        cv.put("content",notice.getContent());
        cv.put("avatar_url",notice.getAvatarUrl());
        long back = update("im_notice", cv, "with=? and dispStatus=\"display\" and type = ? and readStatus=?", new String[] { notice.getWith(),
                "group_invited_notify","unread"});
        // When an unread invitation was updated, the notice object is reset to an unread
        // invitation for the resolved group and shown again with sound and vibration off.
        if (back > 0) {
            // The group is looked up by the part of the with value before the first @.
            Group g = GroupManager.getInstance().getGroupbySimplename(notice.getWith().split("@")[0]);
            if (g != null) {
                notice.setReadStatus("unread");
                notice.setWith(g.getName());
                notice.setTitle(g.getNickName());
                notice.setType("group_invited_notify");
                notice.setDispStatus("display");
                notice.setTime(DateUtils.getCurDateStr());
                dispatchIMGroupEventNotify(notice, g, false);
                AppContext.sendRefreshNoticeBroadcast();

            } else {
                Logger.w("NoticeManager","group is null,do not dispatch notice");
            }
        } else {
            // With no unread row matched, or -1 without a helper, already-read displayed
            // invitations get the same title, content and avatar but no notification.
            cv = new ContentValues();
            cv.put("title",notice.getTitle());
            cv.put("content",notice.getContent());
            cv.put("avatar_url",notice.getAvatarUrl());
            update("im_notice", cv, "with=? and dispStatus=\"display\" and type = ?", new String[] { notice.getWith(),
                    "group_invited_notify"});
            AppContext.sendRefreshNoticeBroadcast();
        }
        return back;
    }
    /**
     * Rows are matched by the notice's with value, the given src and status wait_handle among
     * displayed rows; the broadcast goes out only when a row changed.
     */
    public long updateJoinGroupRequestNotice(String withjid, String src, Notice notice) {
        ContentValues cv = new ContentValues();
        cv.put("content", notice.getContent());
        long back = update("im_notice", cv, "with=? and dispStatus=\"display\" and src = ? and status=?", new String[] {
                notice.getWith(), src, "wait_handle"});
        if (back > 0) {
            AppContext.sendRefreshNoticeBroadcast();
        }
        return back;
    }

    public void dispatchIMGroupMessageNotify(Group group, User user, final boolean vibrateOnce, final boolean silence) {

        // Both group and sender are needed for the text; dispatchGroupMsg passes a null sender
        // when the sender is not a known member, which ends here.
        if (group == null || user == null) {
            Logger.w("NoticeManager",
                    "dispatchIMGroupMessageNotify null user");
            return;
        }

        // A true push status means notifications are off for this group, so nothing is posted.
        if (group.getPushStatus()) {
            Logger.w("NoticeManager", "group set push status is true");
            return;
        }

        // A zero unread count means there is nothing to announce; the count is read again when the
        // notification is built.
        int count = SessionManager.getInstance().getUnread(group.getName());
        if (count == 0)
            return;
        Logger.i("NoticeManager","unread message,in notice," + group.getName()
                + ",unread msg count:" + count);

        // Tapping opens the group chat; start_mode_key carries the current security mode and
        // notice_content_intent_flag marks the launch as coming from a notification.
        Intent intent = new Intent(context, GroupChatActivity.class);
        intent.putExtra("message.prop.chattype", "group");
        intent.putExtra("aim_group", group.getName());
        boolean secretChat = AKeyManager.isSecurity();
        intent.putExtra("start_mode_key", secretChat);
        intent.putExtra("notice_content_intent_flag", true);

        Context context = AppContext.get();

        // The ticker prefers the sender's display name inside this group and falls back to the
        // user's global display name.
        GroupUser g_user = group.getMemberByName(user.getName());
        String ticker;
        if (g_user != null)
            ticker = g_user.getDisplayName()
                    + context.getResources().getString(R.string.get_a_new_message);
        else
            ticker = user.getDisplayName()
                    + context.getResources().getString(R.string.get_a_new_message);



        // Group avatar with the default group icon as fallback; the text is completed on the main
        // thread once the bitmap arrives.
        AvatarManager.getInstance().getAvatarBitmap(this.context,
                AvatarManager.getInstance().getGroupAvatarUri(group),
                R.drawable.ic_default_group).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        new BaseObserver<Bitmap>() {
                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onNext(Bitmap bitmap) {
                                // Tag message_notice_tag with id 2 is shared by single-chat,
                                // channel and group messages, so only the latest conversation's
                                // notification is visible. Sound follows ContinuousImChecker, not
                                // the silence flag. The count is read when posting, as the
                                // badge is, so a message counted meanwhile is in both.
                                String content = context.getString(R.string.x_new_message,
                                        SessionManager.getInstance().getUnread(group.getName()));
                                // Set before posting so that clearIMMessageNotify with this group
                                // name also cancels the shared id 2 notification.
                                messageNotifyWith = group.getName();
                                showNotification("message_notice_tag",
                                        2,
                                        bitmap, group.getNickName(),
                                        content, ticker, intent, false, true,
                                        vibrateOnce, !ContinuousImChecker.isContinuousIm(group.getName()), silence);
                            }
                        });
    }

    /**
     * 群at消息通知
     *
     * @param group
     * @param user
     * @param btw
     */
    public void dispatchIMGroupAtMessageNotify(Group group, User user, final boolean btw, final ChatMessage msg) {

        // No unread count is checked here, so each at-message produces a notification unless the
        // group's push status is on.
        if (group == null || user == null) {
            Logger.w("NoticeManager",
                    "dispatchIMGroupMessageNotify null user");
            return;
        }
        if (group.getPushStatus()) return;

        Logger.i("NoticeManager","unread message,in notice," + group.getName());

        // at_msg carries the ChatMessage itself so the opened chat receives the message that
        // mentioned the user.
        Intent intent = new Intent(context, GroupChatActivity.class);
        intent.putExtra(
                "message.prop.chattype",
                "group"
        );
        intent.putExtra("aim_group", group.getName());
        intent.putExtra("at_msg", msg);
        boolean secretChat = AKeyManager.isSecurity();
        intent.putExtra("start_mode_key", secretChat);
        intent.putExtra("notice_content_intent_flag", true);
        Context context = AppContext.get();
        StringBuilder args = new StringBuilder();
        //更换推送内容为用户备注用户名格式 title 格式
        String title = null;
        // A remark nickname set by the user wins over the display name as the sender label.
        if (!StringUtils2.empty(user.getRemarkNickName())) {
            title = user.getRemarkNickName();
        } else {
            title = user.getDisplayName();
        }
        args.append(title);
        // A message with reply info gets the reference suffix, attention messages the blackboard
        // text, and anything else @ plus the at-you text.
        if (!TextUtils.isEmpty(msg.getReplyInfo())) {
            args.append(context.getString(R.string.x_at_ref_you));
        } else {
            if ("attention".equals(msg.getmAttention())) {
                args.append(this.context.getString(R.string.update_blackboard));
            } else {
                args.append("@").append(context.getString(R.string.x_at_you));
            }
        }

        String ticker = args.toString();
        int icon = R.drawable.ic_default_male;

        // A null gender or exactly Male gives the male default and any other value the female one;
        // the icon is the fallback passed to the avatar load below.
        if (user.getGender() == null)
            icon = R.drawable.ic_default_male;
        else if ("Male".equals(user.getGender()))
            icon = R.drawable.ic_default_male;
        else
            icon =  R.drawable.ic_default_female;
         //content字段显示最新的推送内容如 name : content
        final String content;
        // Burn-after-read and raw-encrypted messages show a fixed placeholder instead of their
        // text; otherwise the text is shown only for plain security, and other modes show just the
        // sender label.
        if ("burn_after_read".equals(msg.getDestroy())) {
            title = this.context.getString(R.string.this_is_should_burn_msg);
            content = args + " : " + title;
        } else if (IMMessage.isRawEncryption(msg)) {
            title = this.context.getString(R.string.this_is_should_encrypt_msg);
            content = args + " : " + title;
        } else {
            title = msg.getContent();
            if ("plain".equals(msg.getSecurity())) {
                content = args + " : " + title;
            } else {
                content = "" + args;
            }
        }

        // The avatar comes from the group, while the fallback icon is chosen from the sender's
        // gender.
        AvatarManager.getInstance().getAvatarBitmap(this.context,
                AvatarManager.getInstance().getGroupAvatarUri(group),
                icon).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        new BaseObserver<Bitmap>() {
                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onComplete() {
                            }

                            @Override
                            public void onNext(Bitmap bitmap) {

                                // Like the plain group path, this records the group as owner of
                                // the shared id 2 slot before posting; btw becomes onlyAlertOnce.
                                messageNotifyWith = group.getName();
                                showNotification(
                                        "message_notice_tag",
                                        2,
                                        bitmap,
                                        group.getNickName(),
                                        content,
                                        ticker,
                                        intent,
                                        false,
                                        true,
                                        btw,
                                        !ContinuousImChecker.isContinuousIm(group.getName()), false);

                            }
                        });
    }

    /**
     * unstable selects the temporary-chat path with id 3 and its own unread counter; vibrateOnce
     * and soundAndVabrete go straight to showNotification.
     */
    public void dispatchIMMessageNotify(final User user,
                                        final boolean vibrateOnce,
                                        final boolean unstable, final boolean soundAndVabrete)
    {

        if (user == null) {
            Logger.w("NoticeManager",
                    "dispatchIMMessageNotify null user");
            return;
        }

        // Same gender rule as elsewhere: null or Male gives the male default, any other value the
        // female one, used as the avatar fallback.
        int icon = R.drawable.ic_default_male;

        if (user.getGender() == null)
            icon = R.drawable.ic_default_male;
        else if ("Male".equals(user.getGender()))
            icon = R.drawable.ic_default_male;
        else
            icon =  R.drawable.ic_default_female;

    // The user's avatar thumbnail is loaded with the gender icon as fallback; every decision below
    // runs only once the bitmap arrives.
    AvatarManager.getInstance().getAvatarBitmap(this.context,
            user.getHeadImgThumb(), icon)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers
            .mainThread()).subscribe(new BaseObserver<Bitmap>() {
        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onNext(Bitmap bitmap) {
            // The user's push setting is honoured only for normal chats; temporary-chat messages
            // are announced regardless.
            if (!unstable && user.getPushStatus()) {
                // push is turned off for this user, no notice
            } else {
                int count;
                if (!unstable) {
                    // Normal chats read the session unread count, while temporary chats count the
                    // unread rows held by UnStableChatManager for this JID.
                    count = SessionManager.getInstance().getUnread(user.getJID());
                } else {
                    count = UnStableChatManager.getIntance().getUnStableMsgCountByWithAndReadStatus(user.getJID(), "unread");
                }
                Logger.i("NoticeManager", "dispatchIMMessageNotify count :" + count);
                // A zero count clears the existing notification instead of posting one: the user's
                // own one for normal chats, id 3 for temporary chats.
                if (count == 0) {
                    if (!unstable)
                        clearIMMessageNotify(user.getName());
                    else
                        NoticeManager.getInstance().clearUnstableMessageNotify();
                } else {
                    Logger.i("NoticeManager",
                            "unread message,in notice" +
                                    user.getJID() + "unread msg count+" + count);
                    Intent intent = null;
                    String ticker = null;
                    Context context = AppContext.get();
                    int noticeId = -1;
                    String content = null;
                    // Normal chats post into the shared id 2 slot and record this user as its
                    // owner.
                    if (!unstable) {   //普通聊天的消息提示
                        intent = new Intent(NoticeManager.this.context, ChatActivity.class);
                        intent.putExtra("aim_user", user.getJID());
                        intent.putExtra("message.prop.chattype", "single");
                        boolean secretChat = AKeyManager.isSecurity();
                        intent.putExtra("start_mode_key", secretChat);
                        ticker = user.getDisplayName()
                                + context.getResources().getString(R.string.get_a_new_message);
                        content = context
                                .getString(R.string.x_new_message, count);
                        noticeId = 2;
                        messageNotifyWith = user.getName();
                    } else {   //不稳定会话的提示
                        // A temporary-chat notification is built only while an active temporary
                        // chat id exists; otherwise intent stays null and nothing is shown.
                        String activeChat = UnStableChatManager.getIntance().getmActiveUnstableChatID();
                        if (activeChat != null) {
                            intent = new Intent(NoticeManager.this.context, NewUnStableChatActivity.class);
                            intent.putExtra("message.prop.chattype", "unstable");
                            intent.putExtra("unstable.key", UnStableChatManager.getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), user.getJID()));
                            intent.putExtra("aim_user", user.getJID());
                            ticker = user.getDisplayName()
                                    + context.getResources().getString(R.string.get_a_new_unstablemessage);
                            content = context.getString(R.string.x_new_unstablemessage, count);
                            // Id 3 is cancelled by clearUnstableMessageNotify; this path does not
                            // change messageNotifyWith.
                            noticeId = 3;
                            Logger.i("NoticeManager", "dispatchIMMessageNotify " +
                                    "owner :" +
                                    UnStableChatManager.getIntance().getUnstableChatOwner(
                                            UserManager.getInstance().getUserMe().getJID(), user.getJID()
                                    ) +
                                    " with:" + user.getJID() + " notice id :3");
                        }
                    }
                    // A null intent means the temporary-chat case found no active chat; in that
                    // case the callback ends without posting.
                    if (intent != null) {
                        intent.putExtra("notice_content_intent_flag", true);
                        showNotification("message_notice_tag",
                                noticeId, bitmap, user.getDisplayName(),
                                content, ticker, intent, false, true,
                                vibrateOnce, soundAndVabrete, false);
                    }
                }
            }
        }
    });
    }

    public void dispatchChannelMessageNotify(final ChannelInfo channel, final boolean soundAndVibrate) {

        // A null channel logs and returns before any avatar load.
        if (channel == null) {
            Logger.w("NoticeManager", "illegal channel null user");
            return;
        }

        int icon = R.drawable.ic_default_channel;
        // The channel's avatarKey is loaded with the default channel icon as fallback.
        AvatarManager.getInstance().getAvatarBitmap(this.context,
                channel.avatarKey, icon)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers
                .mainThread()).subscribe(new BaseObserver<Bitmap>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(Bitmap bitmap) {
                int count = 0;
                // The unread count comes from the session keyed by the channel JID built from the
                // channel name; a zero count is still posted.
                count = SessionManager.getInstance().getUnread(AKeyChatUtils.getChannelJid(channel.name));
                Logger.i("NoticeManager", "dispatchIMMessageNotify count :" + count);

                Logger.i("NoticeManager",
                        "unread message,in notice" +
                                channel.channelId + "unread msg count+" + count);
                Context context = AppContext.get();
                Intent intent = null;
                intent = new Intent(NoticeManager.this.context, ChatActivity.class);
                intent.putExtra("aim_user", channel.channelId);
                intent.putExtra("message.prop.chattype", "channel");
                boolean secretChat = AKeyManager.isSecurity();
                intent.putExtra("start_mode_key", secretChat);
                String ticker = channel.nick
                        + context.getResources().getString(R.string.get_a_new_message);
                String content = context
                        .getString(R.string.x_new_message, count);

                intent.putExtra("notice_content_intent_flag", true);
                // Cleared to null, so clearIMMessageNotify with any name no longer cancels the
                // shared id 2 slot while the channel notification holds it.
                messageNotifyWith = null;
                // Posts into the same id 2 slot as chats, with onlyAlertOnce always on; sound
                // follows soundAndVibrate.
                showNotification("message_notice_tag",
                        2, bitmap, channel.nick,
                        content, ticker, intent, false, true,
                        true, soundAndVibrate, false);
            }
        });
    }

    public void dispatchIMGroupEventNotify(final Notice notice) {
        // A null notice logs and returns before any lookup.
        if (notice == null) {
            Logger.w("NoticeManager", "dispatchGroupEventNotify null notice");
            return;
        }

        // The group is resolved from the notice's with value through its simple name; a null
        // result is only checked inside onNext, after the avatar load.
        Group g = GroupManager
                .getInstance()
                .getGroupbySimplename(
                        GroupManager.getInstance().getSimpleNameByGroupname(
                                notice.getWith()));
        AvatarManager.getInstance().getAvatarBitmap(
                    context, AvatarManager.getInstance().getGroupAvatarUri(g),
                    R.drawable.ic_default_group)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new BaseObserver<Bitmap>() {
                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onNext(Bitmap bitmap) {
                                Intent intent = null;
                                String ticker = null;
                                String title = null;
                                String content = null;

                                // Without a group there is no owner or title to show, so the
                                // callback ends.
                                if (g == null) {
                                    Logger.w(
                                            "NoticeManager",
                                            "group is null cant dispatch im group event notfiy."
                                    );
                                    return;
                                }

                                // The owner's name is turned into a JID for the lookup; an unknown
                                // owner also ends the callback without posting.
                                User owner = UserManager.getInstance()
                                        .getUserInfoByJid(
                                                StringUtils2.getJidByName(g
                                                        .getOwner()));

                                if (owner == null) {
                                    Logger.w(
                                            "NoticeManager",
                                            "owner is null cant dispatch im group event notfiy."
                                    );
                                    return;
                                }

                                Context context = AppContext.get();

                                // Counts unread, displayed notices of this notice's type; because
                                // the row is saved first, a single new invitation gives 1.
                                int count = getNoticeCountByTypeAndReadStatus(
                                        notice.getType(), "unread", "display"
                                );

                                Logger.i("NoticeManager",
                                        "unread message,in notice,"
                                                + g.getName()
                                                + " ,unread unreadGroupEventCount:"
                                                + count
                                );

                                String noticeType = notice.getType();
                                if (noticeType
                                        .equals("group_invited_notify")) {

                                    ticker = owner.getDisplayName()
                                            + context.getResources().getString(R.string.group_invite_you);

                                    // The first branch is taken only when the count is below 1; it
                                    // cancels the untagged id 1 notification and posts nothing.
                                    if (count <= 1 && count != 1) {
                                        notificationManager.cancel(1);
                                        return;
                                    } else if (count <= 1 && count == 1) {
                                        title = g.getNickName();
                                        content = owner.getDisplayName()
                                                + context.getResources()
                                                .getString(
                                                        R.string.group_invite_you
                                                );
                                        intent = new Intent(NoticeManager.this.context,
                                                GroupChatActivity.class);
                                        intent.putExtra(
                                                "message.prop.chattype",
                                                "group"
                                        );
                                        intent.putExtra("aim_group", g.getName());
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        boolean secretChat = AKeyManager.isSecurity();
                                        intent.putExtra("start_mode_key", secretChat);
                                        intent.putExtra("notice_content_intent_flag", true);
                                    } else if (count > 1) {
                                        title =
                                                context.getResources().getString(
                                                        R.string.there_is)
                                                        + count
                                                        + context.getResources().getString(
                                                        R.string.n_group_invite_you
                                                );
                                        content =
                                                context.getResources().getString(
                                                        R.string.enter_secret_friends_list_after_click
                                                );
                                        intent = new Intent(
                                                NoticeManager.this.context,
                                                UserNoticeActivity.class
                                        );
                                        intent.putExtra("notice_content_intent_flag", true);
                                    }

                                } else if (noticeType
                                        .equals("group_kicked_notify")) {

                                    // Only the kicked and destroyed types below, plus invitations,
                                    // produce a notification; every other type leaves intent null.
                                    ticker = owner.getDisplayName()
                                            + context.getResources().getString(R.string.group_kicked_you);

                                    // A count of 0 or 1 gives the single form naming the group;
                                    // anything above 1 gives the summary.
                                    if (count <= 1) {
                                        title = g.getNickName();
                                        content = owner.getDisplayName()
                                                + context.getResources()
                                                .getString(R.string.group_kicked_you);
                                    } else if (count > 1) {

                                        title =
                                                context.getResources().getString(R.string.there_is)
                                                        + count
                                                        + context.getResources().getString(
                                                        R.string.n_group_kicked_you);

                                        content =
                                                context.getResources().getString(
                                                        R.string.enter_secret_friends_list_after_click
                                                );
                                    }
                                    // Both forms open the notice list.
                                    intent = new Intent(
                                            NoticeManager.this.context,
                                            UserNoticeActivity.class
                                    );
                                } else if (noticeType
                                        .equals("group_destroyed_notify")) {
                                    // Destroyed groups follow the same pattern as kicks: single
                                    // form for a count up to 1, summary above.
                                    ticker = owner.getDisplayName()
                                            + context.getResources().getString(R.string.group_destroyed_you);

                                    if (count <= 1) {
                                        title = g.getNickName();
                                        content = owner.getDisplayName()
                                                + context.getResources()
                                                .getString(R.string.group_destroyed_you);
                                    } else if (count > 1) {

                                        title =
                                                context.getResources().getString(R.string.there_is)
                                                        + count
                                                        + context.getResources().getString(
                                                        R.string.n_group_destroyed_you);

                                        content =
                                                context.getResources().getString(
                                                        R.string.enter_secret_friends_list_after_click
                                                );
                                    }
                                    intent = new Intent(
                                            NoticeManager.this.context,
                                            UserNoticeActivity.class
                                    );
                                }

                                // other notice types show no notification
                                if (intent == null) {
                                    return;
                                }
                                // setFlags replaces the flags set earlier with
                                // FLAG_ACTIVITY_CLEAR_TOP alone.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // Posts into group_notice_tag id 1 with auto-cancel, clearable,
                                // onlyAlertOnce and sound enabled, replacing any earlier group
                                // event notification.
                                showNotification("group_notice_tag",
                                        1, bitmap, title, content,
                                        ticker, intent, true,
                                        true, true, true, false
                                );
                            }
                        }
                );
    }

    public void dispatchIMGroupKickMemberNotify(final Notice notice, Group g, final String title, String owner) {
        // owner is the admin jid passed by newGroupKickedNotice. Its display name is used in
        // onNext, with a generic label when it does not resolve to a contact.
        final User user = UserManager.getInstance().getUserInfoByJid(
                owner
        );
        // The group avatar falls back to the default group icon; the user lookup above happens
        // before the load, on the caller's thread.
        AvatarManager.getInstance().getAvatarBitmap(this.context,
                        AvatarManager.getInstance().getGroupAvatarUri(g),
                        R.drawable.ic_default_group)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new BaseObserver<Bitmap>() {
                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onComplete() {
                            }

                            @Override
                            public void onNext(Bitmap bitmap) {

                                String titleInfo = null;
                                String content = null;
                                // The count includes the kick row saved by newGroupKickedNotice
                                // just before this call.
                                int count = getNoticeCountByTypeAndReadStatus(
                                        notice.getType(), "unread", "display"
                                );
                                String adminName = user != null ? user.getDisplayName()
                                        : context.getString(R.string.somebody);
                                String ticker = adminName
                                        + context
                                        .getString(R.string.group_kicked_you);
                                // Up to one unread kick shows the passed group title; more show
                                // the summary count, for example 2 gives the there-is, 2, kicked
                                // text.
                                if (count <= 1) {
                                    titleInfo = title;
                                    content = adminName
                                            + context
                                            .getString(R.string.group_kicked_you);
                                } else if (count > 1) {
                                    titleInfo =
                                            context.getResources().getString(
                                                    R.string.there_is)
                                                    + count
                                                    + context.getResources().getString(
                                                    R.string.n_group_kicked_you);
                                    content =
                                            context.getResources().getString(
                                                    R.string.enter_secret_friends_list_after_click
                                            );
                                }
                                Intent intent = new Intent(NoticeManager.this.context,
                                        UserNoticeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("notice_content_intent_flag", true);
                                // Unlike the general event dispatcher, onlyAlertOnce is off here,
                                // so a replacing kick notification alerts again.
                                showNotification("group_notice_tag",
                                        1, bitmap, titleInfo, content,
                                        ticker, intent, true, true,
                                        false, true, false);
                            }
                        });

    }

    /**
     * 群聊事件的通知
     *
     * @param notice 通知体
     * @param g 群对象
     */
    public void dispatchIMGroupEventNotify(final Notice notice,
                                           Group g,
                                           final boolean soundAndVibrate) {
        if (notice == null) {
            Logger.w("NoticeManager", "dispatchGroupEventNotify null notice");
            return;
        }

        // g must not be null: its owner is read here before any check.
        Logger.i("NoticeManager", "ower : " + g.getOwner());

        AvatarManager.getInstance()
                .getAvatarBitmap(this.context,
                        AvatarManager.getInstance().getGroupAvatarUri(g),
                        R.drawable.ic_default_group)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Bitmap>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // The owner is looked up by name first, then in the cache of contacts that
                        // are not subscribed, using the owner's JID.
                        User u = UserManager.getInstance().getUserInfoByName(g.getOwner());
                        //获取不到群主信息时，直接从游离好友中获取
                        if (u == null) {
                            u = UserManager.getInstance().getUserIn_unsubscribe_contacters_cahe(StringUtils2.getJidByName(g.getOwner()));
                        }

                        // With no owner found anywhere the callback ends without a notification.
                        if (u == null) {
                            Logger.w("NoticeManager",
                                            "I do not has this owner ever");
                                return;
                        }


                        String titleInfo = null;
                        String content = null;
                        String ticker = null;
                        Intent intent = null;

                        // Counts unread, displayed notices of this type; updateNotice sets its row
                        // back to unread before calling, so the count includes it.
                        int count = getNoticeCountByTypeAndReadStatus(notice.getType(), "unread", "display");

                        // Only group_invited_notify is handled here; for any other type intent
                        // stays null and nothing is posted.
                        if (notice.getType().equals("group_invited_notify")) {
                            ticker = u.getDisplayName()
                                    + context
                                    .getResources().getString(
                                            R.string.group_invite_you
                                    );
                            // Up to one invitation opens the group chat directly.
                            if (count <= 1) {
                                titleInfo = g.getNickName();
                                content = u.getDisplayName()
                                        + context
                                        .getResources().getString(
                                                R.string.group_invite_you
                                        );
                                intent = new Intent(NoticeManager.this.context,
                                        GroupChatActivity.class);
                                intent.putExtra(
                                        "message.prop.chattype",
                                        "group"
                                );
                                intent.putExtra("aim_group", g.getName());
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                boolean secretChat = AKeyManager
                                        .isSecurity();
                                intent.putExtra("start_mode_key", secretChat);
                                intent.putExtra("notice_content_intent_flag", true);
                            } else if (count > 1) {
                                titleInfo =
                                        context .getResources().getString(
                                                        R.string.there_is)
                                                + count
                                                + context .getResources().getString(
                                                    R.string.n_group_invite_you
                                        );
                                content =
                                        context .getResources().getString(
                                                R.string.enter_secret_friends_list_after_click
                                        );
                                // The summary form drops the loaded group avatar and uses the
                                // default group icon, since several groups are involved.
                                bitmap = BitmapFactory.decodeResource(
                                        context.getResources(),
                                        R.drawable.ic_default_group
                                );
                                intent = new Intent(
                                        NoticeManager.this.context,
                                        UserNoticeActivity.class);
                                intent.putExtra("notice_content_intent_flag", true);
                            }
                        }
                        if(intent !=null) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Sound follows soundAndVibrate; updateNotice passes false so a
                            // refreshed invitation is silent.
                            showNotification("group_notice_tag",
                                    1, bitmap, titleInfo, content,
                                    ticker, intent, true, true, false,soundAndVibrate,false);
                        }
                    }
                });
    }

    public void dispatchRosterMessageNotify(final User u) {

        // A null user logs and returns before any counting.
        if (u == null) {
            Logger.w("NoticeManager",
                    "dispatchRosterMessageNotify null user");
            return;
        }
        Context context = AppContext.get();
        Intent intent = new Intent(this.context, UserNoticeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notice_content_intent_flag", true);

        String title = null;
        String content = null;

        int icon = R.drawable.ic_default_male;

        // Null or Male gives the male default and any other gender the female one; the summary
        // case below switches to the app logo.
        if (u.getGender() == null)
            icon = R.drawable.ic_default_male;
        else if ("Male".equals(u.getGender()))
            icon = R.drawable.ic_default_male;
        else
            icon = R.drawable.ic_default_female;

        // Counts add_request rows of every type and dispStatus; 1 gives a notification naming this
        // user, more gives a summary, and 0 returns with nothing posted.
        int count = getNoticeCountByStatus("add_request");
        String ticker = u.getDisplayName()
                + context.getResources().getString(R.string.request_to_be_your_friend);
        if (count == 1) {
            title = u.getDisplayName();
            content = context.getResources().getString(
                    R.string.request_to_be_your_friend);
        } else if (count > 1) {
            title =
                    context.getResources().getString(R.string.there_is) + count
                            + context.getResources().getString(R.string.x_hope_to_be_your_friend);
            content = context.getResources().getString(
                    R.string.enter_secret_friends_list_after_click);
            icon = R.drawable.app_logo;
        } else {
            return;
        }
        // Copied into final locals so the anonymous observer can read them.
        final String titleInfo = title;
        final String contentInfo = content;
        AvatarManager.getInstance().getAvatarBitmap(this.context,
                u.getHeadImgThumb(), icon)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Bitmap>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // Uses the shared group_notice_tag id 1 slot, so a friend request replaces
                        // a group event notification; clearRosterMessageNotify cancels it.
                        showNotification("group_notice_tag",
                                1, bitmap, titleInfo,
                                contentInfo, ticker, intent, true, true,
                                false, true, false);
                    }
                });
    }

    public void dispatchUnStableInCallNotify(final UnStableCallInfo mUnStableCallInfo) {

        // A null call info logs and returns; the caller must be one of the user's contacts,
        // otherwise nothing is shown.
        if (mUnStableCallInfo == null) {
            Logger.w("NoticeManager",
                    "dispatchUnStableInCallNotify null mUnStableCallInfo");
            return;
        }

        final User u = UserManager.getInstance().getUserIncontacters(mUnStableCallInfo.getJID());

        if (u == null) {
            Logger.w("NoticeManager",
                    "dispatchUnStableInCallNotify null user");
            return;
        }

        final Context context = this.context;
        // Tapping opens the in-call screen with the call info; FLAG_ACTIVITY_SINGLE_TOP reuses an
        // instance already at the top.
        final Intent intento = new Intent();
        intento.setClass(context, UnStableInCallScreen.class);
        intento.putExtra("unstablecallinfo_key", mUnStableCallInfo);
        intento.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intento.putExtra("notice_content_intent_flag", true);

        String title = null;

        String pronoun = context.getResources().getString(R.string.he);
        int icon = R.drawable.ic_default_male;

        // Null or Male gives the male default icon and any other value the female one.
        if (u.getGender() == null)
            icon = R.drawable.ic_default_male;
        else if ("Male".equals(u.getGender()))
            icon = R.drawable.ic_default_male;
        else
            icon = R.drawable.ic_default_female;

        // Only the exact value Female selects the her pronoun; every other value keeps he.
        if (u.getGender() != null && u.getGender().equals("Female")) {
            pronoun = context.getString(R.string.her);
        }

        String ticker = null;

        // Only the received-invite and calling states produce a notification; every other state
        // returns before the avatar load.
        if ("callstate_recvinvite".equals(mUnStableCallInfo.getState())) {
            ticker = context.getResources().getString(R.string.there_is)
                    + u.getDisplayName()
                    + context.getResources().getString(R.string.the)
                    + context.getResources().getString(
                            R.string.unstablechatcall_state_unstablechatcalling1
                    );
            title = context.getString(R.string.unstablechatcall_state_incoming);
        } else if ("callstate_calling".equals(mUnStableCallInfo.getState())) {
            ticker = context
                    .getString(R.string.unstablechatcall_state_unstablechatcalling)
                    + u.getDisplayName()
                    + context.getString(R.string.the)
                    + context.getString(
                            R.string.unstablechatcall_state_unstablechatcalling1
                    );
            title = context.getString(
                    R.string.calling)
                    + pronoun
                    + context.getString(
                            R.string.unstablechatcall_state_incoming1
                    );
        }
        else
            return;

        // The display name is preferred and the plain user name is the fallback for the
        // notification title.
        String dis_name;
        if (u.getDisplayName() != null)
            dis_name = u.getDisplayName();
        else
            dis_name = u.getName();
        final String contentInfo = title;
        final String tickerInfo = ticker;
        AvatarManager.getInstance().getAvatarBitmap(this.context,
                u.getHeadImgThumb(), icon)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Bitmap>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // Posted under its own tag with id 5, without auto-cancel, not clearable
                        // by the user, without onlyAlertOnce and without sound.
                        showNotification("unstable_ucall_notice_tag",
                                5, bitmap,
                                dis_name,
                                contentInfo,
                                tickerInfo,
                                intento,
                                false,
                                false, false, false, false);
                    }
                });
    }


    // Notification
    public void clearIMMessageNotify(User user) {
        // A null user logs and returns instead of failing on getName.
        if (user == null) {
            Logger.w("NoticeManager",
                    "clearIMMessageNotify null user.");
            return;
        }
        clearIMMessageNotify(user.getName());
    }

    public void clearIMMessageNotify(String usr) {
        // usr must not be null; the untagged notification whose id is the name's hashCode is
        // cancelled first.
        notificationManager.cancel(usr.hashCode());
        // The shared id 2 slot is cancelled only when this name owns it, so clearing one chat does
        // not remove another chat's notification.
        if (usr.equals(messageNotifyWith))
            notificationManager.cancel("message_notice_tag", 2);
        clearAllGroupAtMessagesNotify(usr);
    }
    // 清除群AT单条消息通知
    public void clearGroupAtMessageNotify(String usr, String komitWith) {
        // The id of one at-message notification is the sum of the two names' hash codes; for
        // example ab (3105) and c (99) give 3204, and large sums wrap around as int.
        int at = usr.hashCode();
        int mem = komitWith.hashCode();
        int notifyId = at + mem;
        // Cancels the untagged notification with that summed id.
        notificationManager.cancel(notifyId);
    }

    // 清除群的所有At消息通知
    public void clearAllGroupAtMessagesNotify(String usr) {
        // A null name only logs; clearIMMessageNotify would already have failed on a null name
        // before calling this.
        if (usr == null) {
            Logger.w("NoticeManager",
                    "group name is null,do not clear at message notice:"
                            + usr);
            return;
        }
        int at = usr.hashCode();
        // The part before the first @ identifies the group; for names that are not groups, such as
        // a single-chat user, the lookup is null and the method returns.
        Group g = GroupManager.getInstance().getGroupbySimplename(usr.split("@")[0]);
        if (g == null) {
            Logger.w("NoticeManager",
                    "group is null,do not clear at message notice:"
                            + usr);
            return;
        }
        List<String> memberlist = g.getMemberListName();
        // Every member name is combined with the group name by the same sum as
        // clearGroupAtMessageNotify and that id is cancelled.
        for (String str : memberlist) {
            int member = str.hashCode();
            int notifyId = at + member;
            notificationManager.cancel(notifyId);
        }
    }
    /**
     * Removes every notification this app has posted, including the non-clearable call
     * notifications.
     */
    public void clearAllMessageNotify() {
        notificationManager.cancelAll();
    }

    /**
     * Cancels the slot shared by group events and friend requests.
     */
    public void clearRosterMessageNotify() {
        notificationManager.cancel("group_notice_tag", 1);
    }

    /**
     * Cancels the shared chat and channel slot without changing messageNotifyWith.
     */
    public void clearMessageNotify() {
        notificationManager.cancel("message_notice_tag", 2);
    }

    /**
     * Cancels the temporary-chat message notification that dispatchIMMessageNotify posts with id
     * 3.
     */
    public void clearUnstableMessageNotify() {
        notificationManager.cancel("message_notice_tag", 3);
    }

    /**
     * Cancels tag addfriend_notice_tag id 4; the dispatchers in this class post friend requests
     * under group_notice_tag id 1 instead.
     */
    public void clearFriendMessageNotify() {
        notificationManager.cancel("addfriend_notice_tag", 4);
    }

    /**
     * Cancels ids 5 and 6 under the call tag; dispatchUnStableInCallNotify posts id 5.
     */
    public void clearUnstableAndUCallMessageNotify() {
        notificationManager.cancel("unstable_ucall_notice_tag", 5);
        notificationManager.cancel("unstable_ucall_notice_tag", 6);
    }

    /**
     * flowable sets auto-cancel, cleanable false adds FLAG_NO_CLEAR, btw sets onlyAlertOnce, and
     * bIsSilent suppresses both ticker and sound whatever soundAndVibrate says.
     */
    protected void showNotification(String notifyName, int notifyId,
                                    Bitmap bitmap, String title, String content,
                                    String tick, Intent intent, boolean flowable,
                                    boolean cleanable, boolean btw,
                                    boolean soundAndVibrate, boolean bIsSilent) {


        // The real target intent travels as an extra of JumpActivity, started by its unexported
        // notice alias, so every tap goes through that activity first.
        Intent jump = new Intent().setClassName(context, JumpActivity.NOTICE_ENTRY);
        // The target intent is stored under this fixed extra key.
        jump.putExtra("anVtcF9pbnRlbnQ=", intent);

        // A random request code gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of a different notification still on
        // screen.
        PendingIntent pi = PendingIntent.getActivity(context,
                UUID.randomUUID().hashCode(), jump, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder;
        // On Android O and later the channel id is the notify id as text, for example 2 for chat
        // messages; re-creating a channel that already exists on every call is allowed by the
        // platform.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(Integer.toString(notifyId), context.getString(R.string.user_notify)
                            ,NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(context,Integer.toString(notifyId));
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_logo_48x48);
        builder.setContentTitle(title);
        builder.setContentText(content);
        if (!bIsSilent) {
            builder.setTicker(tick);
        }
        builder.setLargeIcon(bitmap);
        // Default sound is added only when the privacy voice switch is on, the caller asked for
        // sound and the notification is not silent.
        if (AppConfigManager.getInstance()
                .getPrivacyMessageNoticeVoiceSwitch() && soundAndVibrate && !bIsSilent) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        builder.setAutoCancel(flowable);
        builder.setOnlyAlertOnce(btw);
        builder.setContentIntent(pi);
        Notification n = builder.build();

        // Non-clearable notifications, such as calls, get FLAG_NO_CLEAR so swiping or clear-all
        // leaves them.
        if (!cleanable)
            n.flags = n.flags | Notification.FLAG_NO_CLEAR;
        // 消息通知时更新角标
        if ("message_notice_tag".equals(notifyName)) {
            // The badge is updated from every message notification, including ones that the
            // manufacturer check below does not post.
            BadgeManager.getSingleton().updateBadge(AppContext.get(), n);
        }
        // When Build.MANUFACTURER equals the compared name, ignoring case, the notification is
        // built but neither posted nor followed by the screen wake.
        if (!"Xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            notificationManager.notify(notifyName, notifyId, n);
            AKeyChatUtils.wakeScreen(context);
        }
    }

    /**
     * 获取用户jid
     * @param status 通知的状态
     * @return 用户jid的集合
     */
    public List<String> getuserjidForSubscribe(String status) {
        // Returns the with value of every row with this status, whatever its type or dispStatus,
        // so one JID can appear more than once; null without a helper.
        return queryForList((resultSet, rowNum)
                        -> resultSet.getString(resultSet.getColumnIndex("with"))
                ,"select * from im_notice where status =?" ,new String[]{status});
    }

    /****
     * 生成删除好友的消息
     * @param u 用户
     * @param type 通知的类型
     */
    public void generateDeleteFriendNotice(User u, String type) {
        // Status is set to an empty string, and only the two delete types get content; any other
        // type string is saved without content.
        Notice notice = new Notice();
        notice.setReadStatus("unread");
        notice.setStatus("");
        notice.setWith(u.getJID());
        notice.setType(type);
        notice.setDispStatus("display");
        notice.setTime(DateUtils.getCurDateStr());
        if ("delete_friend_notify".equals(type))
            notice.setContent(context.getString(R.string.you_cancel_friend_relationship
            ));
        else if ("be_delete_friend_notify".equals(type))
            notice.setContent(context.getString(R.string.you_be_canceled_friend_relationship
            ));
        notice.setTitle(u.getDisplayNickName());
        notice.setAvatarUrl(u.getHeadImgThumb());
        // Only a refresh broadcast follows the save; no system notification is posted for
        // deletions.
        long back = saveNotice(notice);
        if (back != -1) {
            AppContext.sendRefreshNoticeBroadcast();
        }
    }

    /**
     * Returns the new row id, or -1 when no helper is set; saveNotice passes this straight back to
     * its callers.
     */
    public long insert(String table_name, ContentValues cv) {
        if (dbHelper != null)
            return dbHelper.insert(table_name, cv);
        else {
            Logger.w("NoticeManager",
                    "db helper is null,insert failed");
            return -1;
        }
    }

    /**
     * Returns the number of changed rows, or -1 when no helper is set, so callers testing greater
     * than 0 treat a missing helper as no match.
     */
    public int update(String tablename, ContentValues cv, String where,
                      String[] params) {
        if (dbHelper != null)
            return dbHelper.update(tablename, cv, where, params);
        else {
            Logger.w("NoticeManager",
                    "db helper is null,update failed");
            return -1;
        }
    }

    /**
     * Returns 0 without a helper, which the dispatchers treat as no unread notices.
     */
    public int getCount(String sql, String[] params) {
        if (dbHelper == null) {
            Logger.w("NoticeManager",
                    "get count failed for null db helper,sql:" + sql
                            + ",args:" + params);
            return 0;
        }
        return dbHelper.getCount(sql, params);
    }

    /**
     * Returns null rather than an empty list when no helper is set, so callers iterating the
     * result need the helper to be initialised.
     */
    public <T> List<T> queryForList(final DataBaseHelper.RowMapper<T> rm, String sql,
                                    String[] params) {
        if (dbHelper == null) {
            Logger.w("NoticeManager",
                    "queryForList is failed for null db helper");
            return null;
        } else
            return dbHelper.queryForList(rm, sql, params);
    }

    /**
     * Returns null without a helper, the same value as no matching row, so callers cannot tell the
     * two apart.
     */
    public <T> T queryForObject(final DataBaseHelper.RowMapper<T> rm, String sql,
                                String[] params) {
        if (dbHelper == null) {
            Logger.w("NoticeManager",
                    "query for obj failed for null db helper,sql:" + sql
                            + ",args:" + params);
            return null;
        }
        return dbHelper.queryForObject(rm, sql, params);
    }

    /**
     * Returns 0 without a helper, the same as an unknown id; callers that compare with -1 treat
     * both as success.
     */
    public int updateById(String tableName, String id, ContentValues cv) {
        if (dbHelper == null) {
            Logger.w("NoticeManager",
                    "update by id failed for null db helper,table:"
                            + tableName
                            + ",id:" + id + ",values:" + cv);
            return 0;
        }
        return dbHelper.updateById(tableName, id, cv);
    }
    /**
     * Deletes rows whose idColName matches any value in ids; without a helper only a warning is
     * logged.
     */
    public void deleteByConditions(String tableName, String idColName,
                                   List<String> ids) {
        if (dbHelper == null)
            Logger.w("NoticeManager",
                    "delete  by conditions failed for null db helper,table:"
                            + tableName
            );
        else
            dbHelper.deleteByConditions(tableName, idColName, ids);
    }

    /**
     * Returns the number of deleted rows, or 0 when no helper is set.
     */
    public int deleteByCondition(String tableName, String where,
            String[] args) {
        if (dbHelper == null) {
            Logger.w("NoticeManager","delete by condition is failed for null db helper");
            return 0;
        }
        return dbHelper.deleteByCondition(tableName, where, args);
    }

    /**
     * delete notices without worker
     * @param jids
     */
    public void batchDeleteNoticesWithoutWorker(List<String> jids){
        // A null list or a missing helper only logs; otherwise every row whose with value is in
        // jids is deleted, whatever its type.
        if (dbHelper == null || jids == null)
            Logger.w("NoticeManager","dbhelper is null or jids " +
                    "is null:"+jids);
        else {
            Logger.i("NoticeManager", "delete notices");
            NoticeManager.getInstance()
                    .deleteByConditions(
                            "im_notice",
                            "with" + "=?",
                            jids);
            Logger.i("NoticeManager", "delete notices over");
        }
    }

    /****
     * 根据发送方、群 分派群消息
     * @param from 发送方jid
     * @param to  群jid
     * @param silence 是否静音
     */
    public void dispatchGroupMsg(final String from, final String to, final boolean silence){
        // No notification is posted while the user has this group's chat open.
        String groupName = AKApplication.getsCurrentChatUser();
        if (groupName != null && groupName.equals(to)) {
            Logger.i("NoticeManager","new message notice from " + from
                    + " won't dispatch");
        } else {
            Logger.d("NoticeManager", "new message notice from " + from
                    + " dispatch");
            // to must not be null; the group is found from the part before the first @, and the
            // sender from its membership list.
            Group newGroup = GroupManager.getInstance().getGroupbySimplename(to.split("@")[0]);
            User newUser = null;
            if (newGroup != null && newGroup.getMemberByJID(from) != null) {
                newUser = newGroup.getMemberByJID(from).getUser();
            }
            // Messages sent by the logged-in user are never announced; a null sender passes this
            // check and is rejected by the dispatcher's null guard.
            if (newUser == null || !AppConfigManager.getInstance().getUsername().equals(newUser.getName())) {
                getInstance().dispatchIMGroupMessageNotify(newGroup, newUser, false, silence);
            }
        }
     }
    public void dispatchGroupAtMsg(final String from, final String to, final ChatMessage msg){

        // As with plain group messages, nothing is shown while this group's chat is open.
        String groupName = AKApplication.getsCurrentChatUser();
        if (groupName != null && groupName.equals(to)) {
            Logger.w("NoticeManager","new at-message notice from " + from
                    + " won't dispatch");
        }
        else if (msg.getmBeAtJidsList()!=null&&msg.getmBeAtJidsList().size()>0 &&
                !msg.getmBeAtJidsList().toString().contains(AppConfigManager.getInstance().getUsername())){
            Logger.w("NoticeManager",
                    "not me need not dispatch at message notice");
        }
        else {

            // The sender lookup matches dispatchGroupMsg; an unknown sender gives a null user,
            // which the at dispatcher rejects with a log.
            Group newGroup = GroupManager.getInstance().getGroupbySimplename(to.split("@")[0]);
            User newUser = null;
            if (newGroup != null && newGroup.getMemberByJID(from) != null) {
                newUser = newGroup.getMemberByJID(from).getUser();
            }
            getInstance().dispatchIMGroupAtMessageNotify(newGroup, newUser, false, msg);
        }
    }

    /**
     * 获取所有 通知状态是等待处理或者等待回复的通知
     * @return
     */
    public List<Notice> getAllNoticesStatusIsWait() {
        // Returns every non-hidden notice still waiting for a decision, whether a join request
        // awaiting handling or one awaiting a reply; null without a helper.
        return queryForList((resultSet, rowNum) -> toNotice(resultSet),
                "select * from im_notice where dispStatus!=? and (status=? or status=? )",
                new String[]{"hide", "wait_handle", "wait_reply"});
    }

    /**
     * Removes every owner-side join request row for this group, whatever its src, status or
     * dispStatus.
     */
    public void deleteHandlingGroupRequest(String withjid) {
        deleteByCondition(
                "im_notice",
                "with" + "=? and " + "type" + "=?",
                new String[]{
                        withjid,
                        "group_request_notify_2"
                }
        );
    }

    /**
     * True when some row with status wait_handle exists for this requester and group; hidden rows
     * are not excluded, and without a helper the result is false.
     */
    public boolean isSomebodyRequestJoinTheGroup(String withjid, String srcjid) {
        StringBuilder sql = new StringBuilder("select * from ")
                .append("im_notice")
                .append(" where ")
                .append("src").append("=? AND ")
                .append("with").append("=? AND ")
                .append("status").append("=? ");
        return queryForObject(new DataBaseHelper.RowMapper<Notice>() {
            @Override
            public Notice mapRow(Cursor resultSet, int rowNum) {
                return toNotice(resultSet);
            }
        }, sql.toString(),
                new String[]{
                        srcjid, withjid,
                        "wait_handle"
                }) != null;
    }

    public void dispatchVideoCallNotify(final String callId, final String conferenceTitle) {
        // An empty or null call id logs and posts nothing.
        if (TextUtils.isEmpty(callId)) {
            Logger.w("NoticeManager", "illegal call id");
            return;
        }
        // Any earlier conference notification is cancelled first, so only one is shown.
        clearVideoCallNotify();

        Context context = AppContext.get();
        Intent intent = new Intent(this.context, CallActivity.class);
        intent.putExtra("notice_content_intent_flag", true);

        // The app logo is decoded and scaled to 80 by 80 pixels for the large icon; no avatar is
        // loaded.
        Bitmap icon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.app_logo);
        String title = context.getString(R.string.video_conf);
        // Without a conference title the content is empty; otherwise the title fills the format
        // string.
        String content = TextUtils.isEmpty(conferenceTitle) ? "" : String.format(context.getString(R.string.conf_sub_xx), conferenceTitle);
        // Posted with id 7, without auto-cancel, not clearable and without sound;
        // clearVideoCallNotify cancels it.
        showNotification("video_call_tag", 7, Bitmap.createScaledBitmap(icon, 80, 80, true),
                title, content, null, intent, false, false,false, false, false);
    }

    public void clearVideoCallNotify() {
        // Cancels the conference notification under the same tag and id that
        // dispatchVideoCallNotify posts.
        notificationManager.cancel("video_call_tag", 7);
    }
}
