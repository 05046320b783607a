/*
 * Shows a dialog that asks the player to confirm paying for a game order with points, with the
 * order total and point balance passed in through toBundle. Confirming posts the token, order
 * number and game id to the server, reports the outcome to an optional OnCompletedCallback and
 * closes the dialog. Two flags steer onDismiss: isSuccess suppresses the 201 cancel once a result
 * has been delivered, and isReport suppresses report 2002 after a server reply. A network error
 * therefore produces report 9999 from onError and report 2002 from onDismiss.
 */
package tw.talmetro.g18sdk.payment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import tw.talmetro.g18sdk.G18SDK;
import tw.talmetro.g18sdk.LoadingSpinnerDialog;
import tw.talmetro.g18sdk.R;
import tw.talmetro.g18sdk.ServerRoute;
import tw.talmetro.g18sdk.core.HttpManagerImpl;
import tw.talmetro.g18sdk.core.base.BaseDialogFragment;
import tw.talmetro.g18sdk.core.callback.Callback;
import tw.talmetro.g18sdk.core.ex.HttpException;
import tw.talmetro.g18sdk.core.http.RequestParams;
import tw.talmetro.g18sdk.core.util.TextHelper;
import tw.talmetro.g18sdk.data.Memorizer;
import tw.talmetro.g18sdk.data.ResultBody;

public class PointConvertDialog extends BaseDialogFragment {
    /**
     * toBundle and initData share these argument keys, so both must use the same names.
     */
    private static final String EXTRA_TOTAL_PRICE = "total_price";
    private static final String EXTRA_BALANCE = "balance";
    private static final String EXTRA_GAME_ID = "game_id";
    private static final String EXTRA_GAME_ORDER_NO = "game_order_no";


    private AppCompatTextView totalPriceView;
    private AppCompatTextView balanceView;
    private AppCompatButton confirmButton;
    private LoadingSpinnerDialog loadingDialog;
    /**
     * Nothing resets this to false, so once set it stays set for the life of this dialog instance.
     */
    private boolean isSuccess = false;
    /**
     * This is true only after a server reply; the close button and onError set it false, so
     * onDismiss then sends report 2002.
     */
    private boolean isReport = false;


    public interface OnCompletedCallback {

        void onConvertSuccess(String gameId, String orderNo);

        void onConvertFailure(int code, String msg);
    }

    private OnCompletedCallback callback;

    /**
     * Builds the argument bundle whose four keys initData reads back.
     */
    public static Bundle toBundle(double totalPrice, double balance, String gameId, String gameOrderNo) {
        Bundle bundle = new Bundle();
        bundle.putDouble(EXTRA_TOTAL_PRICE, totalPrice);
        bundle.putDouble(EXTRA_BALANCE, balance);
        bundle.putString(EXTRA_GAME_ID, gameId);
        bundle.putString(EXTRA_GAME_ORDER_NO, gameOrderNo);
        return bundle;
    }

    public void setCallback(OnCompletedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_point_convert;
    }

    @Override
    protected void initView(View view) {
        // The views and the spinner are assigned here and used by initData and usePointConvert, so
        // this has to run before either of them.
        loadingDialog = new LoadingSpinnerDialog(getActivity());
        totalPriceView = view.findViewById(R.id.content);
        balanceView = view.findViewById(R.id.balance);
        confirmButton = view.findViewById(R.id.confirm);
        view.findViewById(R.id.point_convert_close).setOnClickListener(view1 -> {
            // Clearing isReport makes onDismiss send report 2002 when the user closes the dialog.
            isReport = false;
            dismissAllowingStateLoss();
        });
    }

