/*
 * Runs the app's search over local contacts, joined groups, followed channels and stored chat
 * messages, and over server lookups of users, groups and channels the account does not have yet.
 * Every hit becomes a SearchResultModel whose content SparseArray holds only the fields that
 * contain the keyword. searchDataBySearchType builds one cold Observable per source picked by the
 * search type and zips them into one list. sortAndGroup then splits that list into per-kind
 * buckets, sorts each one and stores it in the shared searchedDataSet, where the server searches
 * also store their lists. Callers read a bucket with getSearchedData and drop it with
 * clearSearchedData, passing the same search id and type string.
 */
package app.im.sdk.manager;

import ak.db.DataBaseHelper;
import app.im.Constants;
import app.im.module.ArrayContentBean;
import app.im.module.ArrayContentMessage;
import app.im.module.ArrayContentMessage2;
import app.im.module.ChannelInfo;
import app.im.module.FriendSearchResult;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.MessageSearchResult;
import app.im.module.PublicGroupQueryResult;
import app.im.module.PublicUserQueryResult;
import app.im.module.SearchResultContentModel;
import app.im.module.SearchResultModel;
import app.im.module.SearchResultStatusModel;
import app.im.module.SearchResultWithContent;
import app.im.module.User;
import app.utils.Logger;
import app.utils.ResultComparator;
import app.utils.StringUtils2;

import android.database.Cursor;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Single shared instance obtained through getInstance; the constructor does nothing, so all state
 * starts empty and is filled on first use.
 */
public class SearchManager {
    /**
     * Holds the singleton; getInstance fills it with compareAndSet, so concurrent first calls end
     * up with one stored instance.
     */
    private static final AtomicReference<SearchManager> instanceRef = new AtomicReference<SearchManager>();
    private String tag = "SearchManager";

    /**
     * Cached database helper; read it only through getDbHelper, which replaces it when it is no
     * longer the current one.
     */
    private DataBaseHelper dbHelper = null;
    /**
     * Result buckets shared by every search, keyed by makeSearchKey(search id, type string). The
     * field starts null and is created by getmSearchedDataSet, so go through that getter rather
     * than the field.
     */
    SparseArray<ArrayList<SearchResultModel>> searchedDataSet;

