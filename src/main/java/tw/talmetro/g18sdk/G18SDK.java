/*
 * Provides the SDK's process-wide entry point. getInstance lazily creates one G18SDK, using
 * double-checked locking on a volatile field. Callers must call register before player, payment or
 * sendReport, which otherwise throw IllegalArgumentException. Registration stores platform and
 * game id in OrderCallBackObject, keeps the application context, calls ServerRoute.getUrl and sets
 * the language. sendReport posts numbered progress codes, each signed with an MD5 digest, to the
 * report endpoint.
 */
package tw.talmetro.g18sdk;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import tw.talmetro.g18sdk.core.ApplicationProvider;
import tw.talmetro.g18sdk.core.HttpManagerImpl;
import tw.talmetro.g18sdk.core.callback.Callback;
import tw.talmetro.g18sdk.core.http.RequestParams;
import tw.talmetro.g18sdk.core.util.LogUtil;
import tw.talmetro.g18sdk.core.util.SetLanguage;
import tw.talmetro.g18sdk.core.util.TextHelper;
import tw.talmetro.g18sdk.data.Memorizer;
import tw.talmetro.g18sdk.data.ResultBody;
import tw.talmetro.g18sdk.mode.PayApiMode;
import tw.talmetro.g18sdk.mode.PlayerApiMode;
import tw.talmetro.g18sdk.payment.OrderCallBackObject;

public class G18SDK extends AppCompatActivity implements G18SDKApi {


    private volatile static G18SDKApi helper;
    public static int code = 0;

    /**
     * Set by either register overload and checked by player, payment and sendReport; it stays
     * false until one of them runs.
     */
    private boolean isRegisterCompleted = false;
    /**
     * Created on the first payment() call and reused after that, so the callback that cashReturn
     * reads through payment() stays in place across calls.
     */
    private PayApiMode payApiMode;

    public static G18SDKApi getInstance() {
        if (helper == null) {
            synchronized (G18SDK.class) {
                if (helper == null) {
                    helper = new G18SDK();
                }
            }
        }

        return helper;
    }


    /**
     * Same as the four-argument overload, with the language fixed to "zh-tw".
     */
    @Override
    public void register(Context context, String platform, String gameId) {
        if (context == null) {
            throw new NullPointerException("context is null!");
        }


        // The application context is registered, not the caller's own context.
        ApplicationProvider.register(context.getApplicationContext());

        OrderCallBackObject.setPlatform(platform);
        OrderCallBackObject.setGameId(gameId);
        ServerRoute.getUrl();

        // default
        String language = "zh-tw";
        SetLanguage.set(context, language);

        isRegisterCompleted = true;
    }

    @Override
    public void register(Context context, String platform, String gameId, String language) {
        if (context == null) {
            throw new NullPointerException("context is null!");
        }

        ApplicationProvider.register(context.getApplicationContext());

        OrderCallBackObject.setPlatform(platform);
        OrderCallBackObject.setGameId(gameId);
        ServerRoute.getUrl();
        SetLanguage.set(context, language);

        isRegisterCompleted = true;
    }

    @Override
    public PlayerApiMode player() {
        if (!isRegisterCompleted) {
            throw new IllegalArgumentException("registration not completed!");
        }
        return new PlayerApiMode();
    }

    @Override
    public PayApiMode payment() {
        if (!isRegisterCompleted) {
            throw new IllegalArgumentException("registration not completed!");
        }
        if (payApiMode == null) {
            payApiMode = new PayApiMode();
        }
        return payApiMode;
    }


    @Override
    public void sendReport(int code) {
        if (!isRegisterCompleted) {
            throw new IllegalArgumentException("registration not completed!");
        }
        if (!ApplicationProvider.isConnected()) {
            LogUtil.e("network not connect!");
            return;
        }

        Context context = ApplicationProvider.getAppContext();

        String token = Memorizer.getInstance(context).getToken();
        String gameId = OrderCallBackObject.getGameId();
        String deviceId = Memorizer.getInstance(context).getDeviceId();
        String randomStr = TextHelper.random(8);
        String culture = Memorizer.getInstance(context).getLang();
        // The digest covers code, game id, token, device id and the 8-character random string,
        // followed by a fixed key string. A null token or device id is concatenated as "null". For
        // example, code 1004 starts the input with "1004".
        String sign = TextHelper.md5(code + gameId + token + deviceId + randomStr + "YOUR_REPORT_SIGN_KEY");
        RequestParams params = new RequestParams(ServerRoute.report_api + "?culture=" + culture);
        params.addParameter("node", code);
        params.addParameter("gameId", gameId);
        params.addParameter("token", token);
        params.addParameter("deviceId", deviceId);
        params.addParameter("randomStr", randomStr);
        params.addParameter("sign", sign);
        // The response only matters for logging: success logs a debug line, and a failure logs its
        // message without a retry.
        HttpManagerImpl.getInstance().post(params, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String originData) throws Throwable {
                return ResultBody.format(originData);

            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                LogUtil.d("上报成功");
            }

            @Override
            public void onError(Throwable t, boolean isOnCallback) {
                LogUtil.e(t.getMessage());
            }
        });
    }

}
