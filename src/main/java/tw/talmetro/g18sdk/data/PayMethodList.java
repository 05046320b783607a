/*
 * Turns a JSON response into a ResultBody that holds the response code, the message and a list of
 * payment options, one PayMethodList per element of the "data" array. Each option can also travel
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must read
 * and write the fields in the same order. isChecked is never read from JSON; it changes only
 * through setChecked and is carried along only by the parcel.
 */
package tw.talmetro.g18sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 儲值列表
 */
public class PayMethodList implements Parcelable {

    /**
     * id : id
     * name : name
     * rate : 比例
     * min : min
     * max : max
     * fast : 快速金額
     * is_fast : 是否顯示快速
     * is_custom : 是否自訂
     * discount :折扣
     */

    private int id;
    private String name;
    private int rate;
    private int min;
    private int max;
    private String fast;
    private boolean isFast;
    private boolean isCustom;
    private double discount;
    private boolean isChecked;

    public static ResultBody<List<PayMethodList>> format(final String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        int code = obj.optInt("code");
        String message = obj.optString("message");
        JSONArray dataArray = obj.optJSONArray("data");
        List<PayMethodList> payMethodLists = new ArrayList<>();
        // When "data" is missing or is not an array, the loop runs zero times and the result holds
        // an empty list.
        for (int i = 0; i < (dataArray != null ? dataArray.length() : 0); i++) {
            // Each array element is expected to be a JSON object. Missing keys fall back to the
            // opt* defaults: 0 for the ints, "" for the strings, false for the booleans and NaN
            // for discount. For example, an element containing only "id":5 yields id 5, name "",
            // rate 0 and discount NaN.
            payMethodLists.add(
                    PayMethodList.builder(
                            dataArray.optJSONObject(i).optInt("id"),
                            dataArray.optJSONObject(i).optString("name"),
                            dataArray.optJSONObject(i).optInt("rate"),
                            dataArray.optJSONObject(i).optInt("min"),
                            dataArray.optJSONObject(i).optInt("max"),
                            dataArray.optJSONObject(i).optString("fast"),
                            dataArray.optJSONObject(i).optBoolean("is_fast"),
                            dataArray.optJSONObject(i).optBoolean("is_custom"),
                            dataArray.optJSONObject(i).optDouble("discount")
                    )
            );
        }
        return ResultBody.create(payMethodLists, code, message);
    }
    public static PayMethodList builder(int id, String name, int rate, int min, int max, String fast, boolean isFast, boolean isCustom, double discount){
        return new PayMethodList(id, name, rate, min, max, fast, isFast, isCustom, discount);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; each boolean comes back from
     * one byte, with any non-zero value meaning true.
     */
    protected PayMethodList(Parcel in) {
        id = in.readInt();
        name = in.readString();
        rate = in.readInt();
        min = in.readInt();
        max = in.readInt();
        fast = in.readString();
        isFast = in.readByte() != 0;
        isCustom = in.readByte() != 0;
        discount = in.readDouble();
        isChecked = in.readByte() != 0;
    }
    /**
     * isChecked is not a parameter, so it starts as false.
     */
    public PayMethodList(int id, String name, int rate, int min, int max, String fast, boolean isFast, boolean isCustom, double discount) {
        this.id = id;
        this.name = name;
        this.rate = rate;
        this.min = min;
        this.max = max;
        this.fast = fast;
        this.isFast = isFast;
        this.isCustom = isCustom;
        this.discount = discount;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays on the receiving
     * side.
     */
    public static final Creator<PayMethodList> CREATOR = new Creator<PayMethodList>() {
        @Override
        public PayMethodList createFromParcel(Parcel in) {
            return new PayMethodList(in);
        }

        @Override
        public PayMethodList[] newArray(int size) {
            return new PayMethodList[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public String getFast() {
        return fast;
    }

    public void setFast(String fast) {
        this.fast = fast;
    }

    public boolean isFast() {
        return isFast;
    }

    /**
     * An overload of setFast(String): this one sets the isFast flag while the other sets the fast
     * string, and the argument type decides which one runs.
     */
    public void setFast(boolean fast) {
        isFast = fast;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public void setCustom(boolean custom) {
        isCustom = custom;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(rate);
        dest.writeInt(min);
        dest.writeInt(max);
        dest.writeString(fast);
        // Parcel has no boolean write here, so each flag is stored as one byte, 1 or 0.
        dest.writeByte((byte) (isFast ? 1 : 0));
        dest.writeByte((byte) (isCustom ? 1 : 0));
        dest.writeDouble(discount);
        dest.writeByte((byte) (isChecked ? 1 : 0));
    }


}
