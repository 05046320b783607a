/*
 * Tests the payment flow the game starts through GameHelper.sdkCallFunc("pay", ...) against the
 * test server. When the balance covers the price, a point-conversion dialog charges points.
 * Otherwise a pay-method dialog opens the recharge page in a browser. Each server error must reach
 * the game as a "pay error, code N msg = ..." toast, and closing a dialog must report "pay
 * canneled". logIn runs before every test: it starts the game and stores a fresh server token, so
 * each test begins logged in with the starting balance.
 */
package tw.talmetro.g18sdk.payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.game.PlatformTest;
import com.game.core.GameHelper;
import com.game.sdk.GameSdkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.List;

import tw.talmetro.g18sdk.AppJavaScriptProxy;
import tw.talmetro.g18sdk.G18SDK;
import tw.talmetro.g18sdk.IApiCallback;
import tw.talmetro.g18sdk.R;
import tw.talmetro.g18sdk.ServerRoute;
import tw.talmetro.g18sdk.data.Memorizer;
import tw.talmetro.g18sdk.data.ResultBody;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends PlatformTest {
    private GameSdkActivity game;
    private String token;

    @Before
    public void logIn() throws Exception {
        game = startGame();
        token = server.newToken("acc");
        Memorizer.getInstance(game).saveToken(token);
    }

    /**
     * Only the last two '#'-separated fields vary between tests; the other fields of the argument
     * string are fixed.
     */
    private static void pay(String amountAndName) {
        GameHelper.sdkCallFunc("pay", "u1#item1#s1#hero#" + amountAndName + "#http://r#x", 0, 0, "");
    }

    private DialogFragment dialog(Class<?> type) {
        DialogFragment[] d = {null};
        // The one-element array lets the lambda keep the fragment it found. The wait ends only
        // once a fragment tagged with the class's simple name exists and its dialog is actually
        // showing.
        await(() -> (d[0] = (DialogFragment) game.getFragmentManager().findFragmentByTag(type.getSimpleName())) != null
                && d[0].getDialog() != null && d[0].getDialog().isShowing());
        // Idling the main looper runs posted work such as the RecyclerView layout, so views read
        // right after this are filled in.
        shadowOf(Looper.getMainLooper()).idle();
        return d[0];
    }

    private static String text(DialogFragment d, int id) {
        return ((TextView) d.getDialog().findViewById(id)).getText().toString();
    }

    private static void click(DialogFragment d, int id) {
        d.getDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(DialogFragment d, int row) {
        RecyclerView list = d.getDialog().findViewById(R.id.pay_method_list);
        // This works only after the list has laid out its rows; getChildAt returns null for a row
        // that is not yet on screen.
        list.getChildAt(row).findViewById(R.id.pay_method_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitToast(String text) {
        await(() -> ShadowToast.showedToast(text));
    }

    private static Intent awaitStarted() {
        Intent[] i = {null};
        // getNextStartedActivity removes the intent it returns, so each call waits for a new
        // start.
        await(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return i[0];
    }

    @Test
    public void payWithEnoughPointsConfirmsTheOrderAndLowersTheBalance() {
        pay("70#2");
        DialogFragment d = dialog(PointConvertDialog.class);
        // The dialog shows a price of 20 against a balance of 100, so points cover it and no
        // pay-method dialog appears.
        assertEquals("$20", text(d, R.id.content));
        assertEquals("Balance:100.0", text(d, R.id.balance));

        click(d, R.id.confirm);
        // The game learns the order number only through the log under the Cocos2dxActivity tag. G1
        // is the number the stub server gives the first order it records, because each order is
        // stored under two keys and numbered size / 2 + 1.
        await(() -> ShadowLog.getLogsForTag("Cocos2dxActivity").stream().anyMatch(l -> l.msg.equals("gameOrderNo: G1")));
        assertNull(game.getFragmentManager().findFragmentByTag("PointConvertDialog"));
        // -1 marks "no answer yet". A failure leaves it there, so the await below times out
        // instead of passing.
        double[] points = {-1};
        G18SDK.getInstance().player().getPlayPoint(new IApiCallback.OnPlayerPointCallback() {
            public void onSuccess(ResultBody<Double> data) {
                points[0] = data.getData();
            }

            public void onFailure(int code, String msg) {
            }
        });
        await(() -> points[0] >= 0);
        // 100 starting points minus the 20 charged leaves 80.
        assertEquals(80.0, points[0], 0);
    }

    @Test
    public void pointConvertRefusalAndCloseReachTheGame() throws Exception {
        pay("70#1");
        DialogFragment d = dialog(PointConvertDialog.class);
        // Pays G1 straight through the check route before Confirm is pressed. The dialog's own
        // check then gets code 1005 from the server.
        new URL(server.baseUrl() + "/api/Open/checkGameOrderAndroid?gameOrderNo=G1&token=" + token).openStream().close();
        click(d, R.id.confirm);
        awaitToast("pay error, code 1005 msg = order already paid");
        // The server's message is also shown as a toast of its own, next to the formatted error.
        assertTrue(ShadowToast.showedToast("order already paid"));
        assertFalse(ShadowToast.showedToast("pay canneled"));

        // The stub server has no route for this path, so the HTTP status 404 is what reaches the
        // game.
        ServerRoute.check_item_order_api = server.baseUrl() + "/missing";
        pay("70#1");
        click(dialog(PointConvertDialog.class), R.id.confirm);
        awaitToast("pay error, code 404 msg = Not Found");
        assertFalse(ShadowToast.showedToast("pay canneled"));

        GameHelper.sdkCallFunc("pay", "u1#item1#s1#hero#70#1#http://r#", 0, 0, "");
        click(dialog(PointConvertDialog.class), R.id.point_convert_close);
        awaitToast("pay canneled");
    }

    @Test
    public void aClosedDialogAndADestroyedGameLeaveNoLifecycleCallbacks() {
        // The test builds its own controller so that it can destroy the activity and check what
        // stays registered afterwards.
        ActivityController<GameSdkActivity> controller = Robolectric.buildActivity(GameSdkActivity.class).setup();
        game = controller.get();
        pay("70#1");
        click(dialog(PointConvertDialog.class), R.id.point_convert_close);
        // Two lifecycle callbacks from the tw.talmetro packages are still registered after the
        // dialog closes. Destroying the game must remove both.
        assertEquals(2, sdkCallbacks());
        controller.destroy();
        assertEquals(0, sdkCallbacks());
    }

    private static long sdkCallbacks() {
        // mActivityLifecycleCallbacks is a private field of Application, read by reflection. The
        // count filters on package name, so callbacks registered by Robolectric or Android are not
        // counted.
        List<Object> callbacks = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks");
        return callbacks.stream().filter(callback -> callback.getClass().getName().startsWith("tw.talmetro")).count();
    }

    @Test
    public void payWithoutEnoughPointsOpensThePayPageOfTheChosenMethod() {
        pay("770#1");
        DialogFragment d = dialog(PayMethodSelectDialog.class);
        // 110 is above the 100 points a new account holds, so this price leads to the pay-method
        // list instead of points.
        assertEquals("$110", text(d, R.id.content));
        RecyclerView list = d.getDialog().findViewById(R.id.pay_method_list);
        assertEquals("Credit card", ((TextView) list.getChildAt(0).findViewById(R.id.pay_method_text)).getText().toString());
        // The ATM label shows the server's discount of 0.9 as 9.0/10.
        assertEquals("ATM transfer(9.0/10 of the price)", ((TextView) list.getChildAt(1).findViewById(R.id.pay_method_text)).getText().toString());

        click(d, R.id.confirm);
        // Confirming with no method chosen only shows a toast and leaves the dialog open.
        assertEquals(game.getString(R.string.choose_pay_method), ShadowToast.getTextOfLatestToast());
        assertTrue(d.getDialog().isShowing());

        // Choosing row 0 and then row 1 checks that the last choice wins. The page URL carries
        // method=2, which is the id the server gives the ATM row.
        choose(d, 0);
        choose(d, 1);
        click(d, R.id.confirm);
        Intent page = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(server.baseUrl() + "/pay/P1?method=2", page.getDataString());
        assertFalse(ShadowToast.showedToast("pay canneled"));

        pay("770#1");
        click(dialog(PayMethodSelectDialog.class), R.id.pay_method_close);
        awaitToast("pay canneled");
    }

    @Test
    public void rechargeErrorsReachTheGame() {
        pay("770#1");
        DialogFragment d = dialog(PayMethodSelectDialog.class);
        choose(d, 0);
        // Swapping the token after the dialog opens means only the recharge request sees the bad
        // token, which the server answers with 401.
        Memorizer.getInstance(game).saveToken("bad");
        click(d, R.id.confirm);
        awaitToast("pay error, code 401 msg = unknown token");
        assertTrue(ShadowToast.showedToast("unknown token"));

        Memorizer.getInstance(game).saveToken(token);
        ServerRoute.recharge_api = server.baseUrl() + "/missing";
        pay("770#1");
        d = dialog(PayMethodSelectDialog.class);
        choose(d, 0);
        click(d, R.id.confirm);
        awaitToast("pay error, code 404 msg = Not Found");
        assertFalse(ShadowToast.showedToast("pay canneled"));
    }

    @Test
    public void buyItemInitAndPayMethodsErrorsReachTheGame() {
        // With a bad token the very first request, buyItemInit, fails. No dialog opens.
        Memorizer.getInstance(game).saveToken("bad");
        pay("70#1");
        awaitToast("pay error, code 401 msg = unknown token");

        Memorizer.getInstance(game).saveToken(token);
        String buyItem = ServerRoute.buy_item_api;
        ServerRoute.buy_item_api = server.baseUrl() + "/missing";
        pay("70#1");
        awaitToast("pay error, code 404 msg = Not Found");

        // Clears the toasts shown so far. Otherwise the earlier 404 toast would satisfy the next
        // await before the pay-methods request had failed.
        ShadowToast.reset();
        ServerRoute.buy_item_api = buyItem;
        ServerRoute.pay_methods_api = server.baseUrl() + "/missing";
        // This price is above the balance, so the request that fails here is the one for pay
        // methods.
        pay("770#1");
        awaitToast("pay error, code 404 msg = Not Found");
    }

    @Test
    public void cashReturnGivesThePaidOrderToTheCallback() {
        Object[] got = {null};
        // The server totals price times quantity, so 50 and 3 give the 150.0 asserted below. A 150
        // total also exceeds the balance, which opens the pay-method dialog.
        G18SDK.getInstance().payment().buyGoods(game, "18", "item1", "50", "3", "u1", "gem", "", "x", "", new IApiCallback.OnBuyGoodsResultCallback() {
            public void onSuccess(String gameId, String productId, double total, String qty, String orderId, String cpOrderId, String time, String ext) {
                got[0] = new Object[]{productId, total, qty, orderId};
            }

            public void onFailure(int code, String msg) {
            }
        });
        dialog(PayMethodSelectDialog.class);
        // A plain activity stands in as the pay page that hosts the JavaScript proxy.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();

        // cashReturn finishes the hosting page and passes the open order, P1, to the buyGoods
        // callback with its product, total and quantity.
        new AppJavaScriptProxy(page, new WebView(page)).cashReturn();
        assertTrue(page.isFinishing());
        assertArrayEquals(new Object[]{"item1", 150.0, "3", "P1"}, (Object[]) got[0]);
    }
}
