/*
 * Robolectric tests for the floating button that appears after a successful login. Before each
 * test, logIn signs in through LoginTest's helpers and then finds the overlay among the views held
 * by the window manager. The touch, tap and drag helpers feed synthetic MotionEvents straight into
 * that view, and params reads its window position. The tests cover the tap menu and its three
 * entries, dragging with snapping to an edge and the later dimming, and the chat page's URL,
 * JavaScript bridge calls and back handling. ShadowApplication is used throughout to read the
 * intents that the button and the pages start.
 */
package tw.talmetro.g18sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.talmetro.g18sdk.LoginTest.idle;
import static tw.talmetro.g18sdk.LoginTest.js;
import static tw.talmetro.g18sdk.LoginTest.open;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.game.PlatformTest;
import com.game.sdk.GameSdkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import tw.talmetro.g18sdk.core.util.UniqueIDHelper;

@RunWith(RobolectricTestRunner.class)
public class FloatingViewTest extends PlatformTest {
    private GameSdkActivity game;
    /**
     * This token comes from the test server and is passed to the login page, and the chat URL must
     * carry the same value.
     */
    private String token;
    private View floating;
    private ShadowApplication app;

    @Before
    public void logIn() throws Exception {
        game = startGame();
        token = server.newToken("a");
        LoginTest.login(game, token);
        // The lookup has to come after login, because LoginTest shows that no floating button
        // exists until a login succeeds.
        floating = LoginTest.floating(game);
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    private void touch(int action, float x, float y) {
        // The event is sent directly to the overlay view, with down time 0 and meta state 0, so x
        // and y are also the raw coordinates the button uses for dragging.
        floating.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void tap() {
        // A down and an up at the same point, with no move between them, count as a click on the
        // button.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
    }

    private void drag(float x) {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, x, 210);
        // Moving the pointer from (10,10) to (x,210) shifts the window by the pointer's offset, so
        // the params land at (x-10, 200). For example, x = 100 puts the button at (90, 200).
        assertEquals(x - 10, params().x, 0);
        assertEquals(200, params().y);
        // The release snaps x to an edge, which is why the position while dragging is checked
        // before it.
        touch(MotionEvent.ACTION_UP, x, 210);
    }

    private WindowManager.LayoutParams params() {
        // The overlay is added through the window manager, so its layout params are
        // WindowManager.LayoutParams, whose x and y give its position on screen.
        return (WindowManager.LayoutParams) floating.getLayoutParams();
    }

    private void click(int id) {
        floating.findViewById(id).performClick();
    }

    @Test
    public void tapOpensChatAndTheMenuWhoseEntriesOpenPortalAccountChangeAndChat() {
        // The button starts on the left side, so a tap shows the left-hand menu.
        View left = floating.findViewById(R.id.float_list_left);
        tap();
        assertEquals(View.VISIBLE, left.getVisibility());
        // The same tap also starts ChatActivity, and open consumes that intent so the checks below
        // see the intents started by the menu entries.
        open(ChatActivity.class);
        // The first entry hides the menu and starts an ACTION_VIEW intent for the portal index
        // page.
        click(R.id.listview_left_list1);
        assertEquals(View.GONE, left.getVisibility());
        Intent portal = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertEquals(Uri.parse(ServerRoute.page_index), portal.getData());

        tap();
        click(R.id.listview_left_list2);
        open(AccountChangeActivity.class);
        tap();
        // Clearing the queue ensures that the ChatActivity intent that open finds next comes from
        // the third entry and not from the tap before it.
        app.clearNextStartedActivities();
        click(R.id.listview_left_list3);
        open(ChatActivity.class);

        // Removing the stored token from the SDK's preferences makes the player look logged out.
        // The third entry must then only toast the not-logged-in text and start no activity.
        game.getSharedPreferences("tw.skytech.LoginSDK", 0).edit().remove("token").commit();
        tap();
        assertEquals(View.VISIBLE, left.getVisibility());
        int toasts = ShadowToast.shownToastCount();
        click(R.id.listview_left_list3);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(game.getString(R.string.notlogin), ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void dragMovesTheButtonReleaseSnapsToTheNearerEdgeAndItDimsAfterFourSeconds() {
        int width = game.getWindowManager().getDefaultDisplay().getWidth();
        // Releasing the pointer one pixel left of the screen midpoint snaps the button to x 0.
        // Releasing ten pixels right of it snaps the button to the right edge minus its width.
        drag(width / 2f - 1);
        assertEquals(0, params().x);
        drag(width / 2f + 10);
        assertEquals(width - floating.getWidth(), params().x);
        // A positive width shows that the button was really laid out, so the right-edge position
        // checked above is not trivially equal to the full width.
        assertTrue(floating.getWidth() > 0);

        // The button now sits on the right, so a tap shows the right-hand menu instead.
        tap();
        View right = floating.findViewById(R.id.float_list_right);
        assertEquals(View.VISIBLE, right.getVisibility());
        // At 3999 ms after the tap the button is still opaque. The last millisecond reaches four
        // seconds, when the button drops to half alpha and the menu hides.
        idle(3999);
        assertEquals(1f, floating.getAlpha(), 0);
        idle(1);
        assertEquals(0.5f, floating.getAlpha(), 0);
        assertEquals(View.GONE, right.getVisibility());
    }

    @Test
    public void chatLoadsItsPageAndAnswersThePageCalls() {
        tap();
        // The tap starts ChatActivity, and its intent is built into a real activity so that the
        // page's WebView can be inspected.
        Intent intent = app.getNextStartedActivity();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        WebView web = chat.findViewById(R.id.playground_chat_webview);
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // Clearing the query compares only the base against chat_api. Each parameter is then
        // checked on its own, so their order in the URL does not matter.
        assertEquals(ServerRoute.chat_api, url.buildUpon().clearQuery().toString());
        assertEquals(token, url.getQueryParameter("token"));
        assertEquals("18", url.getQueryParameter("gameId"));
        assertEquals("G18", url.getQueryParameter("platform"));
        assertEquals(UniqueIDHelper.getUniqueID(game), url.getQueryParameter("deviceid"));
        assertEquals("en", url.getQueryParameter("culture"));
        LoginTest.opensOtherSitesInTheBrowser(web, ServerRoute.chat_api);

        // The calls go through the object registered as androidAppProxy, the same way page
        // JavaScript would call it.
        js(web).useBrowserOpenDownloadLatestUrl();
        Intent download = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse(ServerRoute.download_latest_url), download.getData());
        // A mail request must start a chooser that wraps an ACTION_SEND intent carrying the
        // address as an array, plus the subject and the body text.
        js(web).useMailClient("help@example.com", "title", "body");
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("title", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("body", mail.getStringExtra(Intent.EXTRA_TEXT));

        // With two history entries, the first back press goes back inside the WebView and keeps
        // the activity open. The second back press finishes it.
        shadowOf(web).pushEntryToHistory("a");
        shadowOf(web).pushEntryToHistory("b");
        chat.onBackPressed();
        assertFalse(chat.isFinishing());
        chat.onBackPressed();
        assertTrue(chat.isFinishing());

        // Fresh activities built from the same intent show two things: chatReturn finishes the
        // page, and useBrowserOpen starts a browser for the given address and also finishes the
        // page.
        ChatActivity second = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        js(second.findViewById(R.id.playground_chat_webview)).chatReturn();
        assertTrue(second.isFinishing());
        ChatActivity third = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        js(third.findViewById(R.id.playground_chat_webview)).useBrowserOpen("https://help.example/faq");
        assertEquals(Uri.parse("https://help.example/faq"), app.getNextStartedActivity().getData());
        assertTrue(third.isFinishing());
    }
}
