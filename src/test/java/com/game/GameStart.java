package com.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
 * click|id[|index] to tap a view of the newest dialog or page (android:id for the framework's ids).
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart extends PlatformTest {
    private final List<Activity> pages = new ArrayList<>();
    private Toast lastToast;
    private int dialogsSeen;
    private int logsSeen;

    @Test
    public void start() throws Exception {
        GameSdkActivity game = startGame();
        pages.add(game);
        System.out.println("SDK registered: platform " + OrderCallBackObject.getPlatform() + ", game " + OrderCallBackObject.getGameId()
                + ", language " + Memorizer.getInstance(game).getLang());
        System.out.println("base URL: " + ServerRoute.login_api.replace("/Open/LoginAccount", ""));
        System.out.println("channel: " + GameHelper.callFunc("channel", "", 0, 0, "") + ", pay channel: " + GameHelper.callFunc("payChannel", "", 0, 0, ""));

        for (String step : System.getProperty("calls", "").split(";")) {
            if (step.isBlank()) {
                continue;
            }
            List<String> f = new ArrayList<>(Arrays.asList(step.trim().split("\\|", -1)));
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
                    callPage(f.get(1), f.subList(2, f.size()).stream().filter(a -> a != null).toArray());
                    break;
                case "click":
                    click(f.get(1), f.get(2) == null ? 0 : Integer.parseInt(f.get(2)));
                    break;
                default:
                    System.out.println("unknown step " + f.get(0));
            }
            run();
        }
    }

    /** Lets the program run: requests finish, timers fire, opened pages start. */
    private void run() {
        for (int i = 0; i < 40; i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() == null) {
                    System.out.println("opened outside the app: " + intent.getAction() + " " + intent.getData());
                } else {
                    System.out.println("page opened: " + intent.getComponent().getShortClassName());
                    try {
                        pages.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get());
                    } catch (ClassNotFoundException e) {
                        System.out.println("no such page");
                    }
                }
            }
            pages.removeIf(page -> page.isFinishing() && System.out.printf("page closed: %s%n", page.getLocalClassName()) != null);
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
                List<String> texts = views(dialogs.get(dialogsSeen).getWindow().getDecorView()).stream()
                        .filter(view -> view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
                        .map(view -> ((TextView) view).getText().toString()).collect(Collectors.toList());
                System.out.println("dialog: " + String.join(" | ", texts));
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; logsSeen < logs.size(); logsSeen++) {
                if (logs.get(logsSeen).tag.equals("Cocos2dxActivity") || logs.get(logsSeen).tag.equals("TapDB")) {
                    System.out.println("log " + logs.get(logsSeen).tag + ": " + logs.get(logsSeen).msg);
                }
            }
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null && toast != lastToast) {
                lastToast = toast;
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    private void callPage(String method, Object[] args) throws Exception {
        for (int i = pages.size() - 1; i >= 0; i--) {
            WebView webView = (WebView) views(pages.get(i).getWindow().getDecorView()).stream()
                    .filter(view -> view instanceof WebView).findFirst().orElse(null);
            Object proxy = webView == null ? null : shadowOf(webView).getJavascriptInterface("androidAppProxy");
            if (proxy != null) {
                Class<?>[] types = new Class<?>[args.length];
                Arrays.fill(types, String.class);
                Method call = proxy.getClass().getMethod(method, types);
                call.invoke(proxy, args);
                return;
            }
        }
        System.out.println("no page with androidAppProxy is open");
    }

    private void click(String idName, int index) throws Exception {
        int id = idName.startsWith("android:") ? android.R.id.class.getField(idName.substring(8)).getInt(null) : R.id.class.getField(idName).getInt(null);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && clickIn(dialogs.get(i).getWindow().getDecorView(), id, index)) {
                return;
            }
        }
        if (!clickIn(pages.get(pages.size() - 1).getWindow().getDecorView(), id, index)) {
            System.out.println("nothing to click with id " + idName);
        }
    }

    private static boolean clickIn(View root, int id, int index) {
        List<View> views = views(root).stream().filter(view -> view.getId() == id).collect(Collectors.toList());
        return views.size() > index && views.get(index).performClick();
    }

    /** The view and all views below it, in layout order. */
    private static List<View> views(View view) {
        List<View> views = new ArrayList<>(List.of(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }
}
