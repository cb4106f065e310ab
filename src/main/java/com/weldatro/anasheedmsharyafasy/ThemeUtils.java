package com.weldatro.anasheedmsharyafasy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {

    /**
     * Sorted by attribute id, as obtainStyledAttributes expects: the framework's attribute comes
     * before the app's.
     */
    private static final int[] COLOR_ATTRS = {android.R.attr.textColorSecondary, R.attr.colorPrimary};
    private static final int SECONDARY_INDEX = 0;
    private static final int PRIMARY_INDEX = 1;

    private ThemeUtils() {
    }

    /**
     * @return the resource id the attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary and secondary colours of the given style, for getPrimaryColor and
     * getSecondaryColor.
     */
    public static TypedArray getStyledAttributes(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, COLOR_ATTRS);
    }

    public static int getPrimaryColor(TypedArray attributes) {
        return attributes.getColor(PRIMARY_INDEX, Color.WHITE);
    }

    public static int getSecondaryColor(TypedArray attributes, int defaultColor) {
        return attributes.getColor(SECONDARY_INDEX, defaultColor);
    }

    /**
     * A colour state list gives its default colour; an unset attribute gives 0.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{attr});
        int color = attributes.getColor(0, 0);
        attributes.recycle();
        return color;
    }
}
