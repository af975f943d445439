/*
 * Resolves resource ids by name at run time through the context's package, and colors a text view
 * with the mch_theme color found that way.
 */
package com.weldatra.paysdk.utils;

import android.content.Context;
import android.widget.TextView;

/**
 * 按名称查找应用包内的资源
 */
public class ResourceUtils {
    public static int getId(Context context, String type, String name) {
        // getIdentifier returns 0 when no such resource exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return getId(context, "drawable", name);
    }

    //主题色
    public static void applyTheme(TextView textView) {
        final Context context = textView.getContext();
        textView.setTextColor(context.getResources().getColor(getId(context, "color", "mch_theme")));
    }
}
