package ak.db;

import android.content.Context;

import java.io.File;

/**
 * Where the database files live.
 */
public class DbFiles {

    private DbFiles() {
    }

    /**
     * The encrypted message database of the account with this name (see EncryptedDBHelper).
     */
    public static File getEncryptedDatabasePath(Context context, String name) {
        return EncryptedDBHelper.getEncryptedDatabasePath(context, name);
    }
}
