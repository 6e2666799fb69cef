/*
 * Holds process-wide state and helpers for the safe app, and is created before any activity.
 * onCreate stores the singleton and the application context that the static helpers read. It also
 * registers lifecycle callbacks that count started activities. When the app comes back from the
 * background while the safe is unlocked, those callbacks open the pattern or text-password unlock
 * screen and delete the recorded temp files. Settings persist in the private SharedPreferences
 * file named by LOCAL_DATA_NAME, while login state, the current pass, expiry, archive lists, the
 * sync worker and the WeChat handle live only in memory.
 */
package com.milenor.www.mysafe.commonUtils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Base64;
import android.widget.ImageView;

import androidx.multidex.MultiDex;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.milenor.www.mysafe.MainActivity;
import com.milenor.www.mysafe.OpenSafeActivity;
import com.milenor.www.mysafe.OpenSafeTextPassActivity;
import com.milenor.www.mysafe.sync.SyncObjectTransfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Must be registered as the application class, because instance and context are set only in its
 * onCreate, and every static helper that touches them depends on that.
 */
public class MyApplication extends Application {


    /**
     * Count of activities that have started but not yet stopped; onActivityStarted raises it and
     * onActivityStopped lowers it, so a value of 1 right after a start means no other activity of
     * this app was visible.
     */
    private int mFinalCount;
    /**
     * Application context assigned in onCreate and null before it, so dp2px, getCachePath,
     * getDatabasePath, isAppIsInBackground and the preference helpers must not run earlier.
     */
    private static Context context;
    //数据保存空间
    public static final String LOCAL_DATA_NAME = "data";

    public static final String CONST_LOGIN_TOKEN = "token";
    public static final String CONST_LOCKVIEW_FEEDBACK = "feedBack";
    public static final String CONST_LOCKVIEW_SHOWLINE = "lockShowLine";
    public static final String CONST_USER_PRIVATE_PERMISSION = "privatePermission";
    /**
     * Prefix for per-language version keys: with languageID 2, setAppLastVersion writes
     * "appVersion_2" and setAppLastVersionName writes "appVersion__s2" (prefix, then "_s", then
     * the id).
     */
    public static final String CONST_VERSION = "appVersion_";

    /**
     * Extension, without the dot, that checkItemType maps to ITEM_TYPE_PASS; it shares its value
     * with CONST_OPEN_MODE_PASS but serves a different purpose.
     */
    public static final String CONST_PASS_EXT = "pass";
    /**
     * Preference key for the unlock mode; the lifecycle callback opens the pattern screen only
     * when the trimmed stored value equals "Pattern", and any other value opens the text-password
     * screen.
     */
    public static final String CONST_OPEN_MODE = "OpenMode";
    public static final String CONST_OPEN_MODE_PATTERN = "Pattern";
    public static final String CONST_OPEN_MODE_PASS = "pass";

    public static final String PC_TOKEN = "MSAFE";

    //图片来源于文件1000
    public static int REQUESTCODE_FROM_ACTIVITY_FILE = 1000;
    //图片来源于相册1001
    public static int REQUESTCODE_FROM_ACTIVITY_IMAGE = 1001;
    //图片来源于照相1005
    public static int REQUESTCODE_FROM_ACTIVITY_CAMERA = 1005;
    //需要刷新
    public static int REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH = 1003;

    public static String TEMP_PHOTO_FILE_NAME = "tempPhoto.jpg";
    /**
     * Used both to parse in strToDateTime and to format in getCurrentDateTime, so a string
     * produced by one can be read back by the other.
     */
    public static String DateFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * Timestamp shape without colons or spaces, so it can be used in file names; it has one-second
     * resolution.
     */
    public static String DateFormatSimple = "yyyy-MM-dd_HHmmss";

    //通信端口号
    public static final int SOCKET_PORT = 10086;
    public static final int SOCKET_PORT_FILE = 10087;

