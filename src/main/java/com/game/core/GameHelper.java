/*
 * Bridges calls from the game's native and Lua side to Android and the activity. sdkCallFunc and
 * callFunc take a function name plus a fixed set of arguments, pick a branch by exact string match
 * and return an int or a String. Both read the static activity reference set by init and cast it
 * to GameActivity for most branches, so init must run with a GameActivity before either is called.
 * The image helpers capture or decode bitmaps and save them as JPEG files for the media scanner,
 * and the TapDB helpers pass user data and events to that SDK.
 */
package com.game.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;

import com.tds.tapdb.sdk.TapDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GameHelper {
    private static String TAG = "GameHelper";
    /**
     * Created lazily by getInstance; the static dispatch methods do not use it.
     */
    private static GameHelper instance;
    private static Activity sActivity;     //Activity引用
    /**
     * Implemented in a loaded native library; being private, it is reached only through
     * callLuaFunction.
     */
    private native static void nativeCallLuaFunc(String str, int param, String msg);

    public static GameHelper getInstance(){
        if(instance == null){
            instance = new GameHelper();
        }
        return instance;
    }

    public static void init(Activity activity)
    {
        sActivity = activity;
    }

    public static void callLuaFunction(String func, int param, String msg) {
        GameHelper.nativeCallLuaFunc(func, param, msg);

    }

    /**
     * 合并所有功能的接口
     */
    public static int sdkCallFunc(String function,String arg1,int arg2,float arg3,String arg4){
        // Logs every call with all its arguments before dispatching.
        Log.d(TAG, "== sdkCallFunc =="+function+",arg1:" + arg1+",arg2:" + String.valueOf(arg2)+",arg3:" + String.valueOf(arg3)+",arg4:" + arg4);
        // Branches that return give 1 or 0 for booleans, or a value; every other branch, an
        // unmatched name and any caught exception fall through to -1.
        try {

            // Only login is posted to the UI thread, so this call returns -1 before login runs;
            // the other branches run on the caller's thread.
            if(function.equals("login")){
                //跳到主线程调用
                Runnable runnable = new Runnable(){
                    @Override
                    public void run() {
                        ((GameActivity)sActivity).login();
                    }
                };
                sActivity.runOnUiThread(runnable);
            }else if(function.equals("sdkInit")){
                //在当前线程调用
                ((GameActivity)sActivity).sdkInit();
            }else if(function.equals("switchAccount")){
                //注销
                ((GameActivity)sActivity).switchAccount();
            }else if(function.equals("isSwitchAccount")){
                //是否有注销功能
                return ((GameActivity)sActivity).isSwitchAccount() ? 1:0;
            }else if(function.equals("isShowAccountCenter")){
                //是否显示个人中心
                return ((GameActivity)sActivity).isShowAccountCenter() ? 1:0;
            }else if(function.equals("showAccountCenter")){
                //个人中心
                ((GameActivity)sActivity).showAccountCenter();
            }else if(function.equals("exit")){
                //退出游戏
                ((GameActivity)sActivity).exit();
            }else if(function.equals("sdkexit")){
                ((GameActivity)sActivity).sdkexit();

            }else if(function.equals("submitExtraData")){
                //提交游戏角色数据
                ((GameActivity)sActivity).submitExtraData(arg1);
            }else if(function.equals("pay")){
                //支付参数
                ((GameActivity)sActivity).pay(arg1);
            }else if(function.equals("TrackingIO_event")){
                //数据上报
                ((GameActivity)sActivity).trackingIOEvent(arg1, arg4);
            }else if(function.equals("freeSpace")){
                // The space value is cast to int for the native return.
                return (int)ApiForCocos2d.getInstance().freeSpace();
            }else if(function.equals("totalSpace")){
                return (int)ApiForCocos2d.getInstance().totalSpace();
            }else if(function.equals("wifiState")){
                // Returns a WifiManager state constant, e.g. WIFI_STATE_ENABLED is 3.
                return ((GameActivity)sActivity).getWifiManager().getWifiState();
            }else if(function.equals("signalStrength")){
                return GameActivity.getSignalStrength();
            }else if(function.equals("batteryLevel")){
                return GameActivity.getBatteryLevel();
            }
            else if(function.equals("speechInit")){
            }else if(function.equals("speechRecognize")){
            }else if(function.equals("audioInit")) {
                // arg2 and arg1 go to AudioRecorder.init; success maps to 1 and failure to 0.
                return AudioRecorder.getInstance().init(arg2,arg1)?1:0;
            }else if(function.equals("audioStart")) {
                return AudioRecorder.getInstance().start()?1:0;
            }else if(function.equals("audioStop")) {
                AudioRecorder.getInstance().stop();
            }else if(function.equals("audioSetVolume")){
                AudioRecorder.getInstance().setVolume(arg2);
            }
            else if(function.equals("audioGetVolume")){
                return AudioRecorder.getInstance().getVolume();
            }
            else if(function.equals("audioIsRecording")){
                return AudioRecorder.getInstance().isRecording() ? 1:0;
            }
            else if (arg2 == 1 && function.equals("webcam")) {//打开相机
                WebcamActivity.startService(sActivity, "TakePhoto", arg1, arg4, "png");
            }else if (arg2 == 2 && function.equals("webcam")) {//打开相册
                WebcamActivity.startService(sActivity, "OpenPhotoGallery", arg1, arg4, "png");
            }else if (arg2 == 3 && function.equals("webcam")) {//打开相机
                WebcamActivity.startService(sActivity, "TakePhoto", arg1, arg4, "jpg");
            }else if (arg2 == 4 && function.equals("webcam")) {//打开相册
                WebcamActivity.startService(sActivity, "OpenPhotoGallery", arg1, arg4, "jpg");

            }else if(function.equals("openUrl")){
                // Opens arg1 with ACTION_VIEW and lets the system pick a handler; a URI with no
                // handler throws, is caught below and gives -1.
                Intent intent = new Intent(Intent.ACTION_VIEW);

                Uri uri = Uri.parse(arg1);
                intent.setData(uri);
                sActivity.startActivity(intent);

            }else if (function.equals("screenShot")) {
                // Captures the whole window through its decor view.
                screenShot(sActivity, sActivity.getWindow().getDecorView());

            }else if (function.equals("savePhoto")) {
                savePhoto(arg1);
            }else if (function.equals("setTapUserId")) {
                setTapUserId(arg1);
            }else if (function.equals("setTapUserName")) {
                setTapUserName(arg1);
            }else if (function.equals("setTapUserLevel")) {
                setTapUserLevel(arg2);
            }else if (function.equals("setTapUserServer")) {
                setTapUserServer(arg1);
            }else if (function.equals("setTapEvent")) {
                setTapEvent(arg1,arg4);
            }else if (function.equals("setDomain")) {
                ((GameActivity)sActivity).setSdkDomain(arg1);
            }else {
                // Only names matched by no branch reach this log; speechInit and speechRecognize
                // match empty branches above and return -1 without logging.
                Log.i(TAG,"sdkCallFunc_todo=="+function);
            }
        }catch (Exception e){
            Log.i(TAG,"Exception===" + e.getMessage());
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * 合并所有功能的接口
     */
    public static String callFunc(String function, String arg1, int arg2, float arg3, String arg4) {
        // Any exception returns the literal "error". Unrecognised names go to the activity's
        // callFunc.
        // bindPhone's arg1 and arg4 are the phone number and password, so they stay out of the log.
        boolean secret = "bindPhone".equals(function);
        Log.d("gamecore", "== callFunc =="+function+",arg1:" + (secret ? "***" : arg1)+",arg2:" + String.valueOf(arg2)+",arg3:" + String.valueOf(arg3)+",arg4:" + (secret ? "***" : arg4));
        try {
            if(function.equals("idfa")){
                return ((GameActivity)sActivity).getIdfa();
            }else if(function.equals("getuiId")){
                return "";
            }else if(function.equals("getDeviceName")){
                // Builds brand_device(model), e.g. BRAND brand, DEVICE dev and MODEL m1 give
                // brand_dev(m1).
                return android.os.Build.BRAND + "_" + android.os.Build.DEVICE + "(" + android.os.Build.MODEL + ")";
            }else if(function.equals("ip")){
                return Formatter.formatIpAddress(((GameActivity)sActivity).getWifiManager().getConnectionInfo().getIpAddress());
            }
            else if(function.equals("app_name")){
                return ((GameActivity)sActivity).getApplicationName();
            }else if(function.equals("package_name")){
                return sActivity.getPackageName();
            }else if(function.equals("package_version")){
                PackageInfo packageInfo = sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0);
                return packageInfo.versionName;
            }
            else if(function.equals("version_code")){
                PackageInfo packageInfo = sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0);
                // versionCode is an int; the empty-string prefix turns it into text, e.g. 42
                // becomes "42".
                return "" + packageInfo.versionCode;
            }
            else if(function.equals("system_version")){
                return "android_" + android.os.Build.VERSION.RELEASE;
            }else if(function.equals("carrier_name")){
                // Returns a fixed string without querying the SIM or the network operator.
                return "无卡";
            }else if (function.equals("channel")) {//渠道
                return ((GameActivity)sActivity).getChannel();
            }else if (function.equals("payChannel")) {//支付渠道
                return ((GameActivity)sActivity).getPayChannel();
            }else if(function.equals("getApkUrl")){
                // Reads the apk_url meta-data through getMetaValue.
                return ((GameActivity)sActivity).getMetaValue("apk_url");
            }
            else if(function.equals("bindPhone")){
                 ((GameActivity)sActivity).bindPhone(arg1,arg4);
                // Returns an empty string once the activity's bindPhone call returns.
                return "";
            }
            else if(function.equals("getBindPhone")){
                return ((GameActivity)sActivity).getBindPhone();
            }
            else{
                return ((GameActivity)sActivity).callFunc(function,arg1,arg2,arg3,arg4);
            }
        }catch (Exception e){
            Log.i(TAG,"Exception===" + function);
            return "error";
        }

    }

    /**
     * Only logs the label, the data length and the third argument.
     */
    public static void speechRecognize(String str, byte[] data, int param3){
        Log.v(TAG, str + "==" + data.length +"===" + param3);
    }

    public static void screenShot(Activity activity, View view ){
        // The bitmap takes the view's current size, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing into a Canvas backed by the bitmap copies the view's rendered contents into it.
        view.draw(new Canvas(bitmap));
        try {
            saveImgToGallery(activity, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * 保存图片
     * @param path 图片路径
     */
    public static void savePhoto(String path) {
        Log.e(TAG, "保存图片："+path);
        // Decodes the file at path into a bitmap, which is then saved again as a new JPEG in the
        // game folder, leaving the original file where it is.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        try {
            saveImgToGallery(sActivity, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存图片到相册
     */
    public static boolean saveImgToGallery(Context context, Bitmap bmp) throws IOException {
        // 首先保存图片
        String storePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "game";
        File appDir = new File(storePath);
        if (!appDir.exists()) {
            // mkdir creates only the last path level, the game folder under the external storage
            // root.
            appDir.mkdir();
        }
        // Each file is named by the current time in milliseconds plus .jpg.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        FileOutputStream fos = new FileOutputStream(file);

        // 保存为jpg格式
        boolean isSuccess = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);

        fos.flush();
        fos.close();

        // Asks the media scanner to index the new file so gallery apps list it.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

        return isSuccess;
    }
    public static void setTapUserId(String userId){
        // Passes the id straight to TapDB; the name, level and server setters below do the same
        // for their values.
        TapDB.setUser(userId);
    }
    public static void setTapUserName(String userName){
        TapDB.setName(userName);
    }
    public static void setTapUserLevel(int level){
        TapDB.setLevel(level);
    }
    public static void setTapUserServer(String server){
        TapDB.setServer(server);
    }
    public static void setTapEvent(String event, String params)
    {
        try {
            // params must be JSON object text such as {"k":1}; malformed text throws
            // JSONException, which is printed, and the event is not tracked.
            TapDB.trackEvent(event, new JSONObject(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
