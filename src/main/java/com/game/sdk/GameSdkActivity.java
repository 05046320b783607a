/*
 * Connects the game's Lua side to the G18 SDK. onCreate registers the SDK and stores the activity
 * in the static instance; login opens the SDK login screen, and a successful login shows the
 * floating view, fetches player info and hands a '#'-joined user string to the Lua function
 * sdkBackLogin. pay splits a '#'-joined order string from the game and passes its fields to the
 * SDK payment call on the UI thread, reporting failures only as toasts. Every call into Lua goes
 * through runOnGLThread. Two private helpers read a channel or pay id from the names of META-INF
 * entries in the installed APK.
 */
package com.game.sdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.game.core.GameActivity;
import com.game.core.GameHelper;
import com.meituan.android.walle.WalleChannelReader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import tw.talmetro.g18sdk.FloatingViewAPI.FloatingView;
import tw.talmetro.g18sdk.G18SDK;
import tw.talmetro.g18sdk.GameLoginActivity;
import tw.talmetro.g18sdk.IApiCallback;
import tw.talmetro.g18sdk.ILoginCallBack;
import tw.talmetro.g18sdk.data.Memorizer;
import tw.talmetro.g18sdk.data.PlayerInfo;
import tw.talmetro.g18sdk.data.ResultBody;

public class GameSdkActivity extends GameActivity{

    /**
     * Set in onCreate only after the SDK is registered; the login and player-info callbacks use it
     * as their Context, so login must not run before onCreate.
     */
    static GameSdkActivity instance = null;
    /**
     * Replaced on each login call and handed to the SDK through GameLoginActivity.loginGame.
     */
    private ILoginCallBack iLoginCallBack;
    /**
     * Created anew on every successful login, just before player info is fetched.
     */
    private FloatingView floatingView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create and destroy a WebView once before registering the SDK
        new WebView(this).destroy();

        // Registers with the value getMetaValue returns for gameid and the language en; later SDK
        // calls in this class go through the same G18SDK instance.
        G18SDK.getInstance().register(GameSdkActivity.this, "G18", getMetaValue("gameid"), "en");

