/*
 * Builds the key bytes and file location for WCDB encrypted databases, and serves as the base
 * class for SQLiteOpenHelperBase, which reuses keyBytes and getEncryptedDatabasePath to open files
 * itself. The schema hooks here do nothing beyond logging.
 */
package ak.db;

import ak.crypto.Md5Util;
import app.utils.AppUtils;
import app.utils.FileUtils;
import app.utils.StringUtils2;

import android.content.Context;
import android.util.Log;

import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteOpenHelper;

import java.io.File;

public class EncryptedDBHelper extends SQLiteOpenHelper {

	public EncryptedDBHelper(Context context, String databaseName, String key) {
		super(context, keyBytes(databaseName) + "-encrypted.db", key.getBytes(), null, null, 50, null);
		this.databaseName = databaseName;
		this.context = context;
		this.key = key;
	}
	
	private static String buildKey(String name) {
		Log.w("EncryptedDBHelper", "application is debug,check md5:"+name+",name-md5:"+Md5Util.MD5Encode(name));
		// The name is passed through Md5Util.MD5Encode, AppUtils.getAPKSignature() is appended,
		// and the whole string is encoded again, so the key combines the name with the APK
		// signature.
		return Md5Util.MD5Encode(Md5Util.MD5Encode(name)
				+ AppUtils.getAPKSignature());
	}
	
	protected static byte[] keyBytes(String name) {
		// String.getBytes() uses the platform default charset.
		return buildKey(name).getBytes();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("EncryptedDBHelper", String.format("Upgrading database from version %d to version %d.", oldVersion, newVersion));
	}
	
	public static File getEncryptedDatabasePath(Context context, String name) {
		// The file name is Md5Util.MD5Hash of the jid that StringUtils2 derives from the name,
		// plus "-R.db", resolved inside the context's database directory.
		return context.getDatabasePath(Md5Util.MD5Hash(StringUtils2
				.getJidByName(name)) + "-R.db");
	}
	
	public static String getOldEncryptedDatabasePath() {
		return FileUtils.getUserDBPath();
	}

    private String databaseName;
    private String key;
    private Context context;
}
