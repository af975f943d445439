/*
 * Shows or removes the SDK's floating icon on the current activity, keeping at most one icon at a
 * time.
 */
package com.welvolor.android.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvolor.android.R;
import com.welvolor.android.core.ActivityHub;

/**
 * @className: BRUIFloating
 * @description: 当前 Activity 上的悬浮图标
 */
public class BRUIFloating {
    private static final BRUIFloating INSTANCE = new BRUIFloating();

    private ImageView icon;

    public static BRUIFloating getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enable) {
        // Any existing icon is removed first. Enabling again therefore moves the icon onto
        // whichever activity is current now, and disabling leaves none.
        if (icon != null && icon.getParent() != null) {
            ((ViewGroup) icon.getParent()).removeView(icon);
        }
        icon = null;

        final Activity activity = ActivityHub.getCurrentActivity();

        // With no current activity, nothing is added, even when enabling.
        if (enable && activity != null) {
            icon = new ImageView(activity);
            icon.setImageResource(R.drawable.welvolor_floating);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(icon, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.START | Gravity.CENTER_VERTICAL));
        }
    }
}
