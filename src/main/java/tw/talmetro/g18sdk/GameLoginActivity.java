/*
 * Shows the platform's login page in a full-screen WebView and turns page events into results for
 * the stored ILoginCallBack. loginGame stores the callback, shows a loading dialog for three
 * seconds, and starts this activity for a result only if the dialog reports an account change.
 * onCreate builds the login URL from the stored token, game id, platform, device id and language,
 * exposes AppJavaScriptProxy as androidAppProxy, and sends progress reports. A JavaScript alert
 * from the page starts a storage permission request. The answer leads to a dialog that screenshots
 * itself and then confirms the alert.
 */
package tw.talmetro.g18sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import tw.talmetro.g18sdk.core.util.UniqueIDHelper;
import tw.talmetro.g18sdk.data.Memorizer;
import tw.talmetro.g18sdk.payment.OrderCallBackObject;

public class GameLoginActivity extends AppCompatActivity {


    /**
     * Request code given to startActivityForResult, so the calling activity can match this
     * screen's result.
     */
    public static int GAMELOGIN_CODE = 9877;
    /**
     * Sent as the WebView's user agent in place of the default one.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 8.0.0; SM-G955U Build/R16NW) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.141 Mobile Safari/537.36 Edg/101.0.4951.41";
    private static String TAG = "bigTech";
    private final int WRITE_REQUEST_PERMISSION = 110;
    private final String[] mPermissionList = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private WebView webview;
    /**
     * Saved by onJsAlert and confirmed only after the permission answer and the dialog button;
     * until then the page's alert call stays blocked.
     */
    private JsResult saveJsAlertJsResult;
    private String saveJsAlertMessage;
    private AlertDialog screenshotDialog;


    /**
     * The context must be an Activity, because it is cast for the loading dialog and for
     * startActivityForResult. The callback is stored first, so results from this activity and from
     * AppJavaScriptProxy reach it.
     */
    public static void loginGame(Context context, ILoginCallBack callBack) {

        OrderCallBackObject.setiLoginCallBack(callBack);
        // Below KitKat only a toast is shown, and the callback is not invoked here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Toast.makeText(context, "Android version is too low", Toast.LENGTH_LONG).show();
        } else {


            LoadingDialog loadingDialog = new LoadingDialog((Activity) context);
            loadingDialog.startLoadingDialog();

            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one. After 3000 ms the dialog's account-change flag decides whether
            // the login page opens; when it is false, nothing more happens.
            new Handler().postDelayed(() -> {
                loadingDialog.dismissDialog();
                boolean is_change = loadingDialog.get_is_change_account();
                if (is_change) {
                    Intent intent = new Intent(context, GameLoginActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);

                    ((Activity) context).startActivityForResult(intent, GAMELOGIN_CODE);

                }
            }, 3000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playground_game_login);

        // Without an active network the page is not loaded: the callback gets false with "202",
        // report 1005 is sent and the activity closes.
        ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            this.webview = findViewById(R.id.playground_webview);

            WebSettings webSettings = this.webview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setUserAgentString(USER_AGENT);

            // The bridge is attached before the first load, so script on the login page can
            // already reach androidAppProxy.
            this.webview.addJavascriptInterface(new AppJavaScriptProxy(GameLoginActivity.this, this.webview), "androidAppProxy");
            this.webview.setWebViewClient(new WebViewClient());

            String token = Memorizer.getInstance(this).getToken();
            String gameId = OrderCallBackObject.getGameId();
            String platform = OrderCallBackObject.getPlatform();
            String uniqueID = UniqueIDHelper.getUniqueID(this);
            String lang = Memorizer.getInstance(this).getLang();
            // For example, game id "g1", platform "p" and language "en" give
            // login_api?gameId=g1&platform=p&token=…&deviceid=…&culture=en; a null token appears
            // as "null".
            final String loginUrl = ServerRoute.login_api + "?gameId=" + gameId + "&platform=" + platform + "&token=" + token + "&deviceid=" + uniqueID + "&culture=" + lang;

            Log.d(TAG, "login_api: " + ServerRoute.login_api);

            this.webview.loadUrl(loginUrl);

            this.webview.setWebChromeClient(new WebChromeClient() {

                @Override
                public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
                    saveJsAlertMessage = message;
                    saveJsAlertJsResult = result;

                    G18SDK.getInstance().sendReport(1010);
                    ActivityCompat.requestPermissions(GameLoginActivity.this, mPermissionList, WRITE_REQUEST_PERMISSION);
                    return true;
                }

            });

