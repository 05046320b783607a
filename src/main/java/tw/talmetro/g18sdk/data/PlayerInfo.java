/*
 * Turns a player-profile JSON response into a ResultBody that holds a PlayerInfo, or only the code
 * and the message when there is no "data". Unlike the other parsers, it reads every field with
 * getString, so any missing key throws a JSONException to the caller. The fields have no setters
 * and stay as they were constructed.
 */
package tw.talmetro.g18sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 玩家資訊
 */
public class PlayerInfo {

    private String uid;
    private String account;
    private String point;
    private String nickName;
    private String email;
    private String phone;
    private String gender;


    public static ResultBody<PlayerInfo> format(final String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        int code = obj.optInt("code");
        String message = obj.optString("message");
        if (obj.has("data")) {
            // Throws if "data" is present but is not a JSON object.
            JSONObject jsonObject = obj.getJSONObject("data");
            // Any of the seven keys missing stops parsing here or below with a JSONException.
            String uid = jsonObject.getString("uid");
            String account = jsonObject.getString("account");
            String point = jsonObject.getString("point");
            String nickName = jsonObject.getString("nickName");
            String email = jsonObject.getString("email");
            String phone = jsonObject.getString("phone");
            String gender = jsonObject.getString("gender");
            return ResultBody.create(new PlayerInfo(uid, account, point, nickName, email, phone, gender), code, message);

        }
        return ResultBody.create(code, message);
      
    }


    public PlayerInfo(String uid, String account, String point, String nickName, String email, String phone, String gender) {
        this.uid = uid;
        this.account = account;
        this.point = point;
        this.nickName = nickName;
        this.email = email;
        this.phone = phone;
        this.gender = gender;
    }
    


    public String getUid() {
        return uid;
    }

    public String getAccount() {
        return account;
    }

    public String getPoint() {
        return point;
    }

    public String getNickName() {
        return nickName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getGender() {
        return gender;
    }


}
