/*
 * Static helpers for a hot-fix SDK: log wrappers, blank and path checks, file copy and MD5, ZIP
 * extraction held inside a target folder, class loader parent rewiring by reflection, launcher
 * shortcut permission probes, config lookups and failure records kept in HotFixErrorStore's
 * preferences. loadHotFix drives the main flow. For each HotFixInfo it loads the bundled asset
 * config, then the downloaded JSON config, checks that their SDK version codes match, and then
 * loads the jar, the native libs and the skin in that order, reporting results to the listener
 * through HotFixManager.notifyEvent. On several failures it puts the bundled config back, calls
 * cleanFixUpdate and records the error that isHotFixError and the getHotFixError getters read
 * later. The mutable statics executor, businessInfos and domainNames are shared by any caller of
 * this class.
 */
package com.sq.base.pub;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zallevan.client.api.CloudAppEnv;
import com.sq.sdk.cloudgame.BusinessInfo;
import com.sq.sdk.cloudgame.Constants;
import com.sq.sdkhotfix.bean.FixInfo;
import com.sq.sdkhotfix.bean.HotFixInfo;
import com.sq.sdkhotfix.bean.LoadJarType;
import com.sq.sdkhotfix.bean.LoadPatchConfig;
import com.sq.sdkhotfix.consts.HotFixConstants;
import com.sq.sdkhotfix.consts.SdkHotFixEventCode;
import com.sq.sdkhotfix.download.util.FileHelper;
import com.sq.sdkhotfix.handler.PatchContextHolder;
import com.sq.sdkhotfix.handler.HotFixErrorStore;
import com.sq.sdkhotfix.handler.HotFixManager;
import com.sq.sdkhotfix.handler.JarLoader;
import com.sq.sdkhotfix.handler.SkinLoadCallback;
import com.sq.sdkhotfix.handler.SkinLoader;
import com.sq.sdkhotfix.handler.NativeLibLoader;
import com.sq.sdkhotfix.listener.IHotFixListener;
import com.sq.sdkhotfix.log.HotFixLog;
import xcrash.TombstoneManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * HotFix utils.
 */
public class HotFixUtils {

    /**
     * Set on the first execute call; because it is public and not final, an executor assigned here
     * from elsewhere is used instead of creating a pool.
     */
    public static Executor executor;

    public static BusinessInfo[] businessInfos;

    /**
     * Each log helper passes its varargs unchanged to the shared HotFixLog logger with a fixed
     * priority, so formatting of the parts is left to that logger.
     */
    public static void logDebug(Object... message) {
        HotFixLog.instance.logger.log(Log.DEBUG, message);
    }

    public static void logInfo(Object... message) {
        HotFixLog.instance.logger.log(Log.INFO, message);
    }

    public static void logWarn(Object... message) {
        HotFixLog.instance.logger.log(Log.WARN, message);
    }

    public static void logError(Object... message) {
        HotFixLog.instance.logger.log(Log.ERROR, message);
    }

