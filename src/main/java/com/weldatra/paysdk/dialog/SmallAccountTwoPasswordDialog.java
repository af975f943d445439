/*
 * Shows a centered, non-cancelable dialog holding a password string handed in through the Builder,
 * and half-dims the host activity window while the dialog's view exists. Builder.show creates the
 * dialog with the activity as context, passes the password via setPassword and adds it to the
 * fragment manager. onCreateView sets the host window's alpha to 0.5 and onDestroyView puts it
 * back to 1. The close text and the back key dismiss it.
 */
package com.weldatra.paysdk.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.weldatra.paysdk.utils.StringUtils;
import com.weldatra.paysdk.utils.ResourceUtils;
import com.weldatra.paysdk.utils.Logger;

/**
 * 密码
 */
public class SmallAccountTwoPasswordDialog extends DialogFragment {
    /**
     * Cast to Activity in onCreateView and onDestroyView, so it has to be the host activity; the
     * Builder always passes one.
     */
    private Context mContext;
    private String password;

    public SmallAccountTwoPasswordDialog() {

    }

    public SmallAccountTwoPasswordDialog(Context context) {
        this.mContext = context;
    }


    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, ResourceUtils.getId(mContext, "style", "MCCustomDialog"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getId(mContext, "layout", "dialog_mch_smallaccount_two_password"), container, false);

        // Makes the host activity window half transparent. onDestroyView restores alpha 1 on the
        // same window, so the two calls must stay paired.
        WindowManager.LayoutParams lp = ((Activity) mContext).getWindow().getAttributes();
        lp.alpha = 0.5f;
        ((Activity) mContext).getWindow().setAttributes(lp);
        TextView btnClose = view.findViewById(ResourceUtils.getId(mContext, "id", "tv_mch_close"));
        TextView tvPassword = view.findViewById(ResourceUtils.getId(mContext, "id", "tv_mch_password"));

        // With an empty password the layout's own text stays.
        if (!StringUtils.isEmpty(password))
            tvPassword.setText(password);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dismissAllowingStateLoss();
            }
        });

        // setCancelable(false) blocks the default back cancel. The key listener therefore handles
        // back itself, consuming the key and dismissing, while other keys pass through.
        setCancelable(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissAllowingStateLoss();
                    return true;
                } else {
                    return false;
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        WindowManager.LayoutParams lp = ((Activity) mContext).getWindow().getAttributes();
        lp.alpha = 1f;
        ((Activity) mContext).getWindow().setAttributes(lp);
    }

    @Override
    public void onStart() {
        Window window = getDialog().getWindow();
        WindowManager wm = window.getWindowManager();
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        // Width is 80% of the shorter screen side in either orientation. For example, 1920 x 1080
        // gives (int)(1080 * 0.8) = 864 px, and the height wraps the content.
        if (size.x >= size.y) {
            window.getAttributes().width = (int) (size.y * 0.8);
        } else {
            window.getAttributes().width = (int) (size.x * 0.8);
        }
        window.getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        super.onStart();
    }


    /**
     * Collects the password and returns the added dialog from show, or null when fm is null. The
     * args Bundle is set as the dialog's arguments but nothing is put in it.
     */
    public static class Builder {
        private SmallAccountTwoPasswordDialog dialog;
        private Bundle args = new Bundle();

        /**
         * Reads password at call time, so setPassword must be called before show for the text to
         * appear.
         */
        private SmallAccountTwoPasswordDialog buildDialog(Activity context) {
            dialog = new SmallAccountTwoPasswordDialog(context);
            dialog.setArguments(args);
            dialog.setPassword(password);
            return dialog;
        }

        private String password;

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public SmallAccountTwoPasswordDialog show(Activity context, FragmentManager fm) {
            if (fm == null) {
                Logger.error("SmallAccountTwoPasswordDialog", "show error : fragment manager is null.");
                return null;
            }
            SmallAccountTwoPasswordDialog dialog = buildDialog(context);
            Logger.debug("SmallAccountTwoPasswordDialog", "show AddAccountDialog.");
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(dialog, "SmallAccountTwoPasswordDialog");
            transaction.show(dialog);
            transaction.commitAllowingStateLoss();
            return dialog;
        }
    }
}
