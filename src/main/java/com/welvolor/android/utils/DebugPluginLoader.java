/*
 * Loads an optional debug dex into its own class loader and forwards calls, by method name, to an
 * instance of a class inside it. init builds the singleton, whose constructor looks for the dex in
 * the app's private "brgame" directory. If the dex is missing there, it extracts it from the app's
 * assets, or, failing that, copies it from the assets of a companion package whose signature must
 * match this app's. The target class is then instantiated through a reflected constructor, and its
 * declared methods are cached. invoke works out the target method name from its caller's stack
 * frame or from its first argument. Every failure is logged rather than thrown.
 */
package com.welvolor.android.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

@SuppressWarnings({"unused", "ConstantConditions"})
public class DebugPluginLoader {

    static final String DEX_FILE_NAME = "brplug-debug-core.dex";
    static final String DEBUG_CLASS_NAME = "com.brplug.debug.BRDebug";
    static final String DEBUG_PACKAGE_NAME = "com.welvolor.android.debug";
    static final String EMPTY_STRING = "";


    // Null until init runs; an invoke before that throws a NullPointerException inside invoke's
    // try block, which is only logged.
    private static DebugPluginLoader instance;


    public static void init(Application context) {
        instance = new DebugPluginLoader(context);
    }


    private Object debugObject;
    // Stays null if loading failed, and invokeMethod's loop then throws, which invoke also catches
    // and logs.
    private Method[] debugMethods = null;


    private DebugPluginLoader(Application context) {
        try {
            // Once the dex file exists it is reused as is on later starts, with no fresh
            // extraction.
            final File gDir = context.getDir("brgame", Context.MODE_PRIVATE);
            final File debugDexFile = new File(gDir, DEX_FILE_NAME);

            loadDex(context, debugDexFile);
        } catch (Throwable err) {
            BRLogger.w(err, "Debug dex load failure.");
        }
    }

    private void loadDex(Application context, File debugDexFile) throws Throwable {
        if (!debugDexFile.exists()) {
            try {
                BRUtils.extractAsset(context, debugDexFile);

                // An extraction that leaves a zero-length file counts as a failure, so the
                // companion-package fallback below still runs.
                if (debugDexFile.length() == 0) {
                    throw new IOException("Invalid debug dex.");
                }
            } catch (Throwable err) {
                BRLogger.w(err, "Assets debug dex load failure.");
                copyAssetToFile(context, debugDexFile);
            }
        }

        // No optimized-output directory or native library path is given; with the app's class
        // loader as parent, classes in the dex can resolve the SDK's own classes.
        final DexClassLoader classLoader = new DexClassLoader(debugDexFile.getAbsolutePath(), null, null, context.getClassLoader());
        final Class<?> debugClass = classLoader.loadClass(DEBUG_CLASS_NAME);
        // The target class must declare a constructor taking (Application, String, File); it
        // receives the context, an empty string and the dex file.
        final Constructor<?> constructor = debugClass.getDeclaredConstructor(Application.class, String.class, File.class);

        constructor.setAccessible(true);
        debugObject = constructor.newInstance(context, EMPTY_STRING, debugDexFile);

        cacheDebugMethods(context);
    }

    private void copyAssetToFile(Application context, File debugDexFile) throws Throwable {
        // The signature check runs before anything is read: a mismatch or an uninstalled package
        // throws, and that exception leaves loadDex's catch block and is logged by the
        // constructor.
        if (context.getPackageManager().checkSignatures(context.getPackageName(), DEBUG_PACKAGE_NAME)
                != PackageManager.SIGNATURE_MATCH) {
            throw new SecurityException("Debug package is not signed like this app.");
        }
        final Context packageContext = context.createPackageContext(DEBUG_PACKAGE_NAME,
                Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        // The asset is looked up under the same name as the local dex file.
        final InputStream in = packageContext.getAssets().open(debugDexFile.getName());
        final FileOutputStream out = new FileOutputStream(debugDexFile);

        int count;
        final byte[] buffer = new byte[1024];

        // Copies in 1 KB chunks until read signals end of stream.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
            out.flush();
        }

        BRUtils.closeQuietly(out, in);
    }

    private void cacheDebugMethods(Application context) {
        final Class<?> debugClazz = debugObject.getClass();

        // getDeclaredMethods returns only methods declared by the class itself, not inherited
        // ones; setAccessible lets private ones be called too.
        debugMethods = debugClazz.getDeclaredMethods();

        for (Method method : debugMethods) {
            method.setAccessible(true);
        }
    }

    public static void invoke(Object... args) {
        final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        String methodName = null;

        try {
            // Index 3 is taken as the frame of invoke's caller; its file name has its extension
            // stripped, so "BRSdkApi.java" becomes "BRSdkApi".
            methodName = elements[3].getMethodName();

            final String fn = elements[3].getFileName();
            final String fileName = fn.substring(0, fn.lastIndexOf("."));

            // Calls from BRSdkApi use the caller's method name; other callers pass the name as the first argument
            switch (fileName) {
                case "BRSdkApi":
                    instance.invokeMethod(methodName, args);
                    break;
                default:
                    // For example, invoke("foo", 1, 2) from any other file calls foo(1, 2);
                    // calling invoke with no arguments makes args[0] throw, which is logged.
                    instance.invokeMethod(methodName = String.valueOf(args[0]), Arrays.copyOfRange(args, 1, args.length));
                    break;
            }
        } catch (Throwable err) {
            BRLogger.w(err, "Invoke [%s] failed.", BRUtils.fmtNull(methodName));
        }
    }

    private void invokeMethod(String methodName, Object... args) throws Throwable {
        for (Method method : debugMethods) {
            // The first method with a matching name wins, and overloads are not told apart; if the
            // arguments don't fit, the invoke throws and is logged by the caller.
            if (TextUtils.equals(method.getName(), methodName)) {
                BRLogger.d("Find debug method: %s", method.getName());
                method.invoke(debugObject, args);
                return;
            }
        }

        BRLogger.d("Can`t find method: %s", methodName);
    }


    private static class IntStringPair {
        private final int code;
        private final String text;


        public IntStringPair(int alertCode, String text) {
            this.code = alertCode;
            this.text = text;
        }
    }

    public interface Callback {
        void accept(String result);
    }
}
