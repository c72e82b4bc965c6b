package com.renrelin.bts;

import android.content.Context;

final class AppInfo {
    private AppInfo() {
    }

    /**
     * The application's label resource, or 0 when it has a plain-text label.
     */
    static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelRes) {
        return labelRes > 0 ? context.getString(labelRes)
                : String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
