/*
 * Reads this app's version name from the package manager. The package-info lookup is the only
 * source, and a failed lookup gives an empty string.
 */
package com.alnolor.abuchaarwitutnnet;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppUtils {
    /**
     * The versionName of this package, or "" when it can't be read.
     */
    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
