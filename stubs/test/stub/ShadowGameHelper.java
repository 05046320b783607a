/*
 * Stand-in for the engine's native side of GameHelper: the Lua state lives in the engine's
 * library, which is not here, so under Robolectric this shadow receives GameHelper's native
 * nativeCallLuaFunc and prints each call into Lua on standard output (and logs it under "Lua").
 */
package stub;

import android.util.Log;

import com.game.core.GameHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameHelper.class)
public class ShadowGameHelper {

    @Implementation
    protected static void nativeCallLuaFunc(String function, int param, String msg) {
        String call = function + "(" + param + ", \"" + msg + "\")";
        System.out.println("lua: " + call);
        Log.i("Lua", call);
    }
}
