/* Stand-in for Tencent WCDB (served, but its native library loads only on Android devices): hands every call on to android.database.sqlite so the database really works under Robolectric. The password and cipher settings are accepted and ignored: android's sqlite has no cipher, so the files are not encrypted. */
package com.tencent.wcdb.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final byte[] password;
    private final SQLiteDatabase.CursorFactory factory;
    private final int version;
    private final Object errorHandler;
    private boolean writeAheadLogging;
    private SQLiteDatabase database;
    private boolean initializing;

    public SQLiteOpenHelper(Context context, String name, byte[] password, SQLiteCipherSpec cipher,
            SQLiteDatabase.CursorFactory factory, int version, Object errorHandler) {
        this.context = context;
        this.name = name;
        this.password = password;
        this.factory = factory;
        this.version = version;
        this.errorHandler = errorHandler;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }

    public synchronized void setWriteAheadLoggingEnabled(boolean enabled) {
        writeAheadLogging = enabled;
        if (database != null && database.isOpen() && !database.isReadOnly()) {
            database.setWriteAheadLoggingEnabled(enabled);
        }
    }

    // Opens (creating if needed) the file named in the constructor in the app's database folder,
    // creates or upgrades it to the constructor's version in one transaction, and keeps it open.
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (database != null && database.isOpen() && !database.isReadOnly()) {
            return database;
        }
        if (initializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }
        SQLiteDatabase db = null;
        try {
            initializing = true;
            File file = context.getDatabasePath(name);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            db = SQLiteDatabase.openOrCreateDatabase(file, password, factory, errorHandler);
            db.setWriteAheadLoggingEnabled(writeAheadLogging);
            int current = db.getVersion();
            if (current != version) {
                db.beginTransaction();
                try {
                    if (current == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, current, version);
                    }
                    db.setVersion(version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
            if (database != null && database != db) {
                database.close();
            }
            database = db;
            return db;
        } finally {
            initializing = false;
            if (db != null && db != database) {
                db.close();
            }
        }
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    public synchronized void close() {
        if (initializing) {
            throw new IllegalStateException("Closed during initialization");
        }
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }
}
