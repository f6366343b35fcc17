/*
 * Keeps one cached handle to an encrypted WCDB database and opens it on demand.
 * getWritableDatabase opens or creates the file at the path given by getEncryptedDatabasePath,
 * using the key from keyBytes. When the stored schema version differs, it runs onCreate or
 * onUpgrade inside a transaction, then caches the handle. getReadableDatabase returns any open
 * cached handle; otherwise it tries the writable path and falls back to a read-only open. The
 * initializing flag, shared by the three synchronized methods, rejects recursive opens and a close
 * during opening.
 */
package ak.db;

import ak.crypto.Md5Util;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;


import android.content.Context;

import com.tencent.wcdb.database.SQLiteCantOpenDatabaseException;
import com.tencent.wcdb.database.SQLiteCipherSpec;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteException;

import java.io.File;

public abstract class SQLiteOpenHelperBase extends EncryptedDBHelper {
	private static final String TAG = SQLiteOpenHelperBase.class
			.getSimpleName();
	private final Context context;
	private final int version;
	private final SQLiteDatabase.CursorFactory factory;
	private String databaseName;

	private SQLiteDatabase database = null;
	private boolean initializing = false;
	/**
	 * Cipher settings used only by the read-only open in getReadableDatabase.
	 */
	private SQLiteCipherSpec cipherSpec = new SQLiteCipherSpec()
			.setPageSize(1024).setSQLCipherVersion(3);

