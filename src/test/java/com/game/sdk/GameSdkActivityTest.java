/*
 * Starts the game activity and checks that SDK registration happened. Afterwards a player API
 * exists, the platform and game ids are "G18" and "18", the stored language is English, and the
 * quick-login route is built on the test server's base URL.
 */
package com.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.game.PlatformTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.talmetro.g18sdk.G18SDK;
import tw.talmetro.g18sdk.ServerRoute;
import tw.talmetro.g18sdk.data.Memorizer;
import tw.talmetro.g18sdk.payment.OrderCallBackObject;

@RunWith(RobolectricTestRunner.class)
public class GameSdkActivityTest extends PlatformTest {

    @Test
    public void startRegistersTheSdkAndTakesTheBaseUrlFromTheRoute() {
        GameSdkActivity game = startGame();

        assertNotNull(G18SDK.getInstance().player());
        assertEquals("G18", OrderCallBackObject.getPlatform());
        assertEquals("18", OrderCallBackObject.getGameId());
        assertEquals("en", Memorizer.getInstance(game).getLang());
        assertEquals(server.baseUrl() + "/api/Open/quickLogin", ServerRoute.quick_login_api);
    }
}
