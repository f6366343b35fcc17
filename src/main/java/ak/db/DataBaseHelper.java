/*
 * Keeps one process-wide open helper for a per-user chat database, defines its tables and upgrade
 * steps, and wraps common insert, update, delete, existence and query calls. Callers get the
 * helper through getDataBaseHelper or getInstance, which write the static name and version fields
 * before building the instance, because the constructor reads them. Writes go through
 * getWritableDatabase, and the multi-row variants run their loop inside one transaction, so a
 * caught exception rolls back the whole batch. Most data-access methods catch exceptions and
 * return a fallback (0, -1, false or null) instead of throwing, so callers must check what comes
 * back.
 */
package ak.db;

import app.im.AppContext;
import app.im.sdk.manager.AppConfigManager;
import app.utils.FileUtils;
import app.utils.Logger;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.tencent.wcdb.database.SQLiteCantOpenDatabaseException;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteFullException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBaseHelper extends SQLiteOpenHelperBase {
    private static final String DB_TAG = "DataBaseHelper";
    /**
     * The single shared helper. It is replaced when a different database name is requested and
     * cleared by destroy.
     */
    private static DataBaseHelper instance = null;
    /**
     * Name handed to the base constructor. It must be assigned before each new DataBaseHelper()
     * because the constructor reads this static field, not a parameter.
     */
    private static String dbName = "";
    /**
     * Version handed to the base constructor. It starts at -1, but getInstance rejects any version
     * of zero or below, so only a positive value ever reaches the constructor.
     */
    private static int dbVersion = -1;
    /**
     * Key column used by deleteById, updateById and updateByIds. It is shared by every caller of
     * the singleton, so setPrimaryKey changes it for all later calls; the topics table keys on id
     * rather than _id.
     */
    protected String primaryKey = BaseColumns._ID;

    /**
     * Private so that instances come only from getInstance, which sets dbName and dbVersion first.
     */
    private DataBaseHelper() {
        super(AppContext.get(), dbName, null, dbVersion);
    }

    /**
     * Returns the static singleton, which can be a different object from this one if getInstance
     * has since switched to another database name.
     */
    public DataBaseHelper getInstance() {
        return instance;
    }

    /**
     * Returns the helper for the given name, or null when the name is null or empty or the version
     * is not positive. An unchanged name keeps the existing helper; a new name builds a fresh one
     * and overwrites the static reference.
     */
    public static synchronized DataBaseHelper getInstance(String dbName, int version) {
        if (dbName == null || dbName.equals("") || version <= 0) {
            Logger.w(DB_TAG, "db name " + dbName + ", ver " + version + ", invalid!");
            return null;
        }
        Logger.i(DB_TAG, "database name is:" + dbName);
        // First use: the statics are set before construction so the constructor picks them up.
        if (instance == null) {
            Logger.i(DB_TAG, "DataBaseHelper intance is null !!!");
            DataBaseHelper.dbName = dbName;
            DataBaseHelper.dbVersion = version;
            instance = new DataBaseHelper();
        } else if (dbName.equals(DataBaseHelper.dbName)) {
            Logger.i(DB_TAG, "DataBaseHelper mDBName is not change : " + DataBaseHelper.dbName);
            DataBaseHelper.dbName = dbName;
            DataBaseHelper.dbVersion = version;
        } else {
            // Different name, for example when a different username is passed in: a new helper
            // replaces the reference held in instance.
            Logger.i(DB_TAG, "DataBaseHelper mDBName is  change oldDbName: "
                    + DataBaseHelper.dbName + " new DBname : " + dbName);
            DataBaseHelper.dbName = dbName;
            DataBaseHelper.dbVersion = version;
            instance = new DataBaseHelper();
        }
        return instance;
    }

    /**
     * Creates every table with CREATE TABLE IF NOT EXISTS, so running it again on an existing
     * database leaves present tables alone and only adds missing ones. onUpgrade relies on this to
     * rebuild the tables it drops, using this full current schema.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        super.onCreate(sqLiteDatabase);
        // unique_id is UNIQUE, so inserting the same message again through insert, which uses
        // CONFLICT_IGNORE, is skipped instead of raising an error.
        String createMessageTabSql = "CREATE TABLE IF NOT EXISTS im_msg_his(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "unique_id NVARCHAR UNIQUE, status NVARCHAR," + "readStatus NVARCHAR, content NVARCHAR, with NVARCHAR, "
                + "src NVARCHAR, type NVARCHAR, dir NVARCHAR, " + "chatType NVARCHAR, security NVARCHAR, "
                + "destroy NVARCHAR, attachment NVARCHAR,"
                + "attention_msg NVARCHAR,at_msg NVARCHAR,src_hd NVARCHAR, "
                + "timestamp LONG,replyInfo NVARCHAR, enc_ver LONG DEFAULT 0, e2e_head TEXT, seq_no LONG DEFAULT 0);";
        sqLiteDatabase.execSQL(createMessageTabSql);
        String createMyNoticeTabSql = "CREATE TABLE IF NOT EXISTS im_notice(_id  INTEGER "
                + "NOT NULL PRIMARY KEY AUTOINCREMENT,type  NVARCHAR,"
                + "dispStatus  NVARCHAR,readStatus  NVARCHAR,title  NVARCHAR,"
                + "content  NVARCHAR,with  NVARCHAR,src  NVARCHAR,time  NVARCHAR,status  NVARCHAR,avatar_url NVARCHAR);";
        sqLiteDatabase.execSQL(createMyNoticeTabSql);
        String createContactsTabSql = "CREATE TABLE IF NOT EXISTS contacts "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,contact_name TEXT UNIQUE,"
                + "contact_nickname TEXT ,contact_remark TEXT,contact_gender TEXT,contact_location TEXT,"
                + "contact_namepy TEXT,contact_namefirstchar TEXT,contact_sortletters TEXT,"
                + "contact_namecode TEXT,contact_publickey TEXT,contact_bindingid TEXT,"
                + "passcode_switch TEXT,app_ver TEXT,alias TEXT,original_avatar_url TEXT,platform TEXT,ver_code LONG DEFAULT 0,thumbnail_url TEXT,"
                + "show_phone_switch TEXT,akey_id TEXT,push_status TEXT,screen_shot_punish TEXT,member_level TEXT,"
                + "expired_time LONG DEFAULT 0,department LONG DEFAULT 0,stick LONG DEFAULT 0,pub_key TEXT DEFAULT '',contact_group TEXT,"
                + "duty TEXT,label TEXT,contact_sort_number FLOAT DEFAULT 0);";
        sqLiteDatabase.execSQL(createContactsTabSql);
        String createGroupInfoTabSql = "CREATE TABLE IF NOT EXISTS groups (_id INTEGER PRIMARY KEY AUTOINCREMENT,group_name TEXT UNIQUE,group_nickname TEXT NOT NULL,"
                + "group_owner TEXT,group_security TEXT,group_news TEXT,"
                + "group_avatarurl TEXT,group_simplename TEXT,"
                + "members_info TEXT,manager_info TEXT,group_only_owner_voice TEXT,group_only_audio TEXT,"
                + "attention_list TEXT,akey_id TEXT,ver_code LONG DEFAULT 0,screen_punish TEXT DEFAULT 'false',"
                + "allow_search_by_akey_id TEXT,push_status TEXT,public_group TEXT,"
                + "join_direct BOOLEAN DEFAULT 0,"
                + "stick BOOLEAN DEFAULT 0,"
                + "allow_r_destroy BOOLEAN DEFAULT 1,"
                + "keys TEXT DEFAULT '',"
                + "black_board TEXT);";
        sqLiteDatabase.execSQL(createGroupInfoTabSql);
        String createStrangersTabSql = "CREATE TABLE IF NOT EXISTS strangers "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,stg_name TEXT unique,stg_nick_name TEXT NOT NULL,"
                + "stg_remark TEXT,stg_gender TEXT,stg_location TEXT,stg_name_py TEXT,"
                + "stg_name_initial TEXT,stg_sort_letter TEXT,stg_name_code TEXT,stg_org_avt_url TEXT,"
                + "stg_thumb_url TEXT,stg_akey_id TEXT,stg_member_level TEXT,stg_department LONG DEFAULT 0,"
                + "stg_group TEXT,stg_duty TEXT,stg_sort_number FLOAT DEFAULT 0);";
        sqLiteDatabase.execSQL(createStrangersTabSql);
        String createSyncInfoTabSql = "CREATE TABLE IF NOT EXISTS sync_info "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,sync_type TEXT UNIQUE DEFAULT '' ,sync_ver_code LONG DEFAULT 0 );";
        sqLiteDatabase.execSQL(createSyncInfoTabSql);
        String createMyInfoTabSql = "CREATE TABLE IF NOT EXISTS my_info "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,my_info_name TEXT UNIQUE,my_info_nickname TEXT ,"
                + "my_info_remark TEXT,my_info_gender TEXT,my_info_contactname TEXT,my_info_location TEXT,"
                + "my_info_headimg INTEGER,my_info_namepy TEXT,my_info_namefirstchar TEXT,my_info_sortletters TEXT,"
                + "my_info_namecode TEXT,my_info_publickey TEXT,my_info_bindingid TEXT,my_info_passcode TEXT,"
                + "my_info_app_ver TEXT,my_info_avatar_url TEXT,my_info_platform TEXT,my_info_ver_code LONG DEFAULT 0,"
                + "my_info_thumbnail_url TEXT,my_info_show_phone_switch TEXT,my_info_akey_id TEXT,my_info_screenshot_punish TEXT,"
                + "my_info_member_level TEXT,my_info_expired_time LONG DEFAULT 0,my_info_department LONG DEFAULT 0,"
                + "my_info_group TEXT DEFAULT '',duty TEXT ,label TEXT ,pub_key TEXT DEFAULT '',"
                + "my_info_sort_number FLOAT DEFAULT 0.);";
        sqLiteDatabase.execSQL(createMyInfoTabSql);
        String createAkeyAssistantTabSql = "CREATE TABLE IF NOT EXISTS akey_assistant "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "akey_assistant_name TEXT UNIQUE,akey_assistant_nickname TEXT ,akey_assistant_remark TEXT ,akey_assistant_gender TEXT,"
                + "akey_assistant_location TEXT,akey_assistant_avatar_url TEXT,akey_assistant_ver_code LONG DEFAULT 0,stick LONG DEFAULT 0,akey_assistant_thumbnail_url TEXT);";
        sqLiteDatabase.execSQL(createAkeyAssistantTabSql);
        String createMyPrivateInfoTabSql = "CREATE TABLE IF NOT EXISTS my_private_info "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,my_private_info_type TEXT UNIQUE,"
                + "my_private_info_typevalue TEXT);";
        sqLiteDatabase.execSQL(createMyPrivateInfoTabSql);
        // One row per conversation partner: with is UNIQUE, and the unread count and
        // sequence-number bounds are kept per session.
        String createHistorySessionSql = "CREATE TABLE IF NOT EXISTS msg_session "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,with TEXT UNIQUE DEFAULT '',unread INTEGER DEFAULT 0,"
                + "premier_time LONG DEFAULT 0,last_uid_security TEXT DEFAULT '',"
                + "last_multi_uid_security TEXT DEFAULT '',"
                + "session_id TEXT DEFAULT '',chat_type TEXT DEFAULT '',first_message_seq_no LONG DEFAULT 0,"
                + "last_message_seq_no LONG DEFAULT 0,last_local_message_seq LONG DEFAULT 0);";
        sqLiteDatabase.execSQL(createHistorySessionSql);
        String createSimpleDataSql = "CREATE TABLE IF NOT EXISTS simple_data "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,key TEXT UNIQUE DEFAULT '' ,value TEXT DEFAULT '' );";
        sqLiteDatabase.execSQL(createSimpleDataSql);
        String createBroadcastMessageTabSql = "CREATE TABLE IF NOT EXISTS broadcast_msg(_id  INTEGER "
                + "NOT NULL PRIMARY KEY AUTOINCREMENT,msg_content_type  NVARCHAR,"
                + "timestamp  LONG,destroy  NVARCHAR,broadcast_attach  NVARCHAR,targets NVARCHAR);";
        sqLiteDatabase.execSQL(createBroadcastMessageTabSql);
        String createChannelsSql = "CREATE TABLE IF NOT EXISTS channels " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT,version_code LONG DEFAULT 0,inner_id TEXT UNIQUE NOT NULL," +
                "nick TEXT,channel_id TEXT,avatar_key TEXT,description TEXT,org TEXT,org_des TEXT," +
                "manager TEXT,create_time LONG DEFAULT 0,update_time LONG DEFAULT 0,stick_time LONG DEFAULT 0);";
        sqLiteDatabase.execSQL(createChannelsSql);
        // Unlike every other table here, topics uses id as its key column rather than _id, so the
        // _id-based helpers need setPrimaryKey("id") before touching it.
        String createTopicsSql = "CREATE TABLE IF NOT EXISTS topics " +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT,tp TEXT NOT NULL," +
                "with TEXT  NOT NULL," +
                "ts LONG  DEFAULT 0," +
                "count INTEGER DEFAULT 1);";
        sqLiteDatabase.execSQL(createTopicsSql);
    }

    /**
     * Applies the version-gated steps in a fixed order and then calls onCreate to recreate
     * anything that was dropped or is missing. Example for an old version of 47: enc_ver and
     * e2e_head are added to im_msg_his, five tables are dropped, the akey_assistant stick column
     * is checked, the duty/label step is skipped because 47 is below 48, and onCreate rebuilds the
     * dropped tables with their current columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldDBVersion, int newDBVersion) {
        // A downgrade is only logged. The schema is left untouched and onCreate is not run.
        if (oldDBVersion > newDBVersion) {
            Logger.w(DB_TAG, "error database upgrade,new ver:" + newDBVersion
                    + ",old ver:" + oldDBVersion);
            return;
        }

        // Must run before onCreate. Otherwise the CREATE IF NOT EXISTS statements would see the
        // old tables still present, and the drops would then leave them gone.
        upgradeLegacyTables(sqLiteDatabase, oldDBVersion);
        addStickColumns(sqLiteDatabase, oldDBVersion);
        addDutyAndLabelColumns(sqLiteDatabase, oldDBVersion);

        // Recreates the tables dropped above and adds any table that did not exist in the older
        // version.
        onCreate(sqLiteDatabase);
    }

    /**
     * Runs only for old versions 48 and 49, the ones that were not dropped and rebuilt, and adds
     * the duty, label and stg_duty columns that onCreate would otherwise include. Each ALTER is
     * guarded by columnExists, so a second run adds nothing twice.
     */
    private void addDutyAndLabelColumns(SQLiteDatabase sqLiteDatabase, int oldDBVersion) {
        if(oldDBVersion<50&&oldDBVersion>=48){
            //新增职务和便签字段
            if (!columnExists(sqLiteDatabase, "contacts", "duty")) {
                sqLiteDatabase.execSQL("ALTER TABLE contacts ADD COLUMN duty TEXT");
            }
            if (!columnExists(sqLiteDatabase, "contacts", "label")) {
                sqLiteDatabase.execSQL("ALTER TABLE contacts ADD COLUMN label TEXT");
            }
            if (!columnExists(sqLiteDatabase, "my_info", "duty")) {
                sqLiteDatabase.execSQL("ALTER TABLE my_info ADD COLUMN duty TEXT");
            }
            if (!columnExists(sqLiteDatabase, "my_info", "label")) {
                sqLiteDatabase.execSQL("ALTER TABLE my_info ADD COLUMN label TEXT");
            }
            //新增stg_duty
            if (!columnExists(sqLiteDatabase, "strangers", "stg_duty")) {
                sqLiteDatabase.execSQL("ALTER TABLE strangers ADD COLUMN stg_duty TEXT ");
            }
        }
    }

    /**
     * The contacts and groups stick columns are added only when coming from version 48. The
     * akey_assistant stick check runs for every upgrade, whatever the old version.
     */
    private void addStickColumns(SQLiteDatabase sqLiteDatabase, int oldDBVersion) {
        if(oldDBVersion==48){
            if (!columnExists(sqLiteDatabase, "contacts", "stick")) {
                sqLiteDatabase.execSQL("ALTER TABLE contacts ADD COLUMN stick LONG DEFAULT 0");
            }
            if (!columnExists(sqLiteDatabase, "groups", "stick")) {
                // Here groups.stick is added as TEXT, while onCreate declares it BOOLEAN DEFAULT
                // 0. Rows therefore differ in column default depending on whether the table was
                // created or altered.
                sqLiteDatabase.execSQL("ALTER TABLE groups ADD COLUMN stick TEXT ");
            }
        }
        // Guarded by columnExists, so repeated upgrades find the column already present and skip
        // the ALTER.
        if (!columnExists(sqLiteDatabase, "akey_assistant", "stick")) {
            sqLiteDatabase.execSQL("ALTER TABLE akey_assistant ADD COLUMN stick TEXT ");
        }
    }

    /**
     * For versions before 48, messages keep their rows and gain the end-to-end encryption columns.
     * The profile and sync tables are instead dropped whole and left for onCreate to rebuild.
     */
    private void upgradeLegacyTables(SQLiteDatabase sqLiteDatabase, int oldDBVersion) {
        if(oldDBVersion<48){//消息新增端对端加密版本enc_ver和e2e_head
            if (!columnExists(sqLiteDatabase, "im_msg_his", "enc_ver")) {
                sqLiteDatabase.execSQL("ALTER TABLE im_msg_his ADD COLUMN enc_ver LONG DEFAULT 0");
            }
            if (!columnExists(sqLiteDatabase, "im_msg_his", "e2e_head")) {
                sqLiteDatabase.execSQL("ALTER TABLE im_msg_his ADD COLUMN e2e_head TEXT ");
            }
            // Dropping sync_info as well clears the stored sync version codes, so data in the
            // rebuilt tables starts from an empty sync state.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS my_info");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS contacts");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS groups");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS strangers");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS sync_info");
        }
    }

    /**
     * Returns true only if the table can be queried and its result cursor has the named column. A
     * missing table or any query error is logged and reported as false.
     */
    private boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean ret = false;
        Cursor cursor = null;
        try {
            // LIMIT 0 returns no rows but still yields a cursor with the column names, so the
            // check costs no data reads. The table name is concatenated, not bound.
            String query = "SELECT * FROM " + tableName + " LIMIT 0";
            cursor = db.rawQuery(query, null);
            // getColumnIndex returns -1 for an absent column name.
            if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
                ret = true;
            }
        } catch (Exception e) {
            Logger.e(DB_TAG, "check ColumnExists1..." + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Runs the statement on the writable database. Any failure is printed and swallowed, so
     * callers get no signal that it failed.
     */
    public void execSQL(String s) {
        try {
            getWritableDatabase().execSQL(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a group id to the members whose messages in that group get status 'hide'. All updates
     * share one transaction: an exception, for example from a null member list, rolls back every
     * update already made in the call.
     */
    public void hideMessage(HashMap<String, ArrayList<String>> map) {
        if (map == null || map.size() == 0) {
            return;
        }
        SQLiteDatabase pdb = null;
        try {
            pdb = getWritableDatabase();
            // Begun before the loop so the whole map is applied as a unit.
            pdb.beginTransaction();
            for (String mGroupId : map.keySet()) {
                ArrayList<String> mMember = map.get(mGroupId);
                for (String member : mMember) {
                    pdb.execSQL("update im_msg_his set status='hide' where with=? and src=?",
                            new Object[]{mGroupId, member});
                    Logger.i(DB_TAG, "hide group:" + mGroupId + ",member:" + member
                            + "'s message");
                }
            }
            // Marking success only after the loop means endTransaction in finally commits only
            // when every update ran.
            pdb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pdb != null) {
                pdb.endTransaction();
            }
        }
    }

    /**
     * Inserts one row and returns its row id, or -1 when an exception is caught. A row that breaks
     * a UNIQUE column is skipped by CONFLICT_IGNORE rather than raising an exception.
     */
    public long insert(String table, ContentValues cv) {
        try {
            return getWritableDatabase().insertWithOnConflict(table, null, cv,
                    SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteFullException e) {
            Logger.w(DB_TAG, "insert message encounter exception,in SQLiteFullException branch:"
                    + e.getMessage());
            e.printStackTrace();
        } catch (SQLiteCantOpenDatabaseException e) {
            String theSDirPath = FileUtils.getSDCardRootDirectory();
            File f = new File(theSDirPath);
        } catch (Exception e) {
            Logger.w(DB_TAG, "insert message encounter exception,in Exception branch:"
                    + e.getMessage());
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Inserts every row in one transaction. Conflicting rows are skipped one by one, while any
     * other exception rolls back the whole batch. A null list is logged and ignored; an empty list
     * commits nothing.
     */
    public void insert(String table, List<ContentValues> contents) {
        if (contents == null) {
            Logger.w(DB_TAG, "contents is null,return");
            return;
        }
        SQLiteDatabase sdb = null;
        try {
            sdb = getWritableDatabase();
            // One transaction around the loop also avoids a separate commit per row for large
            // lists.
            sdb.beginTransaction();
            for (ContentValues cv : contents) {
                sdb.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            }
            sdb.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.w(DB_TAG, "insert message encounter exception,in Exception branch:"
                    + e.getMessage());
            e.printStackTrace();
        } finally {
            if (sdb != null)
                sdb.endTransaction();
        }

    }

    /**
     * Deletes rows where field equals the value and returns how many went, or 0 on error. The
     * field name is concatenated into the clause; only the value is bound. Synchronized, as is
     * deleteById, which calls it.
     */
    public synchronized int deleteByField(String table, String field, String Value) {
        int result = 0;
        SQLiteDatabase sdb;
        try {
            sdb = getWritableDatabase();
            result = sdb.delete(table, field + "=?", new String[]{Value});
            Logger.i(DB_TAG, "delete by filed,table:" + table + ",field:" + field
                    + ",value:" + Value + ",ret:" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes once per value inside one transaction, so either all values are removed or, after a
     * caught exception, none are. The per-value counts are only logged.
     */
    public void deleteByField(String table, String field, List<String> Values) {
        SQLiteDatabase sdb = null;
        try {
            int result = 0;
            sdb = getWritableDatabase();
            sdb.beginTransaction();
            for (String value : Values) {
                result = sdb.delete(table, field + "=?", new String[]{value});
                Logger.i(DB_TAG, "delete by filed,table:" + table + ",field:" + field
                        + ",value:" + value + ",ret:" + result);
            }
            sdb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sdb != null)
                sdb.endTransaction();
        }

    }

    /**
     * ANDs an equality test per field, for example fields {"with","src"} give "with=? AND src=?".
     * values must match fields in count and order. An empty fields array throws on fields[0], is
     * caught, and returns 0.
     */
    public int deleteByFields(String table, String[] fields, String[] values) {
        int result = 0;
        try {
            SQLiteDatabase sdb = getWritableDatabase();
            StringBuilder filedsSB = new StringBuilder();
            // Both branches start with fields[0]; the loop adds the rest, so one field yields the
            // same clause as the else branch would.
            if (fields.length == 1) {
                filedsSB.append(fields[0] + "=?");
            } else {
                filedsSB.append(fields[0] + "=?");
                for (int i = 1; i < fields.length; i++) {
                    filedsSB.append(" AND ");
                    filedsSB.append(fields[i] + "=?");
                }
            }
            result = sdb.delete(table, filedsSB.toString(), values);
            Logger
                    .i(DB_TAG, "deletebyFields,table:" + table + ",fileds:"
                            + filedsSB.toString() + ",ret" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes using a caller-built clause and returns the row count, or 0 on error.
     */
    public int deleteByCondition(String table, String where, String[] args) {
        int result = 0;
        try {
            // args must hold at least one element: a null or empty array throws here while
            // building the log text, is caught, and the delete never runs, so 0 is returned.
            Logger.i(DB_TAG, "delete table name:" + table + ",where clause:"
                    + where + ", where args[0]:" + args[0]);
            result = getWritableDatabase().delete(table, where, args);
            Logger.w(DB_TAG, "delete end normally,result is:" + result);
        } catch (Exception e) {
            Logger.w(DB_TAG, "delete by condition encounter exception,"
                    + e.getMessage());
            e.printStackTrace();
            Logger.d(DB_TAG, "delete end unnormally,result " + result);
        }
        return result;
    }

    /**
     * Runs the same clause once per argument inside one transaction. The clause must contain
     * exactly one placeholder, since each run binds a single value. A null list is logged and
     * nothing is deleted.
     */
    public void deleteByConditions(String table, String where, List<String> args) {
        if (args == null) {
            Logger.w(DB_TAG, "whereArgs is null return");
            return;
        }
        SQLiteDatabase sdb = null;
        long start = System.currentTimeMillis();
        try {
            Logger.d(DB_TAG, "delete table name:" + table + ",where clause:"
                    + where);
            sdb = getWritableDatabase();
            sdb.beginTransaction();
            int result;
            for (String arg : args) {
                // Each value is bound alone, so a clause with two placeholders would fail on the
                // first run and roll back the batch.
                result = sdb.delete(table, where, new String[]{arg});
                Logger.d(DB_TAG, "delete end normally," + arg + ",result is:"
                        + result);
            }
            sdb.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(DB_TAG, "delete by condition encounter exception,"
                    + e.getMessage());
            e.printStackTrace();
        } finally {
            if (sdb != null)
                sdb.endTransaction();
        }
        // Logged after finally, so it also runs after a rolled-back batch despite its wording.
        Logger.i(DB_TAG, "delete end normally over,consume time:" + (System.currentTimeMillis() - start) + ",size:" + args.size());
    }

    /**
     * Delete by the current primaryKey column via deleteByField, returning the row count or 0.
     */
    public int deleteById(String table, String id) {
        int result = 0;
        try {
            result = deleteByField(table, primaryKey, id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Updates the single row whose primaryKey column equals id and returns the affected count, or
     * 0 on error.
     */
    public synchronized int updateById(String table, String id, ContentValues cv) {
        int result = 0;
        try {
            SQLiteDatabase sdb = getWritableDatabase();
            result = sdb.update(table, cv, primaryKey + "=?",
                    new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Applies the same values to each id in one transaction. Returns true once the loop completes,
     * even if some ids matched no row, and false on a caught exception, after which all updates
     * are rolled back.
     */
    public boolean updateByIds(String table, List<String> ids, ContentValues cv) {
        boolean r = false;
        SQLiteDatabase sdb = getWritableDatabase();
        if (sdb == null) {
            return r;
        }
        try {
            sdb.beginTransaction();
            for (int i = 0; i < ids.size(); i++) {
                sdb.update(table, cv, primaryKey + "=?",
                        new String[]{ids.get(i)});
            }
            // Set before setTransactionSuccessful, so true reports that the loop finished, not
            // that the commit happened.
            r = true;
            sdb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                sdb.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return r;
    }

    /**
     * Returns the affected row count, or -1 on a caught exception, which lets callers tell a
     * failure apart from 0 matched rows.
     */
    public int update(String table, ContentValues cv, String where,
                      String[] args) {
        int res = -1;
        try {
            SQLiteDatabase sdb = getWritableDatabase();
            res = sdb.update(table, cv, where, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Pairs cvs.get(i) with argsList.get(i) against one shared clause, all in one transaction.
     * argsList must be at least as long as cvs; a shorter list throws, is caught, and rolls back
     * every earlier update.
     */
    public void update(String table, List<ContentValues> cvs, String where, ArrayList<String[]> argsList) {
        SQLiteDatabase sdb = null;
        try {
            sdb = getWritableDatabase();
            sdb.beginTransaction();
            for (int i = 0; i < cvs.size(); i++) {
                // The same where clause is reused for every row; only its bound arguments change
                // per index.
                sdb.update(table, cvs.get(i), where, argsList.get(i));
            }
            sdb.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sdb != null) {
                sdb.endTransaction();
            }
        }

    }

    /**
     * Builds "SELECT COUNT(*) FROM t WHERE field =?" and returns whether the count is above zero.
     * Errors yield false.
     */
    public boolean isExistsByField(String tableName, String field, String value) {
        boolean b = false;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(*) FROM ");
        sb.append(tableName).append(" WHERE ");
        sb.append(field).append(" =?");
        try {
            b = isExistsBySQL(sb.toString(), new String[]{value});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Same as isExistsByField but ANDs one test per field, with values bound in order. It returns
     * a Boolean object that is null only if isExistsBySQL throws.
     */
    public synchronized Boolean isExistsByFields(String tableName,
                                                 String[] fields, String[] values) {
        StringBuilder sb = new StringBuilder();
        if (fields.length == 1) {
            sb.append("SELECT COUNT(*) FROM ");
            sb.append(tableName).append(" WHERE ");
            sb.append(fields[0]).append(" =?");
        } else {
            sb.append("SELECT COUNT(*) FROM ");
            sb.append(tableName).append(" WHERE ");
            sb.append(fields[0]).append(" =?");
            for (int i = 1; i < fields.length; i++) {
                sb.append(" AND ");
                sb.append(fields[i]).append(" =?");
            }
        }
        Boolean result = null;
        try {
            result = isExistsBySQL(sb.toString(), values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Expects a query whose first column is a count, such as COUNT(*), and returns true when it is
     * above zero. No row or any error gives false. The cursor is closed on every path, with
     * finally covering exceptions.
     */
    public boolean isExistsBySQL(String sql, String[] args) {
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(sql, args);
            if (c.moveToFirst()) {
                // Read before close, because the cursor cannot be read after closing.
                boolean result = c.getInt(0) > 0;
                c.close();
                return result;
            }
            c.close();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Maps only the first row. The rowNum passed to the mapper is the total row count, not a
     * position: a 3-row result calls mapRow with the cursor on row 0 and 3. Returns null for no
     * rows or on error.
     */
    public <T> T queryForObject(RowMapper<T> rowMapper, String sql, String[] args) {
        Cursor c = null;
        T result = null;
        try {
            c = getReadableDatabase().rawQuery(sql, args);
            int count = 0;
            if (c.moveToFirst()) {
                count = c.getCount();
                result = rowMapper.mapRow(c, count);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Maps each row in order and passes its 0-based position as rowNum. Rows the mapper returns
     * null for are left out. No rows gives an empty list; a failing rawQuery gives null; a mapper
     * exception part way returns the rows mapped so far.
     */
    public <T> List<T> queryForList(RowMapper<T> rowMapper, String sql, String[] args) {
        Cursor c = null;
        List<T> result = null;
        try {
            c = getReadableDatabase().rawQuery(sql, args);
            result = new ArrayList<T>();
            while (c.moveToNext()) {
                T t = rowMapper.mapRow(c, c.getPosition());
                if (t != null) {
                    result.add(t);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Like queryForList, but keys each mapped row by the string in keyColumn of that row, so
     * keyColumn must be in the selected columns. Rows sharing a key overwrite earlier ones, and
     * the last row wins.
     */
    public <T> HashMap<String, T> queryForHashMap(RowMapper<T> rowMapper,
                                                  String sql, String[] args, String keyColumn) {
        Cursor c = null;
        HashMap<String, T> result = null;
        try {
            c = getReadableDatabase().rawQuery(sql, args);
            result = new HashMap<String, T>();
            while (c.moveToNext()) {
                T t = rowMapper.mapRow(c, c.getPosition());
                if (t != null) {
                    result.put(c.getString(c.getColumnIndex(keyColumn)), t);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Counts the rows of any select by wrapping it as a subquery, for example "select * from
     * contacts where stick=?" becomes "select count(*) from (select * from contacts where
     * stick=?)". Returns 0 on error.
     */
    public int getCount(String sql, String[] args) {
        int result = 0;
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(
                    "select count(*) from (" + sql + ")", args);
            if (c.moveToNext()) {
                result = c.getInt(0);
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Synchronized together with setPrimaryKey so a change made on one thread is seen by the next
     * reader.
     */
    public synchronized String getPrimaryKey() {
        return primaryKey;
    }

    public synchronized void setPrimaryKey(String key) {
        this.primaryKey = key;
    }

    /**
     * Closes the helper through the base class and then the given cursor, if any. The static
     * instance still refers to this helper afterwards.
     */
    public synchronized void closeDatabase(Cursor c) {
        super.close();
        if (c != null)
            c.close();
    }

    /**
     * Runs the statement on the writable database with the same swallow-and-print handling as
     * execSQL.
     */
    public void updateTableBySql(String sql) {
        try {
            getWritableDatabase().execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the database named after the current username at a fixed version of 50. That value is
     * what onUpgrade compares against its version gates (<48, ==48, 48..49). Returns null when
     * AppConfigManager is not yet set up or when getInstance rejects the name.
     */
    public static DataBaseHelper getDataBaseHelper() {
        DataBaseHelper dbHelper;
        Logger.w(DB_TAG, "DataBaseHelper is null!");
        if (AppConfigManager.getInstance() == null) {
            new Exception("AppConfigManager.getInstance() 未初始化完成").printStackTrace();
            return null;
        }
        // An empty or null username makes getInstance return null, which is reported just below.
        dbHelper = DataBaseHelper.getInstance(AppConfigManager
                .getInstance().getUsername(), 50);
        if (dbHelper == null) {
            new Exception("we get database helper is null").printStackTrace();
        }
        return dbHelper;
    }

    /**
     * Closes the current helper and clears the reference, so the next getInstance call builds a
     * new one from the name and version it is given.
     */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.close();
        }
        instance = null;
    }

    /**
     * mapRow receives the cursor already positioned on a row. For list and map queries, returning
     * null drops that row from the result.
     */
    public interface RowMapper<T> {
        T mapRow(Cursor cursor, int rowNum);
    }
}
