/*
 * Turns a JSON response into a ResultBody that holds a PointOrder made from the "point", "orderId"
 * and "gameOrderNo" fields of its "data" object, or only the code and the message when there is no
 * "data".
 */
package tw.talmetro.g18sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 金額轉儲值幣的訂單
 */
public class PointOrder {
    private double point;
    private String orderId;
    private String gameOrderNo;

    public static ResultBody<PointOrder> format(final String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        int code = obj.optInt("code");
        String message = obj.optString("message");
        if (obj.has("data")) {
            // getJSONObject throws if "data" is present but is not an object.
            JSONObject jsonObject = obj.getJSONObject("data");
            // A missing or non-numeric "point" becomes NaN, and missing order fields become "".
            double point = jsonObject.optDouble("point");
            String orderId = jsonObject.optString("orderId");
            String gameOrderNo = jsonObject.optString("gameOrderNo");
            return ResultBody.create(new PointOrder(point, orderId, gameOrderNo), code, message);

        }
        return ResultBody.create(code, message);
      
    }

    public double getPoint() {
        return point;
    }

    public void setPoint(double point) {
        this.point = point;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getGameOrderNo() {
        return gameOrderNo;
    }

    public void setGameOrderNo(String gameOrderNo) {
        this.gameOrderNo = gameOrderNo;
    }

    public PointOrder(double point, String orderId, String gameOrderNo) {
        this.point = point;
        this.orderId = orderId;
        this.gameOrderNo = gameOrderNo;
    }
}
