/*
 * Extracts the "OpenBaseUrl" string from a JSON response's "data" object into a UrlInfo wrapped in
 * a ResultBody. Without "data", the result carries only the code and the message.
 */
package tw.talmetro.g18sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拿URL
 */
public class UrlInfo {

    /**
     * OpenBaseUrl : Url address
     */

    private final String OpenBaseUrl;
   

    public static ResultBody<UrlInfo> format(final String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        int code = obj.optInt("code");
        String message = obj.optString("message");
        if (obj.has("data")) {
            // Throws a JSONException if "data" exists but is not an object.
            JSONObject jsonObject = obj.getJSONObject("data");
            // A missing key gives "", so the final field is never null from this parser.
            final String OpenBaseUrl = jsonObject.has("OpenBaseUrl") ? jsonObject.optString("OpenBaseUrl") : "";
            return ResultBody.create(new UrlInfo(OpenBaseUrl), code, message);

        }
        return ResultBody.create(code, message);
      
    }


    public UrlInfo(String openBaseUrl) {

        this.OpenBaseUrl = openBaseUrl;
    }
    


    public String getOpenBaseUrl() {
        return OpenBaseUrl;
    }
}
