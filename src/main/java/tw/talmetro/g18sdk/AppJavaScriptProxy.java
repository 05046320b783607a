/*
 * Connects the login web page to native code. Each @JavascriptInterface method can be called from
 * page script under the name the hosting activity registers, and most of them end by finishing
 * that activity. Login outcomes go out through the ILoginCallBack stored in OrderCallBackObject.
 * showAccount and quick_login share the account and password fields, so showAccount must run first
 * or quick_login sends nulls. Progress codes are posted through G18SDK.sendReport, which throws
 * unless the SDK has been registered.
 */
package tw.talmetro.g18sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import tw.talmetro.g18sdk.core.HttpManagerImpl;
import tw.talmetro.g18sdk.core.callback.Callback;
import tw.talmetro.g18sdk.core.ex.HttpException;
import tw.talmetro.g18sdk.core.http.RequestParams;
import tw.talmetro.g18sdk.core.util.BigDecimalHelper;
import tw.talmetro.g18sdk.core.util.TextHelper;
import tw.talmetro.g18sdk.core.util.UniqueIDHelper;
import tw.talmetro.g18sdk.data.Memorizer;
import tw.talmetro.g18sdk.data.ResultBody;
import tw.talmetro.g18sdk.payment.OrderCallBackObject;

public class AppJavaScriptProxy {

    private static final String TAG = "bigTech";
    private final int WRITE_REQUEST_PERMISSION = 110;
    private final String[] mPermissionList = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final WebView webview;
    /**
     * Filled by showAccount and read by quick_login; both stay null until showAccount has run on
     * this instance.
     */
    private String account;
    private String password;

    private Activity activity = null;

    /**
     * The activity supplies preferences and starts intents, and it is the screen that gets
     * finished once the page reports a result; the WebView receives the generated credentials.
     */
    public AppJavaScriptProxy(Activity activity, WebView webView) {
        this.activity = activity;
        this.webview = webView;
    }

    /**
     * Called by the page after a web login succeeds. It stores the token, assigns a device id on
     * first use (report 1011), closes the login screen, sends report 1004 and tells the game the
     * login succeeded with "200".
     */
    @JavascriptInterface
    public void setToken(String token) {
        Memorizer.getInstance(activity).saveToken(token);
        String deviceId = Memorizer.getInstance(activity).getDeviceId();
        Log.d(TAG, "setToken: " + deviceId);
        // A device id is generated only when none is stored, so later logins keep the first value.
        if (deviceId == null) {
            String uniqueID = UniqueIDHelper.getUniqueID(activity);
            Log.d(TAG, "setToken: " + uniqueID);
            Memorizer.getInstance(activity).saveDeviceId(uniqueID);
            G18SDK.getInstance().sendReport(1011);
        }
        // finish is requested before the game's LoginComplete runs, so the callback executes while
        // the activity is already closing.
        activity.finish();
        G18SDK.getInstance().sendReport(1004);
        ILoginCallBack iLoginCallBack_Return = OrderCallBackObject.getiLoginCallBack();
        if (iLoginCallBack_Return != null) {
            iLoginCallBack_Return.LoginComplete(true, "200");
        }
    }

    /**
     * Creates an 8-character account and password and hands them to the page's callJSAccount
     * function. loadUrl is posted because JavaScript interface methods run off the UI thread, and
     * WebView calls must be made on it.
     */
    @JavascriptInterface
    public void showAccount() {
        account = TextHelper.random(8);
        password = TextHelper.random(8);
        webview.post(() -> {
            webview.loadUrl("javascript:callJSAccount(\"" + account + "\",\"" + password + "\")");
        });

    }

