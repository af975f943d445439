/*
 * Gathers the SDK's shared helpers: HTTP calls through one OkHttp client, main-thread dispatch,
 * reading the channel from the installed APK's signing block, emptiness checks, manifest
 * meta-data, stream copying and device facts. Queued requests report to a BRHttpListener on
 * OkHttp's threads, so anything touching the UI, such as shortToast, goes through mainThread.
 * Several device lookups catch failures and fall back to an empty string, zero or "NONE".
 */
package com.welvolor.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.welvolor.android.core.ContextHolder;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.event.BRHttpListener;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * OkHttp's own redirect following is off, so any following happens in the added interceptors.
 * Application interceptors run in the order added, so the body interceptor sees each request
 * before the redirect and logging ones.
 */
public class BRUtils {

    //SDK 的请求都经由此客户端: 公共参数、跳转与重试、日志
    static final OkHttpClient client = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(HttpInterceptors.bodyInterceptor())
            .addInterceptor(HttpInterceptors.redirectInterceptor(2, true))
            .addInterceptor(HttpInterceptors.loggingInterceptor())
            .build();

    /**
     * Catches and logs anything onRunning throws, errors included, so a failing task posted to the
     * main looper does not end the process. run is final, so subclasses cannot bypass the catch.
     */
    public abstract static class Worker implements Runnable {
        protected abstract void onRunning() throws Throwable;

        @Override
        public final void run() {
            try {
                onRunning();
            } catch (Throwable err) {
                BRLogger.e(err, "Worker failure.");
            }
        }
    }

