/*
 * Runs the purchase flow for an in-game item. It asks the server to create an order, compares the
 * order total with the player's point balance, and then either opens a point-conversion dialog or
 * fetches the payment methods and opens a method-selection dialog. Results reach the game through
 * the OnBuyGoodsResultCallback given to buyGoods, while OrderCallBackObject receives the order
 * details as static values. A single loading dialog, created in buyGoods, is shared with
 * getPayMethodList, so that method expects buyGoods to have run first on the same instance.
 */
package tw.talmetro.g18sdk.mode;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;

import tw.talmetro.g18sdk.G18SDK;
import tw.talmetro.g18sdk.IApiCallback;
import tw.talmetro.g18sdk.LoadingSpinnerDialog;
import tw.talmetro.g18sdk.R;
import tw.talmetro.g18sdk.ServerRoute;
import tw.talmetro.g18sdk.core.ApplicationProvider;
import tw.talmetro.g18sdk.core.HttpManagerImpl;
import tw.talmetro.g18sdk.core.callback.Callback;
import tw.talmetro.g18sdk.core.ex.HttpException;
import tw.talmetro.g18sdk.core.http.RequestParams;
import tw.talmetro.g18sdk.core.util.BigDecimalHelper;
import tw.talmetro.g18sdk.core.util.LogUtil;
import tw.talmetro.g18sdk.data.Memorizer;
import tw.talmetro.g18sdk.data.PayMethodList;
import tw.talmetro.g18sdk.data.PointOrder;
import tw.talmetro.g18sdk.data.ResultBody;
import tw.talmetro.g18sdk.payment.OrderCallBackObject;
import tw.talmetro.g18sdk.payment.PayMethodSelectDialog;
import tw.talmetro.g18sdk.payment.PointConvertDialog;

public class PayApiMode implements IApiCallback.OnPayApiCallback {

    /**
     * Holds the callback of the latest buyGoods call; each call replaces it, and getCallback
     * returns it.
     */
    private IApiCallback.OnBuyGoodsResultCallback callback;

    /**
     * Created anew by each buyGoods call. Every ending of buyGoods hides it, except the
     * insufficient-balance branch, which leaves it showing until the payment-method request in
     * getPayMethodList ends.
     */
    private LoadingSpinnerDialog loadingDialog;

    public PayApiMode() {

    }

    public IApiCallback.OnBuyGoodsResultCallback getCallback() {
        return callback;
    }