    public static boolean isBlank(String value) {
        if (value == null) {
            return true;
        }
        int strLen = value.length();
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for null or for a list of size 0.
     */
    public static <V> boolean isListEmpty(List<V> list) {
        if (list == null || list.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Blank paths give null instead of a File, which lets unzip return null when either path is
     * blank.
     */
    public static File toFileOrNull(String filePath) {
        if (isBlank(filePath)) {
            return null;
        }
        return new File(filePath);
    }

    /**
     * Runs the task on a shared cached thread pool, creating the pool on first use.
     */
    public static synchronized void execute(Runnable runnable) {
        // The method is synchronized on the class, so two threads making the first call cannot
        // both create a pool.
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        executor.execute(runnable);
    }

    /**
     * True only when the path is not blank, passes isUnsafePath, exists and is readable;
     * loadHotFix uses it to decide whether a downloaded config JSON is present. A readable
     * directory also passes.
     */
    private static boolean isFileExist(String filePath) {
        if (filePath == null || filePath.trim().isEmpty()) {
            logError("isFileExist filePath is empty or null");
            return false;
        }

        // Paths with ".." or ":" are rejected before the file system is touched.
        if (isUnsafePath(filePath)) {
            logError("isFileExist Invalid file path");
            return false;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }

        if (!file.canRead()) {
            return false;
        }

        return true;
    }

    /**
     * Checks whether the path contains ".." or ":".
     *
     * @param filePath path to check
     * @return true if the path is considered unsafe
     */
    public static boolean isUnsafePath(String filePath) {

        // This is a plain substring test, so a name such as "v1..2.json" is rejected as well as
        // real parent references.
        if (filePath.contains("..")) {
            return true;
        }

        // Any colon rejects the path, wherever it appears.
        if (filePath.contains(":")) {
            return true;
        }

        return false;
    }

    /**
     * Copy file.
     *
     * @param strSrcFile source file path
     * @param strDstFile destination file path
     * @return true if the copy finished
     */
    public static boolean copyFile(String strSrcFile, String strDstFile) {
        // Copies in 64-byte chunks. Any IOException is printed and gives false, and both streams
        // are closed in finally however the copy ends.
        FileInputStream input = null;
        FileOutputStream output = null;
        boolean bResult = false;
        try {
            input = new FileInputStream(strSrcFile);

            File fDstFile = new File(strDstFile);

            File parent = fDstFile.getParentFile();

            // Missing parent folders are created first, because FileOutputStream cannot open a
            // file whose folder does not exist.
            if (!parent.exists() || !parent.isDirectory()) {
                parent.mkdirs();
            }

            output = new FileOutputStream(fDstFile);

            int nLen = 0;
            byte[] data = new byte[64];
            // The loop ends when read returns -1 at end of stream; read returns 0 only for an
            // empty buffer, which this 64-byte buffer is not.
            while ((nLen = input.read(data)) > 0) {
                output.write(data, 0, nLen);
            }
            bResult = true;
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bResult;
    }


    /**
     * md5 value.
     */
    public static String md5(File file) {
        // Streams the file in 8 KB blocks through MessageDigest, turns each digest byte into two
        // hex digits and uppercases the result, giving 32 characters. An IO error or a missing
        // algorithm gives an empty string instead of an exception.
        try (FileInputStream fis = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // %02x keeps leading zeros, so byte 0x05 becomes "05" and not "5"; for a negative
                // byte Formatter adds 256 first, so -1 becomes "ff", which is "FF" after
                // uppercasing.
                sb.append(String.format("%02x", b));
            }
            return sb.toString().toUpperCase();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Takes the last path segment of nativeLibraryDir, so a folder ending in "/lib/arm64" gives
     * "arm64", and a path with no '/' gives the whole string because lastIndexOf returns -1. A
     * segment starting with "arm" is replaced by Build.CPU_ABI; any other, such as "x86", is
     * returned as it is.
     */
    public static String getAbiName(Context context) {
        ApplicationInfo app = context.getApplicationInfo();
        int index = app.nativeLibraryDir.lastIndexOf('/');
        String suffixName = app.nativeLibraryDir.substring(index + 1);
        if (suffixName.startsWith("arm")) {
            suffixName = Build.CPU_ABI;
        }
        return suffixName;
    }


    /**
     * Delete files in folder.
     * Delete a folder and files inside.
     *
     * @param file file or folder to delete
     */
    public static void deleteRecursively(File file) {
        // Works depth-first: children are removed before their folder, since File.delete cannot
        // remove a directory that still has entries. A null listFiles result, which it gives on an
        // IO error, is skipped, and the results of delete are not checked.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }


    /**
     * Unzip zip file.
     *
     * @param zipFilePath path of the zip file
     * @param destDirPath destination folder
     * @return the extracted files, or null if a path is blank
     */
    public static List<File> unzip(final String zipFilePath, final String destDirPath) {
        // Passes no prefix, so every safe entry is extracted.
        try {
            return unzip(zipFilePath, destDirPath, null);
        } catch (IOException e) {
            // sneakyThrow throws by itself; the throw keyword here only tells the compiler that
            // the method ends, and callers get the original IOException without a throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Unzip zip file, only entries containing the prefix when one is given.
     *
     * @param zipFilePath path of the zip file
     * @param destDirPath destination folder
     * @return the extracted files, or null if a path is blank
     */
    private static List<File> unzip(final String zipFilePath, final String destDirPath, final String prefix) throws IOException {
        // Blank paths give null rather than an empty list, so null means bad arguments while an
        // empty list means nothing was extracted.
        File zipFile = toFileOrNull(zipFilePath);
        File destDir = toFileOrNull(destDirPath);
        if (zipFile == null || destDir == null) {
            return null;
        }
        List<File> files = new ArrayList<>();
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipFile);
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                // Backslashes become '/' so that the "../" check below and the File built later
                // see a single separator style.
                String zipEntryName = entry.getName().replace("\\", "/");
                // skip entries that could escape the destination folder
                if (zipEntryName.contains("../")) {
                    Log.e("ZipUtils", "entryName: " + zipEntryName + " is dangerous!");
                    continue;
                }
                // With no prefix every entry is extracted. Otherwise an entry is extracted when
                // prefix appears anywhere in its name, not only at the start, so prefix "lib/"
                // also matches "assets/lib/x.so".
                if (isBlank(prefix)) {
                    if (!extractEntry(destDir, files, zip, entry, zipEntryName)) {
                        // false from extractEntry means a folder or file could not be created;
                        // extraction stops and the partial list is returned, and it includes the
                        // entry that failed.
                        return files;
                    }
                } else {
                    if (zipEntryName.contains(prefix)) {
                        if (!extractEntry(destDir, files, zip, entry, zipEntryName)) {
                            return files;
                        }
                    }
                }
            }
        } finally {
            // The ZipFile is closed after success, after an early return and after an exception.
            if (zip != null) {
                zip.close();
            }
        }
        return files;
    }

    /**
     * Resolves the entry under destDir, checks it again with canonical paths, adds it to files,
     * then creates the folder or copies the bytes. Returns false only when
     * FileHelper.createDirIfAbsent or createFileIfAbsent returns false. An entry resolving outside
     * destDir is skipped but still returns true, so unzip goes on. An IOException is rethrown
     * unchanged through sneakyThrow.
     */
    public static boolean extractEntry(File destDir, List<File> files,
                                       ZipFile zip, ZipEntry entry, String zipEntryName) {
        try {
            final File file = new File(destDir, zipEntryName);
            // Canonical paths resolve symlinks and any remaining dot segments, so this catches
            // escapes that the "../" string check in unzip does not see.
            if (!isInsideDir(destDir, file)) {
                Log.e("ZipUtils", "entryName: " + zipEntryName + " is dangerous!");
                return true;
            }
            // The file is added before it is created, so a failed entry still appears in the list
            // that unzip returns.
            files.add(file);
            if (entry.isDirectory()) {
                return FileHelper.createDirIfAbsent(file);
            } else {

                if (!FileHelper.createFileIfAbsent(file)) {
                    return false;
                }

                BufferedInputStream bis = null;
                BufferedOutputStream bos = null;
                try {
                    bis = new BufferedInputStream(zip.getInputStream(entry));
                    bos = new BufferedOutputStream(new FileOutputStream(file));
                    // Bytes are copied in 8 KB blocks until read returns -1; bis was just
                    // assigned, so the loop condition is not what ends the loop.
                    byte[] buffer = new byte[8192];

                    int read;
                    while (bis != null) {
                        read = bis.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        bos.write(buffer, 0, read);
                    }
                } finally {
                    if (bis != null) {
                        bis.close();
                    }
                    if (bos != null) {
                        bos.close();
                    }
                }
            }
            return true;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Compares canonical paths. A separator is appended to the folder path, so "/data/out2/x" does
     * not pass as inside "/data/out". The folder itself counts as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(dirPrefix);
    }

    /**
     * Sets the parent class loader of the target class loader to the given one.
     *
     * @param targetClassLoader class loader whose parent is replaced
     * @param newParent         new parent class loader
     */
    public static void replaceParentClassLoader(ClassLoader targetClassLoader, ClassLoader newParent) {
        ClassLoader objectClassLoader = Object.class.getClassLoader();
        ClassLoader parentClassLoader = objectClassLoader.getParent();

        // Fields are matched by value and not by name: the first declared ClassLoader field whose
        // value on Object's loader is that loader's getParent() instance is taken as the parent
        // field.
        Field[] fields = ClassLoader.class.getDeclaredFields();
        Field parentField = null;
        for (Field field : fields) {

            // Each field's accessible flag is put back right after its value is read; a field
            // whose read throws IllegalAccessException is skipped.
            boolean accessible = true;
            try {
                accessible = field.isAccessible();
                field.setAccessible(true);
                Object value = field.get(objectClassLoader);
                field.setAccessible(accessible);
                if (value == parentClassLoader) {
                    parentField = field;
                    break;
                }
            } catch (IllegalAccessException e) {
            }
        }

        if (parentField == null) {
            throw new RuntimeException("\u5728ClassLoader.class\u4e2d\u6ca1\u627e\u5230\u7c7b\u578b\u4e3aClassLoader\u7684parent\u57df");
        }

        // Access has to be enabled again here, because the loop restored the field's original flag
        // before it broke out.
        parentField.setAccessible(true);
        try {
            // Rewrites the parent of targetClassLoader in place, so every later class lookup that
            // delegates to the parent goes to newParent. If no field matched above, a
            // RuntimeException is thrown before anything is changed.
            parentField.set(targetClassLoader, newParent);
        } catch (IllegalAccessException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Calls AppOpsManager's checkOpNoThrow(int, int, String) by reflection with a fixed op code,
     * this app's uid and its package name. The result's text maps "0" to 0, "1" to -1 and "5" to
     * 1. Any other value, a null result or any exception leaves the default of 2.
     */
    public static int checkShortcutPermissionMiui(Context context) {
        Log.d("ShortcutPermissionCheck", "checkOnMIUI");
        int permissionState = 2;
        try {
            AppOpsManager ops = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
            String packageName = context.getApplicationContext().getPackageName();
            int uid = context.getApplicationInfo().uid;
            Class appOpsClazz = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClazz.getDeclaredMethod("checkOpNoThrow", int.class, int.class, String.class);
            Object result = checkOpNoThrowMethod.invoke(ops, 10017, uid, packageName);
            if (result == null) {
                Log.d("ShortcutPermissionCheck", "MIUI check permission checkOpNoThrowMethod(AppOpsManager) invoke result is null");
            } else {
                String value = result.toString();
                Log.d("ShortcutPermissionCheck", "MIUI check permission checkOpNoThrowMethod(AppOpsManager) invoke result = " + value);
                // The switch works on toString, so an Integer 5 returned by invoke becomes "5" and
                // maps to 1.
                switch (value) {
                    case "0":
                        permissionState = 0;
                        break;
                    case "1":
                        permissionState = -1;
                        break;
                    case "5":
                        permissionState = 1;
                }
            }
        } catch (Exception e) {
            Log.d("ShortcutPermissionCheck", e.getMessage(), e);
        }
        return permissionState;
    }


    /**
     * Calls the static canSendBroadcast(Context, Intent) of a permission class found by name,
     * passing an install-shortcut broadcast intent. true maps to 0 and false to -1. A null result,
     * a missing class or method, or any other exception keeps 2.
     */
    public static int checkShortcutPermissionEmui(Context context) {
        Log.d("ShortcutPermissionCheck", "checkOnEMUI");
        int result = 2;

        try {
            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            Class pmClass = Class.forName("com.huawei.hsm.permission.PermissionManager");
            Method canSendBroadcastFunction = pmClass.getDeclaredMethod("canSendBroadcast", Context.class, Intent.class);
            Object canSendResult = canSendBroadcastFunction.invoke(pmClass, context, intent);
            if (canSendResult != null) {
                // A result that is not a Boolean throws ClassCastException, which the last catch
                // turns into 2.
                boolean canSend = (Boolean)canSendResult;
                Log.d("ShortcutPermissionCheck", "EMUI check permission canSendBroadcast invoke result = " + canSend);
                if (canSend) {
                    result = 0;
                } else {
                    result = -1;
                }
            }
        } catch (ClassNotFoundException e) {
            Log.d("ShortcutPermissionCheck", e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            Log.d("ShortcutPermissionCheck", e.getMessage(), e);
        } catch (IllegalAccessException e) {
            Log.d("ShortcutPermissionCheck", e.getMessage(), e);
        } catch (InvocationTargetException e) {
            Log.d("ShortcutPermissionCheck", e.getMessage(), e);
        } catch (Exception e) {
            Log.d("ShortcutPermissionCheck", e.getMessage(), e);
        }

        return result;
    }


    /**
     * Queries a launcher favorites provider and looks for a row whose title equals this app's
     * label. That row's shortcutPermission maps 1 or 17 to -1, 16 to 0 and 18 to 1. A null
     * resolver or cursor, no matching row, an unmapped value or any exception gives 2, and the
     * cursor is closed in finally on every path.
     */
    public static int checkShortcutPermissionVivo(Context context) {
        Log.d("ShortcutPermissionCheck", "checkOnVIVO");
        Cursor cursor = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                Log.d("ShortcutPermissionCheck", "contentResolver is null");
                return 2;
            }
            cursor = resolver.query(Uri.parse("content://com.bbk.launcher2.settings/favorites"), null, null, null, null);
            if (cursor == null) {
                Log.d("ShortcutPermissionCheck", "cursor is null (Uri : content://com.bbk.launcher2.settings/favorites)");
                return 2;
            }
            while (cursor.moveToNext()) {
                String title;
                // getColumnIndexOrThrow throws IllegalArgumentException when the column is
                // missing, and the outer catch turns that into 2.
                title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                Log.d("ShortcutPermissionCheck", "title by query is " + title);
                if (!TextUtils.isEmpty(title)) {

                    String appLabel;
                    try {
                        // The label is looked up again for each non-empty title. An unknown
                        // package gives "" and a null PackageInfo gives null, and neither equals a
                        // non-empty title, so the row is passed over.
                        PackageManager packageManager = context.getPackageManager();
                        PackageInfo packageInfo = packageManager.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
                        appLabel = packageInfo == null ? null : packageInfo.applicationInfo.loadLabel(packageManager).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        appLabel = "";
                    }
                    // A matching row with an unmapped value, for example 0, does not return; the
                    // scan goes on through later rows.
                    if (title.equals(appLabel)) {
                        int result = cursor.getInt(cursor.getColumnIndexOrThrow("shortcutPermission"));
                        Log.d("ShortcutPermissionCheck", "permission value is " + result);
                        if (result == 1 || result == 17) {
                            return -1;
                        }
                        if (result == 16) {
                            return 0;
                        }
                        if (result == 18) {
                            return 1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d("ShortcutPermissionCheck", e.getMessage(), e);
            return 2;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 2;
    }

    /**
     * Reads the "value" column of each row from a secure settings provider. It looks for the text
     * "<package>, 1", which gives 0, or "<package>, 0", which gives -1, and the first row
     * containing either one decides. Otherwise, and on a null resolver, a null cursor or an
     * exception, the result is 2.
     */
    public static int checkShortcutPermissionOppo(Context context) {
        Log.d("ShortcutPermissionCheck", "checkOnOPPO");
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                Log.d("ShortcutPermissionCheck", "contentResolver is null");
                return 2;
            }
            cursor = resolver.query(Uri.parse("content://settings/secure/launcher_shortcut_permission_settings"), null, null, null, null);
            if (cursor == null) {
                Log.d("ShortcutPermissionCheck", "cursor is null (Uri : content://settings/secure/launcher_shortcut_permission_settings)");
                return 2;
            }
            String packageName = context.getApplicationContext().getPackageName();
            while (cursor.moveToNext()) {
                String value = cursor.getString(cursor.getColumnIndex("value"));
                Log.d("ShortcutPermissionCheck", "permission value is " + value);
                if (!TextUtils.isEmpty(value)) {
                    // ", 1" is tested first, so a row that contains both forms gives 0. The test
                    // uses contains, so the pattern may appear anywhere in the value.
                    if (value.contains(packageName + ", 1")) {
                        return 0;
                    }
                    if (value.contains(packageName + ", 0")) {
                        return -1;
                    }
                }
            }
        } catch (Exception e) {
            Log.d("ShortcutPermissionCheck", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 2;
    }

    /**
     * Reads Constants.getConfig().allInOneBusinessInfo[subVersion] and fills a [pid, mid] pair for
     * the keys newTest, yyx and sqc in that order. Every slot starts as "", so a missing or empty
     * object at either level returns pairs that are all empty, and a missing key or field empties
     * only its own slot. For example, {"newTest":{"pid":"7"}} gives [["7",""],["",""],["",""]].
     */
    public static String[][] getBusinessIds(final String subVersion) {
        JSONObject idsObj = Constants.getConfig().optJSONObject("allInOneBusinessInfo");
        // [[newTestPid,mid],[yyxPid,mid],[sqcPid,mid]]
        String[][] ids = new String[][]{{"",""},{"",""},{"",""}};
        if (idsObj == null || idsObj.length() <= 0) {
            return ids;
        }
        idsObj = idsObj.optJSONObject(subVersion);
        if (idsObj == null || idsObj.length() <= 0) return ids;
        JSONObject obj, nestObj;

        // An empty JSONObject is used when a key is missing, so optString falls back to "" without
        // a null check.
        nestObj = new JSONObject();
        obj = idsObj.optJSONObject("newTest");
        if (obj != null) {
            nestObj = obj;
        }
        ids[0][0] = nestObj.optString("pid", "");
        ids[0][1] = nestObj.optString("mid", "");

        nestObj = new JSONObject();
        obj = idsObj.optJSONObject("yyx");
        if (obj != null) {
            nestObj = obj;
        }
        ids[1][0] = nestObj.optString("pid", "");
        ids[1][1] = nestObj.optString("mid", "");

        nestObj = new JSONObject();
        obj = idsObj.optJSONObject("sqc");
        if (obj != null) {
            nestObj = obj;
        }
        ids[2][0] = nestObj.optString("pid", "");
        ids[2][1] = nestObj.optString("mid", "");

        return ids;
    }

    /**
     * Stores a non-empty name in one of three slots chosen by the enum ordinal: ordinal 0 writes
     * slot 0, ordinal 3 writes slot 1, and any other ordinal writes slot 2. A null or empty name
     * returns early and keeps earlier values. The array is created on the first store, so slots
     * never written stay null.
     */
    public static void updateDomainName(CloudAppEnv env, String domainName) {
        if (TextUtils.isEmpty(domainName)) {
            return;
        }

        com.sq.sdk.cloudgame.Log.d("ProHelper", " updateDomainames env " + env + ", " + domainName);

        if (domainNames == null) {
            domainNames = new String[3];
        }

        // The choice depends on the declaration order of CloudAppEnv, so reordering its constants
        // changes which slot gets written.
        switch (env.ordinal()) {
            case 0:
                domainNames[0] = domainName;
                break;
            case 3:
                domainNames[1] = domainName;
                break;
            default:
                domainNames[2] = domainName;
                break;
        }
    }

    /**
     * Filled by updateDomainName; it stays null until that method is first called with a non-empty
     * name.
     */
    public static String[] domainNames = null;

    /**
     * Rejects an empty path or one that fails isUnsafePath with null, then reads line by line in
     * the platform default charset, joining lines with "\n". Line ends are normalised, so
     * "a\r\nb\n" reads back as "a\nb" with no trailing newline. An IO error is logged and also
     * gives null.
     */
    public static String readTextFile(String filePath) {
        String content;

        if (TextUtils.isEmpty(filePath) || isUnsafePath(filePath)) {
            logError("readFromExternalStorage Invalid file path");
            return null;
        }

        StringBuilder contentBuilder = new StringBuilder();
        try (FileInputStream fis = new FileInputStream(filePath); BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
            boolean isFirstLine = true;
            String line;
            while ((line = reader.readLine()) != null) {
                // The separator goes before every line except the first, so it only appears
                // between lines.
                if (!isFirstLine) {
                    contentBuilder.append("\n");
                } else {
                    isFirstLine = false;
                }
                contentBuilder.append(line);
            }
            content = contentBuilder.toString();
        } catch (IOException e) {
            logError("readFromExternalStorage Failed to read from external storage " + e.getMessage());
            return null;
        }

        return content;
    }

    /**
     * Closes each non-null argument in order and swallows IOException, so one failed close does
     * not stop the rest; other exception types still propagate.
     */
    public static void closeQuietly(final Closeable... closeables) {
        for (final Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (final IOException ioe) {
                    // ignore
                }
            }
        }
    }

    /**
     * Runs the external chmod 444 on the absolute path and waits for it to finish. Exit code 0 is
     * logged as success and any other code as an error. IO and interrupt failures are only
     * printed, so the caller gets no result either way.
     */
    public static void setReadOnly(String path) {
        File file = new File(path);
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"chmod", "444", file.getAbsolutePath()});
            process.waitFor();
            if (process.exitValue() == 0) {
                logInfo("The file has been set to read-only.");
            } else {
                logError("Error setting file to read-only.");
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the context held by PatchContextHolder, so that holder must already have a context. The
     * key is used as the name of a preferences file private to the app.
     */
    public static SharedPreferences getSharedPrefs(String key) {
        Context context = PatchContextHolder.getInstance().context;
        return context.getSharedPreferences(key, Context.MODE_PRIVATE);

    }

    /**
     * Reads configName + "_isHotFixError", so config "pay" reads "pay_isHotFixError". When the
     * store has no preferences, or on any exception, it reports false.
     */
    public static boolean isHotFixError(String configName) {
        SharedPreferences sp = HotFixErrorStore.getInstance().preferences;
        if (sp != null) {
            try {
                return sp.getBoolean(configName + "_isHotFixError", false);
            } catch (Exception e) {
                logError("getSpIsHotFixError Exception " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Returns the fix version recorded as failed for the config.
     */
    public static String getHotFixErrorVersion(String configName) {
        // Defaults to "" when nothing is recorded, when the store has no preferences, or on an
        // exception.
        SharedPreferences sp = HotFixErrorStore.getInstance().preferences;
        if (sp != null) {
            try {
                return sp.getString(configName + "_hotFixErrorVersion", "");
            } catch (Exception e) {
                logError("getSpHotFixErrorVersion Exception " + e.getMessage());
            }
        }
        return "";
    }

    /**
     * Returns the fix version code recorded as failed for the config.
     */
    public static int getHotFixErrorVersionCode(String configName) {
        // Defaults to 0 in the same cases as the version string lookup.
        SharedPreferences sp = HotFixErrorStore.getInstance().preferences;
        if (sp != null) {
            try {
                return sp.getInt(configName + "_hotFixErrorVersionCode", 0);
            } catch (Exception e) {
                logError("getSpHotFixErrorVersionCode Exception " + e.getMessage());
            }
        }
        return 0;
    }

    /**
     * Removes the recorded hot fix error of the config.
     */
    public static boolean clearHotFixError(String configName) {
        // Removes the four per-config keys in a single commit and returns commit's synchronous
        // result. It returns false when the store has no preferences.
        SharedPreferences sp = HotFixErrorStore.getInstance().preferences;
        if (sp != null) {
            return sp.edit()
                    .remove(configName + "_isHotFixError")
                    .remove(configName + "_hotFixErrorVersion")
                    .remove(configName + "_hotFixErrorVersionCode")
                    .remove(configName + "_hotFixFailBaseApkPath")
                    .commit();
        }
        return false;
    }

    /**
     * Returns the paths of all tombstone files, or null if there are none.
     */
    public static String[] getCrashReportFiles() {
        // Turns each tombstone file into its absolute path. An empty tombstone array gives an
        // empty array; null comes only from a null array or an exception.
        HotFixErrorStore.getInstance();
        try {
            File[] tombstones = TombstoneManager.getAllTombstones();
            if (tombstones != null) {
                String[] files = new String[tombstones.length];
                for (int i = 0; i < tombstones.length; i++) {
                    files[i] = tombstones[i].getAbsolutePath();
                }
                return files;
            }
        } catch (Exception e) {
            logError("getCrashReportFiles Exception " + e.getMessage());
        }
        return null;
    }

    /**
     * Loads config, jar, so and skin of each hot fix and reports the result to its listener.
     */
    public static boolean loadHotFix(Application application, HotFixInfo... hotFixInfos) {
        // Returns false only for a null application or an empty or null list. Otherwise it returns
        // true once the loop finishes, whatever each entry's outcome, which only the listener
        // learns.
        HotFixManager hotFixManager = HotFixManager.getInstance();
        if (application == null) {
            HotFixUtils.logError("application is null");
            return false;
        } else {
            HotFixUtils.logInfo("onCreate HotFixInfo " + Arrays.toString(hotFixInfos));
        }

        if (hotFixInfos == null || hotFixInfos.length == 0) {
            HotFixUtils.logError("hotFixInfos is null");
            return false;
        }

        // Entries are handled one by one; failure paths use continue so one bad config does not
        // stop the others. The getter calls above the try are not covered by the catch of
        // Throwable below.
        for (HotFixInfo hotFixInfo : hotFixInfos) {
            String configName = hotFixInfo.getConfigName();
            LoadPatchConfig loadPatchConfig = hotFixInfo.getLoadPatchConfig();
            IHotFixListener iHotFixListener = hotFixInfo.getListener();

            // All five codes start at NO_UPDATE and are filled in step by step, so the summary
            // text shows how far loading got; for example, a version mismatch reports
            // jarCode=NO_UPDATE.
            SdkHotFixEventCode basicsConfigCode = SdkHotFixEventCode.NO_UPDATE;
            SdkHotFixEventCode fixConfigCode = SdkHotFixEventCode.NO_UPDATE;
            SdkHotFixEventCode jarCode = SdkHotFixEventCode.NO_UPDATE;
            SdkHotFixEventCode soCode = SdkHotFixEventCode.NO_UPDATE;
            SdkHotFixEventCode skinCode = SdkHotFixEventCode.NO_UPDATE;
            try {
                HotFixUtils.logInfo("onCreate loadPatch " + configName);
                if (TextUtils.isEmpty(configName)) {
                    hotFixManager.notifyEvent(iHotFixListener, SdkHotFixEventCode.HOT_FIX_FAIL, "configName is null");
                    continue;
                }

                // The manager is initialised on the first entry that has a config name, and reused
                // for later ones.
                if (!hotFixManager.initialized) {
                    hotFixManager.init(application);
                }

                //from asset get fixInfo
                FixInfo basicsFixInfo = hotFixManager.configManager.loadFixInfoFromAssets(application.getResources(), hotFixManager.getBasicsConfigPath(configName));
                // Without the bundled config there is nothing to fall back to, so the entry fails
                // before prepare is called.
                if (basicsFixInfo == null) {
                    basicsConfigCode = SdkHotFixEventCode.HOT_FIX_BASICS_CONFIG_FAIL;
                    HotFixUtils.logError(configName + " load basics config error");
                    hotFixManager.notifyEvent(iHotFixListener, SdkHotFixEventCode.HOT_FIX_BASICS_CONFIG_FAIL, "load basics config error");
                    hotFixManager.notifyEvent(iHotFixListener, SdkHotFixEventCode.HOT_FIX_FAIL, "fail\uff1abasicsConfigCode=" + basicsConfigCode + ",fixConfigCode=" + fixConfigCode + ",jarCode=" + jarCode + ",soCode=" + soCode + ",skinCode=" + skinCode);
                    continue;
                } else {
                    basicsConfigCode = SdkHotFixEventCode.HOT_FIX_BASICS_CONFIG_SUCCESS;
                }

                hotFixManager.prepare(application, configName);
                //read latest fixInfo from Json file
                String fixConfigPath = application.getFilesDir() + "/" + configName + "/" + configName + ".json";
                // check if json file is existed
                if (!isFileExist(fixConfigPath)) {
                    HotFixUtils.logError(configName + " config file is not found, path: " + fixConfigPath);

                    // A missing downloaded config counts as no update: the bundled config is made
                    // active, cleanFixUpdate runs, and the final event is NO_UPDATE rather than
                    // HOT_FIX_FAIL.
                    hotFixManager.configManager.putFixInfo(configName, basicsFixInfo);
                    hotFixManager.cleanFixUpdate(configName);
                    fixConfigCode = SdkHotFixEventCode.HOT_FIX_CONFIG_NOT_FOUND;
                    hotFixManager.notifyEvent(iHotFixListener, fixConfigCode, "config file is not found");
                    hotFixManager.notifyEvent(iHotFixListener, SdkHotFixEventCode.NO_UPDATE, "noUpdate" + "\uff1abasicsConfigCode=" + basicsConfigCode + ",fixConfigCode=" + fixConfigCode + ",jarCode=" + jarCode + ",soCode=" + soCode + ",skinCode=" + skinCode);
                    continue;
                }

                FixInfo fixInfo = hotFixManager.configManager.loadFixInfoFromPath(fixConfigPath);
                if (fixInfo == null) {
                    hotFixManager.configManager.putFixInfo(configName, basicsFixInfo);
                    hotFixManager.cleanFixUpdate(configName);
                    fixConfigCode = SdkHotFixEventCode.HOT_FIX_CONFIG_LOAD_FAIL;
                    hotFixManager.notifyEvent(iHotFixListener, fixConfigCode, "load config error");
                    hotFixManager.notifyEvent(iHotFixListener, SdkHotFixEventCode.HOT_FIX_FAIL, "fail\uff1abasicsConfigCode=" + basicsConfigCode + ",fixConfigCode=" + fixConfigCode + ",jarCode=" + jarCode + ",soCode=" + soCode + ",skinCode=" + skinCode);
                    continue;
                }

                // The downloaded config must carry the same SDK version code as the bundled one.
                // For example, bundled 12 against downloaded 11 puts the bundled config back and
                // fails the entry.
                if (basicsFixInfo.getSdkVersionCode() != fixInfo.getSdkVersionCode()) {
                    HotFixUtils.logError(configName + " Fix version mismatching, clean fix update");
                    hotFixManager.configManager.putFixInfo(configName, basicsFixInfo);
                    hotFixManager.cleanFixUpdate(configName);
                    fixConfigCode = SdkHotFixEventCode.HOT_FIX_CONFIG_VERSION_MISMATCH;
                    hotFixManager.notifyEvent(iHotFixListener, fixConfigCode, "fail\uff1aFix version mismatching, clean fix update!");
                    hotFixManager.notifyEvent(iHotFixListener, SdkHotFixEventCode.HOT_FIX_FAIL, "fail\uff1abasicsConfigCode=" + basicsConfigCode + ",fixConfigCode=" + fixConfigCode + ",jarCode=" + jarCode + ",soCode=" + soCode + ",skinCode=" + skinCode);
                    continue;
                }
                fixConfigCode = SdkHotFixEventCode.HOT_FIX_CONFIG_SUCCESS;
                // From here on the downloaded config is the active one for this name; later
                // failures may put the bundled one back.
                hotFixManager.configManager.putFixInfo(configName, fixInfo);
                hotFixManager.notifyEvent(iHotFixListener, fixConfigCode, fixInfo.toString());

                boolean isLoadSkinAfterFail = loadPatchConfig.isLoadSkinAfterFail();
                String sdkFixJar = fixInfo.getSdkFixJar();
                String hotFixSignClassPath = fixInfo.getHotFixSignClassPath();
                String hotFixSign = fixInfo.getHotFixSign();
                LoadJarType loadJarType = loadPatchConfig.getLoadJarType();

                // load jar
                JarLoader jarLoader = new JarLoader(application, configName, sdkFixJar, hotFixSignClassPath, hotFixSign, loadJarType);
                jarCode = jarLoader.load(iHotFixListener);

                // With isLoadSkinAfterFail set, a failed jar is only cleaned up and loading goes
                // on to native libs and skin, but the summary at the end is still HOT_FIX_FAIL.
                // Without that flag, the bundled config returns and the failure is saved to
                // HotFixErrorStore.
                if (jarCode == SdkHotFixEventCode.HOT_FIX_JAR_FAIL) {
                    if (isLoadSkinAfterFail) {
                        jarLoader.cleanUp();
                    } else {
                        hotFixManager.configManager.putFixInfo(configName, basicsFixInfo);
                        hotFixManager.cleanFixUpdate(configName);
                        HotFixErrorStore.getInstance().saveHotFixError(configName, true, fixInfo.getSdkFixVersion(), fixInfo.getSdkFixVersionCode());
                        hotFixManager.notifyEvent(iHotFixListener, SdkHotFixEventCode.HOT_FIX_FAIL, "fail\uff1a" + "basicsConfigCode=" + basicsConfigCode + ",fixConfigCode=" + fixConfigCode + ",jarCode=" + jarCode + ",soCode=" + soCode + ",skinCode=" + skinCode);
                        continue;
                    }
                }
                if (jarCode == SdkHotFixEventCode.HOT_FIX_JAR_SUCCESS) {
                    //jar loaded successfully and back up info is saved
                    hotFixManager.configManager.putFixInfo(configName, fixInfo);
                }

                // load so
                String[] sdkFixJniLibs = fixInfo.getSdkFixJniLibs();
                NativeLibLoader nativeLibLoader = new NativeLibLoader(application, configName, sdkFixJniLibs);

                // When the fix ships no jar and a listener exists, onLoadReadySo is asked before
                // any native lib is loaded, and a false answer counts as a native lib failure. If
                // a jar is present or there is no listener, native libs load straight away.
                boolean jarNotFound = jarCode == SdkHotFixEventCode.HOT_FIX_JAR_NOT_FOUND ? true : false;
                if (jarNotFound && iHotFixListener != null) {
                    if (iHotFixListener.onLoadReadySo()) {
                        soCode = nativeLibLoader.loadSo(jarNotFound, iHotFixListener);
                        if (soCode == SdkHotFixEventCode.HOT_FIX_SET_SO_FAIL
                                || soCode == SdkHotFixEventCode.HOT_FIX_LOAD_SO_FAIL) {
                            //so loaded failed, and jar is already loaded.
                            if (jarCode == SdkHotFixEventCode.HOT_FIX_JAR_SUCCESS) {
                                boolean isBackOutSuccess = jarLoader.backOut();
                                if (!isBackOutSuccess) {
                                    hotFixManager.notifyEvent(iHotFixListener, SdkHotFixEventCode.HOT_FIX_JAR_BACK_OUT_FAIL, "back out jar in classloader fail");
                                } else {
                                    hotFixManager.notifyEvent(iHotFixListener, SdkHotFixEventCode.HOT_FIX_JAR_BACK_OUT_SUCCESS, "back out jar in classloader success");
                                }
                            }

                            if (isLoadSkinAfterFail) {
                                nativeLibLoader.clearSo();
                            } else {
                                hotFixManager.configManager.putFixInfo(configName, basicsFixInfo);
                                hotFixManager.cleanFixUpdate(configName);
                                HotFixErrorStore.getInstance().saveHotFixError(configName, true, fixInfo.getSdkFixVersion(), fixInfo.getSdkFixVersionCode());
                                hotFixManager.notifyEvent(iHotFixListener, SdkHotFixEventCode.HOT_FIX_FAIL, "fail\uff1a" + "basicsConfigCode=" + basicsConfigCode + ",fixConfigCode=" + fixConfigCode + ",jarCode=" + jarCode + ",soCode=" + soCode + ",skinCode=" + skinCode);
                                continue;
                            }
                        }
                    } else {
                        soCode = SdkHotFixEventCode.HOT_FIX_LOAD_READY_SO_FAIL;
                        hotFixManager.notifyEvent(iHotFixListener, SdkHotFixEventCode.HOT_FIX_LOAD_READY_SO_FAIL, "onLoadReadySo fail");

                        if (isLoadSkinAfterFail) {
                            nativeLibLoader.clearSo();
                        } else {
                            hotFixManager.configManager.putFixInfo(configName, basicsFixInfo);
                            hotFixManager.cleanFixUpdate(configName);
                            HotFixErrorStore.getInstance().saveHotFixError(configName, true, fixInfo.getSdkFixVersion(), fixInfo.getSdkFixVersionCode());
                            hotFixManager.notifyEvent(iHotFixListener, SdkHotFixEventCode.HOT_FIX_FAIL, "fail\uff1a" + "basicsConfigCode=" + basicsConfigCode + ",fixConfigCode=" + fixConfigCode + ",jarCode=" + jarCode + ",soCode=" + soCode + ",skinCode=" + skinCode);
                            continue;
                        }
                    }
                } else {
                    // jarNotFound passed here is true only when there is no listener.
                    soCode = nativeLibLoader.loadSo(jarNotFound, iHotFixListener);
                    if (soCode == SdkHotFixEventCode.HOT_FIX_SET_SO_FAIL
                            || soCode == SdkHotFixEventCode.HOT_FIX_LOAD_SO_FAIL) {
                        //so loaded failed, and jar is already loaded.
                        if (jarCode == SdkHotFixEventCode.HOT_FIX_JAR_SUCCESS) {
                            // backOut is tried to undo the loaded jar; its result is only reported
                            // as an event and does not change what happens next.
                            boolean isBackOutSuccess = jarLoader.backOut();
                            if (!isBackOutSuccess) {
                                hotFixManager.notifyEvent(iHotFixListener, SdkHotFixEventCode.HOT_FIX_JAR_BACK_OUT_FAIL, "back out jar in classloader fail");
                            } else {
                                hotFixManager.notifyEvent(iHotFixListener, SdkHotFixEventCode.HOT_FIX_JAR_BACK_OUT_SUCCESS, "back out jar in classloader success");
                            }
                        }

                        if (isLoadSkinAfterFail) {
                            nativeLibLoader.clearSo();
                        } else {
                            hotFixManager.configManager.putFixInfo(configName, basicsFixInfo);
                            hotFixManager.cleanFixUpdate(configName);
                            HotFixErrorStore.getInstance().saveHotFixError(configName, true, fixInfo.getSdkFixVersion(), fixInfo.getSdkFixVersionCode());
                            hotFixManager.notifyEvent(iHotFixListener, SdkHotFixEventCode.HOT_FIX_FAIL, "fail\uff1a" + "basicsConfigCode=" + basicsConfigCode + ",fixConfigCode=" + fixConfigCode + ",jarCode=" + jarCode + ",soCode=" + soCode + ",skinCode=" + skinCode);
                            continue;
                        }
                    }
                }

                // load skin
                SkinLoader skinLoader = new SkinLoader(application, configName, TextUtils.isEmpty(fixInfo.getSdkFixSkin()) ? HotFixConstants.SKIN_NAME : fixInfo.getSdkFixSkin());
                skinCode = skinLoader.loadSkin(new SkinLoadCallback(hotFixManager, iHotFixListener, fixInfo));

                // Success needs each of jar, native libs and skin to be either loaded or not
                // shipped. For example, HOT_FIX_JAR_NOT_FOUND, HOT_FIX_LOAD_SO_SUCCESS and
                // HOT_FIX_SKIN_NOT_FOUND give HOT_FIX_SUCCESS, while any failure code,
                // HOT_FIX_LOAD_READY_SO_FAIL, or a code still at NO_UPDATE gives HOT_FIX_FAIL.
                if ((jarCode == SdkHotFixEventCode.HOT_FIX_JAR_NOT_FOUND || jarCode == SdkHotFixEventCode.HOT_FIX_JAR_SUCCESS) &&
                        (soCode == SdkHotFixEventCode.HOT_FIX_SO_NOT_FOUND || soCode == SdkHotFixEventCode.HOT_FIX_SET_SO_SUCCESS || soCode == SdkHotFixEventCode.HOT_FIX_LOAD_SO_SUCCESS) &&
                        (skinCode == SdkHotFixEventCode.HOT_FIX_SKIN_NOT_FOUND || skinCode == SdkHotFixEventCode.HOT_FIX_SKIN_SUCCESS)) {
                    hotFixManager.notifyEvent(iHotFixListener, SdkHotFixEventCode.HOT_FIX_SUCCESS, "all hot fix success\uff1a" + "basicsConfigCode=" + basicsConfigCode + ",fixConfigCode=" + fixConfigCode + ",jarCode=" + jarCode + ",soCode=" + soCode + ",skinCode=" + skinCode);
                } else {
                    hotFixManager.notifyEvent(iHotFixListener, SdkHotFixEventCode.HOT_FIX_FAIL, "fail\uff1abasicsConfigCode=" + basicsConfigCode + ",fixConfigCode=" + fixConfigCode + ",jarCode=" + jarCode + ",soCode=" + soCode + ",skinCode=" + skinCode);
                }
            } catch (Throwable ex) {
                // A throwable from any step skips the rest of this entry without putting the
                // bundled config back or saving an error. The event carries the codes reached so
                // far and the throwable's message.
                HotFixUtils.logError("loadPatch error , " + ex.getMessage());
                hotFixManager.notifyEvent(iHotFixListener, SdkHotFixEventCode.HOT_FIX_FAIL, "fail\uff1abasicsConfigCode=" + basicsConfigCode + ",fixConfigCode=" + fixConfigCode + ",jarCode=" + jarCode + ",soCode=" + soCode + ",skinCode=" + skinCode + ",throwableMessage=" + ex.getMessage());
            }
        }
        return true;
    }

    /**
     * Rethrows the throwable without wrapping it, also when it is a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased at run time, so a checked exception passes through unchanged.
        // The RuntimeException return type lets callers write throw sneakyThrow(e), though the
        // method never returns normally.
        throw (T) throwable;
    }
}
