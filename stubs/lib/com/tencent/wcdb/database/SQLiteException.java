/* Stand-in for Tencent WCDB (served, but its native library loads only on Android devices): hands every call on to android.database.sqlite so the database really works under Robolectric. The password and cipher settings are accepted and ignored: android's sqlite has no cipher, so the files are not encrypted. */
package com.tencent.wcdb.database;

public class SQLiteException extends RuntimeException {
    public SQLiteException() {
    }

    public SQLiteException(String message) {
        super(message);
    }
}