    /**
     * Posts the credentials from showAccount to the quick-login endpoint, together with platform,
     * game id and device id, and passes the stored language as the culture query parameter.
     */
    @JavascriptInterface
    public void quick_login() {
        String lang = Memorizer.getInstance(activity).getLang();
        RequestParams params = new RequestParams(ServerRoute.quick_login_api + "?culture=" + lang);
        params.addParameter("account", account);
        params.addParameter("password", password);
        params.addParameter("platform", OrderCallBackObject.getPlatform());
        params.addParameter("gameId", OrderCallBackObject.getGameId());
        params.addParameter("deviceid", UniqueIDHelper.getUniqueID(activity));

        HttpManagerImpl.getInstance().post(params, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String originData) throws Throwable {
                JSONObject jsonObject = new JSONObject(originData);
                int code = jsonObject.optInt("code");
                String message = jsonObject.optString("message");
                if (code == 0) {
                    return ResultBody.create((jsonObject.getString("data")), code, message);
                } else {
                    return ResultBody.create(code, message);
                }
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                ILoginCallBack iLoginCallBack_Return = OrderCallBackObject.getiLoginCallBack();

                // The success path mirrors setToken: it saves the token, assigns a device id on
                // first use and reports "200", but it sends no report 1004.
                if (result.getCode() == 0) {
                    Memorizer.getInstance(activity).saveToken(result.getData());
                    if (Memorizer.getInstance(activity).getDeviceId() == null) {
                        String uniqueID = UniqueIDHelper.getUniqueID(activity);
                        Memorizer.getInstance(activity).saveDeviceId(uniqueID);
                        G18SDK.getInstance().sendReport(1011);
                    }


                    if (iLoginCallBack_Return != null) {
                        iLoginCallBack_Return.LoginComplete(true, "200");
                    }
                } else {
                    // A server-side failure sends report 1008 and passes the server's code as
                    // text, so code 3 becomes "3".
                    G18SDK.getInstance().sendReport(1008);
                    if (iLoginCallBack_Return != null) {
                        iLoginCallBack_Return.LoginComplete(false, String.format("%s", result.getCode()));
                    }
                }

                // The activity is finished on both branches.
                activity.finish();
            }

            @Override
            public void onError(Throwable t, boolean isOnCallback) {

                G18SDK.getInstance().sendReport(1008);
                ILoginCallBack iLoginCallBack_Return = OrderCallBackObject.getiLoginCallBack();
                if (iLoginCallBack_Return != null) {

                    if (t instanceof HttpException) {
                        iLoginCallBack_Return.LoginComplete(false, String.format("%s", ((HttpException) t).getCode()));
                    } else {
                        iLoginCallBack_Return.LoginComplete(false, String.format("%s", -1));
                    }
                }

                activity.finish();
            }
        });
    }

    /**
     * Called when the payment page returns. It closes the screen and reports success to the
     * purchase callback, using order fields saved in OrderCallBackObject. Price and quantity must
     * be integer strings, or parseInt throws.
     */
    @JavascriptInterface
    public void cashReturn() {
        activity.finish();
        int price = Integer.parseInt(OrderCallBackObject.getPrice());
        int qty = Integer.parseInt(OrderCallBackObject.getQuantity());
        String itemId = OrderCallBackObject.getItemId();
        String serverOrderNo = OrderCallBackObject.getOrderId();
        String productName = OrderCallBackObject.getItemName();
        String extension = OrderCallBackObject.getCpExtend();
        String gameId = OrderCallBackObject.getGameId();


        double bd_price = BigDecimalHelper.format(price).doubleValue();
        int bd_qty = BigDecimalHelper.format(qty).intValue();
        // The total is price times quantity computed with BigDecimal and cut to an int; for
        // example, price "30" and quantity "2" give 60.
        int totalAmount = BigDecimalHelper.multiplyOperation(bd_price, bd_qty).intValue();


        IApiCallback.OnBuyGoodsResultCallback callback = G18SDK.getInstance().payment().getCallback();

        if (callback != null) {

            // Arguments follow the callback's parameter order: the server order number fills
            // orderId, the product name fills cpOrderId, and orderTime is empty.
            callback.onSuccess(gameId, itemId, totalAmount, String.valueOf(qty), serverOrderNo, productName, "", extension);

        }

    }

    /**
     * Lets the page close the activity with no callback and no report.
     */
    @JavascriptInterface
    public void chatReturn() {
        activity.finish();
    }

    /**
     * Opens the fixed download address from ServerRoute in an external viewer; unlike
     * useBrowserOpen, it keeps the activity open and sends no report.
     */
    @JavascriptInterface
    public void useBrowserOpenDownloadLatestUrl() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(ServerRoute.download_latest_url);
        intent.setData(content_url);
        activity.startActivity(intent);
    }

    /**
     * Opens a URL supplied by the page in an external viewer, sends report 2005 and closes the
     * login screen.
     */
    @JavascriptInterface
    public void useBrowserOpen(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        activity.startActivity(intent);
        G18SDK.getInstance().sendReport(2005);
        activity.finish();
    }

    /**
     * Passes an email draft to whichever mail app the user picks from a chooser; the activity
     * stays open.
     */
    @JavascriptInterface
    public void useMailClient(String mailAddress, String mailTitle, String mailBody) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailAddress});
        intent.putExtra(Intent.EXTRA_SUBJECT, mailTitle);
        intent.putExtra(Intent.EXTRA_TEXT, mailBody);
        activity.startActivity(Intent.createChooser(intent, "請選擇郵件發送軟件"));

    }
}
