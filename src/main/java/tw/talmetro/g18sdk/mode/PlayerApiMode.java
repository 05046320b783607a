/*
 * Fetches the signed-in player's profile and point balance from the server. Both methods read the
 * token and language from Memorizer through the application context, POST the token with 15-second
 * timeouts, and pass the parsed ResultBody to the callback only when its code is 0. Any other
 * code, an HttpException or any other error becomes onFailure instead. A null callback skips every
 * notification, and nothing here shows UI or sends reports.
 */
package tw.talmetro.g18sdk.mode;

import org.json.JSONObject;

import tw.talmetro.g18sdk.IApiCallback;
import tw.talmetro.g18sdk.ServerRoute;
import tw.talmetro.g18sdk.core.ApplicationProvider;
import tw.talmetro.g18sdk.core.HttpManagerImpl;
import tw.talmetro.g18sdk.core.callback.Callback;
import tw.talmetro.g18sdk.core.ex.HttpException;
import tw.talmetro.g18sdk.core.http.RequestParams;
import tw.talmetro.g18sdk.core.util.TextHelper;
import tw.talmetro.g18sdk.data.Memorizer;
import tw.talmetro.g18sdk.data.PlayerInfo;
import tw.talmetro.g18sdk.data.ResultBody;

public class PlayerApiMode implements IApiCallback.OnPlayerApiCallback {

    public PlayerApiMode() {

    }

    /**
     * PlayerInfo.format parses the response, and onSuccess receives the whole ResultBody, not just
     * its data.
     */
    @Override
    public void getPlayerInfo(final IApiCallback.OnPlayerInfoCallback callback) {
        String token = Memorizer.getInstance(ApplicationProvider.getAppContext()).getToken();
        String lang = Memorizer.getInstance(ApplicationProvider.getAppContext()).getLang();
        RequestParams params = new RequestParams(ServerRoute.get_player_info + "?culture=" + lang);
        params.setConnectTimeout(15000);
        params.setReadTimeout(15000);
        params.addParameter("token", token);
        HttpManagerImpl.getInstance().post(params, new Callback.PrepareCallback<String, ResultBody<PlayerInfo>>() {
            @Override
            public ResultBody<PlayerInfo> prepare(String rawData) throws Throwable {
                return PlayerInfo.format(rawData);
            }

            @Override
            public void onSuccess(ResultBody<PlayerInfo> result) {
                //成功
                if (callback != null) {
                    if (result.getCode() == 0) {
                        callback.onSuccess(result);
                    } else {
                        //失敗
                        callback.onFailure(result.getCode(), result.getMessage());
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                //失敗
                if (callback != null) {
                    String message;
                    // An HttpException passes on its code and message; other errors use code -1
                    // with the exception message, or an empty string when TextHelper.isNotEmpty
                    // rejects that message.
                    if (ex instanceof HttpException) {
                        HttpException e = (HttpException) ex;
                        int errorCode = e.getCode();
                        message = e.getMessage();
                        callback.onFailure(errorCode, message);
                    } else {
                        message = TextHelper.isNotEmpty(ex.getMessage()) ? ex.getMessage() : "";
                        callback.onFailure(-1, message);
                    }
                }
            }
        });
    }

    /**
     * Parses the response by hand rather than through a data class, producing a ResultBody whose
     * data is the point balance as a Double.
     */
    @Override
    public void getPlayPoint(final IApiCallback.OnPlayerPointCallback callback) {
        String token = Memorizer.getInstance(ApplicationProvider.getAppContext()).getToken();
        String lang = Memorizer.getInstance(ApplicationProvider.getAppContext()).getLang();
        RequestParams params = new RequestParams(ServerRoute.get_point_api + "?culture=" + lang);
        params.setConnectTimeout(15000);
        params.setReadTimeout(15000);
        params.addParameter("token", token);
        HttpManagerImpl.getInstance().post(params, new Callback.PrepareCallback<String, ResultBody<Double>>() {
            @Override
            public ResultBody<Double> prepare(String rawData) throws Throwable {
                JSONObject jObj = new JSONObject(rawData);
                // optInt yields 0 when code is missing, so a response without a code field is
                // treated as success in onSuccess.
                int code = jObj.optInt("code");
                String message = jObj.optString("message");
                JSONObject objData = null;
                if (jObj.has("data")) {
                    objData = jObj.optJSONObject("data");
                }
                // The balance stays 0 when data is absent, is not an object, or lacks a point key;
                // a point value that is not a number gives NaN from optDouble.
                double point = 0;
                if ((objData != null) && (objData.has("point"))) {
                    point = objData.optDouble("point");
                }
                return ResultBody.create(point, code, message);
            }

            @Override
            public void onSuccess(ResultBody<Double> result) {
                //成功
                if (callback != null) {
                    if (result.getCode() == 0) {
                        callback.onSuccess(result);
                    } else {
                        //失敗
                        callback.onFailure(result.getCode(), result.getMessage());
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                //失敗
                if (callback != null) {
                    String message;
                    // Same error mapping as getPlayerInfo: the HTTP code and message, otherwise -1
                    // with the message or an empty string.
                    if (ex instanceof HttpException) {
                        HttpException e = (HttpException) ex;
                        int errorCode = e.getCode();
                        message = e.getMessage();
                        callback.onFailure(errorCode, message);
                    } else {
                        message = TextHelper.isNotEmpty(ex.getMessage()) ? ex.getMessage() : "";
                        callback.onFailure(-1, message);
                    }
                }
            }
        });
    }
}
