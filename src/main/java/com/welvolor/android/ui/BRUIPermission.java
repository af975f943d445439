/*
 * Headless fragment that checks and requests runtime permissions for the current activity. request
 * attaches a new instance carrying the permissions, the callback and the forced flag. On creation
 * it records each permission's granted state and requests only the missing ones, or answers at
 * once if none are missing. After the system result it rechecks every permission and, when forced,
 * asks again while any denied one may still be requested. Finally it detaches itself and passes
 * the same array to the callback.
 */
package com.welvolor.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.welvolor.android.event.BRValueListener;

import java.util.ArrayList;
import java.util.List;

/**
 * @className: BRUIPermission
 * @description: 向当前 Activity 申请未授予的权限, 回调时逐个标明是否授予
 */
public class BRUIPermission extends Fragment {

    public static class Permission {
        private final String name;
        private boolean granted;

        public Permission(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean isGranted() {
            return granted;
        }
    }

    private Permission[] permissions;
    private BRValueListener<Permission[]> callback;
    //被拒绝的权限在系统仍允许时再次申请
    private boolean forced;

    public static void request(Activity activity, Permission[] ps, BRValueListener<Permission[]> cb, boolean forced) {
        final BRUIPermission fragment = new BRUIPermission();
        fragment.permissions = ps;
        fragment.callback = cb;
        fragment.forced = forced;
        // commitAllowingStateLoss lets this run even after the activity has saved its state.
        activity.getFragmentManager().beginTransaction().add(fragment, "BRUIPermission").commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ask();
    }

    private void ask() {
        final List<String> asks = new ArrayList<>();

        for (Permission p : permissions) {
            p.granted = getActivity().checkSelfPermission(p.name) == PackageManager.PERMISSION_GRANTED;

            if (!p.granted) {
                asks.add(p.name);
            }
        }

        if (asks.isEmpty()) {
            answer();
        } else {
            requestPermissions(asks.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
        boolean again = false;

        for (Permission p : permissions) {
            p.granted = getActivity().checkSelfPermission(p.name) == PackageManager.PERMISSION_GRANTED;
            // A rationale being due means the user declined without choosing never to be asked
            // again, so another request can still be shown.
            again |= forced && !p.granted && shouldShowRequestPermissionRationale(p.name);
        }

        if (again) {
            ask();
        } else {
            answer();
        }
    }

    private void answer() {
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        callback.onValue(permissions);
    }
}
