/*
 * Turns a payment-link JSON response into a ResultBody. When the response's "data" is a JSON
 * object, its fields are copied into a PayUrlAddress, with missing keys set to "", 0 or null.
 * Otherwise the result carries only the code and the message.
 */
package tw.talmetro.g18sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

import tw.talmetro.g18sdk.core.util.LogUtil;

/**
 * 取得金流 url address
 */

public class PayUrlAddress {
    /**
     * qr_url : https://api.example/cashFlow/getCashFlowUrl
     * pay_url : https://pay.example/a731ec1b-2f5e-4eb3-83fd-0473fe848848
     * end_time : 2020-11-02 21:26:19
     * type : 2
     * data : [{"order_id":"ARC2102105UvWewgZxgfu0000042884","amount":"600.00","credit":"600.00","original":"600.00","rate":"100.0000","end_time":"2020-11-02 21:26:19","status":"N","pid":91,"pay":"ZL","bank_status":""}]
     */

    public static PayUrlAddress create(String qr_url, String pay_url, String end_time, int type, String data ,String orderId){
        // Only forwards its arguments to the constructor.
        return new PayUrlAddress(qr_url, pay_url, end_time, type, data, orderId);
    }

    public static ResultBody<PayUrlAddress> format(final String json) throws JSONException {
        // The raw response is logged through LogUtil.e before parsing.
        LogUtil.e(json);
        JSONObject obj = new JSONObject(json);
        int code = obj.optInt("code");
        String message = obj.optString("message");
        // If "data" exists but is not an object, optJSONObject returns null and the method falls
        // through to the result without a body.
        JSONObject jsonObject = obj.has("data") ? obj.optJSONObject("data") : null;
        if (jsonObject != null){
            // A nested "data" value is read with optString, so an array there is kept as its JSON
            // text for later parsing, and a missing one becomes null.
            return ResultBody.create(create(
                    jsonObject.has("qr_url") ? jsonObject.optString("qr_url") : "",
                    jsonObject.has("pay_url") ? jsonObject.optString("pay_url") : "",
                    jsonObject.has("end_time") ? jsonObject.optString("end_time") : "",
                    jsonObject.has("type") ? jsonObject.optInt("type") : 0,
                    jsonObject.has("data") ? jsonObject.optString("data") : null,
                    jsonObject.has("order_id") ? jsonObject.optString("order_id") : ""
            ), code, message);
        }
        return ResultBody.create(code, message);
    }

    private String qrUrl;
    private String payUrl;
    private String endTime;
    private int type;
    private String data;
    private String orderId;

    public String getQrUrl() {
        return qrUrl;
    }

    public void setQrUrl(String qrUrl) {
        this.qrUrl = qrUrl;
    }

    public String getPayUrl() {
        return payUrl;
    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public PayUrlAddress(String qr_url, String pay_url, String end_time, int type, String data, String  orderId) {
        this.qrUrl = qr_url;
        this.payUrl = pay_url;
        this.endTime = end_time;
        this.type = type;
        this.data = data;
        this.orderId = orderId;
    }


}
