/*
 * Hosts the Cocos2d-x game and gathers device facts for it. onCreate points GameHelper at this
 * activity, hands it to AudioRecorder, starts listening for signal strength and battery
 * broadcasts, caches the WifiManager and starts TapDB with ids read from manifest meta-data. The
 * listener and receiver write static fields that the static getters return to GameHelper, so both
 * values read zero until their first callback. The meta-data getters all go through getBundle,
 * while the account, payment and tracking methods here do nothing or return fixed values.
 */
package com.game.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tds.tapdb.sdk.TapDB;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameActivity extends Cocos2dxActivity{
    private static int m_battery_level;//电池电量
    private static int m_signal_strength;//手机信号强度
    private MyPhoneStateListener m_myListener;
    private TelephonyManager m_tel_mgr;
    private WifiManager m_wifiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //初始化
        GameHelper.init(this);
        // GameHelper.init runs before super.onCreate so the shared activity reference is set
        // before the engine's own setup starts.
        super.onCreate(savedInstanceState);
           AudioRecorder.getInstance().setCurrentActivity(this);

        m_myListener = new MyPhoneStateListener();
        m_tel_mgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        m_tel_mgr.listen(m_myListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so this receiver also gets the current
        // battery state right after registering, not only at the next change.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Converts the raw level to a percentage with integer division: level 128 on scale
                // 255 gives 12800 / 255 = 50; missing extras fall back to 0 and 100.
                m_battery_level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            }
        }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Fetched through the application context; GameHelper reads the Wi-Fi state and IP address
        // from this object.
        m_wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // The TapDB id and channel come from manifest meta-data, so they are empty or null when
        // those keys are absent.
        TapDB.init(this, this.getTapDBId(), this.getChannel(), "");
    }
    @Override
    protected void onLoadNativeLibraries()
    {
        // Loads the two extra native libraries before the superclass loads the engine's own
        // library.
        try {
            System.loadLibrary("baseapi");
               System.loadLibrary("msc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onLoadNativeLibraries();
    }

    /**
     * Returns the manifest meta-data bundle, or null when the lookup fails or the application
     * declares none; each meta-data getter below checks for that null.
     */
    public Bundle getBundle()
    {
        Bundle bundle = null;
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if(appInfo != null)
            {
                bundle = appInfo.metaData;
            }
        } catch (Exception e) {
        }
        return bundle;
    }
    private class MyPhoneStateListener extends  PhoneStateListener
    {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // GSM strength is in ASU, 0 to 31, with 99 meaning unknown; it lands in the static
            // field read by getSignalStrength.
            m_signal_strength = signalStrength.getGsmSignalStrength();

        }
    }
    public static int getSignalStrength()
    {
        return m_signal_strength;
    }
    public WifiManager getWifiManager()
    {
        return m_wifiManager;
    }
    public static int getBatteryLevel()
    {
        return m_battery_level;
    }
    /**
     * Returns the launcher label, or an empty string if the lookup or the cast to String fails.
     */
    public String getApplicationName(){
        try{
            PackageManager packageManager = this.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            return (String)packageManager.getApplicationLabel(applicationInfo);
        }
        catch(Exception e)
        {
            return "";
        }
    }
    /**
     * Returns the Settings.Secure ANDROID_ID value.
     */
    public String getIdfa(){
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Bundle.getString gives null when the key is missing, so callers can get null here, while a
     * missing bundle gives an empty string.
     */
    public String getChannel()
    {
        String channel = "";
        Bundle bundle = getBundle();
        if(bundle != null)
            channel = bundle.getString("channel");
        return channel;
    }
    public String getPayChannel()
    {
        return  getDefaultPayChannel();
    }
    /**
     * Uses toString on the raw value so numeric meta-data also works, e.g. an integer 101 comes
     * back as "101".
     */
    protected String getDefaultPayChannel(){
        String channel = "";
        Bundle bundle = getBundle();
        if(bundle != null)
            channel = bundle.get("pay_channel_id").toString();
        return channel;
    }
    public String getTapDBId()
    {
        String tapDBId = "";
        Bundle bundle = getBundle();
        if(bundle != null)
            tapDBId = bundle.getString("tapDB_id");
        return tapDBId;
    }
    /**
     * Reads any meta-data key the same way as the pay channel; GameHelper uses it for apk_url.
     */
    public String getMetaValue(String key)
    {
        String sValue = "";
        Bundle bundle = getBundle();
        if(bundle != null)
            sValue = bundle.get(key).toString();
        return sValue;

    }
    /**
     * Fallback for names GameHelper.callFunc does not handle; it returns an empty string for every
     * name.
     */
    public String callFunc(String function,String arg1,int arg2,float arg3,String arg4)
    {
        return "";
    }
    public void switchAccount(){
    }
    /**
     * Returns false, so sdkCallFunc reports 0 for isSwitchAccount; isShowAccountCenter below
     * behaves the same way.
     */
    public boolean isSwitchAccount(){
        return false;
    }
    public boolean isShowAccountCenter(){
        return false;
    }
    public void showAccountCenter(){
    }
    public void login(){
    }
    public void pay(String gameInfo){
    }
    public void submitExtraData(String roleInfo){//提交角色信息至SDK
    }
    public void exit(){
    }
    public void sdkInit(){

    }
    public void sdkexit(){

    }
    public void bindPhone(String phoneNum,String password){
    }
    public String getBindPhone()
    {
        return "";
    }
    public void trackingIOEvent(String event, String paramJson){
    }
    public void setSdkDomain(String domain){
    }
}