    @Override
    public void buyGoods(final Activity activity, String gameId, final String itemId, final String price, final String quantity, final String gameOrderNo, final String itemName, final String itemDesc, final String cpExtend, String sign, IApiCallback.OnBuyGoodsResultCallback callback) {
        this.callback = callback;
        // These static order details are set before the request, so they are already stored even
        // if the order request later fails; the order id is added only when the request succeeds.
        OrderCallBackObject.setPrice(price);
        OrderCallBackObject.setQuantity(quantity);
        OrderCallBackObject.setItemId(itemId);
        OrderCallBackObject.setItemName(itemName);
        OrderCallBackObject.setCpExtend(cpExtend);
        //顯示loading
        loadingDialog = new LoadingSpinnerDialog(activity);
        String token = Memorizer.getInstance(activity).getToken();
        String lang = Memorizer.getInstance(activity).getLang();
        // The language goes in the culture query parameter and the other fields go in the POST
        // body; both requests in this class use 15-second connect and read timeouts.
        RequestParams params = new RequestParams(ServerRoute.buy_item_api + "?culture=" + lang);
        params.setConnectTimeout(15000);
        params.setReadTimeout(15000);
        params.addParameter("token", token);
        params.addParameter("itemId", itemId);
        params.addParameter("price", price);
        params.addParameter("quantity", quantity);
        params.addParameter("gameOrderNo", gameOrderNo);
        params.addParameter("itemName", itemName);
        params.addParameter("itemDesc", itemDesc);
        params.addParameter("cpExtend", cpExtend);
        params.addParameter("gameId", gameId);
        params.addParameter("sign", sign);
        loadingDialog.show();
        HttpManagerImpl.getInstance().post(params, new Callback.PrepareCallback<String, ResultBody<PointOrder>>() {
            @Override
            public ResultBody<PointOrder> prepare(String rawData) throws Throwable {
                // Turns the raw response text into the ResultBody holding the PointOrder that
                // onSuccess reads.
                return PointOrder.format(rawData);
            }

            @Override
            public void onSuccess(ResultBody<PointOrder> result) {
                // A code of 0 means the server created the order; any other code shows the server
                // message as a toast and passes the code and message to onFailure.
                if (result.getCode() == 0) {
                    PointOrder pointOrder = result.getData();
                    OrderCallBackObject.setOrderId(pointOrder.getOrderId());
                    // Price and quantity strings are parsed, quantity is truncated to an int, and
                    // the two are multiplied: price "12.5" and quantity "3" give a total of 37.5.
                    double dPrice = BigDecimalHelper.format(price).doubleValue();
                    int iQuantity = BigDecimalHelper.format(quantity).intValue();
                    double totalPrice = BigDecimalHelper.multiplyOperation(dPrice, iQuantity).doubleValue();
                    double myPoint = pointOrder.getPoint();
                    // The comparison is strict. With a total of 37.5, a balance of 30 goes to
                    // payment-method selection, while a balance of 37.5 or 40 goes to point
                    // conversion.
                    if (totalPrice > myPoint) {
                        //餘額不足
                        G18SDK.getInstance().sendReport(2004);
                        // The loading dialog stays visible here; getPayMethodList hides it when
                        // its own request finishes.
                        getPayMethodList(activity, totalPrice, pointOrder.getOrderId(), callback);
                    } else {
                        G18SDK.getInstance().sendReport(2003);
                        //顯示點數對換
                        showPointConvertDialog(activity, totalPrice, myPoint, gameId, itemId, quantity, pointOrder.getGameOrderNo(), itemName, itemDesc, cpExtend, callback);
                        // Hidden once the conversion dialog is open, because nothing more is
                        // loaded on this path.
                        loadingDialog.hide();
                    }
                } else {
                    //失敗
                    Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
                    if (callback != null) {
                        callback.onFailure(result.getCode(), result.getMessage());
                    }
                    loadingDialog.hide();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e(ex.getMessage());
                // An HttpException passes on its own code and message; any other error is reported
                // as -1 with the no_method string resource. Both cases send report 9999 and hide
                // the loading dialog.
                if (ex instanceof HttpException) {
                    HttpException e = (HttpException) ex;
                    int code = e.getCode();
                    String message = e.getMessage();
                    if (callback != null) {
                        callback.onFailure(code, message);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(-1, ApplicationProvider.getResources().getString(R.string.no_method));
                    }
                }
                G18SDK.getInstance().sendReport(9999);
                loadingDialog.hide();
            }
        });
    }

    /**
     * Fetches the payment methods for an existing order with a GET request and opens the selection
     * dialog with them. It hides the loading dialog created by buyGoods after a success, a server
     * failure or an error.
     */
    @Override
    public void getPayMethodList(final Activity activity, final double totalPrice, final String orderId, final IApiCallback.OnBuyGoodsResultCallback callback) {
        String token = Memorizer.getInstance(activity).getToken();
        String lang = Memorizer.getInstance(activity).getLang();
        RequestParams params = new RequestParams(ServerRoute.pay_methods_api + "?culture=" + lang);
        params.setConnectTimeout(15000);
        params.setReadTimeout(15000);
        params.addParameter("token", token);
        params.addParameter("orderId", orderId);
        HttpManagerImpl.getInstance().get(params, new Callback.PrepareCallback<String, ResultBody<List<PayMethodList>>>() {
            @Override
            public ResultBody<List<PayMethodList>> prepare(String rawData) throws Throwable {
                return PayMethodList.format(rawData);
            }

            @Override
            public void onSuccess(ResultBody<List<PayMethodList>> result) {
                // On code 0 the method list goes straight to the dialog; any other code toasts the
                // message and calls onFailure.
                if (result.getCode() == 0) {
                    //顯示付款方式選擇
                    showPayMethodSelect(activity, totalPrice, result.getData(), orderId, callback);
                } else {
                    //失敗
                    Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
                    if (callback != null) {
                        callback.onFailure(result.getCode(), result.getMessage());
                    }
                }
                loadingDialog.hide();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e(ex.getMessage());
                // Error mapping matches buyGoods: the HTTP code and message, or -1 with the
                // no_method resource.
                if (ex instanceof HttpException) {
                    HttpException e = (HttpException) ex;
                    int code = e.getCode();
                    String message = e.getMessage();
                    if (callback != null) {
                        callback.onFailure(code, message);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(-1, ApplicationProvider.getResources().getString(R.string.no_method));
                    }
                }
                G18SDK.getInstance().sendReport(9999);
                loadingDialog.hide();
            }
        });
    }

    /**
     * Opens a payment-method dialog that cannot be cancelled, built from the total, the method
     * list and the order id. A dialog failure sends report 2002 and is forwarded to the caller's
     * onFailure.
     */
    @Override
    public void showPayMethodSelect(Activity activity, double totalPrice, List<PayMethodList> methodList, String orderId, final IApiCallback.OnBuyGoodsResultCallback callback) {
        //顯示付款方式選擇
        PayMethodSelectDialog payMethodSelectDialog = new PayMethodSelectDialog();
        Bundle bundle = PayMethodSelectDialog.toBundle(totalPrice, methodList, orderId);
        payMethodSelectDialog.setCancelable(false);
        payMethodSelectDialog.showDialog(activity.getFragmentManager(), PayMethodSelectDialog.class.getSimpleName(), bundle);
        payMethodSelectDialog.setCallback(new PayMethodSelectDialog.OnPaymethodCallback() {

            @Override
            public void onSuccess(String paymentId, double filledPrice) {

            }

            @Override
            public void onFailure(int code, String message) {
                G18SDK.getInstance().sendReport(2002);
                if (callback != null) {
                    callback.onFailure(code, message);
                }
            }
        });
    }

    /**
     * Opens a point-conversion dialog that cannot be cancelled, given the total, the balance, the
     * game id and the order number. The item fields captured here are what onSuccess later
     * receives.
     */
    @Override
    public void showPointConvertDialog(final Activity activity, final double totalPrice, double myPoint, String gameId, final String itemId
            , final String quantity, final String gameOrderNo, final String itemName, final String itemDesc, final String cpExtend, final IApiCallback.OnBuyGoodsResultCallback callback) {
        //顯示點數對換
        PointConvertDialog pointConvertDialog = new PointConvertDialog();
        Bundle bundle = PointConvertDialog.toBundle(totalPrice, myPoint, gameId, gameOrderNo);
        pointConvertDialog.setCancelable(false);
        pointConvertDialog.showDialog(activity.getFragmentManager(), PointConvertDialog.class.getSimpleName(), bundle);
        pointConvertDialog.setCallback(new PointConvertDialog.OnCompletedCallback() {
            @Override
            public void onConvertSuccess(String gameId, String orderNo) {
                if (callback != null) {
                    // On success the caller gets the computed total and the game order number that
                    // the dialog confirmed.
                    callback.onSuccess(gameId, itemId, totalPrice, quantity, orderNo, itemName, itemDesc, cpExtend);
                }
            }

            @Override
            public void onConvertFailure(int code, String message) {
                G18SDK.getInstance().sendReport(2002);
                if (callback != null) {
                    callback.onFailure(code, message);
                }
            }
        });
    }
}
