package com.elvaria.Jannifer.Lopez;

import android.content.Context;

/** The app's (station's) name. */
final class Branding {
    /** The string resource id of the application label, or 0 if the label is not a resource. */
    static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string with the given id, or the application label for id 0. */
    static String getTitleFor(Context context, int id) {
        return id != 0 ? context.getString(id)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