    /**
     * Creates the bucket set on first call with room for 20 entries; SparseArray grows past that
     * by itself.
     */
    public SparseArray<ArrayList<SearchResultModel>> getmSearchedDataSet() {
        if (searchedDataSet == null) {

            searchedDataSet = new SparseArray<>(20);
        }
        return searchedDataSet;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private SearchManager() {

    }

    /**
     * Lazy singleton without locks: when two threads race, both build an instance but only the one
     * that wins compareAndSet(null, …) is stored. Building a spare instance does no harm because
     * the constructor and the field initialisers have no side effects.
     */
    public static SearchManager getInstance() {
        for (; ; ) {
            SearchManager instance = instanceRef.get();
            if (instance != null) {
                return instance;
            }
            instance = new SearchManager();
            if (instanceRef.compareAndSet(null, instance)) {
                return instance;

            }
            // Reached only when another thread stored its instance between get() and
            // compareAndSet; the next pass of the loop returns that stored instance.
            Logger.w(SearchManager.class.getSimpleName(),
                    "get instance failed get again");
        }
    }

    /**
     * Resolved on first database use and reused while it is the open helper: after a logout (which
     * closes it) the helper of the login that is running is resolved again.
     */
    private DataBaseHelper getDbHelper() {

        // Compares by reference, so a helper object that still exists but is no longer the one
        // getInstance returns is replaced, just like a missing one.
        if (dbHelper == null || dbHelper != dbHelper.getInstance()) {
            Logger.w(tag, "dbhelper is null get it");
            dbHelper = DataBaseHelper.getDataBaseHelper();
        }

        return dbHelper;
    }

    /**
     * Builds the search for one request without running it. searchType picks the sources:
     * global_search uses all four, user_search friends, group_search groups, u_g_search friends
     * and groups, l_c_search channels, and msg_search plus the three chat-type variants messages
     * only. with limits messages to one chat partner, or is null for all chats. search_id names
     * the buckets that sortAndGroup fills. The Observable emits one combined, unsorted list; the
     * sorted buckets are read afterwards with getSearchedData.
     */
    public Observable<List<SearchResultModel>> searchDataBySearchType(
            final String searchInput, final long search_id,
            final String searchType, final String with) {
        // Own account name passed through StringUtils2.getJidByName; it is compared with the src
        // column below to tell sent messages from received ones.
        final String username = StringUtils2.getJidByName(AppConfigManager
                .getInstance().getUsername());
        // Matches the keyword anywhere in the column. The same pattern is bound to every LIKE
        // placeholder, and a % or _ inside searchInput acts as a LIKE wildcard.
        String likePattern = ("%" + searchInput + "%");
        final StringBuilder sql = new StringBuilder();
        // Each source stays null when the search type does not ask for it, and only non-null ones
        // are zipped below. Creating them starts no work, because Observable.create runs its body
        // only on subscription.
        Observable<List<SearchResultModel>> friends = null;
        Observable<List<SearchResultModel>> groups = null;
        Observable<List<SearchResultModel>> channels = null;
        if ("global_search".equals(searchType)
                || "user_search".equals(searchType)
                || "u_g_search".equals(searchType)) {
            friends = searchFriend(searchInput);
        }

        if ("global_search".equals(searchType)
                || "group_search".equals(searchType)
                || "u_g_search".equals(searchType)) {
            groups = searchGroup(searchInput);
        }

        //search channel
        if ("global_search".equals(searchType)
                || "l_c_search".equals(searchType)) {
            channels = searchChannel(searchInput);
        }
        boolean isSearchMessage = false;

        if ("global_search".equals(searchType)
                || "msg_search".equals(searchType)
                || "single_msg_search".equals(searchType)
                || "ch-m-s".equals(searchType)
                || "group_msg_search".equals(searchType)) {

            // Columns get the aliases c1 to c10, which mapRow reads by name. c10 repeats chatType
            // through ifnull(null, chatType), which always yields chatType. Rows with status hide
            // are excluded before any other test.
            sql.append("select ").append("with as ").append("c1").append(
                    ",content as ").append("c2").append(",chatType as ")
                    .append("c3").append(",timestamp as ").append("c4").append(
                            ",src as ").append("c5").append(",unique_id as ")
                    .append("c6").append(",destroy as ").append("c7").append(
                            ",security as ").append("c8").append(",attachment as ")
                    .append("c9").append(",ifnull(null,chatType)").append("c10").append(" from ")
                    .append("im_msg_his").append(" where ").append(" "
                    + "status" + " !=\"hide\" ");

            // This placeholder comes before both LIKE placeholders in the SQL text, so the binding
            // order in argsRef must follow the same order.
            if (with != null) {
                sql.append(" and ").append("with").append(" =? ");
            }
            // First branch, received messages (src is not the own account): they match only when
            // destroy is never_burn and type is text or articles.
            sql.append(" and ((")
                    .append("content")
                    .append(" like ? and ")
                    .append("destroy")
                    .append("=\"never_burn\" and ")
                    .append("src")
                    .append(" != \"").append(username).append("\" ");
            // When AKeyManager.isSecurity() is false, only plain messages are searchable; when it
            // is true, the security column is not filtered at all.
            if (!AKeyManager.isSecurity()) {

                sql.append(" and ").append("security")
                        .append(" =\"").append("plain").append(
                        "\" ");
            }
            sql.append(" and (").append("type")
                    .append("=\"text\" or ").append("type")
                    .append("=\"articles\")) ");
            // Second branch, the account's own sent messages: same type and security filters, but
            // any destroy value. The branches are ORed, and the closing "))" ends the whole group,
            // so the chatType filters below are ANDed with all of it.
            sql.append(" or (").append("content").append(
                    "").append(" like ? ").append(" and ").append(
                    "src").append(
                    " = \"").append(username).append("\" ");
            if (!AKeyManager.isSecurity()) {
                sql.append(" and ").append("security")
                        .append(" =\"").append("plain").append(
                        "\" ");
            }
            sql.append(" and (").append("type")
                    .append("=\"text\" or ").append("type")
                    .append("=\"articles\") ))");

            isSearchMessage = true;
        }
        // These three types already built the message SQL above; each one only adds a chatType
        // restriction on top of the two branches.
        if ("single_msg_search".equals(searchType)) {
            sql.append(" and ").append("chatType")
                    .append(" = \"").append("single")
                    .append("\"");
            isSearchMessage = true;
        } else if ("ch-m-s".equals(searchType)) {
            sql.append(" and ").append("chatType")
                    .append(" = \"").append("channel")
                    .append("\"");
            isSearchMessage = true;
        } else if ("group_msg_search".equals(searchType)) {
            sql.append(" and ").append("chatType")
                    .append(" = \"").append("group")
                    .append("\"");
            isSearchMessage = true;
        }
        // Only the message query binds these values, and it has two LIKE placeholders. An unknown
        // type returns at once with an Observable of one empty list, and the sources built above
        // are dropped without ever being subscribed.
        String[] args = null;
        if ("global_search".equals(searchType)) {
            args = new String[]{likePattern, likePattern};
        } else if ("u_g_search".equals(searchType)) {
            args = new String[]{likePattern, likePattern, likePattern,
                    likePattern, likePattern, likePattern, likePattern,
                    likePattern, likePattern, likePattern, likePattern};
        } else if ("user_search".equals(searchType)) {
            args = new String[]{likePattern, likePattern, likePattern,
                    likePattern, likePattern, likePattern};
        } else if ("group_search".equals(searchType)) {
            args = new String[]{likePattern, likePattern, likePattern,
                    likePattern, likePattern};
        } else if ("msg_search".equals(searchType)
                || "single_msg_search".equals(searchType)
                || "ch-m-s".equals(searchType)
                || "group_msg_search".equals(searchType)) {
            args = new String[]{likePattern, likePattern};
        } else if ("l_c_search".equals(searchType)) {
            Logger.i(tag, "search channel");
        } else {
            //no such search
            Logger.w(tag, "unknown search:" + searchType);
            return Observable.create((ObservableOnSubscribe<List<SearchResultModel>>) emitter -> {
                ArrayList<SearchResultModel> emptyResults = new ArrayList<>();
                emitter.onNext(emptyResults);
                emitter.onComplete();
            });
        }

        Logger.i(tag, " search type:" + searchType + ",search sql:" + sql.toString());

        Observable<List<SearchResultModel>> messagesObservable = null;
        if (isSearchMessage) {
            // the chat partner is bound as the first selection argument
            final String[] argsRef = with != null ? new String[]{with, args[0], args[1]} : args;
            // Has no subscribeOn of its own, so the database query runs on whatever thread
            // subscribes to this source, unlike the friend, group and channel scans.
            messagesObservable = Observable
                    .create((ObservableOnSubscribe<List<SearchResultModel>>) emitter -> {
                        long startTime = System.currentTimeMillis();
                        // queryForList runs the SQL with argsRef and hands each row to mapRow.
                        // Rows that map to null are tolerated later, because sortAndGroup skips
                        // null models.
                        List<SearchResultModel> messages = getDbHelper()
                                .queryForList(
                                        new DataBaseHelper.RowMapper<SearchResultModel>() {

                                            @Override
                                            public SearchResultModel mapRow(
                                                    Cursor cursor, int index) {

                                                // Chat type comes from the c10 alias. Rows of any
                                                // chat type other than the three below fall through
                                                // to return null.
                                                String chatType = cursor
                                                        .getString(cursor
                                                                .getColumnIndex("c10"));
                                                if ("single"
                                                        .equals(chatType)
                                                        || "group"
                                                        .equals(chatType)
                                                        || "channel"
                                                        .equals(chatType)
                                                ) {
                                                    // This local shadows the method's with parameter and
                                                    // holds the row's chat partner cut before the first
                                                    // @, so "u1@server" becomes "u1". GroupManager,
                                                    // UserManager and ChannelManager are looked up with
                                                    // this short form.
                                                    String with = cursor
                                                            .getString(cursor
                                                                    .getColumnIndex("c1"))
                                                            .split("@")[0];
                                                    String content = cursor.getString(cursor.getColumnIndex("c2"));
                                                    // Sender, cut before the first @ in the same way as
                                                    // the chat partner.
                                                    String from = cursor.getString(cursor.getColumnIndex("c5"))
                                                            .split("@")[0];
                                                    String timestamp = cursor.getString(cursor.getColumnIndex("c4"));
                                                    String uniqueId = cursor.getString(cursor.getColumnIndex("c6"));
                                                    String destroy = cursor.getString(cursor.getColumnIndex("c7"));
                                                    String security = cursor.getString(cursor.getColumnIndex("c8"));
                                                    cursor.getString(cursor.getColumnIndex("c9"));

                                                    // Only the message text is ever stored here, under
                                                    // key 4609, and only when it contains searchInput
                                                    // ignoring case.
                                                    SparseArray<String> sMapContent = new SparseArray<String>();
                                                    // Group rows take the group's nick name as their
                                                    // title. A group that GroupManager no longer knows
                                                    // yields null, so the row is dropped.
                                                    if ("group"
                                                            .equals(chatType)) {
                                                        // group
                                                        Group group = GroupManager
                                                                .getInstance()
                                                                .getGroupbySimplename(
                                                                        with);
                                                        if (group != null) {
                                                            String groupName = group
                                                                    .getNickName();
                                                            putIfContains(
                                                                    sMapContent,
                                                                    content,
                                                                    4609,
                                                                    searchInput);
                                                            // Type 5 marks a message result. Each row counts as
                                                            // one message; getMessageModelGroup can later fold
                                                            // rows of the same chat into one entry carrying a
                                                            // count.
                                                            MessageSearchResult messageModel = new MessageSearchResult(
                                                                    5,
                                                                    with,
                                                                    sMapContent,
                                                                    1,
                                                                    groupName);
                                                            messageModel
                                                                    .setmChatType(chatType);
                                                            messageModel
                                                                    .setmTimeStamp(timestamp);
                                                            messageModel
                                                                    .setmSrc(from);
                                                            messageModel
                                                                    .setmMsgCount(1);
                                                            messageModel
                                                                    .setmDestroy(destroy);
                                                            messageModel
                                                                    .setUniqueId(
                                                                            uniqueId);
                                                            messageModel
                                                                    .setmSecurity(security);
                                                            return messageModel;
                                                        }
                                                    } else if ("single"
                                                            .equals(chatType)) {
                                                        // single
                                                        User user = null;
                                                        // A chat whose partner equals the own username
                                                        // resolves to the private cloud user. Any other
                                                        // partner is looked up by short name, and an unknown
                                                        // user drops the row.
                                                        if (AppConfigManager
                                                                .getInstance()
                                                                .getUsername()
                                                                .equals(with)) {
                                                            user = UserManager
                                                                    .getInstance()
                                                                    .getPrivateCloud();
                                                        } else {
                                                            user = UserManager
                                                                    .getInstance()
                                                                    .getUserInfoByName(
                                                                            with,
                                                                            false,
                                                                            false);
                                                        }

                                                        if (user != null) {
                                                            String displayNickName = user
                                                                    .getDisplayName();
                                                            putIfContains(
                                                                    sMapContent,
                                                                    content,
                                                                    4609,
                                                                    searchInput);
                                                            MessageSearchResult messageModel = new MessageSearchResult(
                                                                    5,
                                                                    with,
                                                                    sMapContent,
                                                                    1,
                                                                    displayNickName);
                                                            messageModel
                                                                    .setmChatType(chatType);
                                                            messageModel
                                                                    .setmTimeStamp(timestamp);
                                                            messageModel
                                                                    .setmSrc(from);
                                                            messageModel
                                                                    .setmMsgCount(1);
                                                            messageModel
                                                                    .setmDestroy(destroy);
                                                            messageModel
                                                                    .setUniqueId(
                                                                            uniqueId);
                                                            messageModel
                                                                    .setmSecurity(security);
                                                            return messageModel;

                                                        }
                                                    } else if ("channel"
                                                            .equals(chatType)) {
                                                        //channel
                                                        ChannelInfo channelInfo = ChannelManager.getSingleton().getChannelByName(with);
                                                        if (channelInfo != null) {
                                                            String nick = channelInfo.nick;
                                                            putIfContains(
                                                                    sMapContent,
                                                                    content,
                                                                    4609,
                                                                    searchInput);
                                                            MessageSearchResult messageModel = new MessageSearchResult(
                                                                    5,
                                                                    with,
                                                                    sMapContent,
                                                                    1,
                                                                    nick);
                                                            messageModel
                                                                    .setmChatType(chatType);
                                                            messageModel
                                                                    .setmTimeStamp(timestamp);
                                                            messageModel
                                                                    .setmSrc(from);
                                                            messageModel
                                                                    .setmMsgCount(1);
                                                            messageModel
                                                                    .setmDestroy(destroy);
                                                            messageModel
                                                                    .setUniqueId(
                                                                            uniqueId);
                                                            messageModel
                                                                    .setmSecurity(security);
                                                            return messageModel;
                                                        }

                                                    }
                                                }
                                                // Reached for an unexpected chat type, or when the
                                                // group, user or channel of the row could not be
                                                // resolved.
                                                return null;
                                            }
                                        }, sql.toString(), argsRef);
                        long endTime = System.currentTimeMillis();
                        Logger.w(tag, "search time-query database consume time:" + (endTime - startTime));
                        emitter.onNext(messages);
                        emitter.onComplete();
                    });
        }

        // Seed of the zip chain: one fresh empty list that each zip step below fills in. Every
        // source emits exactly one list, so each zip emits once and the whole chain yields a
        // single list.
        Observable<List<SearchResultModel>> merged = Observable.create((ObservableOnSubscribe<List<SearchResultModel>>) emitter -> {
            ArrayList<SearchResultModel> emptyResults = new ArrayList<SearchResultModel>();
            emitter.onNext(emptyResults);
            emitter.onComplete();

        });
        if (friends != null) {
            // s is this source's list and s2 the list built so far; the source's hits are appended
            // and the same accumulator is passed on. The final order is friends, groups, messages,
            // channels, which sortAndGroup does not rely on because it re-buckets by type.
            merged = Observable.zip(friends, merged, (s, s2) -> {
                if (s != null) {
                    s2.addAll(s);
                }

                return s2;
            });
        }

        if (groups != null) {
            merged = Observable.zip(groups, merged, (s, s2) -> {
                if (s != null) {
                    s2.addAll(s);
                }
                return s2;
            });
        }

        if (messagesObservable != null) {
            merged = Observable.zip(messagesObservable, merged, (s, s2) -> {
                if (s != null) {
                    s2.addAll(s);
                }

                return s2;
            });
        }
        //search channel
        if (channels != null) {
            merged = Observable.zip(channels, merged, (s, s2) -> {
                if (s != null) {
                    s2.addAll(s);
                }

                return s2;
            });

        }

        // sortAndGroup stores the sorted per-kind buckets as a side effect and shortens matched
        // values in place. The list handed to the subscriber keeps its merged order.
        return merged.map((Function<List<SearchResultModel>, List<SearchResultModel>>) searchResultModels -> {
            sortAndGroup(searchResultModels, searchInput, search_id);
            return searchResultModels;
        });
    }

    /**
     * Splits results by type, sorts each bucket with a ResultComparator for that type and stores
     * every non-empty bucket under makeSearchKey(search_id, bucket name). Buckets are user_search
     * (1), group_search (3, one entry per group name), l_c_search (19), single_msg_search, ch-m-s
     * and group_msg_search (5, split by chat type) and calllog_search (10). An empty bucket stores
     * nothing, so a list stored earlier under that key stays until clearSearchedData removes it.
     */
    private void sortAndGroup(List<SearchResultModel> searchResultModels, String searchInput, long search_id) {
        if (searchResultModels != null) {
            long startTime = System.currentTimeMillis();
            ArrayList<SearchResultModel> users = new ArrayList<>();
            ArrayList<SearchResultModel> groupModel = new ArrayList<>();
            ArrayList<SearchResultModel> channelModel = new ArrayList<>();
            SparseArray<SearchResultModel> sparseArrayGroup = new SparseArray<>();
            ArrayList<SearchResultModel> singleMsgs = new ArrayList<>();
            ArrayList<SearchResultModel> channelMsgs = new ArrayList<>();
            ArrayList<SearchResultModel> groupMsgs = new ArrayList<>();
            ArrayList<SearchResultModel> calllogModel = new ArrayList<SearchResultModel>();
            for (SearchResultModel model : searchResultModels) {
                if (model != null) {
                    // Each matched value is shortened before bucketing. The member key 4354 is
                    // left whole, so the JSON merge below can still parse it.
                    abbreviateAroundKeyword(model, searchInput);
                    int type = model.getType();
                    if (1 == type) {
                        users.add(model);
                    } else if (3 == type) {
                        // Group results are merged by name hash. The first result for a group is
                        // kept, and later results only add their member list under key 4354.
                        // Example: results carrying ["m1"] and then ["m2"] for one group leave the
                        // first one holding ["m1","m2"]. Other keys of later results are not
                        // copied.
                        int groupNameHash = model.getName().hashCode();
                        ArrayContentBean srm = (ArrayContentBean) sparseArrayGroup.get(groupNameHash);
                        if (srm == null) {
                            sparseArrayGroup.put(groupNameHash, model);
                        } else {
                            SparseArray<String> mapSearch = srm.getmContentArray();
                            String memberJson = mapSearch.get(4354);
                            // The kept result has no member list yet because it matched on group
                            // fields or on the nick alone, so a new array starts from the later
                            // result's members.
                            if (memberJson == null) {
                                JSONArray jsonArray = new JSONArray();

                                String srmContent = ((ArrayContentBean) model).getmContentArray().get(4354);
                                if (srmContent != null) {
                                    jsonArray.addAll(JSONArray.parseArray(srmContent));

                                    mapSearch.put(4354, jsonArray.toJSONString());
                                }

                            } else {
                                // Both results carry members, so the later result's array is
                                // appended to the stored one and written back as JSON text.
                                JSONArray jsonArray = JSONArray.parseArray(memberJson);
                                String srmContent = ((ArrayContentBean) model).getmContentArray().get(4354);
                                if (srmContent != null) {
                                    jsonArray.addAll(JSONArray.parseArray(srmContent));
                                    mapSearch.put(4354, jsonArray.toString());

                                }

                            }
                        }
                    } else if (19 == type) {
                        channelModel.add(model);
                    } else if (5 == type) {
                        // Message results are split by chat type into three separate buckets,
                        // which callers read under three different type strings.
                        MessageSearchResult messageSearchResult = (MessageSearchResult) model;
                        if ("single"
                                .equals(messageSearchResult.getmChatType())) {

                            singleMsgs.add(model);
                        } else if ("channel"
                                .equals(messageSearchResult.getmChatType())) {
                            channelMsgs.add(model);
                        } else if ("group"
                                .equals(messageSearchResult.getmChatType())) {
                            groupMsgs.add(model);
                        }



                    }//calllog
                    else if (10 == type) {
                        calllogModel.add(model);

                    }
                }
            }
            long afterang = System.currentTimeMillis();
            Logger.w(tag, "search time-order data consume time:" + (afterang - startTime));
            //collect the merged group results
            if (sparseArrayGroup.size() > 0) {
                for (int j = 0; j < sparseArrayGroup.size(); j++) {
                    int key = sparseArrayGroup.keyAt(j);
                    groupModel.add(sparseArrayGroup.get(key));
                }
            }
            // Each bucket gets a comparator built for its type code; the three message buckets
            // share code 5.
            ResultComparator comparator;
            if (users.size() > 0) {
                comparator = new ResultComparator(1);
                Collections.sort(users, comparator);
                putSearchedData(
                        makeSearchKey(search_id,
                                "user_search"), users);

            }
            if (groupModel.size() > 0) {
                comparator = new ResultComparator(3);
                Collections.sort(groupModel, comparator);

                putSearchedData(
                        makeSearchKey(search_id,
                                "group_search"), groupModel);
            }

            if (channelModel.size() > 0) {

                comparator = new ResultComparator(19);
                Collections.sort(channelModel, comparator);
                putSearchedData(
                        makeSearchKey(search_id, "l_c_search"),
                        channelModel);
            }
            if (singleMsgs.size() > 0) {
                comparator = new ResultComparator(5);
                Collections.sort(singleMsgs, comparator);
                putSearchedData(
                        makeSearchKey(search_id,
                                "single_msg_search"),
                        singleMsgs);
            }
            if (channelMsgs.size() > 0) {
                comparator = new ResultComparator(5);
                Collections.sort(channelMsgs, comparator);
                putSearchedData(
                        makeSearchKey(search_id,
                                "ch-m-s"),
                        channelMsgs);
            }
            if (groupMsgs.size() > 0) {
                comparator = new ResultComparator(5);
                Collections.sort(groupMsgs, comparator);
                putSearchedData(
                        makeSearchKey(search_id,
                                "group_msg_search"),
                        groupMsgs);
            }
            //calllog
            if (calllogModel.size() > 0) {
                comparator = new ResultComparator(10);
                Collections.sort(calllogModel, comparator);
                putSearchedData(
                        makeSearchKey(search_id,
                                "calllog_search"),
                        calllogModel);
            }
            long endTime = System.currentTimeMillis();
            Logger.w(tag, "search time-sort searched data consume time:" + (endTime - afterang) + ",all time diff:" + (endTime - startTime));
        }
    }

    /**
     * Scans the in-memory friend map on a new thread and emits one list of type 1
     * FriendSearchResult entries, one per friend with at least one matching field. Keys are 4097
     * for getAkeyId, 4098 for the username without its first character, 4099 for the nick or
     * remark-based display name, 4100 for the remark and 4101 for the region.
     */
    public Observable<List<SearchResultModel>> searchFriend(String input) {

        return Observable.create((ObservableOnSubscribe<List<SearchResultModel>>) emitter -> {
            long startTime = System.currentTimeMillis();
            Iterator it = UserManager.getInstance().getmFriendsMap()
                    .entrySet().iterator();
            List<SearchResultModel> results = new ArrayList<>();

            while (it.hasNext()) {
                Map.Entry<String, User> entry = (Map.Entry<String, User>) it.next();
                User user = entry.getValue();
                String username = user.getName();
                String nick = user.getNickName();
                String remark = user.getRemark();
                String region = user.getRegion();
                String remarkName = user.getRemarkNickName();
                boolean showPhone = user.isShowPhoneNumber();
                String akeyId = user.getAkeyId();
                String name = username.substring(1);

                SparseArray<String> sMap = new SparseArray<>();
                putIfContains(sMap, akeyId,
                        4097, input);
                // The 4098 value is tested only when the friend shows their phone number and the
                // input has at least 4 characters. For example "1234" can match there, "123"
                // cannot.
                if (showPhone && input.length() >= 4) {
                    putIfContains(sMap, name,
                            4098, input);
                }
                String displayNick = nick;
                if (user != null) {
                    displayNick = user.getDisplayNickName();
                }
                // When the remark name matches, both the title and the 4099 value become
                // getDisplayName(). Otherwise both come from getDisplayNickName(). In either case
                // 4099 is stored only if that value contains the input.
                if (!StringUtils2.isEmptyString(remarkName)
                        && remarkName.toLowerCase().contains(
                        input.toLowerCase())) {
                    if (user != null) {
                        displayNick = user.getDisplayName();
                    } else {
                        displayNick = remarkName;
                    }
                    putIfContains(sMap, displayNick,
                            4099, input);
                } else {

                    if (user != null) {
                        nick = user.getDisplayNickName();
                    }
                    putIfContains(sMap, nick,
                            4099, input);
                }
                putIfContains(sMap, region,
                        4101, input);
                putIfContains(sMap, remark,
                        4100, input);

                // A friend enters the results only when at least one key was stored; displayNick
                // becomes the title.
                if (sMap.size() >= 1) {
                    Logger.i(tag, "searched result-user:" + username);
                    FriendSearchResult friendSearchResult = new FriendSearchResult(
                            1,
                            username, sMap,
                            1,
                            displayNick);
                    results.add(friendSearchResult);
                }

            }

            long endTime = System.currentTimeMillis();
            Logger.w(tag, "check search friend time diff:" + (endTime - startTime) + ",thread:" + Thread.currentThread().getName() + ",size:" + results.size());
            emitter.onNext(results);
            emitter.onComplete();

        }).subscribeOn(Schedulers.newThread());

    }

    /**
     * Scans joined groups on a new thread and emits type 3 ArrayContentBean results, which may be
     * several per group. There is one result per member whose nick matches, holding only key 4354
     * with a one-element JSON array. There is also one result for the group itself when its akey
     * id (4353) or news (4355) matches, or, failing both, when its nick contains the input.
     * sortAndGroup merges all of these by group name.
     */
    public Observable<List<SearchResultModel>> searchGroup(String input) {

        return Observable.create((ObservableOnSubscribe<List<SearchResultModel>>) emitter -> {
            long startTime = System.currentTimeMillis();
            Iterator it = GroupManager.getInstance().getGroups().entrySet()
                    .iterator();
            List<SearchResultModel> results = new ArrayList<>();

            while (it.hasNext()) {
                Map.Entry<String, Group> entry = (Map.Entry<String, Group>) it
                        .next();
                Group group = entry.getValue();
                SparseArray<String> sMap = new SparseArray<>();
                String simpleName = group.getSimpleName();
                String nick = group.getNickName();
                String news = group.getNews();
                String akeyId = group.getAkeyId();
                putIfContains(sMap, akeyId,
                        4353, input);
                putIfContains(sMap, news,
                        4355, input);
                // group members and nick
                Map<String, GroupUser> members = group.getMemberMap();
                // Member results are added before the group's own result, so when both exist
                // sortAndGroup keeps a member result as the group's entry.
                for (Map.Entry<String, GroupUser> entrym : members.entrySet()) {
                    GroupUser groupUser = entrym.getValue();
                    User u = groupUser.getUser();
                    String memberNick = u.getNickName();

                    SparseArray<String> sMapMember = new SparseArray<>();
                    // The nick is wrapped as a JSON array so that sortAndGroup can concatenate the
                    // members of one group; the keyword test runs on that JSON text.
                    JSONArray memberNickJson = new JSONArray(1);
                    memberNickJson.add(memberNick);
                    putIfContains(sMapMember, memberNickJson.toJSONString(),
                            4354, input);
                    if (sMapMember.size() >= 1) {
                        Logger.i(tag, "searched result-g-mem:" + memberNick);
                        ArrayContentBean arrayModel = new ArrayContentBean(
                                3,
                                simpleName, sMapMember,
                                1,
                                nick);
                        results.add(arrayModel);
                    }
                }// not match
                // No group field matched, but the group is still returned, with an empty content
                // map, when its nick contains the input ignoring case.
                if (sMap.size() < 1) {

                    if (nick.toLowerCase().contains(input.toLowerCase())) {
                        ArrayContentBean arrayModel = new ArrayContentBean(
                                3,
                                simpleName, sMap,
                                1,
                                nick);
                        results.add(arrayModel);
                    }

                } else {

                    Logger.i(tag, "searched g-name:" + simpleName);
                    ArrayContentBean arrayModel = new ArrayContentBean(
                            3,
                            simpleName, sMap,
                            1,
                            nick);

                    results.add(arrayModel);
                }

            }
            long endTime = System.currentTimeMillis();
            Logger.w(tag, "check search group time diff:" + (endTime - startTime) + ",thread:" + Thread.currentThread().getName() + ",size:" + results.size());
            emitter.onNext(results);
            emitter.onComplete();

        }).subscribeOn(Schedulers.newThread());

    }

    /**
     * Scans followed channels on a new thread into type 19 ArrayContentMessage results. It tests
     * nick (5380), channel id (5377), org (5378) and org description (5379); a channel enters the
     * results when any of them matches.
     */
    public Observable<List<SearchResultModel>> searchChannel(String input) {

        return Observable.create((ObservableOnSubscribe<List<SearchResultModel>>) emitter -> {
            long startTime = System.currentTimeMillis();
            ConcurrentHashMap<String, ChannelInfo> channelInfoMaps = ChannelManager.getSingleton().getChannelMap();
            List<SearchResultModel> results = new ArrayList<>();
            // An empty list is emitted rather than nothing, because a zip source that completes
            // without an item makes the zipped search complete with no list at all.
            if (channelInfoMaps == null) {
                Logger.i(tag, "channels is null");
                emitter.onNext(results);
                emitter.onComplete();
                return;
            }
            Iterator iterator = channelInfoMaps.entrySet().iterator();
            while (iterator.hasNext()) {

                Map.Entry<String, ChannelInfo> entry = (Map.Entry) iterator.next();
                ChannelInfo channelInfo = entry.getValue();
                String name = channelInfo.name;
                String nick = channelInfo.nick;
                String org = channelInfo.org;
                String channelId = channelInfo.channelId;
                String orgDescription = channelInfo.orgDescription;

                SparseArray<String> mapSearch = new SparseArray<>();
                putIfContains(mapSearch, nick, 5380, input);
                putIfContains(mapSearch, channelId, 5377, input);
                putIfContains(mapSearch, org, 5378, input);
                putIfContains(mapSearch, orgDescription, 5379, input);
                if (mapSearch.size() >= 1) {
                    Logger.i(tag, "searched result-channel:" + name);
                    ArrayContentMessage arrayContentMessage = new ArrayContentMessage(
                            19,
                            name, mapSearch,
                            1,
                            nick);
                    results.add(arrayContentMessage);
                }
            }
            long endTime = System.currentTimeMillis();
            Logger.w(tag, "check search channel time diff:" + (endTime - startTime) + ",thread:" + Thread.currentThread().getName() + ",size:" + results.size());
            emitter.onNext(results);
            emitter.onComplete();

        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Stores inputStr under key only when it is non-null, non-empty and contains search ignoring
     * case. The stored value keeps its original case: "Hello World" searched with "WORLD" is
     * stored as "Hello World". Returns the same map it was given.
     */
    private SparseArray<String> putIfContains(SparseArray<String> map, String inputStr, int key, String search) {
        if (inputStr != null) {

            String inputLower = inputStr.toLowerCase();
            if (!StringUtils2.isEmptyString(inputStr)
                    && inputLower.contains(search.toLowerCase())) {
                map.put(key, inputStr);
            }
        }
        return map;
    }

    /**
     * Picks the content map by type code (1, 3, 5, 10, 13, 14, 19 and 20 map to the model classes
     * cast in the switch) and shortens its values in place so the keyword sits near the start. Any
     * other type code has no map and is left unchanged.
     */
    private void abbreviateAroundKeyword(SearchResultModel srm, String keyword) {
        SparseArray<String> map = null;

        switch (srm.getType()) {
            case 1:
                map = ((FriendSearchResult) srm).getmContentArray();
                break;
            case 3:
                map = ((ArrayContentBean) srm).getmContentArray();
                break;
            case 5:
                map = ((MessageSearchResult) srm).getmContentArray();
                break;
            case 10:
                map = ((ArrayContentMessage2) srm).getmContentArray();
                break;
            case 13:
                map = ((SearchResultStatusModel) srm).getmContentArray();
                break;
            case 14:
                map = ((SearchResultContentModel) srm).getmContentArray();
                break;
            case 19:
                map = ((ArrayContentMessage) srm).getmContentArray();
                break;
            case 20:
                map = ((SearchResultWithContent) srm).getmContentArray();
                break;
            default:
                break;
        }

        if (map != null) {

            int size = map.size();
            String value;
            for (int i = 0; i < size; i++) {
                int key = map.keyAt(i);
                value = map.get(key);
                // shorten long values so the matched keyword stays visible
                if (4354 != key
                        && (size > 1 || value.length() > 20)) {
                    // The value is cut to start 5 characters before the match, with "..." in front
                    // when something was cut. Example: "hello wonderful world" with "world" at
                    // index 16 starts at 11 and becomes "...rful world". Value and keyword are
                    // both lowercased, so the match ignores case.
                    int index = value.toLowerCase().indexOf(keyword.toLowerCase());
                    // When the keyword is absent, indexOf gives -1, beginIndex is 0 and the value
                    // stays whole. A match within the first five characters also keeps it whole:
                    // index 5 gives beginIndex 0 and no prefix, while index 6 gives beginIndex 1
                    // and a "..." prefix.
                    int beginIndex = Math.max(index - 5, 0);
                    boolean wasCut = index - 5 > 0;
                    value = value.substring(beginIndex);
                    if (wasCut) {
                        value = "..." + value;
                    }

                    // Putting to an existing key replaces the value without changing the
                    // SparseArray's size or key order, so the index-based loop stays valid.
                    map.put(key, value);
                }
            }
        }
    }

    //	search type with search id
    private void putSearchedData(int key, ArrayList<SearchResultModel> array) {
        // Overwrites whatever list is already stored under this key. The list object itself is
        // stored, not a copy, so later changes to it are visible to readers.
        getmSearchedDataSet().put(key, array);
    }

    /**
     * Bucket key is the hash of the search id followed by the type string: id 7 and "user_search"
     * give "7user_search".hashCode(). Writers and readers must pass exactly the same type string.
     */
    private int makeSearchKey(long search_id, String search_type) {
        String value = search_id + search_type;
        return value.hashCode();
    }

    /**
     * Returns the bucket stored by a search with this id and type string, or null when none was
     * stored or it was cleared.
     */
    public ArrayList<SearchResultModel> getSearchedData(long search_id,
                                                        String search_type) {

        return getmSearchedDataSet().get(makeSearchKey(search_id, search_type));
    }

    /**
     * Blocking server lookup of users matching input. Users who are already contacts, or the own
     * account, are dropped. The rest are added to UserManager's stranger and temp-user caches and
     * turned into type 13 SearchResultStatusModel entries, which are abbreviated and stored under
     * stg_user_search. Returns null, storing nothing, when the server gives no map or every user
     * was filtered out.
     */
    public ArrayList<SearchResultModel> searchUserFromServer(String input,
                                                             long search_id) {

        ArrayList<SearchResultModel> strangerSearchs = null;
        //get strangers from server
        HashMap<String, User> users = UserManager.getInstance().getStrangerFromServer(input);

        // A null map only logs, and the method returns null.
        if (users == null) {
            Logger.w(tag, "temp users is null");
        } else {
            //add into temp friend list in ram and transfer to SearchResultModel
            Iterator iterator = users.keySet().iterator();
            ArrayList<User> realStrangers = null;
            if (users.size() > 0) {
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    User stranger = users.get(key);
                    //filter only show not in contacts list and not one of me
                    boolean containsFriend = UserManager.getInstance()
                            .contactersContainsKey(key);
                    // Contacts are checked by the map key here, the same key that is compared with
                    // the own username.
                    if (!containsFriend
                            && !AppConfigManager.getInstance().getUsername()
                            .equals(key)) {

                        if (realStrangers == null) {
                            realStrangers = new ArrayList<>();

                        }
                        UserManager.getInstance().addOneStrangerIntoRam(
                                stranger);
                        realStrangers.add(stranger);
                    }

                }
            }

            if (realStrangers != null) {
                // Initial capacity only; the list grows to hold every stranger.
                strangerSearchs = new ArrayList<>(
                        2);

                for (User user : realStrangers) {
                    //cache stranger in ram
                    UserManager.getInstance().addOneTempUser(user);
                    // Unlike searchFriend, the 4098 value is tested with no phone-visibility or
                    // input-length condition, and 4100 uses the remark name.
                    SparseArray<String> contentMap = new SparseArray<>();
                    String id = user.getName();
                    String name = id.substring(1);
                    String nickName = user.getDisplayNickName();
                    String akeyId = user.getAkeyId();
                    String remarkName = user.getRemarkNickName();
                    String region = user.getRegion();
                    putIfContains(contentMap, akeyId,
                            4097, input);
                    putIfContains(contentMap, name,
                            4098, input);
                    putIfContains(contentMap, region,
                            4101, input);
                    putIfContains(contentMap, remarkName,
                            4100, input);
                    SearchResultStatusModel search = new SearchResultStatusModel(
                            13,
                            id, contentMap, 1, nickName);
                    abbreviateAroundKeyword(search, input);
                    strangerSearchs.add(search);
                }

                //put the searched strangers into the searched data set
                putSearchedData(
                        makeSearchKey(search_id, "stg_user_search"),
                        strangerSearchs);
            }
        }
        return strangerSearchs;
    }

    /**
     * Blocking lookup through GroupManager.searchGroupByAkeyId. Groups already known by simple
     * name are dropped; the rest go into the temp groups and become type 14
     * SearchResultContentModel entries testing akey id (4353) and news (4355), stored under
     * stg_group_search. Returns null, storing nothing, when no new group was found.
     */
    public ArrayList<SearchResultModel> searchGroupFromServer(String input,
                                                              long search_id) {
        ArrayList<SearchResultModel> groupSearchs = null;
        SparseArray<Group> newTempGroups = GroupManager.getInstance()
                .searchGroupByAkeyId(input, true);
        //keep groups not joined yet and put them in temp groups
        ArrayList<Group> realGroups = null;
        if (newTempGroups != null && newTempGroups.size() > 0) {
            for (int i = 0; i < newTempGroups.size(); i++) {
                Group group = newTempGroups.get(newTempGroups.keyAt(i));
                Group existGroup = GroupManager.getInstance()
                        .getGroupbySimplename(group.getSimpleName());
                // Only groups that GroupManager does not already hold under this simple name are
                // kept and registered as temp groups.
                if (existGroup == null) {
                    if (realGroups == null) {
                        realGroups = new ArrayList<>();
                    }
                    GroupManager.getInstance().addOneIntoTempGroup(
                            group);
                    realGroups.add(group);
                }
            }
        }
        if (realGroups != null) {
            groupSearchs = new ArrayList<>(
                    2);

            for (Group group : realGroups) {

                SparseArray<String> contentMap = new SparseArray<>();
                String simpleName = group.getSimpleName();
                String nickName = group.getNickName();
                String news = group.getNews();
                putIfContains(contentMap, group.getAkeyId(),
                        4353, input);
                putIfContains(contentMap, news,
                        4355, input);
                // A result is added for each new group even when neither field contains the input;
                // its content map is then empty.
                SearchResultContentModel search = new SearchResultContentModel(
                        14,
                        simpleName, contentMap,
                        1, nickName);
                abbreviateAroundKeyword(search, input);
                groupSearchs.add(search);
                Logger.i(tag, "search group:" + search.toString());
            }
            //put the searched groups into the searched data set
            putSearchedData(
                    makeSearchKey(search_id,
                            "stg_group_search"),
                    groupSearchs);

        }
        return groupSearchs;
    }

    /**
     * Blocking public-user query with the arguments shown. Filtering and result building follow
     * searchUserFromServer, except that contacts are matched by JID, the own account by name, and
     * users with a pending add request get a status. Uses the same stg_user_search key, so for one
     * search id it replaces a list stored by searchUserFromServer and the reverse. Returns null
     * when the query result is null, reports no users or leaves no strangers.
     */
    public ArrayList<SearchResultModel> searchPublicUserFromServer(
            String input, long search_id) {
        ArrayList<SearchResultModel> strangerSearchs = null;
        //get strangers from server
        PublicUserQueryResult queryResult = UserManager.getInstance().queryPublicUser(input, 1, Integer.MAX_VALUE, false);
        if (queryResult != null) {

            long total = queryResult.totalCount;
            List<User> users = queryResult.users;

            // A totalCount of zero is treated as no result even when the users list is non-null.
            if (users != null && total != 0) {
                ArrayList<User> realStrangers = null;
                for (User user : users) {
                    if (user != null) {
                        //filter only show not in contacts list and not one of me
                        boolean containsFriend = UserManager.getInstance()
                                .contactersContainsKey(user.getJID());
                        if (!containsFriend
                                && !AppConfigManager.getInstance().getUsername()
                                .equals(user.getName())) {

                            if (realStrangers == null) {
                                realStrangers = new ArrayList<>();
                            }
                            UserManager.getInstance().addOneStrangerIntoRam(
                                    user);
                            realStrangers.add(user);
                        }
                    }
                }
                if (realStrangers != null) {
                    strangerSearchs = new ArrayList<>(
                            2);
                    ConnectionManager.getInstance().getRoster();
                    for (User user : realStrangers) {
                        //cache stranger in ram
                        UserManager.getInstance().addOneTempUser(user);
                        SparseArray<String> contentMap = new SparseArray<>();
                        String id = user.getName();
                        String name = id.substring(1);
                        String nickName = user.getDisplayNickName();
                        String akeyId = user.getAkeyId();
                        String remarkName = user.getRemarkNickName();
                        String region = user.getRegion();
                        putIfContains(contentMap, akeyId,
                                4097, input);
                        putIfContains(contentMap, name,
                                4098, input);
                        putIfContains(contentMap, region,
                                4101, input);
                        putIfContains(contentMap, remarkName,
                                4100, input);
                        SearchResultStatusModel search = new SearchResultStatusModel(
                                13,
                                id, contentMap, 1,
                                nickName);
                        // Users for whom UserManager.isRequestAddUser is true carry
                        // Constants.requestedAddUserTitleKey as their status.
                        if (UserManager.isRequestAddUser(user.getJID())) {
                            search.setmStatus(Constants.requestedAddUserTitleKey);
                        }

                        abbreviateAroundKeyword(search, input);
                        strangerSearchs.add(search);
                        Logger.i(tag, "search public user:" + search.toString());
                    }
                    //put the searched strangers into the searched data set
                    putSearchedData(
                            makeSearchKey(search_id,
                                    "stg_user_search"),
                            strangerSearchs);

                }
            } else {
                Logger.w(tag, "temp users is null or size is zero");
            }
        }
        return strangerSearchs;
    }

    /**
     * Wraps searchPublicUserFromServer in a cold Observable that emits exactly one list. An
     * exception is printed and, like a null result, becomes an empty list, so a subscriber or zip
     * never receives an error from the lookup. No scheduler is set, so the blocking call runs on
     * the subscribing thread unless the caller adds subscribeOn.
     */
    public Observable<ArrayList<SearchResultModel>> searchPublicUserFromServerWithRx(String input, long search_id) {
        return Observable.create((ObservableOnSubscribe<ArrayList<SearchResultModel>>) emitter -> {
            long start = System.currentTimeMillis();
            ArrayList<SearchResultModel> strangerSearchs = null;
            try {

                strangerSearchs = searchPublicUserFromServer(input, search_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (strangerSearchs == null) {
                emitter.onNext(new ArrayList<SearchResultModel>());

            } else {
                emitter.onNext(strangerSearchs);

            }
            long end = System.currentTimeMillis();
            Logger.i(tag, "search time-public user,consume time:" + (end - start));
            emitter.onComplete();


        });
    }

    /**
     * Same contract as the public-user wrapper, applied to searchPublicGroupFromServer; here the
     * duration is logged before the list is emitted.
     */
    public Observable<ArrayList<SearchResultModel>> searchPublicGroupFromServerWithRx(String input, long searchId) {
        return Observable.create((ObservableOnSubscribe<ArrayList<SearchResultModel>>) emitter -> {
            long start = System.currentTimeMillis();
            ArrayList<SearchResultModel> strangerSearchs = null;
            try {
                strangerSearchs = searchPublicGroupFromServer(input, searchId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            long end = System.currentTimeMillis();
            Logger.i(tag, "search time-public group,consume time:" + (end - start));
            if (strangerSearchs == null) {
                emitter.onNext(new ArrayList<SearchResultModel>());

            } else {
                emitter.onNext(strangerSearchs);

            }

            emitter.onComplete();


        });
    }

    /**
     * Returns null, not an empty Observable, when input is null or shorter than 2 characters, so
     * callers must check before subscribing. Otherwise it maps the server's channel list: followed
     * channels are skipped, and the rest become type 20 SearchResultWithContent entries testing
     * nick (5380), channel id (5377), org (5378) and org description (5379).
     */
    public Observable<ArrayList<SearchResultModel>> searchChannelFromServerWithRx(String input, long search_id) {
        Observable<ArrayList<SearchResultModel>> observable = null;
        if (input != null && input.length() >= 2) {
            observable = ChannelManager.getSingleton().searchChannelFromServer(input, Akeychat.ChannelQueryRequestType.SubChannelNameOrId).map(channelInfoList -> {
                ArrayList<SearchResultModel> searchResultModels = new ArrayList<SearchResultModel>();
                for (ChannelInfo channelInfo : channelInfoList) {
                    if (ChannelManager.getSingleton().isFollowChannel(channelInfo.name)) {
                        Logger.w(tag, "channel:" + channelInfo.nick + " has been followed:" + channelInfo.name);
                    } else {
                        SparseArray<String> contentMap = new SparseArray<>();
                        String name = channelInfo.name;
                        String nickName = channelInfo.nick;
                        String org = channelInfo.org;
                        String orgDesc = channelInfo.orgDescription;
                        String channeId = channelInfo.channelId;
                        putIfContains(contentMap, nickName,
                                5380, input);
                        putIfContains(contentMap, channeId,
                                5377, input);
                        putIfContains(contentMap, org,
                                5378, input);
                        putIfContains(contentMap, orgDesc,
                                5379, input);

                        SearchResultWithContent searchResultWithContent = new SearchResultWithContent(20,
                                name, contentMap, 1, nickName);
                        abbreviateAroundKeyword(searchResultWithContent, input);
                        searchResultModels.add(searchResultWithContent);
                        Logger.i(tag, "search public group:" + searchResultWithContent.toString());
                    }


                }

                // Stored under stg_channel_search even when the list is empty, unlike the other
                // server searches, so an earlier list for the same id is replaced by an empty one.
                putSearchedData(
                        makeSearchKey(search_id,
                                "stg_channel_search"),
                        searchResultModels);
                return searchResultModels;
            });
        } else {
            Logger.w(tag, "shorter keywords do not search server");

        }
        return observable;
    }

    /**
     * Same as searchGroupFromServer, but fed by GroupManager.queryPublicGroup with the arguments
     * shown. A null result, a zero totalCount or no new group returns null and stores nothing.
     */
    public ArrayList<SearchResultModel> searchPublicGroupFromServer(
            String input, long search_id) {

        ArrayList<SearchResultModel> groupSearchs = null;
        //find group
        PublicGroupQueryResult queryResult = GroupManager.getInstance()
                .queryPublicGroup(input, 1, Integer.MAX_VALUE, false);
        if (queryResult != null) {
            long total = queryResult.totalCount;
            List<Group> tempGroups = queryResult.groups;
            if (tempGroups != null && total != 0) {
                ArrayList<Group> realGroups = null;
                for (Group group : tempGroups) {
                    if (group != null) {
                        Group existGroup = GroupManager.getInstance()
                                .getGroupbySimplename(group.getSimpleName());
                        if (existGroup == null) {
                            if (realGroups == null) {
                                realGroups = new ArrayList<>();
                            }
                            GroupManager.getInstance().addOneIntoTempGroup(
                                    group);
                            realGroups.add(group);
                        }
                    }
                }
                if (realGroups != null) {
                    groupSearchs = new ArrayList<>(
                            2);

                    for (Group group : realGroups) {

                        SparseArray<String> contentMap = new SparseArray<>();
                        String simpleName = group.getSimpleName();
                        String nickName = group.getNickName();
                        String news = group.getNews();
                        putIfContains(contentMap, group.getAkeyId(),
                                4353, input);
                        putIfContains(contentMap, news,
                                4355, input);
                        SearchResultContentModel search = new SearchResultContentModel(
                                14,
                                simpleName, contentMap,
                                1, nickName);
                        abbreviateAroundKeyword(search, input);
                        groupSearchs.add(search);
                        Logger.i(tag, "search public group:" + search.toString());
                    }
                    //put the searched groups into the searched data set
                    putSearchedData(
                            makeSearchKey(search_id,
                                    "stg_group_search"),
                            groupSearchs);

                }
            } else {
                Logger.w(tag, "temp groups is null or size is zero");
            }
        }
        return groupSearchs;
    }

    /**
     * Folds message results into one entry per chat name, keyed by name hash. The count grows by
     * one for each further message, and the timestamp becomes the greatest one by
     * String.compareTo, which matches numeric order only for digit strings of equal length.
     * Example: three results for one chat, each with count 1 and timestamps "100", "250" and
     * "180", give count 3 and "250". Every element must be a MessageSearchResult. Returns null for
     * an empty list.
     */
    public ArrayList<SearchResultModel> getMessageModelGroup(
            ArrayList<SearchResultModel> messageModels) {
        SparseArray<SearchResultModel> resultArray = new SparseArray<>();
        for (SearchResultModel model : messageModels) {
            MessageSearchResult resultModel = (MessageSearchResult) resultArray
                    .get(model.getName().hashCode());
            if (resultModel != null) {
                // Cloning before the change leaves the model from the input list untouched; each
                // later update clones the stored clone again.
                resultModel = resultModel.clone();
                int count = resultModel.getmMsgCount() + 1;
                String timestamp = ((MessageSearchResult) model)
                        .getmTimeStamp();
                if (resultModel.getmTimeStamp().compareTo(
                        timestamp) < 0) {
                    resultModel.setmTimeStamp(timestamp);
                }
                resultModel.setmMsgCount(count);
                resultArray
                        .put(resultModel.getName().hashCode(), resultModel);
            } else {
                resultArray.put(model.getName().hashCode(), model);
            }

        }
        ArrayList<SearchResultModel> grouped = null;
        if (resultArray.size() > 0) {
            //order by time
            grouped = new ArrayList<>();
            // Collects one entry per chat from the map. Their order follows the hash keys until
            // the sort below.
            for (int k = 0; k < resultArray.size(); k++) {
                grouped.add(resultArray.get(resultArray.keyAt(k)));
            }

        }
        if (grouped != null) {
            ResultComparator comparator = new ResultComparator(5);
            Collections.sort(grouped, comparator);
        }
        return grouped;
    }

    /**
     * searchType is passed to makeSearchKey, e.g. "user_search".
     */
    public void clearSearchedData(long mSearchId, String searchType) {

        // Removing a key that was never stored does nothing, and the other buckets of the same
        // search id stay in place.
        getmSearchedDataSet().remove(makeSearchKey(mSearchId, searchType));
    }

    /**
     * Keeps the message results whose name equals from and sorts them into a new list with the
     * message comparator. A null or empty input list is returned as it is, possibly null; from
     * must be non-null when the list has entries.
     */
    public ArrayList<SearchResultModel> filterMessageModel(String from,
                                                           ArrayList<SearchResultModel> messageSearchs) {
        ArrayList<SearchResultModel> messages = null;
        if (messageSearchs != null && messageSearchs.size() != 0) {
            messages = new ArrayList<>();
            for (SearchResultModel message : messageSearchs) {
                if (from.equals(message.getName())) {
                    messages.add(message);
                }
            }

            ResultComparator comparator = new ResultComparator(5);
            Collections.sort(messages, comparator);
        } else {
            messages = messageSearchs;

        }

        return messages;
    }
}