    /** item 类型 pass */
    public static final int ITEM_TYPE_PASS = 1;
    /** item 类型  文本 */
    public static final int ITEM_TYPE_TEXT = 2;
    /** item 类型  图片 */
    public static final int ITEM_TYPE_IMAGE = 3;
    /** item 类型  文档 */
    public static final int ITEM_TYPE_DOC = 4;
    /** item 类型  xls */
    public static final int ITEM_TYPE_XLS = 5;
    /** item 类型  文件 */
    public static final int ITEM_TYPE_FILE = 6;
    /** 手机操作标志：直接显示 */
    public static final String KEY_PHONE_PROCESS_TYPE = "phoneProcessType";
    /** 手机操作标志：text */
    public static final String KEY_DATABASE_TYPE = "dataType";
    /** 手机操作标志：title */
    public static final String KEY_DATABASE_TITLE = "dataTitle";
    /** 手机操作标志：文件 */
    public static final String KEY_DATABASE_FILE = "fileName";
    /** 刷新标志 */
    public static final String KEY_NEED_REFRESH = "needRefresh";

    public static final String KEY_PASSWD_TYPE = "passwdType";
    public static final String KEY_PASSWD_PASS = "passwd";
    public static final String KEY_PASSWD_ANSWER = "passwdAnswer";
    public static final String KEY_PASSWD_QUESTION = "passwdQuestion";
    public static final String KEY_OPEN_PASSWORD = "openKey";
    public static final String KEY_IS_FIRST_OPEN = "firstOpen";
    public static final String KEY_PC_TOKEN = "pcToken";
    public static final String KEY_PC_IP = "pcIP";

    public static final String KEY_ARCHIVES_FILE = "archivesFileName";
    public static final String KEY_ARCHIVES_FILEID = "archivesFileID";

    /**
     * 文档类型：密码
     */
    public static final String ARCHIVE_TYPE_PASS = "password";
    /**
     * 文档类型：图片
     */
    public static final String ARCHIVE_TYPE_PHOTO = "photo";
    /**
     * 文档类型：文档
     */
    public static final String ARCHIVE_TYPE_DOCUMENT = "document";
    /**
     * 文档类型：声音
     */
    public static final String ARCHIVE_TYPE_SOUND = "sound";
    /**
     * 文档类型：其他
     */
    public static final String ARCHIVE_TYPE_OTHER = "other";

    /**
     * Password of the current session, kept only in memory through setCurrentPass and
     * getCurrentPass and never written to preferences.
     */
    private String currentPass = "";
    private String pcIP;
    /**
     * Paths recorded by addOneTempFile, which clearTempFiles deletes and then forgets; it is a
     * plain ArrayList, so concurrent additions need outside locking.
     */
    private List<String> tempFileList = new ArrayList<>();

    private Boolean haveLogin=false;
    private Boolean havePhone=false;

    /**
     * Membership expiry in epoch milliseconds; the default 0 keeps checkIsVIP false until
     * setExpireDate is called.
     */
    private long expireDate = 0L;


    /**
     * Set in onCreate; clearTempFiles, addOneTempFile and checkIsVIP go through it and need
     * onCreate to have run first.
     */
    private static MyApplication instance;
    //图案锁点位与字符的对应表
    private static String normalPattern = "oG9Nv7k2Q";
    /**
     * Background sync worker started by createNewSyncObject; it is null when none has been created
     * or after it has been dropped.
     */
    private SyncObjectTransfer syncObject = null;

    /**
     * Each single call on these synchronized wrappers takes the list's lock, but iterating over
     * them needs a synchronized block on the list; setArchivesList clears and refills in separate
     * calls, so another thread may see a partly filled list.
     */
    private List<ArchivesStruct> archivesList= Collections.synchronizedList(new ArrayList<ArchivesStruct>());
    private List<ArchivesStruct> recycleArchivesList= Collections.synchronizedList(new ArrayList<ArchivesStruct>());

