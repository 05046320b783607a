/*
 * A dialog fragment that takes the total, method list and order id from the Bundle made by
 * toBundle and shows them. On confirm it shows a spinner and posts token, orderId, payMethod and
 * amount to the recharge endpoint. An answer with code 0 opens the returned pay URL externally and
 * reports the order id and total to OnPaymethodCallback; other codes, HTTP errors and parse errors
 * report onFailure. Each answer sets isAnswered before dismissal, so onDismiss reports a
 * cancellation with code 201 only when the user closed the dialog first.
 */
package tw.talmetro.g18sdk.payment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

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
import tw.talmetro.g18sdk.data.PayMethodList;
import tw.talmetro.g18sdk.data.PayUrlAddress;
import tw.talmetro.g18sdk.data.ResultBody;

/**
 * Shows the order total and the payment methods, and on confirm opens the chosen method's pay page.
 */
public class PayMethodSelectDialog extends BaseDialogFragment {
    private static final String EXTRA_TOTAL_PRICE = "total_price";
    private static final String EXTRA_METHODS = "methods";
    private static final String EXTRA_ORDER_ID = "order_id";

    private final PayMethodListAdapter adapter = new PayMethodListAdapter();
    private AppCompatTextView totalPriceView;
    private AppCompatButton confirmButton;
    private LoadingSpinnerDialog loadingDialog;
    /**
     * Set by either network outcome before the dialog dismisses itself, so onDismiss does not send
     * a second, cancelling answer.
     */
    private boolean isAnswered = false;

    public interface OnPaymethodCallback {

        /**
         * paymentId carries the order id from the recharge answer; filledPrice is the total this
         * dialog was shown with.
         */
        void onSuccess(String paymentId, double filledPrice);

        /**
         * code is the server's non-zero code, the HTTP status, -1 for other errors, or 201 when
         * the dialog closed unanswered.
         */
        void onFailure(int code, String message);
    }

    private OnPaymethodCallback callback;

    /**
     * Copies methods into an ArrayList because the Bundle stores parcelable lists only as
     * ArrayList.
     */
    public static Bundle toBundle(double totalPrice, List<PayMethodList> methods, String orderId) {
        Bundle bundle = new Bundle();
        bundle.putDouble(EXTRA_TOTAL_PRICE, totalPrice);
        bundle.putParcelableArrayList(EXTRA_METHODS, new ArrayList<>(methods));
        bundle.putString(EXTRA_ORDER_ID, orderId);
        return bundle;
    }

    public void setCallback(OnPaymethodCallback callback) {
        this.callback = callback;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_pay_method_select;
    }

    @Override
    protected void initView(View view) {
        // Made with the host activity, so its lifecycle callbacks hide the spinner whenever an
        // activity pauses.
        loadingDialog = new LoadingSpinnerDialog(getActivity());
        totalPriceView = view.findViewById(R.id.content);
        confirmButton = view.findViewById(R.id.confirm);
        RecyclerView methodList = view.findViewById(R.id.pay_method_list);
        methodList.setLayoutManager(new LinearLayoutManager(getActivity()));
        methodList.setAdapter(adapter);
        view.findViewById(R.id.pay_method_close).setOnClickListener(view1 -> dismissAllowingStateLoss());
    }

    @Override
    protected void initData() {
        // Missing arguments fall back to an empty Bundle: the total reads 0.0, and the order id
        // and method list read null.
        Bundle arguments = (getArguments() != null) ? getArguments() : Bundle.EMPTY;
        double totalPrice = arguments.getDouble(EXTRA_TOTAL_PRICE);
        String orderId = arguments.getString(EXTRA_ORDER_ID);
        // String.format gives the double's Java text, such as "1500.0", or "1.0E7" for ten
        // million, which BigDecimal still parses into "$10,000,000".
        TextHelper.setTextCurrencyAmount(totalPriceView, String.format("%s", totalPrice));
        adapter.submitList(arguments.getParcelableArrayList(EXTRA_METHODS));

        // orderId and totalPrice are captured once here, so every confirm tap posts the same
        // order.
        confirmButton.setOnClickListener(view -> recharge(orderId, totalPrice));
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Closed before any answer reached the callback: the purchase is cancelled.
        if (callback != null && !isAnswered)
            callback.onFailure(201, getResources().getString(R.string.buy_item_cancel));
    }

    private void recharge(String orderId, double totalPrice) {
        PayMethodList method = adapter.getSelectedMethod();
        // With no method selected only a hint toast appears: no request is made and the dialog
        // stays open.
        if (method == null) {
            Toast.makeText(getActivity(), R.string.choose_pay_method, Toast.LENGTH_SHORT).show();
            return;
        }
        loadingDialog.show();
        // culture goes in the URL because post sends toQuery as the body and leaves the URL as
        // given.
        RequestParams params = new RequestParams(ServerRoute.recharge_api + "?culture=" + Memorizer.getInstance(getActivity()).getLang());
        // 15000 ms matches the RequestParams defaults, so these two lines leave the timeouts as
        // they were.
        params.setConnectTimeout(15000);
        params.setReadTimeout(15000);
        params.addParameter("token", Memorizer.getInstance(getActivity()).getToken());
        params.addParameter("orderId", orderId);
        params.addParameter("payMethod", method.getId());
        // The double goes through String.valueOf when encoded, so 1500.0 is sent as "1500.0".
        params.addParameter("amount", totalPrice);
        HttpManagerImpl.getInstance().post(params, new Callback.PrepareCallback<String, ResultBody<PayUrlAddress>>() {
            @Override
            public ResultBody<PayUrlAddress> prepare(String rawData) throws Throwable {
                // Runs on the worker thread; a parse failure here reaches onError with
                // isOnCallback false.
                return PayUrlAddress.format(rawData);
            }

            @Override
            public void onSuccess(ResultBody<PayUrlAddress> result) {
                loadingDialog.hide();
                // Marked before dismissAllowingStateLoss triggers onDismiss, so the cancel report
                // is suppressed.
                isAnswered = true;
                // Code 0 is success: the pay page opens in whatever app handles the URL while this
                // dialog closes.
                if (result.getCode() == 0) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result.getData().getPayUrl())));
                    if (callback != null) {
                        callback.onSuccess(result.getData().getOrderId(), totalPrice);
                    }
                } else {
                    Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    if (callback != null) {
                        callback.onFailure(result.getCode(), result.getMessage());
                    }
                }
                // dismissAllowingStateLoss still closes the dialog if the answer arrives after the
                // host has saved its state.
                dismissAllowingStateLoss();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                loadingDialog.hide();
                isAnswered = true;
                // An HTTP error keeps its status and message; any other failure, including a throw
                // from onSuccess, reports -1 with the generic failure text.
                int code = (ex instanceof HttpException) ? ((HttpException) ex).getCode() : -1;
                String message = (ex instanceof HttpException) ? ex.getMessage() : getResources().getString(R.string.buy_item_fail);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                if (callback != null) {
                    callback.onFailure(code, message);
                }
                dismissAllowingStateLoss();
            }
        });
    }
}
