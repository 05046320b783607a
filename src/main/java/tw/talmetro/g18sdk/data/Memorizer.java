/*
 * Keeps login credentials, a token, a device id, the last login time and a language code in one
 * private SharedPreferences file shared by every method here. Username, password, token and device
 * id go through KeyStoreHelper.encrypt before they are written and through decrypt after they are
 * read; login time and language are stored as they are. Each encrypt or decrypt call builds a new
 * KeyStoreHelper with a SharedPreferencesHelper, both given the application context. A single
 * instance is shared through getInstance, and every write ends with apply(), so the disk write
 * happens asynchronously.
 */
package tw.talmetro.g18sdk.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Data save
 */
public class Memorizer {
    /**
     * Volatile so that a thread reading a non-null value in the unlocked check sees a fully
     * constructed instance.
     */
    private volatile static Memorizer memorizer = null;
    private final Context context;

    private Memorizer(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is kept; later calls get the same instance and ignore their
     * argument.
     */
    public static Memorizer getInstance(Context context) {
        if (memorizer == null) {
            synchronized (Memorizer.class) {
                // Checked again under the lock so that two threads passing the first check
                // together do not both create an instance.
                if (memorizer == null)
                    memorizer = new Memorizer(context);
            }
        }
        return memorizer;
    }


    /**
     * Param 帳號密碼
     */
    public void saveAccount(String username, String password) {
        // If either argument is null nothing is written, and any previously saved pair stays in
        // place.
        if (username != null && password != null) {
            SharedPreferences.Editor preferences = context.getApplicationContext()
                    .getSharedPreferences("tw.skytech.LoginSDK", Context.MODE_PRIVATE).edit();
            String userName = new KeyStoreHelper(context.getApplicationContext(),
                    new SharedPreferencesHelper(context.getApplicationContext())).encrypt(username);
            String passWord = new KeyStoreHelper(context.getApplicationContext(),
                    new SharedPreferencesHelper(context.getApplicationContext())).encrypt(password);
            preferences.putString("username", userName);
            preferences.putString("password", passWord);
            // apply() updates the in-memory preferences at once, so getUsername and getPassword
            // see the new values even before the disk write finishes.
            preferences.apply();

        }
    }

    public String getUsername() {
        String username = context.getApplicationContext()
                .getSharedPreferences("tw.skytech.LoginSDK", Context.MODE_PRIVATE)
                .getString("username", null);
        // An empty stored string is treated like a missing one and gives null without calling
        // decrypt.
        if (username != null && !username.equals(""))
            return (new KeyStoreHelper(context.getApplicationContext(),
                    new SharedPreferencesHelper(context.getApplicationContext())).decrypt(username));
        return null;
    }


    public String getPassword() {
        String password = context.getApplicationContext()
                .getSharedPreferences("tw.skytech.LoginSDK", Context.MODE_PRIVATE)
                .getString("password", null);
        if (password != null && !password.equals(""))
            return (new KeyStoreHelper(context.getApplicationContext(),
                    new SharedPreferencesHelper(context.getApplicationContext())).decrypt(password));
        return null;
    }



    /**
     * Param Token
     */
    public void saveToken(String token) {

        String encryptionTokenValue = (new KeyStoreHelper(context.getApplicationContext(),
                new SharedPreferencesHelper(context.getApplicationContext())).encrypt(token));


        SharedPreferences.Editor preferences = context.getApplicationContext()
                .getSharedPreferences("tw.skytech.LoginSDK", Context.MODE_PRIVATE).edit();
        preferences.putString("token",encryptionTokenValue);
        preferences.apply();

    }

    /**
     * Writing null for a key through putString removes that key, so getToken afterwards returns
     * null.
     */
    public void delToken(String token) {
        new KeyStoreHelper(context.getApplicationContext(),
                new SharedPreferencesHelper(context.getApplicationContext())).encrypt(token);
        SharedPreferences.Editor preferences = context.getApplicationContext()
                .getSharedPreferences("tw.skytech.LoginSDK", Context.MODE_PRIVATE).edit();
        preferences.putString("token", null);
        preferences.apply();
    }

    public String getToken() {
        String encryptionToken = context.getApplicationContext()
                .getSharedPreferences("tw.skytech.LoginSDK", Context.MODE_PRIVATE)
                .getString("token", null);
        // Unlike getUsername, only null is checked here, so a stored empty string is still passed
        // to decrypt.
        if (encryptionToken != null) {
            return (new KeyStoreHelper(context.getApplicationContext(),
                    new SharedPreferencesHelper(context.getApplicationContext())).decrypt(encryptionToken));

        } else
            return null;
    }



    public void saveDeviceId(String deviceId) {
        String encryptionDeviceId = (new KeyStoreHelper(context.getApplicationContext(),
                new SharedPreferencesHelper(context.getApplicationContext())).encrypt(deviceId)) ;
        SharedPreferences.Editor preferences = context.getApplicationContext()
                .getSharedPreferences("tw.skytech.LoginSDK", Context.MODE_PRIVATE).edit();
        preferences.putString("DeviceId", encryptionDeviceId);
        preferences.apply();
    }



    public String getDeviceId() {
        String encryptionDeviceId =  context.getApplicationContext()
                .getSharedPreferences("tw.skytech.LoginSDK", Context.MODE_PRIVATE)
                .getString("DeviceId", null);
        if (encryptionDeviceId != null) {
            return (new KeyStoreHelper(context.getApplicationContext(),
                    new SharedPreferencesHelper(context.getApplicationContext())).decrypt(encryptionDeviceId));
        } else
            return null;

    }

    public void saveLoginTime(long time) {
        SharedPreferences.Editor preferences = context.getApplicationContext()
                .getSharedPreferences("tw.skytech.LoginSDK", Context.MODE_PRIVATE).edit();
        preferences.putLong("login_time", time);
        preferences.apply();
    }
    /**
     * Returns 0 when no login time has been saved.
     */
    public long getLoginTime() {

        return context.getApplicationContext()
                .getSharedPreferences("tw.skytech.LoginSDK", Context.MODE_PRIVATE)
                .getLong("login_time", 0);
    }

    public void setLang(String lang) {
        SharedPreferences.Editor preferences = context.getApplicationContext()
                .getSharedPreferences("tw.skytech.LoginSDK", Context.MODE_PRIVATE).edit();
        preferences.putString("sdk_lang", lang);
        preferences.apply();

    }

    /**
     * Returns null until setLang has stored a value.
     */
    public String getLang() {

        return context.getApplicationContext()
                .getSharedPreferences("tw.skytech.LoginSDK", Context.MODE_PRIVATE)
                .getString("sdk_lang", null);
    }
}