    /**
     * True while the safe is unlocked; the lifecycle callback locks only when this is true, and
     * sets it back to false once it has launched the unlock screen.
     */
    private boolean safeArchiveOpened = false;
    /**
     * When true, the next return from the background skips the lock once, and the callback resets
     * it to false at that point.
     */
    private boolean noLockOnce = false;

    /**
     * 常量-标志位
     */
    public static final int TYPE_PHONE = 1; //手机
    public static final int TYPE_WEIXIN = 2; //微信
    /**
     * WeChat app id; registerWeixinApp does nothing while it is empty.
     */
    private String WeiXID = "";
    //IWXAPI 是第三方app和微信通信的openApi接口
    private IWXAPI wxApi = null;
    private String wxRespCode = "";
    private String access_token = "";
    private String openid = "";
    private int loginType = TYPE_WEIXIN;

    //*****************************************************************************

    //根据手机的分辩率从 dp 的单位 转成为 px
    public static int dp2px(int dp) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: dp 10 at
        // density 1.5 gives 15.5, which truncates to 15, and dp 3 at density 2.75 gives 8.25 + 0.5
        // = 8.75, which becomes 8.
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    //保存打开模式
    public static void saveOpenMode(String mode) {
        Context context = getContext();
        // commit() writes synchronously, and its success result is ignored.
        SharedPreferences sp = context.getSharedPreferences(LOCAL_DATA_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CONST_OPEN_MODE, mode);
        editor.commit();
    }

    //读取打开模式
    public static String getOpenMode() {
        Context context = getContext();
        SharedPreferences sp = context.getSharedPreferences(LOCAL_DATA_NAME, Context.MODE_PRIVATE);
        String openMode = sp.getString(CONST_OPEN_MODE, "");
        // When nothing is stored, or an empty string is stored, the Pattern default is written
        // back, so the preference exists after the first call and the return value is never empty.
        if( openMode.isEmpty() ) {
            openMode = CONST_OPEN_MODE_PATTERN;
            saveOpenMode(openMode);
        }
        return openMode;
    }

