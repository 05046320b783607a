/*
 * Holds the API endpoint addresses as static strings, each a base URL plus a fixed path. The
 * values built at class load can be replaced: constructing ServerRoute with a URL rewrites every
 * API address from that base, and getUrl requests configuration files from a list of hosts and,
 * for each successful response with a non-empty base URL, constructs a ServerRoute to apply it.
 * Other classes read the static fields when they build requests, so they pick up whatever values
 * were applied last.
 */
package tw.talmetro.g18sdk;

import java.util.Objects;

import tw.talmetro.g18sdk.core.ApplicationProvider;
import tw.talmetro.g18sdk.core.HttpManagerImpl;
import tw.talmetro.g18sdk.core.callback.Callback;
import tw.talmetro.g18sdk.core.http.RequestParams;
import tw.talmetro.g18sdk.core.util.LogUtil;
import tw.talmetro.g18sdk.data.ResultBody;
import tw.talmetro.g18sdk.data.UrlInfo;

public class ServerRoute {
    private static final String login_api_uri = "/Open/LoginAccount";
    private static final String change_account_api_uri = "/Open/accountChangeOnline";
    private static final String buy_point_api_uri = "/Open/recharge";
    private static final String chat_api_uri = "/chat/list";
    private static final String quick_login_api_uri = "/api/Open/quickLogin";
    private static final String get_player_info_uri = "/api/Open/getUserInfoByToken";
    private static final String get_point_api_uri = "/api/Open/getPointByToken";
    private static final String buy_item_api_uri = "/api/Open/buyItemInit";
    private static final String check_item_order_api_uri = "/api/Open/checkGameOrderAndroid";
    private static final String report_api_uri = "/api/Open/report";
    private static final String pay_methods_api_uri = "/api/Open/PayMethods";
    private static final String recharge_api_uri = "/api/Open/Recharge";

    /**
     * Used only for the initial values below; the URL constructor does not change it.
     */
    public static String openBaseUrl = "https://api.example";
    public static String login_api = openBaseUrl + login_api_uri;
    public static String change_account_api = openBaseUrl + change_account_api_uri;
    public static String buy_point_api = openBaseUrl + buy_point_api_uri;
    public static String chat_api = openBaseUrl + chat_api_uri;
    public static String quick_login_api = openBaseUrl + quick_login_api_uri;
    public static String get_player_info = openBaseUrl + get_player_info_uri;
    public static String get_point_api = openBaseUrl + get_point_api_uri;
    public static String buy_item_api = openBaseUrl + buy_item_api_uri;
    public static String check_item_order_api = openBaseUrl + check_item_order_api_uri;
    public static String report_api = openBaseUrl + report_api_uri;
    public static String pay_methods_api = openBaseUrl + pay_methods_api_uri;
    public static String recharge_api = openBaseUrl + recharge_api_uri;

    /**
     * The portal and download addresses are not rebuilt by the URL constructor, so they keep these
     * values.
     */
    public static String page_index = "https://portal.example/";
    public static String download_latest_url = "https://portal.example/download";

    public ServerRoute() {}

    /**
     * Writes only static fields, so building an instance changes the routes for the whole process;
     * the instance itself holds no state.
     */
    public ServerRoute(String url) {
        login_api = url + login_api_uri;
        change_account_api = url + change_account_api_uri;
        buy_point_api = url + buy_point_api_uri;
        chat_api = url + chat_api_uri;
        quick_login_api = url + quick_login_api_uri;
        get_player_info = url + get_player_info_uri;
        get_point_api = url + get_point_api_uri;
        buy_item_api = url + buy_item_api_uri;
        check_item_order_api = url + check_item_order_api_uri;
        report_api = url + report_api_uri;
        pay_methods_api = url + pay_methods_api_uri;
        recharge_api = url + recharge_api_uri;
    }

    public static void getUrl() {
        // Without a network connection nothing is requested and the current routes remain.
        if(!ApplicationProvider.isConnected()) {
            LogUtil.e("network not connect!");
            return;
        }
        String[] url_array = new String[] {
            "http://203.0.113.1:8989/baseUrl.json",
            "http://203.0.113.2:8989/baseUrl.json",
            "http://203.0.113.3:8989/baseUrl.json",
            "http://203.0.113.4:8989/baseUrl.json",
            "http://203.0.113.5:8989/baseUrl.json"
        };
        // The system property g18sdk.route, when set, is the only place asked for the base URL.
        if (System.getProperty("g18sdk.route") != null) {
            url_array = new String[] { System.getProperty("g18sdk.route") };
        }
        // One timestamp is shared by all requests in this call, and it gives each call a query
        // string that differs from earlier calls.
        long timestamp = System.currentTimeMillis();
        // A request goes to every address in the list; the loop does not wait for one to fail
        // before trying the next.
        for (String path : url_array) {
            String url = path + "?v=" + timestamp;

            RequestParams params = new RequestParams(url);
            // Both connect and read limits are 15 seconds, written as milliseconds.
            params.setConnectTimeout(15*1000);
            params.setReadTimeout(15*1000);
            HttpManagerImpl.getInstance().get(params, new Callback.PrepareCallback<String, ResultBody<UrlInfo>>() {
                @Override
                public ResultBody<UrlInfo> prepare(String rawResult) throws Throwable {
                    // The raw body is parsed into a result body by UrlInfo.format before onSuccess
                    // receives it.
                    return UrlInfo.format(rawResult);
                }

                @Override
                public void onSuccess(ResultBody<UrlInfo> result) {
                    String open_base_url = result.getData().getOpenBaseUrl();
                    // An empty base URL leaves the routes unchanged. When several hosts succeed,
                    // each one rewrites the routes, so the response handled last decides them.
                    if(!Objects.equals(open_base_url, "")) {
                        new ServerRoute(open_base_url);
                    }
                }

            });
        }
    }
}
