package app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import app.im.AppContext;

/**
 * Opening a file with an app the user picked in the open-file dialog. "Always" keeps the pick for
 * the file type (in the preferences "open_file_apps", key the type, value "package/activity");
 * "only once" forgets a kept pick.
 */
public class OpenFileUtils {

    private static final String PREFS = "open_file_apps";

    private OpenFileUtils() {
    }

    private static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void handleSelectAppForOpenFile(ResolveInfo app, String fileType, boolean always) {
        if (fileType == null) {
            return;
        }
        if (always && app != null && app.activityInfo != null) {
            prefs().edit().putString(fileType, app.activityInfo.packageName + "/" + app.activityInfo.name).apply();
        } else {
            prefs().edit().remove(fileType).apply();
        }
    }

    /** Opens uri (of MIME type fileType) in the app's activity. */
    public static void startTargetActivityForOpenFile(Activity activity, String fileType, Uri uri, ResolveInfo app) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, fileType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (app != null && app.activityInfo != null) {
            intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Logger.w("OpenFileUtils", "can't open " + uri + ":" + e.getMessage());
        }
    }
}
