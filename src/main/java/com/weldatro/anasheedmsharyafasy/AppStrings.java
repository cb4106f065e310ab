package com.weldatro.anasheedmsharyafasy;

import android.content.Context;

public final class AppStrings {

    private AppStrings() {
    }

    /**
     * The title of the activity at that index of activity_000_classes, or the app's label for -1
     * or an index the titles do not reach.
     */
    public static String getParentTitle(Context context, int parentClassIndex) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (parentClassIndex >= 0 && parentClassIndex < titles.length) {
            return titles[parentClassIndex];
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
