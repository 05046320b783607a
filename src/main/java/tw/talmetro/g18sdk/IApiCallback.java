/*
 * Groups the callback contracts of the player and payment features as nested interfaces. The
 * operation interfaces take result callbacks, and each result callback has a success method
 * carrying the result and a failure method carrying a code and a message.
 */
package tw.talmetro.g18sdk;

import android.app.Activity;

import java.util.List;

import tw.talmetro.g18sdk.data.PayMethodList;
import tw.talmetro.g18sdk.data.PlayerInfo;
import tw.talmetro.g18sdk.data.ResultBody;

public interface IApiCallback {

    interface OnPlayerApiCallback {

        void getPlayerInfo(OnPlayerInfoCallback callback);

        void getPlayPoint(OnPlayerPointCallback callback);

    }


    interface OnPlayerPointCallback {
        void onSuccess(ResultBody<Double> data);

        void onFailure(int code, String msg);

    }


    interface OnPlayerInfoCallback {
        void onSuccess(ResultBody<PlayerInfo> data);

        void onFailure(int code, String msg);

    }


    /**
     * Each payment operation reports its outcome through an OnBuyGoodsResultCallback.
     */
    interface OnPayApiCallback {

        void getPayMethodList(Activity activity, double amount, String culture, OnBuyGoodsResultCallback callback);

        void buyGoods(Activity activity, String gameId, String itemId, String price, String quantity, String gameOrderNo, String itemName,
                      String itemDesc, String cpExtend, String sign, OnBuyGoodsResultCallback callback);

        void showPayMethodSelect(Activity activity, double amount, List<PayMethodList> data, String culture, OnBuyGoodsResultCallback callback);

        void showPointConvertDialog(Activity activity, double point, double virtualPoint, String gameId, String itemId, String quantity,
                                    String gameOrderNo, String itemName, String itemDesc, String cpExtend, OnBuyGoodsResultCallback callback);

    }


    interface OnBuyGoodsResultCallback {
        /**
         * AppJavaScriptProxy.cashReturn calls this with price times quantity as totalAmount and an
         * empty orderTime.
         */
        void onSuccess(String gameId, String productId, double totalAmount, String qty, String orderId, String cpOrderId, String orderTime, String cpExtend);

        void onFailure(int code, String msg);
    }


}
