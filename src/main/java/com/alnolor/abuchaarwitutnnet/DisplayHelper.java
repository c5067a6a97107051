/*
 * Screen titles: the default label is always the app name, whatever context is passed.
 */
package com.alnolor.abuchaarwitutnnet;

import android.content.Context;

final class DisplayHelper {
    static int getDefaultLabelId(Context context) {
        return R.string.app_name;
    }

    static String getTitle(Context context, int labelId) {
        return context.getString(labelId);
    }
}