    //设置是否显示feedback
    public static void setLockViewFeedback(boolean isShow) {
        SharedPreferences sp = getContext().getSharedPreferences(LOCAL_DATA_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(CONST_LOCKVIEW_FEEDBACK, isShow);
        editor.commit();
    }

    //设置是否显示线条
    public static void setLockViewShowLine(boolean isShow) {
        SharedPreferences sp = getContext().getSharedPreferences(LOCAL_DATA_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(CONST_LOCKVIEW_SHOWLINE, isShow);
        editor.commit();
    }

    //是否显示feedback
    public static boolean getLockViewFeedback() {
        SharedPreferences sp = getContext().getSharedPreferences(LOCAL_DATA_NAME, Context.MODE_PRIVATE);
        // Defaults to true when never set, so feedback shows until it is turned off.
        return sp.getBoolean(CONST_LOCKVIEW_FEEDBACK, true);
    }

    //是否显示线条
    public static boolean getLockViewShowLine() {
        SharedPreferences sp = getContext().getSharedPreferences(LOCAL_DATA_NAME, Context.MODE_PRIVATE);
        // Also defaults to true, so lines show until they are turned off.
        return sp.getBoolean(CONST_LOCKVIEW_SHOWLINE, true);
    }

    //读取用户 token
    public static String getLoginToken() {
        SharedPreferences sp = getContext().getSharedPreferences(LOCAL_DATA_NAME, Context.MODE_PRIVATE);
        // An empty string means no token has been stored.
        return sp.getString(CONST_LOGIN_TOKEN, "");
    }

    //设置用户 token
    public static void setLoginToken(String token) {
        SharedPreferences sp = getContext().getSharedPreferences(LOCAL_DATA_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CONST_LOGIN_TOKEN, token);
        editor.commit();
    }

    //设置用户私密空间权限
    public static void setUserPrivatePermission(boolean isAccess) {
        SharedPreferences sp = getContext().getSharedPreferences(LOCAL_DATA_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(CONST_USER_PRIVATE_PERMISSION, isAccess);
        editor.commit();
    }

    //读取用户私密空间权限
    public static boolean getUserPrivatePermission() {
        SharedPreferences sp = getContext().getSharedPreferences(LOCAL_DATA_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so private-space access stays off until
        // setUserPrivatePermission(true) is called.
        return sp.getBoolean(CONST_USER_PRIVATE_PERMISSION, false);
    }


    //记录当前版本
    public static void setAppLastVersion(int versionID, int languageID) {
        SharedPreferences sp = getContext().getSharedPreferences(LOCAL_DATA_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Keyed per language id, so each language tracks its own last version; getAppLastVersion
        // returns 0 for a language that was never recorded.
        editor.putInt(CONST_VERSION + languageID, versionID);
        editor.commit();
    }

    //读取当前版本
    public static int getAppLastVersion(int languageID) {
        SharedPreferences sp = getContext().getSharedPreferences(LOCAL_DATA_NAME, Context.MODE_PRIVATE);
        return sp.getInt(CONST_VERSION + languageID, 0);
    }

    //记录版本名称
    public static void setAppLastVersionName(String name, int languageID) {
        SharedPreferences sp = getContext().getSharedPreferences(LOCAL_DATA_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CONST_VERSION + "_s" + languageID, name);
        editor.commit();
    }

    //读取版本名称
    public static String getAppLastVersionName(int languageID) {
        SharedPreferences sp = getContext().getSharedPreferences(LOCAL_DATA_NAME, Context.MODE_PRIVATE);
        return sp.getString(CONST_VERSION + "_s" + languageID, "");
    }

    //读取 apk 的版本
    public static int getAppNowVersion() {
        int appVersion = 0;
        try {
            Context context = getContext().getApplicationContext();
            PackageInfo packageInfo = null;
            // Looks up this app's own package; if the lookup throws NameNotFoundException, the
            // exception is printed and 0 is returned.
            packageInfo = context.getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            appVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    //读取 apk 的版本名称
    public static String getNowVersionName() {
        String versionCode = "";
        try {
            Context context = getContext().getApplicationContext();
            PackageInfo packageInfo = null;
            // Same lookup as getAppNowVersion, but it reads versionName and returns "" on failure.
            packageInfo = context.getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            versionCode = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getArchivesID() {
        // A random UUID string has 36 characters, 4 of them hyphens, so removing the hyphens
        // leaves a 32-character hex id.
        return UUID.randomUUID().toString().replace("-", "");
    }

    //图案锁点位序列转换为字符串
    public static String extractStringFromPattern(String pattern) {
        String result = "";
        // Each character is read as a number d and replaced by the character at position d of
        // normalPattern; for example "210" gives the table's third, second and first characters in
        // that order. Values 9 and up, including letters (which score 10 and above), fail the
        // index < 9 check and are dropped.
        for (int i = 0; i < pattern.length(); i++) {
            int index = Character.getNumericValue(pattern.charAt(i));
            if (index < 9) {
                result = result + normalPattern.substring(index, index + 1);
            }
        }
        return result;
    }

    //字符串转换回图案锁点位序列
    public static String extractStringToPattern(String str) {
        String result = "";
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            // Inverse lookup: each character is replaced by its position in normalPattern, and
            // characters missing from the table are skipped. Since the table's nine characters are
            // distinct, the first match is the only one, and passing a string of digits 0 to 8
            // through both methods gives it back unchanged.
            for (int j = 0; j < normalPattern.length(); j++) {
                if (ch == normalPattern.charAt(j)) {
                    result = result + j;
                    break;
                }
            }
        }
        return result;
    }


    public void createNewSyncObject(String debug) {
        // The worker starts running at once on its own thread; assigning a new object does not
        // stop a worker started earlier, so call closeSyncObject first if the old one should exit.
        syncObject = new SyncObjectTransfer(debug);
        new Thread(syncObject).start();
    }

    public void clearSyncObject() {
        // Drops the reference without calling setExit, so a worker that is still running is not
        // told to stop.
        syncObject = null;
    }

    public void closeSyncObject() {
        // Signals the worker to stop through setExit(true) before dropping the reference; it does
        // nothing extra when none exists.
        if( syncObject != null ) syncObject.setExit(true);
        syncObject = null;
    }

    public Boolean getHaveLogin()
    {
        return haveLogin;
    }
    public void setHaveLogin(Boolean haveLogin)
    {
        this.haveLogin=haveLogin;
    }

    /*
    截去路径
     */
    public static String getBaseFileName(String name){
        String baseName;
        // Null or empty input returns "". Otherwise the method returns the text after the last
        // '/', so "/a/b/c.txt" gives "c.txt"; with no '/', lastIndexOf gives -1, plus 1 makes 0,
        // and the whole name comes back.
        if(name==null||name.equals("")) {
            return "";
        } else {
            baseName=name.substring(name.lastIndexOf("/")+1);
            return baseName;
        }
    }

    /**
     * 去掉文件扩展名
     */
    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // Cuts at the last dot, so "a.b.txt" gives "a.b" and ".cfg" gives ""; a name with no
            // dot, as well as null or empty input, comes back unchanged.
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    /**
     * 获取扩展名
     */
    public static String getExtensionName(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            // Returns the text after the last dot, so "photo.JPG" gives "JPG"; when there is no
            // dot, or the dot is the final character as in "file.", the whole name comes back
            // instead of "".
            int dot = fileName.lastIndexOf('.');
            if ((dot >-1) && (dot < (fileName.length() - 1))) {
                return fileName.substring(dot + 1);
            }
        }
        return fileName;
    }

    /**
     * 判断文件类型
     * @return 1: pass; 2: text; 3: image; 4: word; 5: excel; 6: other;
     */
    public static int checkItemType(String fileName) {
        int retType = ITEM_TYPE_FILE;
        // fileName must not be null, because getExtensionName passes null through and toLowerCase
        // is called on the result. Lowercasing lets "IMG.PNG" match "png". A name without an
        // extension yields the whole lowercased name, which usually matches no case here and falls
        // through to ITEM_TYPE_FILE.
        String fileExt = getExtensionName(fileName).toLowerCase();

        if(fileExt.equals("txt") || fileExt.equals("ini") || fileExt.equals("xml")) {
            retType = ITEM_TYPE_TEXT;
        }
        else if(fileExt.equals(CONST_PASS_EXT)) {
            retType = ITEM_TYPE_PASS;
        }
        else if(fileExt.equals("doc")||fileExt.equals("docx")) {
            retType = ITEM_TYPE_DOC;
        }
        else if(fileExt.equals("xls")||fileExt.equals("xlsx")) {
            retType = ITEM_TYPE_XLS;
        }
        else if(fileExt.equals("jpg")||fileExt.equals("jpeg")
                ||fileExt.equals("png")||fileExt.equals("gif")
                ||fileExt.equals("bmp")) {
            retType = ITEM_TYPE_IMAGE;
        }
        return retType;
    }

    public static Date strToDateTime(String strDate) {
        // If the text does not match DateFormat, the method falls back to the current time, so
        // callers cannot tell a parse failure from "now"; a new formatter is built on each call
        // because SimpleDateFormat instances are not thread-safe.
        Date returnDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(DateFormat);
        try {
            returnDate = formatter.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return returnDate;
    }

    public static String getCurrentDateTime() {
        Date currDate = new Date();
        SimpleDateFormat formatter=new SimpleDateFormat(DateFormat);
        // Formats local time in DateFormat, the same shape that strToDateTime parses.
        return formatter.format(currDate);
    }

    public static String getCachePath() {
        // App-private cache directory; it needs the context set in onCreate.
        return context.getCacheDir().getPath();
    }
    public static String getTempCameraFileName() {
        // Every call returns the same fixed path in the public DCIM directory, so each capture
        // overwrites the previous temporary photo.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + File.separator + TEMP_PHOTO_FILE_NAME;
    }

    public static String getNewPhotoFileName() {
        SimpleDateFormat formatter = new SimpleDateFormat(DateFormatSimple);
        // Names come from the current second plus ".jpg", so two calls within the same second
        // produce the same name.
        return formatter.format(new Date())+".jpg";
    }

    public static String getDatabasePath() {
        // Path the system would use for a database named "s" in this app's database directory; the
        // file does not need to exist.
        return context.getDatabasePath("s").getPath();
    }

    public void registerWeixinApp() {
        // Creates and registers the WeChat handle once and reuses it afterwards; while WeiXID is
        // empty it returns early and wxApi stays null.
        if( WeiXID.isEmpty() ) return;
        if( wxApi == null ) {
            wxApi = WXAPIFactory.createWXAPI(this.context, WeiXID, true);
            wxApi.registerApp(WeiXID);
        }
    }

    public boolean isWeixinAvilible() {
        // Relies on registerWeixinApp having created wxApi, which requires a non-empty id set
        // through setWeiXID beforehand.
        registerWeixinApp();
        return wxApi.isWXAppInstalled();
    }

    //判断应用是否处于后台
    public static boolean isAppIsInBackground() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isInBackground = true;
        // On API levels above KITKAT_WATCH (20), the method scans running processes for one with
        // foreground importance whose package list contains this package. On older levels it
        // checks the package of the top activity in the most recent task. It starts at true, so
        // finding no match means the app is in the background.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else if (am.getRunningTasks(1).get(0).topActivity.getPackageName().equals(context.getPackageName())) {
            isInBackground = false;
        }
        return isInBackground;
    }

    public String getCurrentPass() {
        return currentPass;
    }

    public void setCurrentPass(String currentPass) {
        this.currentPass = currentPass;
    }


    /**
     * 获取全局上下文
     */
    public static Context getContext() {
        return context;
    }
    public static MyApplication getInstance() {
        return instance;
    }

    public IWXAPI getWxApi() {
        // Registers lazily on first use and returns null while WeiXID is empty.
        registerWeixinApp();
        return wxApi;
    }


    public String getWeiXID() {
        return WeiXID;
    }

    public void setWeiXID(String weiXID) {
        WeiXID = weiXID;
    }

    public String getWxRespCode() {
        return wxRespCode;
    }

    public void setWxRespCode(String wxRespCode) {
        this.wxRespCode = wxRespCode;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public Boolean getHavePhone()
    {
        return havePhone;
    }

    public void setHavePhone(Boolean havePhone)
    {
        this.havePhone=havePhone;
    }

    public static boolean checkIsVIP() {
        // Compares epoch milliseconds against expireDate, whose default 0 returns false; it needs
        // instance to be set by onCreate.
        return MyApplication.getInstance().getExpireDate() > System.currentTimeMillis();
    }
    public long getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(long expireDate) {
        this.expireDate = expireDate;
    }

    public boolean isSafeArchiveOpened() {
        return safeArchiveOpened;
    }
    public void setSafeArchiveOpened(boolean safeArchiveOpened) {
        this.safeArchiveOpened = safeArchiveOpened;
    }

    public void setNoLockOnce(boolean noLockOnce) {
        this.noLockOnce = noLockOnce;
    }

    public String getPcIP() {
        return pcIP;
    }

    public void setPcIP(String pcIP) {
        this.pcIP = pcIP;
    }

    public List<ArchivesStruct> getArchivesList() {
        return archivesList;
    }

    //刷新文件列表
    public void setArchivesList(List<ArchivesStruct> archivesList) {
        // Clears the stored list, then adds a new ArchivesStruct copy for each source entry whose
        // archivesFile is non-empty, dropping the rest. Because clearing comes first, passing the
        // list returned by getArchivesList empties it before copying and leaves it empty. Stored
        // entries are new objects, so setters called later on the caller's items do not reach
        // them.
        clearArchivesList();
        for(int i=0;i<archivesList.size();i++) {
            if(archivesList.get(i).getArchivesFile().isEmpty()) continue;
            ArchivesStruct archivesStruct = new ArchivesStruct();
            archivesStruct.setArchivesFile(archivesList.get(i).getArchivesFile());
            archivesStruct.setArchivesName(archivesList.get(i).getArchivesName());
            archivesStruct.setArchivesSize(archivesList.get(i).getArchivesSize());
            archivesStruct.setArchivesDate(archivesList.get(i).getArchivesDate());
            archivesStruct.setImageSrc(archivesList.get(i).getImageSrc());
            archivesStruct.setNeedSyn(archivesList.get(i).getNeedSyn());
            archivesStruct.setArchiveCount(archivesList.get(i).getArchiveCount());
            archivesStruct.setAddNew(archivesList.get(i).isAddNew());
            archivesStruct.setRecycle(archivesList.get(i).isRecycle());
            archivesStruct.setArchivesType(archivesList.get(i).getArchivesType());
            this.archivesList.add(archivesStruct);
        }
    }

    public List<ArchivesStruct> getRecycleArchivesList() {
        return recycleArchivesList;
    }

    //刷新回收站文件列表
    public void setRecycleArchivesList(List<ArchivesStruct> recycleArchivesList) {
        // Same clear-then-copy rules as setArchivesList, applied to the recycle-bin list; passing
        // getRecycleArchivesList's own list leaves it empty.
        clearRecycleArchivesList();
        for(int i=0;i<recycleArchivesList.size();i++) {
            if(recycleArchivesList.get(i).getArchivesFile().isEmpty()) continue;
            ArchivesStruct archivesStruct = new ArchivesStruct();
            archivesStruct.setArchivesFile(recycleArchivesList.get(i).getArchivesFile());
            archivesStruct.setArchivesName(recycleArchivesList.get(i).getArchivesName());
            archivesStruct.setArchivesSize(recycleArchivesList.get(i).getArchivesSize());
            archivesStruct.setArchivesDate(recycleArchivesList.get(i).getArchivesDate());
            archivesStruct.setImageSrc(recycleArchivesList.get(i).getImageSrc());
            archivesStruct.setNeedSyn(recycleArchivesList.get(i).getNeedSyn());
            archivesStruct.setArchiveCount(recycleArchivesList.get(i).getArchiveCount());
            archivesStruct.setAddNew(recycleArchivesList.get(i).isAddNew());
            archivesStruct.setRecycle(recycleArchivesList.get(i).isRecycle());
            archivesStruct.setArchivesType(recycleArchivesList.get(i).getArchivesType());
            this.recycleArchivesList.add(archivesStruct);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs here, before onCreate, so classes held in secondary dex files can be loaded on
        // older runtimes; on API 21 and newer, MultiDex.install does nothing because the runtime
        // loads them itself.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the callbacks are registered, because the callbacks and the static
        // helpers read instance and context.
        instance = this;
        context = getApplicationContext();
        final StrictMode.VmPolicy.Builder vmPolicybuilder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(vmPolicybuilder.build());
        vmPolicybuilder.detectFileUriExposure();

        // The callbacks keep mFinalCount as started minus stopped activities. When a start brings
        // the count to 1 while the safe is unlocked, the app has come back from the background, so
        // the unlock screen matching the stored open mode is shown, unless noLockOnce spares this
        // one return.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            //打开的activity数目；在onStop中-1；在onStart中+1；
            @Override
            public void onActivityStarted(Activity activity) {
                // The counter rises before the MainActivity check, so starts and stops stay
                // balanced for that activity too.
                mFinalCount++;
                if (activity.getClass() == MainActivity.class) {
                    return;
                }

                // Example: with the app in the background the count is 0, and returning to any
                // activity except MainActivity makes it 1, which triggers the lock. When switching
                // between two activities, the new one starts (count 2) before the old one stops,
                // so no lock happens.
                if (mFinalCount == 1 && MyApplication.getInstance().isSafeArchiveOpened()) {
                    //如果mFinalCount ==1，说明是从后台到前台
                    if( !noLockOnce ) {
                        if (getOpenMode().trim().equals("Pattern")) {
                            Intent intent = new Intent(context, OpenSafeActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called
                            // on the Application rather than on an activity; without it Android
                            // throws.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(KEY_IS_FIRST_OPEN, false);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, OpenSafeTextPassActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(KEY_IS_FIRST_OPEN, false);
                            startActivity(intent);
                        }
                        // Marking the safe closed stops later starts from launching the screen
                        // again until something sets the flag true once more.
                        MyApplication.getInstance().setSafeArchiveOpened(false);
                        //清除临时文件
                        clearTempFiles();
                    } else {
                        // Skipping uses up the flag, so only this single return avoids the lock.
                        noLockOnce = false;
                    }
                }
            }

            //Activity 才可见时回调
            @Override
            public void onActivityResumed(Activity activity) {

            }

            //Activity 进入了完全不可用状态（界面上不可见）时回调
            @Override
            public void onActivityStopped(Activity activity) {
                mFinalCount--;
            }

            //activity被创建；生命周期最先执行的方法
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            //当 Activity 销毁时回调
            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }


            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }
        });


    }

    //清除临时文件
    public static void clearTempFiles() {
        // Deletes each recorded path that is an existing regular file; directories and missing
        // paths are skipped, and the result of delete is not checked. The list is emptied in every
        // case, so each path is attempted only once. This needs instance, which is set in
        // onCreate.
        for(String name : instance.tempFileList) {
            File file = new File(name);
            if( file.isFile() && file.exists() ) {
                file.delete();
            }
        }
        instance.tempFileList.clear();
    }
    public static void addOneTempFile(String name) {
        // Needs instance to be set in onCreate; the path is only recorded here and is deleted at
        // the next clearTempFiles call.
        instance.tempFileList.add(name);
    }

    public void clearArchivesList() {
        archivesList.clear();
    }
    public void clearRecycleArchivesList() {
        recycleArchivesList.clear();
    }

    public static String compressImageAndEncode(String imagePath, int per) {
        //首先进行 一次 采样。
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the width and height, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int height = options.outHeight;
        int width = options.outWidth;
        //取高、宽中的最大值。来计算采样率
        int max = height>width?height:width;

        // Example: a 4000x3000 image with per 1000 has a longer side of 4000, giving a sample size
        // of 4. BitmapFactory rounds down to a power of two, so a value of 3 acts as 2. An image
        // smaller than per gives 0, which is raised to 1 (full size). per must be above 0, or the
        // division throws.
        int inSampleSize = max/per;

        if(inSampleSize <=0){
            inSampleSize = 1;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        // A missing or undecodable image gives no picture: "", as for an item without one.
        if (bitmap == null) {
            return "";
        }
        //再编码为 PNG 并转为 Base64
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT inserts line
        // breaks, and showImageByStr decodes with the same flag, which accepts them.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    public static void showImageByStr(ImageView img, String imgSrc) {
        // A null view or an empty string returns without changing the view; imgSrc must not be
        // null, because isEmpty is called on it.
        if(img == null) return;
        if(imgSrc.isEmpty()) return;

        ByteArrayInputStream inputStream = null;
        try {
            // Text that is not valid Base64 throws IllegalArgumentException, which the catch below
            // prints, leaving the view unchanged.
            byte[] code = Base64.decode(imgSrc, Base64.DEFAULT);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = 1;
            inputStream = new ByteArrayInputStream(code);
            // decodeStream returns null for bytes that are not an image, in which case the view is
            // set to no bitmap. The soft reference is read back at once, so bmp holds a strong
            // reference while it is set.
            SoftReference<Bitmap> softRef=new SoftReference<>(BitmapFactory.decodeStream(inputStream, null, opt));
            Bitmap bmp = softRef.get();
            img.setImageBitmap(bmp);
        }
        catch (Exception e) {
            e .printStackTrace();
        }
        finally {
            // The stream is closed in finally, so this also runs when decoding throws.
            if(inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
