/*
 * Robolectric tests for the SDK core without any activity: registration, reports, the encrypted
 * preference store, the player API and the HTTP manager. register passes platform "P" and game
 * "7", then waits until the routes point at the test server. call runs a request and waits until a
 * callback has appended to got, the list that every callback here writes into. The tests check
 * what was sent by using tokens issued by the test server and the reports it recorded.
 */
package tw.talmetro.g18sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.game.PlatformTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import tw.talmetro.g18sdk.core.HttpManagerImpl;
import tw.talmetro.g18sdk.core.callback.Callback;
import tw.talmetro.g18sdk.core.http.RequestParams;
import tw.talmetro.g18sdk.data.KeyStoreHelper;
import tw.talmetro.g18sdk.data.Memorizer;
import tw.talmetro.g18sdk.data.PlayerInfo;
import tw.talmetro.g18sdk.data.ResultBody;
import tw.talmetro.g18sdk.data.SharedPreferencesHelper;
import tw.talmetro.g18sdk.mode.PlayerApiMode;
import tw.talmetro.g18sdk.payment.OrderCallBackObject;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest extends PlatformTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * got holds callback results in arrival order, and call's wait depends on each callback adding
     * an entry.
     */
    private final List<Object> got = new ArrayList<>();

    private void register() {
        G18SDK.getInstance().register(app, "P", "7");
        // The routes are set after register returns, so waiting for report_api to start with the
        // base URL ensures that later requests reach the test server.
        await(() -> ServerRoute.report_api.startsWith(server.baseUrl() + "/"));
    }

    private void call(Runnable request) {
        int size = got.size();
        request.run();
        await(() -> got.size() > size);
    }

    @Test
    public void registerKeepsIdsLanguageAndBaseUrlAndIsRequiredFirst() throws Exception {
        G18SDKApi sdk = G18SDK.getInstance();
        // Before register, player, payment and sendReport each throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, sdk::player);
        assertThrows(IllegalArgumentException.class, sdk::payment);
        assertThrows(IllegalArgumentException.class, () -> sdk.sendReport(1001));

        register();

        assertEquals("P", OrderCallBackObject.getPlatform());
        assertEquals("7", OrderCallBackObject.getGameId());
        // Registering this way stores zh-tw as the language and switches the resource
        // configuration to zh-TW.
        assertEquals("zh-tw", Memorizer.getInstance(app).getLang());
        assertEquals("zh-TW", app.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
        // Each public ServerRoute field whose name ends in _api, plus get_player_info, must now
        // start with the test server's base URL.
        for (Field route : ServerRoute.class.getFields()) {
            if (route.getName().endsWith("_api") || route.getName().equals("get_player_info")) {
                assertTrue(route.getName(), ((String) route.get(null)).startsWith(server.baseUrl() + "/"));
            }
        }
    }

    @Test
    public void sendReportPostsASignedReportOnlyWithANetwork() throws Exception {
        register();
        Memorizer.getInstance(app).saveToken(server.newToken("r1"));
        Memorizer.getInstance(app).saveDeviceId("dev1");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // Report 1005 is sent with no active network, and 1004 is sent after the network is
        // restored. Waiting for 1004 and then finding a single report proves that 1005 never went
        // out, and the report's deviceId matches the saved id.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        G18SDK.getInstance().sendReport(1005);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        G18SDK.getInstance().sendReport(1004);
        await(() -> server.reports.stream().anyMatch(report -> "1004".equals(report.get("node"))));

        assertEquals(1, server.reports.size());
        assertEquals("dev1", server.reports.get(0).get("deviceId"));
    }

    @Test
    public void memorizerStoresValuesEncryptedAndReadsThemBack() {
        Memorizer memorizer = Memorizer.getInstance(app);
        memorizer.saveAccount("user1", "pass1");
        // user1 and pass1 are still read back after this call, so saving with a null username
        // changes neither stored value.
        memorizer.saveAccount(null, "other");
        memorizer.saveToken("tok1");
        memorizer.saveDeviceId("dev1");
        memorizer.saveLoginTime(1234L);
        memorizer.setLang("en");

        SharedPreferences stored = app.getSharedPreferences("tw.skytech.LoginSDK", Context.MODE_PRIVATE);
        // None of the plain values appears anywhere in the preference dump, yet the token entry
        // decrypts back to tok1 with a KeyStoreHelper built on the same context.
        for (String plain : new String[]{"user1", "pass1", "tok1", "dev1"}) {
            assertFalse(plain, stored.getAll().toString().contains(plain));
        }
        assertEquals("tok1", new KeyStoreHelper(app, new SharedPreferencesHelper(app)).decrypt(stored.getString("token", null)));
        assertEquals("user1", memorizer.getUsername());
        assertEquals("pass1", memorizer.getPassword());
        assertEquals("tok1", memorizer.getToken());
        assertEquals("dev1", memorizer.getDeviceId());
        assertEquals(1234L, memorizer.getLoginTime());
        assertEquals("en", memorizer.getLang());
    }

    @Test
    public void playerCallsReportDataServerCodesAndHttpStatus() throws Exception {
        register();
        Memorizer.getInstance(app).saveToken(server.newToken("p1"));
        IApiCallback.OnPlayerInfoCallback info = new IApiCallback.OnPlayerInfoCallback() {
            public void onSuccess(ResultBody<PlayerInfo> data) {
                got.add(data.getData().getAccount() + " " + data.getData().getPoint());
            }

            public void onFailure(int code, String msg) {
                got.add(code + " " + msg);
            }
        };
        IApiCallback.OnPlayerPointCallback point = new IApiCallback.OnPlayerPointCallback() {
            public void onSuccess(ResultBody<Double> data) {
                got.add(data.getData());
            }

            public void onFailure(int code, String msg) {
                got.add(code + " " + msg);
            }
        };
        PlayerApiMode player = G18SDK.getInstance().player();

        // Each request runs three ways: with a valid token, with an unknown token, and with routes
        // pointing at a path the server does not serve. The expected results, in order, are "p1
        // 100" and 100.0, then 401 with the server's message for both calls, then 404 with its
        // reason phrase for both.
        call(() -> player.getPlayerInfo(info));
        call(() -> player.getPlayPoint(point));
        Memorizer.getInstance(app).saveToken("unknown");
        call(() -> player.getPlayerInfo(info));
        call(() -> player.getPlayPoint(point));
        // The routes are plain static fields, so assigning them redirects the next requests.
        ServerRoute.get_player_info = server.baseUrl() + "/api/Open/missing";
        ServerRoute.get_point_api = server.baseUrl() + "/api/Open/missing";
        call(() -> player.getPlayerInfo(info));
        call(() -> player.getPlayPoint(point));

        assertEquals(List.of("p1 100", 100.0, "401 unknown token", "401 unknown token", "404 Not Found", "404 Not Found"), got);
    }

    @Test
    public void httpManagerHandsOnSuccessErrorsToOnErrorAndExtendsAQuery() throws Exception {
        // The URL already has a query, and the token added through addParameter must extend that
        // query rather than replace it; only then does the response carry point 100.
        RequestParams params = new RequestParams(server.baseUrl() + "/api/Open/getPointByToken?culture=en");
        params.addParameter("token", server.newToken("h1"));
        HttpManagerImpl.getInstance().get(params, new Callback.PrepareCallback<String, String>() {
            public String prepare(String rawData) {
                return rawData;
            }

            public void onSuccess(String result) {
                got.add(result);
                // An exception thrown from onSuccess reaches onError with isOnCallback true. got
                // therefore ends with the raw body followed by "thrown true".
                throw new IllegalStateException("thrown");
            }

            public void onError(Throwable ex, boolean isOnCallback) {
                got.add(ex.getMessage() + " " + isOnCallback);
            }
        });
        await(() -> got.size() == 2);

        assertTrue((String) got.get(0), ((String) got.get(0)).contains("\"point\":100"));
        assertEquals("thrown true", got.get(1));
    }
}