    //主线程执行(已在主线程时立即执行)
    public static void mainThread(Worker worker) {
        // On the main thread the work runs inline and is done before mainThread returns; from any
        // other thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            worker.run();
        } else {
            new Handler(Looper.getMainLooper()).post(worker);
        }
    }

    //----------------------------------------------------------------------------------------------
    //                                      Http
    //----------------------------------------------------------------------------------------------
    public static void httpGet(String url, BRHashMap params, BRHttpListener listener) {
        final HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();

        if (isNotEmpty(params)) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Values are turned into text with String.valueOf, so a null value is sent as the
                // text null, while formBody leaves such entries out.
                builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        client.newCall(new Request.Builder().url(builder.build()).build()).enqueue(listener);
    }

    public static void httpPost(String url, BRHashMap params, BRHttpListener listener) {
        client.newCall(new Request.Builder().url(url).post(formBody(params)).build()).enqueue(listener);
    }

    private static FormBody formBody(Map<String, Object> params) {
        final FormBody.Builder builder = new FormBody.Builder();

        if (isNotEmpty(params)) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // An empty or null map gives an empty form body.
                if (entry.getValue() != null) {
                    builder.add(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return builder.build();
    }

    //上报崩溃信息, 在返回前完成(随后进程即被结束)
    public static void reportCrash(String report) throws IOException {
        final Request request = new Request.Builder().url(SdkConfig.getServerUrl("/game/sdk/crash"))
                .post(formBody(new BRHashMap("report", report))).build();

        // Unlike the other requests, this one is synchronous: it blocks until the reply arrives
        // and closes it unread. A network failure reaches the caller as IOException.
        client.newCall(request).execute().close();
    }

    public static String fmtUrl(String base, String location) {
        // Resolves location against base by URI rules. For example, base path /a/b with location c
        // gives /a/c, and an absolute location replaces the base.
        return URI.create(base).resolve(location).toString();
    }

    //----------------------------------------------------------------------------------------------
    //                                      Walle
    //----------------------------------------------------------------------------------------------

    /**
     * 读取安装包 APK 签名块中 ID 为 id 的渠道信息({"channel":"..."}), 没有时返回 null
     */
    public static String getWalleChannel(Context context, int id) {
        // Treats the APK as a ZIP file in four steps: find the end of central directory record,
        // read the central directory offset from it, check the signing block footer just before
        // that offset, then scan the block's id-value pairs. Any read or parse failure is logged
        // and gives null.
        try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            //End of central directory, 末尾注释最长 65535 字节
            long eocd = apk.length() - 22;
            // The record is 22 bytes plus a comment of up to 0xffff bytes, so the search starts at
            // the last possible record start and moves back at most that far. max stops it at
            // zero, and a file under 22 bytes fails at once.
            final long min = Math.max(0, eocd - 0xffff);

            while (eocd >= min && read(apk, eocd, 4).getInt() != 0x06054b50) {
                eocd--;
            }
            if (eocd < min) {
                return null;
            }

            // The offset sits 16 bytes into the record as an unsigned 32-bit number, hence the
            // mask into a long.
            final long centralDir = read(apk, eocd + 16, 4).getInt() & 0xffffffffL;
            // The signing block ends just before the central directory with an 8-byte size and a
            // 16-byte magic. These are the 24 bytes read here, and bytes 8 to 23 must match the
            // magic text.
            final ByteBuffer footer = read(apk, centralDir - 24, 24);

            if (!"APK Sig Block 42".equals(new String(footer.array(), 8, 16, StandardCharsets.US_ASCII))) {
                return null;
            }

            // The size covers everything after the block's leading size field, footer included. So
            // the pairs start size bytes before the central directory and span size minus 24. For
            // example, a size of 4120 gives 4096 bytes of pairs.
            final long size = footer.getLong();
            final ByteBuffer pairs = read(apk, centralDir - size, (int) size - 24);

            // Each pair is an 8-byte length, then a 4-byte id, then the value. Fewer than 12 bytes
            // left means no more pairs. The length includes the id, so a length of 24 means a
            // 20-byte value.
            while (pairs.remaining() >= 12) {
                final int length = (int) pairs.getLong() - 4;

                if (pairs.getInt() == id) {
                    final byte[] value = new byte[length];
                    pairs.get(value);
                    return new JSONObject(new String(value, StandardCharsets.UTF_8)).optString("channel", null);
                }
                // A non-matching pair is skipped by its value length. A length past the end makes
                // position throw, which ends in the catch and gives null.
                pairs.position(pairs.position() + length);
            }
        } catch (Throwable err) {
            BRLogger.w(err, "Channel read failure.");
        }
        return null;
    }

    /**
     * readFully throws EOFException if the file ends first. The bytes are read little-endian, as
     * ZIP and signing-block numbers are stored.
     */
    private static ByteBuffer read(RandomAccessFile file, long position, int length) throws IOException {
        final byte[] bytes = new byte[length];

        file.seek(position);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    //----------------------------------------------------------------------------------------------
    //                                      Common
    //----------------------------------------------------------------------------------------------
    public static boolean isEmpty(Object obj) {
        // Strings, maps and collections are empty when they have no elements. Any other object is
        // empty only when null, so 0 or false counts as not empty.
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        } else if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        } else if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        return obj == null;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static String fmtNull(String str) {
        return str == null ? "" : str;
    }

    public static Bundle getMetaData(Context context) {
        try {
            final Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares none, so callers get an empty Bundle
            // instead.
            return meta == null ? new Bundle() : meta;
        } catch (PackageManager.NameNotFoundException err) {
            return new Bundle();
        }
    }

    public static String getMetaData(Context context, String key, String def) {
        final Object value = getMetaData(context).get(key);
        // Non-string values go through String.valueOf, so an integer 10 gives "10".
        return value == null ? def : String.valueOf(value);
    }

    /**
     * Runs through mainThread, so it can be called straight from HTTP callbacks.
     */
    public static void shortToast(final String msg) {
        mainThread(new Worker() {
            @Override
            protected void onRunning() {
                Toast.makeText(ContextHolder.getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static File getStorageDir() {
        // getExternalFilesDir returns null when shared storage is unavailable, and then internal
        // app storage is used.
        final File dir = ContextHolder.getContext().getExternalFilesDir(null);
        return dir == null ? ContextHolder.getContext().getFilesDir() : dir;
    }

    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException err) {
                BRLogger.w(err, "Close failure.");
            }
        }
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8. The input is closed even when
     * reading fails.
     */
    public static String toString(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            copy(in, out);
        } finally {
            closeQuietly(in);
        }
        return out.toString("UTF-8");
    }

    //复制与文件同名的 assets 资源
    public static void extractAsset(Context context, File file) throws IOException {
        // The asset is looked up by the target file's name alone, whatever directory the target is
        // in.
        final InputStream in = context.getAssets().open(file.getName());
        final FileOutputStream out = new FileOutputStream(file);

        try {
            copy(in, out);
        } finally {
            // Output is closed before input. closeQuietly skips nulls and only logs close
            // failures, so a copy error is the one that reaches the caller.
            closeQuietly(out, in);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[4096];
        int count;

        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }

    //----------------------------------------------------------------------------------------------
    //                                      Device
    //----------------------------------------------------------------------------------------------
    public static String getAppName() {
        final Context context = ContextHolder.getContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private static PackageInfo packageInfo() throws PackageManager.NameNotFoundException {
        final Context context = ContextHolder.getContext();
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static int getVersionCode() {
        try {
            return packageInfo().versionCode;
        } catch (PackageManager.NameNotFoundException err) {
            return 0;
        }
    }

    public static String getVersionName() {
        try {
            return packageInfo().versionName;
        } catch (PackageManager.NameNotFoundException err) {
            return "";
        }
    }

    public static String getNetworkType() {
        final ConnectivityManager cm = (ConnectivityManager) ContextHolder.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();

        // No manager, no active network or a network that is not connected each give NONE;
        // otherwise the result is the system's type name.
        return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(ContextHolder.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMacAddress() {
        try {
            // A missing wlan0 interface or hardware address makes this throw, and the catch turns
            // that into an empty string.
            final byte[] mac = NetworkInterface.getByName("wlan0").getHardwareAddress();
            final StringBuilder sb = new StringBuilder();

            for (byte b : mac) {
                // Each byte becomes two uppercase hex digits joined by colons; bytes 0x0a and 0xff
                // give 0A:FF.
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Throwable err) {
            return "";
        }
    }

    //没有接入广告标识服务
    public static String getAdid() {
        return "";
    }

    public static String getImei() {
        try {
            // Any failure here, such as refused permission, a null manager or a platform level
            // without getImei, is caught and gives an empty string.
            return ((TelephonyManager) ContextHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getImei();
        } catch (Throwable err) {
            return "";
        }
    }

    public static boolean isEmulator() {
        // A match in any one of these build strings marks the device as an emulator. It is a name
        // check only.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("sdk") || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }
}