        instance=this;

    }
    @Override
    public String getChannel(){
        // Reads the channel from the APK through WalleChannelReader, which returns the
        // getMetaValue channel value as its default when no channel is found.
        return WalleChannelReader.getChannel(this.getApplicationContext(), getMetaValue("channel"));
    }

    /**
     * Runs only after a successful login; success reports the player to Lua, while failure sends
     * the player back through login.
     */
    private void getPlayerInfo() {
        G18SDK.getInstance().player().getPlayerInfo(new IApiCallback.OnPlayerInfoCallback() {
            @Override
            public void onSuccess(ResultBody<PlayerInfo> info) {

                String uid = info.getData().getUid();
                String account = info.getData().getAccount();
                String nickName = info.getData().getNickName();
                String point = info.getData().getPoint();
                String email = info.getData().getEmail();
                String phone = info.getData().getPhone();
                String gender = info.getData().getGender();
                // The Lua string is uid, the literal word name and the stored token joined by '#',
                // ending in '##'; for uid 42 and token abc it reads 42#name#abc##. The other
                // fields fetched above are only logged.
                String userInfo = uid + "#" +"name"+ "#" +Memorizer.getInstance(GameSdkActivity.instance).getToken() +"##";

                // Posted with runOnGLThread instead of being called from the SDK callback;
                // sdkBackLogin receives 1 and the user string.
                GameSdkActivity.instance.runOnGLThread(()-> GameHelper.callLuaFunction("sdkBackLogin", 1, userInfo));
                Log.i("MainActivity", "uid : " + uid + ",account : " + account + ",nickName : " + nickName + ",point : " + point + ",email : " + email + ",phone : " + phone + ",gender : " + gender);

            }

            @Override
            public void onFailure(int code, String msg) {

                Toast.makeText(instance, "Get player info failed, code = " + code + " msg = " + msg, Toast.LENGTH_SHORT).show();
                // A failed fetch restarts the whole login flow, so the login screen opens again.
                login();
            }
        });
    }
    @Override
    public void login() {
        Log.i(TAG, "调用登陆接口");
        // On failure only a toast is shown; sdkBackLogin is reached only through the player-info
        // success path.
        iLoginCallBack = (isLoginSuccess, code) -> {
            if(isLoginSuccess) {
                //登入成功
                Toast.makeText(instance, "login success", Toast.LENGTH_SHORT).show();
                //开启浮窗
                floatingView = new FloatingView(instance);
                // The overlay is shown before player info is requested, so it appears even if that
                // request later fails.
                floatingView.showOverlayActivity();
                //获取玩家資訊
                getPlayerInfo();
            } else
                Toast.makeText(instance, "login failed，confirm your network or restart, code="+code, Toast.LENGTH_SHORT).show();
        };
        //开启登陆操作窗口
        GameLoginActivity.loginGame(instance, iLoginCallBack);
    }

    @Override
    public void pay(String infos) {
        // Field order is
        // userId#productId#serverId#roleName#amount#productName#returnUrl#extraData. The limit -1
        // keeps trailing empty fields, so an empty extraData is still the eighth field.
        String[] content = infos.split("#", -1);
        // An infos string with fewer than eight '#'-separated fields throws
        // ArrayIndexOutOfBoundsException here, before anything reaches the SDK.
        String productId = content[1];
        String amount = content[4];
        String productName = content[5];
        String userId = content[0];
        String serverId = content[2];
        String roleName = content[3];

        String returnUrl = content[6];
        String extraData = content[7];


        runOnUiThread(() -> {
            String gameId = getMetaValue("gameid");
            // Integer division of the parsed amount by 7: amount 70 gives price 10, and 75 also
            // gives 10. A non-numeric amount throws NumberFormatException inside this UI-thread
            // task.
            String price = ""+Integer.parseInt(amount)/7;

            // The SDK gets the game id plus the split order fields; a successful purchase is only
            // logged, and nothing is sent back to Lua from here.
            G18SDK.getInstance().payment().buyGoods(this, gameId, productId, price, productName, userId, serverId, roleName, returnUrl, extraData, new IApiCallback.OnBuyGoodsResultCallback() {
                @Override
                public void onSuccess(String orderId, String productId, double price, String currency, String gameOrderNo, String userId, String serverId, String roleName) {
                    Log.d(TAG, "gameOrderNo: " + gameOrderNo);
                }

                @Override
                public void onFailure(int code, String msg) {
                    // Code 201 gets the cancel toast; every other code shows both the code and the
                    // message.
                    if (code == 201){
                        Toast.makeText(GameSdkActivity.this, "pay canneled", Toast.LENGTH_SHORT).show();

                    }else{
                        Toast.makeText(GameSdkActivity.this, "pay error, code " + code + " msg = " + msg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        });
    }
    /**
     * Passes the pay code unchanged to the Lua global sdkSendX8Paycode on the GL thread.
     */
    private void checkPayCode(String paycode){
        runOnGLThread(()->{
            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("sdkSendX8Paycode", paycode);
        });
    }

    /**
     * Only tells Lua through sdkBackSwitchAccount with 0 and an empty string; no SDK logout call
     * is made here.
     */
    @Override
    public void switchAccount() {
        Log.i(TAG, "logout success");
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                GameHelper.callLuaFunction("sdkBackSwitchAccount", 0, "");
            }
        });
    }
    /**
     * Finds the first APK entry whose name starts with META-INF/ncchannel and returns everything
     * after its first underscore, so META-INF/ncchannel_abc_1 yields abc_1. With no such entry the
     * empty name splits into one part, as does a name with no underscore or only a trailing one,
     * and the Walle-based getChannel() result is returned instead.
     */
    private String getChannel(Context context) {
        String channel = "";
        String sourceDir = context.getApplicationInfo().sourceDir;
        Log.d(TAG, "getChannel sourceDir:" + sourceDir);
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                if (entryName.startsWith("META-INF/ncchannel")) {
                    channel = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            // An unreadable APK is only logged; channel stays empty and the fallback below
            // applies.
            e.printStackTrace();
            Log.e(TAG, "getChannel err:" + e.getMessage());
        } finally {
            // Closing runs even after a match or an error, since the loop breaks out early on the
            // first match.
            if (zipFile != null){
                try {
                    zipFile.close();
                } catch (IOException e) {
                    Log.e(TAG, "getChannel close err:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        String[] splits = channel.split("_");
        if(splits != null && splits.length >= 2){
            return channel.substring(splits[0].length() +1);
        }
        return getChannel();
    }
    /**
     * Same APK scan as getChannel(Context) but for entries starting with META-INF/ncpayid; without
     * a usable entry it returns getDefaultPayChannel().
     */
    private String getPayChannel(Context context) {
        String channel = "";
        String sourceDir = context.getApplicationInfo().sourceDir;
        Log.d(TAG, "getPayChannel sourceDir:" + sourceDir);
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                if (entryName.startsWith("META-INF/ncpayid")) {
                    channel = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "getPayChannel err:" + e.getMessage());
        } finally {
            if (zipFile != null){
                try {
                    zipFile.close();
                } catch (IOException e) {
                    Log.e(TAG, "getPayChannel close err:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        String[] splits = channel.split("_");
        if(splits != null && splits.length >= 2){
            return channel.substring(splits[0].length() +1);
        }
        return getDefaultPayChannel();
    }

    @Override
    public boolean isSwitchAccount() {
        return true;
    }
}