    @SuppressLint("StringFormatMatches")
    @Override
    protected void initData() {
        // With no arguments, Bundle.EMPTY is used, so both ids become null and both amounts 0.0
        // instead of throwing.
        Bundle arguments = (getArguments() != null) ? getArguments() : Bundle.EMPTY;
        String gameId = arguments.getString(EXTRA_GAME_ID);
        String gameOrderNo = arguments.getString(EXTRA_GAME_ORDER_NO);
        double totalPrice = arguments.getDouble(EXTRA_TOTAL_PRICE);
        // %s prints a double in its Java text form, so a total of 150 reaches TextHelper as
        // "150.0" before it is formatted as currency.
        TextHelper.setTextCurrencyAmount(totalPriceView, String.format("%s", totalPrice));
        double balance = arguments.getDouble(EXTRA_BALANCE);
        // The balance is also formatted as a raw double, so 120 shows as the balance label
        // followed by ":120.0".
        balanceView.setText(String.format(getResources().getString(R.string.balance_point) + ":%s", balance));

        confirmButton.setOnClickListener(view -> usePointConvert(gameId, gameOrderNo));
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any server reply or HTTP error sets isSuccess, so this 201 cancel goes out only after
        // the close button or a network error.
        if (callback != null && !isSuccess)
            callback.onConvertFailure(201, getResources().getString(R.string.buy_item_cancel));
        // 關閉視窗回報
        if (!isReport)
            G18SDK.getInstance().sendReport(2002);
    }


    /**
     * 使用點數購買
     *
     * @param gameId      game id
     * @param gameOrderNo order no
     */
    private void usePointConvert(String gameId, String gameOrderNo) {
        loadingDialog.show();
        String token = Memorizer.getInstance(getActivity()).getToken();
        String _language = Memorizer.getInstance(getActivity()).getLang();
        // The language goes in the culture query parameter of the URL, while the token, order
        // number and game id are added as request parameters.
        RequestParams params = new RequestParams(ServerRoute.check_item_order_api + "?culture=" + _language);

        params.setConnectTimeout(15000);
        params.setReadTimeout(15000);
        params.addParameter("token", token);
        params.addParameter("gameOrderNo", gameOrderNo);
        params.addParameter("gameId", gameId);
        HttpManagerImpl.getInstance().post(params, new Callback.PrepareCallback<String, ResultBody<?>>() {

            @Override
            public ResultBody<?> prepare(String result) throws Throwable {
                // Turns the raw response text into a ResultBody before onSuccess sees it.
                return ResultBody.format(result);
            }

            @Override
            public void onSuccess(ResultBody<?> result) {
                // This is set before the callback and the dismiss, so the onDismiss that follows
                // the dismiss adds no 201 cancel on top of this result.
                isSuccess = true;
                // Code 0 is the only success; any other code is shown as a toast and passed on
                // together with the server's message.
                if (result.getCode() == 0) {
                    if (callback != null) {
                        callback.onConvertSuccess(gameId, gameOrderNo);
                    }
                } else {
                    Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    if (callback != null) {
                        callback.onConvertFailure(result.getCode(), result.getMessage());
                    }
                }
                // The spinner is hidden after the callback has run, and the dialog closes whatever
                // the code was.
                loadingDialog.hide();
                // 使用點數購買成功或失敗回報
                isReport = true;
                dismissAllowingStateLoss();
            }

            @Override
            public void onError(Throwable ex, boolean isCallbackError) {
                isReport = false;
                loadingDialog.hide();
                // 網路取得失敗
                G18SDK.getInstance().sendReport(9999);
                // Only an HttpException reaches the callback from here, and it sets isSuccess so
                // that onDismiss adds no cancel. Other errors just show a toast, and onDismiss then
                // reports the 201 cancel.
                if (ex instanceof HttpException) {
                    isSuccess = true;
                    HttpException httpException = (HttpException) ex;
                    int code = httpException.getCode();
                    String msg = httpException.getMessage();
                    if (callback != null)
                        callback.onConvertFailure(code, msg);
                    Toast.makeText(getActivity(), httpException.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.buy_item_fail), Toast.LENGTH_SHORT).show();
                }
                dismissAllowingStateLoss();
            }
        });
    }
}
