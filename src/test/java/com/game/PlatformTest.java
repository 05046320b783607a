package com.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.game.sdk.GameSdkActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stub.PlatformServer;
import tw.talmetro.g18sdk.ServerRoute;

/**
 * Runs the platform stand-in for each test, points the SDK's route setting at it, and clears the
 * singletons that the program keeps across activities.
 */
public abstract class PlatformTest {
    protected PlatformServer server;

    @Before
    public void startPlatform() throws Exception {
        for (String singleton : new String[]{"tw.talmetro.g18sdk.G18SDK.helper", "tw.talmetro.g18sdk.data.Memorizer.memorizer",
                "com.game.core.AudioRecorder.instance", "tw.talmetro.g18sdk.payment.OrderCallBackObject.iLoginCallBack"}) {
            int dot = singleton.lastIndexOf('.');
            Field field = Class.forName(singleton.substring(0, dot)).getDeclaredField(singleton.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        server = new PlatformServer();
        System.setProperty("g18sdk.route", server.baseUrl() + "/baseUrl.json");
    }

    @After
    public void stopPlatform() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while requests finish on their threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Launches the game as the launcher does, and waits for the route to answer. */
    protected GameSdkActivity startGame() {
        GameSdkActivity game = Robolectric.buildActivity(GameSdkActivity.class).setup().get();
        await(() -> ServerRoute.login_api.startsWith(server.baseUrl()));
        return game;
    }
}
