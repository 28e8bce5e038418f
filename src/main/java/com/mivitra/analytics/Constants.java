/*
 * Holds static app and device facts that stay null until loadFromContext fills them, so it must
 * run before a report is built. The Build values and the path are set first, so a failed package
 * lookup leaves only the two version fields unset.
 */
package com.mivitra.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Facts about the app and device written into every report, read once from the Context.
 */
public class Constants {
    /**
     * The app's files directory, where reports are kept as ".report" files.
     */
    public static String FILES_PATH = null;
    public static String APP_PACKAGE = null;
    /**
     * The version code, as text.
     */
    public static String APP_VERSION = null;
    public static String APP_VERSION_NAME = null;
    public static String ANDROID_VERSION = null;
    public static String ANDROID_BUILD = null;

    public static void loadFromContext(Context context) {
        ANDROID_VERSION = Build.VERSION.RELEASE;
        ANDROID_BUILD = Build.DISPLAY;
        FILES_PATH = context.getFilesDir().getAbsolutePath();
        APP_PACKAGE = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(APP_PACKAGE, 0);
            // The integer code becomes text, e.g. 42 gives "42".
            APP_VERSION = String.valueOf(info.versionCode);
            APP_VERSION_NAME = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