            // Replaces the plain client set above with one that routes links, aborts on
            // certificate errors and ends the login on a main-frame 500.
            this.webview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d(TAG, "shouldOverrideUrlLoading: " + url);
                    // Only the platform's own pages load here, where they reach androidAppProxy.
                    // Any other page opens in the browser.
                    if (Objects.equals(Uri.parse(url).getAuthority(), Uri.parse(ServerRoute.login_api).getAuthority())) {
                        return false;
                    }
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Any certificate error cancels the load instead of continuing.
                    handler.cancel();
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);

                    int errorCode = errorResponse.getStatusCode();
                    Log.d(TAG, "onReceivedHttpError: " + request.getUrl());
                    Log.d(TAG, "onReceivedHttpError: " + errorCode);
                    // Only a 500 on the page itself ends the login, not one of its images or scripts.
                    if (500 == errorCode && request.isForMainFrame()) {
                        // The failure code "201" is the same one the back-button exit uses.
                        OrderCallBackObject.getiLoginCallBack().LoginComplete(false, "201");
                        G18SDK.getInstance().sendReport(1009);
                        GameLoginActivity.this.finish();
                    }
                }
            });
            // Report 1003 is sent once the page load has been started and the clients are set.
            G18SDK.getInstance().sendReport(1003);
        } else {
            OrderCallBackObject.getiLoginCallBack().LoginComplete(false, "202");
            G18SDK.getInstance().sendReport(1005);
            GameLoginActivity.this.finish();
        }
    }

    /**
     * Runs after the permission prompt raised by onJsAlert. The dialog is shown whether or not
     * access was granted; the answer only decides whether a gallery copy is written.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request gives empty results, which count as refused.
        if (requestCode == WRITE_REQUEST_PERMISSION) {
            showQuickLoginAccountAlertDialog(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * The dialog cannot be cancelled, so the confirm button is the only way out. That button
     * screenshots the dialog and then releases the page's pending alert.
     */
    private void showQuickLoginAccountAlertDialog(boolean isPermission) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.QuickLoginAccountAlertDialog));
        alert.setMessage(saveJsAlertMessage);

        alert.setPositiveButton(getResources().getString(R.string.confirm), (DialogInterface dialog, int which) -> {
            // The dialog is kept so its window can be captured while it is still showing.
            screenshotDialog = (AlertDialog) dialog;

            takeScreenshot(screenshotDialog, isPermission);
            saveJsAlertJsResult.confirm();
        });
        alert.setCancelable(false);
        alert.create().show();
    }

    /**
     * Copies the dialog window's drawing cache into a bitmap. With permission, it inserts a
     * gallery entry and writes the JPEG there; it then also writes G18_<millis>.jpg to the app's
     * files folder. Any failure is printed and swallowed, so the caller still confirms the alert.
     */
    private void takeScreenshot(AlertDialog dialog, boolean isPermission) {
        String fileName = "G18_" + System.currentTimeMillis();

        try {
            View decorView = dialog.getWindow().getDecorView();
            View rootView = decorView.getRootView();
            rootView.setDrawingCacheEnabled(true);

            Bitmap imageBitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);

            if (isPermission) {
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, putContentValues(fileName));
                ContentResolver contentResolver = this.getContentResolver();

                if (uri != null) {
                    OutputStream outputStream = contentResolver.openOutputStream(uri);
                    saveImageToStream(imageBitmap, outputStream);
                    ContentValues values = putContentValues(fileName);
                    contentResolver.update(uri, values, null, null);
                }
            }

            File printPictureFile = new File(createAppFolderAndGetPath(GameLoginActivity.this) + "/" + fileName + ".jpg");
            FileOutputStream fileOutputStream = new FileOutputStream(printPictureFile);
            saveImageToStream(imageBitmap, fileOutputStream);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gives the gallery entry its display name, its JPEG type, and the capture time in
     * milliseconds stored as text.
     */
    private ContentValues putContentValues(String fileName) {
        ContentValues values = new ContentValues(3);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis() + "");
        return values;
    }

    private void saveImageToStream(Bitmap bitmap, OutputStream outputStream) {
        // Quality 80 on the 0–100 JPEG scale. The stream is closed here, so callers must not write
        // to it afterwards.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);

        try {
            outputStream.flush();
            outputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private File createAppFolderAndGetPath(Context mContext) {
        // Prefers the external app-specific files folder, falls back to the internal files folder,
        // and returns null if both are unavailable.
        return (mContext.getExternalFilesDir(null) == null ? (mContext.getFilesDir() == null ? null : new File(String.valueOf(mContext.getFilesDir()))) : new File(mContext.getExternalFilesDir(null).getAbsolutePath()));

    }

    @Override
    public void onBackPressed() {
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            G18SDK.getInstance().sendReport(1009);
            OrderCallBackObject.getiLoginCallBack().LoginComplete(false, "201");
            GameLoginActivity.this.finish();
        }
    }
}
