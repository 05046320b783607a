/*
 * Drives the game's SDK activity from a script of steps and prints what the app does in reply.
 * start() launches the activity through the inherited startGame() and prints the registration
 * state. It then splits each step into at least six fields, dispatches on the first field, and
 * after every step calls run(). run() advances the main looper and reports new pages, dialogs,
 * tagged log lines, toasts, broadcasts, gallery inserts, files and the floating button's state.
 * The counters and sets kept in fields record how much of each Robolectric record has already been
 * printed, so each event is printed once. The last entry of pages is the target of the back,
 * permission and picture steps.
 */
package com.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.game.core.GameHelper;
import com.game.sdk.GameSdkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import tw.talmetro.g18sdk.R;
import tw.talmetro.g18sdk.ServerRoute;
import tw.talmetro.g18sdk.data.Memorizer;
import tw.talmetro.g18sdk.payment.OrderCallBackObject;

/**
 * The program's start (not a test): launches GameSdkActivity under Robolectric with the stand-ins
 * and the platform stand-in, then runs the steps given in the system property "calls", separated
 * by ';', each with its fields separated by '|':
 * sdkCallFunc|name|arg1|arg2|arg3|arg4 and callFunc|name|... as the game's Lua calls GameHelper;
 * page|method|args... as the open page's JavaScript calls androidAppProxy;
 * click|id[|index] to tap a view of the newest dialog or page, or of another window (android:id for
 * the framework's ids); and the user's and the device's part: wait|ms, tap, drag|x|y, back,
 * alert|message, permission|yes|no, picture[|cancel], battery|level|scale, signal|rssi and
 * storage|totalMB|freeMB (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart extends PlatformTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activities in launch order: the game comes first, run() appends each activity it starts and
     * drops those that are finishing, so the last entry is always the newest open page.
     */
    private final List<Activity> pages = new ArrayList<>();
    /**
     * Files already printed by files(); a false return from add() keeps a file from being printed
     * a second time.
     */
    private final Set<File> filesSeen = new HashSet<>();
    /**
     * Compared by identity with the latest toast, so one toast is printed once however many rounds
     * of run() see it.
     */
    private Toast lastToast;
    /**
     * Last printed floating-button state; tap and drag set it to null so the state after a touch
     * is printed even when it has not changed.
     */
    private String button;
    /**
     * Indexes into Robolectric's growing lists of shown dialogs, logs, broadcasts and content
     * inserts; run() prints from each index to the list's current end and leaves the index there.
     */
    private int dialogsSeen;
    private int logsSeen;
    private int broadcastsSeen;
    private int insertsSeen;

    @Test
    public void start() throws Exception {
        GameSdkActivity game = startGame();
        pages.add(game);
        System.out.println("SDK registered: platform " + OrderCallBackObject.getPlatform() + ", game " + OrderCallBackObject.getGameId()
                + ", language " + Memorizer.getInstance(game).getLang());
        // Removing the login path from login_api leaves the base that the route answer supplied.
        System.out.println("base URL: " + ServerRoute.login_api.replace("/Open/LoginAccount", ""));
        System.out.println("channel: " + GameHelper.callFunc("channel", "", 0, 0, "") + ", pay channel: " + GameHelper.callFunc("payChannel", "", 0, 0, ""));

        // When the property is absent the default empty string splits into one blank step, which
        // is skipped, so no steps run.
        for (String step : System.getProperty("calls", "").split(";")) {
            if (step.isBlank()) {
                continue;
            }
            // The -1 limit keeps trailing empty fields: "callFunc|x||" yields four fields instead
            // of two, so explicit empty arguments survive.
            List<String> f = new ArrayList<>(Arrays.asList(step.trim().split("\\|", -1)));
            // Pads to six fields so every case can read up to index 5. For page and click the
            // padding is null, which callPage drops and click reads as index 0. Otherwise index 3
            // and 4 (the int and float arguments) get "0" and the rest get "", so
            // "callFunc|channel" becomes [callFunc, channel, "", "0", "0", ""].
            while (f.size() < 6) {
                f.add(f.get(0).equals("page") || f.get(0).equals("click") ? null : f.size() == 3 || f.size() == 4 ? "0" : "");
            }
            System.out.println("> " + step.trim());
            switch (f.get(0)) {
                case "sdkCallFunc":
                    System.out.println("= " + GameHelper.sdkCallFunc(f.get(1), f.get(2), Integer.parseInt(f.get(3)), Float.parseFloat(f.get(4)), f.get(5)));
                    break;
                case "callFunc":
                    System.out.println("= " + GameHelper.callFunc(f.get(1), f.get(2), Integer.parseInt(f.get(3)), Float.parseFloat(f.get(4)), f.get(5)));
                    break;
                case "page":
                    // Only non-null fields are passed, so the page method receives just the
                    // arguments written after its name, including any empty strings given
                    // explicitly.
                    callPage(f.get(1), f.subList(2, f.size()).stream().filter(a -> a != null).toArray());
                    break;
                case "click":
                    click(f.get(1), f.get(2) == null ? 0 : Integer.parseInt(f.get(2)));
                    break;
                case "wait":
                    // idleFor moves the main looper's clock forward by the given milliseconds and
                    // runs whatever becomes due, whereas run() only runs what is already due.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(f.get(1))));
                    break;
                case "tap":
                    // 10,10 is the fixed press point on the button's window; drag offsets the move
                    // and release from it, so drag|30|-5 moves to and releases at 40,5.
                    touch(MotionEvent.ACTION_DOWN, 10, 10);
                    touch(MotionEvent.ACTION_UP, 10, 10);
                    // Cleared so run() prints the button's state after the touch even if it
                    // matches the last printed one.
                    button = null;
                    break;
                case "drag":
                    int x = Integer.parseInt(f.get(1)) + 10;
                    int y = Integer.parseInt(f.get(2)) + 10;
                    touch(MotionEvent.ACTION_DOWN, 10, 10);
                    touch(MotionEvent.ACTION_MOVE, x, y);
                    touch(MotionEvent.ACTION_UP, x, y);
                    button = null;
                    break;
                case "back":
                    // Back goes to the newest page only; if it finishes, run() then reports it
                    // closed and removes it.
                    pages.get(pages.size() - 1).onBackPressed();
                    break;
                case "alert":
                    alert(f.get(1));
                    break;
                case "permission":
                    permission(f.get(1).equals("yes"));
                    break;
                case "picture":
                    picture(!f.get(1).equals("cancel"));
                    break;
                case "battery":
                    app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(f.get(1)))
                            .putExtra(BatteryManager.EXTRA_SCALE, Integer.parseInt(f.get(2))));
                    break;
                case "signal":
                    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(SignalStrengthBuilder.newBuilder()
                            .setCellSignalStrengths(List.of(CellSignalStrengthGsmBuilder.newBuilder().setRssi(Integer.parseInt(f.get(1))).setBer(0).build())).build());
                    break;
                case "storage":
                    // StatFs is registered in blocks, so megabytes are multiplied by blocksPerMb,
                    // and the free amount is given as both the free and the available block count.
                    int blocksPerMb = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
                    int free = Integer.parseInt(f.get(2)) * blocksPerMb;
                    ShadowStatFs.registerStats(Environment.getDataDirectory(), Integer.parseInt(f.get(1)) * blocksPerMb, free, free);
                    break;
                default:
                    System.out.println("unknown step " + f.get(0));
            }
            // run() follows every step, unknown ones included, so the effects of each step are
            // printed before the next step starts.
            run();
        }
    }

    /** Lets the program run what is due without moving its clock: requests finish, opened pages start. */
    private void run() {
        // Forty rounds of 25 ms give request threads about a second of real time, while idle()
        // only runs tasks already due, so the looper's clock does not move.
        for (int i = 0; i < 40; i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt ends this round of reporting early; the next step still runs.
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Each started intent is taken from the queue here, so a later picture step cannot see
            // it. Intents with a component are built and pushed onto pages, and implicit ones are
            // only printed.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() == null) {
                    System.out.println("opened outside the app: " + intent.getAction() + " " + intent.getData());
                } else {
                    System.out.println("page opened: " + intent.getComponent().getShortClassName());
                    try {
                        // setup() takes the new activity through create, start and resume before
                        // it is added to pages.
                        pages.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get());
                    } catch (ClassNotFoundException e) {
                        System.out.println("no such page");
                    }
                }
            }
            // printf returns its non-null stream, so the predicate prints only for finishing pages
            // (the && short-circuits) and still removes each of them.
            pages.removeIf(page -> page.isFinishing() && System.out.printf("page closed: %s%n", page.getLocalClassName()) != null);
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
                // Only visible TextViews with non-empty text are joined, which yields the dialog's
                // title, message and button labels in layout order.
                List<String> texts = views(dialogs.get(dialogsSeen).getWindow().getDecorView()).stream()
                        .filter(view -> view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
                        .map(view -> ((TextView) view).getText().toString()).collect(Collectors.toList());
                System.out.println("dialog: " + String.join(" | ", texts));
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; logsSeen < logs.size(); logsSeen++) {
                // Only these two tags are echoed; other log lines still advance logsSeen and are
                // not printed later.
                if (logs.get(logsSeen).tag.equals("Cocos2dxActivity") || logs.get(logsSeen).tag.equals("TapDB")) {
                    System.out.println("log " + logs.get(logsSeen).tag + ": " + logs.get(logsSeen).msg);
                }
            }
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null && toast != lastToast) {
                lastToast = toast;
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
                // Battery broadcasts are skipped because the battery step sends them itself.
                if (!Intent.ACTION_BATTERY_CHANGED.equals(broadcasts.get(broadcastsSeen).getAction())) {
                    System.out.println("broadcast: " + broadcasts.get(broadcastsSeen).getAction() + " " + broadcasts.get(broadcastsSeen).getData());
                }
            }
            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
            for (; insertsSeen < inserts.size(); insertsSeen++) {
                System.out.println("gallery entry: " + inserts.get(insertsSeen).getUri() + " " + inserts.get(insertsSeen).getContentValues());
            }
            files();
            View floating = floating();
            if (floating != null) {
                // The floating button is a window of its own, so its screen position comes from
                // its window layout parameters rather than from the view.
                WindowManager.LayoutParams at = (WindowManager.LayoutParams) floating.getLayoutParams();
                // The left list is checked first; when neither list is visible the state reads
                // "none".
                String state = "floating button at " + at.x + "," + at.y + ", alpha " + floating.getAlpha() + ", list "
                        + (floating.findViewById(R.id.float_list_left).getVisibility() == View.VISIBLE ? "left"
                        : floating.findViewById(R.id.float_list_right).getVisibility() == View.VISIBLE ? "right" : "none");
                // The state is printed only when it changes, so idle rounds add no output.
                if (!state.equals(button)) {
                    System.out.println(state);
                }
                button = state;
            }
        }
    }

    /** Prints the new files of the gallery folder and the app's folder, with their sizes. */
    private void files() {
        for (File folder : new File[]{new File(Environment.getExternalStorageDirectory(), "game"), app.getExternalFilesDir(null)}) {
            // listFiles returns null when a folder does not exist yet; this is treated as empty.
            File[] files = folder.listFiles();
            for (File file : files == null ? new File[0] : files) {
                if (filesSeen.add(file)) {
                    System.out.println("file: " + file + " (" + file.length() + " bytes)");
                }
            }
        }
    }

    /** The windows that the window manager holds, newest first: pages, dialogs and the floating button. */
    private List<View> windows() {
        // The shadow's list is copied so reversing it leaves the window manager's own order
        // untouched.
        List<View> windows = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews());
        Collections.reverse(windows);
        return windows;
    }

    /**
     * The newest window that contains float_image is taken as the floating button; null when no
     * window has one.
     */
    private View floating() {
        return windows().stream().filter(window -> window.findViewById(R.id.float_image) != null).findFirst().orElse(null);
    }

    /** A touch on the floating button, at x,y of the screen. */
    private void touch(int action, int x, int y) {
        View floating = floating();
        if (floating == null) {
            System.out.println("no floating button");
        } else {
            // The event uses a down time of 0 and no meta state; x and y are relative to the
            // button's window.
            floating.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        }
    }

    /** Grants or refuses the newest page's last permission request, as the user answers it. */
    private void permission(boolean grant) {
        Activity page = pages.get(pages.size() - 1);
        // Only the last request is answered; earlier unanswered requests from the same page are
        // ignored.
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        if (request == null) {
            System.out.println("no permission was asked");
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The app's permission state is updated before the callback, so checks the page makes
        // inside the callback agree with the results passed to it.
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
        }
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Answers the newest page's request to the camera or the gallery with a small picture, or cancels it. */
    private void picture(boolean take) {
        Activity page = pages.get(pages.size() - 1);
        ShadowActivity.IntentForResult request;
        // Other for-result requests are taken from the queue and dropped. String.valueOf turns a
        // null action into "null" because contains() on List.of throws on null.
        do {
            request = shadowOf(page).getNextStartedActivityForResult();
        } while (request != null && !List.of(MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_PICK).contains(String.valueOf(request.intent.getAction())));
        if (request == null) {
            System.out.println("no picture was asked for");
            return;
        }
        if (!take) {
            // A cancel carries no data, as when the user backs out of the camera or gallery.
            shadowOf(page).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        Intent answer = new Intent();
        // A 4x3 bitmap filled with a single colour serves as the picture in both answers.
        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        // A pick is answered with a content URI whose stream holds PNG bytes; a capture gets the
        // bitmap itself in the "data" extra.
        if (Intent.ACTION_PICK.equals(request.intent.getAction())) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
            // The uptime suffix gives each picked picture its own URI.
            Uri uri = Uri.parse("content://media/external/images/media/" + SystemClock.uptimeMillis());
            shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
            answer.setData(uri);
        } else {
            answer.putExtra("data", picture);
        }
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, answer);
    }

    /** The WebView of the newest page that has one. */
    private WebView webView() {
        // Pages are searched newest first, and the first WebView found in layout order wins.
        for (int i = pages.size() - 1; i >= 0; i--) {
            WebView webView = (WebView) views(pages.get(i).getWindow().getDecorView()).stream()
                    .filter(view -> view instanceof WebView).findFirst().orElse(null);
            if (webView != null) {
                return webView;
            }
        }
        return null;
    }

    private void callPage(String method, Object[] args) throws Exception {
        WebView webView = webView();
        if (webView == null) {
            System.out.println("no page with androidAppProxy is open");
            return;
        }
        Object proxy = shadowOf(webView).getJavascriptInterface("androidAppProxy");
        // Every argument is a string, so page|login|a|b looks up a public login(String, String) on
        // the proxy; a missing method throws out of start() and ends the run.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method call = proxy.getClass().getMethod(method, types);
        call.invoke(proxy, args);
    }

    /** The page's JavaScript alert, through the newest page's WebChromeClient; prints how the page's JsResult is answered. */
    private void alert(String message) {
        WebView webView = webView();
        if (webView == null) {
            System.out.println("no page with a WebView is open");
            return;
        }
        // The JsResult's receiver prints whether the page's client confirmed or cancelled the
        // alert once it answers.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, webView.getUrl(), message,
                new JsResult(result -> System.out.println("alert " + (result.getResult() ? "confirmed" : "cancelled"))));
    }

    private void click(String idName, int index) throws Exception {
        // "android:" is eight characters, so "android:button1" reads android.R.id.button1; other
        // names are read from the SDK's R.id, and an unknown name throws NoSuchFieldException.
        int id = idName.startsWith("android:") ? android.R.id.class.getField(idName.substring(8)).getInt(null) : R.id.class.getField(idName).getInt(null);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dialogs are tried newest first, skipping any that are no longer showing, so the top
        // dialog takes the click.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && clickIn(dialogs.get(i).getWindow().getDecorView(), id, index)) {
                return;
            }
        }
        // Without a dialog match, the newest page is tried, then every window manager window
        // newest first; a message is printed only when none has a clickable match.
        if (!clickIn(pages.get(pages.size() - 1).getWindow().getDecorView(), id, index)
                && windows().stream().noneMatch(window -> clickIn(window, id, index))) {
            System.out.println("nothing to click with id " + idName);
        }
    }

    private static boolean clickIn(View root, int id, int index) {
        // Views with the id are collected in layout order and index picks among them, so index 1
        // is the second match.
        List<View> views = views(root).stream().filter(view -> view.getId() == id).collect(Collectors.toList());
        // False when there are fewer matches than index + 1 or when performClick finds no click
        // listener.
        return views.size() > index && views.get(index).performClick();
    }

    /** The view and all views below it, in layout order. */
    private static List<View> views(View view) {
        // The list is built depth first, each parent before its children, which is the order
        // clickIn and the dialog printout rely on.
        List<View> views = new ArrayList<>(List.of(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }
}
