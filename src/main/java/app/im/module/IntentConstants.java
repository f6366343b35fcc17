/*
 * Declares three public static final fields, one Intent and two strings, all set to null.
 */
package app.im.module;

import android.content.Intent;

public class IntentConstants {
    public static final Intent intent = null;
    public static final String extraName = null;
    public static final String extraKey = null;
}
