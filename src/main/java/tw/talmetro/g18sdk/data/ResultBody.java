package tw.talmetro.g18sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server answer: its code, its message and its data.
 */
public class ResultBody<T> {

    private final T data;
    private final int code;
    private final String message;

    private ResultBody(T data, int code, String message) {
        this.data = data;
        this.code = code;
        this.message = message;
    }

    public static <T> ResultBody<T> create(T data, int code, String message) {
        return new ResultBody<>(data, code, message);
    }

    public static <T> ResultBody<T> create(int code, String message) {
        return new ResultBody<>(null, code, message);
    }

    /**
     * A missing "code" reads as 0, a missing "message" as ""; "data" is kept as its text, or null
     * when absent.
     */
    public static ResultBody<String> format(final String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        String data = obj.has("data") ? obj.optString("data") : null;
        return create(data, obj.optInt("code"), obj.optString("message"));
    }

    public T getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
