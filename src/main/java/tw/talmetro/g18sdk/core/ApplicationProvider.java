/*
 * Keeps one static application context for code that has no context of its own. register must run
 * before getResources or isConnected, since both dereference it. isConnected answers true only
 * when an active network exists and reports itself connected.
 */
package tw.talmetro.g18sdk.core;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Holds the application context that G18SDK.register hands in.
 */
public class ApplicationProvider {

    private static Context appContext;

    public static void register(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Resources getResources() {
        return appContext.getResources();
    }

    public static boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