	public SQLiteOpenHelperBase(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, Md5Util.MD5Encode(name));
		this.context = context;
		this.databaseName = name;
		this.factory = factory;
		this.version = version;
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = null;
		boolean success = false;
		// A cached read-only handle is not reused here, so a writable handle is opened in its
		// place.
		if ((database != null) && (database.isOpen())
				&& (!database.isReadOnly())) {
			db = database;
		} else {
			Logger.i(TAG, "get old writable db failed.");
			// Set while an open is in progress, so an onCreate or onUpgrade that calls back into a
			// getter fails here.
			if (this.initializing) {
				throw new IllegalStateException(
						"getWritableDatabase called recursively");
			}
			File databaseFile = null;
			try {
				this.initializing = true;

				// An empty name returns null without opening anything; finally still clears
				// initializing.
				if (StringUtils2.empty(databaseName)) {
					Logger.w(TAG, "database path,mName is null");
					return db;
				}

				Logger.i(TAG, "database path,mName is not null,name is:"+databaseName);
				databaseFile = getEncryptedDatabasePath(context,
						databaseName);
				Logger.i(TAG, "database path:" + databaseFile);

				setWriteAheadLoggingEnabled(false);
				db = SQLiteDatabase.openOrCreateDatabase(databaseFile,
						keyBytes(databaseName), factory, null);

				int storedVersion = db.getVersion();
				// Stored version 0 means a new file and goes to onCreate; any other mismatch,
				// lower or higher, goes to onUpgrade. For example, stored 2 with version 3 calls
				// onUpgrade(db, 2, 3). setVersion runs in the same transaction, so a failed
				// upgrade leaves the old version.
				if (storedVersion != this.version) {
					db.beginTransaction();
					try {
						if (storedVersion == 0) {
							onCreate(db);
						} else {
							onUpgrade(db, storedVersion, this.version);
						}
						db.setVersion(this.version);
						Logger.d(TAG, "database upgrade success.");
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
				// finally reads this flag to decide whether to cache db or close it.
				success = true;
				Logger.i(TAG, "get new writable db(success): " + db);
				return db;
			} catch (SQLiteCantOpenDatabaseException cantOpen) {
				cantOpen.printStackTrace();
				String sdcardPath = FileUtils.getSDCardRootDirectory();
				File f = new File(sdcardPath);
				Logger.w(TAG, "f.getTotalSpace():" + f.getTotalSpace()
						+ ",f.getUsableSpace():" + f.getUsableSpace());
				// The directory check runs only when the SD card root has at least 1 MiB usable.
				if (f != null
						&& f.getUsableSpace() >= (1024 * 1024 * 1) ){
					Logger.w(TAG, "create db encounter excp,"
							+ cantOpen.getMessage());
					StackTraceElement[] ste = cantOpen.getStackTrace();
					int sl = ste.length;
					boolean needCreateDirectory = false;
					// Stops at the first stack frame that mentions SQLiteDatabase.open and treats
					// it as a missing parent folder. The exception is still rethrown, so a created
					// folder only helps the next call.
					for (int i = 0; i < sl; i++) {
						Logger.w(
								TAG,
								"stact error info:ste[" + i + "]:"
										+ ste[i].toString());
						if (ste[i].toString().contains("SQLiteDatabase.open")) {
							needCreateDirectory = true;
							break;
						}
					}
					if (needCreateDirectory) {
						Logger.w(TAG,
								"encouter excp ,and need create db parent directory.");
						createParentDirectory(databaseFile.getPath());
					} else {
						Logger.w(TAG,
								"encouter excp ,but need not create db parent directory.");
					}
				} else {
					Logger.w(
							TAG,
							"sdcardPath == null || f== null || (f.getTotalSpace()-f.getUsableSpace() < 1024*1024)");
				}
				throw cantOpen;
			} catch (Exception e) {
				Logger.w(TAG, "encounter excp in getWriteableDatabase by create or open.");
				e.printStackTrace();
				throw e;
			} finally {
				this.initializing = false;
				if (success) {
					// Closes the old cached handle, which may be read-only, before replacing it.
					if (this.database != null) {
						try {
							Logger.d(TAG,"we close database in getWritebleDatabase");
							this.database.close();
						} catch (Exception e) {
							Logger.e(TAG, "encounter excp in getWriteableDatabase by close db.");
						}
					}
					this.database = db;
				} else if (db != null) {
					Logger.w(TAG, "create database failed,db.close");
					db.close();
					db = null;
				}
			}
		}
		return db;
	}

	// Makes up to three attempts to create the parent folder of the database file.
	private void createParentDirectory(String path) {
		// Returns early when the folder exists; otherwise mkdirs is retried until it succeeds or
		// three attempts are used.
		File f = new File(path).getParentFile();
		if (f.exists()) {
			return;
		}
		boolean success = false;
		int retry = 0;
		while (!success && retry < 3) {
			retry++;
			success = f.mkdirs();
			if (success) {
				Logger.e(TAG, "create db parent folder success.");
			} else {
				Logger.e(TAG, "create db parent folder failed.");
			}
		}

	}

	/**
	 * If the database is not closed, we return the database directly.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		if ((this.database != null) && (this.database.isOpen())) {
			return this.database;
		}
		if (this.initializing) {
			throw new IllegalStateException(
					"getReadableDatabase called recursively");
		}
		SQLiteDatabase db = null;
		try {
			// Falls back to read-only only on SQLiteException. A null result from an empty name is
			// returned as it is.
			return getWritableDatabase();
		} catch (SQLiteException e) {
			if (this.databaseName == null) {
				throw e;
			}
			Logger.e(TAG, "Couldn't open " + this.databaseName+ " for writing (will try read-only):", e);
		}
		try {
			this.initializing = true;
			String path = getEncryptedDatabasePath(context, databaseName).getPath();
			db = SQLiteDatabase.openDatabase(path, keyBytes(databaseName),
					cipherSpec, this.factory, SQLiteDatabase.OPEN_READONLY, null);
			// A read-only handle cannot run onCreate or onUpgrade, so any version mismatch is an
			// error.
			if (db.getVersion() != this.version) {
				throw new SQLiteException("Can't upgrade read-only database from version "+db.getVersion() + " to " + this.version + ": "+ path);
			}
			onOpen(db);
			Logger.w(TAG, "Opened " + this.databaseName + " in read-only mode");
			this.database = db;
			Logger.i(TAG, "get new readable db: " + this.database);
			return this.database;
		} finally {
			this.initializing = false;
			// Closes a handle that opened but was not cached because a later step threw.
			if ((db != null) && (db != this.database)) {
				db.close();
			}
		}
	}

	@Override
	public synchronized void close() {
		// Throws while a getter is opening the database.
		if (this.initializing) {
			throw new IllegalStateException("Closed during initialization");
		}
		if ((this.database != null) && (this.database.isOpen())) {
			this.database.close();
			this.database = null;
		}
	}

	@Override
	public abstract void onUpgrade(SQLiteDatabase db,
			int oldVersion, int newVersion);
}
