/*
 * Robolectric tests for the login flow that the game starts through GameHelper.sdkCallFunc, plus
 * static helpers that FloatingViewTest reuses. A "login" call shows a loading dialog, and three
 * seconds later the login page is started for result. That page's WebView then calls the
 * androidAppProxy JavaScript interface, and the outcome reaches Lua, which these tests read as log
 * lines under the tag "Lua". Among the helpers, idle advances the main looper, open turns the
 * latest started intent into a running activity, and login chains these steps and returns the Lua
 * message. The tests also cover failure codes shown as toasts, account change, screenshots saved
 * from page alerts, and which URLs the pages keep in the WebView or send to the browser.
 */
package tw.talmetro.g18sdk;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.game.PlatformTest;
import com.game.core.GameHelper;
import com.game.sdk.GameSdkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tw.talmetro.g18sdk.core.util.UniqueIDHelper;
import tw.talmetro.g18sdk.data.Memorizer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends PlatformTest {
    private GameSdkActivity game;

    @Before
    public void start() {
        game = startGame();
    }

    static void idle(long ms) {
        // This runs main-looper tasks that fall due within ms of simulated time, so idle(0) runs
        // only the work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static List<ShadowLog.LogItem> lua() {
        // Messages sent back to Lua are checked as log entries under this tag, so the list size
        // counts the callbacks so far.
        return ShadowLog.getLogsForTag("Lua");
    }

    static <T extends Activity> T open(Class<T> type) {
        // Running due tasks first lets any posted activity start happen. The latest started intent
        // must then name type, otherwise the assertion fails.
        idle(0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static WebView web(Activity page, int id) {
        return page.findViewById(id);
    }

    static AppJavaScriptProxy js(WebView web) {
        // Both pages register their bridge under the name androidAppProxy, and casting it to
        // AppJavaScriptProxy lets the tests call its methods directly.
        return (AppJavaScriptProxy) shadowOf(web).getJavascriptInterface("androidAppProxy");
    }

    static AlertDialog loginDialog() {
        // The login call must return -1 to its caller and leave a dialog showing; the actual
        // result reaches Lua later.
        assertEquals(-1, GameHelper.sdkCallFunc("login", "", 0, 0, ""));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static GameLoginActivity loginPage(Activity game) {
        AlertDialog dialog = loginDialog();
        // The page is started for result exactly three seconds after the dialog: nothing has
        // started at 2999 ms, and at 3000 ms the GAMELOGIN_CODE request has started and the dialog
        // is gone.
        idle(2999);
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        idle(1);
        assertFalse(dialog.isShowing());
        assertEquals(GameLoginActivity.GAMELOGIN_CODE, shadowOf(game).getNextStartedActivityForResult().requestCode);
        return open(GameLoginActivity.class);
    }

    static String login(Activity game, String token) {
        // calls records how many Lua messages existed beforehand. The wait ends at the first new
        // message, and that message is returned.
        int calls = lua().size();
        js(web(loginPage(game), R.id.playground_webview)).setToken(token);
        await(() -> lua().size() > calls);
        return lua().get(calls).msg;
    }

    static View floating(Activity game) {
        // Every view the shadow window manager holds is scanned for one that contains float_image,
        // and if several match, the last one wins. Null means no floating button is attached.
        View floating = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            if (view.findViewById(R.id.float_image) != null) {
                floating = view;
            }
        }
        return floating;
    }

    private static void assertToast(String part) {
        // The latest toast text is also used as the failure message, so a mismatch shows what was
        // actually displayed.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(part));
    }

    @Test
    public void loginFromLuaOpensThePageAndQuickLoginReachesLua() {
        // With no earlier login, the dialog's positive button is hidden, whereas changePage needs
        // it shown after a login.
        assertEquals(View.GONE, loginDialog().getButton(BUTTON_POSITIVE).getVisibility());
        GameLoginActivity page = loginPage(game);
        WebView web = web(page, R.id.playground_webview);
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // Only the base URL is compared here, and each query parameter is checked separately.
        assertEquals(ServerRoute.login_api, url.buildUpon().clearQuery().toString());
        assertEquals("18", url.getQueryParameter("gameId"));
        assertEquals("G18", url.getQueryParameter("platform"));
        assertEquals(String.valueOf(Memorizer.getInstance(game).getToken()), url.getQueryParameter("token"));
        assertEquals(UniqueIDHelper.getUniqueID(game), url.getQueryParameter("deviceid"));
        assertEquals("en", url.getQueryParameter("culture"));
        assertNull(floating(game));

        js(web).showAccount();
        // showAccount answers through posted work. After the looper runs, the page receives a
        // javascript:callJSAccount(...) URL.
        idle(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:callJSAccount("));
        // A successful quick login finishes the page, toasts success, attaches the floating button
        // and sends sdkBackLogin with the stored token to Lua.
        js(web).quick_login();
        await(() -> !lua().isEmpty());

        assertTrue(page.isFinishing());
        assertEquals("login success", ShadowToast.getTextOfLatestToast());
        assertTrue(floating(game).isAttachedToWindow());
        assertEquals("sdkBackLogin(1, \"1#name#" + Memorizer.getInstance(game).getToken() + "##\")", lua().get(0).msg);
    }

    @Test
    public void failedLoginsToastTheirCodeAndAFailedPlayerInfoLogsInAgain() throws Exception {
        GameLoginActivity page = loginPage(game);
        // With two history entries, the first back press stays in the page. The second finishes it
        // and toasts code 201.
        shadowOf(web(page, R.id.playground_webview)).pushEntryToHistory("a");
        shadowOf(web(page, R.id.playground_webview)).pushEntryToHistory("b");
        page.onBackPressed();
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertToast("code=201");

        GameLoginActivity quick = loginPage(game);
        // This quick login ends with code 1001, finishes the page and attaches no floating button.
        js(web(quick, R.id.playground_webview)).quick_login();
        await(quick::isFinishing);
        assertToast("code=1001");
        assertNull(floating(game));

        // An unknown token still toasts success at once. The player-info request that follows gets
        // 401, which toasts "code = 401" and shows a new loading dialog, so login starts again.
        js(web(loginPage(game), R.id.playground_webview)).setToken("unknown");
        assertEquals("login success", ShadowToast.getTextOfLatestToast());
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        await(() -> ShadowToast.getTextOfLatestToast().contains("code = 401"));
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // After the three-second delay the restarted login page opens. With no active network it
        // finishes at once with code 202, and nothing reaches Lua during this test.
        idle(3000);
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(open(GameLoginActivity.class).isFinishing());
        assertToast("code=202");
        assertTrue(lua().isEmpty());
    }

    @Test
    public void changeAccountFromTheLoadingDialogLogsInWithTheNewToken() throws Exception {
        login(game, server.newToken("first"));
        AccountChangeActivity page = changePage();
        // Once the account-change page has been chosen, waiting past three seconds must not start
        // the login page as well.
        idle(3000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        WebView web = web(page, R.id.playground_account_change_webview);
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals(ServerRoute.change_account_api, url.buildUpon().clearQuery().toString());
        assertEquals(Memorizer.getInstance(game).getToken(), url.getQueryParameter("token"));
        assertEquals("18", url.getQueryParameter("gameId"));
        assertEquals("G18", url.getQueryParameter("platform"));
        assertEquals(UniqueIDHelper.getUniqueID(game), url.getQueryParameter("deviceid"));
        assertEquals("en", url.getQueryParameter("culture"));

        String token = server.newToken("second");
        js(web).setToken(token);
        // setToken finishes the change page immediately. The second sdkBackLogin, carrying the new
        // token, reaches Lua afterwards.
        assertTrue(page.isFinishing());
        await(() -> lua().size() == 2);
        assertEquals("sdkBackLogin(1, \"2#name#" + token + "##\")", lua().get(1).msg);
        assertTrue(floating(game).isAttachedToWindow());
    }

    private AccountChangeActivity changePage() {
        AlertDialog dialog = loginDialog();
        // isShown checks that the button is actually displayed, which happens only after a login
        // has succeeded.
        assertTrue(dialog.getButton(BUTTON_POSITIVE).isShown());
        dialog.getButton(BUTTON_POSITIVE).performClick();
        return open(AccountChangeActivity.class);
    }

    @Test
    public void pageAlertsAskForStorageThenSaveTheirScreenshotAndResolve() throws Exception {
        GameLoginActivity login = loginPage(game);
        alerts(login, web(login, R.id.playground_webview));
        // A token login must succeed here, because the dialog offers an account change only after
        // a login.
        js(web(login, R.id.playground_webview)).setToken(server.newToken("a"));
        AccountChangeActivity change = changePage();
        alerts(change, web(change, R.id.playground_account_change_webview));
    }

    private void alerts(Activity page, WebView web) {
        ShadowContentResolver resolver = shadowOf(page.getContentResolver());
        File folder = page.getExternalFilesDir(null);
        // The loop runs once with storage permission granted and once denied. Each pass first
        // empties the external files folder, so the final file count refers to that pass alone.
        for (boolean granted : new boolean[]{true, false}) {
            int inserts = resolver.getInsertStatements().size();
            for (File file : folder.listFiles()) {
                file.delete();
            }
            List<Boolean> answers = new ArrayList<>();
            // onJsAlert must claim the alert and first request WRITE_EXTERNAL_STORAGE with code
            // 110. The JsResult records each confirm value in answers.
            assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, "u", "account " + granted, new JsResult(r -> answers.add(r.getResult()))));
            ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
            assertEquals(110, request.requestCode);
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            page.onRequestPermissionsResult(110, request.requestedPermissions,
                    new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});

            // The dialog showing the alert's message appears after the permission answer, and the
            // alert stays unresolved until its button is pressed.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("account " + granted, shadowOf(dialog).getMessage().toString());
            assertTrue(answers.isEmpty());
            dialog.getButton(BUTTON_POSITIVE).performClick();
            idle(0);
            assertEquals(List.of(true), answers);
            // Pressing the button confirms the JsResult and saves one G18_*.jpg file in the folder
            // in both passes. Only a granted permission also adds one MediaStore image insert.
            assertEquals(inserts + (granted ? 1 : 0), resolver.getInsertStatements().size());
            if (granted) {
                assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(inserts).getUri());
            }
            assertEquals(1, folder.listFiles((dir, name) -> name.startsWith("G18_") && name.endsWith(".jpg")).length);
        }
    }

    static void opensOtherSitesInTheBrowser(WebView web, String own) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A URL under the page's own route, even with a query, stays in the WebView (false).
        // Another host starts a browser intent for that URL instead (true).
        assertFalse(client.shouldOverrideUrlLoading(web, own + "?next=1"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/"));
        assertEquals("https://other.example/", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getDataString());
        // peek leaves the intent queued, so the queue is cleared before later checks.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @Test
    public void pagesOpenOtherSitesInTheBrowserAndEndOnlyOnTheirOwn500() throws Exception {
        GameLoginActivity login = loginPage(game);
        navigation(login, web(login, R.id.playground_webview), ServerRoute.login_api);
        // This uses a fresh login page, whose token login must succeed before changePage can offer
        // the account change.
        js(web(loginPage(game), R.id.playground_webview)).setToken(server.newToken("a"));
        AccountChangeActivity change = changePage();
        navigation(change, web(change, R.id.playground_account_change_webview), ServerRoute.change_account_api);
    }

    private static void navigation(Activity page, WebView web, String own) {
        opensOtherSitesInTheBrowser(web, own);
        // A 500 on a subresource leaves the page running. Only a main-frame 500 finishes it, and
        // it toasts code 201.
        for (boolean mainFrame : new boolean[]{false, true}) {
            // The dynamic proxy implements WebResourceRequest: isForMainFrame returns the loop
            // flag, and every other method returns null.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                    new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : null);
            shadowOf(web).getWebViewClient().onReceivedHttpError(web, request, new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
            assertEquals(mainFrame, page.isFinishing());
        }
        assertToast("code=201");
    }

    @Test
    public void switchAccountTellsLuaAndIsOffered() {
        // isSwitchAccount must return 1. switchAccount must return -1 and post
        // sdkBackSwitchAccount(0, "") to Lua.
        assertEquals(1, GameHelper.sdkCallFunc("isSwitchAccount", "", 0, 0, ""));
        assertEquals(-1, GameHelper.sdkCallFunc("switchAccount", "", 0, 0, ""));
        assertEquals("sdkBackSwitchAccount(0, \"\")", lua().get(0).msg);
    }
}
