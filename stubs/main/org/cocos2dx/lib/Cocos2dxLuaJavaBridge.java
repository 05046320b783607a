/*
 * Stand-in for the Cocos2d-x Lua bridge: there is no Lua state here, so a call to a global Lua
 * function is printed on standard output instead.
 */
package org.cocos2dx.lib;

public class Cocos2dxLuaJavaBridge {
    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        System.out.println("lua global: " + luaFunctionName + "(" + value + ")");
        return 0;
    }
}
