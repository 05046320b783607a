/*
 * Shows the platform's account-change web page in a WebView and reports the outcome through the
 * login callback held by OrderCallBackObject. onCreate ends early with code 202 when there is no
 * active network; otherwise it builds the page URL from the stored token, game id, platform,
 * device id and language and loads it. A JavaScript alert from the page is held open: its text and
 * JsResult are saved, write permission is requested, and the permission result opens a dialog
 * whose confirm button saves a screenshot of that dialog before releasing the alert. A 500 on the
 * main page, or backing out past the first page, reports failure with code 201 and closes the
 * activity.
 */
package tw.talmetro.g18sdk;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import tw.talmetro.g18sdk.data.Memorizer;
import tw.talmetro.g18sdk.payment.OrderCallBackObject;

public class AccountChangeActivity extends AppCompatActivity {

    private static String TAG = "bigTech";
    /**
     * Sent with every page request in place of the WebView's default user agent.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 8.0.0; SM-G955U Build/R16NW) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.141 Mobile Safari/537.36 Edg/101.0.4951.41";
    private WebView webview;
    /**
     * Request code that onRequestPermissionsResult matches to know the result belongs to the alert
     * flow.
     */
    private final int WRITE_REQUEST_PERMISSION = 110;
    private final String[] mPermissionList = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private AlertDialog screenshotDialog;
    /**
     * Saved by onJsAlert and read later by the dialog; the JsResult stays unanswered until the
     * user confirms that dialog, and a new alert overwrites both fields.
     */
    private String saveJsAlertMessage;
    private JsResult saveJsAlertJsResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.playground_account_change_activity);

        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the flow ends at once with code 202; the return keeps the WebView
        // setup below from running.
        if (activeNetworkInfo == null) {
            finish();
            OrderCallBackObject.getiLoginCallBack().LoginComplete(false, "202");
            return;
        }

        ActionBar supportActionBar = getSupportActionBar();
        if (null != supportActionBar) {
            supportActionBar.hide();
        }

        webview = findViewById(R.id.playground_account_change_webview);
        WebSettings webSettings = webview.getSettings();
        //让WebView支持JavaScript脚本
        webSettings.setJavaScriptEnabled(true);
        //设置支持DOM
        webSettings.setDomStorageEnabled(true);
        //设置支持viewport属性，所以它可以正常显示webpage
        webSettings.setUseWideViewPort(true);

        //页面缩放至适合屏幕
        webSettings.setLoadWithOverviewMode(true);

        //允许JavaScript自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webview.getSettings().setUserAgentString(USER_AGENT);

        //添加H5和android交互
        webview.addJavascriptInterface(new AppJavaScriptProxy(AccountChangeActivity.this, webview), "androidAppProxy");

        webview.setWebViewClient(new WebViewClient());

        String token = Memorizer.getInstance(AccountChangeActivity.this).getToken();
        String gameId = OrderCallBackObject.getGameId();
        String platform = OrderCallBackObject.getPlatform();
        String deviceid = Memorizer.getInstance(AccountChangeActivity.this).getDeviceId();
        String culture = Memorizer.getInstance(AccountChangeActivity.this).getLang();
        // Values are appended as they are after the change_account_api base, so token t1 and
        // gameId 5 give ?token=t1&gameId=5 followed by the other parameters.
        String changeAccountUrl = ServerRoute.change_account_api + "?token=" + token + "&gameId=" + gameId + "&platform=" + platform + "&deviceid=" + deviceid + "&culture=" + culture;

        Log.d(TAG, "login_api: " + ServerRoute.change_account_api);

        //加载需要显示的网页
        webview.loadUrl(changeAccountUrl);

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning true keeps the page's alert pending without the WebView's own dialog;
                // it is answered only from the confirm button of the dialog the permission result
                // opens.
                saveJsAlertMessage = message;
                saveJsAlertJsResult = result;
                // Permission is asked on every alert, before the dialog, so the dialog knows
                // whether the gallery may be written.
                ActivityCompat.requestPermissions(AccountChangeActivity.this, mPermissionList, WRITE_REQUEST_PERMISSION);
                return true;
            }
        });

        // Replaces the plain client set above, so the URL filtering and error handling below are
        // the ones in effect.
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading: " + url);
                // Only the platform's own pages load here, where they reach androidAppProxy. Any
                // other page opens in the browser.
                if (Objects.equals(Uri.parse(url).getAuthority(), Uri.parse(ServerRoute.change_account_api).getAuthority())) {
                    return false;
                }
                // Any other authority is handed to whatever app handles ACTION_VIEW; if no app can
                // take the URL, startActivity throws ActivityNotFoundException.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling aborts the load on any certificate error; no failure code is sent to
                // the login callback.
                handler.cancel();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                int statusCode = errorResponse.getStatusCode();
                Uri url = request.getUrl();
                Log.d(TAG, "onReceivedHttpError: " + url);
                Log.d(TAG, "onReceivedHttpError: " + statusCode);

                // Only 500 on the page itself ends the flow. Other error codes, and errors of the
                // page's images or scripts, are just logged.
                if (500 == statusCode && request.isForMainFrame()) {
                    // Code 201 is the same failure code the back button sends when there is no
                    // page history left.
                    OrderCallBackObject.getiLoginCallBack().LoginComplete(false, "201");
                    //发送1009上报
                    G18SDK.getInstance().sendReport(1009);
                    finish();
                }

            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults, from an interrupted request, counts as refused.
        if (requestCode == WRITE_REQUEST_PERMISSION) {
            // The dialog opens either way; granted only decides whether the screenshot also goes
            // to the gallery.
            showQuickLoginAccountAlertDialog(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Not cancelable, so the confirm button is the only way to close it; confirming saves a
     * screenshot of this very dialog and then answers the page's alert.
     */
    private void showQuickLoginAccountAlertDialog(boolean granted) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AccountChangeActivity.this);
        builder.setTitle(getResources().getString(R.string.QuickLoginAccountAlertDialog));
        builder.setMessage(saveJsAlertMessage);

        builder.setPositiveButton(getResources().getString(R.string.confirm), (dialog, which) -> {

            // The DialogInterface passed to the listener is the AlertDialog that was shown, so it
            // can be captured.
            screenshotDialog = (AlertDialog) dialog;

            saveToGallery(screenshotDialog, granted);

            // saveToGallery catches every Throwable, so the page's alert is confirmed even when
            // saving the screenshot fails.
            saveJsAlertJsResult.confirm();
        });

        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Captures the dialog window's root view as a bitmap, writes it as JPEG to the gallery when
     * granted, and always writes it to the app files folder; any error along the way is only
     * printed.
     */
    private void saveToGallery(AlertDialog alertDialog, boolean granted) {

        String fileName = "G18_" + System.currentTimeMillis();


        try {

            View decorView = alertDialog.getWindow().getDecorView().getRootView();

            //獲取DecorView的DrawingCache
            decorView.setDrawingCacheEnabled(true);

            // Copied because the cached bitmap is released once caching is switched off on the
            // next step.
            Bitmap snapshotByBitmap = Bitmap.createBitmap(decorView.getDrawingCache());

            decorView.setDrawingCacheEnabled(false);


            if (granted) {

                //插入图库，获取插入后的uri
                Uri insertUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, putContentValues(fileName));
                //获取ContentResolver
                ContentResolver resolver = AccountChangeActivity.this.getContentResolver();
                OutputStream outputStream = null;
                if (insertUri != null) {
                    outputStream = resolver.openOutputStream(insertUri);
                    saveImageToStream(snapshotByBitmap, outputStream);

                    //更新图库
                    resolver.update(insertUri, putContentValues(fileName), null, null);
                }

            }


            //save the screenshot to the app's files directory
            File saveFile = new File(createAppFolderAndGetPath(AccountChangeActivity.this) + "/" + fileName + ".jpg");

            // This copy is written whether or not permission was granted.
            FileOutputStream fileOutputStream = new FileOutputStream(saveFile);

            saveImageToStream(snapshotByBitmap, fileOutputStream);

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * DATE_TAKEN is stored as the current millisecond time in text form; the capacity of 3 matches
     * the three values put.
     */
    private ContentValues putContentValues(String fileName) {
        // 设置文件参数到ContentValues中
        final ContentValues values = new ContentValues(3);

        // 文件名称
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis() + "");

        return values;
    }

    private void saveImageToStream(Bitmap mBitmap, OutputStream outputStream) {
        // JPEG at quality 80; the stream is flushed and closed here, so callers must not write to
        // it afterwards.
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        try {
            outputStream.flush();
            // A failure to flush or close is only printed, and the caller is not told.
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the app's external files directory, falls back to the internal files directory, and
     * returns null only when both are unavailable.
     */
    private File createAppFolderAndGetPath(Context con) {
        if (con.getExternalFilesDir(null) == null) {
            if (con.getFilesDir() == null) {
                return null;
            } else {
                return new File(String.valueOf(con.getFilesDir()));
            }
        }
        return new File(con.getExternalFilesDir(null).getAbsolutePath());
    }


    @Override
    public void onBackPressed() {
        // Back walks the page history first; only on the first page does it end the flow with code
        // 201 and close the activity.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            OrderCallBackObject.getiLoginCallBack().LoginComplete(false, "201");
            finish();
        }
    }
}
