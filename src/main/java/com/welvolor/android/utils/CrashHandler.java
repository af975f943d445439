/*
 * Installs a process-wide uncaught-exception handler that turns a crash into a saved and uploaded
 * report, then ends the process. On a crash it shows a toast and writes a report file under
 * BRUtils' storage directory. The report holds the time, SDK and app version data, every static
 * field of Build and the stack trace. It reads the file back into one string for
 * BRUtils.reportCrash, releases SdkCore and kills the process. The crashSaved flag makes later
 * calls return at once after a report has been saved. Nothing is installed until init runs on the
 * singleton.
 */
package com.welvolor.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.welvolor.android.R;
import com.welvolor.android.core.ContextHolder;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Built eagerly when the class loads, so the constructor's snapshot of the default handler is
     * taken then, not when init runs.
     */
    private static CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler previousHandler;
    private String tag;
    /**
     * Set only after the report has been written and uploaded; once true, further uncaught
     * exceptions return immediately without killing the process.
     */
    private boolean crashSaved;


    public static CrashHandler getInstance() {
        return INSTANCE;
    }


    private CrashHandler() {
        crashSaved = false;
        // Captures whatever default handler exists at construction; init later replaces the
        // default, but this field keeps the earlier one for delegation.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }


    public void init(String tag) {
        // Covers every thread that has no handler of its own; calling init again just re-installs
        // the same instance.
        Thread.setDefaultUncaughtExceptionHandler(this);

        this.tag = tag;
    }

    private String createLogFileName() {
        // Names resolve only to the minute, so crashes within the same minute map to the same file
        // name.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.getDefault());

        return sdf.format(new Date()) + ".log";
    }

    public File createCrashFile() throws IOException {
        final File crashDir = new File(BRUtils.getStorageDir(), "brcrash");

        if (!crashDir.exists() && !crashDir.mkdirs()) {
            throw new IOException(crashDir.getAbsolutePath());
        }

        final File report = new File(crashDir, createLogFileName());

        // An existing file is deleted first, after which exists() is false and createNewFile runs;
        // either step failing throws with the path, so a second crash in one minute replaces the
        // earlier report.
        if ((report.exists() && !report.delete()) || (!report.exists() && !report.createNewFile())) {
            throw new IOException(report.getAbsolutePath());
        } else {
            return report;
        }
    }


    @Override
    public void uncaughtException(final Thread thread, final Throwable cause) {
        if (crashSaved) {
            return;
        }

        cause.printStackTrace();

        // handleCrash returns false only for an empty cause, so the previous handler is reached
        // only then and only if one was captured; every other case, even a failed save, releases
        // the SDK and exits with status 1.
        if (!handleCrash(cause) && BRUtils.isNotEmpty(previousHandler)) {
            previousHandler.uncaughtException(thread, cause);
        } else {
            SdkCore.getInstance().release();

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private boolean handleCrash(Throwable cause) {
        if (BRUtils.isEmpty(cause)) {
            return false;
        }

        PrintWriter writer = null;

        // The toast comes before the try block, so it appears even when saving the report fails.
        BRUtils.shortToast(ContextHolder.getContext().getString(R.string.welvolor_game_crashed));

        try {
            final File crashFile = createCrashFile();

            writer = new PrintWriter(crashFile);

            writeReport(writer, cause);

            uploadReport(crashFile);

            // Reached only when writing and uploading both finish without throwing.
            this.crashSaved = true;
        } catch (Throwable err) {
            BRLogger.e(err, "Failed to save crash info");
        } finally {
            BRUtils.closeQuietly(writer);
        }

        // True even after a failed save, so uncaughtException still tears down the process.
        return true;
    }

    private void writeReport(PrintWriter writer, Throwable cause) throws Throwable {
        final Context context = ContextHolder.getContext();
        final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        final SimpleDateFormat logTimeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        writer.println(String.format("DATETIME : %s", logTimeFmt.format(new Date())));
        writer.println(String.format("SDK_VERSION_CODE : %s", 944));
        writer.println(String.format("SDK_VERSION_NAME : %s", "9.4.4"));
        writer.println(String.format("SDK_CHANNEL : %s", SdkConfig.getSdkPlatform()));
        writer.println(String.format("PACKAGE : %s", packageInfo.packageName));
        writer.println(String.format("GAME_NAME : %s", BRUtils.getAppName()));
        writer.println(String.format("VERSION_CODE : %s", packageInfo.versionCode));
        writer.println(String.format("VERSION_NAME : %s", packageInfo.versionName));

        // Each declared field of Build, private ones included through setAccessible, is written as
        // "name : value", with array fields such as SUPPORTED_ABIS formatted by Arrays.toString;
        // an exception ends the device section early, but the stack trace below is still written.
        try {
            final Field[] fields = android.os.Build.class.getDeclaredFields();

            for (Field field : fields) {
                field.setAccessible(true);

                writer.print(field.getName() + " : ");

                final Object value = field.get(null);

                if (value instanceof Object[]) {
                    writer.println(Arrays.toString((Object[]) value));
                } else {
                    writer.println(value.toString());
                }
            }
        } catch (Throwable err) {
            BRLogger.e(err, "Device information acquisition error");
        }

        cause.printStackTrace(writer);

        // Closing flushes the file before uploadReport reads it back; the closeQuietly in
        // handleCrash then sees an already closed writer.
        writer.close();

    }

    private void uploadReport(File crashFile) throws Exception {
        // The whole file is read into one string for reportCrash; the second toast appears only if
        // that call returns without throwing.
        BRUtils.reportCrash(BRUtils.toString(new FileInputStream(crashFile)));
        BRUtils.shortToast(ContextHolder.getContext().getString(R.string.welvolor_crash_collected));
    }
}
